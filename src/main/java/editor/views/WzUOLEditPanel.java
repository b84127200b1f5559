/*
 * Shows and edits tree nodes whose user object is a WzUOLProperty. setContent keeps only those
 * nodes, resolves the first one's UOL chain and rebuilds the vertical layout. The shared canvas
 * viewer goes on top only when that target is a WzCanvasProperty, and the info bar with the target
 * editor and Reset button always goes last. The editor gets a copy of the kept nodes, and the
 * Reset button goes through actionPerformed to resetValue, which hands the reset to the editor.
 * One panel is shared through getInstance.
 */
package editor.views;

import editor.components.WzEditComponent;
import editor.components.WzUOLEditComponent;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzUOLProperty;

public class WzUOLEditPanel extends JPanel implements ActionListener, WzEditComponent {
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static WzUOLEditPanel instance;
	/**
	 * Holds only the selected nodes that wrap a WzUOLProperty; setContent clears and refills it on
	 * each call.
	 */
	private List<WzPropertyTreeNode> content = new ArrayList<>();
	private static final Color infoPanelBgColor = new Color(0xE6E6E6);
	private JPanel infoPanel;
	private WzUOLEditComponent uolEditor;
	private CanvasViewerPanel imagePanel;
	private JButton resetButton;

	public static WzUOLEditPanel getInstance() {
		if (instance == null) {
			instance = new WzUOLEditPanel();
		}
		return instance;
	}

	protected WzUOLEditPanel() {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.infoPanel = new JPanel();
		this.infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		// Caps the info bar's height at 50, so the vertical BoxLayout gives the extra space to the
		// viewer above it.
		this.infoPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		JPanel editComponentsPanel = new JPanel();
		editComponentsPanel.setBackground(infoPanelBgColor);
		this.uolEditor = new WzUOLEditComponent("Target : ");
		this.uolEditor.setBackground(infoPanelBgColor);
		editComponentsPanel.add(uolEditor);
		this.resetButton = new JButton("Reset");
		resetButton.addActionListener(this);
		editComponentsPanel.add(resetButton);
		this.infoPanel.add(editComponentsPanel);
		// The glue takes the bar's spare width, which keeps the editor and button at the left.
		this.infoPanel.add(Box.createHorizontalGlue());
		this.infoPanel.setBackground(infoPanelBgColor);
		// A Swing component has one parent, so adding this shared viewer here moves it out of any
		// panel that held it before; setContent adds it again each time it shows an image.
		this.imagePanel = CanvasViewerPanel.getInstance();
		this.add(imagePanel);
		this.add(infoPanel);
	}

	@Override
	public void setContent(List<WzObjectTreeNode> selectedNodes) {
		content.clear();
		// Needs at least one selected node. The loop below checks every selected node, UOL or not,
		// against the first node's parent.
		WzObjectTreeNode firstParent = (WzObjectTreeNode) selectedNodes.get(0).getParent();
		boolean sameDir = true;
		for (WzObjectTreeNode curNode : selectedNodes) {
			if (curNode.getParent() != firstParent) {
				sameDir = false;
				break;
			}
		}
		selectedNodes.forEach(t -> {
			if(t.getUserObject() instanceof WzUOLProperty) {
				content.add((WzPropertyTreeNode) t);
			}
		});
		// With no UOL node selected, the method returns before removeAll, so the previous layout
		// stays on screen while hasContent reports false.
		if(content.isEmpty()) {
			return;
		}
		WzUOLProperty firstProp = (WzUOLProperty) content.get(0).getUserObject();
		// Only the first UOL decides whether the viewer is shown; the others are not resolved
		// here.
		WzObject firstTarget = WzUtil.resolveUOLChain(firstProp, null);
		removeAll();
		if (firstTarget instanceof WzCanvasProperty) {
			this.add(imagePanel);
			// When all nodes share one parent they all go to the viewer, non-UOL ones included;
			// when parents differ, only the first UOL node is shown.
			if (sameDir) {
				setImages(selectedNodes);
			} else {
				setSingleImage();
			}
		}
		this.add(infoPanel);
		// The editor gets a copy, so the next clear of content does not empty the list it holds.
		uolEditor.setContent(new ArrayList<>(content));
	}

	private void setImages(List<WzObjectTreeNode> selectedNodes) {
		imagePanel.reset();
		imagePanel.setImages(selectedNodes);
	}

	private void setSingleImage() {
		imagePanel.reset();
		imagePanel.setImages(Collections.singletonList(content.get(0)));
	}

	public WzUOLEditComponent getUOLEditor() {
		return uolEditor;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == resetButton) {
			resetValue();
		}
	}
	
	@Override
	public boolean hasContent() {
		// True once the last setContent call found at least one UOL node.
		if (!this.content.isEmpty()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void resetValue() {
		uolEditor.resetValue();
	}

}
