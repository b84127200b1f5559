/*
 * Text field editor for UOL properties, whose value is a path to another node. Three buttons let
 * the user pick a target by clicking the main tree, browse for one in a modal tree, or go to the
 * current target. Typed text, a picked node or a browsed node each become one WzUOLPropertyEdit
 * for every selected node, registered with the editor's undo manager and applied with redo.
 * validateTarget resolves the field's text relative to the first node and enables the go-to button
 * only when that finds a node. Picker mode is a flag set by the picker button and cleared by
 * pickValue.
 */
package editor.components;

import editor.Editor;
import editor.Util;
import editor.edits.WzUOLPropertyEdit;
import editor.nodes.DummyLoadingNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;
import editor.nodes.WzSubPropertyTreeNode;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.event.DocumentEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzUOLProperty;

public class WzUOLEditComponent extends WzStringEditComponent implements ActionListener {

    private static ImageIcon pickerIcon;
    private static ImageIcon gotoIcon;

    static {
        // Both icons are loaded once when the class initializes; a failure to read either one is
        // passed to Editor.exit with a message.
        try {
            pickerIcon = new ImageIcon(ImageIO.read(WzUOLEditComponent.class.getResourceAsStream("/crosshair.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            gotoIcon = new ImageIcon(ImageIO.read(WzUOLEditComponent.class.getResourceAsStream("/goto.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            e.printStackTrace();
            Editor.exit("Failed to load crosshair.png or goto.png icons.");
        }
    }

    /**
     * Separate from the superclass's private list; every superclass method that reads that list is
     * overridden here, so this one is the list in use.
     */
    private List<WzObjectTreeNode> content;

    private JButton selectTargetButton;
    private JButton browseButton;
    private JButton gotoButton;

    /**
     * Set by the picker button and cleared by pickValue only after a property or sub-property node
     * is picked; volatile so a write is seen by any thread reading it.
     */
    public volatile boolean isPickerMode;

    public WzUOLEditComponent(String name) {
        super(name, false);
        textField.setPreferredSize(new Dimension(200, 25));
        selectTargetButton = new JButton(pickerIcon);
        selectTargetButton.setToolTipText("Select mode : Select a new target node in the main tree.");
        selectTargetButton.addActionListener(this);
        browseButton = new JButton("...");
        browseButton.setToolTipText("Browse for a new target");
        browseButton.addActionListener(this);
        gotoButton = new JButton(gotoIcon);
        gotoButton.addActionListener(this);
        gotoButton.setToolTipText("Go to target node");
        add(selectTargetButton);
        add(browseButton);
        add(gotoButton);
    }

    @Override
    public void setContent(List<WzObjectTreeNode> content) {
        this.content = content;
        // A null or empty list is stored but leaves the text and the go-to button unchanged.
        if (content != null && !content.isEmpty()) {
            WzUOLProperty firstProp = (WzUOLProperty) content.get(0).getUserObject();
            String firstValue = firstProp.getValue();
            boolean sameValue = true;
            for (WzObjectTreeNode curNode : content) {
                if (!Objects.equals(((WzUOLProperty) curNode.getUserObject()).getValue(), firstValue)) {
                    sameValue = false;
                    break;
                }
            }
            // Detached so that setting the text makes no edit; otherwise the remove part of
            // setText would write an empty path to every node.
            textField.getDocument().removeDocumentListener(this);
            String newText = sameValue ? firstProp.getValue() : "Different targets - Edit to change all";
            // Keeps the old caret within the new text. For example, caret 12 with a new text of
            // length 5 gives 5, the end of the text.
            int caret = Math.min(textField.getCaretPosition(), newText.length());
            textField.setText(newText);
            textField.setCaretPosition(caret);
            textField.getDocument().addDocumentListener(this);
            validateTarget();
        }
    }

    private void validateTarget() {
        // Only the first node is resolved, so with several nodes the go-to button reflects the
        // first node's target alone.
        if (!content.isEmpty()) {
            String path = textField.getText();
            WzPropertyTreeNode uolNode = (WzPropertyTreeNode) content.get(0);
            WzObjectTreeNode target = Util.findRelativeNodeFromParent(uolNode, path);
            if (target == null) {
                gotoButton.setEnabled(false);
            } else {
                gotoButton.setEnabled(true);
            }
        } else {
            gotoButton.setEnabled(false);
        }
    }

    @Override
    public void resetValue() {
        String[] newValues = new String[content.size()];
        for (int i = 0; i < newValues.length; i++) {
            newValues[i] = ((WzUOLProperty) content.get(i).getUserObject()).getOriginalValue();
        }
        WzUOLPropertyEdit edit = new WzUOLPropertyEdit(content, newValues, false);
        Editor.getUndoManager().addEdit(edit);
        edit.redo();
        // Rechecks the go-to button against the text field after the values are restored.
        validateTarget();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == gotoButton) {
            // Works only for exactly one node, and resolves the stored value rather than the
            // field's text.
            if (content.size() == 1) {
                WzPropertyTreeNode uolNode = (WzPropertyTreeNode) content.get(0);
                WzUOLProperty uol = (WzUOLProperty) uolNode.getUserObject();
                WzObjectTreeNode target = Util.findRelativeNodeFromParent(uolNode, uol.getValue());
                if (target != null) {
                    Editor.getTree().setSelectionPath(new TreePath(target.getPath()));
                }
            }
        } else if (e.getSource() == selectTargetButton) {
            Editor.getTree().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            isPickerMode = true;
        } else if (e.getSource() == browseButton) {
            // The modal blocks until it is closed; it opens with the main tree's selection and
            // allows a single node. File nodes and loading placeholders are rejected as targets.
            WzObjectTreeNode selectedNode = new WzTreeSelectionModal("Select a new node", TreeSelectionModel.SINGLE_TREE_SELECTION, false, true).getSelectedNode();
            if (selectedNode != null && !(selectedNode instanceof WzFileTreeNode || selectedNode instanceof DummyLoadingNode)) {
                WzObject targetObj = (WzObject) selectedNode.getUserObject();
                WzUOLProperty uolProp = (WzUOLProperty) content.get(0).getUserObject();
                // The path is built from the first node's property and written unchanged to all
                // nodes; no edit is made when it equals the first node's current value.
                String newPath = WzUtil.createUOLPath(uolProp, targetObj);
                if (!uolProp.getValue().equals(newPath)) {
                    String[] newValues = new String[content.size()];
                    Arrays.fill(newValues, newPath);
                    WzUOLPropertyEdit edit = new WzUOLPropertyEdit(content, newValues, false);
                    Editor.getUndoManager().addEdit(edit);
                    edit.redo();
                }
            }
        }
    }

    public void pickValue(TreePath path) {
        WzObjectTreeNode node = (WzObjectTreeNode) path.getLastPathComponent();
        // Other node kinds are ignored and leave picker mode on, so the user can click again.
        if (node instanceof WzPropertyTreeNode || node instanceof WzSubPropertyTreeNode) {
            WzObject targetObj = (WzObject) node.getUserObject();
            if (!content.isEmpty()) {
                WzUOLProperty uolProp = (WzUOLProperty) content.get(0).getUserObject();
                String newPath = WzUtil.createUOLPath(uolProp, targetObj);
                if (!uolProp.getValue().equals(newPath)) {
                    String[] newValues = new String[content.size()];
                    Arrays.fill(newValues, newPath);
                    WzUOLPropertyEdit edit = new WzUOLPropertyEdit(content, newValues, false);
                    Editor.getUndoManager().addEdit(edit);
                    edit.redo();
                }
            }
            isPickerMode = false;
            Editor.getTree().setCursor(Cursor.getDefaultCursor());
        }
    }

    @Override
    protected void textChanged(DocumentEvent e) {
        if (e.getType() == DocumentEvent.EventType.CHANGE
                || e.getType() == DocumentEvent.EventType.INSERT
                    || e.getType() == DocumentEvent.EventType.REMOVE) {
            String newValue = textField.getText();
            String oldValue = ((WzUOLProperty) content.get(0).getUserObject()).getValue();
            // Compared with the first node only: when differing targets are loaded and the text
            // equals the first node's value, no edit is made.
            if (!newValue.equals(oldValue)) {
                String[] newValues = new String[content.size()];
                Arrays.fill(newValues, newValue);
                WzUOLPropertyEdit edit = new WzUOLPropertyEdit(content, newValues, false);
                Editor.getUndoManager().addEdit(edit);
                edit.redo();
            }
        }
    }

    @Override
    public boolean hasContent() {
        if (content != null) {
            return true;
        } else {
            return false;
        }
    }
}
