/*
 * Exports the selected file, directory and image tree nodes as one XML or IMG file per image. The
 * constructor keeps the eligible nodes and builds an Exporter for them. save() then asks for a
 * target directory, and the chosen filter decides the encryption keys. It starts run() on a new
 * thread and shows a progress tracker. The worker and the tracker share isRunning and
 * saveProgress: the tracker reads both, the worker updates both, and cancelling clears isRunning.
 */
package provider;

import editor.Editor;
import editor.SaveProgressTracker;
import editor.nodes.WzDirectoryTreeNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFileChooser;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import maple.provider.wz.WzHeader;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzKeys;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzUtil;
import maple.provider.wz.WzWriter;
import maple.provider.wz.property.WzProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import provider.FileLoader.WzKeyInfoFileFilter;

public class XmlImgSaver implements Runnable {
	private final static WzKeyInfoFileFilter[] fileFilters = new WzKeyInfoFileFilter[FileLoader.wzEncFileFilters.length];
	static {
		// Slot 0 of the copied filters is replaced by a filter with null keys, so run() falls back
		// to each image's parent-file keys; the remaining slots are copied unchanged.
		fileFilters[0] = new WzKeyInfoFileFilter("Same as parent file", null);
		for (int i = 1; i < FileLoader.wzEncFileFilters.length; i++) {
			fileFilters[i] = FileLoader.wzEncFileFilters[i];
		}
	}
	/**
	 * Static, so one chooser is shared by every saver. It is built by the first constructor that
	 * gets a non-empty selection.
	 */
	private static JFileChooser fc;
	private final boolean includeData;
	private final boolean img;
	private Exporter<WzImage> exporter;

	private List<WzObjectTreeNode> nodes;
	private WzKeys exportKeys = null;
	private AtomicBoolean isRunning = new AtomicBoolean(true);
	private AtomicInteger saveProgress = new AtomicInteger();

