/*
 * Shows the WZ files, directories, images and properties as a tree in a scroll pane and drives the
 * edit panels from it. Expanding or selecting an image that is neither loading nor loaded hands it
 * to FileLoader.priorityLoad, and selecting a sound property loads its data through the parent
 * image's file reader. The first selected node decides which singleton edit panel fills the shared
 * editPane, and every selected node is passed to that panel. Right clicks open a popup menu built
 * from the current selection. Drag and drop, copy and paste go through TreeTransferHandler, and
 * WzTreeCellRenderer picks each row's icon and text color.
 */
package editor;

import editor.actions.ChangeSortOrderAction;
import editor.actions.MoveNodesAction;
import editor.actions.ToggleHighlightAction;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;
import editor.views.WzCanvasEditPanel;
import editor.views.WzFileInfoPanel;
import editor.views.WzPropertyEditPanel;
import editor.views.WzUOLEditPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzString;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSoundProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;
import maple.provider.wz.property.WzVectorProperty;

import provider.FileLoader;

/**
 * Registers itself on its own tree as both the expansion listener and the selection listener, so
 * one instance serves a single tree.
 */
public class WzNodeTreeView extends JScrollPane implements TreeWillExpandListener, TreeSelectionListener {
    /**
     * Text color for a node that is both dirty and highlighted.
     */
    private static final Color PURPLE = new Color(0x800080);
    /**
     * Panel supplied by the caller; valueChanged empties it and adds the edit panel for the
     * current selection.
     */
    private final JPanel editPane;
    private final TreePopupMenu popupMenu;
    private final JTree tree;
    /**
     * Public model shared with the rest of the editor; its root is an empty placeholder node,
     * which stays hidden because setRootVisible(false) is set below.
     */
    public final DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode());

    public WzNodeTreeView(JPanel editPane) {
        // The tree has to be created inside the super call, so the field is read back from the
        // viewport on the next statement.
        super(new JTree(), VERTICAL_SCROLLBAR_ALWAYS, HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.editPane = editPane;
        tree = (JTree) getViewport().getView();

        tree.setCellRenderer(new WzTreeCellRenderer());

        tree.addTreeWillExpandListener(this);
        tree.addTreeSelectionListener(this);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Allows several unrelated nodes to be selected; valueChanged and the edit panels then
        // receive all of them.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setModel(model);
        tree.addMouseListener(new TreePopupListener());

        // Keyboard shortcuts for the selected nodes
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK), "moveNodesUp");
        tree.getActionMap().put("moveNodesUp", new MoveNodesAction(true));
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK), "moveNodesDown");
        tree.getActionMap().put("moveNodesDown", new MoveNodesAction(false));
        // Plain R with no modifier, active only while the tree has focus.
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "changeSortOrder");
        tree.getActionMap().put("changeSortOrder", new ChangeSortOrderAction());
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK), "toggleHighlight");
        tree.getActionMap().put("toggleHighlight", new ToggleHighlightAction());

        // Drag and drop
        tree.setDragEnabled(true);
        // With ON, a drop targets the row under the cursor rather than a gap between rows, which
        // is what getTarget reads back as the target node.
        tree.setDropMode(DropMode.ON);
        tree.setTransferHandler(new TreeTransferHandler(tree));

        popupMenu = new TreePopupMenu();
        // While the UOL editor is in picker mode, a single-path selection is handed to pickValue
        // and the tree selection stays unchanged. Only setSelectionPath is overridden, so the
        // other selection methods still select normally.
        tree.setSelectionModel(new DefaultTreeSelectionModel() {
            @Override
            public void setSelectionPath(TreePath path) {
                if (WzUOLEditPanel.getInstance().getUOLEditor().isPickerMode) {
                    WzUOLEditPanel.getInstance().getUOLEditor().pickValue(path);
                } else {
                    super.setSelectionPath(path);
                }
            }
        });
    }

    @Override
    public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
        final DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();

        if (thisNode instanceof WzImageTreeNode) {
            final WzImageTreeNode thisImgNode = (WzImageTreeNode) thisNode;
            WzImage img = (WzImage) thisImgNode.getUserObject();

            if (!img.isLoading() && !img.isLoaded()) {
                FileLoader.priorityLoad(thisImgNode);
            }
        }
    }

    public JTree getTree() {
        return tree;
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {

    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null || paths.length == 0) return;

        List<WzObjectTreeNode> nodes = new ArrayList<>(paths.length);
        for (TreePath cur : paths) {
            nodes.add((WzObjectTreeNode) cur.getLastPathComponent());
        }
        WzObjectTreeNode firstNode = nodes.get(0); // select the first node to populate the edit panel

        if (firstNode instanceof WzImageTreeNode) { // if we selected an image node
            WzImageTreeNode thisImgNode = (WzImageTreeNode) firstNode;
            WzImage img = (WzImage) thisImgNode.getUserObject();

            // Selecting an unloaded image starts the same load as expanding it, when imgPreview
            // is on.
            if (!img.isLoading() && !img.isLoaded() && Config.getBoolean("imgPreview", true)) {
                FileLoader.priorityLoad(thisImgNode);
            }
        } else if (firstNode.getUserObject() instanceof WzSoundProperty) {
            WzSoundProperty soundProp = (WzSoundProperty) firstNode.getUserObject();
            if (!soundProp.isLoaded()) {
                // Sound data is read through the file of the enclosing image. If loading fails, an
                // error is shown and the panel switch below still runs.
                WzImage parentImage = WzUtil.getParentImage(soundProp);

                try {
                    soundProp.load(parentImage.getWzFile(), parentImage.getWzFile().getReader());
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Editor.showError("Could not load the sound.");
                }
            }
        }

        // Canvas, number, vector and UOL properties each get a panel. Any other property, such as
        // a sound or sub-property, leaves editPane empty after removeAll. Directory and image
        // nodes that are not properties leave editPane untouched.
        if (firstNode instanceof WzPropertyTreeNode) { // if the user selected a property
            WzProperty prop = (WzProperty) firstNode.getUserObject();

            editPane.removeAll();
            if (prop instanceof WzCanvasProperty) {
                WzCanvasEditPanel.getInstance().setContent(nodes);
                editPane.add(WzCanvasEditPanel.getInstance());
            } else if (prop instanceof WzNumberProperty || prop instanceof WzVectorProperty) {
                WzPropertyEditPanel.getInstance().setContent(nodes);
                editPane.add(WzPropertyEditPanel.getInstance());
                WzPropertyEditPanel.getInstance().resizeStringEditor();
            } else if (prop instanceof WzUOLProperty) {
                WzUOLEditPanel.getInstance().setContent(nodes);
                editPane.add(WzUOLEditPanel.getInstance());
            }

            // Children were swapped, so layout and painting have to be requested for the new panel
            // to appear.
            editPane.revalidate();
            editPane.repaint();
        } else if (firstNode instanceof WzFileTreeNode) {
            editPane.removeAll();
            WzFileInfoPanel.getInstance().setContent(nodes);
            editPane.add(WzFileInfoPanel.getInstance());
            editPane.revalidate();
            editPane.repaint();
        }
    }

    private class TreePopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            // In picker mode a mouse press only cancels picking and restores the cursor. No popup
            // is shown for that press.
            if (WzUOLEditPanel.getInstance().getUOLEditor().isPickerMode) {
                WzUOLEditPanel.getInstance().getUOLEditor().isPickerMode = false;
                Editor.getTree().setCursor(Cursor.getDefaultCursor());
            } else {
                showPopupMenu(e);
            }
        }

        /**
         * Press and release are both checked because platforms differ in which of them is the
         * popup trigger.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            showPopupMenu(e);
        }

        private void showPopupMenu(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // The menu acts on the current selection, not on the clicked row. With nothing
                // selected it gets an empty list.
                TreePath[] paths = tree.getSelectionPaths();
                List<DefaultMutableTreeNode> selectedNodes = new ArrayList<>();

                if (paths != null) {
                    for (TreePath path : paths) {
                        selectedNodes.add((DefaultMutableTreeNode) path.getLastPathComponent());
                    }
                }

                popupMenu.setContent(selectedNodes);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Copies or moves the selected nodes onto a drop target or, for a paste, onto the selected
     * node. Files and directories take directories and images; images and sub-properties take
     * properties.
     */
    public static class TreeTransferHandler extends TransferHandler {
        /**
         * JVM-local flavor, so a transfer carries the node list object itself within this JVM, and
         * exportDone can read the same nodes back.
         */
        private static final DataFlavor NODES_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "WZ tree nodes");
        private final JTree tree;

        public TreeTransferHandler(JTree tree) {
            this.tree = tree;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Only nodes holding a WzProperty are offered, so file nodes never travel. If none
            // qualify, null is returned and nothing is exported.
            TreePath[] paths = tree.getSelectionPaths();
            if (paths == null) {
                return null;
            }
            List<WzObjectTreeNode> nodes = new ArrayList<>();
            for (TreePath path : paths) {
                if (path.getLastPathComponent() instanceof WzObjectTreeNode && ((WzObjectTreeNode) path.getLastPathComponent()).getUserObject() instanceof WzProperty) {
                    nodes.add((WzObjectTreeNode) path.getLastPathComponent());
                }
            }
            return nodes.isEmpty() ? null : new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] {NODES_FLAVOR};
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return NODES_FLAVOR.equals(flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) {
                    // Returns the same list whatever flavor is asked for.
                    return nodes;
                }
            };
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (!support.isDataFlavorSupported(NODES_FLAVOR)) {
                return false;
            }
            WzObjectTreeNode target = getTarget(support);
            if (target == null || !(target instanceof WzFileTreeNode || target.getUserObject() instanceof WzSubProperty)) {
                return false;
            }
            boolean takesFiles = target instanceof WzFileTreeNode || target.getUserObject() instanceof WzDirectory;
            for (WzObjectTreeNode node : getNodes(support.getTransferable())) {
                boolean isFile = node.getUserObject() instanceof WzDirectory || node.getUserObject() instanceof WzImage;
                // A node can't go into itself or below itself.
                if (isFile != takesFiles || target.isNodeAncestor(node)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                // A refused drop fails silently; only a refused paste shows an error.
                if (!support.isDrop()) {
                    Editor.showError("Can't paste these nodes here.");
                }
                return false;
            }
            WzObjectTreeNode target = getTarget(support);
            WzRandomAccessFile file = (WzRandomAccessFile) Util.getWzFileTreeNode(target).getUserObject();
            // A file node stands for its root directory, so new children are added there.
            WzSubProperty targetObj = target instanceof WzFileTreeNode ? file.getRootDirectory() : (WzSubProperty) target.getUserObject();
            // One dialog instance serves every node in this import.
            OverwriteDialog overwriteDialog = new OverwriteDialog("Overwrite?");
            try {
                // An image still waiting for its load is loaded first, so that saving it keeps its
                // own properties.
                if (target instanceof WzImageTreeNode && !targetObj.isLoaded()) {
                    // Loads under the file's monitor, the same lock copy holds around a full image
                    // load.
                    synchronized (file) {
                        ((WzImageTreeNode) target).load((WzObjectTreeNode) target.getParent(), file, file.getReader(), true, FileLoader.sorterCache.get());
                    }
                }
                for (WzObjectTreeNode node : getNodes(support.getTransferable())) {
                    // The copy is made before the name check. A null result from
                    // removeExistingPropertyIfExists skips this node and leaves the target as it
                    // was for that name.
                    WzProperty copy = copy((WzProperty) node.getUserObject(), file, targetObj);
                    if (Util.removeExistingPropertyIfExists(target, copy.getName(), false, overwriteDialog) == null) {
                        continue;
                    }
                    WzUtil.setObjectBranchNew(copy);
                    targetObj.addProperty(copy);
                    // The new tree branch mirrors the property just added to targetObj, so model
                    // and tree stay in step.
                    target.add(Util.buildNodes(target, copy, FileLoader.sorterCache.get()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                Editor.showError("Couldn't load the nodes to copy.");
                return false;
            } finally {
                target.sortChildren();
                Editor.getTreeModel().nodeStructureChanged(target);
            }
            return true;
        }

        /**
         * Removes the moved nodes from their old parents once the drop is done.
         */
        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // Copies leave their sources in place; only a move removes them.
            if (action != MOVE) {
                return;
            }
            for (WzObjectTreeNode node : getNodes(data)) {
                WzObjectTreeNode parentNode = (WzObjectTreeNode) node.getParent();
                // A node directly under a file node belongs to that file's root directory, so it
                // is removed from there.
                WzSubProperty parentObj = parentNode instanceof WzFileTreeNode
                        ? ((WzRandomAccessFile) parentNode.getUserObject()).getRootDirectory()
                        : (WzSubProperty) parentNode.getUserObject();
                // The property is removed from its parent object and its node from the tree, then
                // the tree is told that the parent changed.
                parentObj.removeProperty((WzProperty) node.getUserObject());
                parentNode.remove(node);
                Editor.getTreeModel().nodeStructureChanged(parentNode);
            }
        }

        private WzObjectTreeNode getTarget(TransferSupport support) {
            // A drop uses the row under the cursor, and a paste uses the first selected path. A
            // missing path or a node that is not a WZ object gives null, which canImport rejects.
            TreePath path = support.isDrop() ? ((JTree.DropLocation) support.getDropLocation()).getPath() : tree.getSelectionPath();
            return path != null && path.getLastPathComponent() instanceof WzObjectTreeNode ? (WzObjectTreeNode) path.getLastPathComponent() : null;
        }

        @SuppressWarnings("unchecked")
        private static List<WzObjectTreeNode> getNodes(Transferable data) {
            try {
                return (List<WzObjectTreeNode>) data.getTransferData(NODES_FLAVOR);
            } catch (UnsupportedFlavorException | IOException e) {
                return Collections.emptyList();
            }
        }

        /**
         * Directories, images and sub-properties are rebuilt with copies of their current contents,
         * other properties are deep copies; an image is fully loaded first and then belongs to the
         * target's file.
         */
        private static WzProperty copy(WzProperty source, WzRandomAccessFile file, WzObject parent) throws IOException {
            WzSubProperty ret;
            if (source instanceof WzDirectory) {
                ret = WzDirectory.create(source.getName(), parent);
            } else if (source instanceof WzImage) {
                WzImage img = (WzImage) source;
                synchronized (img.getWzFile()) {
                    WzUtil.fullyLoadImage(img);
                }
                ret = WzImage.create(file, source.getName(), parent);
            } else if (source instanceof WzSubProperty && !(source instanceof WzCanvasProperty)) {
                ret = WzSubProperty.create(source.getName(), parent);
            } else {
                WzProperty copy = source.deepCopy();
                copy.setParent(parent);
                return copy;
            }
            for (WzProperty cur : ((WzSubProperty) source).getProperties()) {
                ret.addProperty(copy(cur, file, ret));
            }
            return ret;
        }
    }

    public static class WzTreeCellRenderer extends DefaultTreeCellRenderer {
        /**
         * Static fields, reassigned by each renderer constructed.
         */
        private static ImageIcon shortIcon;
        private static ImageIcon intIcon;
        private static ImageIcon longIcon;
        private static ImageIcon floatIcon;
        private static ImageIcon doubleIcon;
        private static ImageIcon stringIcon;
        private static ImageIcon unicodeIcon;
        private static ImageIcon nullPropIcon;
        private static ImageIcon vectorIcon;
        private static ImageIcon canvasIcon;
        private static ImageIcon linkIcon;
        private static ImageIcon soundIcon;

        /**
         * Each icon is scaled to 16×16 except canvasIcon, which is used at its stored size. A
         * missing or unreadable resource exits the editor.
         */
        public WzTreeCellRenderer() {
            try {
                shortIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/short.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                intIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/int.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                longIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/long.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                floatIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/float.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                doubleIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/double.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                stringIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/string.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                unicodeIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/unicode.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                nullPropIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/null.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                vectorIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/vector.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                canvasIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/canvas.png")));
                linkIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/link.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
                soundIcon = new ImageIcon(ImageIO.read(getClass().getResourceAsStream("/sound.png")).getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            } catch (Exception e) {
                e.printStackTrace();
                Editor.exit("Failed to load icons for tree view.");
            }
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel, boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {
            // The superclass sets the text, the selection colors, the default icon and the
            // foreground first. The code below only overrides those, so colors from one row don't
            // carry into the next.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            if (value instanceof WzPropertyTreeNode) {
                if (node.getUserObject() instanceof WzNumberProperty) {
                    WzNumberProperty prop = (WzNumberProperty) node.getUserObject();

                    // Strings get one of two icons depending on their unicode flag. Number values
                    // of any type not listed keep the default icon.
                    if (prop.getValue() instanceof WzString) {
                        WzString wzString = (WzString) prop.getValue();
                        setIcon(wzString.unicode ? unicodeIcon : stringIcon);
                    } else if (prop.getValue() instanceof Short) {
                        setIcon(shortIcon);
                    } else if (prop.getValue() instanceof Integer) {
                        setIcon(intIcon);
                    } else if (prop.getValue() instanceof Long) {
                        setIcon(longIcon);
                    } else if (prop.getValue() instanceof Float) {
                        setIcon(floatIcon);
                    } else if (prop.getValue() instanceof Double) {
                        setIcon(doubleIcon);
                    } else if (prop.getValue() == null) {
                        setIcon(nullPropIcon);
                    }
                } else if (node.getUserObject() instanceof WzVectorProperty) {
                    setIcon(vectorIcon);
                } else if (node.getUserObject() instanceof WzCanvasProperty) {
                    setIcon(canvasIcon);
                } else if (node.getUserObject() instanceof WzUOLProperty) {
                    setIcon(linkIcon);
                } else if (node.getUserObject() instanceof WzSoundProperty) {
                    setIcon(soundIcon);
                }
            }

            WzObject obj;
            if (node instanceof WzFileTreeNode) {
                // A file node is colored from the dirty state of its root directory.
                obj = ((WzRandomAccessFile) node.getUserObject()).getRootDirectory();
            } else if (node instanceof WzObjectTreeNode) {
                obj = (WzObject) node.getUserObject();
            } else { // not a WZ object node
                return this;
            }

            if (obj != null && node instanceof WzObjectTreeNode) {
                WzObjectTreeNode objectNode = (WzObjectTreeNode) node;

                // Precedence: dirty and highlighted gives purple, dirty gives red, highlighted
                // gives blue. An unloaded image then overrides these with cyan when highlighted,
                // otherwise gray. For example, a dirty, highlighted, unloaded image ends up cyan.
                if (obj.isDirty()) {
                    setForeground(objectNode.isHighlighted() ? PURPLE : Color.RED);
                } else if (objectNode.isHighlighted()) {
                    setForeground(Color.BLUE);
                }

                if (obj instanceof WzImage) {
                    if (!((WzImage) obj).isLoaded()) {
                        setForeground(objectNode.isHighlighted() ? Color.CYAN : Color.GRAY);
                    }
                } else if (obj instanceof WzSoundProperty && !obj.isLoaded()) {
                    setForeground(Color.GRAY);
                }
            }

            return this;
        }
    }
}
