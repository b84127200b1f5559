/*
 * Stacks its children in one column of equal rows, and sizes each newly added child to the panel's
 * current size at once, before the next layout.
 */
package editor;

import java.awt.GridLayout;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JPanel;

public class WzPreviewPanel extends JPanel implements ContainerListener {

    public WzPreviewPanel() {
        super(new GridLayout(0, 1));
        this.addContainerListener(this);
    }

    @Override
    public void componentAdded(ContainerEvent e) {
        e.getChild().setSize(getSize());
    }

    @Override
    public void componentRemoved(ContainerEvent e) {}
}
