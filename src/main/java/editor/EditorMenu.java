/*
 * Builds the editor's menu bar: File for opening, saving and unloading files, Edit for node
 * actions with keyboard shortcuts, Tools for batch edits, and Info for an About dialog. Most tools
 * walk the current tree selection through ScriptHelper callbacks and change the WZ objects in
 * place. After a structural change they call Util.rebuildNode and then notify the tree model so
 * the view matches the data. Several tools read the Shift modifier of the triggering event to
 * switch between changing data and only highlighting nodes. The nested WzFileFilter and the
 * linkify helper back file choosers and the About dialog.
 */
package editor;

import editor.actions.CopyTreeNodesAction;
import editor.actions.ImportAction;
import editor.actions.OpenFilesAction;
import editor.actions.PasteTreeNodesAction;
import editor.actions.RemoveNodeAction;
import editor.actions.RenameNodeAction;
import editor.actions.RenameStringDescNodeAction;
import editor.actions.RenameStringNodeAction;
import editor.actions.SaveAsAction;
import editor.components.WzTreeSelectionModal;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzSubPropertyTreeNode;
import editor.tools.CreateCommodityEntry;
import editor.tools.PrintUniqueCosmetics;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import maple.provider.wz.MapleRegion;
import maple.provider.wz.WzKeys;
import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzString;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzConvexProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;

import provider.CustomWzKeys;
import provider.FileLoader;
import provider.FileSaver;
import provider.PatchCreator;

import scripting.ScriptHelper;

/**
 * Menu bar whose constructor does all the work: each menu and item is created and wired to its
 * listener when the bar is built, and items show in the order they are added.
 */
public class EditorMenu extends JMenuBar {

    /**
     * Created in its initializer, unlike the other three menus, which the constructor creates
     * before adding them.
     */
    private JMenu fileMenu = new JMenu("File");
    private JMenu editMenu;
    private JMenu toolsMenu;
    private JMenu infoMenu;

