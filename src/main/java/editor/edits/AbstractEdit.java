/*
 * Base for undoable edits on a list of tree nodes. Subclasses supply doEdit and doUndo to change
 * the wrapped WZ objects, updateEditor to refresh the open editor, and absorbEdit to merge with
 * another edit. undo and redo wrap those steps: they refresh the tree branch of any node whose
 * dirty flag flipped, then update the selection and the editor. An edit of the same class over an
 * equal node list can replace the previous edit through replaceEdit.
 */
package editor.edits;

import editor.Editor;
import editor.Util;
import editor.nodes.WzObjectTreeNode;

import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import maple.provider.wz.WzObject;

public abstract class AbstractEdit implements UndoableEdit {
    /**
     * Edits that come from scripts report themselves as not significant.
     */
    protected final boolean fromScript;
    /**
     * Edited nodes. Subclasses index their value arrays by position in this list, and replaceEdit
     * compares these lists element by element.
     */
    protected final List<WzObjectTreeNode> nodes;

    protected AbstractEdit(List<WzObjectTreeNode> nodes, boolean fromScript) {
        this.fromScript = fromScript;
        this.nodes = nodes;
    }

    protected abstract void doEdit() throws CannotRedoException;

    protected abstract void doUndo() throws CannotUndoException;

    protected abstract void updateEditor();

    protected abstract void absorbEdit(AbstractEdit otherEdit);

    @Override
    public void undo() throws CannotUndoException {
        // Dirty flags are recorded before the change so that only nodes whose flag actually flips
        // get their branch updated.
        boolean[] wasDirty = new boolean[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            wasDirty[i] = ((WzObject) nodes.get(i).getUserObject()).isDirty();
        }

        doUndo();

        for (int i = 0; i < nodes.size(); i++) {
            if (((WzObject) nodes.get(i).getUserObject()).isDirty() != wasDirty[i]) {
                Util.updateNodeBranch(nodes.get(i));
            }
        }

        updateGUI(true);
    }

    @Override
    public void redo() throws CannotRedoException {
        boolean[] wasDirty = new boolean[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            wasDirty[i] = ((WzObject) nodes.get(i).getUserObject()).isDirty();
        }

        doEdit();

        for (int i = 0; i < nodes.size(); i++) {
            if (((WzObject) nodes.get(i).getUserObject()).isDirty() != wasDirty[i]) {
                Util.updateNodeBranch(nodes.get(i));
            }
        }

        updateGUI(false);
    }

    /**
     * On undo the edited nodes are selected. The editor is refreshed directly only when the
     * selection before this call already matched the edited nodes in the same order. Arrays.equals
     * is order-sensitive and is false for a null selection.
     */
    private void updateGUI(boolean setSelected) {
        TreePath[] oldPaths = Editor.getTree().getSelectionPaths();
        TreePath[] newPaths = new TreePath[nodes.size()];
        for (int i = 0; i < newPaths.length; i++) {
            newPaths[i] = new TreePath(nodes.get(i).getPath());
        }

        if (setSelected) {
            Editor.getTree().setSelectionPaths(newPaths);
        }

        if (Arrays.equals(oldPaths, newPaths)) {
            updateEditor();
        }
    }

    @Override
    public boolean replaceEdit(UndoableEdit anEdit) {
        if (!this.getClass().equals(anEdit.getClass())) {
            return false;
        }

        AbstractEdit o = (AbstractEdit) anEdit;
        if (!nodes.equals(o.nodes)) {
            return false;
        }

        absorbEdit(o);
        return true;
    }

    @Override
    public boolean isSignificant() {
        return !fromScript;
    }

    @Override
    public String getPresentationName() {
        return null;
    }

    @Override
    public String getUndoPresentationName() {
        return null;
    }

    @Override
    public String getRedoPresentationName() {
        return null;
    }

    @Override
    public void die() {

    }

    @Override
    public boolean addEdit(UndoableEdit anEdit) {
        return false;
    }

    @Override
    public boolean canUndo() {
        return true;
    }

    @Override
    public boolean canRedo() {
        return true;
    }
}
