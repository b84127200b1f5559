/*
 * Checks editor actions that tie several parts together. These are creating images and UOLs from
 * the popup, deduplicating canvases and comparing two files. They also include adding
 * Commodity.img entries from selected items, printing hair colours, writing an encrypted patch and
 * the imgPreview setting. Each test builds WZ files with writeWz and drives menus, popups and
 * dialogs. It then inspects the model or the output written to disk or to standard output.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.views.WzCanvasEditPanel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JTextField;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzString;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;

import org.junit.jupiter.api.Test;

import provider.PatchEncryptor;

class WiringTest extends EditorTestSupport {

	@Test
	void newImgAndNewUolAreSavedWithTheirTypes() {
		File file = writeWz("Map.wz", GLOBAL, root -> {
			num(image(root, "a.img"), "x", 1);
			root.addProperty(WzDirectory.create("Map0", root));
		});
		WzFileTreeNode fileNode = open(file, GLOBAL);
		select(node(fileNode, "Map0"));
		// New > Img under Map0 asks for a name, and the saved node fresh.img shows that .img is
		// added to it.
		popup("New", "Img");
		answerInput("fresh");
		select(loaded(fileNode, "a.img"));
		// New > UOL on the loaded image adds a UOL named link.
		popup("New", "UOL");
		answerInput("link");
		node(fileNode, "a.img/link");
		select(fileNode);
		// Saving and reopening shows that both entries kept their types on disk.
		fileNode = saveSelected(file);
		assertInstanceOf(WzImage.class, node(fileNode, "Map0/fresh.img").getUserObject());
		assertInstanceOf(WzUOLProperty.class, node(loaded(fileNode, "a.img"), "link").getUserObject());
	}

	@Test
	void deduplicateTurnsAnEqualCanvasIntoAUol() {
		WzImageTreeNode img = loaded(open(writeWz("Mob.wz", GLOBAL, root -> {
			WzImage image = image(root, "a.img");
			for (String name : new String[] {"0", "1"}) {
				WzCanvasProperty canvas = WzCanvasProperty.create(name, image);
				// Both canvases are blank 2x2 images, so their pixels are equal.
				canvas.setImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB));
				image.addProperty(canvas);
			}
		}), GLOBAL), "a.img");
		// Shown in the canvas panel, one canvas is decoded and the other not.
		select(node(img, "0"));
		// Waits until the panel shows canvas 0, so one canvas is decoded when deduplication runs.
		waitFor(() -> WzCanvasEditPanel.getInstance().isShowing());
		select(img);
		menu("Tools", "Deduplicate images");
		waitFor(() -> ((WzImage) img.getUserObject()).getProperty("1") instanceof WzUOLProperty);
		WzUOLProperty uol = (WzUOLProperty) ((WzImage) img.getUserObject()).getProperty("1");
		// The later canvas 1 becomes the UOL and points at canvas 0, which stays a canvas.
		assertEquals(((WzImage) img.getUserObject()).getProperty("0"), uol.getTarget());
		assertInstanceOf(WzCanvasProperty.class, ((WzImage) img.getUserObject()).getProperty("0"));
	}

	@Test
	void compareHighlightsTheImageThatDiffers() {
		WzFileTreeNode[] files = new WzFileTreeNode[2];
		for (int i = 0; i < 2; i++) {
			int value = i;
			// Separate folders let both files have the name Mob.wz.
			new File(dir, "v" + i).mkdir();
			files[i] = open(writeWz("v" + i + "/Mob.wz", GLOBAL, root -> {
				num(image(root, "a.img"), "x", 1);
				// a.img is the same in both files, while b.img holds 0 in one and 1 in the other.
				num(image(root, "b.img"), "x", value);
			}), GLOBAL);
		}
		select(files[0]);
		menu("Tools", "Compare .wz file structures");
		// The second file is picked as the one to compare against.
		pick(files[1]);
		waitFor(() -> Util.findRelativeNode(files[0], "b.img").isHighlighted());
		assertFalse(node(files[0], "a.img").isHighlighted());
	}

	@Test
	void commodityEntriesGetNewSerialNumbers() {
		File etc = writeWz("Etc.wz", GLOBAL, root -> {
			WzImage category = image(root, "Category.img");
			for (int i = 0; i < 8; i++) {
				WzSubProperty entry = sub(category, Integer.toString(i));
				num(entry, "Category", i);
				num(entry, "CategorySub", 0);
				num(entry, "Name", new WzString("Cat" + i, false));
			}
			// An existing entry named 9 with SN 0 means the new entries are named 10 and 11 and
			// get SN 1 and 2.
			WzSubProperty old = sub(image(root, "Commodity.img"), "9");
			num(old, "ItemId", 1002000);
			num(old, "SN", 0);
		});
		WzFileTreeNode etcNode = open(etc, GLOBAL);
		loaded(etcNode, "Category.img");
		WzImageTreeNode commodity = loaded(etcNode, "Commodity.img");
		WzFileTreeNode character = open(writeWz("Character.wz", GLOBAL, root -> {
			num(image(root, "01002140.img"), "x", 1);
			num(image(root, "01002141.img"), "x", 1);
		}), GLOBAL);
		select(node(character, "01002140.img"), node(character, "01002141.img"));
		menu("Tools", "Create Commodity.img Entry");
		for (String field : new String[] {"Count", "Price", "Duration", "Priority"}) {
			// Each text field is found by the label text it starts with, and that text is replaced
			// by 1.
			JTextField text = inDialog(JTextField.class, f -> field.equals(f.getText()));
			edt(() -> text.setText("1"));
		}
		answer("OK");
		// Three children means both selected items were added.
		waitFor(() -> commodity.getChildCount() == 3);
		WzImage img = (WzImage) commodity.getUserObject();
		assertEquals(1002140, ((WzSubProperty) img.getProperty("10")).getNumberProperty("ItemId").intValue());
		assertEquals(1, ((WzSubProperty) img.getProperty("10")).getNumberProperty("SN").intValue());
		assertEquals(2, ((WzSubProperty) img.getProperty("11")).getNumberProperty("SN").intValue());
	}

	@Test
	void printUniqueCosmeticsCountsHairColours() {
		openStrings(stringWz(root -> num(sub(sub((WzSubProperty) ((WzSubProperty) root.getProperty("Eqp.img")).getProperty("Eqp"), "Hair"), "30000"), "name", new WzString("Buzz", false))));
		WzFileTreeNode character = open(writeWz("Character.wz", GLOBAL, root -> {
			WzDirectory hair = WzDirectory.create("Hair", root);
			root.addProperty(hair);
			// 30000, 30001 and 30002 differ only in the last digit and are counted as three
			// colours of 30000, while 30010 stands alone.
			for (String id : new String[] {"00030000", "00030001", "00030002", "00030010"}) {
				image(hair, id + ".img");
			}
		}), GLOBAL);
		List<WzObjectTreeNode> hairs = new ArrayList<>();
		for (String id : new String[] {"00030000", "00030001", "00030002", "00030010"}) {
			hairs.add(node(character, "Hair/" + id + ".img"));
		}
		select(hairs.toArray(new WzObjectTreeNode[0]));
		String out = printed(() -> {
			menu("Tools", "Print Unique Cosmetics");
			edt(() -> {});
		});
		assertTrue(out.contains("30000 - Name : Buzz, Colors : 3"), out);
		// 30010 has no String.wz entry, so its name prints as null.
		assertTrue(out.contains("30010 - Name : null, Colors : 1"), out);
	}

	@Test
	void createPatchWritesTheEncryptedChanges() throws Exception {
		WzFileTreeNode[] files = new WzFileTreeNode[2];
		for (int i = 0; i < 2; i++) {
			int value = i;
			new File(dir, "v" + i).mkdir();
			files[i] = open(writeWz("v" + i + "/Mob.wz", GLOBAL, root -> {
				num(image(root, "a.img"), "x", value);
				image(root, value == 0 ? "b.img" : "c.img");
			}), GLOBAL);
		}
		File patch = new File(dir, "Mob.patch");
		// files[1] is the newer file and files[0], picked next, is the base, so the patch adds
		// c.img, replaces a.img/x and removes b.img.
		select(files[1]);
		menu("Tools", "Create patch");
		pick(files[0]);
		choose(null, patch);
		waitFor(() -> patch.length() > 0);

		// Reads the static AES key from PatchEncryptor by reflection to decrypt the file.
		Field keyField = PatchEncryptor.class.getDeclaredField("key");
		keyField.setAccessible(true);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) keyField.get(null), "AES"));
		// true selects raw deflate with no zlib header, the form the decrypted bytes take.
		Inflater inflater = new Inflater(true);
		inflater.setInput(cipher.doFinal(Files.readAllBytes(patch.toPath())));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Inflates in 4096-byte steps until the stream ends.
		while (!inflater.finished()) {
			xml.write(buf, 0, inflater.inflate(buf));
		}
		String text = xml.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("op=\"add\"") && text.contains("c.img"), text);
		assertTrue(text.contains("op=\"rep\"") && text.contains("a.img/x"), text);
		assertTrue(text.contains("op=\"rm\"") && text.contains("b.img"), text);
	}

	@Test
	void withoutImgPreviewSelectingAnImageLeavesItUnloaded() {
		// Turns preview off in the live Config.props before opening the file.
		Config.props.setProperty("imgPreview", "false");
		WzObjectTreeNode img = node(open(writeWz("Mob.wz", GLOBAL, root -> num(image(root, "a.img"), "x", 1)), GLOBAL), "a.img");
		select(img);
		// Gives any preview load half a second to happen before checking that none did.
		sleep(500);
		assertFalse(((WzImage) img.getUserObject()).isLoaded());
	}
}