    /**
     * The menus are added left to right in the order of the add calls, and items inside a menu
     * likewise, so moving an add call moves the entry in the UI.
     */
    public EditorMenu() {
        super();

        add(fileMenu);
        JMenuItem openFileMenuItem = new JMenuItem(OpenFilesAction.getInstance());
        openFileMenuItem.setAccelerator(KeyStroke.getKeyStroke('O', InputEvent.CTRL_DOWN_MASK));
        fileMenu.add(openFileMenuItem);
        // Saves only the selected files in place; Save all below passes true to the same call to
        // cover every open file.
        JMenuItem saveMenuItem = new JMenuItem("Save selected");
        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke('S', InputEvent.CTRL_DOWN_MASK));
        saveMenuItem.addActionListener(e -> FileSaver.saveInPlace(false));
        fileMenu.add(saveMenuItem);
        JMenuItem saveAsMenuItem = new JMenuItem("Save as");
        saveAsMenuItem.setAction(SaveAsAction.getInstance());
        fileMenu.add(saveAsMenuItem);
        JMenuItem saveAllMenuItem = new JMenuItem("Save all");
        saveAllMenuItem.addActionListener(e -> FileSaver.saveInPlace(true));
        fileMenu.add(saveAllMenuItem);
        JMenuItem closeAllMenuItem = new JMenuItem("Unload all");
        // Unloading runs over every top-level child of the tree root, each cast to WzFileTreeNode,
        // so the root must hold only file nodes or the cast fails.
        closeAllMenuItem.addActionListener(e -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) Editor.getTreeModel().getRoot();
            Collections.list(root.children()).forEach(t -> {
                WzFileTreeNode cur = (WzFileTreeNode) t;
                cur.unload();
            });
            // Reloading the model makes the tree show the unloaded state before the pending load
            // queue and the undo history are cleared.
            Editor.getTreeModel().reload();
            FileLoader.clearQueue();
            // Undo history is dropped along with the data, so no edit can be replayed onto a file
            // that is no longer loaded.
            Editor.getUndoManager().discardAllEdits();
            System.gc();
        });
        fileMenu.add(closeAllMenuItem);
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener(e -> Editor.exit(null));
        fileMenu.add(exitMenuItem);

        editMenu = new JMenu("Edit");
        add(editMenu);
        // F2, F3 and F4 take no modifier mask (0), so the plain function keys trigger the three
        // rename actions.
        JMenuItem renameNodeItem = new JMenuItem(new RenameNodeAction());
        renameNodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        editMenu.add(renameNodeItem);
        JMenuItem renameStringNodeItem = new JMenuItem(new RenameStringNodeAction());
        renameStringNodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        editMenu.add(renameStringNodeItem);
        JMenuItem renameStringDescNodeItem = new JMenuItem(new RenameStringDescNodeAction());
        renameStringDescNodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        editMenu.add(renameStringDescNodeItem);
        JMenuItem removeNodeItem = new JMenuItem(new RemoveNodeAction());
        removeNodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        editMenu.add(removeNodeItem);
        editMenu.add(new JSeparator(JSeparator.HORIZONTAL));
        JMenuItem copyNodeItem = new JMenuItem(new CopyTreeNodesAction());
        copyNodeItem.setAccelerator(KeyStroke.getKeyStroke('C', InputEvent.CTRL_DOWN_MASK));
        editMenu.add(copyNodeItem);
        JMenuItem pasteNodeItem = new JMenuItem(new PasteTreeNodesAction());
        pasteNodeItem.setAccelerator(KeyStroke.getKeyStroke('V', InputEvent.CTRL_DOWN_MASK));
        editMenu.add(pasteNodeItem);
        editMenu.add(new JSeparator(JSeparator.HORIZONTAL));

        JMenuItem undoMenuItem = new JMenuItem("Undo");
        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke('Z', InputEvent.CTRL_DOWN_MASK));
        editMenu.add(undoMenuItem);
        JMenuItem redoMenuItem = new JMenuItem("Redo");
        redoMenuItem.setAccelerator(KeyStroke.getKeyStroke('Y', InputEvent.CTRL_DOWN_MASK));
        editMenu.add(redoMenuItem);

        toolsMenu = new JMenu("Tools");
        add(toolsMenu);
        // Both import items send their event to the one shared ImportAction, which tells XML from
        // IMG by the action command set on each item.
        JMenu importMenu = new JMenu("Import");
        JMenuItem importXmlItem = new JMenuItem("XML");
        importXmlItem.setActionCommand("importXml");
        importXmlItem.addActionListener(e -> ImportAction.getInstance().actionPerformed(e));
        importMenu.add(importXmlItem);
        JMenuItem importImgItem = new JMenuItem("IMG");
        importImgItem.setActionCommand("importImg");
        importImgItem.addActionListener(e -> ImportAction.getInstance().actionPerformed(e));
        importMenu.add(importImgItem);
        toolsMenu.add(importMenu);
        // Each selected image is deduplicated, and its tree node is then rebuilt so the view
        // reflects the changed properties.
        JMenuItem deduplicateImagesMenuItem = new JMenuItem("Deduplicate images");
        deduplicateImagesMenuItem.addActionListener(e -> ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
            ImgConverter.deduplicateImages(img);
            Util.rebuildNode(node);
        }));
        toolsMenu.add(deduplicateImagesMenuItem);

        JMenuItem highlightImages = new JMenuItem("Option for Resinate");
        highlightImages.addActionListener(e -> {
            // Shift held on the click means highlight only: canvases not in RGBA4 are marked and
            // left unchanged; without Shift they are converted to RGBA4.
            boolean highlightOnly = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
            ScriptHelper.forEachSelectedCanvasNode((node, canvas) -> {
                if (canvas.getImageFormat() != WzCanvasProperty.ImageFormat.RGBA4) {
                    if (highlightOnly) {
                        node.setHighlighted(true);
                    } else {
                        canvas.setImageFormat(WzCanvasProperty.ImageFormat.RGBA4);
                    }
                }
            });
            // One reload after the walk makes the highlight flags and format changes visible in
            // the tree.
            Editor.getTreeModel().reload();
        });

        JMenuItem resinate = new JMenuItem("Resinate");
        resinate.addActionListener(e -> ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
            // Images without an info sub property are skipped. A missing firstAttack is added with
            // value 1 and a missing undead with value 0, each marked new. maxHP is set to 10000
            // only when it is stored as a WzString.
            WzSubProperty info = (WzSubProperty) img.getProperty("info");
            if (info != null) {
                WzNumberProperty firstAttack = (WzNumberProperty) info.getProperty("firstAttack");
                if (firstAttack == null) {
                    WzNumberProperty newProp = new WzNumberProperty("firstAttack", info, 1);
                    newProp.setIsNew(true);
                    info.addProperty(newProp);
                }
                WzNumberProperty hpProp = (WzNumberProperty) info.getProperty("maxHP");
                if (hpProp != null && hpProp.getValue() instanceof WzString) {
                    hpProp.setValue(10000);
                }
                WzNumberProperty undeadProp = (WzNumberProperty) info.getProperty("undead");
                if (undeadProp == null) {
                    WzNumberProperty newProp = new WzNumberProperty("undead", info, 0);
                    newProp.setIsNew(true);
                    info.addProperty(newProp);
                }
                // The node is rebuilt once after the additions, so the new children show in the
                // tree; rebuilding takes the old node out of it.
                if (firstAttack == null || undeadProp == null) {
                    Util.rebuildNode(node);
                }
            }
        }));
        toolsMenu.add(resinate);

        JMenuItem convertMobType = new JMenuItem("Convert mobType");
        convertMobType.addActionListener(e -> ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
            WzSubProperty info = (WzSubProperty) img.getProperty("info");
            if (info != null) {
                WzNumberProperty categoryProp = (WzNumberProperty) info.getProperty("category");
                WzNumberProperty mobTypeProp = (WzNumberProperty) info.getProperty("mobType");
                // Both properties must exist. The old mobType is removed first, then category is
                // renamed to take its place, so the image never holds two children with that name.
                if (categoryProp != null && mobTypeProp != null) {
                    info.removeProperty(mobTypeProp);
                    categoryProp.setName("mobType");
                    Util.rebuildNode(node);
                    Editor.getTreeModel().nodeStructureChanged(node);
                }
            }
        }));
        toolsMenu.add(convertMobType);
        // Added here rather than beside its sibling, so it sits after Convert mobType in the Tools
        // menu.
        toolsMenu.add(highlightImages);

        JMenuItem freeCanvasMemoryItem = new JMenuItem("Free canvas memory");
        freeCanvasMemoryItem.setToolTipText("WARNING : Will revert any changes to images that have been made.");
        freeCanvasMemoryItem.addActionListener(e -> {
            // Runs over the selected file nodes. Every canvas under each file's root directory
            // drops its image data, and a garbage collection is requested after each file.
            ScriptHelper.getSelectedFileNodes(true).forEach(curFileNode -> {
                ScriptHelper.forEachCanvas(((WzRandomAccessFile) curFileNode.getUserObject()).getRootDirectory(), canvas -> {
                    canvas.freeImage();
                });
                System.gc();
            });
        });
        toolsMenu.add(freeCanvasMemoryItem);

        JMenuItem fixImagesItem = new JMenuItem("Fix selected images");
        fixImagesItem.setToolTipText("Fixes inlinks and outlinks, removes \"_hash\" nodes of selected images.");
        fixImagesItem.addActionListener(e -> ScriptHelper.forEachSelectedWzImageNode((imgNode, img) -> {
            // Links are fixed within the image itself, then nodes deemed useless for the version
            // read from the file's own header are removed.
            ImgConverter.fixImages(img, img);
            int toVer = img.getWzFile().getReader().getHeader().getVersion();
            ImgConverter.removeUselessNodes(img, toVer);
            // A throwaway tree node is built only to learn the image's node type, so mob-specific
            // fixing runs only for images classified as MOB.
            WzImageTreeNode tempNode = new WzImageTreeNode((WzObjectTreeNode) imgNode.getParent(), img, true); // have to do this because we want to potentially fix mobs.
            if (tempNode.getType() == NodeType.MOB) {
                ImgConverter.fixMob(img, toVer);
            }
            // Holding Shift skips deduplication; the remaining fixes still run.
            if ((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0) {
                ImgConverter.deduplicateImages(img);
            }
            Util.rebuildNode(imgNode);

        }));
        toolsMenu.add(fixImagesItem);

        JMenuItem highlightLinksItem = new JMenuItem("Highlight all linked canvases.");
        highlightLinksItem.addActionListener(e -> {
            ScriptHelper.forEachCanvasNode(ScriptHelper.getSelectedFileNode(true), (node, canvas) -> {
                // A canvas counts as linked when it has either an _inlink or an _outlink child.
                if (canvas.getProperty("_inlink") != null || canvas.getProperty("_outlink") != null) {
                    node.setHighlighted(true);
                }
            });
            Editor.getTreeModel().reload();
        });

        toolsMenu.add(highlightLinksItem);

        // The modal picks the other file. The selected file is compared against it, and differing
        // nodes are highlighted by Util.highlightDifferent.
        JMenuItem compareFilesItem = new JMenuItem("Compare .wz file structures");
        compareFilesItem.addActionListener(e -> {
            WzObjectTreeNode compareTo = new WzTreeSelectionModal("Select a .wz file to compare to", 1, true, false).getSelectedNode();
            WzFileTreeNode selected = ScriptHelper.getSelectedFileNode(true);
            // An unloaded image has no properties to compare: both files' images are loaded first.
            if (compareTo != null) {
                Util.loadImageNodes(selected);
                Util.loadImageNodes(compareTo);
            }
            Util.highlightDifferent(selected, compareTo);
        });
        toolsMenu.add(compareFilesItem);

        JMenuItem createPatchItem = new JMenuItem("Create patch");
        createPatchItem.setToolTipText("Patch from another open file (the old version) to the selected one.");
        createPatchItem.addActionListener(e -> {
            // The file picked here is the older side of the patch. Nothing happens if the modal
            // returns no node.
            WzObjectTreeNode from = new WzTreeSelectionModal("Select the .wz file to patch from", 1, true, false).getSelectedNode();
            if (from != null) {
                WzFileTreeNode selected = ScriptHelper.getSelectedFileNode(true);
                // An unloaded image has no properties to compare: both files' images are loaded first.
                Util.loadImageNodes(selected);
                Util.loadImageNodes(from);
                // The picked node is cast to WzFileTreeNode, so the modal must return a file node.
                PatchCreator.createPatch(selected, (WzFileTreeNode) from);
            }
        });
        toolsMenu.add(createPatchItem);

        JMenuItem reloadTreeItem = new JMenuItem("Reload tree");
        reloadTreeItem.addActionListener(e -> Editor.getTreeModel().reload());
        toolsMenu.add(reloadTreeItem);

        // For non-cash items only: a cash value stored as a string is reported and the image is
        // skipped, and any nonzero cash value also skips it. Each return leaves only the current
        // image.
        JMenuItem addItemLevelInfoItem = new JMenuItem("Add item level info");
        addItemLevelInfoItem.addActionListener(e -> {
            ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
                WzSubProperty infoNode = (WzSubProperty) img.getProperty("info");
                if (infoNode != null) {
                    WzNumberProperty cashProp = (WzNumberProperty) infoNode.getProperty("cash");
                    if (cashProp != null && cashProp.getValue() instanceof WzString) {
                        System.err.println("String value for 'cash' in " + img.getName());
                        return;
                    } else if (cashProp != null && ((int) cashProp.getValue()) != 0) { // cash item not 0
                        return;
                    }
                    WzSubProperty levelNode = (WzSubProperty) infoNode.getProperty("level");
                    if (levelNode != null) {
                        WzSubProperty levelInfoProp = (WzSubProperty) levelNode.getProperty("info");
                        // An existing level/info that already has a child "20" counts as done;
                        // otherwise any old info is replaced wholesale.
                        if (levelInfoProp != null && levelInfoProp.getProperty("20") != null) {
                            return;
                        }
                        WzSubProperty subInfoProp = new WzSubProperty("info", levelNode, -1, -1);
                        levelNode.removeProperty("info");
                        levelNode.addProperty(subInfoProp);
                        // Builds children "1" through "22" under the new info, each with an exp
                        // child of 10000, all flagged new so they are written out.
                        for (int i = 1; i <= 22; i++) {
                            WzSubProperty curLevelProp = new WzSubProperty(Integer.toString(i), subInfoProp, -1, -1);
                            subInfoProp.addProperty(curLevelProp);
                            WzNumberProperty expProp = new WzNumberProperty("exp", curLevelProp, 10000);
                            curLevelProp.addProperty(expProp);
                            expProp.setIsNew(true);
                            curLevelProp.setIsNew(true);
                        }
                        subInfoProp.setIsNew(true);
                        Util.rebuildNode(node);
                        return;
                    }
                    // Reached only when info exists but has no level node, so those images are
                    // marked for manual review.
                    node.setHighlighted(true);
                }
            });
            // A single reload after the walk makes the highlight flags show.
            Editor.getTreeModel().reload();
        });
        toolsMenu.add(addItemLevelInfoItem);

        JMenuItem highlightPBItems = new JMenuItem("Highlight Reverse/Timeless items.");
        highlightPBItems.addActionListener(e -> {
            ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
                // Matching uses the node's readable name and is case-sensitive. Nodes with no
                // readable name are skipped.
                final String name = node.getReadableName();
                if (name != null && (name.contains("Timeless") || name.contains("Reverse"))) {
                    node.setHighlighted(true);
                }
            });
        });
        toolsMenu.add(highlightPBItems);

        JMenuItem fixNpcConditions = new JMenuItem("Fix NPC conditions");
        fixNpcConditions.addActionListener(e -> ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
        }));
        toolsMenu.add(fixNpcConditions);

        JMenuItem removeNpcConditions = new JMenuItem("Remove NPC conditions");
        removeNpcConditions.addActionListener(e -> ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
            // Every top-level property of the image whose name starts with "condition" is removed,
            // then the node is rebuilt and its structure change is announced.
            List<WzProperty> conditionSubProps = img.getPropertiesStartingWith("condition");
            for (WzProperty curConditionProp : conditionSubProps) {
                img.removeProperty(curConditionProp);
            }
            Util.rebuildNode(node);
            Editor.getTreeModel().nodeStructureChanged(node);
        }));
        toolsMenu.add(removeNpcConditions);

        JMenuItem findChainedUolsItem = new JMenuItem("Fix chained UOLs");
        findChainedUolsItem.addActionListener(e -> {
            // Without Shift, each UOL pointing at another UOL is re-pointed straight at the end of
            // the chain; with Shift it is only highlighted.
            boolean fix = (e.getModifiers() & MouseEvent.SHIFT_MASK) == 0; // false if held shift.
            ScriptHelper.forEachSelectedPropertyNode((node, prop) -> {
                if (!(prop instanceof WzUOLProperty)) {
                    return;
                }
                WzUOLProperty uol = (WzUOLProperty) prop;
                if (uol.getTarget() instanceof WzUOLProperty) {
                    if (fix) {
                        // The chain is resolved from the first UOL's target, and a new relative
                        // path is built from this UOL to the final object, so later lookups skip
                        // the intermediate links.
                        WzObject newTarget = WzUtil.resolveUOLChain((WzUOLProperty) uol.getTarget(), null);
                        String newPath = WzUtil.createUOLPath(uol, newTarget);
                        uol.setValue(newPath);
                    } else {
                        node.setHighlighted(true);
                    }
                }
            });
        });
        findChainedUolsItem.setToolTipText("Hold shift to highlight only.");
        toolsMenu.add(findChainedUolsItem);

        // Without Shift, each UOL whose chain ends at a canvas is replaced by a renamed deep copy
        // of that canvas; with Shift the UOL is only highlighted.
        JMenuItem restoreUOLItem = new JMenuItem("Restore UOLs");
        restoreUOLItem.addActionListener(e -> {
            boolean fix = (e.getModifiers() & MouseEvent.SHIFT_MASK) == 0; // false if held shift.
            // Parents are collected in a set, so a parent holding several replaced UOLs is rebuilt
            // once. The rebuilds run after the walk, leaving the tree structure unchanged while it
            // is traversed.
            Set<WzObjectTreeNode> toRebuild = new HashSet<>();
            ScriptHelper.forEachSelectedPropertyNode((node, prop) -> {
                if (!(prop instanceof WzUOLProperty)) {
                    return;
                }
                WzUOLProperty uol = (WzUOLProperty) prop;
                WzObject target = WzUtil.resolveUOLChain(uol, null);
                if (target instanceof WzCanvasProperty) {
                    if (fix) {
                        WzSubProperty parent = (WzSubProperty) uol.getParent();
                        WzCanvasProperty targetCanvas = (WzCanvasProperty) target;
                        WzCanvasProperty newCanvas = targetCanvas.deepCopy();
                        newCanvas.setName(uol.getName());
                        newCanvas.setIsNew(true);
                        // Removing the UOL before adding the copy keeps two same-named children
                        // from coexisting in the parent.
                        parent.removeProperty(uol);
                        parent.addProperty(newCanvas);
                        // A parent node with no parent of its own is not queued for rebuilding; a
                        // message naming it is printed instead.
                        if (node.getParent().getParent() != null) { // don't add the base .img node
                            toRebuild.add((WzObjectTreeNode) node.getParent());
                        } else {
                            System.out.println("Skipped " + parent.getName() + ".");
                        }
                    } else {
                        node.setHighlighted(true);
                    }
                }
            });
            for (WzObjectTreeNode curNode : toRebuild) {
                Util.rebuildNode(curNode);
                Editor.getTreeModel().nodeStructureChanged(curNode);
            }
        });
        restoreUOLItem.setToolTipText("Hold shift to highlight UOLs only.");
        toolsMenu.add(restoreUOLItem);

        // acc is set to 9999 and eva to 0. A string-typed value is replaced with a WzString, and a
        // number is replaced with a number, so the stored type stays the same.
        JMenuItem resinateItem = new JMenuItem("Resinate edit mobs");
        resinateItem.addActionListener(e -> ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
            WzSubProperty infoNode = (WzSubProperty) img.getProperty("info");
            if (infoNode != null) {
                WzNumberProperty accProp = (WzNumberProperty) infoNode.getProperty("acc");
                WzNumberProperty evaProp = (WzNumberProperty) infoNode.getProperty("eva");
                if (accProp != null) {
                    if (accProp.getValue() instanceof WzString) {
                        accProp.setValue(new WzString("9999", false));
                    } else {
                        accProp.setValue(9999);
                    }
                }
                if (evaProp != null) {
                    if (evaProp.getValue() instanceof WzString) {
                        evaProp.setValue(new WzString("0", false));
                    } else {
                        evaProp.setValue(0);
                    }
                }

                // Every child of the skill node is cast to WzSubProperty. Any whose skill value
                // exceeds 201 gets skill 145, and level 1 if a level exists. An image without a
                // skill node returns here and is not rebuilt.
                WzSubProperty skillNode = (WzSubProperty) infoNode.getProperty("skill");
                if (skillNode != null && skillNode.getProperties() != null) {
                    Iterator<WzProperty> iter = skillNode.getProperties().iterator();
                    while (iter.hasNext()) {
                        WzSubProperty curSkillProp = (WzSubProperty) iter.next();
                        WzNumberProperty skillProp = (WzNumberProperty) curSkillProp.getProperty("skill");
                        if (skillProp != null) {
                            int skill = -1;
                            if (skillProp.getValue() instanceof WzString) {
                                // A string-typed skill value is parsed as a decimal integer; a
                                // numeric one is cast directly.
                                skill = Integer.parseInt(skillProp.getValue().toString());
                            } else {
                                skill = (int) skillProp.getValue();
                            }
                            if (skill > 201) {
                                skillProp.setValue(145);
                                WzNumberProperty levelProp = (WzNumberProperty) curSkillProp.getProperty("level");
                                if (levelProp != null) {
                                    levelProp.setValue(1);
                                }
                            }
                        }
                    }
                } else {
                    return;
                }
                Util.rebuildNode(node);
                Editor.getTreeModel().nodeStructureChanged(node);
            }
        }));
        toolsMenu.add(resinateItem);

        JMenuItem highlightExistingItem = new JMenuItem("Highlight if existing");
        highlightExistingItem.addActionListener(e -> {
            boolean negate = (e.getModifiers() & MouseEvent.SHIFT_MASK) != 0; // if held shift.
            // The node name is a path resolved relative to each image. With Shift the test is
            // negated, so images lacking the node are highlighted instead.
            String toMatch = (String) JOptionPane.showInputDialog(Editor.getEditorFrame(), "Node name" + (negate ? " (negate)" : "") + " :", "Highlight node(s)", JOptionPane.PLAIN_MESSAGE, null, null, "");
            ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
                // The XOR with negate flips the found test: without Shift, a found node highlights
                // the image; with Shift, a missing one does.
                if ((Util.findRelativeNode(node, toMatch) != null) ^ negate) {
                    node.setHighlighted(true);
                }
            });
        });

        JMenuItem fixCashItem = new JMenuItem("Fix cash items");
        fixCashItem.addActionListener(e -> {
            ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
                // Images whose properties are null, such as unloaded ones, are skipped.
                if (img.getProperties() != null) {
                    try {
                        // The last four characters, the ".img" suffix, are cut off and the rest is
                        // parsed. For example, "1702000.img" gives 1702000, and 1702000 / 10000 is
                        // 170, so it is processed, while 1002000 gives 100 and is skipped. A name
                        // that does not parse falls through and the image is processed anyway.
                        String name = img.getName().substring(0, img.getName().length() - 4);
                        int id = Integer.parseInt(name);
                        if (id / 10000 != 170) {
                            return;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    // Walks the node's tree children. Children with numeric names 30–33 or 37–49
                    // are kept, other numeric names are removed from the image, and non-numeric
                    // names are ignored.
                    Enumeration<TreeNode> iter = node.children();
                    List<WzObjectTreeNode> toRemove = new ArrayList<>();
                    while (iter.hasMoreElements()) {
                        WzObjectTreeNode curNode = (WzObjectTreeNode) iter.nextElement();
                        try {
                            int  type = Integer.parseInt(curNode.getWzName());
                            switch (type) {
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                case 44:
                                case 45:
                                case 46:
                                case 47:
                                case 48:
                                case 49: {
                                    continue;
                                }
                                default: {
                                    toRemove.add(curNode);
                                    img.removeProperty(curNode.getWzName());
                                }
                            }
                        } catch (NumberFormatException nfe) {
                        }
                    }
                    // Tree nodes are detached only after the enumeration ends, so the children
                    // list is not changed while it is being enumerated.
                    for (WzObjectTreeNode curNode : toRemove) {
                        node.remove(curNode);
                    }
                    if (!toRemove.isEmpty()) {
                        Util.rebuildNode(node);
                        Editor.getTreeModel().nodeStructureChanged(node);
                    }
                } else {
                    return;
                }
            });
        });
        toolsMenu.add(fixCashItem);
        // Added after Fix cash items, so that is where it shows in the menu.
        toolsMenu.add(highlightExistingItem);

        JMenuItem adjustPriceItem = new JMenuItem("Adjust price");
        adjustPriceItem.addActionListener(e -> {
            ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
                // Only prices above 1000 change. The new price is two thirds of the old one,
                // truncated, rounded down to a multiple of 100, and never below 1000.
                WzNumberProperty priceProp = (WzNumberProperty) img.getRelative("info/price");
                if (priceProp != null) {
                    int oldPrice = priceProp.intValue();
                    if (oldPrice > 1000) {
                        // The compound assignment computes in double and narrows back to int. For
                        // example, 1234 becomes 822.67, then 822, then 800 below, and Math.max
                        // lifts it to 1000; 2550 becomes 1700 and stays 1700.
                        oldPrice *= 2.0 / 3.0;
                        oldPrice = (oldPrice / 100) * 100;
                        priceProp.setValue(Math.max(oldPrice, 1000));
                    }
                }
            });
        });
        toolsMenu.add(adjustPriceItem);

        JMenuItem removeCommodityClassItem = new JMenuItem("Remove commodity class");
        removeCommodityClassItem.addActionListener(e -> {
            // The dialog starts with "0". Cancelling returns null and ends the action, as does an
            // empty selection.
            String toMatch = (String) JOptionPane.showInputDialog(Editor.getEditorFrame(), "Class value :", "Remove Class", JOptionPane.PLAIN_MESSAGE, null, null, "0");
            TreePath[] selectedNodePaths = Editor.getTree().getSelectionPaths();
            if (toMatch == null || selectedNodePaths == null || selectedNodePaths.length == 0) {
                return;
            }
            Set<TreeNode> alreadySelected = new HashSet<>();
            List<WzSubPropertyTreeNode> selectedNodes = new ArrayList<>(selectedNodePaths.length);
            // Every selected path must end in a WzSubPropertyTreeNode, since each one is cast
            // without a check.
            for (TreePath curPath : selectedNodePaths) {
                selectedNodes.add((WzSubPropertyTreeNode) curPath.getLastPathComponent());
            }
            for (WzSubPropertyTreeNode node : selectedNodes) {
                WzSubProperty prop = (WzSubProperty) node.getUserObject();
                WzNumberProperty classProp = (WzNumberProperty) prop.getProperty("Class");
                // The input is parsed again for each node, and only a Class child with exactly
                // that integer value is removed.
                if (classProp != null && classProp.intValue() == Integer.parseInt(toMatch)) {
                    prop.removeProperty(classProp);
                    Util.rebuildNode(node);
                    Editor.getTreeModel().nodeStructureChanged(node);
                }
            }
        });
        toolsMenu.add(removeCommodityClassItem);

        JMenuItem getItemIds = new JMenuItem("Get Item IDs (Clipboard)");
        getItemIds.addActionListener(e -> {
            try {
                // Reads the clipboard as text, one name per line. Trimming also strips a trailing
                // carriage return from Windows line endings.
                String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                String[] lines = data.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = lines[i].trim();
                }
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].length() > 0) {
                        // Blank lines are skipped. Names absent from the itemNames map are
                        // silently ignored, and matches are printed as "name = id".
                        Integer itemId = WzObjectTreeNode.itemNames.get(lines[i]);
                        if (itemId != null) {
                            System.out.println(lines[i] + " = " + itemId);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        toolsMenu.add(getItemIds);

        JMenuItem setItemIdItem = new JMenuItem("Remove info/setItemId");
        setItemIdItem.addActionListener(ev -> ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
            // The path here is "info/setItemID". If that property is found, it is removed from its
            // parent, and the structure change is announced on the image node's parent.
            WzObject toRemove = img.getRelative("info/setItemID");
            if (toRemove != null) {
                ((WzSubProperty) toRemove.getParent()).removeProperty((WzProperty) toRemove);
                Util.rebuildNode(node);
                Editor.getTreeModel().nodeStructureChanged(node.getParent());
            }
        }));
        toolsMenu.add(setItemIdItem);

        JMenuItem fixNodeUOLItem = new JMenuItem("Fix UOL'd nodes");
        fixNodeUOLItem.addActionListener(e -> {
            ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
                try {
                    // A lambda cannot assign a local variable, so the mutable flag records whether
                    // any replacement happened.
                    AtomicBoolean removed = new AtomicBoolean(false);
                    // Iterates over a copy because the loop removes and adds children of the same
                    // parents it reads, which includes the image's own property list.
                    new ArrayList<>(img.getProperties()).forEach(curProp -> {
                        if (curProp instanceof WzUOLProperty) {
                            WzUOLProperty uolProp = (WzUOLProperty) curProp;
                            WzObject target = uolProp.getTarget();
                            // Only UOLs on the image's top level that point at a plain sub
                            // property are inlined. Canvas and convex targets are excluded even
                            // though they pass the WzSubProperty check.
                            if (target instanceof WzSubProperty && !(target instanceof WzCanvasProperty) && !(target instanceof WzConvexProperty)) {
                                WzSubProperty newProp = ((WzSubProperty) target).deepCopy();
                                newProp.setName(curProp.getName());
                                // The copy is marked dirty so the inlined content is written out
                                // when the file is saved.
                                newProp.addDirtiness(1);
                                WzSubProperty parent = (WzSubProperty) curProp.getParent();
                                parent.removeProperty(curProp);
                                parent.addProperty(newProp);
                                removed.set(true);
                            }
                        }
                    });
                    // The node is rebuilt only when at least one UOL was replaced, which avoids
                    // needless rebuilds of untouched images.
                    if (removed.get()) {
                        Util.rebuildNode(node);
                        Editor.getTreeModel().nodeStructureChanged(node.getParent());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        });
        toolsMenu.add(fixNodeUOLItem);

        // For each selected file: set new encryption keys, load every image, then dirty the root
        // directory through Util.dirtifyAndRemoveListWz. The tree is reloaded after each file.
        JMenuItem makeAllDirtyItem = new JMenuItem("Mark for re-encryption");
        makeAllDirtyItem.addActionListener(e -> {
            ScriptHelper.getSelectedFileNodes(true).forEach(node -> {
                WzRandomAccessFile wzFile = (WzRandomAccessFile) node.getUserObject();
                node.setNewEncryptionKeys(CustomWzKeys.getByName("Morwen"));
                // Images are loaded before they are dirtied, so their contents are present to be
                // re-encrypted when the file is saved.
                Util.loadImageNodes(node);
                Util.dirtifyAndRemoveListWz(wzFile.getRootDirectory());
                Editor.getTreeModel().reload();
            });
        });
        toolsMenu.add(makeAllDirtyItem);
        // Same sequence as the item above, but uses the default keys for MapleRegion.CLASSIC
        // instead of a named custom key set.
        JMenuItem markAllForVanillaEncryption = new JMenuItem("Mark for re-encryption GMS");
        markAllForVanillaEncryption.addActionListener(e -> {
            ScriptHelper.getSelectedFileNodes(true).forEach(node -> {
                WzRandomAccessFile wzFile = (WzRandomAccessFile) node.getUserObject();
                node.setNewEncryptionKeys(WzKeys.getDefault(MapleRegion.CLASSIC));
                Util.loadImageNodes(node);
                Util.dirtifyAndRemoveListWz(wzFile.getRootDirectory());
                Editor.getTreeModel().reload();
            });
        });
        toolsMenu.add(markAllForVanillaEncryption);

        JMenuItem fixLongHp = new JMenuItem("Fix long hp");
        fixLongHp.addActionListener(e -> {
            ScriptHelper.forEachSelectedWzImageNode((node, img) -> {
                WzSubProperty info = (WzSubProperty) img.getProperty("info");
                if (info != null) {
                    WzNumberProperty hpProp = info.getNumberProperty("maxHP");
                    // Only a maxHP stored as a Long is changed. It is clamped to Integer.MAX_VALUE
                    // and stored as an int; for example, 3000000000 becomes 2147483647.
                    if (hpProp != null && hpProp.getValue() instanceof Long) {
                        long oldHp = (long) hpProp.getValue();
                        long newHp = Math.min(oldHp, Integer.MAX_VALUE);
                        hpProp.setValue((int)newHp);
                        Util.rebuildNode(node);
                        Editor.getTreeModel().nodeStructureChanged(node);
                    }
                }
            });
        });
        toolsMenu.add(fixLongHp);
        // These two tools are menu items themselves and are added directly.
        toolsMenu.add(new CreateCommodityEntry());
        toolsMenu.add(new PrintUniqueCosmetics());

        infoMenu = new JMenu("Info");
        add(infoMenu);
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(e -> {
            // JOptionPane accepts an array of components as its message and stacks them vertically
            // in the order given.
            JComponent[] messages = new JComponent[]{
                new JLabel("Made by Quillbrook."),
                new JLabel("<html>UI layout inspired by HaRepacker.<br></html>"),
                linkify("Uses xxHash implementation from : ", "Github", "https://github.com/OpenHFT/Zero-Allocation-Hashing"),
                linkify("Uses JSquish for DXT format saving : ", "Github", "https://github.com/memo33/jsquish")
            };
            JOptionPane.showMessageDialog(Editor.getEditorFrame(), messages, "About", JOptionPane.INFORMATION_MESSAGE);
        });
        infoMenu.add(aboutItem);
    }

    /**
     * File chooser filter that accepts .wz files, and also .img files when allowImg is set.
     */
    public static class WzFileFilter extends FileFilter {

        private final boolean allowImg;

        public WzFileFilter(boolean allowImg) {
            this.allowImg = allowImg;
        }

        @Override
        public boolean accept(File f) {
            // Directories are always accepted so the chooser can still navigate into folders.
            if (f.isDirectory()) {
                return true;
            }

            // The name is lowercased first, so extension matching ignores case; "DATA.WZ" is
            // accepted, for example.
            String filename = f.getName().toLowerCase();
            if (filename.endsWith(".wz") || (allowImg && filename.endsWith(".img"))) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getDescription() {
            // The description shown in the chooser lists .IMG only when .img files are accepted.
            return allowImg ? ".WZ, .IMG" : ".WZ";
        }
    }

    /**
     * Returns a label that shows text followed by linkText in blue, underlines linkText on hover,
     * and opens URL in the system browser on click.
     */
    private static JLabel linkify(String text, String linkText, String URL) {
        URI temp = null;
        // A malformed URL only prints a stack trace, and the label is still built with a null URI.
        try {
            temp = new URI(URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous listener below can capture it.
        final URI uri = temp;
        final JLabel link = new JLabel();
        link.setText("<HTML>" + text + "<FONT color=\"#000099\">" + linkText + "</FONT></HTML>");
        link.setCursor(new Cursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseListener() {

            @Override
            public void mouseExited(java.awt.event.MouseEvent event) {
                // Mouse exit restores the exact markup set when the label was built, removing the
                // hover underline.
                link.setText("<HTML>" + text + "<FONT color=\"#000099\">" + linkText + "</FONT></HTML>");
            }

            @Override
            public void mouseEntered(java.awt.event.MouseEvent event) {
                link.setText("<HTML>" + text + "<FONT color=\"#000099\"><U>" + linkText + "</U></FONT></HTML>");
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent event) {
                // Browsing is attempted only when the Desktop API is supported; otherwise a plain
                // "Could not open link." dialog is shown over the editor frame.
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    JOptionPane pane = new JOptionPane("Could not open link.");
                    JDialog dialog = pane.createDialog(Editor.getEditorFrame(), "");
                    dialog.setVisible(true);
                }
            }

            // MouseListener requires all five methods, so pressed and released are implemented as
            // empty bodies.
            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }
        });
        return link;
    }
}
