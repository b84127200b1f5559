/*
 * Undoable replacement of the image on a single canvas property. The node is wrapped in a
 * one-element list so the base class's dirty tracking and selection handling apply to it. The
 * short constructor reads the current image as the undo target, so it must be built before the
 * image is replaced. Merged edits keep the oldest image.
 */
package editor.edits;

import editor.nodes.WzPropertyTreeNode;
import editor.views.WzCanvasEditPanel;

import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.swing.undo.CannotUndoException;

import maple.provider.wz.property.WzCanvasProperty;

public class CanvasImageEdit extends AbstractEdit {
    /**
     * Image restored by undo. It is taken from the older edit when edits merge.
     */
    private BufferedImage oldImage;
    private BufferedImage newImage;

    public CanvasImageEdit(WzPropertyTreeNode node, BufferedImage newImage, boolean fromScript) {
        this(node, ((WzCanvasProperty) node.getUserObject()).getImage(), newImage, fromScript);
    }

    public CanvasImageEdit(WzPropertyTreeNode node, BufferedImage oldImage, BufferedImage newImage, boolean fromScript) {
        super(Collections.singletonList(node), fromScript);
        this.oldImage = oldImage;
        this.newImage = newImage;
    }

    @Override
    public void doEdit() {
        // Index 0 is the only node, because the list is a singleton.
        WzCanvasProperty prop = (WzCanvasProperty) nodes.get(0).getUserObject();
        prop.setImage(newImage);
    }

    @Override
    protected void doUndo() throws CannotUndoException {
        WzCanvasProperty prop = (WzCanvasProperty) nodes.get(0).getUserObject();
        prop.setImage(oldImage);
    }

    @Override
    protected void updateEditor() {
        WzCanvasEditPanel.getInstance().setContent(nodes);
    }

    @Override
    protected void absorbEdit(AbstractEdit otherEdit) {
        CanvasImageEdit o = (CanvasImageEdit) otherEdit;
        oldImage = o.oldImage;
    }
}
