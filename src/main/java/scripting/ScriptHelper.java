package scripting;

import editor.Editor;
import editor.Util;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzImage;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

public class ScriptHelper {

	/**
	 * Returns the file node for the last selected node, or null if nothing is selected.
	 * Without selectFromChild, null is also returned when the last selected node is not a file node.
	 */
	public static WzFileTreeNode getSelectedFileNode(boolean selectFromChild) {
		// Assumes every tree node is a WzObjectTreeNode. Any other node type throws
		// ClassCastException.
		WzObjectTreeNode selection = (WzObjectTreeNode) Editor.getTree().getLastSelectedPathComponent();
		if (selection == null) {
			return null;
		}
		if (!selectFromChild) {
			return selection instanceof WzFileTreeNode ? (WzFileTreeNode) selection : null;
		} else {
			return Util.getWzFileTreeNode(selection);
		}
	}

	/**
	 * Returns a list with all currently selected file nodes.
	 * If multiple children of the same file are selected, it will still only return the file once (thanks to the set).
	 */
	public static List<WzFileTreeNode> getSelectedFileNodes(boolean selectFromChildren) {
		TreePath[] selectedPaths = Editor.getTree().getSelectionPaths();
		// JTree returns null rather than an empty array when nothing is selected.
		if (selectedPaths == null || selectedPaths.length == 0) {
			return Collections.emptyList();
		}

		WzObjectTreeNode[] selectedNodes = new WzObjectTreeNode[selectedPaths.length];
		int i = 0;
		for (TreePath curPath : selectedPaths) {
			selectedNodes[i++] = (WzObjectTreeNode) curPath.getLastPathComponent();
		}
		// A set, so several children of one file give that file once. The returned list has no
		// defined order.
		Set<WzFileTreeNode> fileNodes = new HashSet<>();
		for (WzObjectTreeNode cur : selectedNodes) {
			if (cur instanceof WzFileTreeNode) {
				fileNodes.add((WzFileTreeNode) cur);
			} else if (selectFromChildren) {
				fileNodes.add(Util.getWzFileTreeNode(cur));
			}
		}
		return new ArrayList<>(fileNodes);
	}

	/**
	 * Utility funcion to execute some function on all images included in the given Wz Directory.
	 * Use with lambda expressions or something. Don't make me type out the entire type name every time.
	 *
	 * @param start    The directory to start the recursive traversal from
	 * @param consumer The consumer that will consume each WzImage
	 */
	public static void forEachWzImage(WzSubProperty start, Consumer<WzImage> consumer) {
		// A directory with no property list yields nothing.
		if (start.getProperties() == null) {
			return;
		}
		for (var prop : start.getProperties()) {
			// Images are checked first and never descended into. Only sub properties are recursed.
			if (prop instanceof WzImage) {
				consumer.accept((WzImage) prop);
			} else if (prop instanceof WzSubProperty) {
				forEachWzImage((WzSubProperty) prop, consumer);
			}
		}
	}

	/**
	 * Tree node version of the previous method: runs the consumer on every image node below the given node.
	 * Image nodes are not descended into.
	 *
	 * @param start    The tree node whose children are traversed recursively
	 * @param consumer The consumer that will consume each image node and its WzImage
	 */
	public static void forEachWzImageNode(WzObjectTreeNode start, BiConsumer<WzImageTreeNode, WzImage> consumer) {
		Enumeration<TreeNode> iter = start.children();
		while (iter.hasMoreElements()) {
			WzObjectTreeNode cur = (WzObjectTreeNode) iter.nextElement();
			// Everything that is not an image node is recursed into, including property nodes.
			if (cur instanceof WzImageTreeNode) {
				consumer.accept((WzImageTreeNode) cur, (WzImage) cur.getUserObject());
			} else {
				forEachWzImageNode(cur, consumer);
			}
		}
	}

	/**
	 * Run something for each WzImage node contained in the currently selected nodes.
	 * Selected image nodes are included as well tho. And subIMGs are not added.
	 * And duplicates should be handled.
	 **/
	public static void forEachSelectedWzImageNode(BiConsumer<WzImageTreeNode, WzImage> consumer) {
		// Collected first and run afterwards, so each image node is passed exactly once even when
		// a selected folder and an image inside it are both selected. The consumer also never runs
		// while children are being enumerated.
		TreePath[] selectedNodePaths = Editor.getTree().getSelectionPaths();
		if (selectedNodePaths == null || selectedNodePaths.length == 0) {
			return;
		}
		// Add unique image nodes here...
		Set<WzImageTreeNode> nodes = new HashSet<>();
		List<WzObjectTreeNode> selectedNodes = new ArrayList<>(selectedNodePaths.length);
		for (TreePath curPath : selectedNodePaths) {
			selectedNodes.add((WzObjectTreeNode) curPath.getLastPathComponent());
		}
		// Collect all images contained by the selection into this
		for (WzObjectTreeNode curNode : selectedNodes) {
			if (curNode instanceof WzImageTreeNode) {
				nodes.add((WzImageTreeNode) curNode);
			} else {
				forEachWzImageNode(curNode, (node, img) -> nodes.add(node));
			}
		}
		// Now run the method on all collected image nodes
		for (WzImageTreeNode curNode : nodes) {
			consumer.accept(curNode, (WzImage) curNode.getUserObject());
		}
	}

