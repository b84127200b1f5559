/*
 * Edits the values of selected plain properties by swapping in one of three editors, chosen by the
 * first property's type. A vector property gets the vector editor, a number property holding a
 * WzString gets the string editor, and any other non-null number value gets the number editor.
 * Only nodes of exactly the first property's class join content, and one shared reset button sits
 * under whichever editor is shown. The string editor runs in a null layout and is placed by
 * resizeStringEditor, which the component listener calls again on every resize.
 */
package editor.views;

import editor.components.WzNumberEditComponent;
import editor.components.WzStringEditComponent;
import editor.components.WzVectorEditComponent;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import maple.provider.wz.WzString;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzVectorProperty;

public class WzPropertyEditPanel
        extends JPanel
        implements ActionListener, ComponentListener
{
    private static WzPropertyEditPanel instance;
    private List<WzObjectTreeNode> content = new ArrayList<>();
    private JButton resetButton;
    private JPanel resetButtonPanel;
    private WzNumberEditComponent numberEditor;
    private WzVectorEditComponent vectorEditor;
    private WzStringEditComponent stringEditor;
    private LayoutManager defaultLayout;
    
    public static WzPropertyEditPanel getInstance() {
        if (instance == null) {
            instance = new WzPropertyEditPanel();
        }
        return instance;
    }
    
    protected WzPropertyEditPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        resetButton = new JButton("Reset");
        // Delegates to the editor returned by the first node in content, which is cast to a
        // property tree node.
        resetButton.addActionListener((e) -> {
            if (!content.isEmpty()) {
                ((WzPropertyTreeNode) content.get(0)).getEditor().resetValue();
            }
        });
        resetButtonPanel = new JPanel();
        resetButtonPanel.add(resetButton);
        numberEditor = new WzNumberEditComponent("Value : ");
        numberEditor.setPreferredSize(new Dimension(200, 23));
        // Setting the maximum equal to the preferred size keeps BoxLayout from stretching the
        // number editor beyond 200 by 23.
        numberEditor.setMaximumSize(numberEditor.getPreferredSize());
        vectorEditor = new WzVectorEditComponent("Value : ");
        stringEditor = new WzStringEditComponent(null, true);
        // Remembers the BoxLayout set above, so it can be restored after the string editor has
        // switched the panel to a null layout.
        defaultLayout = getLayout();
        addComponentListener(this);
    }

    public void setContent(List<WzObjectTreeNode> selectedNodes) {
        if (selectedNodes.isEmpty()) {
            return;
        }
        WzProperty firstProp = (WzProperty) selectedNodes.get(0).getUserObject();
        content.clear();
        selectedNodes.forEach((t) -> {
            // Uses exact class equality, so subclasses of the first property's class are left out;
            // the first node always qualifies.
            if (t.getUserObject().getClass().equals(firstProp.getClass())) {
                content.add(t);
            }
        });
        removeAll();
        if (firstProp instanceof WzVectorProperty) {
            setLayout(defaultLayout);
            vectorEditor.setContent(content);
            add(vectorEditor);
            add(resetButtonPanel);
        } else if (firstProp instanceof WzNumberProperty) {
            Object value = ((WzNumberProperty) firstProp).getValue();
            if (value instanceof WzString) {
                // A null layout is used because resizeStringEditor places both children by hand.
                setLayout(null);
                stringEditor.setContent(content);
                add(stringEditor);
                add(resetButtonPanel);
                resizeStringEditor();
            } else if (value != null) {
                setLayout(defaultLayout);
                numberEditor.setContent(content);
                add(numberEditor);
                add(resetButtonPanel);
            }
        }
        resetButton.setText(content.size() == 1 ? "Reset" : "Reset (" + content.size() + ")");
    }

    /**
     * Acts only while the string editor has a parent. The editor fills the parent's width and all
     * but its bottom 30 pixels, and the reset panel takes that 30-pixel strip. A 400 by 300 parent
     * gives the editor 400 by 270 at the top and the button panel 400 by 30 at y 270. The sizes
     * come from the parent, not from this panel.
     */
    public void resizeStringEditor() {
        if (stringEditor.getParent() != null) {
            JPanel parent = (JPanel) getParent();
            if (parent != null) {
                stringEditor.setBounds(new Rectangle(0, 0, parent.getWidth(), parent.getHeight() - 30));
                resetButtonPanel.setBounds(0, stringEditor.getHeight(), parent.getWidth(), 30);
            }
        }
    }

    public WzNumberEditComponent getNumberEditor() {
        return numberEditor;
    }
    
    public WzVectorEditComponent getVectorEditor() {
        return vectorEditor;
    }

    public WzStringEditComponent getStringEditor() {
        return stringEditor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    /**
     * Keeps the string editor's hand-set bounds in step with every resize, since its null layout
     * does not lay itself out.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        resizeStringEditor();
    }

    @Override
    public void componentMoved(ComponentEvent e) {

    }

    @Override
    public void componentShown(ComponentEvent e) {

    }

    @Override
    public void componentHidden(ComponentEvent e) {

    }
}
