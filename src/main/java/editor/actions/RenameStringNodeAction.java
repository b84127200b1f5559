/*
 * Sets the name text of the String.wz entries linked to the selected nodes, from one dialog.
 * Selected nodes map to their entries through getReadableNameNode, and both lists are kept in the
 * same order. A missing entry is created through the file's string cache with an ID parsed from
 * the node name. The entry's "name" child then receives the new text with the old unicode flag,
 * and is marked dirty.
 */
package editor.actions;

import editor.Editor;
import editor.Util;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzSubPropertyTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzString;
import maple.provider.wz.property.WzNumberProperty;

public class RenameStringNodeAction extends AbstractAction {
	private static RenameStringNodeAction instance;

	public static RenameStringNodeAction getInstance() {
		if (instance == null) {
			instance = new RenameStringNodeAction();
		}
		return instance;
	}

	public RenameStringNodeAction() {
		super("Rename String.wz name");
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
		List<WzSubPropertyTreeNode> stringNodes = nodes.stream().map(node -> node.getReadableNameNode())
				.collect(Collectors.toList());

		String defaultText = "";
		// The current name prefills the dialog only when one node is selected.
		if (stringNodes.size() == 1) {
			WzObjectTreeNode nameNode = Util.getNodeChild(stringNodes.get(0), "name");
			if (nameNode != null) {
				defaultText = ((WzNumberProperty) nameNode.getUserObject()).stringValue();
			}
		}

		String newName = (String) JOptionPane.showInputDialog(Editor.getEditorFrame(), "New name :",
				"Rename String.wz name(s)", JOptionPane.PLAIN_MESSAGE, null, null, defaultText);

		if (newName == null) {
			// cancel was pressed
			return;
		}

		// The loop is indexed so stringNodes.get(i) and nodes.get(i) always refer to the same
		// selection.
		for (int i = 0; i < stringNodes.size(); i++) {
			WzSubPropertyTreeNode stringNode = stringNodes.get(i);
			WzObjectTreeNode originalNode = nodes.get(i);
			if (stringNode == null) {
				WzFileTreeNode fileNode = Util.getWzFileTreeNode(originalNode);
				// ID is the node name minus a case-insensitive ".img" suffix, e.g. "2000000.img"
				// gives 2000000; a non-numeric name has no entry to create and is skipped like a
				// failed creation.
				int id;
				try {
					id = Integer.parseInt(originalNode.getWzName().toLowerCase().endsWith(".img")
							? originalNode.getWzName().substring(0, originalNode.getWzName().length() - 4)
							: originalNode.getWzName());
				} catch (NumberFormatException ex) {
					Editor.showError("Failed to create new String.wz node.");
					continue;
				}
				// If the file has no string cache, stringNode stays null and the check below
				// reports the failure.
				if (fileNode.getStringCache() != null) {
					stringNode = fileNode.getStringCache().createNewStringNode((WzObject) originalNode.getUserObject(),
							originalNode.getType(), id);
				}
				if (stringNode == null) {
					Editor.showError("Failed to create new String.wz node.");
					continue;
				}
			}

			// An entry lacking a name child is passed over without an error.
			WzObjectTreeNode nameNode = Util.findRelativeNode(stringNode, "name");
			if (nameNode == null) {
				continue;
			}

			WzNumberProperty obj = (WzNumberProperty) nameNode.getUserObject();
			WzString oldString = (WzString) obj.getValue();

			// An unchanged name is skipped so that the entry is not marked dirty.
			if (oldString.string.equals(newName)) {
				continue;
			}

			// The replacement WzString keeps the old string's unicode flag.
			obj.setValue(new WzString(newName, oldString.unicode));
			if (!obj.isOnlyDirty()) {
				obj.addDirtiness(1);
			}
			// The entry node is refreshed in the tree, not the originally selected node.
			Editor.getTreeModel().nodeChanged(stringNode);
		}
	}
}