	public static void forEachCanvas(WzSubProperty start, Consumer<WzCanvasProperty> consumer) {
		if (start.getProperties() == null) {
			return;
		}
		for (var prop : start.getProperties()) {
			// Checked before WzSubProperty, so a property matching both is consumed, not descended
			// into.
			if (prop instanceof WzCanvasProperty) {
				consumer.accept((WzCanvasProperty) prop);
			} else if (prop instanceof WzSubProperty) {
				forEachCanvas((WzSubProperty) prop, consumer);
			}
		}
	}

	public static void forEachCanvasNode(WzObjectTreeNode start, BiConsumer<WzPropertyTreeNode, WzCanvasProperty> consumer) {
		Enumeration<TreeNode> iter = start.children();
		while (iter.hasMoreElements()) {
			WzObjectTreeNode cur = (WzObjectTreeNode) iter.nextElement();
			// Matched on the user object, not the node class, and the cast below requires every
			// canvas to sit in a WzPropertyTreeNode. Canvas nodes are not descended into, so
			// nested canvases are skipped.
			if (cur.getUserObject() instanceof WzCanvasProperty) {
				consumer.accept((WzPropertyTreeNode) cur, (WzCanvasProperty) cur.getUserObject());
			} else {
				forEachCanvasNode(cur, consumer);
			}
		}
	}

	/**
	 * Version of forEachCanvasNode that only looks at the canvas nodes in the wz tree selection
	 */
	public static void forEachSelectedCanvasNode(BiConsumer<WzPropertyTreeNode, WzCanvasProperty> consumer) {
		TreePath[] selectedNodePaths = Editor.getTree().getSelectionPaths();
		if (selectedNodePaths == null || selectedNodePaths.length == 0) {
			return;
		}
		Set<WzPropertyTreeNode> nodes = new HashSet<>();
		List<WzObjectTreeNode> selectedNodes = new ArrayList<>(selectedNodePaths.length);
		for (TreePath curPath : selectedNodePaths) {
			selectedNodes.add((WzObjectTreeNode) curPath.getLastPathComponent());
		}
		for (WzObjectTreeNode curNode : selectedNodes) {
			// A selected canvas is taken directly. Any other selected node is searched below, and
			// the set removes overlaps.
			if (curNode.getUserObject() instanceof WzCanvasProperty) {
				nodes.add((WzPropertyTreeNode) curNode);
			} else {
				forEachCanvasNode(curNode, (node, canvas) -> nodes.add(node));
			}
		}
		for (WzPropertyTreeNode curNode : nodes) {
			consumer.accept(curNode, (WzCanvasProperty) curNode.getUserObject());
		}
	}

	/**
	 * Very similar to canvas traversal, but this time we call on all properties except for sub properties,
	 * which are descended into instead.
	 */
	public static void forEachPropertyNode(WzObjectTreeNode start, BiConsumer<WzPropertyTreeNode, WzProperty> consumer) {
		Enumeration<TreeNode> iter = start.children();
		while (iter.hasMoreElements()) {
			WzObjectTreeNode cur = (WzObjectTreeNode) iter.nextElement();
			// Sub properties and non-property nodes are both descended into. Leaves have no
			// children, so the recursion ends there.
			if (cur.getUserObject() instanceof WzProperty && !(cur.getUserObject() instanceof WzSubProperty)) {
				consumer.accept((WzPropertyTreeNode) cur, (WzProperty) cur.getUserObject());
			} else {
				forEachPropertyNode(cur, consumer);
			}
		}
	}

	/**
	 * Version of forEachPropertyNode that works on all property nodes selected
	 */
	public static void forEachSelectedPropertyNode(BiConsumer<WzPropertyTreeNode, WzProperty> consumer) {
		TreePath[] selectedNodePaths = Editor.getTree().getSelectionPaths();
		if (selectedNodePaths == null || selectedNodePaths.length == 0) {
			return;
		}
		Set<WzPropertyTreeNode> nodes = new HashSet<>();
		List<WzObjectTreeNode> selectedNodes = new ArrayList<>(selectedNodePaths.length);
		for (TreePath curPath : selectedNodePaths) {
			selectedNodes.add((WzObjectTreeNode) curPath.getLastPathComponent());
		}
		for (WzObjectTreeNode curNode : selectedNodes) {
			// A selected property node is passed as it is, whatever its property type. Only
			// unselected nodes below a selection go through forEachPropertyNode's sub property
			// descent.
			if (curNode instanceof WzPropertyTreeNode) {
				nodes.add((WzPropertyTreeNode) curNode);
			} else {
				forEachPropertyNode(curNode, (node, prop) -> nodes.add(node));
			}
		}
		for (WzPropertyTreeNode curNode : nodes) {
			consumer.accept(curNode, (WzProperty) curNode.getUserObject());
		}
	}


}
