/*
 * Undoable change of the string values of one or more UOL properties, with one new value per node
 * by index. The node list is copied, and the short constructor records the current values for
 * undo. Merging with an older edit keeps that edit's values, so undo returns to the value before
 * the whole run. The UOL editor is refreshed only while it is attached, and that refresh is
 * deferred to the event queue.
 */
package editor.edits;

import editor.components.WzUOLEditComponent;
import editor.nodes.WzObjectTreeNode;
import editor.views.WzUOLEditPanel;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotUndoException;

import maple.provider.wz.property.WzUOLProperty;

public class WzUOLPropertyEdit extends AbstractEdit {
    /**
     * Values restored by undo, one per node. Replaced by the older edit's array on merge.
     */
    private String[] oldValues;
    private String[] newValues;

    public WzUOLPropertyEdit(List<WzObjectTreeNode> nodes, String[] newValues, boolean fromScript) {
        this(nodes, getOldValues(nodes), newValues, fromScript);
    }

    public WzUOLPropertyEdit(List<WzObjectTreeNode> nodes, String[] oldValues, String[] newValues, boolean fromScript) {
        super(new ArrayList<>(nodes), fromScript);
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    @Override
    public void doEdit() {
        for (int i = 0; i < nodes.size(); i++) {
            ((WzUOLProperty) nodes.get(i).getUserObject()).setValue(newValues[i]);
        }
    }

    @Override
    protected void doUndo() throws CannotUndoException {
        for (int i = 0; i < nodes.size(); i++) {
            ((WzUOLProperty) nodes.get(i).getUserObject()).setValue(oldValues[i]);
        }
    }

    @Override
    protected void updateEditor() {
        WzUOLEditComponent uolEditor = WzUOLEditPanel.getInstance().getUOLEditor();
        if (uolEditor.getParent() != null) {
            EventQueue.invokeLater(() -> uolEditor.setContent(nodes));
        }
    }

    @Override
    protected void absorbEdit(AbstractEdit otherEdit) {
        WzUOLPropertyEdit o = (WzUOLPropertyEdit) otherEdit;
        oldValues = o.oldValues;
    }

    /**
     * Called before the edit is applied, so these are the values that undo puts back.
     */
    private static String[] getOldValues(List<WzObjectTreeNode> nodes) {
        String[] ret = new String[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ret[i] = ((WzUOLProperty) nodes.get(i).getUserObject()).getValue();
        }
        return ret;
    }
}
