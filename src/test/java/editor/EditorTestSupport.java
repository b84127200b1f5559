package editor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import editor.nodes.DummyLoadingNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import maple.provider.wz.MapleRegion;
import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzHeader;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzKeys;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzString;
import maple.provider.wz.WzWriter;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzSubProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import provider.FileLoader;

/**
 * Starts the editor once for the whole test run, as its main does, under the display the tests
 * run on, and drives it as a user would: menus, keys, dialogs and file choosers.
 */
public abstract class EditorTestSupport {
	public static final WzKeys GLOBAL = WzKeys.getDefault(MapleRegion.GLOBAL);
	/** The custom key the keys.txt of the test run holds; Mark for re-encryption looks it up. */
	public static final String MORWEN_KEY = "Morwen,00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF,1A2B3C4D";
	private static boolean started;
	private static Robot robot;

	@TempDir
	protected File dir;

	@BeforeAll
	public static synchronized void startEditor() throws Exception {
		if (started) {
			return;
		}
		started = true;
		new File("config.props").delete();
		Files.writeString(new File("keys.txt").toPath(), MORWEN_KEY + "\n");
		Editor.main(new String[0]);
		robot = new Robot();
		robot.setAutoDelay(20);
		waitFor(() -> Editor.getEditorFrame().isShowing());
	}

	@AfterEach
	public void unloadAll() {
		closeDialogs();
		menu("File", "Unload all");
		edt(() -> Config.load());
	}

	/* ---- the event thread ---- */

