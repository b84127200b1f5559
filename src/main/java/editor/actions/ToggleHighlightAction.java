/*
 * Flips the highlight flag of each selected node and has Util.updateNodeBranch refresh that node,
 * so a mixed selection swaps each node's state instead of setting them all alike.
 */
package editor.actions;

import editor.Editor;
import editor.Util;
import editor.nodes.WzObjectTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

public class ToggleHighlightAction extends AbstractAction {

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
		for (WzObjectTreeNode node : nodes) {
			node.setHighlighted(!node.isHighlighted());
			Util.updateNodeBranch(node);
		}
	}
	
}
