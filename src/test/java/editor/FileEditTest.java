/*
 * Drives the editor's UI end to end against small .wz files built in code: each test writes a
 * file, opens it into the tree, selects nodes, presses keys or picks menu and popup items, answers
 * the dialogs, then checks the model and, after a save and reload, the file. The mob fixture gives
 * one image a property of each editable kind, so one setup serves the number, string, vector,
 * canvas and UOL panels. Swing components are found by walking a panel's component tree on the
 * event thread. A save replaces the file's tree node, so saved values are read through the node
 * the save returns.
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
import editor.views.CanvasViewerPanel;
import editor.views.WzCanvasEditPanel;
import editor.views.WzFileInfoPanel;
import editor.views.WzPropertyEditPanel;
import editor.views.WzUOLEditPanel;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzString;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzSoundProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;
import maple.provider.wz.property.WzVectorProperty;

import org.junit.jupiter.api.Test;

/**
 * The same GLOBAL setting is passed to every writeWz and open call, so each file is read back with
 * the setting it was written with.
 */
class FileEditTest extends EditorTestSupport {

	/**
	 * Mob.wz/100100.img with an int n, a short sh, a long l, a float f, a double d, a string s, a
	 * vector v, a canvas c, a UOL u to it, a UOL w to an empty info and the info.
	 */
	private File mob() {
		return writeWz("Mob.wz", GLOBAL, root -> {
			WzImage img = image(root, "100100.img");
			num(img, "n", 5);
			num(img, "sh", (short) 3);
			num(img, "l", 4L);
			num(img, "f", 1.5f);
			num(img, "d", 2.5);
			num(img, "s", new WzString("text", false));
			img.addProperty(new WzVectorProperty("v", img, 1, 2));
			WzCanvasProperty canvas = WzCanvasProperty.create("c", img);
			// The 4 by 4 size matters later: the canvas test expects width 4 back after a reset.
			canvas.setImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));
			img.addProperty(canvas);
			// u points at the canvas and w at the sub-property info, which has no children, so the
			// selection test can pair a UOL to a canvas with a UOL to a sub-property.
			img.addProperty(new WzUOLProperty("u", img, "c"));
			img.addProperty(new WzUOLProperty("w", img, "info"));
			sub(img, "info");
		});
	}

	/**
	 * Only valid for nodes whose user object is a WzImage; the callers pass image nodes only.
	 */
	private static WzImage img(WzObjectTreeNode node) {
		return (WzImage) node.getUserObject();
	}

	/**
	 * Returns the first showing component of the type in the pre-order of allComponents, or null.
	 * Hidden ones are skipped because one panel holds editors for several kinds and only the one
	 * for the current selection is showing. The walk runs inside edt so Swing state is read on the
	 * event thread.
	 */
	private static <T extends java.awt.Component> T in(java.awt.Container panel, Class<T> type) {
		return edt(() -> {
			for (java.awt.Component c : allComponents(panel)) {
				if (type.isInstance(c) && c.isShowing()) {
					return type.cast(c);
				}
			}
			return null;
		});
	}

	/**
	 * Pre-order: each child comes before its own descendants, so a spinner is listed before the
	 * text field inside it and a search finds the outer component first.
	 */
	private static List<java.awt.Component> allComponents(java.awt.Container c) {
		List<java.awt.Component> ret = new java.util.ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			ret.add(child);
			if (child instanceof java.awt.Container) {
				ret.addAll(allComponents((java.awt.Container) child));
			}
		}
		return ret;
	}

	@Test
	void selectionShowsTheMatchingPanel() throws Exception {
		WzFileTreeNode file = open(mob(), GLOBAL);
		WzImageTreeNode img = loaded(file, "100100.img");
		// Each selection is followed by a wait rather than an assert, as the panel for the new
		// selection may not be showing yet when select returns.
		select(file);
		waitFor(() -> WzFileInfoPanel.getInstance().isShowing());
		select(node(img, "n"));
		waitFor(() -> WzPropertyEditPanel.getInstance().getNumberEditor().isShowing());
		select(node(img, "s"));
		waitFor(() -> WzPropertyEditPanel.getInstance().getStringEditor().isShowing());
		select(node(img, "v"));
		waitFor(() -> WzPropertyEditPanel.getInstance().getVectorEditor().isShowing());
		select(node(img, "c"));
		waitFor(() -> WzCanvasEditPanel.getInstance().isShowing());
		select(node(img, "u"));
		waitFor(() -> WzUOLEditPanel.getInstance().isShowing());
		// With a UOL to a sub-property beside it, the viewer shows the canvas alone.
		select(node(img, "u"), node(img, "w"));
		// The selection count is checked too, so the wait cannot pass on the earlier single
		// selection of u.
		waitFor(() -> WzUOLEditPanel.getInstance().getUOLEditor().isShowing() && Editor.getTree().getSelectionCount() == 2);

		// A sound cut short at the end of its file stops its own image's load, not the loader's.
		File cut = writeWz("Cut.wz", GLOBAL, root -> {
			num(image(root, "a.img"), "x", 1);
			image(root, "z.img").addProperty(WzSoundProperty.create("s", root.getProperty("z.img")));
		});
		// Trimming the last 30 bytes leaves the sound at the end of the file reaching past its
		// end.
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(cut, "rw")) {
			raf.setLength(raf.length() - 30);
		}
		WzFileTreeNode cutNode = open(cut, GLOBAL);
		// z.img must still come back as loaded, and a.img must still read 1, so the failure stays
		// inside z.img.
		loaded(cutNode, "z.img");
		assertEquals(1, img(loaded(cutNode, "a.img")).getNumberProperty("x").intValue());

		// The id of a quest's required quest links to that quest.
		WzFileTreeNode quest = open(writeWz("Quest.wz", GLOBAL, root -> num(sub(sub(sub(sub(image(root, "Check.img"), "1000"), "0"), "quest"), "0"), "id", 1001)), GLOBAL);
		assertEquals(NodeType.LINK_TO_QUEST, node(loaded(quest, "Check.img"), "1000/0/quest/0/id").getType());
	}

	@Test
	void saveSelectedSaveAllAndSaveAsKeepTheValues() {
		File file = mob();
		WzFileTreeNode fileNode = open(file, GLOBAL);
		WzImage first = img(loaded(fileNode, "100100.img"));
		// Model changes go through edt so they happen on the event thread, like edits from the UI.
		edt(() -> first.getNumberProperty("n").setValue(6));
		select(fileNode);
		WzFileTreeNode saved = saveSelected(file);
		assertEquals(6, img(loaded(saved, "100100.img")).getNumberProperty("n").intValue());

		// The node returned by the save is used from here on, since the node opened first was
		// replaced.
		WzImage second = img(node(saved, "100100.img"));
		edt(() -> second.getNumberProperty("n").setValue(7));
		menu("File", "Save all");
		// Save all asks before it writes; Yes lets it go ahead.
		answer("Yes");
		WzFileTreeNode savedAll = fileNode(file);
		waitFor(() -> savedAll != saved);
		closeDialogs();
		assertEquals(7, img(loaded(savedAll, "100100.img")).getNumberProperty("n").intValue());

		// Nothing was changed since the last Save all, so the second one finds no dirty file and
		// only says so.
		menu("File", "Save all");
		answer("Yes");
		assertEquals("No files require saving.", message());
		answer("OK");

		File copy = new File(dir, "Copy.wz");
		select(savedAll);
		menu("File", "Save as");
		// The Save as chooser is answered with the copy's path; copyNode is the tree node of the
		// new file.
		choose(null, copy);
		WzFileTreeNode copyNode = fileNode(copy);
		closeDialogs();
		assertEquals(7, img(loaded(copyNode, "100100.img")).getNumberProperty("n").intValue());

		// A sound whose WAV header is too short to read keeps its data through a save.
		File sounds = writeWz("Sounds.wz", GLOBAL, root -> {
			WzImage image = image(root, "a.img");
			num(image, "n", 1);
			image.addProperty(shortHeaderSound(image));
		});
		WzFileTreeNode soundsNode = open(sounds, GLOBAL);
		WzImage soundImg = img(loaded(soundsNode, "a.img"));
		edt(() -> soundImg.getNumberProperty("n").setValue(2));
		select(soundsNode);
		// The number is edited so the image is dirty and the save writes it again together with
		// the sound.
		WzImage savedSounds = img(loaded(saveSelected(sounds), "a.img"));
		assertEquals(2, savedSounds.getNumberProperty("n").intValue());
		// Compared against a new sound made with the same name and bytes, so a save that dropped
		// or rewrote the bytes fails here.
		assertEquals(shortHeaderSound(savedSounds), savedSounds.getProperty("s"));

		// Save as into a folder that isn't there says so.
		select(copyNode);
		menu("File", "Save as");
		choose(null, new File(dir, "missing/Copy.wz"));
		// The message is compared word for word, so changing its wording breaks this assertion.
		assertEquals("An error occured when saving file(s).", message());
		answer("OK");

		// Closing the overwrite question keeps the existing file.
		long written = copy.lastModified();
		select(copyNode);
		menu("File", "Save as");
		choose(null, copy);
		// The overwrite question is found by its message text, then its enclosing dialog is taken
		// so it can be closed.
		javax.swing.JDialog overwrite = (javax.swing.JDialog) SwingUtilities.getWindowAncestor(inDialog(javax.swing.JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("already exists")));
		// WINDOW_CLOSING is what the title bar's close button sends, so the question gets neither
		// Yes nor No.
		edt(() -> overwrite.dispatchEvent(new java.awt.event.WindowEvent(overwrite, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		// The pause gives a save that went ahead anyway time to write before the checks.
		sleep(1000);
		// The same node and the same modification time show the file was neither reloaded nor
		// rewritten.
		assertEquals(copyNode, fileNode(copy));
		assertEquals(written, copy.lastModified());
	}

	/** A sound s with the bytes 1, 2, 3 behind a header that announces no WAV format. */
	private static WzSoundProperty shortHeaderSound(WzImage parent) {
		WzSoundProperty ret = WzSoundProperty.create("s", parent);
		// The private fields are set by name through reflection, so renaming them in
		// WzSoundProperty breaks this helper.
		setField(WzSoundProperty.class, ret, "originalHeaderData", new byte[52]);
		setField(WzSoundProperty.class, ret, "originalSoundData", new byte[] {1, 2, 3});
		return ret;
	}

	@Test
	void unloadingAndLoadingControl() {
		File file = mob();
		WzFileTreeNode fileNode = open(file, GLOBAL);
		select(fileNode);
		popup("Force full load");
		// The user object of a file node is the WzRandomAccessFile, whose status tells when the
		// full load has finished.
		waitFor(() -> ((WzRandomAccessFile) fileNode.getUserObject()).getLoadingStatus() == WzRandomAccessFile.WzLoadStatus.DONE_LOADING);
		assertTrue(img(node(fileNode, "100100.img")).isLoaded());
		// Once the file is fully loaded the popup no longer offers a full load.
		assertFalse(popupItems().contains("Force full load"));

		// The status is forced to background loading so the cancel item has a load to act on.
		edt(() -> ((WzRandomAccessFile) fileNode.getUserObject()).setLoadingStatus(WzRandomAccessFile.WzLoadStatus.LOADING_IN_BACKGROUND));
		popup("Cancel loading");
		waitFor(() -> ((WzRandomAccessFile) fileNode.getUserObject()).getLoadingStatus() == WzRandomAccessFile.WzLoadStatus.LOADING_CANCELLED);

		popup("Unload");
		// Unloading takes the file's node out of the tree, which leaves it without a parent.
		waitFor(() -> fileNode.getParent() == null);
		WzFileTreeNode again = open(file, GLOBAL);
		// A second file is opened so Unload all has more than one file to remove.
		open(writeWz("Etc.wz", GLOBAL, root -> image(root, "e.img")), GLOBAL);
		menu("File", "Unload all");
		waitFor(() -> ((DefaultMutableTreeNode) Editor.getTreeModel().getRoot()).getChildCount() == 0);
		// The reopened file's own status must read UNLOAD, not only its node be gone.
		assertEquals(WzRandomAccessFile.WzLoadStatus.UNLOAD, ((WzRandomAccessFile) again.getUserObject()).getLoadingStatus());
	}

	@Test
	void renameKeepsImgAndRefusesASiblingsName() {
		File file = mob();
		WzFileTreeNode fileNode = open(file, GLOBAL);
		// Not loaded when renamed, as an image selected together with others.
		Config.props.setProperty("imgPreview", "false");
		WzObjectTreeNode img = node(fileNode, "100100.img");
		select(img);
		// F2 asks for the new name without the .img ending; the wait shows the editor puts it
		// back, so 100101 becomes 100101.img.
		key(KeyEvent.VK_F2);
		answerInput("100101");
		waitFor(() -> img.getWzName().equals("100101.img"));
		// The WzImage in the model is renamed too, not just the tree label.
		assertEquals("100101.img", img(img).getName());
		sleep(300);
		// The rename leaves no dialog open behind it.
		assertFalse(edt(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w instanceof javax.swing.JDialog && w.isShowing())));

		WzObjectTreeNode n = node(img, "n");
		select(n);
		// F2 with the focus in the edit panel opens one dialog too.
		keyIn(((JSpinner.DefaultEditor) in(WzPropertyEditPanel.getInstance(), JSpinner.class).getEditor()).getTextField(), KeyEvent.VK_F2);
		// s is the name of a sibling string, so this rename is refused.
		answerInput("s");
		sleep(300);
		assertFalse(edt(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w instanceof javax.swing.JDialog && w.isShowing())));
		menu("Edit", "Rename");
		answerInput("s");
		// An empty task run through edt lets events queued by the refused rename be handled before
		// the checks.
		edt(() -> {});
		assertEquals("n", n.getWzName());
		// The refused rename leaves the property's value as well as its name unchanged.
		assertEquals(5, img(img).getNumberProperty("n").intValue());
		select(fileNode);
		// The saved file holds the image under its new name with its data intact.
		assertEquals(5, img(loaded(saveSelected(file), "100101.img")).getNumberProperty("n").intValue());

		// A directory renamed beyond ASCII saves without shifting the entries after it.
		File dirs = writeWz("Dirs.wz", GLOBAL, root -> {
			maple.provider.wz.WzDirectory d = maple.provider.wz.WzDirectory.create("d", root);
			root.addProperty(d);
			image(d, "a.img");
			num(image(root, "z.img"), "x", 3);
		});
		WzFileTreeNode dirsNode = open(dirs, GLOBAL);
		WzObjectTreeNode d = node(dirsNode, "d");
		select(d);
		key(KeyEvent.VK_F2);
		answerInput("d\u00e9");
		waitFor(() -> d.getWzName().equals("d\u00e9"));
		select(dirsNode);
		// z.img comes after d in the file, so it still reading 3 shows the longer name did not
		// shift its offset.
		assertEquals(3, img(loaded(saveSelected(dirs), "z.img")).getNumberProperty("x").intValue());
	}

	@Test
	void stringNameAndDescriptionAreSetAndCreated() {
		// The String.wz built here gets a Cap sub-property under Eqp.img/Eqp, where the
		// description below is written.
		File stringFile = stringWz(root -> sub((WzSubProperty) ((WzSubProperty) root.getProperty("Eqp.img")).getProperty("Eqp"), "Cap"));
		openStrings(stringFile);
		WzFileTreeNode mobs = open(mob(), GLOBAL);
		select(node(mobs, "100100.img"));
		key(KeyEvent.VK_F3);
		answerInput("Big Snail");
		// The tree label shows the name from String.wz in parentheses after the image's name.
		waitFor(() -> Util.findRelativeNode(mobs, "100100.img").toString().equals("100100.img (Big Snail)"));

		// Once String.wz is saved, F3 acts on the reloaded one.
		select(fileNode(stringFile));
		WzFileTreeNode strings = saveSelected(stringFile);
		// The reloaded String.wz node needs its cache filled with the mob's name before F3 can
		// find the entry to change.
		waitFor(() -> strings.getStringCache() != null && strings.getStringCache().getMobNameNode(100100) != null);
		select(node(mobs, "100100.img"));
		key(KeyEvent.VK_F3);
		answerInput("Bigger Snail");
		// The name is stored as a string under Mob.img/<mob id>/name in the reloaded String.wz.
		waitFor(() -> ((WzNumberProperty) Util.findRelativeNode(strings, "Mob.img/100100/name").getUserObject()).stringValue().equals("Bigger Snail"));

		WzFileTreeNode character = open(writeWz("Character.wz", GLOBAL, root -> {
			maple.provider.wz.WzDirectory cap = maple.provider.wz.WzDirectory.create("Cap", root);
			root.addProperty(cap);
			image(cap, "01002140.img");
		}), GLOBAL);
		select(node(character, "Cap/01002140.img"));
		// F4 sets the description; for the cap 01002140.img the entry is
		// Eqp.img/Eqp/Cap/1002140/desc, with the leading zero dropped from the id.
		key(KeyEvent.VK_F4);
		answerInput("A hat");
		WzObjectTreeNode desc = node(strings, "Eqp.img/Eqp/Cap/1002140/desc");
		assertEquals("A hat", ((WzNumberProperty) desc.getUserObject()).stringValue());
	}

	@Test
	void deleteRemovesTheSelectedNodes() {
		WzImageTreeNode img = loaded(open(mob(), GLOBAL), "100100.img");
		// Two properties are selected, so one Delete removes both.
		select(node(img, "n"), node(img, "s"));
		key(KeyEvent.VK_DELETE);
		assertNull(img(img).getProperty("n"));
		assertNull(img(img).getProperty("s"));
		// The tree node is gone as well as the property, and the image is marked as changed.
		assertNull(edt(() -> Util.findRelativeNode(img, "n")));
		assertTrue(img(img).isDirty());

		// Removed with the last child of the image's last sub-property, the tree keeps a row for
		// each visible node. The two parents come in no set order: six tries, on six images.
		WzFileTreeNode deep = open(writeWz("Deep.wz", GLOBAL, root -> {
			for (int i = 0; i < 6; i++) {
				WzImage image = image(root, i + ".img");
				num(image, "n", i);
				WzSubProperty z = sub(image, "z");
				num(z, "x", i);
				num(z, "y", i);
			}
		}), GLOBAL);
		for (int i = 0; i < 6; i++) {
			// z is expanded before the removal so its children are rows of the tree whose count is
			// checked.
			WzObjectTreeNode z = node(loaded(deep, i + ".img"), "z"), number = node(deep, i + ".img/n");
			edt(() -> Editor.getTree().expandPath(new TreePath(z.getPath())));
			select(number, node(z, "y"));
			menu("Edit", "Remove");
			waitFor(() -> number.getParent() == null);
			// The rows worked out from the model must match the JTree's own count after each
			// removal.
			assertEquals(edt(() -> visibleRows((DefaultMutableTreeNode) Editor.getTreeModel().getRoot())), edt(() -> Editor.getTree().getRowCount()));
		}
	}

	/**
	 * Counts each child as one row plus, if it is expanded, the rows under it; the node passed in
	 * is not counted. For example a root with two children, the first expanded with three
	 * children, gives 2 + 3 = 5.
	 */
	private static int visibleRows(DefaultMutableTreeNode parent) {
		int ret = 0;
		for (javax.swing.tree.TreeNode child : java.util.Collections.list(parent.children())) {
			ret += 1 + (Editor.getTree().isExpanded(new TreePath(((DefaultMutableTreeNode) child).getPath())) ? visibleRows((DefaultMutableTreeNode) child) : 0);
		}
		return ret;
	}

	@Test
	void ctrlZAndCtrlYUndoAndRedoANumberEdit() {
		WzImageTreeNode img = loaded(open(mob(), GLOBAL), "100100.img");
		select(node(img, "n"));
		JSpinner spinner = in(WzPropertyEditPanel.getInstance(), JSpinner.class);
		// Setting the spinner writes to the property at once, as the next assertion shows.
		edt(() -> spinner.setValue(9));
		assertEquals(9, img(img).getNumberProperty("n").intValue());
		// Ctrl+Z takes the value back to the 5 from the fixture and Ctrl+Y brings the 9 back.
		key(KeyEvent.VK_Z, KeyEvent.VK_CONTROL);
		assertEquals(5, img(img).getNumberProperty("n").intValue());
		key(KeyEvent.VK_Y, KeyEvent.VK_CONTROL);
		assertEquals(9, img(img).getNumberProperty("n").intValue());
	}

	@Test
	void editPanelsChangeNumberStringVectorAndUolAndReset() {
		File file = mob();
		WzFileTreeNode fileNode = open(file, GLOBAL);
		WzImageTreeNode img = loaded(fileNode, "100100.img");
		// Each number type is typed, then stepped up with the spinner's arrow.
		Object[][] numbers = {{"n", "7", 8}, {"sh", "7", (short) 8}, {"l", "7", 8L}, {"f", "7.5", 8.5f}, {"d", "7.5", 8.5}};
		for (Object[] number : numbers) {
			select(node(img, (String) number[0]));
			JSpinner spinner = in(WzPropertyEditPanel.getInstance(), JSpinner.class);
			// The text is only set in the field; the expected values show that the arrow click
			// takes it in before stepping.
			edt(() -> ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setText((String) number[1]));
			// Spinner.nextButton is the name Swing's basic spinner UI gives the up arrow.
			edt(() -> ((javax.swing.JButton) allComponents(spinner).stream().filter(c -> "Spinner.nextButton".equals(c.getName())).findFirst().get()).doClick());
			assertEquals(number[2], img(img).getNumberProperty((String) number[0]).getValue());
		}

		select(node(img, "s"));
		JTextArea area = in(WzPropertyEditPanel.getInstance(), JTextArea.class);
		edt(() -> area.setText("new text"));
		// Text set in the area is written to the property without any further commit.
		assertEquals("new text", img(img).getNumberProperty("s").stringValue());
		// The reset restores the model and the area must show the restored text as well.
		answerPanelReset(WzPropertyEditPanel.getInstance());
		assertEquals("text", img(img).getNumberProperty("s").stringValue());
		waitFor(() -> area.getText().equals("text"));

		select(node(img, "v"));
		// The first spinner in the panel is the x spinner, which is why y still reads 2.
		JSpinner x = in(WzPropertyEditPanel.getInstance(), JSpinner.class);
		edt(() -> x.setValue(40));
		WzVectorProperty v = (WzVectorProperty) img(img).getProperty("v");
		assertEquals(40, v.getX());
		assertEquals(2, v.getY());
		answerPanelReset(WzPropertyEditPanel.getInstance());
		assertEquals(1, v.getX());

		select(node(img, "u"));
		JTextField path = in(WzUOLEditPanel.getInstance(), JTextField.class);
		// Characters go in one at a time through replaceSelection, as typing does, rather than by
		// one setText.
		edt(() -> path.selectAll());
		for (char typed : "info".toCharArray()) {
			edt(() -> path.replaceSelection(String.valueOf(typed)));
		}
		WzUOLProperty u = (WzUOLProperty) img(img).getProperty("u");
		waitFor(() -> "info".equals(u.getValue()));
		// The new path is resolved at once: the target is the info sub-property.
		assertEquals(img(img).getProperty("info"), u.getTarget());
		answerPanelReset(WzUOLEditPanel.getInstance());
		assertEquals("c", u.getValue());

		select(fileNode);
		WzImage saved = img(loaded(saveSelected(file), "100100.img"));
		// The number edits survive the save; the resets of s, v and u did not touch them.
		for (Object[] number : numbers) {
			assertEquals(number[2], saved.getNumberProperty((String) number[0]).getValue());
		}
	}

	/**
	 * Clicks the first showing button whose label starts with Reset, so labels that go on after
	 * that word also match.
	 */
	private static void answerPanelReset(java.awt.Container panel) {
		javax.swing.JButton reset = edt(() -> {
			for (java.awt.Component c : allComponents(panel)) {
				if (c instanceof javax.swing.JButton && ((javax.swing.JButton) c).getText().startsWith("Reset") && c.isShowing()) {
					return (javax.swing.JButton) c;
				}
			}
			return null;
		});
		edt(() -> reset.doClick());
	}

	@Test
	void canvasPanelChangesFormatReplacesSavesAndResets() throws Exception {
		File file = mob();
		WzImageTreeNode img = loaded(open(file, GLOBAL), "100100.img");
		WzCanvasProperty canvas = (WzCanvasProperty) img(img).getProperty("c");
		select(node(img, "c"));
		WzCanvasEditPanel panel = WzCanvasEditPanel.getInstance();
		// The format box is told apart from other combo boxes by the type of its first item.
		JComboBox<?> format = edt(() -> (JComboBox<?>) allComponents(panel).stream().filter(c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemAt(0) instanceof WzCanvasProperty.ImageFormat).findFirst().get());
		// Picking a format changes the canvas's format straight away.
		edt(() -> format.setSelectedItem(WzCanvasProperty.ImageFormat.RGBA8));
		assertEquals(WzCanvasProperty.ImageFormat.RGBA8, canvas.getImageFormat());

		File png = new File(dir, "new.png");
		BufferedImage picture = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
		// One opaque red pixel at (3, 3) in an 8 by 6 picture, to check both the size and the
		// pixels after the replace.
		picture.setRGB(3, 3, 0xFFFF0000);
		ImageIO.write(picture, "png", png);
		answerPanelButton(panel, "Replace");
		choose(null, png);
		waitFor(() -> canvas.getImage().getWidth() == 8);
		assertEquals(0xFFFF0000, canvas.getImage().getRGB(3, 3));

		File out = new File(dir, "out.png");
		// Save writes the canvas out as a PNG, read back to check its width.
		answerPanelButton(panel, "Save");
		choose(null, out);
		waitFor(() -> out.length() > 0);
		assertEquals(8, ImageIO.read(out).getWidth());

		JComboBox<?> background = edt(() -> (JComboBox<?>) allComponents(panel).stream().filter(c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemAt(0) instanceof WzCanvasEditPanel.BackgroundColor).findFirst().get());
		edt(() -> background.setSelectedItem(WzCanvasEditPanel.BackgroundColor.BLACK));
		// The background choice is applied to the viewer panel.
		assertEquals(Color.BLACK, CanvasViewerPanel.getInstance().getBackground());

		answerPanelButton(panel, "Reset");
		// The reset brings back the format and the 4 by 4 picture that were saved, and leaves the
		// canvas unchanged in the dirty sense.
		waitFor(() -> canvas.getImageFormat() == WzCanvasProperty.ImageFormat.RGBA4);
		assertEquals(4, canvas.decodeImage().getWidth());
		assertFalse(canvas.isDirty());

		// RGBA5551 keeps the colours and the alpha through a save.
		answerPanelButton(panel, "Replace");
		choose(null, png);
		waitFor(() -> canvas.getImage().getWidth() == 8);
		edt(() -> format.setSelectedItem(WzCanvasProperty.ImageFormat.RGBA5551));
		select(Util.getWzFileTreeNode(img));
		BufferedImage saved = ((WzCanvasProperty) img(loaded(saveSelected(file), "100100.img")).getProperty("c")).decodeImage();
		assertEquals(0xFFFF0000, saved.getRGB(3, 3));
		// >>> 24 keeps only the alpha byte; (0, 0) was never set in the new ARGB picture, so it
		// must stay fully transparent.
		assertEquals(0, saved.getRGB(0, 0) >>> 24);
	}

	private static void answerPanelButton(java.awt.Container panel, String text) {
		// Matches the label exactly and takes the first such button in pre-order.
		javax.swing.JButton button = edt(() -> (javax.swing.JButton) allComponents(panel).stream().filter(c -> c instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) c).getText())).findFirst().get());
		click(button, 0);
	}

	@Test
	void highlightWithCtrlHAndThePopup() {
		WzImageTreeNode img = loaded(open(mob(), GLOBAL), "100100.img");
		WzObjectTreeNode n = node(img, "n");
		select(n);
		// The tree model is told, so the row is drawn again.
		List<Object> changed = new java.util.ArrayList<>();
		TreeModelListener listener = new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) {
				// getChildren is null when the change is to the root, so it is counted as no
				// nodes.
				changed.addAll(List.of(e.getChildren() == null ? new Object[0] : e.getChildren()));
			}
			public void treeNodesInserted(TreeModelEvent e) {}
			public void treeNodesRemoved(TreeModelEvent e) {}
			public void treeStructureChanged(TreeModelEvent e) {}
		};
		// The listener is only attached around the key press, so only the highlight's events are
		// recorded.
		edt(() -> Editor.getTreeModel().addTreeModelListener(listener));
		key(KeyEvent.VK_H, KeyEvent.VK_CONTROL);
		edt(() -> Editor.getTreeModel().removeTreeModelListener(listener));
		assertTrue(changed.contains(n));
		assertTrue(n.isHighlighted());
		// Highlighting a property also marks the image that holds it.
		assertTrue(img.isHighlighted());
		// Ctrl+H toggles, so the second press takes the highlight off.
		key(KeyEvent.VK_H, KeyEvent.VK_CONTROL);
		assertFalse(n.isHighlighted());
		popup("Highlight");
		waitFor(() -> n.isHighlighted());
		// While the node is highlighted the popup item reads Un-Highlight.
		assertTrue(popupItems().contains("Un-Highlight"));
		popup("Un-Highlight");
		waitFor(() -> !n.isHighlighted());
		assertFalse(img.isHighlighted());

		// The image shows its highlighted child's highlight until the child's own is taken off.
		popup("Highlight");
		waitFor(() -> n.isHighlighted());
		select(img);
		popup("Un-Highlight");
		// The pause gives the un-highlight time to act before checking that the image kept the
		// mark from its child.
		sleep(300);
		assertTrue(img.isHighlighted());
		select(n);
		popup("Un-Highlight");
		waitFor(() -> !n.isHighlighted());
		assertFalse(img.isHighlighted());
	}

	@Test
	void newPropertiesOfEveryTypeAreSaved() {
		File file = mob();
		WzFileTreeNode fileNode = open(file, GLOBAL);
		WzImageTreeNode img = loaded(fileNode, "100100.img");
		String[][] items = {{"Number", "Short"}, {"Number", "Int"}, {"Number", "Long"}, {"Number", "Float"}, {"Number", "Double"},
				{"Number", "Vector"}, {"String"}, {"Unicode"}, {"Sub-Property"}, {"Canvas"}, {"Sound"}};
		for (String[] item : items) {
			select(img);
			// The popup path is New followed by the item, for example {"Number", "Short"} becomes
			// {"New", "Number", "Short"}.
			String[] path = new String[item.length + 1];
			path[0] = "New";
			System.arraycopy(item, 0, path, 1, item.length);
			popup(path);
			// The name is new plus the last item word, for example newShort or newSub-Property.
			answerInput("new" + item[item.length - 1]);
			// The new node is looked up before the next item is made.
			node(img, "new" + item[item.length - 1]);
		}
		select(fileNode);
		WzImage saved = img(loaded(saveSelected(file), "100100.img"));
		assertInstanceOf(Short.class, saved.getNumberProperty("newShort").getValue());
		assertInstanceOf(Integer.class, saved.getNumberProperty("newInt").getValue());
		assertInstanceOf(Long.class, saved.getNumberProperty("newLong").getValue());
		assertInstanceOf(Float.class, saved.getNumberProperty("newFloat").getValue());
		assertInstanceOf(Double.class, saved.getNumberProperty("newDouble").getValue());
		assertInstanceOf(WzVectorProperty.class, saved.getProperty("newVector"));
		// A plain String property starts with the text Default text.; for Unicode only the string
		// field is compared.
		assertEquals(new WzString("Default text.", false), saved.getNumberProperty("newString").getValue());
		assertEquals("Default text.", ((WzString) saved.getNumberProperty("newUnicode").getValue()).string);
		// The exact class is checked, so a subclass of WzSubProperty would fail here.
		assertEquals(WzSubProperty.class, saved.getProperty("newSub-Property").getClass());
		assertInstanceOf(WzCanvasProperty.class, saved.getProperty("newCanvas"));
		assertInstanceOf(WzSoundProperty.class, saved.getProperty("newSound"));
	}

	@Test
	void exportWritesXmlServerXmlAndImgInFullAndRelativeFolders() throws Exception {
		File file = mob();
		WzFileTreeNode fileNode = open(file, GLOBAL);
		WzImage edited = img(loaded(fileNode, "100100.img"));
		edt(() -> edited.getNumberProperty("n").setValue(6));
		// Each run is an export format and the folder layout answered to its question.
		String[][] runs = {{"XML", "Full"}, {"XML (Server)", "Relative"}, {"IMG", "Relative"}};
		File[] outs = new File[runs.length];
		for (int i = 0; i < runs.length; i++) {
			outs[i] = new File(dir, "out" + i);
			outs[i].mkdir();
			select(node(fileNode, "100100.img"));
			popup("Export", runs[i][0]);
			answer(runs[i][1]);
			choose("Same as parent file", outs[i]);
			// Full puts the file in a folder named after the .wz file, and only the XML formats
			// add .xml: run 0 gives out0/Mob.wz/100100.img.xml and run 2 gives out2/100100.img.
			File expected = new File(outs[i], (i == 0 ? "Mob.wz/" : "") + "100100.img" + (i < 2 ? ".xml" : ""));
			waitFor(() -> expected.length() > 0);
			// The pause after the file has content lets the export finish before its dialogs are
			// closed.
			sleep(300);
			closeDialogs();
		}
		String full = java.nio.file.Files.readString(new File(outs[0], "Mob.wz/100100.img.xml").toPath());
		String server = java.nio.file.Files.readString(new File(outs[1], "100100.img.xml").toPath());
		// The full XML carries the canvas pixels in a data attribute; the server XML keeps the
		// canvas element without it.
		assertTrue(full.contains("<canvas data="), full);
		assertTrue(server.contains("<canvas") && !server.contains("data="), server);
		assertTrue(new File(outs[2], "100100.img").length() > 0);
		// The export leaves the edit unsaved in the .wz file, for its own save.
		select(fileNode);
		assertEquals(6, img(loaded(saveSelected(file), "100100.img")).getNumberProperty("n").intValue());
	}

	@Test
	void popupResetRestoresAnImageAndAUol() {
		WzImageTreeNode img = loaded(open(mob(), GLOBAL), "100100.img");
		select(node(img, "u"));
		JTextField path = in(WzUOLEditPanel.getInstance(), JTextField.class);
		// The path is only set in the field, and the popup reset must bring back c.
		edt(() -> path.setText("n"));
		popup("Reset");
		waitFor(() -> ((WzUOLProperty) img(img).getProperty("u")).getValue().equals("c"));

		select(node(img, "n"));
		key(KeyEvent.VK_DELETE);
		assertNull(img(img).getProperty("n"));
		select(img);
		popup("Reset");
		// Resetting the image brings back the deleted property and clears the image's changed
		// mark.
		waitFor(() -> img(img).getProperty("n") != null);
		assertFalse(img(img).isDirty());
	}

	@Test
	void createAndGoToTheStringEntry() {
		WzFileTreeNode strings = openStrings(stringWz(root -> {
			// Map.img/victoria and Eqp.img/Eqp/Weapon exist beforehand, as the places the new
			// entries go under.
			sub((WzSubProperty) root.getProperty("Map.img"), "victoria");
			sub((WzSubProperty) ((WzSubProperty) root.getProperty("Eqp.img")).getProperty("Eqp"), "Weapon");
		}));
		WzFileTreeNode mobs = open(writeWz("Mob.wz", GLOBAL, root -> image(root, "100200.img")), GLOBAL);
		WzObjectTreeNode img = node(mobs, "100200.img");
		select(img);
		assertTrue(popupItems().contains("Create String.wz entry"));
		popup("Create String.wz entry");
		// The entry is made at Mob.img/<mob id>/name.
		node(strings, "Mob.img/100200/name");
		select(img);
		popup("Go to String.wz entry");
		// Go to selects the mob's own entry node, the parent of name.
		waitFor(() -> Editor.getTree().getLastSelectedPathComponent() == Util.findRelativeNode(strings, "Mob.img/100200"));

		// A map's entry goes under a region of Map.img, a weapon's under Eqp/Weapon and an etc
		// item's under Etc.img/Etc, where the names are read from.
		String[][] files = {{"Map.wz", "Map1", "100000001.img"}, {"Character.wz", "Weapon", "01302000.img"}, {"Item.wz", "Etc", "0400.img"}};
		WzObjectTreeNode[] nodes = new WzObjectTreeNode[files.length];
		for (int i = 0; i < files.length; i++) {
			String[] file = files[i];
			WzFileTreeNode fileNode = open(writeWz(file[0], GLOBAL, root -> {
				maple.provider.wz.WzDirectory folder = maple.provider.wz.WzDirectory.create(file[1], root);
				root.addProperty(folder);
				sub(image(folder, file[2]), "04000000");
			}), GLOBAL);
			// The map and the weapon are picked as images, the etc item as the sub-property
			// 04000000 inside its loaded image.
			nodes[i] = i < 2 ? node(fileNode, file[1] + "/" + file[2]) : node(loaded(fileNode, file[1] + "/" + file[2]), "04000000");
		}
		// All three are selected so one Create makes every entry.
		select(nodes);
		popup("Create String.wz entry");
		// The ids lose their leading zeros in String.wz: 01302000 becomes 1302000 and 04000000
		// becomes 4000000.
		node(strings, "Map.img/victoria/100000001/mapName");
		node(strings, "Eqp.img/Eqp/Weapon/1302000/name");
		node(strings, "Etc.img/Etc/4000000/name");
	}

	@Test
	void aboutShowsItsDialog() {
		menu("Info", "About");
		// The About box is taken as the window of the first option pane found, or null if none is
		// showing.
		javax.swing.JDialog about = inDialog(javax.swing.JOptionPane.class, p -> true) == null ? null
				: (javax.swing.JDialog) javax.swing.SwingUtilities.getWindowAncestor(inDialog(javax.swing.JOptionPane.class, p -> true));
		assertEquals("About", about.getTitle());
		answer("OK");
	}
}