	public static <T> T edt(Callable<T> call) {
		AtomicReference<T> ret = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					ret.set(call.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return ret.get();
	}

	public static void edt(Runnable run) {
		edt(() -> {
			run.run();
			return null;
		});
	}

	/** Starts something that may open a modal dialog, without waiting for it. */
	public static void later(Runnable run) {
		EventQueue.invokeLater(run);
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting; open dialogs: " + edt(() -> java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing)
						.map(w -> w instanceof JDialog ? ((JDialog) w).getTitle() + " " + java.util.Optional.ofNullable(find((Container) w, JOptionPane.class, p -> true)).map(JOptionPane::getMessage).orElse("") : "").toList()));
			}
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/* ---- WZ files, written by the project's own writer as WzRandomAccessFile.writeToWzFile does ---- */

	public File writeWz(String name, WzKeys keys, Consumer<WzDirectory> contents) {
		try {
			File file = new File(dir, name);
			WzDirectory root = WzDirectory.create(name, null);
			contents.accept(root);
			File empty = File.createTempFile("empty", ".wz", dir);
			WzRandomAccessFile input = new WzRandomAccessFile(empty, "r", new WzReader(keys), null);
			setField(WzRandomAccessFile.class, input, "rootDirectory", root);
			WzWriter writer = new WzWriter(keys);
			writer.setHeader(new WzHeader());
			writer.getHeader().setVersion(83);
			try (WzRandomAccessFile out = new WzRandomAccessFile(file, "rw", null, writer)) {
				out.writeToWzFile(input);
			}
			return file;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a private field, for data the writer only makes from files it reads. */
	public static void setField(Class<?> type, Object target, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static WzImage image(WzDirectory parent, String name) {
		WzImage img = WzImage.create(null, name, parent);
		img.setIsNew(true);
		parent.addProperty(img);
		return img;
	}

	public static WzSubProperty sub(WzSubProperty parent, String name) {
		WzSubProperty sub = WzSubProperty.create(name, parent);
		parent.addProperty(sub);
		return sub;
	}

	public static void num(WzSubProperty parent, String name, Object value) {
		parent.addProperty(new WzNumberProperty(name, parent, value));
	}

	/** A String.wz with every image the loader asks for; Mob.img names mob 100100. */
	public File stringWz(Consumer<WzDirectory> more) {
		return writeWz("String.wz", GLOBAL, root -> {
			for (String name : new String[] {"Cash", "Consume", "Eqp", "Etc", "Ins", "Map", "Mob", "Npc", "Pet", "Skill"}) {
				image(root, name + ".img");
			}
			sub((WzSubProperty) root.getProperty("Eqp.img"), "Eqp");
			sub((WzSubProperty) root.getProperty("Etc.img"), "Etc");
			num(sub((WzSubProperty) root.getProperty("Mob.img"), "100100"), "name", new WzString("Snail", false));
			more.accept(root);
		});
	}

	/** Opens a String.wz and waits for its names to be read. */
	public static WzFileTreeNode openStrings(File file) {
		WzFileTreeNode ret = open(file, GLOBAL);
		waitFor(() -> ret.getStringCache() != null && ret.getStringCache().getMobNameNode(100100) != null);
		return ret;
	}

	/* ---- the tree ---- */

	public static WzFileTreeNode open(File file, WzKeys keys) {
		FileLoader.loadFile(file, keys);
		return fileNode(file);
	}

	/** The file node once its structure is in the tree. */
	public static WzFileTreeNode fileNode(File file) {
		AtomicReference<WzFileTreeNode> ret = new AtomicReference<>();
		waitFor(() -> {
			for (TreeNode cur : Collections.list(((DefaultMutableTreeNode) Editor.getTreeModel().getRoot()).children())) {
				WzRandomAccessFile wzFile = (WzRandomAccessFile) ((WzFileTreeNode) cur).getUserObject();
				if (wzFile.getFile().equals(file) && wzFile.getLoadingStatus().text == null && cur.getChildCount() > 0) {
					ret.set((WzFileTreeNode) cur);
					return true;
				}
			}
			return false;
		});
		return ret.get();
	}

	public static WzObjectTreeNode node(WzObjectTreeNode start, String path) {
		WzObjectTreeNode ret = edt(() -> Util.findRelativeNode(start, path));
		assertNotNull(ret, path);
		return ret;
	}

	/** Loads an image through its tree node, as expanding it does. */
	public static WzImageTreeNode loaded(WzObjectTreeNode start, String path) {
		WzImageTreeNode imgNode = (WzImageTreeNode) node(start, path);
		FileLoader.priorityLoad(imgNode);
		waitFor(() -> ((WzImage) imgNode.getUserObject()).isLoaded() && (imgNode.getChildCount() == 0 || !(imgNode.getChildAt(0) instanceof DummyLoadingNode)));
		// The loader tells the tree a moment later, which drops a selection below the image.
		sleep(150);
		edt(() -> {});
		return imgNode;
	}

	public static void select(TreeNode... nodes) {
		edt(() -> {
			TreePath[] paths = new TreePath[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				paths[i] = new TreePath(((DefaultMutableTreeNode) nodes[i]).getPath());
			}
			Editor.getTree().setSelectionPaths(paths);
			Editor.getTree().requestFocusInWindow();
		});
	}

	/* ---- keys, menus and dialogs ---- */

	/** A real key press on the focused tree, modifiers held. */
	public static void key(int keyCode, int... modifiers) {
		keyIn(Editor.getTree(), keyCode, modifiers);
	}

	/** A real key press on the given component, focused first, modifiers held. */
	public static void keyIn(javax.swing.JComponent target, int keyCode, int... modifiers) {
		edt(() -> {
			Editor.getEditorFrame().toFront();
			target.requestFocusInWindow();
		});
		long end = System.currentTimeMillis() + 2000;
		while (!edt(() -> target.isFocusOwner()) && System.currentTimeMillis() < end) {
			sleep(50);
		}
		if (!edt(() -> target.isFocusOwner())) {
			// With no window manager a closed dialog leaves no window active: a click on the
			// empty end of the menu bar activates the editor again.
			java.awt.Point p = edt(() -> {
				JMenuBar bar = Editor.getEditorFrame().getJMenuBar();
				java.awt.Point ret = new java.awt.Point(bar.getWidth() - 5, bar.getHeight() / 2);
				SwingUtilities.convertPointToScreen(ret, bar);
				return ret;
			});
			robot.mouseMove(p.x, p.y);
			robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
			edt(() -> target.requestFocusInWindow());
		}
		waitFor(() -> target.isFocusOwner());
		// Without a window manager the display gives the keys to the window under the pointer.
		java.awt.Point inTarget = edt(() -> {
			java.awt.Rectangle visible = target.getVisibleRect();
			java.awt.Point ret = new java.awt.Point(visible.x + visible.width / 2, visible.y + visible.height / 2);
			SwingUtilities.convertPointToScreen(ret, target);
			return ret;
		});
		robot.mouseMove(inTarget.x, inTarget.y);
		for (int modifier : modifiers) {
			robot.keyPress(modifier);
		}
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
		for (int modifier : modifiers) {
			robot.keyRelease(modifier);
		}
		// The keys come back from the display server in their own time.
		robot.waitForIdle();
		sleep(150);
		edt(() -> {});
	}

	/** Drags one tree node onto another with the mouse. */
	public static void drag(TreeNode from, TreeNode to) {
		java.awt.Point[] points = edt(() -> {
			java.awt.Point[] ret = new java.awt.Point[2];
			TreeNode[] nodes = {from, to};
			for (int i = 0; i < 2; i++) {
				TreePath path = new TreePath(((DefaultMutableTreeNode) nodes[i]).getPath());
				Editor.getTree().scrollPathToVisible(path);
				java.awt.Rectangle r = Editor.getTree().getPathBounds(path);
				ret[i] = new java.awt.Point(r.x + 10, r.y + r.height / 2);
				SwingUtilities.convertPointToScreen(ret[i], Editor.getTree());
			}
			return ret;
		});
		robot.mouseMove(points[0].x, points[0].y);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(points[0].x + (points[1].x - points[0].x) * i / 20, points[0].y + (points[1].y - points[0].y) * i / 20);
		}
		sleep(200);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/** Clicks a menu bar item such as ("Tools", "Import", "XML"), with the given modifiers held. */
	public static void menu(int modifiers, String... path) {
		JMenuItem item = edt(() -> {
			Component cur = Editor.getEditorFrame().getJMenuBar();
			for (String name : path) {
				Component[] children = cur instanceof JMenu ? ((JMenu) cur).getMenuComponents() : ((Container) cur).getComponents();
				cur = null;
				for (Component child : children) {
					if (child instanceof JMenuItem && name.equals(((JMenuItem) child).getText())) {
						cur = child;
					}
				}
				assertNotNull(cur, name);
			}
			return (JMenuItem) cur;
		});
		click(item, modifiers);
	}

	public static void menu(String... path) {
		menu(0, path);
	}

	/** The popup menu of the selected nodes, as a right click shows it. */
	public static TreePopupMenu popup() {
		return edt(() -> {
			TreePopupMenu popup = new TreePopupMenu();
			List<DefaultMutableTreeNode> nodes = new ArrayList<>();
			for (TreePath path : Editor.getTree().getSelectionPaths()) {
				nodes.add((DefaultMutableTreeNode) path.getLastPathComponent());
			}
			popup.setContent(nodes);
			return popup;
		});
	}

	public static List<String> popupItems() {
		List<String> ret = new ArrayList<>();
		for (Component c : popup().getComponents()) {
			ret.add(((JMenuItem) c).getText());
		}
		return ret;
	}

	/** Clicks a popup item such as ("Export", "XML") for the selected nodes. */
	public static void popup(String... path) {
		Component cur = popup();
		for (String name : path) {
			Component[] children = cur instanceof JMenu ? ((JMenu) cur).getMenuComponents() : ((Container) cur).getComponents();
			cur = null;
			for (Component child : children) {
				if (name.equals(((JMenuItem) child).getText())) {
					cur = child;
				}
			}
			assertNotNull(cur, name);
		}
		click((JMenuItem) cur, 0);
	}

	/** Fires a button's or menu item's listeners as a click with modifiers does, without waiting. */
	public static void click(AbstractButton button, int modifiers) {
		later(() -> {
			ActionEvent e = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand(), modifiers);
			for (ActionListener l : button.getActionListeners()) {
				l.actionPerformed(e);
			}
		});
	}

	/** Waits for a showing dialog that holds a component matching the test. */
	public static <T extends Component> T inDialog(Class<T> type, Predicate<T> test) {
		AtomicReference<T> ret = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					T found = find((Container) w, type, test);
					if (found != null) {
						ret.set(found);
						return true;
					}
				}
			}
			return false;
		});
		return ret.get();
	}

	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the dialog button with this text. */
	public static void answer(String buttonText) {
		AbstractButton button = inDialog(AbstractButton.class, b -> buttonText.equals(b.getText()) && b.isEnabled());
		edt(() -> button.doClick());
	}

	/** Types into the input dialog and presses OK. */
	public static void answerInput(String text) {
		JTextField field = inDialog(JTextField.class, f -> SwingUtilities.getAncestorOfClass(JFileChooser.class, f) == null);
		edt(() -> field.setText(text));
		answer("OK");
	}

	/** Answers the open file chooser with these files and the filter of this name, if given. */
	public static void choose(String filterName, File... files) {
		JFileChooser chooser = inDialog(JFileChooser.class, c -> true);
		edt(() -> {
			if (filterName != null) {
				for (FileFilter f : chooser.getChoosableFileFilters()) {
					if (f.getDescription().equals(filterName)) {
						chooser.setFileFilter(f);
					}
				}
			}
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			}
			chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
	}

	/** Picks a file node in the open WzTreeSelectionModal and presses Select. */
	public static void pick(WzFileTreeNode fileNode) {
		javax.swing.JTree tree = inDialog(javax.swing.JTree.class, t -> true);
		edt(() -> tree.setSelectionPath(new TreePath(fileNode.getPath())));
		answer("Select");
	}

	/** What the action prints on the console. */
	public static String printed(Runnable action) {
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(out, true));
		try {
			action.run();
			return out.toString();
		} finally {
			System.setOut(old);
		}
	}

	/** The text of the message of an open option pane, e.g. an error. */
	public static String message() {
		JOptionPane pane = inDialog(JOptionPane.class, p -> p.getMessage() instanceof String);
		return (String) pane.getMessage();
	}

	/** Closes every dialog left open, such as the save progress. */
	public static void closeDialogs() {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
				}
			}
		});
	}

	/** Saves the selected file over itself and waits for its reload. */
	public static WzFileTreeNode saveSelected(File file) {
		WzFileTreeNode old = edt(() -> Util.getWzFileTreeNode((DefaultMutableTreeNode) Editor.getTree().getLastSelectedPathComponent()));
		menu("File", "Save selected");
		answer("Yes");
		waitFor(() -> old.getParent() == null);
		closeDialogs();
		return fileNode(file);
	}

	public static List<String> names(WzSubProperty prop) {
		List<String> ret = new ArrayList<>();
		prop.getProperties().forEach(p -> ret.add(p.getName()));
		return ret;
	}
}
