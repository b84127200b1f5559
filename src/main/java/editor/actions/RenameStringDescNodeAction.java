/*
 * Sets the description text of the String.wz entries tied to the selected nodes, using one dialog.
 * Each selected node is mapped through getReadableNameNode to its entry, and the two lists stay
 * index-aligned so entry i belongs to node i. A node with no entry yet gets one from its file's
 * string cache, using an ID parsed from the node name. The entry's "desc" child then takes the new
 * text, keeping the old string's unicode flag, and is marked dirty.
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

public class RenameStringDescNodeAction extends AbstractAction {
	private static RenameStringDescNodeAction instance;

	public static RenameStringDescNodeAction getInstance() {
		if (instance == null) {
			instance = new RenameStringDescNodeAction();
		}
		return instance;
	}

	public RenameStringDescNodeAction() {
		super("Rename String.wz desc");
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
		// Only a single selection prefills the dialog with the current description; several
		// selections start empty.
		if (stringNodes.size() == 1) {
			WzObjectTreeNode descNode = Util.getNodeChild(stringNodes.get(0), "desc");
			if (descNode != null) {
				defaultText = ((WzNumberProperty) descNode.getUserObject()).stringValue();
			}
		}

		String newDesc = (String) JOptionPane.showInputDialog(Editor.getEditorFrame(), "New description :",
				"Rename String.wz description(s)", JOptionPane.PLAIN_MESSAGE, null, null, defaultText);

		if (newDesc == null) {
			// cancel was pressed
			return;
		}

		// An index loop is used so each entry and its original selected node are read at the same
		// position.
		for (int i = 0; i < stringNodes.size(); i++) {
			WzSubPropertyTreeNode stringNode = stringNodes.get(i);
			WzObjectTreeNode originalNode = nodes.get(i);
			if (stringNode == null) {
				WzFileTreeNode fileNode = Util.getWzFileTreeNode(originalNode);
				// The ID comes from the node name with any ".img" suffix dropped,
				// case-insensitively: "1002000.IMG" gives 1002000. A non-numeric name has no
				// entry to create and is skipped like a failed creation.
				int id;
				try {
					id = Integer.parseInt(originalNode.getWzName().toLowerCase().endsWith(".img")
							? originalNode.getWzName().substring(0, originalNode.getWzName().length() - 4)
							: originalNode.getWzName());
				} catch (NumberFormatException ex) {
					Editor.showError("Failed to create new String.wz node.");
					continue;
				}
				// Without a string cache no entry is created, and the null check below reports the
				// failure.
				if (fileNode.getStringCache() != null) {
					stringNode = fileNode.getStringCache().createNewStringNode((WzObject) originalNode.getUserObject(),
							originalNode.getType(), id);
				}
				if (stringNode == null) {
					Editor.showError("Failed to create new String.wz node.");
					continue;
				}
			}

			// An entry with no desc child is skipped silently, without an error.
			WzObjectTreeNode descNode = Util.findRelativeNode(stringNode, "desc");
			if (descNode == null) {
				continue;
			}

			WzNumberProperty obj = (WzNumberProperty) descNode.getUserObject();
			WzString oldString = (WzString) obj.getValue();

			// Identical text is skipped, so an entry whose description stays the same is not
			// marked dirty.
			if (oldString.string.equals(newDesc)) {
				continue;
			}

			// A new WzString replaces the old one and carries over its unicode flag.
			obj.setValue(new WzString(newDesc, oldString.unicode));
			if (!obj.isOnlyDirty()) {
				obj.addDirtiness(1);
			}
			// The String.wz entry node is reported as changed, not the node that was selected.
			Editor.getTreeModel().nodeChanged(stringNode);
		}
	}
}
