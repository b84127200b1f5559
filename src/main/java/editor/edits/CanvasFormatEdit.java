/*
 * Undoable change of the image format on one or more canvas properties. Every node is set to one
 * new format, and undo restores each node's earlier format by index. The short constructor reads
 * those earlier formats from the nodes when it runs, so it must be built before the format
 * changes.
 */
package editor.edits;

import editor.nodes.WzObjectTreeNode;
import editor.views.WzCanvasEditPanel;

import java.util.List;

import javax.swing.undo.CannotUndoException;

import maple.provider.wz.property.WzCanvasProperty;

public class CanvasFormatEdit extends AbstractEdit {
    /**
     * One entry per node, in node order. Replaced by the older edit's array when edits merge.
     */
    private WzCanvasProperty.ImageFormat[] oldFormats;
    private WzCanvasProperty.ImageFormat newFormat;

    public CanvasFormatEdit(List<WzObjectTreeNode> nodes, WzCanvasProperty.ImageFormat newFormat, boolean fromScript) {
        // The node list is stored as passed, without a copy, so later changes to the caller's list
        // also change what this edit covers.
        this(nodes, getOldFormats(nodes), newFormat, fromScript);
    }

    public CanvasFormatEdit(List<WzObjectTreeNode> nodes, WzCanvasProperty.ImageFormat[] oldFormats, WzCanvasProperty.ImageFormat newFormat, boolean fromScript) {
        super(nodes, fromScript);
        this.oldFormats = oldFormats;
        this.newFormat = newFormat;
    }

    @Override
    public void doEdit() {
        nodes.forEach(node -> ((WzCanvasProperty) node.getUserObject()).setImageFormat(newFormat));
    }

    @Override
    protected void doUndo() throws CannotUndoException {
        for (int i = 0; i < nodes.size(); i++) {
            ((WzCanvasProperty) nodes.get(i).getUserObject()).setImageFormat(oldFormats[i]);
        }
    }

    @Override
    protected void updateEditor() {
        // Reloads the canvas panel with the edited nodes.
        WzCanvasEditPanel.getInstance().setContent(nodes);
    }

    @Override
    protected void absorbEdit(AbstractEdit otherEdit) {
        CanvasFormatEdit o = (CanvasFormatEdit) otherEdit;
        oldFormats = o.oldFormats;
    }

    private static WzCanvasProperty.ImageFormat[] getOldFormats(List<WzObjectTreeNode> nodes) {
        WzCanvasProperty.ImageFormat[] ret = new WzCanvasProperty.ImageFormat[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ret[i] = ((WzCanvasProperty) nodes.get(i).getUserObject()).getImageFormat();
        }
        return ret;
    }
}
