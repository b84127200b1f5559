/*
 * Shows a modeless progress dialog for a long save, and once start is called it polls the subclass
 * for progress every 100 ms. Subclasses supply the progress, the goal, whether the job is still
 * running, and what happens on cancel. The Cancel button calls onCancel(false), and closing the
 * window calls onCancel(true). When isRunning turns false, the poller disables Cancel, enables
 * Close, lets the window close normally and stops itself.
 */
package editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;

public abstract class SaveProgressTracker implements ActionListener, WindowListener {
	private String displayText;
	private JDialog dialog;
	private JOptionPane optionPane;
	private JButton cancelButton;
	private JButton closeButton;
	private JLabel savedNodeCountLabel;
	private JProgressBar progressBar;
	private Timer timer;
	
	public SaveProgressTracker(String displayText){
		this.displayText = displayText;
		// getProgressGoal is called from this constructor, before any subclass fields are
		// initialized, so implementations must not depend on their own instance fields.
		savedNodeCountLabel = new JLabel(displayText + " : 0/" + getProgressGoal());

		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		progressBar.setMaximum(getProgressGoal());

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener((ActionEvent e) -> {
			onCancel(false);
		});

		closeButton = new JButton("Close");
		closeButton.setEnabled(false);

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
		messagePanel.add(savedNodeCountLabel);
		messagePanel.add(progressBar);

		// The two custom buttons replace the option pane's default OK and Cancel buttons.
		optionPane = new JOptionPane(messagePanel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, UIManager.getIcon("OptionPane.infoIcon"), new JButton[]{cancelButton, closeButton});

		dialog = new JDialog(Editor.getEditorFrame());
		dialog.setContentPane(optionPane);
		// While the save runs, closing the window only triggers windowClosing, which calls
		// onCancel(true).
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(this);
		dialog.setLocationRelativeTo(Editor.getEditorFrame());
		dialog.pack();
		// The dialog is modeless, so setVisible returns at once and the constructor finishes.
		dialog.setVisible(true);
		// Close disposes of the dialog, as closing the window does once the save is done.
		closeButton.addActionListener((ActionEvent e) -> {
			dialog.dispose();
		});
	}
	
	public abstract boolean isRunning();
	public abstract int getProgress();
	public abstract int getProgressGoal();
	public abstract void onCancel(boolean closing);

	public JButton getCancelButton() {
		return cancelButton;
	}

	public JButton getCloseButton() {
		return closeButton;
	}

	public JLabel getSavedNodeCountLabel() {
		return savedNodeCountLabel;
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public void start(){
		// A Swing Timer fires on the event thread, so the label and bar updates happen there.
		timer = new Timer(100, this);
		timer.setRepeats(true);
		timer.start();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		progressBar.setValue(getProgress());
		savedNodeCountLabel.setText(displayText + " : " + getProgress() + "/" + getProgressGoal());
		if (!isRunning()) {
			cancelButton.setEnabled(false);
			closeButton.setEnabled(true);
			// From now on, closing the window disposes it, though windowClosing still calls
			// onCancel(true) first.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			timer.stop();
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		onCancel(true);
	}

	@Override
	public void windowClosed(WindowEvent e) {
		dialog.dispose();
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
}
