package editor.actions;

import editor.Config;
import editor.Editor;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import provider.FileLoader;

/**
 * Opens one or more WZ files with the key chosen as the file filter; "Auto" detects the key.
 */
public class OpenFilesAction extends AbstractAction {
	private static OpenFilesAction instance;
	private JFileChooser fileChooser;

	public static OpenFilesAction getInstance() {
		if (instance == null) {
			instance = new OpenFilesAction();
		}
		return instance;
	}

	public OpenFilesAction() {
		super("Open");

		fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setAcceptAllFileFilterUsed(false);
		for (FileLoader.WzKeyInfoFileFilter cur : FileLoader.wzEncFileFilters) {
			fileChooser.addChoosableFileFilter(cur);
		}
		fileChooser.setFileFilter(FileLoader.wzEncFileFilters[0]);
		String lastFilePath = Config.props.getProperty("lastOpenFile");
		if (lastFilePath != null) {
			fileChooser.setCurrentDirectory(new File(lastFilePath));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (fileChooser.showOpenDialog(Editor.getEditorFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] files = fileChooser.getSelectedFiles();
		if (files.length == 0) {
			files = new File[] { fileChooser.getSelectedFile() };
		}
		FileLoader.loadFile(files, ((FileLoader.WzKeyInfoFileFilter) fileChooser.getFileFilter()).getKeyInfo());
		Config.props.setProperty("lastOpenFile", files[0].getAbsolutePath());
		Config.save();
	}
}
