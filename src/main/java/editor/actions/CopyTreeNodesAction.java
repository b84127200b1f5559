package editor.actions;

import editor.Editor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.TransferHandler;

/**
 * Menu action that puts the selected tree nodes on the system clipboard through the tree's
 * transfer handler, where Paste finds them.
 */
public class CopyTreeNodesAction extends AbstractAction {

	public CopyTreeNodesAction() {
		super("Copy");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Editor.getTree().getTransferHandler().exportToClipboard(Editor.getTree(),
				Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.COPY);
	}
}
