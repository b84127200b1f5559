package editor;

import editor.nodes.WzDirectoryTreeNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;
import editor.nodes.WzSubPropertyTreeNode;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

import provider.BackgroundLoader;
import provider.FileLoader;

public class Util {

	/**
	 * Returns the root directory with the given name that lives in the same folder as the given node's file
	 * 
	 * @param parent    Node whose file's folder is searched
	 * @param name      Name to search for
	 * @return The directory node, or null if not found
	 */
	public static WzFileTreeNode getRootDirectoryByFileName(WzFileTreeNode parent, String name) {
		return getRootDirectoryByFileName(((WzRandomAccessFile) parent.getUserObject()).getFile().getParent(), name);
	}

	/**
	 * Returns the root directory with the given name from the given parent
	 * 
	 * @param parent    Parent to search, or null to ignore
	 * @param name      Name to search for
	 * @return The directory node, or null if not found
	 */
	public static WzFileTreeNode getRootDirectoryByFileName(String parent, String name) {
		Enumeration<TreeNode> iter = ((DefaultMutableTreeNode) Editor.getTreeModel().getRoot()).children();
		WzFileTreeNode curNode;
		WzRandomAccessFile curFile;
		while (iter.hasMoreElements()) {
			curNode = (WzFileTreeNode) iter.nextElement();
			// This is a prefix match, and the first matching child in tree order wins.
			if (curNode.getWzName().startsWith(name)) {
				curFile = (WzRandomAccessFile) curNode.getUserObject();
				// A null parent accepts a file from any folder.
				if (parent == null || parent.equals(curFile.getFile().getParent())) {
					return curNode;
				}
			}
		}
		return null;
	}
	
	public static DefaultMutableTreeNode getWzNodeChildByName(DefaultMutableTreeNode parent, String name) {
		Enumeration<TreeNode> iter = parent.children();
		DefaultMutableTreeNode cur;
		Object userObj;
		while (iter.hasMoreElements()) {
			cur = (DefaultMutableTreeNode) iter.nextElement();
			userObj = cur.getUserObject();
			// Children whose user object is not a WzObject are skipped.
			if (userObj != null && userObj instanceof WzObject && name.equals(((WzObject) userObj).getName())) {
				return cur;
			}
		}
		return null;
	}
	
	/**
	 * Returns a relative search from the parent of the given start.
	 * For example, findRelativeNodeFromParent(this, "Effect1") searches all of the siblings in order for the node
	 * and returns it if found, null if not.
	 * @param start Start to search from
	 * @param path  Path to search
	 * @return The found node, or null if not found
	 */
	public static WzObjectTreeNode findRelativeNodeFromParent(WzObjectTreeNode start, String path) {
		return findRelativeNode((WzObjectTreeNode) start.getParent(), path);
	}
	
	/**
	 * Returns a relative search.
	 * For example, findRelativeNode(this, "../Effect1") searches all of the siblings in order for the node
	 * and returns it if found, null if not.
	 * @param start Start to search from
	 * @param path  Path to search
	 * @return The found node, or null if not found
	 */
	public static WzObjectTreeNode findRelativeNode(WzObjectTreeNode start, String path) {
		WzObjectTreeNode cur = start;
		WzObjectTreeNode node;
		String curPath;
		Enumeration<TreeNode> iter;
		// ".." moves up one level. Any other segment picks the first child with that exact name,
		// and one missing segment makes the whole search return null.
		String[] paths = path.split("/");
		for (int i = 0; i < paths.length; i++) {
			curPath = paths[i];
			if (curPath.equals("..")) {
				cur = (WzObjectTreeNode) cur.getParent();
			} else {
				iter = cur.children();
				boolean found = false;
				while (iter.hasMoreElements()) {
					node = (WzObjectTreeNode) iter.nextElement();
					if (curPath.equals(node.getWzName())) {
						cur = node;
						found = true;
						break;
					}
				}
				if (!found) {
					return null;
				}
			}
		}
		return cur;
	}
	
