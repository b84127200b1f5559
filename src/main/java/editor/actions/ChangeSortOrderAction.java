package editor.actions;

import editor.Editor;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

import maple.provider.wz.property.WzSubProperty;

/**
 * Switches each selected node that holds children between name order and file order.
 */
public class ChangeSortOrderAction extends AbstractAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath[] paths = Editor.getTree().getSelectionPaths();
		if (paths == null) {
			return;
		}
		for (TreePath cur : paths) {
			WzObjectTreeNode node = (WzObjectTreeNode) cur.getLastPathComponent();
			if (node instanceof WzFileTreeNode || node.getUserObject() instanceof WzSubProperty) {
				node.setSortMode(!node.getSortMode());
				node.sortChildren();
				Editor.getTreeModel().nodeStructureChanged(node);
			}
		}
	}
}
