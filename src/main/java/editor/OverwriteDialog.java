/*
 * Asks whether to overwrite, and remembers a "Yes to all" or "No to all" answer so that later
 * calls on the same instance return it without a dialog. askOnAWTThread lets a worker thread run
 * ask on the event thread and wait for the answer.
 */
package editor;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

public class OverwriteDialog {
	private static final String[] options = {"Yes", "Yes to all", "No", "No to all"};
	private final String title;
	/**
	 * Volatile because it is set on the event thread but read by worker threads in askOnAWTThread.
	 */
	private volatile Boolean overwrite;
	private final AtomicBoolean resultHolder = new AtomicBoolean();

	public OverwriteDialog(String title) {
		this.title = title;
	}

	public boolean askOnAWTThread(String message) {
		if (overwrite != null) {
			return overwrite;
		}
		try {
			EventQueue.invokeAndWait(() -> resultHolder.set(ask(message)));
		} catch (InterruptedException | InvocationTargetException e) {
			e.printStackTrace();
		}
		// If the wait is interrupted or ask throws, the last stored answer is returned, which is
		// false the first time.
		return resultHolder.get();
	}

	public boolean ask(String message) {
		if (overwrite != null) {
			return overwrite;
		}
		int result = JOptionPane.showOptionDialog(Editor.getEditorFrame(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (result == 1 || result == 3) { // yes/no to all
			overwrite = result-- == 1; // if overwrite, result = 0, if don't overwrite result = 2
		}
		// Plain No and dismissing the dialog (-1) both return false without being remembered.
		if (result == 0) {
			return true;
		} else {
			return false;
		}
	}
}
