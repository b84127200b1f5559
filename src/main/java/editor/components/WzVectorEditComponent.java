/*
 * Swing panel with two integer spinners that shows and edits the X and Y of one or more selected
 * vector properties at once. setContent loads the selection with listeners detached. It shows the
 * shared value, or "-" where the nodes differ. Each later spinner change builds a
 * WzVectorPropertyEdit that sets that axis to the spinner value on every node and keeps the other
 * axis as it is. The edit is registered with the editor's undo manager and then applied.
 * resetValue uses the same path to restore the stored original coordinates.
 */
package editor.components;

import editor.Editor;
import editor.edits.WzVectorPropertyEdit;
import editor.nodes.WzObjectTreeNode;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import maple.provider.wz.property.WzVectorProperty;

public class WzVectorEditComponent extends JPanel implements WzEditComponent, ChangeListener {
    /**
     * Selected nodes. Each user object is cast to WzVectorProperty, so every node must hold one.
     * Null until setContent is called.
     */
    private List<WzObjectTreeNode> content;

    private JLabel nameLabel;
    private JLabel xLabel;
    private JLabel yLabel;

    private JSpinner xSpinner;
    private JSpinner ySpinner;

    public WzVectorEditComponent(String name) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        if (name != null) {
            nameLabel = new JLabel(name);
            add(nameLabel);
        }

        xLabel = new JLabel("X=");
        yLabel = new JLabel("Y=");

        // The range covers the whole int range, so any stored coordinate can be shown. Steps are
        // 1.
        xSpinner = new JSpinner(new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
        xSpinner.setPreferredSize(new Dimension(90, 23));
        xSpinner.setMaximumSize(xSpinner.getPreferredSize());

        ySpinner = new JSpinner(new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
        ySpinner.setPreferredSize(new Dimension(90, 23));
        ySpinner.setMaximumSize(ySpinner.getPreferredSize());

        xSpinner.addChangeListener(this);
        ySpinner.addChangeListener(this);

        // Commit on every valid keystroke, so typing fires stateChanged straight away instead of
        // waiting for Enter or loss of focus.
        DefaultFormatter formatter = (DefaultFormatter) ((JSpinner.DefaultEditor) xSpinner.getEditor()).getTextField().getFormatter();
        formatter.setCommitsOnValidEdit(true);

        formatter = (DefaultFormatter) ((JSpinner.DefaultEditor) ySpinner.getEditor()).getTextField().getFormatter();
        formatter.setCommitsOnValidEdit(true);

        add(xLabel);
        add(xSpinner);
        add(yLabel);
        add(ySpinner);
    }

    @Override
    public void setContent(List<WzObjectTreeNode> selectedNodes) {
        content = selectedNodes;

        // Detach this listener while values are loaded so the setValue calls below create no undo
        // edits. It is attached again at the end.
        xSpinner.removeChangeListener(this);
        ySpinner.removeChangeListener(this);

        if (content != null && !content.isEmpty()) {
            AtomicBoolean sameX = new AtomicBoolean(true);
            AtomicBoolean sameY = new AtomicBoolean(true);

            WzVectorProperty firstProp = (WzVectorProperty) content.get(0).getUserObject();

            // Compare every node with the first. For example, X values 4, 4, 7 clear sameX, and
            // the X field then shows "-".
            content.forEach(node -> {
                WzVectorProperty prop = (WzVectorProperty) node.getUserObject();
                if (prop.getX() != firstProp.getX()) sameX.lazySet(false);
                if (prop.getY() != firstProp.getY()) sameY.lazySet(false);
            });

            xSpinner.setEnabled(true);
            ySpinner.setEnabled(true);

            // Set a different value first so the spinner text is refreshed even if the value is unchanged
            if (sameX.get()) {
                // At Integer.MAX_VALUE the +1 wraps to Integer.MIN_VALUE, which is still inside
                // the model range and still differs, so the refresh still works.
                xSpinner.setValue(firstProp.getX() + 1);
                xSpinner.setValue(firstProp.getX());
            } else {
                ((JSpinner.DefaultEditor) xSpinner.getEditor()).getTextField().setText("-");
            }

            if (sameY.get()) {
                ySpinner.setValue(firstProp.getY() + 1);
                ySpinner.setValue(firstProp.getY());
            } else {
                ((JSpinner.DefaultEditor) ySpinner.getEditor()).getTextField().setText("-");
            }
        } else {
            // Null or empty selection: zero both spinners and disable them so no edit can be
            // started.
            xSpinner.setValue(0);
            ySpinner.setValue(0);

            xSpinner.setEnabled(false);
            ySpinner.setEnabled(false);
        }

        xSpinner.addChangeListener(this);
        ySpinner.addChangeListener(this);
    }

    @Override
    public boolean hasContent() {
        // True for any non-null list, even an empty one.
        if (content != null) return true;
        return false;
    }

    public List<WzObjectTreeNode> getContent() {
        return content;
    }

    @Override
    public void resetValue() {
        int[] originalXValues = new int[content.size()];
        int[] originalYValues = new int[content.size()];
        fillOldValues(originalXValues, content, true, true);
        fillOldValues(originalYValues, content, false, true);
        WzVectorPropertyEdit edit = new WzVectorPropertyEdit(content, originalXValues, originalYValues, false);
        Editor.getUndoManager().addEdit(edit);
        edit.redo();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        WzVectorPropertyEdit edit = null;
        int[] xValues = new int[content.size()];
        int[] yValues = new int[content.size()];

        if (e.getSource() == xSpinner) {
            Arrays.fill(xValues, (int) xSpinner.getValue());
            fillOldValues(yValues, content, false, false);
            edit = new WzVectorPropertyEdit(content, xValues, yValues, false);
        } else if (e.getSource() == ySpinner) {
            fillOldValues(xValues, content, true, false);
            Arrays.fill(yValues, (int) ySpinner.getValue());
            edit = new WzVectorPropertyEdit(content, xValues, yValues, false);
        }

        if (edit != null) {
            Editor.getUndoManager().addEdit(edit);
            edit.redo();
            edit.updateEditor();
        }
    }

    /**
     * Copies each node's X or Y, as chosen by getX, into out by index. It reads the stored
     * original value when originalValue is true and the current value otherwise. out must be at
     * least nodes.size() long.
     */
    private static void fillOldValues(int[] out, List<WzObjectTreeNode> nodes, boolean getX, boolean originalValue) {
        for (int i = 0; i < nodes.size(); i++) {
            WzVectorProperty prop = (WzVectorProperty) nodes.get(i).getUserObject();

            if (originalValue) {
                out[i] = getX ? prop.getOriginalX() : prop.getOriginalY();
            } else {
                out[i] = getX ? prop.getX() : prop.getY();
            }
        }
    }

}
