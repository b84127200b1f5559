package provider;

import editor.Config;
import editor.Config.WzSorter;
import editor.Editor;
import editor.Util;
import editor.nodes.WzDirectoryTreeNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;
import editor.nodes.WzSubPropertyTreeNode;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzHeader;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzKeys;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzRandomAccessFile.WzLoadStatus;
import maple.provider.wz.WzReader;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSoundProperty;
import maple.provider.wz.property.WzSubProperty;

/**
 * Loads one WZ file on a worker thread. Swing tree edits go through EventQueue.invokeAndWait, and
 * parsing runs on the calling thread between those edits.
 */
public class WzLoader implements Runnable {
	private final File file;
	private final WzKeys keyInfo;

	protected WzLoader(File file, WzKeys keyInfo) {
		this.file = file;
		this.keyInfo = keyInfo;
	}

	@Override
	public void run() {
		// Used for adding the actual file object to the tree, uses eventQueue
		DefaultTreeModel model = Editor.getTreeModel();
		DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode) model.getRoot();

		WzRandomAccessFile wzFile;
		try {
			wzFile = new WzRandomAccessFile(file, "r", new WzReader(keyInfo), null);
		} catch (FileNotFoundException e) {
			System.err.println("Could not find file \"" + file.getAbsolutePath() + "\".");
			e.printStackTrace();
			return;
		}
		wzFile.setLoadingStatus(WzLoadStatus.LOADING_STRUCTURE);

