/*
 * Writes the WZ file that contains the selected node to a path chosen in a save dialog. The
 * chooser is built once per action, offers a WZ file filter, and starts from the last opened
 * file's location in the config. The writer uses either the file node's new encryption keys with a
 * fresh header carrying the source version, or one created by the input file. FileSaver then
 * prepares the output and saves it.
 */
package editor.actions;

import editor.Config;
import editor.Editor;
import editor.EditorMenu;
import editor.Util;
import editor.nodes.WzFileTreeNode;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.UncheckedIOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import maple.provider.wz.WzHeader;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzWriter;

import provider.FileSaver;

public class SaveAsAction extends AbstractAction {
	private static SaveAsAction instance;
	private JFileChooser fileChooser;

	public static SaveAsAction getInstance() {
		if (instance == null) {
			instance = new SaveAsAction();
		}
		return instance;
	}

	public SaveAsAction() {
		super("Save as");

		// Building the chooser once in the constructor lets it keep the folder last browsed
		// between saves.
		fileChooser = new JFileChooser();
		fileChooser.addChoosableFileFilter(new EditorMenu.WzFileFilter(false));
		fileChooser.setAcceptAllFileFilterUsed(true);
		String lastFilePath = Config.props.getProperty("lastOpenFile");
		if (lastFilePath != null) {
			// The stored path names a file; when given a non-directory, JFileChooser starts in
			// that file's parent directory.
			fileChooser.setCurrentDirectory(new File(lastFilePath));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) Editor.getTree().getLastSelectedPathComponent();
		WzFileTreeNode fileNode = Util.getWzFileTreeNode(selectedNode);

		// A null here means the selection lies under no file node, or nothing is selected.
		if (fileNode == null) {
			Editor.showError("No file selected.");
			return;
		}

		WzRandomAccessFile inputFile = (WzRandomAccessFile) fileNode.getUserObject();

		if (fileChooser.showSaveDialog(Editor.getEditorFrame()) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			if (file != null) {
				if (file.exists()) {
					int n = JOptionPane.showConfirmDialog(null,
							"File \"" + file.getName() + "\" already exists.\r\n" + "	Overwrite this file?",
							"Overwrite?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					// Only Yes overwrites; No or closing the question keeps the file.
					if (n != JOptionPane.YES_OPTION) {
						return;
					}
				}

				FileSaver saver = new FileSaver();

				WzWriter newWriter;
				// When new keys are set they take precedence: the output gets a new header whose
				// version is copied from the source file's header.
				if (fileNode.getNewEncryptionKeys() != null) {
					newWriter = new WzWriter(fileNode.getNewEncryptionKeys());
					newWriter.setHeader(new WzHeader());
					newWriter.getHeader().setVersion(inputFile.getReader().getHeader().getVersion());
				} else {
					newWriter = inputFile.createWriter();
				}

				// If preparing the output throws UncheckedIOException, an error is shown and
				// saveFiles is never called.
				try {
					saver.createWzWritingFiles(new WzFileTreeNode[] { fileNode }, new File[] { file },
							new WzWriter[] { newWriter });
				} catch (UncheckedIOException ex) {
					Editor.showError("An error occured when saving file(s).");
					return;
				}

				saver.saveFiles();
			} else {
				Editor.showError("No file selected.");
			}
		}
	}
}
