/*
 * Collects objects of one exact class from the selected tree nodes, works out the subdirectories
 * to create, then passes each object and its target file to a caller-supplied consumer. Callers
 * construct it, call setSaveDir, then createDirs, then forEachFile. With fullDir, paths mirror
 * each object's full path; otherwise they are taken relative to the shallowest selected node.
 */
package provider;

import editor.OverwriteDialog;
import editor.Util;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.property.WzSubProperty;

public class Exporter<T extends WzObject> {
	private final String fileExtension;
	private final boolean fullDir;
	private File saveDir;
	private List<T> toExport;
	/**
	 * Stays -1 while objects are collected in the constructor; only the relative-path branch
	 * replaces it.
	 */
	private int smallestDepth = -1;
	private List<String> dirsToCreate;
	
	public Exporter(String fileExtension, List<WzObjectTreeNode> nodes, Class<? extends WzObject> toMatch, boolean fullDir) {
		this.fileExtension = fileExtension;
		this.fullDir = fullDir;

		// With no nodes, toExport and dirsToCreate stay null.
		if (nodes.isEmpty()) {
			return;
		}
		
		toExport = new ArrayList<>();
		
		List<WzObject> allObjects = new ArrayList<>();
		
		for (DefaultMutableTreeNode cur : nodes) {
			WzObject obj;
			
			// A file node contributes its root directory.
			if (cur instanceof WzFileTreeNode) {
				obj = ((WzRandomAccessFile) cur.getUserObject()).getRootDirectory();
			} else {
				obj = (WzObject) cur.getUserObject();
			}
			
			// Only an exact class match is kept. A non-matching sub-property is searched for
			// descendants of that class, and any other object is dropped.
			if (obj.getClass().equals(toMatch)) {
				allObjects.add(obj);
			} else {
				if (obj instanceof WzSubProperty && obj.getDepth() >= smallestDepth) {
					Util.getAllChildren((WzSubProperty) obj, allObjects, toMatch);
				}
			}
		}
		
		for (WzObject cur : allObjects) {
			// The cast is unchecked, so toMatch must be the class that T stands for.
			toExport.add((T) cur);
		}
		
		// Uses the shallowest selected depth, counting non-WzObject user objects as 0. For
		// example, nodes at depths 3 and 5 give 3, so paths start below depth 3.
		if (!fullDir) {
			smallestDepth = Integer.MAX_VALUE;
			
			for (DefaultMutableTreeNode cur : nodes) {
				int depth;
				
				if (cur.getUserObject() instanceof WzObject) {
					depth = ((WzObject) cur.getUserObject()).getDepth();
				} else {
					 depth = 0;
				}
				
				if (depth < smallestDepth) {
					smallestDepth = depth;
				}
			}
			
			Set<String> directories = new HashSet<>();

			for (T cur : toExport) {
				directories.add(Util.getRelativeObjectPath(cur, smallestDepth));
			}
			
			dirsToCreate = new ArrayList<>(directories);
		} else {
			Set<String> dirs = new HashSet<>();
			
			toExport.forEach(t -> dirs.add(t.getFullPath(false)));
			
			dirsToCreate = new ArrayList<>(dirs);
		}
	}
	
	public void setSaveDir(File saveDir) {
		this.saveDir = saveDir;
	}
	
	public int getExportCount() {
		return toExport.size();
	}
	
	public void createDirs() {
		if (saveDir == null) {
			throw new IllegalStateException("Save directory is null.");
		}
		
		for (String cur : dirsToCreate) {
			new File(saveDir.getAbsolutePath() + File.separator + cur).mkdirs();
		}
	}
	
	// Overwrite warnings are handled here.
	public void forEachFile(ExportConsumer<T> consumer) {
		// A declined overwrite skips only that object. A consumer returning false stops the
		// remaining exports, and an IOException from it ends the loop and is printed.
		if (saveDir == null) {
			throw new IllegalStateException("Save directory is null.");
		}
		
		OverwriteDialog overwriteDialog = new OverwriteDialog("Overwrite?");
		
		try {
			for (T cur : toExport) {
				String filename;
				
				if (fullDir) {
					filename = cur.getFullPath();
				} else {
					filename = Util.getRelativeObjectPath(cur, smallestDepth) + cur.getName();
				}
				
				// The name is lowercased before the comparison, so "Mob.img" with ".png" becomes
				// "Mob.img.png", and an extension written with capitals is always appended.
				if (!filename.toLowerCase().endsWith(fileExtension)) {
					filename += fileExtension;
				}
				
				File newFile = new File(saveDir.getAbsolutePath() + File.separator + filename);
				
				if (newFile.exists() && !overwriteDialog.askOnAWTThread("Overwrite \"" + cur.getName() + fileExtension + "\"?")) {
					continue;
				}
				
				if (!consumer.accept(cur, newFile)) {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false to stop exporting; any IOException it throws ends the whole loop.
	 */
	public interface ExportConsumer<T extends WzObject> {
		boolean accept(T object, File newFile) throws IOException;
	}
}
