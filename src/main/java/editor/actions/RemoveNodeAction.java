/*
 * Deletes every selected node from both its parent object and the Swing tree, then refreshes the
 * tree and selects a neighbour of the last removed node. Each node's parent object is resolved
 * first: for a file node it is the file's root directory, otherwise the parent node's own object.
 * Only sub-property parents are accepted and any other kind throws. Affected parents are gathered
 * in a set so each gets a single structure-change notice after all removals.
 */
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
import javax.swing.tree.TreePath;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

public class RemoveNodeAction extends AbstractAction {
	/**
	 * Index and parent of the most recently removed node. Both are overwritten for each node and
	 * read after the loop to pick the next selection.
	 */
	private int lastSelectedIndex;
	private WzObjectTreeNode lastParent;

	public RemoveNodeAction() {
		super("Remove");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath[] paths = Editor.getTree().getSelectionPaths();
		if (paths == null || paths.length == 0) {
			return;
		}

		List<WzObjectTreeNode> nodes = new ArrayList<>();
		Set<WzObjectTreeNode> parentNodes = new HashSet<>();
		for (TreePath cur : paths) {
			nodes.add((WzObjectTreeNode) cur.getLastPathComponent());
		}
		nodes.forEach((node) -> {
			WzObjectTreeNode parentNode = (WzObjectTreeNode) node.getParent();
			WzObject parentObj;
			if (parentNode instanceof WzFileTreeNode) {
				// A file node holds the file itself, so the removal works on the child list of the
				// file's root directory.
				parentObj = ((WzRandomAccessFile) (parentNode.getUserObject())).getRootDirectory();
			} else {
				parentObj = (WzObject) parentNode.getUserObject();
			}
			if (parentObj instanceof WzSubProperty) {
				((WzSubProperty) parentObj).removeProperty((WzProperty) node.getUserObject());

				// The index is read before parentNode.remove, because after removal the node no
				// longer has a position in that parent.
				lastSelectedIndex = parentNode.getIndex(node);
				lastParent = parentNode;
				parentNode.remove(node);

				if (parentNode != null) {
					parentNodes.add(parentNode);
				}
			} else {
				// Nodes handled before the throw stay removed, and the notices and selection
				// change below are not reached.
				throw new IllegalStateException("Couldn't remove node due to invalid parent type : " + parentObj);
			}
		});

		// Shallowest first: a deeper parent announced before its ancestor leaves the tree's rows
		// stale.
		parentNodes.stream().sorted(Comparator.comparingInt(WzObjectTreeNode::getLevel))
				.forEach(parent -> Editor.getTreeModel().nodeStructureChanged(parent));

		// The index belongs to the last removed node's parent; every node either set it or threw.
		// Clamps to the shrunk list: removing index 3 of 4 children selects index 2.
		WzObjectTreeNode newSelection = lastParent.getChildCount() > 0
				? (WzObjectTreeNode) lastParent
						.getChildAt(Math.max(Math.min(lastSelectedIndex, lastParent.getChildCount() - 1), 0))
				: null;
		// When the last parent has no children left, no new selection is set.
		if (newSelection != null) {
			Editor.getTree().setSelectionPath(new TreePath(newSelection.getPath()));
		}
	}
}