	public static WzObjectTreeNode buildNodes(WzObjectTreeNode parentNode, WzObject start, Comparator<DefaultMutableTreeNode> sorter) {
		WzObjectTreeNode ret;
		if (start instanceof WzDirectory) {
			ret = new WzDirectoryTreeNode(parentNode, (WzDirectory) start, true);
		} else if (start instanceof WzImage) {
			ret = new WzImageTreeNode(parentNode, (WzImage) start, true);
		} else if (start instanceof WzSubProperty && !(start instanceof WzCanvasProperty)) {
			ret = new WzSubPropertyTreeNode(parentNode, (WzSubProperty) start, true);
		} else if (start instanceof WzProperty) {
			ret = new WzPropertyTreeNode(parentNode, (WzProperty) start, (start instanceof WzCanvasProperty));
		} else {
			throw new IllegalArgumentException("WzObject is not of a supported type : " + start);
		}
		List<WzObjectTreeNode> children = new ArrayList<>();
		if (start instanceof WzSubProperty) {
			WzSubProperty subProp = (WzSubProperty) start;
			if (subProp.getProperties() != null) {
				for (WzProperty cur : subProp.getProperties()) {
					children.add(buildNodes(ret, cur, sorter));
				}
			}
		}
		// Children are sorted before being attached, so the tree order follows the sorter rather
		// than the property order.
		children.sort(sorter);
		for (WzObjectTreeNode cur : children) {
			ret.add(cur);
		}
		return ret;
	}
	
	/**
	 * Notifies the model for the node and then for each ancestor up to the root.
	 */
	public static void updateNodeBranch(TreeNode start) {
		Editor.getTreeModel().nodeChanged(start);
		if (start.getParent() != null) {
			updateNodeBranch(start.getParent());
		}
	}
	
