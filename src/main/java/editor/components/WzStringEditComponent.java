/*
 * Text panel that edits the WzString value of one or more selected tree nodes, using either a
 * single-line field or a wrapping area chosen at construction. setContent loads the nodes with the
 * document listener detached, showing the shared text or a placeholder when the values differ.
 * Each later insert, remove or change event runs textChanged. textChanged turns the current text
 * into one WzStringPropertyEdit for all nodes, registers it with the editor's undo manager and
 * applies it with redo.
 */
package editor.components;

import editor.Editor;
import editor.edits.WzStringPropertyEdit;
import editor.nodes.WzObjectTreeNode;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import maple.provider.wz.WzString;
import maple.provider.wz.property.WzNumberProperty;

public class WzStringEditComponent extends JPanel implements WzEditComponent, DocumentListener {

    private List<WzObjectTreeNode> content;

    private JLabel nameLabel;
    /**
     * Exactly one of textField and textArea is created and the other stays null; every method in
     * this class picks the widget by testing textArea for null.
     */
    protected JTextField textField;
    protected JTextArea textArea;

    public WzStringEditComponent(String name, boolean area) {
        super();
        if (name != null) {
            nameLabel = new JLabel(name);
            add(nameLabel);
        }
        // Only the area variant switches to a vertical BoxLayout; the field variant keeps the
        // panel's default layout.
        if (area) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            textArea = new JTextArea();
            textArea.setFont(new Font("Segoe UI Symbol", Font.PLAIN, 12));
            textArea.setLineWrap(true);
            textArea.setPreferredSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            textArea.getDocument().addDocumentListener(this);
            add(textArea);
        } else {
            textField = new JTextField();
            textField.getDocument().addDocumentListener(this);
            add(textField);
        }
    }

    @Override
    public void setContent(List<WzObjectTreeNode> content) {
        this.content = content;
        // A null or empty list only disables the widget; its old text stays, and the list is still
        // stored, so hasContent reports true for an empty list.
        if (content == null || content.isEmpty()) {
            if (textArea != null) {
                textArea.setEnabled(false);
            } else {
                textField.setEnabled(false);
            }
        } else {
            WzNumberProperty firstProp = (WzNumberProperty) content.get(0).getUserObject();
            WzString wzString = (WzString) firstProp.getValue();

            AtomicBoolean sameValue = new AtomicBoolean(true);
            content.forEach(t -> {
                if (!wzString.equals(((WzNumberProperty) t.getUserObject()).getValue())) {
                    sameValue.lazySet(false);
                }
            });
            // The placeholder replaces the text when any node's value differs from the first
            // node's.
            String newText = sameValue.get() ? wzString.string : "Varying text. (Edit to change all)";
            if (textArea != null) {
                textArea.setEnabled(true);
                // Detached while setting text, since setText fires a remove and then an insert;
                // with the listener attached, the remove alone could record an edit that empties
                // every node.
                textArea.getDocument().removeDocumentListener(this);
                textArea.setText(newText);
                textArea.getDocument().addDocumentListener(this);
            } else {
                textField.setEnabled(true);
                textField.getDocument().removeDocumentListener(this);
                textField.setText(newText);
                textField.getDocument().addDocumentListener(this);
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

    @Override
    public void resetValue() {
        // Each node gets its own original value back, so differing originals stay different;
        // content must be non-null.
        Object[] newValues = new Object[content.size()];
        for (int i = 0; i < newValues.length; i++) {
            newValues[i] = ((WzNumberProperty) content.get(i).getUserObject()).getOriginalValue();
        }
        WzStringPropertyEdit edit = new WzStringPropertyEdit(content, newValues, false);
        Editor.getUndoManager().addEdit(edit);
        edit.redo();
    }

    protected void textChanged(DocumentEvent e) {
        if (e.getType() == DocumentEvent.EventType.CHANGE
                || e.getType() == DocumentEvent.EventType.INSERT
                    || e.getType() == DocumentEvent.EventType.REMOVE) {
            String newValue = textArea != null ? textArea.getText() : textField.getText();
            // The new string keeps the unicode flag of the first node's value, and that flag is
            // applied to every node.
            WzString oldValue = (WzString) ((WzNumberProperty) content.get(0).getUserObject()).getValue();
            // An edit is made when any node's value differs from the text, so varying values all
            // take it.
            if (content.stream().anyMatch(t -> !newValue.equals(((WzString) ((WzNumberProperty) t.getUserObject()).getValue()).string))) {
                Object value = new WzString(newValue, oldValue.unicode);
                Object[] newValues = new Object[content.size()];
                Arrays.fill(newValues, value);
                WzStringPropertyEdit edit = new WzStringPropertyEdit(content, newValues, false);
                Editor.getUndoManager().addEdit(edit);
                edit.redo();
            }
        }
    }

    /**
     * Each of the three document callbacks goes through textChanged, so every document event
     * yields at most one edit.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        textChanged(e);
    }

}
