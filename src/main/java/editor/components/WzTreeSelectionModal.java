/*
 * Modal dialog that lets the user pick nodes from a second tree built on the editor's shared tree
 * model. The constructor sets up the tree and shows the dialog. Because the dialog is
 * application-modal, the constructor only returns after Select or Cancel disposes it, or the
 * window is closed. The getters then report the choice: Select stores the selected nodes, while
 * selecting nothing, Cancel or closing the window leaves the result null.
 */
package editor.components;

import editor.Editor;
import editor.WzNodeTreeView;
import editor.nodes.WzObjectTreeNode;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class WzTreeSelectionModal extends JDialog {

    /**
     * Shares the main tree's model, so the nodes returned are the same node objects shown in the
     * editor tree.
     */
    private JTree tree = new JTree(Editor.getTreeModel());
    private WzObjectTreeNode[] selections;

    public WzTreeSelectionModal(String title, int selectionMode, boolean filesOnly, boolean copySelections) {
        super(Editor.getEditorFrame(), title);
        JScrollPane scrollPane = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tree.getSelectionModel().setSelectionMode(selectionMode);
        tree.setCellRenderer(new WzNodeTreeView.WzTreeCellRenderer());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Vetoing every expansion keeps the tree at the root's direct children, since the root
        // itself is hidden.
        if (filesOnly) {
            tree.addTreeWillExpandListener(new TreeWillExpandListener() {
                public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                    throw new ExpandVetoException(event);
                }

                public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                }
            });
        }
        // Starts with the main tree's current selection selected and scrolled into view.
        if (copySelections) {
            tree.setSelectionPath(Editor.getTree().getSelectionPath());
            tree.scrollPathToVisible(Editor.getTree().getSelectionPath());
        }

        setSize(300, 500);
        setLocationRelativeTo(Editor.getEditorFrame());
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);//blocks user input to "Editor.getEditorFrame()"
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(scrollPane);

        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("Select");
        okButton.addActionListener(e -> {
            TreePath[] selectedPaths = tree.getSelectionPaths();
            if (selectedPaths != null && selectedPaths.length > 0) {
                List<WzObjectTreeNode> selectedNodes = new ArrayList<>();
                for (TreePath curPath : selectedPaths) {
                    selectedNodes.add((WzObjectTreeNode) curPath.getLastPathComponent());
                }
                selections = selectedNodes.toArray(new WzObjectTreeNode[0]);
            } else {
                selections = null;
            }
            dispose();
        });
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> {
            dispose();
        });
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel);
        // Blocks here until the dialog is disposed or closed, because the modality is set before
        // the dialog is shown.
        setVisible(true);
    }

    public WzObjectTreeNode getSelectedNode() {
        // Node of the first selected path, or null when nothing was chosen.
        return selections != null ? selections[0] : null;
    }

    public WzObjectTreeNode[] getSelectedNodes() {
        return selections;
    }

}
