/*
 * Drives the editor through its menus, keys and popups to check opening files, switching the order
 * children are shown in, and moving properties. Each test builds a small WZ file with writeWz and
 * opens it. It then acts on the tree and checks both the tree nodes and the underlying WzImage.
 * The last test also checks the file after it is saved back to disk and reopened.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.TreeNode;

import maple.provider.wz.WzImage;

import org.junit.jupiter.api.Test;

class OpenSortMoveTest extends EditorTestSupport {

	/**
	 * Writes an Item.wz with one image whose numbers are added in file order b, c, a, so name
	 * order and file order differ.
	 */
	private File items() {
		return writeWz("Item.wz", GLOBAL, root -> {
			WzImage img = image(root, "a.img");
			num(img, "b", 1);
			num(img, "c", 2);
			num(img, "a", 3);
		});
	}

	/**
	 * Reads the child names on the event thread, since the tree nodes are Swing state.
	 */
	private static List<String> treeNames(WzObjectTreeNode node) {
		return edt(() -> Collections.list(node.children()).stream().map(t -> ((WzObjectTreeNode) t).getWzName()).toList());
	}

	@Test
	void openTakesSeveralFilesWithAKeyAndRemembersTheFolder() throws Exception {
		File first = items();
		File second = writeWz("Etc.wz", GLOBAL, root -> num(image(root, "e.img"), "x", 1));
		menu("File", "Open");
		// Both files go through one dialog, and the key version is picked by its label.
		choose("Global (old)", first, second);
		assertEquals("a.img", node(fileNode(first), "a.img").getWzName());
		assertEquals("e.img", node(fileNode(second), "e.img").getWzName());
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("config.props")) {
			props.load(in);
		}
		// Only the first of the two chosen files is stored as lastOpenFile in config.props.
		assertEquals(first.getAbsolutePath(), props.getProperty("lastOpenFile"));
	}

	@Test
	void rSwitchesBetweenNameAndFileOrder() {
		WzImageTreeNode img = loaded(open(items(), GLOBAL), "a.img");
		// Name order is the default, so the popup offers file order as the other mode.
		assertEquals(List.of("a", "b", "c"), treeNames(img));
		assertTrue(popupItemsFor(img).contains("Sort by file order"));
		select(img);
		key(KeyEvent.VK_R);
		assertEquals(List.of("b", "c", "a"), treeNames(img));
		assertTrue(popupItemsFor(img).contains("Sort by name"));
		popup("Sort by name");
		// Waits until the popup choice has switched the mode back before reading the children
		// again.
		waitFor(() -> img.getSortMode());
		assertEquals(List.of("a", "b", "c"), treeNames(img));
	}

	private static List<String> popupItemsFor(TreeNode node) {
		select(node);
		return popupItems();
	}

	@Test
	void ctrlDownMovesAPropertyInTheSavedFile() {
		File file = items();
		WzImageTreeNode img = loaded(open(file, GLOBAL), "a.img");
		select(img);
		// Switches to file order b, c, a so the moves below follow the saved order.
		key(KeyEvent.VK_R);
		WzObjectTreeNode b = node(img, "b");
		select(b);
		// Ctrl+Down swaps b with its next sibling c, giving c, b, a in both the tree and the
		// image, and b stays selected.
		key(KeyEvent.VK_DOWN, KeyEvent.VK_CONTROL);
		assertEquals(List.of("c", "b", "a"), treeNames(img));
		assertEquals(List.of("c", "b", "a"), names((WzImage) img.getUserObject()));
		assertTrue(edt(() -> Editor.getTree().isPathSelected(new javax.swing.tree.TreePath(b.getPath()))));

		WzObjectTreeNode a = node(img, "a");
		select(a);
		// a is already last, so moving it down changes nothing.
		key(KeyEvent.VK_DOWN, KeyEvent.VK_CONTROL);
		assertEquals(List.of("c", "b", "a"), names((WzImage) img.getUserObject()));
		// A block at the top stays together.
		select(node(img, "c"), b);
		// c and b together form the top block, so moving them up changes nothing.
		key(KeyEvent.VK_UP, KeyEvent.VK_CONTROL);
		assertEquals(List.of("c", "b", "a"), treeNames(img));

		select(img);
		// The reopened saved file keeps the moved order, so the move reached the written bytes.
		WzImage saved = (WzImage) loaded(saveSelected(file), "a.img").getUserObject();
		assertEquals(List.of("c", "b", "a"), names(saved));
	}
}
