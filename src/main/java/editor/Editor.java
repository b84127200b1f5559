/*
 * Program entry point: it loads the config and key file, then builds the main window with a menu,
 * a tree view on the left and a preview panel on the right, and installs a window-wide key hook.
 * The frame, tree view, split pane and undo manager live in static fields, so other classes reach
 * them through static getters. These fields are null until main has built them. SetEditorPanel
 * swaps the right side of the split pane. Closing the window goes through CloseHandler, which
 * looks for unsaved files before stopping the loader.
 */
package editor;

import editor.actions.RenameNodeAction;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.undo.UndoManager;

import maple.provider.wz.WzRandomAccessFile;

import provider.CustomWzKeys;
import provider.FileLoader;

public class Editor extends JPanel{
	private static JFrame frame;
	private static WzNodeTreeView treeView;
	private static JSplitPane splitPane;
	private static UndoManager undoManager;

	public static void main(String[] args) throws Exception {
		Config.load();
		CustomWzKeys.load("keys.txt");
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		UIManager.getDefaults().put("Button.showMnemonics", Boolean.TRUE);
		
		undoManager = new UndoManager() ;

		frame = new JFrame("EggRepacker");
		frame.setSize(1000, 750);
		frame.setLocationRelativeTo(null);
		// The window never closes on its own, so CloseHandler decides whether to stay open.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new CloseHandler());
		
		frame.setJMenuBar(new EditorMenu());
		frame.add(new Editor());

		JPanel editPane = new WzPreviewPanel();

		treeView  = new WzNodeTreeView(editPane);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, editPane);

		// Global key hook for the whole window. Ctrl+Z and Ctrl+Y on key release drive the shared
		// undo manager, and returning true consumes the event. F2 starts a rename on release; its
		// press is consumed, so Edit > Rename's F2 accelerator doesn't start a second one.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher((KeyEvent e) -> {
			if(e.getID() == KeyEvent.KEY_RELEASED && (e.getKeyCode() == KeyEvent.VK_Z || e.getKeyCode() == KeyEvent.VK_Y)){
				if((e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK)) != 0){
					if(e.getKeyCode() == KeyEvent.VK_Z){
						if(getUndoManager().canUndo()) getUndoManager().undo();
					} else {
						if(getUndoManager().canRedo()) getUndoManager().redo();
					}
					return true;
				}
			} else if(e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_F2){
				RenameNodeAction.getInstance().actionPerformed(null);
			} else if(e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F2){
				return true;
			}
			return false;
		});

		frame.add(splitPane);
		frame.setVisible(true);
		// Set after setVisible, because JSplitPane ignores a proportional divider location until
		// the pane has been laid out with a real size.
		splitPane.setDividerLocation(0.25);
	}

	public static JFrame getEditorFrame(){
		return frame;
	}

	public static JTree getTree(){
		return treeView.getTree();
	}
	public static DefaultTreeModel getTreeModel(){
		return treeView.model;
	}

	public static UndoManager getUndoManager(){
		return undoManager;
	}

	/**
	 * Replaces whatever is on the right of the split, which is the preview panel at startup.
	 */
	public static void SetEditorPanel(JPanel panel){
		splitPane.setRightComponent(panel);
	}

	/**
	 * Shows the error first if one is given. A visible frame is only disposed, and System.exit is
	 * called only when the frame is not showing.
	 */
	public static void exit(String error) {
		if (error != null) {
			JOptionPane.showMessageDialog(frame, error, "Error", JOptionPane.ERROR_MESSAGE, UIManager.getIcon("OptionPane.errorIcon"));
		}
		if (frame.isVisible()) {
			frame.dispose();
		} else {
			System.exit(0);
		}
	}
	public static void showError(String error){
		if(error != null) JOptionPane.showMessageDialog(frame, error, "Error", JOptionPane.ERROR_MESSAGE, UIManager.getIcon("OptionPane.errorIcon"));
	}

	/**
	 * Asks before closing while a loaded file has unsaved changes; otherwise stops the loader and
	 * exits.
	 */
	private static class CloseHandler extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			// Every child of the tree root is cast to a WzRandomAccessFile. A file whose root
			// directory is still null counts as having no changes.
			boolean unsaved = Collections.list(((DefaultMutableTreeNode) getTreeModel().getRoot()).children()).stream()
					.map(t -> ((WzRandomAccessFile) ((DefaultMutableTreeNode) t).getUserObject()).getRootDirectory())
					.anyMatch(root -> root != null && root.isDirty());
			// Answering No or dismissing the confirm dialog keeps the window open and skips the
			// loader shutdown.
			if (unsaved && JOptionPane.showConfirmDialog(frame, "There are unsaved changes. Exit anyway?", "Exit",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			FileLoader.shutdown();
			exit(null);
		}
	}
}
