/*
 * Renames the selected nodes to one name typed in a dialog, changing both the data object and the
 * tree label. For each node, file nodes are skipped, images get a missing ".img" suffix, and nodes
 * are left alone when the name is unchanged or a sibling already uses it. Renamed objects are
 * marked dirty, and the tree model is told the node changed.
 */
package editor.actions;

import editor.Editor;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzObject;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

import provider.BackgroundLoader;

public class RenameNodeAction extends AbstractAction {
	private static RenameNodeAction instance;

	public static RenameNodeAction getInstance() {
		if (instance == null) {
			instance = new RenameNodeAction();
		}
		return instance;
	}

	public RenameNodeAction() {
		super("Rename");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath[] paths = Editor.getTree().getSelectionPaths();
		if (paths == null || paths.length == 0) {
			return;
		}
		List<WzObjectTreeNode> nodes = new ArrayList<>();
		for (TreePath cur : paths) {
			nodes.add((WzObjectTreeNode) cur.getLastPathComponent());
		}
		// With several nodes there is no single current name, so the field starts empty.
		String defaultText = nodes.size() == 1 ? nodes.get(0).getWzName() : "";
		String newName = (String) JOptionPane.showInputDialog(Editor.getEditorFrame(), "New name :", "Rename node(s)",
				JOptionPane.PLAIN_MESSAGE, null, null, defaultText);

		if (newName == null) {
			// cancel was pressed
			return;
		}

		nodes.forEach((node) -> {
			if (node instanceof WzFileTreeNode) {
				// Returning inside forEach only skips this node; the remaining nodes are still
				// renamed.
				return;
			}
			WzObject obj = (WzObject) node.getUserObject();
			if (obj.getName().equals(newName)) {
				return;
			}
			String newNodeName = newName;

			// For example, typing "foo" for an image gives "foo.img", while "foo.img" is kept as
			// is.
			if ((obj instanceof WzImage) && !newNodeName.endsWith(".img")) {
				newNodeName += ".img";
			}

			// The parent is taken as a sub-property so that its properties can be checked for a
			// name clash.
			WzSubProperty parent = (WzSubProperty) obj.getParent();

			// skip if a sibling already has this name
			if (parent.getProperties() != null) {
				for (WzProperty prop : parent.getProperties()) {
					if (prop.getName().equals(newNodeName)) {
						return;
					}
				}
			}

			// A changed image is saved from its properties, so one not loaded yet is loaded first.
			if (node instanceof WzImageTreeNode) {
				// Loading runs synchronously through run() rather than on another thread, so the
				// properties exist before the name changes.
				new BackgroundLoader(List.of((WzImageTreeNode) node), false).run();
			}
			obj.setName(newNodeName);
			node.setWzName(newNodeName);
			if (!obj.isOnlyDirty()) {
				obj.addDirtiness(1);
			}
			// nodeChanged makes the tree repaint the row with its new label.
			Editor.getTreeModel().nodeChanged(node);
		});
	}
}
