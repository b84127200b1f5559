/*
 * Runs entries of the Tools menu against small WZ files built for each case and checks the
 * resulting model. Most tests select image nodes and trigger a menu entry, adding
 * ActionEvent.SHIFT_MASK for the highlight-only variant where one exists. They then poll with
 * waitFor until the change appears, and inspect WzImage properties or node highlights. Shared
 * builders create a mob image, a set of linked canvases and a set of UOLs, which several tests
 * reuse.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzString;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;

import org.junit.jupiter.api.Test;

import provider.CustomWzKeys;

class ToolsTest extends EditorTestSupport {

	/**
	 * Casts without checks, so the node must hold a WzImage that is read in; the result is null if
	 * it has no info.
	 */
	private static WzSubProperty info(WzImageTreeNode node) {
		return (WzSubProperty) ((WzImage) node.getUserObject()).getProperty("info");
	}

	/**
	 * Adds a 4x4 canvas with one set pixel at 0,0, which gives a saved format a known value to
	 * round-trip; the other pixels stay transparent.
	 */
	private static WzCanvasProperty canvas(WzSubProperty parent, String name, WzCanvasProperty.ImageFormat format) {
		WzCanvasProperty canvas = WzCanvasProperty.create(name, parent);
		BufferedImage picture = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		picture.setRGB(0, 0, 0xFF123456);
		canvas.setImage(picture);
		canvas.setImageFormat(format);
		parent.addProperty(canvas);
		return canvas;
	}

	/** Saves the canvas with ListWz encryption, as some files hold their canvases. */
	private static void listWz(WzCanvasProperty canvas) {
		// Sets the private flag by reflection, as no setter is used here.
		setField(WzCanvasProperty.class, canvas, "usesListWz", true);
	}

	/** Mob.wz with 100100.img, whose info has level, maxHP, acc, eva, skill and attack. */
	private WzImageTreeNode mob(Object maxHP) {
		// maxHP is stored as given, so callers choose an int, a WzString or a long to see how each
		// tool treats that type.
		WzFileTreeNode file = open(writeWz("Mob.wz", GLOBAL, root -> {
			WzImage img = image(root, "100100.img");
			WzSubProperty info = sub(img, "info");
			num(info, "level", 150);
			num(info, "maxHP", maxHP);
			num(info, "acc", 5);
			// eva and mobType are strings and category is a number, the forms that later tools
			// convert or rename.
			num(info, "eva", new WzString("7", false));
			num(info, "category", 3);
			num(info, "mobType", new WzString("1", false));
			num(info, "price", 5000);
			num(info, "setItemID", 1);
			WzSubProperty skill = sub(sub(info, "skill"), "0");
			num(skill, "skill", 300);
			num(skill, "level", 9);
			num(sub(sub(info, "attack"), "0"), "range", 4);
			sub(sub(img, "attack1"), "info");
			num(img, "condition", 1);
			num(img, "condition2", 1);
			num(img, "other", 1);
		}), GLOBAL);
		WzImageTreeNode ret = loaded(file, "100100.img");
		// The image is left selected, so a test can open a menu straight away.
		select(ret);
		return ret;
	}

	@Test
	void resinateAddsMissingFieldsAndFixesAStringMaxHp() {
		// A maxHP string that is not a number is what Resinate replaces, here with 10000.
		WzImageTreeNode img = mob(new WzString("x", false));
		// A second file whose info holds only level shows that Resinate works on every selected
		// image, across files.
		WzImageTreeNode other = loaded(open(writeWz("Mob2.wz", GLOBAL, root -> num(sub(image(root, "100101.img"), "info"), "level", 1)), GLOBAL), "100101.img");
		WzFileTreeNode[] files = {Util.getWzFileTreeNode(img), Util.getWzFileTreeNode(other)};
		select(img, other);
		menu("Tools", "Resinate");
		// undead showing up in both images marks the run as done.
		waitFor(() -> info(img).getProperty("undead") != null && info(other).getProperty("undead") != null);
		assertEquals(1, info(img).getNumberProperty("firstAttack").intValue());
		assertEquals(10000, info(img).getNumberProperty("maxHP").getValue());
		assertEquals(0, info(img).getNumberProperty("undead").intValue());
		assertEquals(1, info(other).getNumberProperty("firstAttack").intValue());
		// The new properties are also found through the tree nodes of each file, so the tree shows
		// them and not just the model.
		node(files[0], "100100.img/info/undead");
		node(files[1], "100101.img/info/firstAttack");
	}

	@Test
	void convertMobTypeRenamesCategory() {
		WzImageTreeNode img = mob(100);
		menu("Tools", "Convert mobType");
		// category is removed once converted, and its value 3 replaces the string mobType.
		waitFor(() -> info(img).getProperty("category") == null);
		assertEquals(3, info(img).getNumberProperty("mobType").intValue());
	}

	@Test
	void optionForResinateConvertsOrWithShiftHighlightsCanvases() {
		WzImageTreeNode img = loaded(open(writeWz("Mob.wz", GLOBAL, root -> {
			WzImage image = image(root, "a.img");
			// Only the RGBA8 canvas is a target; the RGBA4 one is there to be left alone.
			canvas(image, "0", WzCanvasProperty.ImageFormat.RGBA8);
			canvas(image, "1", WzCanvasProperty.ImageFormat.RGBA4);
		}), GLOBAL), "a.img");
		select(img);
		// With Shift the tool only highlights RGBA8 canvases and keeps their format.
		menu(ActionEvent.SHIFT_MASK, "Tools", "Option for Resinate");
		waitFor(() -> Util.findRelativeNode(img, "0").isHighlighted());
		assertFalse(node(img, "1").isHighlighted());
		WzCanvasProperty zero = (WzCanvasProperty) node(img, "0").getUserObject();
		assertEquals(WzCanvasProperty.ImageFormat.RGBA8, zero.getImageFormat());
		select(img);
		menu("Tools", "Option for Resinate");
		// Without Shift the RGBA8 canvas is converted to RGBA4.
		waitFor(() -> zero.getImageFormat() == WzCanvasProperty.ImageFormat.RGBA4);
	}

	@Test
	void freeCanvasMemoryDropsDecodedImages() {
		WzImageTreeNode img = loaded(open(writeWz("Mob.wz", GLOBAL, root -> canvas(image(root, "a.img"), "0", WzCanvasProperty.ImageFormat.RGBA4)), GLOBAL), "a.img");
		WzCanvasProperty canvas = (WzCanvasProperty) ((WzImage) img.getUserObject()).getProperty("0");
		// Decoding fills the canvas image, so there is something to free.
		canvas.decodeImage();
		select(img);
		menu("Tools", "Free canvas memory");
		waitFor(() -> canvas.getImage() == null);
	}

	/**
	 * Builds an image with several kinds of links. stand/1 links to stand/0 by _inlink, stand/2
	 * matches stand/0 pixel for pixel, stand/3 carries a _hash and stand/4 has an inlink to info.
	 * info/attack holds entries to be moved into the attackN/info nodes.
	 */
	private WzImageTreeNode linkedImage() {
		return loaded(open(writeWz("Mob.wz", GLOBAL, root -> {
			WzImage img = image(root, "100100.img");
			WzSubProperty stand = sub(img, "stand");
			canvas(stand, "0", WzCanvasProperty.ImageFormat.RGBA4);
			WzCanvasProperty linked = canvas(stand, "1", WzCanvasProperty.ImageFormat.RGBA4);
			num(linked, "_inlink", new WzString("stand/0", false));
			canvas(stand, "2", WzCanvasProperty.ImageFormat.RGBA4);
			WzCanvasProperty copy = canvas(stand, "3", WzCanvasProperty.ImageFormat.RGBA4);
			num(copy, "_hash", new WzString("abc", false));
			// An inlink to a sub-property, which no canvas can take.
			num(canvas(stand, "4", WzCanvasProperty.ImageFormat.RGBA4), "_inlink", new WzString("info", false));
			WzSubProperty info = sub(img, "info");
			num(info, "level", 150);
			WzSubProperty attack = sub(info, "attack");
			num(sub(attack, "0"), "range", 4);
			// A plain value among the entries, with an attack2/info to move into.
			num(attack, "1", 5);
			sub(sub(img, "attack1"), "info");
			sub(sub(img, "attack2"), "info");
		}), GLOBAL), "100100.img");
	}

	@Test
	void fixSelectedImagesResolvesLinksFixesMobsAndDeduplicatesUnlessShift() {
		WzImageTreeNode img = linkedImage();
		WzFileTreeNode file = Util.getWzFileTreeNode(img);
		select(img);
		// With Shift the fixer runs without deduplication, and the bad stand/4 inlink is reported
		// first and must be confirmed.
		menu(ActionEvent.SHIFT_MASK, "Tools", "Fix selected images");
		assertTrue(message().contains("Invalid Inlink"));
		answer("OK");
		WzImage image = (WzImage) img.getUserObject();
		// PDDamage appearing in info marks the run as done.
		waitFor(() -> info(img).getProperty("PDDamage") != null);
		WzSubProperty stand = (WzSubProperty) image.getProperty("stand");
		// The inlink is resolved and the hash dropped, but stand/2 stays a canvas since nothing
		// was deduplicated.
		assertNull(((WzCanvasProperty) stand.getProperty("1")).getProperty("_inlink"));
		assertNull(((WzCanvasProperty) stand.getProperty("3")).getProperty("_hash"));
		assertInstanceOf(WzCanvasProperty.class, stand.getProperty("2"));
		// The entry attack/0 has moved into attack1/info, and info/attack is gone.
		assertNull(info(img).getProperty("attack"));
		assertEquals(4, ((WzSubProperty) ((WzSubProperty) image.getProperty("attack1")).getProperty("info")).getNumberProperty("range").intValue());
		// PDDamage is expected to equal the level, 150.
		assertEquals(150, info(img).getNumberProperty("PDDamage").intValue());

		WzImageTreeNode again = (WzImageTreeNode) node(file, "100100.img");
		select(again);
		// Without Shift the same fixer deduplicates, so stand/2, equal to stand/0, becomes a UOL.
		menu("Tools", "Fix selected images");
		answer("OK");
		waitFor(() -> ((WzSubProperty) ((WzImage) again.getUserObject()).getProperty("stand")).getProperty("2") instanceof WzUOLProperty);
	}

	@Test
	void highlightAllLinkedCanvases() {
		WzImageTreeNode img = linkedImage();
		select(img);
		menu("Tools", "Highlight all linked canvases.");
		// Only the canvas carrying _inlink is highlighted, not its target stand/0.
		waitFor(() -> Util.findRelativeNode(img, "stand/1").isHighlighted());
		assertFalse(node(img, "stand/0").isHighlighted());
	}

	@Test
	void reloadTreeShowsChangesMadeBehindTheModel() {
		WzFileTreeNode file = Util.getWzFileTreeNode(mob(100));
		// The file node and the selected image make two visible rows.
		assertEquals(2, (int) edt(() -> Editor.getTree().getRowCount()));
		// Emptying the file node directly sends no tree model event, so the view keeps the old
		// rows until it is reloaded.
		edt(() -> file.removeAllChildren());
		menu("Tools", "Reload tree");
		// After the reload only the file node row remains.
		waitFor(() -> Editor.getTree().getRowCount() == 1);
	}

	@Test
	void addItemLevelInfoExpandsLevelsOrHighlights() {
		WzFileTreeNode file = open(writeWz("Character.wz", GLOBAL, root -> {
			// 01302000 already has info/level/info, 01302001 has an empty info, and 01302002 is
			// marked cash.
			sub(sub(sub(image(root, "01302000.img"), "info"), "level"), "info");
			sub(image(root, "01302001.img"), "info");
			num(sub(image(root, "01302002.img"), "info"), "cash", 1);
		}), GLOBAL);
		WzImageTreeNode leveled = loaded(file, "01302000.img"), plain = loaded(file, "01302001.img"), cash = loaded(file, "01302002.img");
		select(leveled, plain, cash);
		menu("Tools", "Add item level info");
		// The plain item is highlighted rather than filled, and the cash item is left alone.
		waitFor(() -> plain.isHighlighted());
		WzSubProperty levels = (WzSubProperty) ((WzSubProperty) info(leveled).getProperty("level")).getProperty("info");
		// The existing level table is filled to 22 entries, with entry 20 needing 10000 exp.
		assertEquals(22, levels.getProperties().size());
		assertEquals(10000, ((WzSubProperty) levels.getProperty("20")).getNumberProperty("exp").intValue());
		assertFalse(cash.isHighlighted());
	}

	private WzFileTreeNode characterWithNames() {
		// String.wz is opened first with names for both weapons, keyed by ID without the leading 0
		// that the image names carry.
		openStrings(stringWz(root -> {
			WzSubProperty weapons = sub((WzSubProperty) ((WzSubProperty) root.getProperty("Eqp.img")).getProperty("Eqp"), "Weapon");
			num(sub(weapons, "1302000"), "name", new WzString("Timeless Sword", false));
			num(sub(weapons, "1302001"), "name", new WzString("Plain Sword", false));
		}));
		return open(writeWz("Character.wz", GLOBAL, root -> {
			num(sub(image(root, "01302000.img"), "info"), "price", 900);
			num(sub(image(root, "01302001.img"), "info"), "price", 1250);
		}), GLOBAL);
	}

	@Test
	void highlightReverseTimelessItemsByName() {
		WzFileTreeNode file = characterWithNames();
		WzObjectTreeNode timeless = node(file, "01302000.img"), plain = node(file, "01302001.img");
		select(timeless, plain);
		menu("Tools", "Highlight Reverse/Timeless items.");
		// Only the item whose name holds Timeless is highlighted.
		waitFor(() -> timeless.isHighlighted());
		assertFalse(plain.isHighlighted());
	}

	@Test
	void getItemIdsPrintsTheIdsOfClipboardNames() {
		WzFileTreeNode file = characterWithNames();
		WzObjectTreeNode named = node(file, "01302000.img");
		edt(() -> named.toString());
		// The clipboard holds one known name and one unknown one, with both CRLF and LF line ends.
		edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Timeless Sword\r\nNo Such Item\n"), null));
		String out = printed(() -> {
			menu("Tools", "Get Item IDs (Clipboard)");
			// Running an empty task on the event thread lets the tasks queued before it run, so
			// the tool's output is captured.
			edt(() -> {});
		});
		// The unknown name prints nothing.
		assertEquals("Timeless Sword = 1302000", out.trim());
	}

	@Test
	void adjustPriceCutsAThirdDownToHundredsWithAFloor() {
		WzFileTreeNode file = characterWithNames();
		WzImageTreeNode cheap = loaded(file, "01302000.img"), dear = loaded(file, "01302001.img");
		// The mob, with info price 5000, is selected alongside the two items.
		WzImageTreeNode mob = mob(100);
		select(cheap, dear, mob);
		menu("Tools", "Adjust price");
		// Expected results: 5000 less a third is 3333, rounded down to hundreds 3300; 1250 gives
		// 833, which is held at 1000; 900 is already below 1000 and stays.
		waitFor(() -> info(mob).getNumberProperty("price").intValue() == 3300);
		assertEquals(1000, info(dear).getNumberProperty("price").intValue());
		assertEquals(900, info(cheap).getNumberProperty("price").intValue());
	}

	@Test
	void removeNpcConditions() {
		WzImageTreeNode img = mob(100);
		menu("Tools", "Remove NPC conditions");
		waitFor(() -> ((WzImage) img.getUserObject()).getProperty("condition") == null);
		assertNull(((WzImage) img.getUserObject()).getProperty("condition2"));
		// Only condition and condition2 go, and other numbers stay.
		assertEquals(1, ((WzImage) img.getUserObject()).getNumberProperty("other").intValue());
	}

	/**
	 * Builds a chain stand/2 to stand/1 to stand/0, adds move/0 pointing at stand/0 by a relative
	 * path, and adds fly pointing at the info sub-property.
	 */
	private WzImageTreeNode uols() {
		return loaded(open(writeWz("Mob.wz", GLOBAL, root -> {
			WzImage img = image(root, "a.img");
			WzSubProperty stand = sub(img, "stand");
			canvas(stand, "0", WzCanvasProperty.ImageFormat.RGBA4);
			stand.addProperty(new WzUOLProperty("1", stand, "0"));
			stand.addProperty(new WzUOLProperty("2", stand, "1"));
			WzSubProperty move = sub(img, "move");
			move.addProperty(new WzUOLProperty("0", move, "../stand/0"));
			num(sub(img, "info"), "speed", 3);
			img.addProperty(new WzUOLProperty("fly", img, "info"));
		}), GLOBAL), "a.img");
	}

	@Test
	void fixChainedUolsPointsAtTheEndOrWithShiftHighlights() {
		WzImageTreeNode img = uols();
		WzUOLProperty chained = (WzUOLProperty) node(img, "stand/2").getUserObject();
		select(img);
		menu(ActionEvent.SHIFT_MASK, "Tools", "Fix chained UOLs");
		// With Shift only the chained stand/2 is highlighted, since stand/1 already points
		// straight at a canvas, and no value changes.
		waitFor(() -> Util.findRelativeNode(img, "stand/2").isHighlighted());
		assertFalse(node(img, "stand/1").isHighlighted());
		assertEquals("1", chained.getValue());
		menu("Tools", "Fix chained UOLs");
		// Without Shift the chain is shortened, so stand/2 targets the canvas directly.
		waitFor(() -> chained.getValue().equals("0"));
		assertInstanceOf(WzCanvasProperty.class, chained.getTarget());
	}

	@Test
	void restoreUolsCopiesTheCanvasOrWithShiftHighlights() {
		WzImageTreeNode img = uols();
		select(img);
		menu(ActionEvent.SHIFT_MASK, "Tools", "Restore UOLs");
		// With Shift the UOL that resolves to a canvas is highlighted.
		waitFor(() -> Util.findRelativeNode(img, "move/0").isHighlighted());
		menu("Tools", "Restore UOLs");
		WzSubProperty move = (WzSubProperty) ((WzImage) img.getUserObject()).getProperty("move");
		// The UOL is replaced by a copy of the canvas, the tree node holds it too, and fly stays a
		// UOL because it targets a sub-property.
		waitFor(() -> move.getProperty("0") instanceof WzCanvasProperty);
		assertInstanceOf(WzCanvasProperty.class, node(img, "move/0").getUserObject());
		assertInstanceOf(WzUOLProperty.class, ((WzImage) img.getUserObject()).getProperty("fly"));
	}

	@Test
	void fixUoldNodesInlinesSubProperties() {
		WzImageTreeNode img = uols();
		select(img);
		menu("Tools", "Fix UOL'd nodes");
		// fly, a UOL to info, becomes a sub-property copy holding speed 3.
		waitFor(() -> ((WzImage) img.getUserObject()).getProperty("fly") instanceof WzSubProperty);
		WzSubProperty fly = (WzSubProperty) ((WzImage) img.getUserObject()).getProperty("fly");
		assertEquals(3, fly.getNumberProperty("speed").intValue());
		// The inlined copy is the UOL's own: editing it leaves info as it was.
		edt(() -> fly.getNumberProperty("speed").setValue(4));
		assertEquals(3, info(img).getNumberProperty("speed").intValue());
	}

	@Test
	void resinateEditMobsSetsAccEvaAndSkills() {
		WzImageTreeNode img = mob(100);
		menu("Tools", "Resinate edit mobs");
		// acc is set to 9999 and eva to the string 0, and skill 300 at level 9 becomes skill 145
		// at level 1.
		waitFor(() -> info(img).getNumberProperty("acc").intValue() == 9999);
		assertEquals(new WzString("0", false), info(img).getNumberProperty("eva").getValue());
		WzSubProperty skill = (WzSubProperty) ((WzSubProperty) info(img).getProperty("skill")).getProperty("0");
		assertEquals(145, skill.getNumberProperty("skill").intValue());
		assertEquals(1, skill.getNumberProperty("level").intValue());
	}

	@Test
	void highlightIfExistingAndWithShiftIfMissing() {
		WzFileTreeNode file = open(writeWz("Mob.wz", GLOBAL, root -> {
			num(sub(image(root, "a.img"), "info"), "level", 1);
			sub(image(root, "b.img"), "info");
		}), GLOBAL);
		WzImageTreeNode a = loaded(file, "a.img"), b = loaded(file, "b.img");
		select(a, b);
		menu("Tools", "Highlight if existing");
		// The input is the property path checked in every selected image.
		answerInput("info/level");
		waitFor(() -> a.isHighlighted());
		assertFalse(b.isHighlighted());
		// With Shift the images missing the path are highlighted, here b.
		menu(ActionEvent.SHIFT_MASK, "Tools", "Highlight if existing");
		answerInput("info/level");
		waitFor(() -> b.isHighlighted());
	}

	@Test
	void fixCashItemsKeepsOnlyTheAllowedNumberedChildren() {
		WzImageTreeNode img = loaded(open(writeWz("Character.wz", GLOBAL, root -> {
			WzImage image = image(root, "01702000.img");
			// Numbered children placed around the ones that are kept, plus info.
			for (String name : new String[] {"5", "29", "30", "33", "34", "37", "49", "50", "info"}) {
				sub(image, name);
			}
		}), GLOBAL), "01702000.img");
		select(img);
		menu("Tools", "Fix cash items");
		waitFor(() -> ((WzImage) img.getUserObject()).getProperty("5") == null);
		// Of 5, 29, 30, 33, 34, 37, 49 and 50, only 30, 33, 37 and 49 remain, with info, in their
		// original order.
		assertEquals(List.of("30", "33", "37", "49", "info"), names((WzImage) img.getUserObject()));
	}

	@Test
	void removeCommodityClassOfTheMatchingEntries() {
		WzImageTreeNode commodity = loaded(open(writeWz("Etc.wz", GLOBAL, root -> {
			WzImage img = image(root, "Commodity.img");
			for (int i = 0; i < 2; i++) {
				WzSubProperty entry = sub(img, Integer.toString(i));
				num(entry, "SN", i);
				num(entry, "ItemId", 1002000);
				// Class is 0 for entry 0 and 2 for entry 1.
				num(entry, "Class", i * 2);
			}
		}), GLOBAL), "Commodity.img");
		select(node(commodity, "0"), node(commodity, "1"));
		menu("Tools", "Remove commodity class");
		// The Class value 0 matches entry 0 only, so entry 1 keeps its 2.
		answerInput("0");
		WzImage img = (WzImage) commodity.getUserObject();
		waitFor(() -> ((WzSubProperty) img.getProperty("0")).getProperty("Class") == null);
		assertEquals(2, ((WzSubProperty) img.getProperty("1")).getNumberProperty("Class").intValue());
	}

	@Test
	void removeSetItemId() {
		WzImageTreeNode img = mob(100);
		// The menu label reads setItemId, while the property it removes is setItemID.
		menu("Tools", "Remove info/setItemId");
		waitFor(() -> info(img).getProperty("setItemID") == null);
	}

	@Test
	void fixLongHpClampsToInt() {
		// 3,000,000,000 is larger than an int can hold.
		WzImageTreeNode img = mob(3_000_000_000L);
		menu("Tools", "Fix long hp");
		// The value becomes an Integer clamped to Integer.MAX_VALUE, 2147483647.
		waitFor(() -> info(img).getNumberProperty("maxHP").getValue() instanceof Integer);
		assertEquals(Integer.MAX_VALUE, info(img).getNumberProperty("maxHP").intValue());
	}

	@Test
	void markForReEncryptionThenSaveAsKeepsEveryImage() {
		// Each row pairs a menu entry with the key name whose IV the saved file must use; null
		// means the first IV byte is 0.
		String[][] runs = {{"Mark for re-encryption", "Morwen"}, {"Mark for re-encryption GMS", null}};
		for (String[] run : runs) {
			// The file name uses the label length, so the two runs write separate files.
			File file = writeWz("Mob" + run[0].length() + ".wz", GLOBAL, root -> {
				WzImage a = image(root, "a.img");
				num(sub(a, "info"), "level", 12);
				listWz(canvas(a, "c", WzCanvasProperty.ImageFormat.RGBA4));
				WzDirectory sub = WzDirectory.create("d", root);
				root.addProperty(sub);
				num(image(sub, "b.img"), "x", 3);
			});
			WzFileTreeNode fileNode = open(file, GLOBAL);
			// The image is still unloaded here, so the save covers images never opened in the
			// tree.
			assertFalse(((WzImage) node(fileNode, "a.img").getUserObject()).isLoaded());
			select(fileNode);
			menu("Tools", run[0]);
			select(fileNode);
			File out = new File(dir, "out" + run[0].length() + ".wz");
			menu("File", "Save as");
			choose(null, out);
			WzFileTreeNode saved = fileNode(out);
			closeDialogs();
			// The first IV byte read back from the saved file shows which key it was written with.
			assertEquals(run[1] == null ? 0 : CustomWzKeys.getByName(run[1]).getIv()[0],
					((maple.provider.wz.WzRandomAccessFile) saved.getUserObject()).getReader().getKeyInfo().getIv()[0]);
			assertEquals(12, info(loaded(saved, "a.img")).getNumberProperty("level").intValue());
			// The canvas leaves its ListWz encryption behind.
			WzCanvasProperty c = (WzCanvasProperty) ((WzImage) node(saved, "a.img").getUserObject()).getProperty("c");
			assertFalse(c.usesListWz());
			// RGBA4 keeps four bits per channel, so 0x12, 0x34 and 0x56 come back as 0x11, 0x33
			// and 0x55.
			assertEquals(0xFF113355, c.decodeImage().getRGB(0, 0));
			// The image in the nested d directory also survives the save.
			assertEquals(3, ((WzImage) loaded(saved, "d/b.img").getUserObject()).getNumberProperty("x").intValue());
		}
	}
}