		WzFileTreeNode newNode = new WzFileTreeNode(wzFile, true);
		// Add our newly created node and complete the base file tree
		try {
			// This blocks until the file node is in the tree. loadStringWz runs here, after the
			// add, because it scans the root's children and must see this node among them.
			EventQueue.invokeAndWait(() -> {
				rootTreeNode.add(newNode);
				model.reload();

				if (Config.getBoolean("loadStringWz", true)) {
					loadStringWz(newNode);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The timer starts after the first tree update, so the measured time covers only parsing.
		newNode.setLoadStartTime(System.nanoTime());

		List<DefaultMutableTreeNode> childNodes = new ArrayList<>();
		boolean deferredLoading = Boolean.parseBoolean(Config.props.getProperty("useDeferredLoading"));

		try {
			// Start parsing the WZ file
			// Can't use tryWithResource because that closes the underlying stream
			// Header, seek and directory reads share one file pointer. Holding the file's monitor
			// keeps any other code that locks the same object from moving it during this sequence.
			synchronized (wzFile) {
				wzFile.readHeader();

				// With no key info given, the reader is handed the default key set to try.
				if (wzFile.getReader().getKeyInfo() == null) {
					wzFile.setKeysToTry(CustomWzKeys.getDefaultKeys());
				}
				WzReader reader = wzFile.getReader();
				WzHeader header = wzFile.getReader().getHeader();

				// The file node stays in the tree with no children, and its status records why.
				if (!header.isValid()) {
					wzFile.setLoadingStatus(WzLoadStatus.INVALID_HEADER);
					return;
				}

				// The root directory is read from the content position that the header reports.
				wzFile.seek(header.getContentPosition());
				wzFile.loadRootDirectory();

				WzDirectory root = wzFile.getRootDirectory();
				for (WzProperty cur : root.getProperties()) {
					if (cur instanceof WzImage) {
						WzImageTreeNode newImgNode = new WzImageTreeNode(newNode, (WzImage) cur, true);
						// With deferred loading, image nodes are created here but their contents
						// are not parsed.
						newImgNode.load(newNode, wzFile, reader, !deferredLoading, FileLoader.sorterCache.get());
						childNodes.add(newImgNode);
					} else if (cur instanceof WzDirectory) {
						childNodes.add(loadDirectory(newNode, wzFile, reader, (WzDirectory) cur, true, !deferredLoading, FileLoader.sorterCache.get(), null));
					}
				}
				// Only a non-deferred load parses everything, so only then is the file marked
				// fully loaded.
				if (!deferredLoading) {
					wzFile.setFullyLoaded(true);
				}
			}
		} catch (Exception e) {
			// On failure the file node stays in the tree, and none of the collected children are
			// attached.
			wzFile.setLoadingStatus(WzLoadStatus.ERROR);
			e.printStackTrace();
			return;
		}

		// Nanoseconds are converted to milliseconds and truncated, e.g. 2,500,000 ns gives 2 ms.
		long timeTaken = (long) ((System.nanoTime() - newNode.getLoadStartTime()) / 1000000.0);
		newNode.setInitialLoadTimeTaken(timeTaken);
		if (!deferredLoading) {
			newNode.setFullLoadTimeTaken(timeTaken);
		}
		// Sorting happens off the Swing thread, so the Swing thread only has to append.
		childNodes.sort(FileLoader.sorterCache.get());

		// The status is set before the children become visible in the tree.
		wzFile.setLoadingStatus(deferredLoading ? WzLoadStatus.DONE_PARTIAL : WzLoadStatus.DONE_LOADING);
		// Update the tree with our newly populated nodes (can only edit tree in swing
		// thread)
		try {
			EventQueue.invokeAndWait(() -> {
				for (DefaultMutableTreeNode child : childNodes) {
					newNode.add(child);
				}
				model.reload();
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If deferred loading is on, so far all we have is the file's directory
		// structure
		// Prioritize parsing String.wz images if they exist
		if (deferredLoading && wzFile.isStringWz() && Config.getBoolean("loadStringWz", true)) {
			List<WzImageTreeNode> imagesToLoad = new ArrayList<>();
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Cash.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Consume.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Eqp.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Etc.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Ins.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Map.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Mob.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Npc.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Pet.img"));
			imagesToLoad.add((WzImageTreeNode) Util.getNodeChild(newNode, "Skill.img"));
			for (WzImageTreeNode cur : imagesToLoad) {
				FileLoader.priorityLoad(cur);
			}
		}
	}

	/**
	 * Loads this directory and its subdirectories into tree nodes.
	 * 
	 * @param parentNode The parent node.
	 * @param file       The file.
	 * @param reader     The reader.
	 * @param dir        The directory.
	 * @param load       Whether or not to load each property.
	 * @param firstLoad  Whether or not this is the first time the image was loaded.
	 * @param sorter     The cached sorter.
	 * @param imagesOut  The buffer of images in all loaded subdirectories, <u>if
	 *                   applicable</u>, can be <code>null</code>.
	 * @return The loaded directory.
	 */
	public static WzDirectoryTreeNode loadDirectory(WzObjectTreeNode parentNode, WzRandomAccessFile file,
			WzReader reader, WzDirectory dir, boolean load, boolean firstLoad, WzSorter sorter,
			List<WzImageTreeNode> imagesOut) throws IOException {
		// Images of this directory are added to children and imagesOut before subdirectories are
		// recursed. imagesOut therefore lists a directory's own images before those of its
		// subdirectories, while the tree order comes from the sort below.
		if (load) {
			dir.load(file, reader);
		}
		WzDirectoryTreeNode thisNode = new WzDirectoryTreeNode(parentNode, dir, true);
		// Collect the children first so they can be sorted before being added
		List<DefaultMutableTreeNode> children = new ArrayList<>(dir.getProperties().size());
		for (WzProperty cur : dir.getProperties()) {
			if (cur instanceof WzImage) {
				WzImageTreeNode newNode = new WzImageTreeNode(thisNode, (WzImage) cur, true);
				newNode.load(thisNode, file, reader, firstLoad, sorter);
				children.add(newNode);
				if (imagesOut != null) {
					imagesOut.add(newNode);
				}
			}
		}
		// Subdirectories receive the same load and firstLoad flags and the same imagesOut buffer.
		for (WzProperty cur : dir.getProperties()) {
			if (cur instanceof WzDirectory) {
				children.add(loadDirectory(thisNode, file, reader, (WzDirectory) cur, load, firstLoad, sorter,
						imagesOut));
			}
		}
		children.sort(sorter);
		for (DefaultMutableTreeNode cur : children) {
			thisNode.add(cur);
		}
		return thisNode;
	}

	/**
	 * Builds a tree node for a sub-property and, recursively, for all of its children. Canvas
	 * properties get a property node even though they can hold children.
	 */
	public static DefaultMutableTreeNode loadSubProperty(WzObjectTreeNode parentNode, WzRandomAccessFile file,
			WzReader reader, WzSubProperty prop, boolean load, WzSorter sorter) throws IOException {
		if (load) {
			prop.load(file, reader);
		}
		WzObjectTreeNode thisNode;
		if (prop instanceof WzCanvasProperty) {
			thisNode = new WzPropertyTreeNode(parentNode, prop, true);
		} else {
			thisNode = new WzSubPropertyTreeNode(parentNode, prop, true);
		}
		Collection<WzProperty> props = prop.getProperties();
		// A null property collection yields a node with no children.
		if (props != null) {
			List<DefaultMutableTreeNode> children = new ArrayList<>(props.size());
			for (WzProperty cur : props) {
				if (cur instanceof WzSubProperty) {
					children.add(loadSubProperty(thisNode, file, reader, (WzSubProperty) cur, load, sorter));
				} else {
					// Sound properties are loaded here even when load is false, but only if not
					// already loaded.
					if (cur instanceof WzSoundProperty && !cur.isLoaded()) {
						cur.load(file, reader);
					}
					children.add(new WzPropertyTreeNode(thisNode, cur, false));
				}
			}
			children.sort(sorter);
			for (DefaultMutableTreeNode cur : children) {
				thisNode.add(cur);
			}
		}
		return thisNode;
	}

	/**
	 * Links this file to a string cache shared by files in the same directory, matched on the
	 * parent path string.
	 */
	private static void loadStringWz(WzFileTreeNode thisNode) {
		WzRandomAccessFile wzFile = (WzRandomAccessFile) thisNode.getUserObject();
		String parentDir = wzFile.getFile().getParent();
		Enumeration<TreeNode> iter = ((DefaultMutableTreeNode) Editor.getTreeModel().getRoot()).children();
		// A String.wz file creates a new cache and gives it to every file in the same directory
		// that has none, including files loaded before it. This node already holds the cache, so
		// the loop skips it.
		if (wzFile.isStringWz()) {
			// Share a new string cache with the files in the same directory that have none
			StringCache newCache = new StringCache(thisNode);
			thisNode.setStringCache(newCache);
			while (iter.hasMoreElements()) {
				WzFileTreeNode cur = (WzFileTreeNode) iter.nextElement();
				WzRandomAccessFile curFile = ((WzRandomAccessFile) cur.getUserObject());
				if (cur.getStringCache() == null && curFile.getFile().getParent().equals(parentDir)) {
					cur.setStringCache(newCache);
				}
			}
		} else {
			// Reuse the string cache of a file in the same directory
			while (iter.hasMoreElements()) {
				WzFileTreeNode cur = (WzFileTreeNode) iter.nextElement();
				WzRandomAccessFile curFile = ((WzRandomAccessFile) cur.getUserObject());
				if (curFile.getFile().getParent().equals(parentDir) && cur.getStringCache() != null) {
					thisNode.setStringCache(cur.getStringCache());
					break;
				}
			}
		}
	}
}
