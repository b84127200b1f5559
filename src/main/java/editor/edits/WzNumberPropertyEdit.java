/*
 * Undoable change of the values of one or more number properties, with one new value per node by
 * index. The node list is copied on construction, so later changes to the caller's list leave the
 * edit untouched. The short constructor records the current values as undo targets, and merging
 * keeps the oldest ones.
 */
package editor.edits;

import editor.components.WzNumberEditComponent;
import editor.nodes.WzObjectTreeNode;
import editor.views.WzPropertyEditPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotUndoException;

import maple.provider.wz.property.WzNumberProperty;

public class WzNumberPropertyEdit extends AbstractEdit {
    /**
     * Values pass through as Object to setValue. Each array must be at least as long as the node
     * list.
     */
    private Object[] oldValues;
    private Object[] newValues;

    public WzNumberPropertyEdit(List<WzObjectTreeNode> nodes, Object[] newValues, boolean fromScript) {
        this(nodes, getOldValues(nodes), newValues, fromScript);
    }

    public WzNumberPropertyEdit(List<WzObjectTreeNode> nodes, Object[] oldValues, Object[] newValues, boolean fromScript) {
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
        WzNumberEditComponent numberEditor = WzPropertyEditPanel.getInstance().getNumberEditor();
        // Refresh the number editor only while it is attached to a container.
        if (numberEditor.getParent() != null) {
            numberEditor.setContent(nodes);
        }
    }

    @Override
    protected void absorbEdit(AbstractEdit otherEdit) {
        WzNumberPropertyEdit o = (WzNumberPropertyEdit) otherEdit;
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
