/*
 * Base class for editor menu items, whose constructor wires each click to the subclass's action
 * and sets an optional tooltip.
 */
package editor.tools;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

public abstract class EditorMenuItem extends JMenuItem {

	protected EditorMenuItem(String name) {
		this(name, null);
	}

	protected EditorMenuItem(String name, String tooltip) {
		super(name);
		if (tooltip != null) {
			setToolTipText(tooltip);
		}
		addActionListener(e -> action(e));
	}

	public abstract void action(ActionEvent e);
}
