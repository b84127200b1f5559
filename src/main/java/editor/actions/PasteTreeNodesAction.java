/*
 * Pastes the system clipboard's contents into the tree under a single selected node. The selection
 * must be exactly one node whose object is a sub-property or a WZ file; the clipboard is then
 * handed to the tree's own transfer handler, which performs the import.
 */
package editor.actions;

import editor.Editor;
import editor.nodes.WzObjectTreeNode;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.property.WzSubProperty;

public class PasteTreeNodesAction extends AbstractAction {
	private static PasteTreeNodesAction instance;

	public static PasteTreeNodesAction getInstance() {
		if (instance == null) {
			instance = new PasteTreeNodesAction();
		}
		return instance;
	}

	public PasteTreeNodesAction() {
		super("Paste");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath[] paths = Editor.getTree().getSelectionPaths();
		// An empty selection is ignored without a message, while two or more nodes are refused
		// because the paste needs one parent.
		if (paths == null || paths.length == 0) {
			return;
		} else if (paths.length > 1) {
			Editor.showError("Cannot paste to multiple parent nodes.");
			return;
		} else {
			WzObjectTreeNode node = (WzObjectTreeNode) paths[0].getLastPathComponent();
			if (!(node.getUserObject() instanceof WzSubProperty)
					&& !(node.getUserObject() instanceof WzRandomAccessFile)) {
				Editor.showError("Can only paste to Files/Directories/Images/SubProperties.");
				return;
			}
		}

		// The clipboard contents are wrapped with the tree in a non-drop TransferSupport, so the
		// tree's transfer handler imports them as an ordinary transfer.
		Editor.getTree().getTransferHandler().importData(new TransferHandler.TransferSupport(Editor.getTree(),
				Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)));
	}
}
