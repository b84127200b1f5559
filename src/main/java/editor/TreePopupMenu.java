/*
 * Builds the right-click menu for the editor's tree, with items that depend on what is selected.
 * setContent clears the menu and stores the selection in nodes and its first entry in firstNode.
 * It then adds only the items that fit that first node's kind, dirty state, load status,
 * highlight, sort mode and type. The item handlers, wired once in the constructor, act on the
 * stored selection when clicked, so setContent must run before the menu is shown. Every "New" item
 * shares actionPerformed, which asks for one name and adds a child of the chosen kind under each
 * selected node.
 */
package editor;

import editor.actions.ChangeSortOrderAction;
import editor.actions.RemoveNodeAction;
import editor.actions.SaveAsAction;
import editor.nodes.WzDirectoryTreeNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;
import editor.nodes.WzSubPropertyTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzString;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSoundProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;
import maple.provider.wz.property.WzVectorProperty;

import provider.FileLoader;
import provider.FileSaver;
import provider.XmlImgSaver;

/**
 * One instance is reused: the menu items are built once here and re-added by setContent each time
 * the menu is filled.
 */
@SuppressWarnings("serial")
public class TreePopupMenu extends JPopupMenu implements ActionListener {
	
	/**
	 * Selection set by the latest setContent call; the handlers iterate it, so it must be non-null
	 * when an item fires.
	 */
	List<DefaultMutableTreeNode> nodes;
	/**
	 * setContent picks which items to show from this node alone, and Unload and "Go to String.wz
	 * entry" act only on it; an empty or null list in setContent leaves the previous value in
	 * place.
	 */
	DefaultMutableTreeNode firstNode;
	
	private JMenuItem saveItem = new JMenuItem("Save"), saveAsItem, backgroundLoadItem, cancelLoadItem, unloadItem, resetItem;
	private JMenu addNewPropertyMenu, addNewDirImgMenu;
	private JMenuItem newShortItem, newIntItem, newLongItem, newFloatItem, newDoubleItem, newVectorItem;
	private JMenuItem newSubPropItem, newCanvasItem, newSoundItem, newUOLItem, newStringItem, newUnicodeStringItem;
	private JMenuItem newImgItem, newDirItem;
	private JMenuItem highlightItem, unHighlightItem;
	private JMenu exportMenu;
	private JMenuItem addStringEntryItem, gotoStringEntryItem;
	
	private JMenuItem removeNodeItem, naturalSortItem, fileOrderSortItem;
	
