/*
 * Undoable change of the values of one or more properties shown in the string editor. It follows
 * the number edit: a copied node list, one old and one new value per node by index, and merging
 * that keeps the oldest values. Reads and writes go through WzNumberProperty's getValue and
 * setValue, so every node's user object must be castable to that type.
 */
package editor.edits;

import editor.components.WzStringEditComponent;
import editor.nodes.WzObjectTreeNode;
import editor.views.WzPropertyEditPanel;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotUndoException;

import maple.provider.wz.property.WzNumberProperty;

public class WzStringPropertyEdit extends AbstractEdit {
    /**
     * Values restored by undo, one per node and indexed like nodes.
     */
    private Object[] oldValues;
    private Object[] newValues;

    public WzStringPropertyEdit(List<WzObjectTreeNode> nodes, Object[] newValues, boolean fromScript) {
        this(nodes, getOldValues(nodes), newValues, fromScript);
    }

    public WzStringPropertyEdit(List<WzObjectTreeNode> nodes, Object[] oldValues, Object[] newValues, boolean fromScript) {
        super(new ArrayList<>(nodes), fromScript);
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    @Override
    public void doEdit() {
        for (int i = 0; i < nodes.size(); i++) {
            ((WzNumberProperty) nodes.get(i).getUserObject()).setValue(newValues[i]);
        }
    }

    @Override
    protected void doUndo() throws CannotUndoException {
        for (int i = 0; i < nodes.size(); i++) {
            ((WzNumberProperty) nodes.get(i).getUserObject()).setValue(oldValues[i]);
        }
    }

    @Override
    protected void updateEditor() {
        WzStringEditComponent stringEditor = WzPropertyEditPanel.getInstance().getStringEditor();
        if (stringEditor.getParent() != null) {
            // Refresh only while the string editor is attached. Its setContent runs later on the
            // event queue, after the current event finishes, not inside this undo or redo call.
            EventQueue.invokeLater(() -> stringEditor.setContent(nodes));
        }
    }

    @Override
    protected void absorbEdit(AbstractEdit otherEdit) {
        WzStringPropertyEdit o = (WzStringPropertyEdit) otherEdit;
        oldValues = o.oldValues;
    }

    private static Object[] getOldValues(List<WzObjectTreeNode> nodes) {
        Object[] ret = new Object[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ret[i] = ((WzNumberProperty) nodes.get(i).getUserObject()).getValue();
        }
        return ret;
    }
}
