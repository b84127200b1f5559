package editor.actions;

import editor.Config;
import editor.Editor;
import editor.ImgConverter;
import editor.OverwriteDialog;
import editor.Util;
import editor.nodes.WzDirectoryTreeNode;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzKeys;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzSubProperty;

import org.w3c.dom.Element;

import provider.FileLoader;

/**
 * Imports XML or IMG files, as the export writes them, as images of the selected file or
 * directory. The action command ("importXml" or "importImg") picks the format.
 */
public class ImportAction extends AbstractAction {
	private static ImportAction instance;
	private JFileChooser fileChooser;

	public static ImportAction getInstance() {
		if (instance == null) {
			instance = new ImportAction();
		}
		return instance;
	}

	public ImportAction() {
		super("Import");

		fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TreePath[] paths = Editor.getTree().getSelectionPaths();
		if (paths == null || paths.length != 1 || !(paths[0].getLastPathComponent() instanceof WzFileTreeNode
				|| paths[0].getLastPathComponent() instanceof WzDirectoryTreeNode)) {
			Editor.showError("Can only import to a single File/Directory.");
			return;
		}
		WzObjectTreeNode target = (WzObjectTreeNode) paths[0].getLastPathComponent();
		WzRandomAccessFile targetFile = (WzRandomAccessFile) Util.getWzFileTreeNode(target).getUserObject();
		WzSubProperty targetDir = target instanceof WzFileTreeNode ? targetFile.getRootDirectory() : (WzSubProperty) target.getUserObject();

		boolean xml = "importXml".equals(e.getActionCommand());
		fileChooser.resetChoosableFileFilters();
		fileChooser.setAcceptAllFileFilterUsed(false);
		if (xml) {
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(".XML", "xml"));
		} else {
			for (FileLoader.WzKeyInfoFileFilter cur : FileLoader.wzEncFileFilters) {
				fileChooser.addChoosableFileFilter(cur);
			}
			fileChooser.setFileFilter(FileLoader.wzEncFileFilters[0]);
		}
		if (fileChooser.showOpenDialog(Editor.getEditorFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// "Auto" means the keys of the file imported into.
		WzKeys keys = xml ? null : ((FileLoader.WzKeyInfoFileFilter) fileChooser.getFileFilter()).getKeyInfo();
		if (keys == null) {
			keys = targetFile.getReader().getKeyInfo();
		}

		OverwriteDialog overwriteDialog = new OverwriteDialog("Overwrite?");
		for (File file : fileChooser.getSelectedFiles()) {
			WzImage img;
			try {
				if (xml) {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
					img = WzImage.fromXml(root.getAttribute("name"), targetDir, root);
				} else {
					try (WzRandomAccessFile imgFile = new WzRandomAccessFile(file, "r", new WzReader(keys), null)) {
						img = new WzImage(imgFile, file.getName(), targetDir, 0);
						WzUtil.fullyLoadImage(img);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Editor.showError("Couldn't import \"" + file.getName() + "\".");
				continue;
			}
			img.setWzFile(targetFile);
			WzUtil.setObjectBranchNew(img);
			if (Util.removeExistingPropertyIfExists(target, img.getName(), false, overwriteDialog) == null) {
				continue;
			}
			if (Config.getBoolean("fixImportedLinks", true)) {
				ImgConverter.fixImages(img, img);
			}
			targetDir.addProperty(img);
			WzObjectTreeNode imgNode = Util.buildNodes(target, img, FileLoader.sorterCache.get());
			target.add(imgNode);
			createStringEntry(imgNode);
		}
		target.sortChildren();
		Editor.getTreeModel().nodeStructureChanged(target);
	}

	/**
	 * Creates the String.wz entry of a named image that has none, as the popup's "Create
	 * String.wz entry" does, when createStringOnImport is set.
	 */
	private static void createStringEntry(WzObjectTreeNode imgNode) {
		WzFileTreeNode fileNode = Util.getWzFileTreeNode(imgNode);
		if (!Config.getBoolean("createStringOnImport", true) || imgNode.getType() == null || !imgNode.getType().isNamed()
				|| fileNode.getStringCache() == null || imgNode.getReadableNameNode() != null) {
			return;
		}
		String name = imgNode.getWzName();
		try {
			int id = Integer.parseInt(name.toLowerCase().endsWith(".img") ? name.substring(0, name.length() - 4) : name);
			fileNode.getStringCache().createNewStringNode((WzImage) imgNode.getUserObject(), imgNode.getType(), id);
		} catch (NumberFormatException ex) {
			System.err.println("No String.wz entry for \"" + name + "\": its name is no id.");
		}
	}
}
