/*
 * Shows one or more selected canvas nodes as a zoomable, draggable image view, and plays them as
 * an animation when more than one is selected. setImages resolves each node to a canvas, follows
 * 1x1 link canvases to the image they point at, and fills parallel per-frame arrays with images,
 * origins, head points, delays and hit rectangles. paint picks a frame from the elapsed wall-clock
 * time and draws it so that the frame's origin lands at (offsetX, offsetY), with optional
 * crosshairs and boxes on top. Mouse handlers change offset and zoom; every zoom change goes
 * through rescaleImages so the cached images match zoomLevel.
 */
package editor.views;

import editor.ImgConverter;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzPropertyTreeNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzString;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;
import maple.provider.wz.property.WzVectorProperty;

public class CanvasViewerPanel extends JPanel implements MouseListener, MouseMotionListener,
        MouseWheelListener, ActionListener {
    /**
     * Drawn for any frame whose linked canvas could not be found; it stays null if the resource
     * fails to load.
     */
    private static final Image MISSING_IMAGE;
    /**
     * Frame delay in milliseconds for a canvas without a "delay" property, unless the canvas is
     * RGB565, which gets 50.
     */
    private static final int DEFAULT_DELAY = 180;
    /**
     * Multi-rectangle i is drawn in colour i modulo 4, so a fifth rectangle reuses blue.
     */
    private static final Color[] MULTIRECT_COLORS = {
            Color.BLUE, Color.CYAN, new Color(0x008080), Color.YELLOW
    };
    /**
     * Shared instance created lazily by getInstance; the public constructor can still make other
     * panels.
     */
    private static CanvasViewerPanel instance;
    private boolean isAnimated;
    private boolean showCrosshairs = true;
    private boolean showBoxes = true;
    private int totalDelay;
    private long startTime;
    /**
     * Screen position of the current frame's origin point. Integer.MAX_VALUE means "not placed
     * yet", and paint then centres the frame.
     */
    private int offsetX, offsetY;
    /**
     * Scale factor, kept within 0.5 to 5.0 by mouseWheelMoved and set to 1.0 by reset.
     */
    private double zoomLevel;
    private String zoomString = "Zoom : 100%";
    private WzCanvasProperty[] canvases = new WzCanvasProperty[0];
    /**
     * Canvas whose pixels are actually shown, per frame: the canvas itself, the target of its
     * link, or null when an outlink target is missing.
     */
    private WzCanvasProperty[] linkedCanvases = new WzCanvasProperty[0];
    /**
     * Per-frame cache of the image drawn, already scaled to zoomLevel once rescaleImages has run.
     */
    private Image[] images = new Image[0];
    private WzVectorProperty[] origins = new WzVectorProperty[0];
    private WzVectorProperty[] heads = new WzVectorProperty[0];
    private int[] delays = new int[0];
    private Rectangle[] mainRects;
    private Rectangle[][] multiRects;
    private Rectangle rangeRect;
    /**
     * Last mouse position seen while dragging; Integer.MAX_VALUE means no press has been recorded
     * since reset.
     */
    private int oldMouseX, oldMouseY;
    /**
     * Scaling hint for getScaledInstance, set through setScalingMode to SCALE_FAST or
     * SCALE_SMOOTH.
     */
    private int scalingMode;
    private Timer animationTimer;

    static {
        // The static final field must be assigned exactly once, so the result goes through a local
        // and is stored in finally, even when reading fails.
        Image icon = null;
        try {
            icon = new ImageIcon(
                    ImageIO
                            .read(
                                    CanvasViewerPanel.class.getResourceAsStream("/missing.png")
                            )
                            .getScaledInstance(128, 128, Image.SCALE_SMOOTH)
            )
                    .getImage();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            MISSING_IMAGE = icon;
        }
    }

    public static CanvasViewerPanel getInstance() {
        if (instance == null) {
            instance = new CanvasViewerPanel();
        }
        return instance;
    }

    public CanvasViewerPanel() {
        super(null);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
    }

    @Override
    public void paint(Graphics g) {
        // An empty selection leaves only the cleared background.
        super.paint(g);
        if (canvases.length == 0) {
            return;
        }
        Dimension panelSize = this.getSize();
        // Animation logic
        int currentIndex = 0;
        long animTime = 0;
        // The frame comes from elapsed time modulo the whole cycle, so it does not depend on how
        // often the timer fires. With delays 100 and 200 (total 300), 1450 ms elapsed gives 250,
        // which passes frame 0 (250 - 100 = 150) and stops in frame 1 since 150 <= 200.
        if (isAnimated && totalDelay > 0) {
            animTime = (System.currentTimeMillis() - startTime) % totalDelay;
            for (int i = 0; i < delays.length; i++) {
                if (animTime <= delays[i]) {
                    currentIndex = i;
                    break;
                } else {
                    animTime -= delays[i];
                }
            }
        }
        WzCanvasProperty canvas = canvases[currentIndex];
        // Decodes lazily if either the canvas or its cached slot has no image yet.
        if (canvas.getImage() == null || images[currentIndex] == null) {
            images[currentIndex] = canvas.decodeImage();
        }
        Image toDraw = images[currentIndex];
        // Sizes come from the cached image, so after rescaleImages they already include the zoom.
        int imageWidth = toDraw.getWidth(null);
        int imageHeight = toDraw.getHeight(null);
        // First paint after reset: the frame is centred in the panel, and the origin is then added
        // back so that drawX below equals the centred top-left corner.
        if (offsetX == Integer.MAX_VALUE) {
            offsetX = (panelSize.width / 2) - (imageWidth / 2);
            if (origins[currentIndex] != null) {
                offsetX += origins[currentIndex].getX();
            }
        }
        if (offsetY == Integer.MAX_VALUE) {
            offsetY = (panelSize.height / 2) - (imageHeight / 2);
            if (origins[currentIndex] != null) {
                offsetY += origins[currentIndex].getY();
            }
        }
        // origin-scaled x and y coordinates
        int drawX = offsetX;
        int drawY = offsetY;
        int originX = 0;
        int originY = 0;
        // The image is shifted left and up by its scaled origin, so the origin pixel ends up at
        // (offsetX, offsetY).
        if (origins[currentIndex] != null) {
            originX = (int) (origins[currentIndex].getX() * this.zoomLevel);
            originY = (int) (origins[currentIndex].getY() * this.zoomLevel);
            drawX -= originX;
            drawY -= originY;
        }
        if (showBoxes) {
            g.setColor(Color.RED);
            g.drawRect(drawX, drawY, imageWidth, imageHeight);
            g.setColor(Color.BLACK);
        }
        g.drawImage(toDraw, drawX, drawY, imageWidth, imageHeight, null);
        g.drawString("Frame : " + currentIndex, 0, 10);
        g.drawString(this.zoomString, 0, 23);
        Point cursorPos = this.getMousePosition();
        if (cursorPos == null) {
            cursorPos = new Point(0, 0);
        }
        // Shows the cursor relative to the origin in unscaled image pixels; at zoom 2.0, a cursor
        // 40 pixels right of the origin reads 20.
        cursorPos.translate(-offsetX, -offsetY);
        g.drawString(
                "Cursor: " + (int) (cursorPos.x / this.zoomLevel) + ", "
                        + (int) (cursorPos.y / this.zoomLevel),
                0,
                36
                    );

        if (showCrosshairs && origins[currentIndex] != null) {
            g.setColor(Color.BLUE);
            // drawX + originX equals offsetX, so this crosshair marks the origin itself.
            drawCrosshair(g, drawX + originX, drawY + originY);
            g.setColor(Color.BLACK);
        }
        if (showCrosshairs && heads[currentIndex] != null) {
            WzVectorProperty head = heads[currentIndex];
            g.setColor(Color.ORANGE);
            drawCrosshair(g, drawX + (int) (head.getX() * this.zoomLevel) + originX,
                          drawY + (int) (head.getY() * this.zoomLevel) + originY);
            g.setColor(Color.BLACK);
        }
        // Hit rectangles are stored relative to the origin, so each is anchored at the origin's
        // screen position and scaled by drawRect.
        if (showBoxes && mainRects[currentIndex] != null) {
            g.setColor(Color.GREEN);
            drawRect(g, drawX + originX, drawY + originY, mainRects[currentIndex]);
            g.setColor(Color.BLACK);
        }
        if (showBoxes && multiRects[currentIndex] != null) {
            for (int i = 0; i < multiRects[currentIndex].length; i++) {
                if (multiRects[currentIndex][i] != null) {
                    g.setColor(MULTIRECT_COLORS[i % MULTIRECT_COLORS.length]);
                    drawRect(g, drawX + originX, drawY + originY, multiRects[currentIndex][i]);
                }
            }
            g.setColor(Color.BLACK);
        }
        // The range box is taken from the first frame's parent and is the same for every frame.
        if (showBoxes && rangeRect != null) {
            g.setColor(Color.MAGENTA);
            drawRect(g, drawX + originX, drawY + originY, rangeRect);
            g.setColor(Color.BLACK);
        }
    }

    /**
     * Draws four short bars around (x, y), leaving the centre pixel uncovered so the exact point
     * stays visible.
     */
    private void drawCrosshair(Graphics g, int x, int y) {
        g.drawRect(x - 5, y, 4, 1);
        g.drawRect(x + 1, y, 4, 1);
        g.drawRect(x, y - 5, 1, 4);
        g.drawRect(x, y + 1, 1, 4);
    }

    /**
     * Only offsets and sizes are scaled; the anchor passed in is already in screen pixels.
     */
    private void drawRect(Graphics g, int originX, int originY, Rectangle rect) {
        g.drawRect(
                originX + (int) (rect.x * this.zoomLevel),
                originY + (int) (rect.y * this.zoomLevel),
                (int) (rect.width * this.zoomLevel),
                (int) (rect.height * this.zoomLevel)
                  );
    }

    /**
     * Keeps only canvas nodes and UOL nodes that lead to a canvas. All per-frame arrays are
     * rebuilt in parallel, indexed by frame.
     */
    public void setImages(List<WzObjectTreeNode> selNodes) {
        List<WzPropertyTreeNode> nodes = new ArrayList<>(selNodes.size());
        selNodes.forEach(selected -> {
            // A UOL node is kept only when following its chain ends at a canvas.
            if (selected.getUserObject() instanceof WzCanvasProperty || selected
                    .getUserObject() instanceof WzUOLProperty && WzUtil.resolveUOLChain(
                    (WzUOLProperty) selected.getUserObject(), null) instanceof WzCanvasProperty) {
                nodes.add((WzPropertyTreeNode) selected);
            }
        });
        // The original selected properties are kept so the range lookup can reach the parent of
        // the first selected node, which may differ from the resolved canvas's parent.
        WzProperty[] originalProps = new WzProperty[nodes.size()];
        this.canvases = new WzCanvasProperty[nodes.size()];
        this.linkedCanvases = new WzCanvasProperty[nodes.size()];
        this.images = new Image[nodes.size()];
        this.origins = new WzVectorProperty[nodes.size()];
        this.heads = new WzVectorProperty[nodes.size()];
        this.delays = new int[nodes.size()];
        this.mainRects = new Rectangle[nodes.size()];
        this.multiRects = new Rectangle[nodes.size()][];
        this.rangeRect = null;
        this.totalDelay = 0;
        // A single frame is drawn statically and no timer runs.
        this.isAnimated = nodes.size() > 1;
        for (int i = 0; i < nodes.size(); i++) {
            WzProperty curProp = (WzProperty) nodes.get(i).getUserObject();
            originalProps[i] = curProp;
            WzCanvasProperty cur = null;
            if (curProp instanceof WzCanvasProperty) {
                cur = (WzCanvasProperty) curProp;
            } else if (curProp instanceof WzUOLProperty) {
                // A UOL is followed to its final target, which the filter above made a canvas.
                cur = (WzCanvasProperty) WzUtil.resolveUOLChain((WzUOLProperty) curProp, null);
            }
            if (cur.getImage() == null) {
                cur.decodeImage();
            }
            this.canvases[i] = cur;
            this.linkedCanvases[i] = cur;
            // Check inlink/outlink
            if (cur.getImage().getWidth() == 1 && cur.getImage().getHeight() == 1) {
                WzNumberProperty linkProp;
                if ((linkProp = (WzNumberProperty) cur.getProperty("_inlink")) != null) {
                    this.linkedCanvases[i] = ImgConverter.getInlinkedCanvas(WzUtil.getParentImage(cur),
                                                                            ((WzString) linkProp
                                                                                    .getValue())
                                                                                    .string
                                                                           );
                } else if ((linkProp = (WzNumberProperty) cur.getProperty("_outlink")) != null) {
                    // The outlink string starts with the target image's path, and the remainder is
                    // the path inside that image. For a linked image at "Mob.wz/100100.img",
                    // lowercasing and dropping ".wz" gives "mob/100100.img" (14 chars); skipping
                    // 15 characters of "Mob/100100.img/stand/0" leaves "stand/0".
                    String link = ((WzString) linkProp.getValue()).string;
                    WzImage linkedImage = ImgConverter.getOutlinkedImage(WzUtil.getParentImage(cur), link);
                    if (linkedImage != null) {
                        String internalPath;
                        internalPath = link.substring(
                                linkedImage.getFullPath().toLowerCase().replace(".wz", "").length()
                                    + 1
                                                     );
                        this.linkedCanvases[i] = ImgConverter
                                .getInlinkedCanvas(linkedImage, internalPath);
                    } else {
                        // A missing outlink target leaves the frame to be drawn with
                        // MISSING_IMAGE.
                        this.linkedCanvases[i] = null;
                    }
                }
            }
            // Only a distinct link target needs decoding here; the canvas itself was decoded
            // above.
            if (this.linkedCanvases[i] != this.canvases[i] && this.linkedCanvases[i] != null &&
                    this.linkedCanvases[i].getImage() == null) {
                this.linkedCanvases[i].decodeImage();
            }
            this.images[i] = this.linkedCanvases[i] != null ? this.linkedCanvases[i].getImage() :
                             MISSING_IMAGE;
            this.origins[i] = (WzVectorProperty) cur.getProperty("origin");
            this.heads[i] = (WzVectorProperty) cur.getProperty("head");
            WzNumberProperty delayProp = (WzNumberProperty) cur.getProperty("delay");
            if (delayProp == null) {
                this.delays[i] =
                        cur.getImageFormat() != WzCanvasProperty.ImageFormat.RGB565 ? DEFAULT_DELAY : 50;
            } else if (delayProp.getValue() instanceof Number) {
                this.delays[i] = (Integer) delayProp.getValue();
            } else if (delayProp.getValue() instanceof WzString) {
                this.delays[i] = Integer.parseInt(((WzString) delayProp.getValue()).string);
            }
            // The sum of all delays is the length of one animation cycle used by paint.
            this.totalDelay += this.delays[i];
            // Get rectangles
            this.mainRects[i] = rectFromPoints(
                    (WzVectorProperty) cur.getProperty("lt"),
                    (WzVectorProperty) cur.getProperty("rb")
                                              );
            WzSubProperty multirectDir;
            if ((multirectDir = (WzSubProperty) cur.getProperty("multiRect")) != null &&
                    multirectDir.getProperties() != null) {
                // Entries that are not sub-properties keep a null slot, which paint skips.
                this.multiRects[i] = new Rectangle[multirectDir.getProperties().size()];
                for (int j = 0; j < multirectDir.getProperties().size(); j++) {
                    if (multirectDir.getProperties().get(j) instanceof WzSubProperty) {
                        WzSubProperty curMRProp = (WzSubProperty) multirectDir.getProperties().get(j);
                        this.multiRects[i][j] = rectFromPoints(
                                (WzVectorProperty) curMRProp.getProperty("lt"),
                                (WzVectorProperty) curMRProp.getProperty("rb")
                                                              );
                    }
                }
            }
        }
        // Looks for info/range in the container holding the first selected frame.
        if (this.isAnimated) {
            // Get the parent's range rectangle, if it's there
            WzSubProperty parent = ((WzSubProperty) originalProps[0].getParent());
            WzSubProperty info, range;
            if ((info = (WzSubProperty) parent.getProperty("info")) != null &&
                    (range = (WzSubProperty) info.getProperty("range")) != null) {
                rangeRect = rectFromPoints(
                        (WzVectorProperty) range.getProperty("lt"),
                        (WzVectorProperty) range.getProperty("rb")
                                          );
            }
        }
        // The old timer is stopped before any new one is made, so at most one timer repaints this
        // panel.
        if (animationTimer != null) {
            animationTimer.stop();
        }
        if (this.isAnimated) {
            // Ticks every 10 ms only to trigger repaints; paint works out the frame itself.
            animationTimer = new Timer(0, this);
            animationTimer.setDelay(10);
            animationTimer.setRepeats(true);
            animationTimer.start();
            // Animation time starts from this moment, so a new selection always begins at frame 0.
            this.startTime = System.currentTimeMillis();
        } else {
            animationTimer = null;
            this.startTime = 0;
        }
    }

    /**
     * Converts corner points to x, y, width and height: lt (-10, -20) and rb (15, 5) give
     * Rectangle(-10, -20, 25, 25).
     */
    private Rectangle rectFromPoints(WzVectorProperty lt, WzVectorProperty rb) {
        if (lt == null || rb == null) {
            return null;
        }
        return new Rectangle(
                lt.getX(),
                lt.getY(),
                rb.getX() - lt.getX(),
                rb.getY() - lt.getY()
                            );
    }

    /**
     * Puts the sentinels back, so the next paint re-centres the view and the next drag sets a new
     * anchor, and returns to 100% zoom. Callers must rescale the images themselves, as
     * mouseReleased does.
     */
    public void reset() {
        this.offsetX = Integer.MAX_VALUE;
        this.offsetY = Integer.MAX_VALUE;
        this.oldMouseX = Integer.MAX_VALUE;
        this.oldMouseY = Integer.MAX_VALUE;
        this.zoomLevel = 1.0;
        this.zoomString = "Zoom : 100%";
    }

    public void setScalingMode(String mode) {
        // Any other mode string leaves the current scaling mode unchanged, but the images are
        // still rescaled.
        switch (mode) {
            case "None":
                this.scalingMode = Image.SCALE_FAST;
                break;
            case "Smooth":
                this.scalingMode = Image.SCALE_SMOOTH;
                break;
        }
        rescaleImages();
        repaint();
    }

    /**
     * Always scales from the full-size source image rather than from the cached copy, so repeated
     * zooming does not add up scaling loss.
     */
    private void rescaleImages() {
        for (int i = 0; i < this.images.length; i++) {
            // An empty slot is filled first, and this also decodes the linked canvas's image.
            if (this.images[i] == null) {
                this.images[i] =
                        this.linkedCanvases[i] != null ? this.linkedCanvases[i].decodeImage() :
                        MISSING_IMAGE;
            }
            Image toScale =
                    this.linkedCanvases[i] != null ? this.linkedCanvases[i].getImage() :
                    MISSING_IMAGE;
            // Zoom 1.5 turns a 100x60 frame into 150x90.
            int newWidth = (int) (toScale.getWidth(null) * this.zoomLevel);
            int newHeight = (int) (toScale.getHeight(null) * this.zoomLevel);
            this.images[i] = toScale.getScaledInstance(newWidth, newHeight, scalingMode);
        }
    }

    public void setShowCrosshairs(boolean showCrosshairs) {
        this.showCrosshairs = showCrosshairs;
        this.repaint();
    }

    public void setShowBoxes(boolean showBoxes) {
        this.showBoxes = showBoxes;
        this.repaint();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // A multi-step wheel rotation is clamped to one notch, so each event changes zoom by
        // exactly 0.1. A negative (upward) rotation zooms in: 1.0 becomes 1.1 and is shown as
        // "Zoom : 110%".
        double dir = Math.min(Math.max(e.getWheelRotation(), -1), 1);
        if (dir == 0.0) {
            return;
        }
        dir *= 0.1;
        this.zoomLevel = Math.min(Math.max(this.zoomLevel - dir, 0.5), 5.0);
        this.zoomString = String.format("Zoom : %.0f%%", this.zoomLevel * 100);
        rescaleImages();
        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Sets the drag anchor so the first drag event moves by the distance from the press point.
        this.oldMouseX = e.getX();
        this.oldMouseY = e.getY();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Releasing the middle button returns to a centred view at 100%.
        if (SwingUtilities.isMiddleMouseButton(e)) {
            reset();
            rescaleImages();
            repaint();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Without a recorded press, the first drag event only sets the anchor and moves nothing.
        if (this.oldMouseX == Integer.MAX_VALUE) {
            this.oldMouseX = e.getX();
        }
        if (this.oldMouseY == Integer.MAX_VALUE) {
            this.oldMouseY = e.getY();
        }
        int deltaX = e.getX() - this.oldMouseX;
        int deltaY = e.getY() - this.oldMouseY;
        // The offset moves by the same number of screen pixels as the mouse, so dragging is
        // independent of zoom.
        this.offsetX += deltaX;
        this.offsetY += deltaY;
        this.oldMouseX = e.getX();
        this.oldMouseY = e.getY();
        this.repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Repaints so the cursor coordinate text follows the mouse.
        this.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Timer ticks only repaint; paint chooses the current frame.
        this.repaint();
    }

}
