/*
 * Checks the state after start-up and some core model behaviour. It covers the menu bar and the
 * default config written at launch, the tree sorter, opening a file with a nested directory, and
 * round-tripping DXT3 and DXT5 canvases. The first test reads config.props from the working
 * directory. The rest build files with writeWz and read them back through the editor's tree.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenuBar;
import javax.swing.tree.DefaultMutableTreeNode;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.property.WzCanvasProperty;

import org.junit.jupiter.api.Test;

class StartTest extends EditorTestSupport {

	@Test
	void startShowsTheMenusAndWritesTheDefaultConfig() throws Exception {
		JMenuBar bar = Editor.getEditorFrame().getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			menus.add(bar.getMenu(i).getText());
		}
		// The bar holds exactly these four menus in this order.
		assertEquals(List.of("File", "Edit", "Tools", "Info"), menus);
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("config.props")) {
			props.load(in);
		}
		// These are the values expected in config.props right after start.
		assertEquals("-1", props.getProperty("loaderThreads"));
		assertEquals("true", props.getProperty("useDeferredLoading"));
		assertEquals("true", props.getProperty("imgPreview"));
		assertEquals("true", props.getProperty("createStringOnImport"));
	}

	@Test
	void treeSorterPutsNumbersInNaturalOrder() {
		WzDirectory root = WzDirectory.create("x", null);
		List<DefaultMutableTreeNode> nodes = new ArrayList<>();
		// Mixed digits, letters and case show how the sorter works: digit runs compare by value,
		// so 9 comes before 100, and Mob2 comes before mob10 although they differ in case.
		for (String name : new String[] {"mob10", "100", "Mob2", "9", "a"}) {
			nodes.add(new DefaultMutableTreeNode(WzDirectory.create(name, root)));
		}
		// The sorter compares tree nodes by the name of the WzDirectory each one holds.
		nodes.sort(new Config.WzSorter());
		List<String> sorted = new ArrayList<>();
		nodes.forEach(n -> sorted.add(((WzDirectory) n.getUserObject()).getName()));
		assertEquals(Arrays.asList("9", "100", "a", "Mob2", "mob10"), sorted);
	}

	@Test
	void openedFileShowsItsDirectoriesAndImages() {
		File file = writeWz("Map.wz", GLOBAL, root -> {
			num(image(root, "a.img"), "x", 1);
			WzDirectory sub = WzDirectory.create("Map0", root);
			root.addProperty(sub);
			num(image(sub, "100000000.img"), "y", 2);
		});
		// Opens with null in place of the GLOBAL argument that the other tests pass.
		WzFileTreeNode fileNode = open(file, null);
		assertEquals("a.img", node(fileNode, "a.img").getWzName());
		// The image inside Map0 is reached by a slash path and loaded to read its number.
		WzImageTreeNode img = loaded(fileNode, "Map0/100000000.img");
		assertEquals(2, ((WzImage) img.getUserObject()).getNumberProperty("y").intValue());
	}

	@Test
	void dxtCanvasesDecodeBackToTheirColours() {
		BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		// Fills an 8x8 picture with three solid areas, one of them partly transparent. DXT works
		// in 4x4 blocks, so each block holds a single colour.
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				picture.setRGB(x, y, x < 4 ? 0xFFE02010 : (y < 4 ? 0x8010C040 : 0xFF2040F0));
			}
		}
		File file = writeWz("Dxt.wz", GLOBAL, root -> {
			WzImage img = image(root, "dxt.img");
			for (WzCanvasProperty.ImageFormat format : new WzCanvasProperty.ImageFormat[] {WzCanvasProperty.ImageFormat.DXT3, WzCanvasProperty.ImageFormat.DXT5}) {
				WzCanvasProperty canvas = WzCanvasProperty.create(format.name(), img);
				canvas.setImage(picture);
				canvas.setImageFormat(format);
				img.addProperty(canvas);
			}
		});
		// Reopening makes the canvases be read back and decoded from the written file.
		WzImage img = (WzImage) loaded(open(file, GLOBAL), "dxt.img").getUserObject();
		for (String format : new String[] {"DXT3", "DXT5"}) {
			WzCanvasProperty canvas = (WzCanvasProperty) img.getProperty(format);
			assertEquals(format, canvas.getImageFormat().name());
			BufferedImage decoded = canvas.decodeImage();
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					Color want = new Color(picture.getRGB(x, y), true), got = new Color(decoded.getRGB(x, y), true);
					// DXT is lossy, so each channel may drift by up to 11 before the check fails,
					// and the message names the format and the pixel.
					assertTrue(Math.abs(want.getRed() - got.getRed()) < 12 && Math.abs(want.getGreen() - got.getGreen()) < 12
							&& Math.abs(want.getBlue() - got.getBlue()) < 12 && Math.abs(want.getAlpha() - got.getAlpha()) < 12,
							format + " at " + x + "," + y + ": " + want + " became " + got);
				}
			}
		}
	}
}
