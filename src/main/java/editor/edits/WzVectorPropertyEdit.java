/*
 * Undoable change of X and Y on one or more vector properties, where each node gets its own new
 * pair by index. The short constructor records the current coordinates as undo targets, the node
 * list is copied, and merging keeps the older edit's coordinates. After a change, updateEditor
 * repaints the canvas panel when it is attached and showing one of the edited nodes. Otherwise it
 * reloads the vector editor component, which is how WzVectorEditComponent redisplays its spinners.
 */
package editor.edits;

import editor.components.WzVectorEditComponent;
import editor.nodes.WzObjectTreeNode;
import editor.views.WzCanvasEditPanel;
import editor.views.WzPropertyEditPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotUndoException;

import maple.provider.wz.property.WzVectorProperty;

public class WzVectorPropertyEdit extends AbstractEdit {
    /**
     * The old arrays, like the new ones, are indexed by node position and must cover every node.
     */
    private int[] oldX;
    private int[] oldY;
    private int[] newX;
    private int[] newY;

    public WzVectorPropertyEdit(List<WzObjectTreeNode> nodes, int[] newX, int[] newY, boolean fromScript) {
        this(nodes, getOldXValues(nodes), getOldYValues(nodes), newX, newY, fromScript);
    }

    public WzVectorPropertyEdit(List<WzObjectTreeNode> nodes, int[] oldX, int[] oldY, int[] newX, int[] newY, boolean fromScript) {
        super(new ArrayList<>(nodes), fromScript);
        this.oldX = oldX;
        this.oldY = oldY;
        this.newX = newX;
        this.newY = newY;
    }

    @Override
    protected void doEdit() {
        for (int i = 0; i < nodes.size(); i++) {
            WzVectorProperty prop = (WzVectorProperty) nodes.get(i).getUserObject();
            // Both axes are always written. An edit started from one spinner therefore carries the
            // current value of the other axis too.
            prop.setX(newX[i]);
            prop.setY(newY[i]);
        }
    }

    @Override
    protected void doUndo() throws CannotUndoException {
        for (int i = 0; i < nodes.size(); i++) {
            WzVectorProperty prop = (WzVectorProperty) nodes.get(i).getUserObject();
            prop.setX(oldX[i]);
            prop.setY(oldY[i]);
        }
    }

    @Override
    public void updateEditor() {
        WzCanvasEditPanel canvasPanel = WzCanvasEditPanel.getInstance();

        // While the canvas panel is attached, the vector editor is not refreshed at all. The
        // canvas is repainted only if its origin node is one of the edited nodes.
        if (canvasPanel != null && canvasPanel.getParent() != null) {
            WzObjectTreeNode node = canvasPanel.getOriginNode();

            if (node != null && nodes.contains(node)) {
                canvasPanel.repaint();
            }
        } else {
            WzVectorEditComponent vectorEditor = WzPropertyEditPanel.getInstance().getVectorEditor();
            if (vectorEditor.getParent() != null) {
                // setContent detaches the component's listener while loading, so this refresh does
                // not create another edit.
                vectorEditor.setContent(nodes);
            }
        }
    }

    @Override
    protected void absorbEdit(AbstractEdit otherEdit) {
        WzVectorPropertyEdit o = (WzVectorPropertyEdit) otherEdit;
        // Both axes are taken from the older edit. For example, (1,1) changed to (2,1) and then to
        // (2,5) merges into one edit whose undo goes straight back to (1,1).
        oldX = o.oldX;
        oldY = o.oldY;
    }

    private static int[] getOldXValues(List<WzObjectTreeNode> nodes) {
        int[] ret = new int[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ret[i] = ((WzVectorProperty) nodes.get(i).getUserObject()).getX();
        }
        return ret;
    }

    private static int[] getOldYValues(List<WzObjectTreeNode> nodes) {
        int[] ret = new int[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ret[i] = ((WzVectorProperty) nodes.get(i).getUserObject()).getY();
        }
        return ret;
    }
}