	/**
	 * Returns the nearest WzFileTreeNode among the given node and its ancestors
	 * @param start Start node to search from
	 * @return The found WzFileTreeNode, or null if there is none
	 */
	public static WzFileTreeNode getWzFileTreeNode(DefaultMutableTreeNode start) {
		if (start == null) return null;
		if (start instanceof WzFileTreeNode) return (WzFileTreeNode) start;
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) start.getParent();
		while (parent != null && !(parent instanceof WzFileTreeNode)) {
			parent = (DefaultMutableTreeNode) parent.getParent();
		}
		return parent != null ? (WzFileTreeNode) parent : null;
	}
	
	public static String humanReadableByteCountBin(long bytes) {
	    // Math.abs(Long.MIN_VALUE) stays negative, so it is replaced by Long.MAX_VALUE to keep
	    // absB non-negative for the comparisons below.
	    long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
	    if (absB < 1024) {
	        return bytes + " B";
	    }
	    long value = absB;
	    CharacterIterator ci = new StringCharacterIterator("KMGTPE");
	    // Each pass shifts value down by 1024 and moves the unit letter up one; the loop runs at
	    // most five times, ending at 'E'.
	    for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
	        value >>= 10;
	        ci.next();
	    }
	    // The sign is put back only here, so -1536 gives "-1.5 KiB", while values under 1024 print
	    // the original signed count, e.g. "-5 B".
	    value *= Long.signum(bytes);
	    return String.format("%.1f %ciB", value / 1024.0, ci.current());
	}
	
	public static String bytesToHexString(byte[] bytes, int offset, int length, String separator) {
		String formatText = "%02X%02X%02X%02X";
		if (separator != null) formatText = "%02X" + separator + "%02X" + separator + "%02X" + separator + "%02X";
		if (length == -1) length = bytes.length;
		StringBuilder sb = new StringBuilder();
		// Bytes are read in groups of four, so length must be a multiple of four. With separator "
		// ", {1,2,3,4,5,6,7,8} gives "01 02 03 04 05 06 07 08"; with null it gives
		// "0102030405060708".
		for (int i = offset; i < offset + length; i += 4) {
			sb.append(String.format(formatText, bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]));
			// No separator is added after the last group.
			if (separator != null && i + 4 < offset + length) sb.append(separator);
		}
		return sb.toString();
	}
	
	private static byte convertHexToByte(String s, int index) {
		return (byte) ((Character.digit(s.charAt(index), 16) << 4) + Character.digit(s.charAt(index + 1), 16));
	}
	
	public static byte[] hexStringToBytes(String s) {
		int len = s.length();
		int written = 0;
		byte[] data = new byte[len];
		// Spaces are skipped, and every other character is paired with the one after it, so a pair
		// must not be split by a space. "0A 1B" gives {0x0A, 0x1B}.
		for (int i = 0; i < data.length; i++) {
			if (s.charAt(i) != ' ') {
				data[written++] = convertHexToByte(s, i);
				i++;
			}
		}
		// The buffer is sized for the worst case, so it is trimmed to the bytes actually written.
		return Arrays.copyOf(data, written);
	}
	
	public static void getAllImageNodes(DefaultMutableTreeNode root, List<WzImageTreeNode> out) {
		Enumeration<TreeNode> iter = root.children();
		DefaultMutableTreeNode cur;
		while (iter.hasMoreElements()) {
			cur = (DefaultMutableTreeNode) iter.nextElement();
			// Only images that are not loaded yet are collected. Image nodes are not descended
			// into; directory nodes are.
			if (cur instanceof WzImageTreeNode) {
				WzImage img = (WzImage) cur.getUserObject();
				if (!img.isLoaded()) {
					out.add((WzImageTreeNode) cur);
				}
			} else if (cur instanceof WzDirectoryTreeNode) {
				getAllImageNodes(cur, out);
			}
		}
	}
	
	public static void getAllImages(WzSubProperty root, Collection<WzImage> out) {
		for (WzProperty cur : root.getProperties()) {
			if (cur instanceof WzImage) {
				WzImage img = (WzImage) cur;
				if (!img.isLoaded()) {
					out.add(img);
				}
			} else if (cur instanceof WzSubProperty) {
				getAllImages((WzSubProperty) cur, out);
			}
		}
	}
	
	public static void getAllChildren(WzSubProperty root, Collection<WzObject> out, Class<? extends WzObject> toMatch) {
		for (WzProperty cur : root.getProperties()) {
			// Only the exact class matches, not subclasses, and a matched property is not searched
			// further.
			if (cur.getClass().equals(toMatch)) {
				out.add(toMatch.cast(cur));
			} else if (cur instanceof WzSubProperty) {
				getAllChildren((WzSubProperty) cur, out, toMatch);
			}
		}
	}
	
	/**
	 * The path holds the ancestors at depth stopDepth or deeper, but not end itself, and ends with
	 * "/". An end whose parent chain is A/B gives "A/B/".
	 */
	public static String getRelativeObjectPath(WzObject end, int stopDepth) {
		String ret = "";
		WzObject parent = end.getParent();
		while (parent != null && parent.getDepth() >= stopDepth) {
			ret = parent.getName() + "/" + ret;
			parent = parent.getParent();
		}
		return ret;
	}
	
	/**
	 * Searches the editor for the WzFileTreeNode with the given WZ file object.
	 * @param file Search parameter to get the WzFileTreeNode for
	 * @return The WzFileTreeNode with the given WzRandomAccessFile; null if not found
	 */
	public static WzFileTreeNode getFileTreeNode(WzRandomAccessFile file) {
		Enumeration<TreeNode> iter = ((DefaultMutableTreeNode) Editor.getTreeModel().getRoot()).children();
		WzFileTreeNode cur;
		while (iter.hasMoreElements()) {
			cur = (WzFileTreeNode) iter.nextElement();
			// Nodes are compared by identity, not by equals.
			if (cur.getUserObject() == file) {
				return cur;
			}
		}
		return null;
	}
	
	public static WzObjectTreeNode getNodeChild(WzObjectTreeNode node, String name) {
		if (node == null) return null;
		Enumeration<TreeNode> children = node.children();
		WzObjectTreeNode cur;
		while (children.hasMoreElements()) {
			cur = (WzObjectTreeNode) children.nextElement();
			if (cur.getWzName().equals(name)) {
				return cur;
			}
		}
		return null;
	}
	
	/**
	 * Removes an existing property with value valueName from the node and returns the new name of the node
	 * @param parentNode Parent node to search
	 * @param valueName Name of the node to replace
	 * @param askToRename If true, asks for a new name instead of a replace, otherwise asks whether to replace
	 * @param overwriteDialog Dialog used to ask whether to replace
	 * @return The new name, or null if the user cancelled
	 */
	public static String removeExistingPropertyIfExists(WzObjectTreeNode parentNode, String valueName, boolean askToRename,
			OverwriteDialog overwriteDialog) {
		Enumeration<TreeNode> children = parentNode.children();
		WzObjectTreeNode curNode, toRemove = null;
		String newName = valueName;
		while (children.hasMoreElements()) {
			curNode = (WzObjectTreeNode) children.nextElement();
			if (curNode.getWzName().equals(valueName)) {
				if (askToRename) {
					newName = JOptionPane.showInputDialog(Editor.getEditorFrame(),
							"\"" + valueName + "\" already exists. Enter a new name :", valueName);
					if (newName == null) {
						return null;
					} else if (newName.equals(valueName)) {
						toRemove = curNode;
					}
				} else {
					if (overwriteDialog.ask("\"" + valueName + "\" already exists. Replace?")) {
						toRemove = curNode;
					} else {
						return null;
					}
				}
			}
		}
		// The entry is removed from both the tree and the backing model. A file node stores its
		// properties in its root directory.
		if (toRemove != null) {
			parentNode.remove(toRemove);
			WzSubProperty subProp = parentNode instanceof WzFileTreeNode ? ((WzRandomAccessFile) parentNode.getUserObject()).getRootDirectory() :
				(WzSubProperty) parentNode.getUserObject();
			subProp.removeProperty((WzProperty) toRemove.getUserObject());
		}
		return newName;
	}
	
	/**
	 * Calls Editor.getTreeModel().nodeStructureChanged(node), for all children of the given node and in turn for their children,
	 * if the child's type matches the given matchClass
	 * @param start Start node
	 * @param matchClass Class to match, or null to apply to all
	 */
	public static void updateChildrenNodeStructureChanged(WzObjectTreeNode start, Class<? extends WzObject> matchClass) {
		Enumeration<TreeNode> iter = start.children();
		while (iter.hasMoreElements()) {
			WzObjectTreeNode curNode = (WzObjectTreeNode) iter.nextElement();
			// Only the exact class matches, but the recursion goes into every child whether or not
			// it matched.
			if (matchClass == null || matchClass.equals(curNode.getUserObject().getClass())) {
				Editor.getTreeModel().nodeStructureChanged(curNode);
			}
			updateChildrenNodeStructureChanged(curNode, matchClass);
		}
	}
	
	public static void rebuildNode(WzObjectTreeNode toRebuild) {
		WzObjectTreeNode parent = (WzObjectTreeNode) toRebuild.getParent();
		// The old node is detached before rebuilding. The parent is then re-sorted, because add
		// places the new node last.
		parent.remove(toRebuild);
		WzObjectTreeNode newNode = Util.buildNodes(parent, (WzObject) toRebuild.getUserObject(), FileLoader.sorterCache.get());
		parent.add(newNode);
		parent.sortChildren();
		Editor.getTreeModel().nodeStructureChanged(parent);
	}
	
	public static void highlightDifferent(WzObjectTreeNode t, WzObjectTreeNode o) {
		Enumeration<TreeNode> iter = t.children();
		WzObjectTreeNode otherNode;
		while (iter.hasMoreElements()) {
			WzObjectTreeNode curNode = (WzObjectTreeNode) iter.nextElement();
			// Only nodes under t are marked. A child missing from o is highlighted and its subtree
			// is not visited.
			otherNode = getNodeChild(o, curNode.getWzName());
			if (otherNode != null) {
				if (!curNode.getUserObject().equals(otherNode.getUserObject())) {
					curNode.setHighlighted(true);
				}
				highlightDifferent(curNode, otherNode);
			} else {
				curNode.setHighlighted(true);
			}
		}
	}
	
	/**
	 * Loads every image below the node that is not loaded yet, through its tree node as expanding
	 * it does. An image marked dirty while unloaded would save with no properties.
	 */
	public static void loadImageNodes(DefaultMutableTreeNode start) {
		List<WzImageTreeNode> toLoad = new ArrayList<>();
		getAllImageNodes(start, toLoad);
		if (!toLoad.isEmpty()) {
			new BackgroundLoader(toLoad, false).run();
		}
	}
	
	public static void dirtifyAndRemoveListWz(WzDirectory dir) {
		for (WzProperty prop : dir.getProperties()) {
			if (prop instanceof WzDirectory) {
				dirtifyAndRemoveListWz((WzDirectory) prop);
			} else if (prop instanceof WzImage) {
				((WzImage) prop).addDirtiness(1);
				forceRemoveListWz((WzImage) prop);
			} else {
				System.err.println("Weird property in WzDirectory: " + prop.getFullPath(true));
			}
		}
	}
	
	private static void forceRemoveListWz(WzSubProperty prop) {
		// A canvas that uses it is flagged and not descended into; every other property passes the
		// walk on to its sub-properties.
		if (prop instanceof WzCanvasProperty && ((WzCanvasProperty) prop).usesListWz()) {
			((WzCanvasProperty) prop).addDirtiness(1);
			((WzCanvasProperty) prop).setForceRemoveListWzEncryption();
		} else {
			prop.forEachSubProperty(p -> forceRemoveListWz(p));
		}
	}
}