	public TreePopupMenu() {
		// Save ignores the selection and hands the work to FileSaver.saveInPlace.
		saveItem.addActionListener(e -> FileSaver.saveInPlace(false));
		saveAsItem = new JMenuItem("Save as");
		saveAsItem.setAction(SaveAsAction.getInstance());
		backgroundLoadItem = new JMenuItem("Force full load");
		backgroundLoadItem.addActionListener(e -> startBackgroundLoading(nodes));
		cancelLoadItem = new JMenuItem("Cancel loading");
		// Only files still loading in the background are switched to cancelled; files in any other
		// status are left alone, and nodeChanged repaints each switched node.
		cancelLoadItem.addActionListener(e -> nodes.forEach(t -> {
			if (t instanceof WzFileTreeNode) {
				WzRandomAccessFile file = (WzRandomAccessFile) t.getUserObject();
				if (file.getLoadingStatus() == WzRandomAccessFile.WzLoadStatus.LOADING_IN_BACKGROUND) {
					file.setLoadingStatus(WzRandomAccessFile.WzLoadStatus.LOADING_CANCELLED);
					Editor.getTreeModel().nodeChanged(t);
				}
			}
		}));
		unloadItem = new JMenuItem("Unload");
		// Acts on firstNode only, then reloads the whole tree model so the dropped children
		// disappear before asking the JVM to collect garbage.
		unloadItem.addActionListener(e -> {
					((WzFileTreeNode) firstNode).unload();
					Editor.getTreeModel().reload();
					System.gc();});
		resetItem = new JMenuItem("Reset");
		resetItem.addActionListener(e -> {
			// Container nodes have their backing object reset and their node rebuilt from it;
			// plain property leaves are reset through their value editor instead.
			nodes.forEach(t -> {
				if (t instanceof WzSubPropertyTreeNode || t.getUserObject() instanceof WzCanvasProperty ||
					t instanceof WzDirectoryTreeNode || t instanceof WzImageTreeNode) {
					WzSubProperty subProp = (WzSubProperty) t.getUserObject();
					WzObjectTreeNode parent = (WzObjectTreeNode) t.getParent();
					subProp.reset();
					// If reset leaves no property list, the old node stays and is not rebuilt;
					// return only ends this node's pass of forEach.
					if (subProp.getProperties() == null) {
						return;
					}
					// The rebuilt subtree is appended at the end, so sortChildren is needed to
					// restore its position, and nodeStructureChanged redraws the parent's branch.
					parent.remove(t);
					parent.add(Util.buildNodes(parent, subProp, FileLoader.sorterCache.get()));
					parent.sortChildren();
					Editor.getTreeModel().nodeStructureChanged(parent);
				} else if (t instanceof WzPropertyTreeNode) {
					((WzPropertyTreeNode) t).getEditor().resetValue();
				}
			});
		});
		
		removeNodeItem = new JMenuItem(new RemoveNodeAction());
		naturalSortItem = new JMenuItem("Sort by name");
		// Both sort items share ChangeSortOrderAction; setContent shows only the one opposite to
		// the node's current sort mode.
		naturalSortItem.addActionListener(new ChangeSortOrderAction());
		fileOrderSortItem = new JMenuItem("Sort by file order");
		fileOrderSortItem.addActionListener(new ChangeSortOrderAction());
		
		// Two separate "New" submenus exist: this one for property containers and addNewDirImgMenu
		// for directories and files. Every leaf item routes to actionPerformed, which tells them
		// apart by event source.
		addNewPropertyMenu = new JMenu("New");
		
		JMenu newNumberPropMenu = new JMenu("Number");
		newShortItem = new JMenuItem("Short");
		newShortItem.addActionListener(this);
		newNumberPropMenu.add(newShortItem);
		newIntItem = new JMenuItem("Int");
		newIntItem.addActionListener(this);
		newNumberPropMenu.add(newIntItem);
		newLongItem = new JMenuItem("Long");
		newLongItem.addActionListener(this);
		newNumberPropMenu.add(newLongItem);
		newFloatItem = new JMenuItem("Float");
		newFloatItem.addActionListener(this);
		newNumberPropMenu.add(newFloatItem);
		newDoubleItem = new JMenuItem("Double");
		newDoubleItem.addActionListener(this);
		newNumberPropMenu.add(newDoubleItem);
		newVectorItem = new JMenuItem("Vector");
		newVectorItem.addActionListener(this);
		newNumberPropMenu.add(newVectorItem);
		addNewPropertyMenu.add(newNumberPropMenu);
		
		newStringItem = new JMenuItem("String");
		newStringItem.addActionListener(this);
		addNewPropertyMenu.add(newStringItem);
		newUnicodeStringItem = new JMenuItem("Unicode");
		newUnicodeStringItem.addActionListener(this);
		addNewPropertyMenu.add(newUnicodeStringItem);
		
		newSubPropItem = new JMenuItem("Sub-Property");
		newSubPropItem.addActionListener(this);
		addNewPropertyMenu.add(newSubPropItem);
		newCanvasItem = new JMenuItem("Canvas");
		newCanvasItem.addActionListener(this);
		addNewPropertyMenu.add(newCanvasItem);
		newSoundItem = new JMenuItem("Sound");
		newSoundItem.addActionListener(this);
		addNewPropertyMenu.add(newSoundItem);
		newUOLItem = new JMenuItem("UOL");
		newUOLItem.addActionListener(this);
		addNewPropertyMenu.add(newUOLItem);
		
		addNewDirImgMenu = new JMenu("New");
		newImgItem = new JMenuItem("Img");
		newImgItem.addActionListener(this);
		addNewDirImgMenu.add(newImgItem);
		newDirItem = new JMenuItem("Dir");
		newDirItem.addActionListener(this);
		addNewDirImgMenu.add(newDirItem);
		
		highlightItem = new JMenuItem("Highlight");
		// Sets the flag on every selected node, and updateNodeBranch refreshes its display.
		highlightItem.addActionListener(e -> nodes.forEach(t -> {
			((WzObjectTreeNode) t).setHighlighted(true);
			Util.updateNodeBranch(t);
		}));
		unHighlightItem = new JMenuItem("Un-Highlight");
		unHighlightItem.addActionListener(e -> nodes.forEach(t -> {
			((WzObjectTreeNode) t).setHighlighted(false);
			Util.updateNodeBranch(t);
		}));
		
		exportMenu = new JMenu("Export");
		JMenuItem exportXmlItem = new JMenuItem("XML");
		// result is 0 only when "Full" is picked, so choosing "Relative" or closing the dialog
		// (which returns -1) both give a relative export.
		exportXmlItem.addActionListener(e -> {
			String[] options = new String[] {"Full", "Relative"};
			int result = JOptionPane.showOptionDialog(Editor.getEditorFrame(), "Export with full folder structure?", "Export structure", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			new XmlImgSaver(nodes, true, false, result == 0).save();
		});
		exportMenu.add(exportXmlItem);
		// Differs from the XML item only in passing false as the first flag, matching the
		// tooltip's note that canvas and sound data are left out.
		JMenuItem exportServerXmlItem = new JMenuItem("XML (Server)");
		exportServerXmlItem.addActionListener(e -> {
			String[] options = new String[] {"Full", "Relative"};
			int result = JOptionPane.showOptionDialog(Editor.getEditorFrame(), "Export with full folder structure?", "Export structure", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			new XmlImgSaver(nodes, false, false, result == 0).save();
		});
		exportServerXmlItem.setToolTipText("Same as normal XML export, without canvas/sound data.");
		exportMenu.add(exportServerXmlItem);
		// IMG export sets the second flag to true instead, with the first flag false.
		JMenuItem exportImgItem = new JMenuItem("IMG");
		exportImgItem.addActionListener(e -> {
			String[] options = new String[] {"Full", "Relative"};
			int result = JOptionPane.showOptionDialog(Editor.getEditorFrame(), "Export with full folder structure?", "Export structure", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			new XmlImgSaver(nodes, false, true, result == 0).save();
		});
		exportMenu.add(exportImgItem);
		
		addStringEntryItem = new JMenuItem("Create String.wz entry");
		// Skips nodes with no type, with a type that is not named, or that already have a readable
		// name node.
		addStringEntryItem.addActionListener(e -> nodes.forEach(node -> {
			WzObjectTreeNode t = (WzObjectTreeNode) node;
			if (t.getType() == null || !t.getType().isNamed() || t.getReadableNameNode() != null) return;
			WzFileTreeNode fileNode = Util.getWzFileTreeNode(t);
			// The id is the node name with any trailing ".img" removed, case-insensitively;
			// "1002140.img" gives 1002140. A name that is not an integer makes parseInt throw
			// NumberFormatException.
			int id = Integer.parseInt(t.getWzName().toLowerCase().endsWith(".img") ? t.getWzName().substring(0, t.getWzName().length() - 4) : t.getWzName());
			// With no string cache on the file, no entry is created, but the node is still
			// repainted.
			if (fileNode.getStringCache() != null) {
				fileNode.getStringCache().createNewStringNode((WzObject) t.getUserObject(), t.getType(), id);
			}
			Editor.getTreeModel().nodeChanged(t);
		}));
		gotoStringEntryItem = new JMenuItem("Go to String.wz entry");
		// Uses firstNode only, and does nothing when it has no readable name node.
		gotoStringEntryItem.addActionListener(e -> {
			WzObjectTreeNode stringNode = ((WzObjectTreeNode) firstNode).getReadableNameNode();
			if (stringNode != null) Editor.getTree().setSelectionPath(new TreePath(stringNode.getPath()));
		});
	}
	
	/**
	 * removeAll runs first so items from the previous showing don't linger; a null or empty list
	 * leaves the menu empty.
	 */
	public void setContent(List<DefaultMutableTreeNode> nodes) {
		removeAll();
		this.nodes = nodes;
		if (nodes == null || nodes.size() == 0) return;
		WzObjectTreeNode node = (WzObjectTreeNode) nodes.get(0);
		firstNode = node;
		// Directories get the Img/Dir submenu and sub-properties get the property submenu; other
		// objects get neither here.
		if (node.getUserObject() instanceof WzDirectory) {
			add(addNewDirImgMenu);
		} else if (node.getUserObject() instanceof WzSubProperty) {
			add(addNewPropertyMenu);
		}
		if (node instanceof WzFileTreeNode) {
			WzRandomAccessFile file = (WzRandomAccessFile) node.getUserObject();
			// Save and Save as appear only while the file's root directory has unsaved changes.
			if (file.getRootDirectory().isDirty()) {
				add(saveItem);
				add(saveAsItem);
			}
			// "Force full load" is offered when the file is neither loading nor done; Cancel
			// appears only while it is loading. A fully loaded file gets neither item.
			if (file.getLoadingStatus() != WzRandomAccessFile.WzLoadStatus.LOADING_IN_BACKGROUND && file.getLoadingStatus() != WzRandomAccessFile.WzLoadStatus.DONE_LOADING) {
				add(backgroundLoadItem);
			} else if (file.getLoadingStatus() == WzRandomAccessFile.WzLoadStatus.LOADING_IN_BACKGROUND) {
				add(cancelLoadItem);
			}
			add(unloadItem);
			add(addNewDirImgMenu);
		} else if (node.getUserObject() instanceof WzObject) {
			WzObject prop = (WzObject) node.getUserObject();
			if (prop.isDirty()) {
				add(resetItem);
			}
		}
		add(removeNodeItem);
		if (node.isHighlighted()) {
			add(unHighlightItem);
		} else {
			add(highlightItem);
		}
		if (node instanceof WzFileTreeNode || node instanceof WzDirectoryTreeNode || node instanceof WzImageTreeNode) {
			add(exportMenu);
		}
		if (node.getUserObject() instanceof WzSubProperty || node instanceof WzFileTreeNode) {
			// A true sort mode offers the switch to file order; false offers the switch to natural
			// sorting.
			add(node.getSortMode() ? fileOrderSortItem : naturalSortItem);
		}
		if (node.getType() != null && node.getType().isNamed()) {
			// Named types show either a jump to their existing String.wz entry or the item that
			// creates one.
			add(node.getReadableNameNode() != null ? gotoStringEntryItem : addStringEntryItem);
		}
	}
	
	/**
	 * Expects each node to be a WzFileTreeNode backed by a WzRandomAccessFile. For each one, it
	 * collects every image node beneath it and records the start time. It then marks the file as
	 * loading before handing the list to FileLoader, so the next menu offers Cancel.
	 */
	private static void startBackgroundLoading(List<DefaultMutableTreeNode> nodes) {
		for (DefaultMutableTreeNode cur : nodes) {
			WzRandomAccessFile file = (WzRandomAccessFile) cur.getUserObject();
			List<WzImageTreeNode> toLoad = new ArrayList<>();
			Util.getAllImageNodes(cur, toLoad);
			((WzFileTreeNode) cur).setFullLoadStartTime(System.nanoTime());
			file.setLoadingStatus(WzRandomAccessFile.WzLoadStatus.LOADING_IN_BACKGROUND);
			FileLoader.loadInBackground(toLoad);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// One name is used for every selected node; cancelling the dialog or entering an empty
		// name aborts with no change.
		String name = JOptionPane.showInputDialog("Name for the new " + ((nodes.size() == 1) ? ("node :") : (nodes.size() + " nodes : ")));
		if (name == null || name.length() == 0) return;
		// Only new images get ".img" appended, and only when the name lacks it in any case: "Foo"
		// becomes "Foo.img", while "Bar.IMG" is kept as is.
		if (ae.getSource() == newImgItem && (!name.toLowerCase().endsWith(".img"))) {
			name += ".img";
		}
		final String newName = name;
		nodes.forEach(t -> {
			WzObjectTreeNode parentNode = (WzObjectTreeNode) t;
			WzObject parent;
			WzObject newProp;
			WzObjectTreeNode newNode;
			// A file node holds the file itself, so new children are attached to its root
			// directory.
			if (t instanceof WzFileTreeNode) {
				parent = ((WzRandomAccessFile) t.getUserObject()).getRootDirectory();
			} else {
				parent = (WzObject) t.getUserObject();
			}
			// The kind is chosen by comparing the event source with each stored item. The last
			// constructor argument is true only for sub-property, canvas, image and directory
			// nodes.
			if (ae.getSource() == newShortItem) {
				newProp = new WzNumberProperty(newName, parent, (short) 0);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newIntItem) {
				newProp = new WzNumberProperty(newName, parent, 0);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newLongItem) {
				newProp = new WzNumberProperty(newName, parent, 0L);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newFloatItem) {
				newProp = new WzNumberProperty(newName, parent, 0F);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newDoubleItem) {
				newProp = new WzNumberProperty(newName, parent, 0D);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newStringItem) {
				newProp = new WzNumberProperty(newName, parent, new WzString("Default text.", false));
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newUnicodeStringItem) {
				newProp = new WzNumberProperty(newName, parent, new WzString("Default text.", true));
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newVectorItem) {
				newProp = new WzVectorProperty(newName, parent, 0, 0);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newSubPropItem) {
				newProp = WzSubProperty.create(newName, parent);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, true);
			} else if (ae.getSource() == newCanvasItem) {
				newProp = WzCanvasProperty.create(newName, parent);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, true);
			} else if (ae.getSource() == newSoundItem) {
				newProp = WzSoundProperty.create(newName, parent);
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newUOLItem) {
				newProp = new WzUOLProperty(newName, parent, "");
				newNode = new WzPropertyTreeNode(parentNode, (WzProperty) newProp, false);
			} else if (ae.getSource() == newImgItem) {
				// The new image is created against the file found by walking up from this node.
				newProp = WzImage.create((WzRandomAccessFile) Util.getWzFileTreeNode(t).getUserObject(), newName, parent);
				newNode = new WzImageTreeNode(parentNode, (WzImage) newProp, true);
			} else if (ae.getSource() == newDirItem) {
				newProp = WzDirectory.create(newName, parent);
				newNode = new WzDirectoryTreeNode(parentNode, (WzDirectory) newProp, true);
			} else {
				throw new IllegalStateException("Unknown ActionEvent source : " + ae.getSource());
			}
			// Only a sub-property parent has the new object added here through addProperty; for
			// other parents this method adds only the tree node.
			newProp.setIsNew(true);
			if (parent instanceof WzSubProperty) {
				if (newProp instanceof WzProperty) {
					((WzSubProperty) parent).addProperty((WzProperty) newProp);
				} else {
					throw new IllegalStateException("Invalid type of node trying to be added : " + newProp);
				}
			}
			// The new node is appended after the existing children, and nodeStructureChanged
			// redraws this node's branch.
			t.add(newNode);
			Editor.getTreeModel().nodeStructureChanged(t);
		});
	}
}
