/*
 * Saves WZ files, including over the files they were read from. saveInPlace asks for confirmation
 * and picks either every dirty file or the selected one. createWzWritingFiles then opens the
 * outputs, moving an input aside when the output path equals it. saveFiles starts a progress
 * tracker and a worker thread running run(). run() writes each file, cleans up, and then on the
 * event thread unloads the file's tree node and queues the written file for loading.
 */
package provider;

import editor.Editor;
import editor.SaveProgressTracker;
import editor.Util;
import editor.nodes.WzFileTreeNode;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzWriter;

public class FileSaver implements Runnable {
	/**
	 * These arrays and overwrite are parallel: one index per file.
	 */
	private WzRandomAccessFile[] inputFiles;
	private WzRandomAccessFile[] outputFiles;
	private boolean[] overwrite;
	private SaveProgressTracker progressTracker;
	/**
	 * The sum of the inputs' image counts, used as the progress goal.
	 */
	private int totalImages;
	
	public static void saveInPlace(boolean all) {
		try {
			// Any answer other than yes returns without saving.
			if (JOptionPane.showConfirmDialog(Editor.getEditorFrame(), "Overwrite original file(s)?", "Save", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			
			FileSaver saver = new FileSaver();
			
			if (all) {
				@SuppressWarnings("unchecked")
				Enumeration<TreeNode> iter = ((DefaultMutableTreeNode) Editor.getTreeModel().getRoot()).children();

				List<WzFileTreeNode> filesToSave = new ArrayList<>();
				List<File> files = new ArrayList<>();
				List<WzWriter> writers = new ArrayList<>();
				
				while (iter.hasMoreElements()) {
					WzFileTreeNode curNode = (WzFileTreeNode) iter.nextElement();
					WzRandomAccessFile file = (WzRandomAccessFile) curNode.getUserObject();
					
					// Files whose root directory is not dirty are skipped, and an error is shown
					// if none remain.
					if (!file.getRootDirectory().isDirty()) {
						continue;
					}
					
					filesToSave.add(curNode);
					files.add(file.getFile());
					writers.add(file.createWriter());
				}
				
				if (filesToSave.isEmpty()) {
					Editor.showError("No files require saving.");
					return;
				}
				
				saver.createWzWritingFiles(filesToSave.toArray(new WzFileTreeNode[0]), files.toArray(new File[0]), writers.toArray(new WzWriter[0]));
			} else {
				// The selected file is saved whether or not it is dirty.
				WzFileTreeNode fileNode = Util.getWzFileTreeNode((DefaultMutableTreeNode) Editor.getTree().getLastSelectedPathComponent());
				
				if (fileNode == null) {
					Editor.showError("No file selected.");
					return;
				}
				
				WzRandomAccessFile file = (WzRandomAccessFile) fileNode.getUserObject();
				
				saver.createWzWritingFiles(new WzFileTreeNode[]{fileNode}, new File[]{file.getFile()}, new WzWriter[]{file.createWriter()});
			}

			saver.saveFiles();
		} catch (Exception e) {
			// Any failure while preparing, including the UncheckedIOException from
			// createWzWritingFiles, ends in this one message.
			Editor.showError("An error occured when saving file(s).");
		}
	}
	
	/**
	 * The three arrays are parallel: one index describes one file. If a file can't be moved aside
	 * or an output can't be opened, nothing is saved: the outputs opened so far are closed, the
	 * inputs go back to their paths and an UncheckedIOException is thrown.
	 */
	public void createWzWritingFiles(WzFileTreeNode[] inputs, File[] outputFileObjects, WzWriter[] writers) {
		outputFiles = new WzRandomAccessFile[inputs.length];
		inputFiles = new WzRandomAccessFile[inputs.length];
		overwrite = new boolean[inputs.length];
		
		try {
			for (int i = 0; i < inputs.length; i++) {
				WzRandomAccessFile input = (WzRandomAccessFile) inputs[i].getUserObject();
				
				// Overwriting is detected by File equality of the input and output paths.
				overwrite[i] = input.getFile().equals(outputFileObjects[i]);

				// Change the file name since the output file might have the same name.
				if (overwrite[i]) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The input is renamed to its path plus a random non-negative suffix, for
					// example "Map.wz" to "Map.wz.12345", freeing the original path for the
					// output.
					if (!input.renameFile(input.getFile().getAbsolutePath() + "." + Math.abs(new Random().nextInt()))) {
						throw new IOException("Could not move " + input.getFile() + " aside.");
					}
				}
				
				outputFiles[i] = new WzRandomAccessFile(outputFileObjects[i], "rw", null, writers[i]);
				
				inputFiles[i] = input;
				
				// Adds to any total left from an earlier call on the same saver.
				totalImages += inputFiles[i].getTotalImageCount();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The rollback walks every index; entries not reached yet have a null output and
			// overwrite false, so they are left alone. Each moved input is renamed back to its
			// original path after any opened output there is deleted.
			for (int i = 0; i < inputs.length; i++) {
				try {
					if (outputFiles[i] != null) {
						outputFiles[i].close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				if (overwrite[i]) {
					if (outputFiles[i] != null) {
						outputFiles[i].getFile().delete();
					}
					((WzRandomAccessFile) inputs[i].getUserObject()).renameFile(outputFileObjects[i].getAbsolutePath());
				}
			}
			throw new UncheckedIOException(e);
		}
	}
	
	public void saveFiles() {
		// Must follow a successful createWzWritingFiles, because the tracker reads outputFiles and
		// totalImages.
		progressTracker = new SaveProgressTracker("Saved nodes") {
			@Override
			public boolean isRunning() {
				// Counts as running while any output still has the SAVING status.
				boolean isRunning = false;
				
				for (WzRandomAccessFile cur : FileSaver.this.outputFiles) {
					if (cur.getSaveStatus() == WzRandomAccessFile.WzSaveStatus.SAVING) {
						isRunning = true;
					}
				}
				
				return isRunning;
			}

			@Override
			public int getProgress() {
				int savedNodes = 0;
				
				for (WzRandomAccessFile curFile : FileSaver.this.outputFiles) {
					// Progress is the sum of the saved image counts in each writer's header.
					savedNodes += curFile.getWriter().getHeader().getSavedImageCount();
				}
				
				return savedNodes;
			}

			@Override
			public int getProgressGoal() {
				return FileSaver.this.totalImages;
			}

			@Override
			public void onCancel(boolean fromClose) {
				// Cancelling only sets SAVING_CANCELLING on outputs that are not done; run() then
				// leaves those outputs without DONE_SAVING.
				if (FileSaver.this.outputFiles == null) {
					return;
				}
				
				for (WzRandomAccessFile cur : FileSaver.this.outputFiles) {
					if (cur != null && cur.getSaveStatus() != WzRandomAccessFile.WzSaveStatus.DONE_SAVING) {
						cur.setSaveStatus(WzRandomAccessFile.WzSaveStatus.SAVING_CANCELLING);
					}
				}
			}
		};

		// The worker starts before the tracker so the tracker sees the outputs already in use.
		new Thread(this).start();
		progressTracker.start();
	}

	@Override
	public void run() {
		// Files are written one after another, in array order.
		for (int i = 0; i < outputFiles.length; i++) {
			try {
				outputFiles[i].writeToWzFile(inputFiles[i]);
				outputFiles[i].close();

				if (outputFiles[i].getSaveStatus() != WzRandomAccessFile.WzSaveStatus.SAVING_CANCELLED && outputFiles[i].getSaveStatus() != WzRandomAccessFile.WzSaveStatus.SAVING_CANCELLING) {
					outputFiles[i].setSaveStatus(WzRandomAccessFile.WzSaveStatus.DONE_SAVING);
				}

				// Delete the input file if the output file had the same name.
				if (overwrite[i]) {
					inputFiles[i].getFile().delete();
				}
			} catch (Exception e) {
				// On failure, a moved-aside input is restored: the partial output is deleted and
				// the input is renamed to the output's path, which is the original name.
				outputFiles[i].setSaveStatus(WzRandomAccessFile.WzSaveStatus.SAVING_CANCELLED);
				
				if (overwrite[i]) {
					try {
						outputFiles[i].close();
						outputFiles[i].getFile().delete();
						
						inputFiles[i].getFile().renameTo(outputFiles[i].getFile());
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				
				e.printStackTrace();
			}
			
			// Copied into locals so the lambda captures this file's pair.
			WzRandomAccessFile inputFile = inputFiles[i];
			WzRandomAccessFile outputFile = outputFiles[i];
			
			// Runs even after a failure or cancel, so the tree node is reloaded from whatever file
			// now sits at the output path, using a clone of the writer's keys.
			EventQueue.invokeLater(() -> {
				DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) Editor.getTreeModel().getRoot();
				
				@SuppressWarnings("unchecked")
				Enumeration<TreeNode> iter = rootNode.children();
				WzFileTreeNode fileNode = null;
				
				while (iter.hasMoreElements()) {
					DefaultMutableTreeNode cur = (DefaultMutableTreeNode) iter.nextElement();
					
					if (cur.getUserObject() == inputFile) {
						fileNode = (WzFileTreeNode) cur;
						break;
					}
				}
				
				// Unloading a String.wz also drops the other files' references to its string
				// cache, so they take the reloaded one's.
				if (fileNode != null) {
					fileNode.unload();
					FileLoader.loadFile(outputFile.getFile(), outputFile.getWriter().getKeyInfo().clone());
				}
			});
		}
	}
}
