/*
 * Round-trips an image through export and import: builds a Mob.wz with one image holding a level
 * under info and a 4 by 4 canvas, plus three directories, exports the image in three formats and
 * imports each into its own directory. After a save and reload the imports are compared with the
 * source by property order, value and decoded pixels. Other tests check that importing into Mob.wz
 * adds the String.wz name entry and that importing onto a property is refused.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzSubProperty;

import org.junit.jupiter.api.Test;

class ImportTest extends EditorTestSupport {

	private File mobs(String name) {
		return writeWz(name, GLOBAL, root -> {
			WzImage img = image(root, "100100.img");
			num(sub(img, "info"), "level", 7);
			BufferedImage picture = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
			picture.setRGB(1, 2, 0xFF336699);
			WzCanvasProperty canvas = WzCanvasProperty.create("0", img);
			canvas.setImage(picture);
			img.addProperty(canvas);
			for (String dir : new String[] {"x", "y", "z"}) {
				WzDirectory d = WzDirectory.create(dir, root);
				root.addProperty(d);
				// Each directory gets an image so it holds something before the import adds
				// 100100.img.
				image(d, "keep.img");
			}
		});
	}

	private File export(WzImageTreeNode img, String format, String keys) {
		return export(img, format, keys, "100100.img");
	}

	private File export(WzImageTreeNode img, String format, String keys, String name) {
		// One output folder per format, for example exportXML (Server), so the exports do not
		// overwrite each other.
		File out = new File(dir, "export" + format);
		out.mkdir();
		select(img);
		popup("Export", format);
		answer("Relative");
		choose(keys, out);
		File exported = new File(out, name + (format.startsWith("XML") ? ".xml" : ""));
		waitFor(() -> exported.length() > 0);
		sleep(300);
		closeDialogs();
		return exported;
	}

	private static byte[] pixels(WzImage img) {
		BufferedImage decoded = ((WzCanvasProperty) img.getProperty("0")).decodeImage();
		// Reads the whole 4 by 4 area as raw elements; the cast needs a byte-backed raster.
		return (byte[]) decoded.getRaster().getDataElements(0, 0, 4, 4, null);
	}

	@Test
	void exportedXmlAndImgImportBackIntoADirectory() {
		File file = mobs("Mob.wz");
		WzFileTreeNode fileNode = open(file, GLOBAL);
		WzImage source = (WzImage) loaded(fileNode, "100100.img").getUserObject();
		File xml = export((WzImageTreeNode) node(fileNode, "100100.img"), "XML", "Same as parent file");
		// The IMG export and its import below are given the same Global (old) choice.
		File img = export((WzImageTreeNode) node(fileNode, "100100.img"), "IMG", "Global (old)");
		File serverXml = export((WzImageTreeNode) node(fileNode, "100100.img"), "XML (Server)", "Same as parent file");

		select(node(fileNode, "x"));
		menu("Tools", "Import", "XML");
		choose(null, xml);
		node(fileNode, "x/100100.img/info/level");
		select(node(fileNode, "y"));
		menu("Tools", "Import", "IMG");
		choose("Global (old)", img);
		node(fileNode, "y/100100.img/info/level");
		select(node(fileNode, "z"));
		menu("Tools", "Import", "XML");
		choose(null, serverXml);
		node(fileNode, "z/100100.img/info/level");
		// Freed, the canvases are decoded again for the save.
		select(fileNode);
		menu("Tools", "Free canvas memory");

		select(fileNode);
		fileNode = saveSelected(file);
		for (String path : new String[] {"x/100100.img", "y/100100.img"}) {
			WzImage imported = (WzImage) loaded(fileNode, path).getUserObject();
			// The properties keep their order, info before the canvas.
			assertEquals(List.of("info", "0"), names(imported), path);
			assertEquals(7, ((WzSubProperty) imported.getProperty("info")).getNumberProperty("level").intValue(), path);
			assertArrayEquals(pixels(source), pixels(imported), path);
		}
		// Without canvas data, the server XML gives the canvas a blank pixel.
		WzImage server = (WzImage) loaded(fileNode, "z/100100.img").getUserObject();
		assertEquals(1, ((WzCanvasProperty) server.getProperty("0")).decodeImage().getWidth());
	}

	@Test
	void importIntoMobWzCreatesTheStringEntry() {
		WzFileTreeNode stringNode = openStrings(stringWz(root -> {}));
		WzFileTreeNode target = open(writeWz("Mob.wz", GLOBAL, root -> num(image(root, "100100.img"), "x", 1)), GLOBAL);
		File other = new File(dir, "other");
		other.mkdir();
		// The source lives in a subfolder so its Mob.wz does not clash with the target's.
		WzImageTreeNode source = loaded(open(writeWz("other/Mob.wz", GLOBAL, root -> num(image(root, "100200.img"), "x", 2)), GLOBAL), "100200.img");
		File xml = export(source, "XML", "Same as parent file", "100200.img");

		select(target);
		menu("Tools", "Import", "XML");
		choose(null, xml);
		node(target, "100200.img");
		// The imported mob gets a name entry in String.wz and a readable name on its node.
		assertNotNull(edt(() -> Util.findRelativeNode(stringNode, "Mob.img/100200/name")));
		assertNotNull(edt(() -> ((WzObjectTreeNode) Util.findRelativeNode(target, "100200.img")).getReadableNameNode()));
	}

	@Test
	void importOntoAPropertyIsRefused() {
		WzFileTreeNode fileNode = open(mobs("Mob.wz"), GLOBAL);
		select(node(loaded(fileNode, "100100.img"), "info"));
		menu("Tools", "Import", "XML");
		// The refusal leaves the image's properties as they were.
		assertEquals("Can only import to a single File/Directory.", message());
		answer("OK");
		assertEquals(List.of("info", "0"), names((WzImage) node(fileNode, "100100.img").getUserObject()));
	}
}