	/**
	 * Creates a new XML/IMG saver.
	 * 
	 * @param selectedNodes The selected nodes.
	 * @param includeData   Whether or not to include data.
	 * @param img           Whether or not to save as IMG.
	 * @param fullDir       Whether or not to save the whole directory tree.
	 */
	public XmlImgSaver(List<DefaultMutableTreeNode> selectedNodes, boolean includeData, boolean img, boolean fullDir) {
		this.includeData = includeData;
		this.img = img;
		// An empty selection leaves nodes and exporter null, and save() then returns at once. If
		// no selected node qualifies below, nodes is instead an empty list.
		if (selectedNodes.isEmpty()) {
			return;
		}
		nodes = new ArrayList<>();
		selectedNodes.forEach(t -> {
			if (t instanceof WzFileTreeNode || t instanceof WzDirectoryTreeNode || t instanceof WzImageTreeNode) {
				nodes.add((WzObjectTreeNode) t);
			}
		});
		exporter = new Exporter<>(img ? ".img" : ".xml", nodes, WzImage.class, fullDir);
		if (fc == null) {
			fc = new JFileChooser();
			fc.setAcceptAllFileFilterUsed(false);
			for (WzKeyInfoFileFilter cur : fileFilters) {
				fc.addChoosableFileFilter(cur);
			}
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
	}

	/**
	 * Saves the imgs.
	 */
	public void save() {
		if (nodes == null) {
			return;
		}

		if (fc.showSaveDialog(Editor.getEditorFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// With the "Same as parent file" filter this is null.
		exportKeys = ((WzKeyInfoFileFilter) fc.getFileFilter()).getKeyInfo();
		exporter.setSaveDir(fc.getSelectedFile());
		exporter.createDirs();

		SaveProgressTracker tracker = new SaveProgressTracker("Exported") {
			@Override
			public void onCancel(boolean fromClose) {
				isRunning.set(false);
			}

			@Override
			public boolean isRunning() {
				return isRunning.get();
			}

			@Override
			public int getProgressGoal() {
				return exporter.getExportCount();
			}

			@Override
			public int getProgress() {
				return saveProgress.get();
			}
		};
		// The worker starts before the tracker. The tracker's goal comes from the exporter's
		// export count and its progress from saveProgress.
		new Thread(this).start();
		tracker.start();
	}

	@Override
	public void run() {
		try {
			if (img) {
				WzWriter writer = new WzWriter(exportKeys);
				writer.setHeader(new WzHeader());
				// The callback returns false once isRunning is cleared. It returns true after
				// every other image, including ones that failed.
				exporter.forEachFile((img, file) -> {
					try {
						if (!isRunning.get()) {
							return false;
						}
						// Progress is counted before loading or writing, so an image that fails
						// still advances the tracker.
						saveProgress.incrementAndGet();
						// Images loaded only for this export are unloaded afterwards; images that
						// were already open stay loaded.
						boolean wasLoaded = img.isLoaded();
						try {
							if (!wasLoaded) {
								WzUtil.fullyLoadImage(img);
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							return true;
						}

						// One writer is reused for all images, so with null exportKeys its keys
						// are reset from each image's own file every time.
						if (exportKeys == null) {
							// Use the parent file's keys
							writer.setKeyInfo(img.getWzFile().getReader().getKeyInfo());
						}
						// Ensure that the exported version is the same as the parent file
						writer.getHeader().setVersion(img.getWzFile().getReader().getHeader().getVersion());

						try (WzRandomAccessFile wzFile = new WzRandomAccessFile(file, "rw", null, writer)) {
							// Saving at offset 0 rewrites the image's offset and size, and clears its
							// changed state. They are restored so the in-memory image still
							// describes its place in the source file, and the file's next save
							// still writes the image's edits.
							long oldOffset = img.offsetToData;
							int oldSize = img.getSize();
							boolean wasDirty = img.isDirty();
							img.save(wzFile, writer, 0);
							img.setOffsetToData(oldOffset);
							img.setSize(oldSize);
							img.setIsNew(wasDirty);
							// Truncating at the write position drops leftover bytes when an
							// existing, longer file is overwritten.
							wzFile.getChannel().truncate(wzFile.getFilePointer());
						}

						if (!wasLoaded) {
							img.unload();
						}
					} catch (Exception e1) {
						System.err.println("Error on exporting \"" + img.getName() + "\" :");
						e1.printStackTrace();
					}
					return true;
				});
				return;
			}

			// XML saving
			DocumentBuilder db;
			Transformer transformer;
			try {
				db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

				transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			} catch (ParserConfigurationException | TransformerConfigurationException | TransformerFactoryConfigurationError e) {
				Editor.showError("Couldn't set up XML writer.");
				e.printStackTrace();
				return;
			}

			exporter.forEachFile((img, file) -> {
				try {
					if (!isRunning.get()) {
						return false;
					}
					saveProgress.incrementAndGet();
					// Each image gets a fresh document whose root imgdir element carries the image
					// name. Each property writes its own XML under that root.
					Document document = db.newDocument();
					Element rootElement = document.createElement("imgdir");
					rootElement.setAttribute("name", img.getName());

					boolean wasLoaded = img.isLoaded();
					try {
						if (!wasLoaded) {
							WzUtil.fullyLoadImage(img);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						return true;
					}

					for (WzProperty prop : img.getProperties()) {
						prop.toXml(document, rootElement, includeData);
					}

					if (!wasLoaded) {
						img.unload();
					}

					// The root is attached only after all properties have been added to it.
					document.appendChild(rootElement);
					DOMSource source = new DOMSource(document);
					StreamResult output = new StreamResult(file);
					try {
						transformer.setOutputProperty(OutputKeys.INDENT, "yes");
						transformer.transform(source, output);
					} catch (TransformerException e) {
						System.err.println("Error creating XML file for img \"" + img.getName() + "\".");
						e.printStackTrace();
					}
					// reset() restores the transformer's original settings, which is why INDENT is
					// set again before each transform.
					transformer.reset();
				} catch (Exception e1) {
					System.err.println("Error on exporting \"" + img.getName() + "\" :");
					e1.printStackTrace();
				}
				return true;
			});
		} finally {
			// Clearing the flag here tells the tracker the worker has finished, whether it
			// completed, was cancelled or threw.
			isRunning.set(false);
		}
	}
}
