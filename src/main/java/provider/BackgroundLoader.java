/*
 * Loads a batch of image tree nodes on a worker thread, treating every node as part of the file
 * that owns the first one. Each image is loaded while holding that file's monitor, and is skipped
 * if it is already loading or loaded. Each loaded node is then published so that process()
 * refreshes its subtree on the event thread. String.wz images also feed the file node's string
 * cache, and the parent directory or file node counts each load. In full-load mode the run stops
 * if the file leaves background loading; otherwise it ends by marking the file done, closing it
 * and recording the elapsed time.
 */
package provider;

import editor.Config;
import editor.Editor;
import editor.Util;
import editor.nodes.WzDirectoryTreeNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;

public class BackgroundLoader extends SwingWorker<Void, DefaultMutableTreeNode> {
	private final List<WzImageTreeNode> nodes;
	private final boolean fullLoad;
	
	public BackgroundLoader(List<WzImageTreeNode> nodes, boolean fullLoad) {
		this.nodes = nodes;
		this.fullLoad = fullLoad;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		// Each pool thread keeps its own sorter through the ThreadLocal in FileLoader, so no
		// sorter is shared between concurrent loaders.
		Config.WzSorter sorter = FileLoader.sorterCache.get();
		
		WzRandomAccessFile file = ((WzImage) nodes.get(0).getUserObject()).getWzFile();
		boolean belongsToStringWz = file.isStringWz() && Config.getBoolean("loadStringWz", true);
		// The file node is looked up only when it is used: for the string cache or for the
		// full-load timing. Otherwise it stays null, and the later uses are guarded by the same
		// two flags.
		WzFileTreeNode fileNode = !belongsToStringWz && !fullLoad ? null : Util.getFileTreeNode(file);
		
		// An unloaded file yields nothing, and no node is published.
		if (file.getLoadingStatus() == WzRandomAccessFile.WzLoadStatus.UNLOAD) {
			return null;
		}
		
		WzReader reader = file.getReader();
		
		for (WzImageTreeNode curNode : nodes) {
			WzImage cur = (WzImage) curNode.getUserObject();
			WzObjectTreeNode parent = (WzObjectTreeNode) curNode.getParent();
			
			// Locking on the file serializes use of its single shared reader across loader
			// threads. Keeping the check and the load in one block means a node queued twice is
			// loaded only once.
			synchronized (file) {
				if (cur.isLoading() || cur.isLoaded()) {
					continue;
				}
				
				try {
					curNode.load(parent, file, reader, true, sorter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (belongsToStringWz) {
				fileNode.getStringCache().addStringData(curNode);
			}
			
			publish(curNode);
			
			if (parent != null) {
				if (parent instanceof WzDirectoryTreeNode) {
					((WzDirectoryTreeNode) parent).incrementLoadedNodes();
				} else {
					if (parent instanceof WzFileTreeNode) {
						((WzFileTreeNode) parent).incrementLoadedNodes();
					}
				}
			}
			
			// A full load stops early once the file's status changes away from background loading,
			// so the done-loading steps below are skipped.
			if (fullLoad && file.getLoadingStatus() != WzRandomAccessFile.WzLoadStatus.LOADING_IN_BACKGROUND) {
				return null;
			}
		}
		
		if (fullLoad) {
			synchronized (file) {
				file.setLoadingStatus(WzRandomAccessFile.WzLoadStatus.DONE_LOADING);
				
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("Fully loaded.");
			file.setFullyLoaded(true);
			// Converts nanoseconds to whole milliseconds, for example 2,500,000,000 ns becomes
			// 2500.
			fileNode.setFullLoadTimeTaken((long) ((System.nanoTime() - fileNode.getFullLoadStartTime()) / 1_000_000d));

			EventQueue.invokeLater(() -> Editor.getTreeModel().nodeChanged(fileNode));
		}
		
		return null;
	}
	
	@Override
	protected void process(List<DefaultMutableTreeNode> nodes) {
		DefaultTreeModel model = Editor.getTreeModel();

		for (DefaultMutableTreeNode cur : nodes) {
			model.nodeStructureChanged(cur);
		}
	}
}
