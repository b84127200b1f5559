package editor.actions;

import editor.Editor;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

/**
 * Moves the selected nodes one place up or down among their siblings, in the tree and in the
 * parent's property list, which is the order a save writes.
 */
public class MoveNodesAction extends AbstractAction {
	private final boolean up;

	public MoveNodesAction(boolean up) {
		this.up = up;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath[] paths = Editor.getTree().getSelectionPaths();
		if (paths == null || paths.length == 0) {
			return;
		}
		List<WzObjectTreeNode> nodes = new ArrayList<>();
		for (TreePath cur : paths) {
			WzObjectTreeNode node = (WzObjectTreeNode) cur.getLastPathComponent();
			// File nodes sit under the plain root and have no parent object.
			if (!(node instanceof WzFileTreeNode)) {
				nodes.add(node);
			}
		}
		// Nodes nearest the direction of the move go first, so a selected block moves as one.
		Comparator<WzObjectTreeNode> byIndex = Comparator.comparingInt(t -> t.getParent().getIndex(t));
		nodes.sort(up ? byIndex : byIndex.reversed());

		// A node at the edge stays, and so does a selected node right behind one that stayed.
		Set<TreeNode> stayed = new HashSet<>();
		for (WzObjectTreeNode node : nodes) {
			WzObjectTreeNode parentNode = (WzObjectTreeNode) node.getParent();
			int newIndex = parentNode.getIndex(node) + (up ? -1 : 1);
			if (newIndex < 0 || newIndex >= parentNode.getChildCount() || stayed.contains(parentNode.getChildAt(newIndex))) {
				stayed.add(node);
				continue;
			}
			parentNode.insert(node, newIndex);

			WzSubProperty parentObj = parentNode instanceof WzFileTreeNode
					? ((WzRandomAccessFile) parentNode.getUserObject()).getRootDirectory()
					: (WzSubProperty) parentNode.getUserObject();
			List<WzProperty> properties = parentObj.getProperties();
			int index = 0;
			while (properties.get(index) != node.getUserObject()) {
				index++;
			}
			int newPropertyIndex = index + (up ? -1 : 1);
			if (newPropertyIndex >= 0 && newPropertyIndex < properties.size()) {
				properties.add(newPropertyIndex, properties.remove(index));
				if (!parentObj.isOnlyDirty()) {
					parentObj.addDirtiness(1);
				}
			}
			Editor.getTreeModel().nodeStructureChanged(parentNode);
		}

		TreePath[] newPaths = new TreePath[nodes.size()];
		for (int i = 0; i < newPaths.length; i++) {
			newPaths[i] = new TreePath(nodes.get(i).getPath());
		}
		Editor.getTree().setSelectionPaths(newPaths);
	}
}
