/*
 * Edits one or more selected canvas (image) property nodes. A shared viewer panel shows the
 * images, and an info bar below it holds the size and origin readouts, an image-format selector,
 * Save/Replace/Reset buttons, display checkboxes and background and scaling choices. setContent
 * keeps only the canvas nodes of the selection in content, and every later action reads that list,
 * so it must run before the buttons can do anything. Format changes and image replacement go
 * through edit objects registered with the editor's undo manager, while saving writes files with
 * ImageIO directly. Display-only choices change the viewer without touching any node.
 */
package editor.views;

import editor.Editor;
import editor.Util;
import editor.components.WzEditComponent;
import editor.components.WzVectorEditComponent;
import editor.edits.CanvasFormatEdit;
import editor.edits.CanvasImageEdit;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import maple.provider.wz.property.WzCanvasProperty;

import provider.Exporter;

public class WzCanvasEditPanel
        extends JPanel
        implements ActionListener, WzEditComponent
{
    /**
     * Single shared panel, built by getInstance on its first call and returned unchanged on every
     * later call.
     */
    private static WzCanvasEditPanel instance;
    /**
     * Canvas nodes from the latest setContent call, with non-canvas nodes dropped. An empty list
     * means save, replace and reset all return early.
     */
    private List<WzPropertyTreeNode> content = new ArrayList<>();

    /**
     * Shared grey used by the info bar and all of its sub-panels, so they read as one strip.
     */
    private static final Color infoPanelBgColor = new Color(230, 230, 230);
    private JComboBox<WzCanvasProperty.ImageFormat> formatCombobox;
    private JComboBox<BackgroundColor> bgColorCombobox;
    private JComboBox<String> imageScalingCombobox;
    private JLabel resolutionLabel;
    private WzVectorEditComponent originEditor;
    private JPanel infoPanel;
    private CanvasViewerPanel imagePanel;
    private JButton replaceImageButton;
    private JButton saveImageButton;
    private JButton resetButton;

    /**
     * Two separate choosers keep the save chooser's four single-extension filters apart from the
     * one combined filter used for replacing. The save filters' descriptions later become the
     * write format.
     */
    private JFileChooser saveImageFileChooser;
    private JFileChooser replaceImageFileChooser;

    public static WzCanvasEditPanel getInstance() {
        if (instance == null) {
            instance = new WzCanvasEditPanel();
        }
        return instance;
    }

    /**
     * Builds the layout once: the viewer on top, then the info bar. Left to right, the bar holds
     * the size/origin readouts, the format selector, Replace, Save, Reset, the display checkboxes
     * and the background/scaling selectors.
     */
    protected WzCanvasEditPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        formatCombobox = new JComboBox<>(WzCanvasProperty.ImageFormat.values());
        formatCombobox.addActionListener(this);

        saveImageFileChooser = new JFileChooser();
        saveImageFileChooser.addChoosableFileFilter(new SimpleFileTypeFilter(".png"));
        saveImageFileChooser.addChoosableFileFilter(new SimpleFileTypeFilter(".bmp"));
        saveImageFileChooser.addChoosableFileFilter(new SimpleFileTypeFilter(".jpg"));
        saveImageFileChooser.addChoosableFileFilter(new SimpleFileTypeFilter(".gif"));

        replaceImageFileChooser = new JFileChooser();
        replaceImageFileChooser.addChoosableFileFilter(new ImageTypeFileFilter());
        // Turning off the accept-all filter leaves only the combined image filter, so only
        // directories and .jpg/.png/.bmp/.gif files are listed.
        replaceImageFileChooser.setAcceptAllFileFilterUsed(false);

        // These exact strings are handed to the viewer's setScalingMode when the selection
        // changes.
        imageScalingCombobox = new JComboBox<>(new String[] {
                "Smooth",
                "None"
        });

        bgColorCombobox = new JComboBox<>(BackgroundColor.values());
        bgColorCombobox.addActionListener(this);

        resolutionLabel = new JLabel();
        originEditor = new WzVectorEditComponent("Origin : ");
        originEditor.setBackground(infoPanelBgColor);

        infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
        // The Integer.MAX_VALUE width lets the bar stretch across the panel. The 60-pixel height
        // cap stops the vertical BoxLayout from giving the bar height that the image viewer should
        // get.
        infoPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.setBackground(infoPanelBgColor);

        resolutionLabel.setAlignmentX(0f);
        originEditor.setAlignmentX(0f);
        labelPanel.add(resolutionLabel);
        labelPanel.add(originEditor);

        infoPanel.add(labelPanel);
        // Caps the combo box so the horizontal BoxLayout does not widen it to fill free space.
        formatCombobox.setMaximumSize(new Dimension(50, 25));
        infoPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        infoPanel.add(formatCombobox);
        infoPanel.add(Box.createHorizontalGlue());
        saveImageButton = new JButton("Save");
        saveImageButton.addActionListener(this);
        replaceImageButton = new JButton("Replace");
        replaceImageButton.addActionListener(this);
        resetButton = new JButton("Reset");
        resetButton.addActionListener(this);
        infoPanel.add(replaceImageButton);
        infoPanel.add(saveImageButton);
        infoPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        infoPanel.add(resetButton);
        infoPanel.add(Box.createHorizontalGlue());
        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));
        checkboxPanel.setBackground(infoPanelBgColor);
        {
            // Both checkboxes start selected and call the viewer through their own lambdas instead
            // of actionPerformed. imagePanel is assigned further down, but the lambdas only read
            // it when clicked, which happens after construction.
            final JCheckBox showCrosshairsCheckbox = new JCheckBox("Show crosshairs", true);
            showCrosshairsCheckbox.addActionListener(e -> {
                imagePanel.setShowCrosshairs(showCrosshairsCheckbox.isSelected());
            });
            showCrosshairsCheckbox.setBackground(infoPanelBgColor);
            checkboxPanel.add(showCrosshairsCheckbox);
            final JCheckBox showBoxesCheckbox = new JCheckBox("Show boxes", true);
            showBoxesCheckbox.addActionListener(e -> {
                imagePanel.setShowBoxes(showBoxesCheckbox.isSelected());
            });
            showBoxesCheckbox.setBackground(infoPanelBgColor);
            checkboxPanel.add(showBoxesCheckbox);
        }
        infoPanel.add(checkboxPanel);
        JPanel otherOptionsPanel = new JPanel();
        otherOptionsPanel.setLayout(new BoxLayout(otherOptionsPanel, BoxLayout.Y_AXIS));
        otherOptionsPanel.setBackground(infoPanelBgColor);
        otherOptionsPanel.add(bgColorCombobox);
        otherOptionsPanel.add(imageScalingCombobox);
        imageScalingCombobox.addActionListener(this);
        infoPanel.add(otherOptionsPanel);
        infoPanel.setBackground(infoPanelBgColor);

        // The viewer comes from its own getInstance, so this panel shows a single shared viewer
        // instance.
        imagePanel = CanvasViewerPanel.getInstance();
        add(imagePanel);

        add(infoPanel);
    }

    /**
     * Expects a non-empty selection, because the first node's parent is read before any check; an
     * empty list makes get(0) throw.
     */
    @Override
    public void setContent(List<WzObjectTreeNode> selectedNodes) {
        content.clear();
        WzObjectTreeNode firstParent = (WzObjectTreeNode) selectedNodes.get(0).getParent();
        // sameDir stays true only when every selected node has the same parent as the first. It
        // decides below whether the viewer gets the whole selection or just the first canvas.
        boolean sameDir = true;
        for (WzObjectTreeNode curNode : selectedNodes) {
            if (curNode.getParent() != firstParent) {
                sameDir = false;
                break;
            }
        }
        // Only nodes whose user object is a WzCanvasProperty are kept. For example, three canvases
        // plus two other nodes leave content with three entries.
        selectedNodes.forEach(t -> { if (t.getUserObject() instanceof WzCanvasProperty) {
            content.add((WzPropertyTreeNode) t);
        }});
        // With no canvas selected, the method returns here with content already cleared. The panel
        // keeps showing the previous image and labels, while save, replace and reset do nothing.
        if (content.isEmpty()) {
            return;
        }
        // Rebuilds the children in the same order as the constructor: viewer above info bar.
        removeAll();

        add(imagePanel);
        add(infoPanel);

        // A same-parent selection passes the full selectedNodes list, including any non-canvas
        // nodes, to the viewer. Otherwise only content's first canvas is shown.
        if (sameDir) {
            setImages(selectedNodes);
        } else {
            setSingleImage();
        }

        // The size readout and the format selection come from the first canvas only, even when
        // several are selected.
        WzCanvasProperty prop = (WzCanvasProperty) content.get(0).getUserObject();
        // The image may not be decoded yet, so decodeImage is called first to make the width and
        // height readable.
        if (prop.getImage() == null) {
            prop.decodeImage();
        }
        resolutionLabel.setText("Size : " + prop.getImage().getWidth() + " x " + prop.getImage().getHeight());

        // Collects the "origin" child of each canvas that has one. Canvases without it are
        // skipped, so the origin editor may get fewer nodes than content holds, or none.
        final List<WzObjectTreeNode> origins = new ArrayList<>(content.size());
        content.forEach(t -> {
            WzPropertyTreeNode originNode = (WzPropertyTreeNode) Util.getWzNodeChildByName(t, "origin");
            if (originNode != null) {
                origins.add(originNode);
            }
        });

        originEditor.setContent(origins);

        // Three canvases, for example, give "Save (3)"; with more than one canvas, saving exports
        // into a directory.
        saveImageButton.setText(content.size() <= 1 ? "Save" : "Save (" + content.size() + ")");
        // On a JComboBox, setSelectedItem fires an ActionEvent, so the listener is detached around
        // it. Without this, just showing a canvas would build a CanvasFormatEdit and push it onto
        // the undo manager.
        formatCombobox.removeActionListener(this);
        formatCombobox.setSelectedItem(prop.getImageFormat());
        formatCombobox.addActionListener(this);
    }

    /**
     * Both helpers call the viewer's reset before setImages. setSingleImage wraps content's first
     * canvas in a one-element list.
     */
    private void setImages(List<WzObjectTreeNode> selectedNodes) {
        imagePanel.reset();
        imagePanel.setImages(selectedNodes);
    }

    private void setSingleImage() {
        imagePanel.reset();
        imagePanel.setImages(Collections.singletonList(content.get(0)));
    }

    /**
     * Returns the first node the origin editor reports, or null when its list is null or empty.
     */
    public WzObjectTreeNode getOriginNode() {
        if (originEditor != null) {
            List<WzObjectTreeNode> nodes = originEditor.getContent();
            return nodes == null || nodes.isEmpty() ? null : nodes.get(0);
        }
        return null;
    }
    
    /**
     * Single handler for every component registered with this panel; it branches on the event
     * source. The checkboxes use their own lambdas instead.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == bgColorCombobox) {
            imagePanel.setBackground(((BackgroundColor) bgColorCombobox.getSelectedItem()).getColor());
            imagePanel.repaint();
        } else if (e.getSource() == imageScalingCombobox) {
            imagePanel.setScalingMode((String) imageScalingCombobox.getSelectedItem());
            imagePanel.repaint();
        } else if (e.getSource() == formatCombobox) {
            // The format change covers every canvas in content. A copy is passed, so later
            // setContent calls, which clear and refill content, leave the list given to the edit
            // untouched.
            CanvasFormatEdit edit = new CanvasFormatEdit(
                    new ArrayList<>(content),
                    (WzCanvasProperty.ImageFormat) formatCombobox.getSelectedItem(), false);
            // The edit is registered with the undo manager first, and then redo() is called
            // straight away.
            Editor.getUndoManager().addEdit(edit);
            edit.redo();
        } else if (e.getSource() == saveImageButton) {
            if (content.isEmpty()) {
                return;
            }
            // A single canvas is saved to a chosen file; several are exported into a chosen
            // directory by the else branch.
            if (content.size() == 1) {
                saveImageFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                saveImageFileChooser.setAcceptAllFileFilterUsed(true);
                if (saveImageFileChooser.showSaveDialog(Editor.getEditorFrame()) == JFileChooser.APPROVE_OPTION) {
                    File file = saveImageFileChooser.getSelectedFile();
                    // The overwrite prompt comes before the directory check. Picking an existing
                    // directory therefore asks about overwriting first and then returns without
                    // writing.
                    if (file.exists()) {
                        if (JOptionPane.showConfirmDialog(Editor.getEditorFrame(), "File already exists. Overwrite?", "Overwrite file?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    if (file.isDirectory()) {
                        return;
                    }
                    // The format is the text after the last dot, upper-cased: "icon.png" gives
                    // "PNG" and "a.b.jpg" gives "JPG". A name with no dot falls back to "PNG", but
                    // the file keeps its dot-less name.
                    int index = file.getName().lastIndexOf(".");
                    String format;
                    if (index == -1) {
                        format = "PNG";
                    } else {
                        format = file.getName().substring(index + 1, file.getName().length()).toUpperCase();
                    }
                    try {
                        // ImageIO.write returns false when no writer handles the format, for
                        // example for a name ending in ".txt". That case is reported as an error
                        // rather than thrown.
                        if (!ImageIO.write(((WzCanvasProperty) content.get(0).getUserObject()).getImage(), format, file)) {
                            Editor.showError("Unknown image format.");
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Editor.showError("Error while saving image.");
                    }
                }
            } else {
                // Directory mode with the accept-all filter off leaves one of the four extension
                // filters selected, and its description supplies the export format.
                saveImageFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                saveImageFileChooser.setAcceptAllFileFilterUsed(false);
                if (saveImageFileChooser.showSaveDialog(Editor.getEditorFrame()) == JFileChooser.APPROVE_OPTION) {
                    File saveDir = saveImageFileChooser.getSelectedFile();
                    // The Exporter gets the filter description, a copy of content and the canvas
                    // class. The per-file writes happen in the callback passed to forEachFile
                    // below.
                    Exporter<WzCanvasProperty> exporter = new Exporter<>(saveImageFileChooser.getFileFilter().getDescription(), new ArrayList<>(content), WzCanvasProperty.class, false);
                    exporter.setSaveDir(saveDir);
                    exporter.createDirs();
                    // Drops the leading dot of the filter description: ".png" becomes "png", the
                    // format name ImageIO looks up writers by.
                    String format = saveImageFileChooser.getFileFilter().getDescription().substring(1);
                    exporter.forEachFile((canvas, outFile) -> {
                        // The callback answers false after showing an error when no writer matches
                        // the format, and true once the file is written.
                        if (!ImageIO.write(canvas.getImage(), format, outFile)) {
                            Editor.showError("Unknown image format.");
                            return false;
                        }
                        return true;
                    });
                }
            }
        } else if (e.getSource() == replaceImageButton) {
            if (content.isEmpty()) {
                return;
            }
            if (replaceImageFileChooser.showOpenDialog(Editor.getEditorFrame()) == JFileChooser.APPROVE_OPTION) {
                File newImageFile = replaceImageFileChooser.getSelectedFile();
                // A typed name that does not exist, or that names a directory, is ignored without
                // a message.
                if (!newImageFile.exists() || newImageFile.isDirectory()) {
                    return;
                }
                BufferedImage newImage;
                try {
                    // ImageIO.read returns null rather than throwing when no reader recognises the
                    // file; the else branch below reports that case.
                    newImage = ImageIO.read(newImageFile);
                } catch (IOException ex) {
                    Editor.showError("Could not load image.");
                    ex.printStackTrace();
                    return;
                }
                if (newImage != null) {
                    // Only the first canvas in content gets the new image, even when several are
                    // selected.
                    CanvasImageEdit edit = new CanvasImageEdit(content.get(0), newImage, false);
                    Editor.getUndoManager().addEdit(edit);
                    edit.redo();
                } else {
                    Editor.showError("Unsupported image format.");
                }
            }
        } else if (e.getSource() == resetButton) {
            resetValue();
        }
    }
    
    @Override
    public boolean hasContent() {
        if (!content.isEmpty()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void resetValue() {
        // Nothing to reset while no canvas is selected; setContent needs a canvas to show.
        if (content.isEmpty()) {
            return;
        }
        // Works on a copy because setContent at the end clears content, so passing content itself
        // would hand it an emptied list. The copy also has the List<WzObjectTreeNode> type that
        // setContent takes.
        List<WzObjectTreeNode> nodes = new ArrayList<>(content);
        nodes.forEach(t -> {
            WzCanvasProperty prop = (WzCanvasProperty) t.getUserObject();
            // Canvases that are not dirty are skipped. Each canvas that is reset then has its tree
            // branch refreshed through Util.updateNodeBranch.
            if (!prop.isDirty()) {
                return;
            }
            prop.reset();
            Util.updateNodeBranch(t);
        });
        // Refreshes the viewer, labels and origin editor from the reset values.
        setContent(nodes);
    }

    /**
     * Background choices for the canvas viewer; the first is the viewer's own default.
     */
    public enum BackgroundColor {
        /**
         * DEFAULT takes the background of a freshly created JPanel when the enum is initialised,
         * which is the look-and-feel's panel colour at that moment.
         */
        DEFAULT("Default", new JPanel().getBackground()),
        WHITE("White", Color.WHITE),
        BLACK("Black", Color.BLACK);

        private final String displayName;
        private final Color color;

        private BackgroundColor(String displayName, Color color) {
            this.displayName = displayName;
            this.color = color;
        }

        public Color getColor() {
            return color;
        }

        /**
         * This display name is what the background combo box shows, because JComboBox's default
         * renderer uses toString.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * A FileFilter for image types
     */
    public static class ImageTypeFileFilter extends FileFilter {
        /**
         * Directories are accepted so the user can browse into them. Files match
         * case-insensitively, so "PHOTO.JPG" is accepted while "photo.jpeg" is not.
         */
        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            } else {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".jpg")
                        || name.endsWith(".png")
                        || name.endsWith(".bmp")
                        || name.endsWith(".gif")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return ".jpg, .png, .bmp, .gif";
        }
    }

    /**
     * Filter for one extension, given with its leading dot. Its description is the lower-cased
     * extension itself, which the multi-file save turns into the ImageIO format name.
     */
    public static class SimpleFileTypeFilter extends FileFilter {
        private final String fileType;

        public SimpleFileTypeFilter(String fileType) {
            // Lower-cased once, so accept can compare it against a lower-cased file name; ".PNG"
            // and ".png" behave the same.
            this.fileType = fileType.toLowerCase();
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            } else {
                String name = f.getName().toLowerCase();
                if (name.endsWith(fileType)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return fileType;
        }
    }
}
