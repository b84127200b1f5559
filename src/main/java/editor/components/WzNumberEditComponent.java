/*
 * Spinner panel that edits the numeric value of one or more selected tree nodes. setContent loads
 * the nodes, picks a model matching the first value's boxed type, and shows either the common
 * value or a dash. The change listener is detached while it does so, so loading makes no edit.
 * Every later spinner change, and each resetValue call, becomes one WzNumberPropertyEdit that is
 * added to the editor's undo manager and then applied with redo.
 */
package editor.components;

import editor.Editor;
import editor.edits.WzNumberPropertyEdit;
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

import maple.provider.wz.property.WzNumberProperty;

public class WzNumberEditComponent extends JPanel implements WzEditComponent, ChangeListener {

    private List<WzObjectTreeNode> content;

    private JLabel nameLabel;
    private JSpinner spinner;
    /**
     * Replaced by setContent whenever the first value's boxed type differs from the type of the
     * current model value.
     */
    private SpinnerNumberModel model;

    public WzNumberEditComponent(String name) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        if (name != null) {
            nameLabel = new JLabel(name);
            add(nameLabel);
        }
        // Starts as an Integer model bounded to -1..1; setContent widens the bounds to the full
        // range of the loaded type before any value is set.
        model = new SpinnerNumberModel(0, -1, 1, 1);
        spinner = new JSpinner(model);
        spinner.setPreferredSize(new Dimension(100, 25));
        spinner.addChangeListener(this);
        add(spinner);
    }

    @Override
    public void setContent(List<WzObjectTreeNode> content) {
        this.content = content;
        spinner.removeChangeListener(this);
        // A null or empty list disables the spinner at 0, but the list is still stored, so an
        // empty list makes hasContent return true.
        if (content == null || content.isEmpty()) {
            spinner.setValue(0);
            spinner.setEnabled(false);
        } else {
            WzNumberProperty firstProp = (WzNumberProperty) content.get(0).getUserObject();
            Object value = firstProp.getValue();
            spinner.setEnabled(true);

            // The spinner's text field parses numbers of its model's type, so a value of another
            // type gets a model of its own type, and with it a new editor. Bounds follow the boxed
            // type of the first value only.
            if (model.getValue().getClass() != value.getClass()) {
                model = new SpinnerNumberModel((Number) value, null, null, 1);
                spinner.setModel(model);
            }
            if (value instanceof Short) {
                model.setMaximum(Short.MAX_VALUE);
                model.setMinimum(Short.MIN_VALUE);
            } else if (value instanceof Integer) {
                model.setMaximum(Integer.MAX_VALUE);
                model.setMinimum(Integer.MIN_VALUE);
            } else if (value instanceof Long) {
                model.setMaximum(Long.MAX_VALUE);
                model.setMinimum(Long.MIN_VALUE);
            } else if (value instanceof Float) {
                model.setMaximum(Float.MAX_VALUE);
                model.setMinimum(-Float.MAX_VALUE);
            } else if (value instanceof Double) {
                model.setMaximum(Double.MAX_VALUE);
                model.setMinimum(-Double.MAX_VALUE);
            }
            AtomicBoolean sameValue = new AtomicBoolean(true);
            this.content.forEach(t -> {
                if (!value.equals(((WzNumberProperty) t.getUserObject()).getValue())) {
                    sameValue.lazySet(false);
                }
            });
            // Setting NaN first makes the model value differ, so setting the real value always
            // fires a change and rewrites the text field, which may still show the dash from an
            // earlier mixed selection.
            if (sameValue.get()) {
                spinner.setValue(Float.NaN);
                spinner.setValue(value);
            } else {
                ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setText("-");
            }
        }
        spinner.addChangeListener(this);
        // Read after any model swap, because a new model brings a new editor and text field;
        // committing on each valid keystroke sends every typed number to stateChanged at once.
        final DefaultFormatter formatter = (DefaultFormatter) ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getFormatter();
        formatter.setCommitsOnValidEdit(true);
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
        // Needs setContent to have stored a non-null list. Each node gets back its own original
        // value, so nodes with different originals stay different.
        Object[] newValues = new Object[content.size()];
        for (int i = 0; i < newValues.length; i++) {
            newValues[i] = ((WzNumberProperty) content.get(i).getUserObject()).getOriginalValue();
        }
        WzNumberPropertyEdit edit = new WzNumberPropertyEdit(content, newValues, false);
        Editor.getUndoManager().addEdit(edit);
        edit.redo();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Every spinner change, from the arrows or from committed typing, writes the same value to
        // all nodes as one edit; for example three selected nodes and a new value 7 give newValues
        // {7, 7, 7}.
        if (e.getSource() == spinner) {
            Object value = spinner.getValue();

            Object[] newValues = new Object[content.size()];
            Arrays.fill(newValues, value);
            WzNumberPropertyEdit edit = new WzNumberPropertyEdit(content, newValues, false);
            Editor.getUndoManager().addEdit(edit);
            edit.redo();
        }
    }

}
