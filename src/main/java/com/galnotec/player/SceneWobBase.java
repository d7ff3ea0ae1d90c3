/*
 * Keeps a scene's stage in two pixel buffers and repaints only the rectangles that changed.
 * updateArea collects dirty rectangles clipped to the stage and trims them against those already
 * recorded. When renderMode is 1 and the scene has no surface of its own, it forwards them
 * instead, shifted into the real scene's coordinates. Once per frame, render repaints children
 * whose bounds touch a dirty rectangle and paints stamp-requested children into the back image. It
 * then copies the dirty parts of the back image into the front image, paints visible children over
 * them, and swaps the current and previous dirty lists. getUpdatedAreas and wasModifiedInThisFrame
 * report what the latest render did.
 */
package com.galnotec.player;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * A Wob that holds child Wobs through its AwtArea: each component of area is an AwtArea whose host
 * is the child. The component with the highest index is treated as topmost when painting and when
 * collecting repaints.
 */
public class SceneWobBase extends Wob {

    /**
     * Always starts at 0,0, so scene coordinates and pixel offsets in both images agree. Its size
     * comes from the background image or from readData, and every recorded dirty rectangle is
     * clipped to it.
     */
    protected Rectangle stageBounds;
    // persistent layer holding the stamped scene contents
    private WFImage backImage = null;
    // composed image of the current frame
    private WFImage frontImage = null;
    /**
     * Colour used to fill new images, to fill dirty regions while the back image has no pixels,
     * and to wipe the back image in clearStage. readData forces its alpha byte to 0xFF.
     */
    protected int fillColor;
    /**
     * Frame number of the last render that found dirty areas; -1 until that first happens.
     */
    private int lastModifiedFrame = -1;
    /**
     * Read from the stream; when true, presentationStarted sends on port 0.
     */
    private boolean sendOnPresent;
    /**
     * Rectangles changed since the last render, in this scene's surface coordinates. updateArea
     * trims new entries against existing ones, so painting and copying rarely touch a pixel twice.
     */
    private Vector dirtyAreas = new Vector();
    /**
     * The list that render just finished with. The two vectors trade places in swapDirtyAreas, so
     * no new Vector is made per frame.
     */
    private Vector prevDirtyAreas = new Vector();
    /**
     * Set only in debug mode; holds the real dirty list so paint can outline it while the whole
     * stage is repainted.
     */
    private Vector debugAreas = null;
    /**
     * When true and this scene is active, render repaints the full stage and keeps the real dirty
     * list for outlining.
     */
    private boolean debugMode = false;
    // 1 means the scene is drawn into its parent's surface instead of its own
    private int renderMode;

    /**
     * Leaves stageBounds, area and both images null; readData fills them in.
     */
    protected SceneWobBase() {
    }

    /**
     * Sizes the stage to bgImage and uses that same object as the back image. initImages then only
     * has to create the front image, filled with fillColor, which is still 0 here. Marking the
     * whole stage dirty makes the first render compose every pixel. Example: a 640x480 background
     * gives stageBounds (0,0,640,480) and one dirty rectangle of that size.
     */
    protected SceneWobBase(Core core, WFImage bgImage,
                           String qualifiedName, String name) {
        this.core = core;
        this.qualifiedName = qualifiedName;
        setName(name);
        stageBounds = new Rectangle(0, 0, bgImage.getWidth(), bgImage.getHeight());
        if (area == null) {
            area = new AwtArea(this);
        }
        backImage = bgImage;
        initImages();
        updateArea(new Rectangle(0, 0, stageBounds.width, stageBounds.height), null);
    }

    /**
     * Creates whichever image is still missing, at stage size, filled with fillColor. Images that
     * already exist are kept, so a background passed to the constructor is not replaced.
     */
    private void initImages() {
        // ARGB pixels are chosen when the display's class name equals the decoded string; RGB
        // otherwise.
        int imageType = (getCore().getDisplay().getClass().getName().equals(
                decodeString("")))
                ? WFImage.TYPE_INT_ARGB : WFImage.TYPE_INT_RGB;
        if (frontImage == null) {
            frontImage = new WFImage(stageBounds.width, stageBounds.height, getCore(),
                                     imageType);
            frontImage.fill(fillColor);
        }
        if (backImage == null) {
            backImage = new WFImage(stageBounds.width, stageBounds.height, getCore(),
                                    imageType);
            backImage.fill(fillColor);
        }
    }

    public Dimension getStageDimension() {
        return stageBounds.getSize();
    }

    /**
     * True only during the frame in which render last recorded a change, including the early
     * return in render for a scene without children.
     */
    public boolean wasModifiedInThisFrame() {
        return lastModifiedFrame == getCore().getFrameNumber();
    }

    /**
     * If neither image has pixels yet, the front image is still returned.
     */
    public WFImage getStageImage() {
        // the back image is only returned while the front image has not been drawn yet
        if (backImage.pixelsInitiated() && !frontImage.pixelsInitiated()) {
            return backImage;
        } else {
            return frontImage;
        }
    }

    /**
     * Sum of both buffers, since a scene with its own surface keeps both alive.
     */
    public int getMemoryUsage() {
        return backImage.getMemoryUsage() +
               frontImage.getMemoryUsage();
    }

    /**
     * Prints one line for the front image and one for the back image. Each value is divided by
     * 1024*1024 and cut to three decimals by cutDecimals, so 3145728 prints as 3.0.
     */
    public void printMemoryUsageInfo(PrintStream p) {
        p.println(decodeString("") +
                  PlayerTools.cutDecimals(frontImage.getMemoryUsage() /
                                          (1024.0 * 1024.0), 3) +
                  decodeString(""));
        p.println(decodeString("") +
                  PlayerTools.cutDecimals(backImage.getMemoryUsage() /
               (1024.0 * 1024.0), 3) + decodeString(""));

    }

    /**
     * Resolves the child Wob at a component index; the cast assumes every component of area is an
     * AwtArea.
     */
    private Wob childAt(int pos) {
        return ((AwtArea)area.getComponent(pos)).getHost();
    }

    /**
     * Marks a rectangle of this scene as needing repaint. host is the Wob that caused it, or null
     * for stage-wide changes such as clearing. The call may recurse: pieces of a split rectangle
     * are fed back through this method until each one either fits inside an existing entry or
     * overlaps none.
     */
    public void updateArea(Rectangle area, Wob host) {
        // Clip to the stage first. Example: with a 640x480 stage, (600,-10,100,50) becomes
        // (600,0,40,40).
        if (!containsRect(stageBounds, area)) {
            area = area.intersection(stageBounds);
        }
        if (area.isEmpty()) {
            return;
        }
        // A scene drawn into its parent's surface keeps no list of its own. Example: with its
        // origin at (20,30) in the real scene, (5,5,10,10) is recorded there as (25,35,10,10).
        if (!this.hasOwnSurface()) {
            Rectangle r2 = new Rectangle(area);
            r2.translate(getOriginInRealScene().x, getOriginInRealScene().y);
            getRealScene().updateArea(r2, host);
        } else {
            //merge overlapping dirty areas
            for (int i = 0; i < dirtyAreas.size(); i++) {
                Rectangle r = (Rectangle)dirtyAreas.elementAt(i);
                // Already fully covered by an existing entry, so nothing needs to be added.
                if (containsRect(r, area)) {
                    return;
                } else if (area.intersects(r)) {
                    // Worked case: with an existing entry r=(0,0,100,100) and area=(50,0,100,100),
                    // the only leftover is (100,0,50,100). That piece replaces area, and the loop
                    // goes on to check later entries against it.
                    Rectangle[] parts = subtractRect(area, r);
                    if (parts.length == 0) {
                        // An empty difference means area lies inside r, so it is dropped after
                        // printing a message.
                        System.out.println(decodeString(""));
                        return;
                    } else if (parts.length == 1) {
                        area = parts[0];
                    } else if (parts.length > 1) {
                        // Several leftovers: the existing entry is cut up instead if that gives
                        // fewer pieces. Example: r=(0,0,100,100) and area=(50,50,100,100) give two
                        // pieces either way, so area's two pieces (100,50,50,50) and
                        // (50,100,100,50) are recorded. Rectangles that only touch edges do not
                        // count as intersecting.
                        Rectangle[] parts2 = subtractRect(r, area);
                        if (parts2.length < parts.length) {
                            // Replaces r by its parts outside area. area is then retried from
                            // scratch through recursion, because the list has changed under the
                            // loop index.
                            dirtyAreas.removeElementAt(i);
                            for (int j = 0; j < parts2.length; j++) {
                                dirtyAreas.addElement(parts2[j]);
                            }
                            updateArea(area, host);
                        } else {
                            for (int j = 0; j < parts.length; j++) {
                                updateArea(parts[j], host);
                            }
                        }
                        return;
                    }
                }
            }
            // Only a rectangle that overlaps nothing left in the list gets here.
            dirtyAreas.addElement(area);
            //tell the OpenGL renderer what changed in the root scene
            if (getCore().displayNameMatches &&
                (getCore().getRootScene() == this)) {
                // A change with no host marks both OpenGL layers dirty. Otherwise the host is
                // queued in dirtyWobs, once per recorded piece.
                if (host == null) {
                    getCore().updateBgInOGL = true;
                    getCore().updateFgInOGL = true;
                } else {
                    getCore().dirtyWobs.addElement(host);
                }
            }
        }
    }

    /**
     * Sends on port 0 at presentation start only when the stream enabled it.
     */
    public void presentationStarted() {
        if (sendOnPresent) {
            send(this, 0);
        }
    }

    /**
     * Hit test against the stage rectangle only, in scene coordinates; children are not consulted.
     */
    public boolean contains(int x, int y) {
        return stageBounds.contains(x, y);
    }

    /**
     * Moves the current list to prevDirtyAreas and reuses the old previous vector, emptied, as the
     * new current list. It then does the same for every visible child scene of any render mode.
     * Invisible child scenes keep their lists.
     */
    private void swapDirtyAreas() {
        Vector tmp = prevDirtyAreas;
        prevDirtyAreas = dirtyAreas;
        dirtyAreas = tmp;
        dirtyAreas.removeAllElements();
        for (int i = 0; i < area.getComponentCount(); i++) {
            Wob w = childAt(i);
            if (w.isVisible() && (w instanceof SceneWobBase)) {
                ((SceneWobBase)w).swapDirtyAreas();
            }
        }
    }

    /**
     * Returns the live vector of the last render. It stays valid only until the next swap, which
     * turns it back into the current list and empties it.
     */
    protected Vector getUpdatedAreas() {
        return prevDirtyAreas;
    }

    /**
     * Copies each dirty rectangle from the back image into the front image. If the back image has
     * no pixels, the rectangle is filled with fillColor instead, using the stage width as row
     * stride. Nothing happens for a scene without its own surface.
     */
    private void copyDirtyRegions() {
        if (hasOwnSurface()) { // a scene that renders its children gets its front image here
            for (int i = 0; i < dirtyAreas.size(); i++) {
                Rectangle r = (Rectangle)dirtyAreas.elementAt(i);
                if (backImage.pixelsInitiated()) { //if the back image is not initiated, the background color is drawn instead
                    frontImage.copyRectFromCompatibleImage(backImage, r);
                } else {
                    PlayerTools.fillRect(frontImage.getPixels(), r, stageBounds.width, fillColor);
                }
            }
        }
    }

    private boolean hasDirtyAreas() {
        return !dirtyAreas.isEmpty();
    }

    /**
     * renderMode 1 is the only value that makes the scene draw into its real scene; every other
     * value gives it its own images.
     */
    protected boolean hasOwnSurface() {
        return renderMode != 1;
    }

    /**
     * Consumes wobNumber one bit at a time from the lowest bit. An even bit recurses here with an
     * arithmetic shift; an odd bit goes to paintWobNumberedLogical with the number shifted. Both
     * methods finish the same way once the number is zero: they paint w under containsLock when
     * paintSceneContents is 0, or copy this scene's dirty regions otherwise. Example: 6 (binary
     * 110) goes here with 3, then Logical with 1, then Logical with 0, and paints.
     */
    protected void paintWobNumbered(Wob w, WFGraphics g, int wobNumber,
                                    int paintSceneContents) {
        if (wobNumber == 0) {
            if (paintSceneContents == 0) {
                synchronized (Wob.containsLock) {
                    w.paint(g);
                }
            } else {
                copyDirtyRegions();
            }
        } else if ((wobNumber & 0x01) == 0) {
            // An arithmetic shift keeps a negative number negative until it becomes -1. That value
            // is odd, so it passes to the unsigned variant below, which brings it to zero.
            paintWobNumbered(w, g, wobNumber >> 1, paintSceneContents);
        } else {
            paintWobNumberedLogical(w, g, wobNumber >> 1, paintSceneContents);
        }
    }

    /**
     * Same as paintWobNumbered, but it shifts with >>> so a negative wobNumber loses its sign bit
     * and reaches zero within 32 steps.
     */
    protected void paintWobNumberedLogical(Wob w, WFGraphics g, int wobNumber,
                                           int paintSceneContents) {
        if (wobNumber == 0) {
            if (paintSceneContents == 0) {
                synchronized (Wob.containsLock) {
                    w.paint(g);
                }
            } else {
                copyDirtyRegions();
            }
        } else if ((wobNumber & 0x00000001) == 0) {
            paintWobNumbered(w, g, wobNumber >>> 1, paintSceneContents);
        } else {
            paintWobNumberedLogical(w, g, wobNumber >>> 1, paintSceneContents);
        }
    }

    /**
     * Pushes the visible children that ask for a full repaint, from the top child down. Child
     * scenes drawn into this surface are searched for such children instead of being pushed.
     * Popping the stack therefore yields the lowest pushed child first.
     */
    private void collectRepaintWobs(Stack repaintWobs) {
        for (int i = area.getComponentCount() - 1; i >= 0; i--) {
            Wob w = childAt(i);
            boolean logicalScene = (w instanceof SceneWobBase) &&
                                   ((SceneWobBase)w).renderMode == 1;
            if (w.isVisible()) {
                if (logicalScene) {
                    ((SceneWobBase)w).collectRepaintWobs(repaintWobs);
                } else if (w.isFullRepaintRequired()) {
                    repaintWobs.push(w);
                }
            }
        }
    }

    /**
     * Builds one frame for a scene with its own surface; scenes with renderMode 1 are painted as
     * part of their real scene instead. The order matters. Repaints come first so children's
     * content is current. The stamp pass then updates the back image, whose dirty regions are
     * copied to the front image, and only then are visible children drawn over them. The swap
     * comes last because paint reads the current dirty list.
     */
    public void render() {
        if (!hasOwnSurface()) {
            return;
        }
        // With no children and an untouched front image there is nothing to compose. Only the
        // bookkeeping runs, so getStageImage keeps returning the back image.
        if (area.getComponentCount() == 0 && !frontImage.pixelsInitiated()) {
            if (hasDirtyAreas()) {
                lastModifiedFrame = getCore().getFrameNumber();
            }
            swapDirtyAreas();
            return;
        }

        renderPreparations();
        if (hasDirtyAreas()) {
            Stack repaintWobs = new Stack();
            collectRepaintWobs(repaintWobs);
            while (!repaintWobs.isEmpty()) {
                Wob w = (Wob)repaintWobs.pop();
                if (w.isVisible()) {
                    // render only runs on a scene with its own surface, so this origin is (0,0).
                    Point origin = getOriginInRealScene();
                    Rectangle bounds = w.getBoundingRect();
                    bounds.translate(origin.x, origin.y);
                    // A child is repainted only when its bounds touch a dirty rectangle; the
                    // others keep their current content.
                    if (intersectsAnyArea(bounds, dirtyAreas)) {
                        w.repaint();
                    }
                }
            }
            // Debug mode: the real rectangles are kept for outlining, and the whole stage is made
            // dirty so every pixel is redrawn.
            if (debugMode && getCore().getActiveScene() == this) {
                debugAreas = dirtyAreas;
                dirtyAreas = new Vector();
                dirtyAreas.addElement(stageBounds);
            }

            //paint stamped contents into the back image
            WFGraphics g = backImage.getGraphics();
            // With stamping on, paint draws only children with a stamp request and clears those
            // requests afterwards.
            g.stamping = true;
            paint(g);
            //copy the dirty regions of the back image into the front image
            paintWobNumbered(this, null, getWobNumber(), 1);

            //paint the visible contents into the front image
            g = frontImage.getGraphics();
            g.stamping = false;
            // Second pass: every visible child is drawn over the refreshed front image, clipped to
            // the dirty regions.
            paint(g);

            swapDirtyAreas();
            lastModifiedFrame = getCore().getFrameNumber();
        }
    }

    /**
     * Offset that maps this scene's coordinates into the surface that owns the pixels; a scene
     * with its own surface is that surface, hence (0,0).
     */
    protected Point getOriginInRealScene() {
        if (!hasOwnSurface()) {
            return getBoundsInRealScene().getLocation();
        } else {
            return new Point(0, 0);
        }
    }

    /**
     * Part of the real scene's surface that this scene may draw into. It is found by intersecting
     * its own rectangle with each ancestor's clip up to the first scene with its own surface. The
     * parent must be a SceneWobBase. Example: a parent stage of 640x480 and a 100x100 child at
     * (600,400) give (600,400,40,80).
     */
    protected Rectangle getVisibleClip() {
        if (!hasOwnSurface()) {
            Rectangle r = new Rectangle(getOriginInRealScene().x, getOriginInRealScene().y,
                                        stageBounds.width, stageBounds.height);
            return ((SceneWobBase)getParent()).getVisibleClip().intersection(r);
        } else {
            return stageBounds;
        }
    }

    /**
     * Has two modes. When drawing into its own images, for a scene without its own surface, or
     * when no target rectangle is set, it composes children. Otherwise it draws the finished scene
     * into another surface as one image: the front image if it has pixels, else the back image.
     */
    public void paint(Graphics og) {
        WFGraphics g = (WFGraphics)og;
        if (!hasOwnSurface() || (getTargetRectangle() == null) ||
            ((g.getImage() == backImage) || (g.getImage() == frontImage))
            ) {
            // Dirty rectangles always come from the scene that owns the pixels. A scene drawn into
            // its parent keeps only the parts inside its visible clip.
            Vector realAreas = getRealScene().dirtyAreas;
            Vector dirtyRegions;
            if (hasOwnSurface()) {
                dirtyRegions = realAreas;
            } else {
                Rectangle clip = getVisibleClip();
                dirtyRegions = new Vector();
                for (Enumeration e = realAreas.elements(); e.hasMoreElements(); ) {
                    Rectangle r = (Rectangle)e.nextElement();
                    if (!r.intersects(clip)) {
                        continue;
                    }
                    r = r.intersection(clip);
                    if (r.isEmpty()) {
                        continue;
                    }
                    dirtyRegions.addElement(r);
                }
            }

            //children are painted from top to bottom
            for (int i = area.getComponentCount() - 1; i >= 0; i--) {
                Wob w = childAt(i);

                boolean logicalScene = (w instanceof SceneWobBase) &&
                                       ((SceneWobBase)w).renderMode == 1;
                // In the stamping pass the drawn children are those with a stamp request and the
                // visible child scenes drawn into this surface, so their own stamp requests are
                // reached. In the normal pass every visible child is drawn.
                boolean paintSceneContents = (w.isStampRequested() && g.stamping); //stamp requested while painting the stamp layer
                boolean isDraw = ((w.isVisible() && !g.stamping) ||
                                  paintSceneContents ||
                                  (w.isVisible() && logicalScene) ||
                                  (logicalScene && paintSceneContents)
                                  );
                if (isDraw) {
                    Point p = getOriginInRealScene();
                    w.getBoundingRect().translate(p.x, p.y);
                    // Children whose bounds miss every dirty region are skipped, which keeps a
                    // frame's work proportional to what changed.
                    if (intersectsAnyArea(w.getBoundingRect(), dirtyRegions)) {
                        // A child scene that is itself stamped is painted with stamping off, so
                        // all its visible children land in the back image. The flag is restored
                        // afterwards for its remaining siblings.
                        if (logicalScene && paintSceneContents) {
                            g.stamping = false;
                        }
                        g.reset(w.getTargetRectangle(), p, w.getOpacityInRealScene(),
                            dirtyRegions);
                        paintWobNumbered(w, g, w.getWobNumber(), 0);
                        g.finish();
                        if (logicalScene && paintSceneContents) {
                            g.stamping = true;
                        }
                        // Clearing the request only in the stamping pass makes a stamp land in the
                        // back image once, after which it stays there without repainting.
                        if (g.stamping) {
                            w.clearStampRequest();
                        }
                    }
                }
            }
        } else {
            if (frontImage.pixelsInitiated()) {
                g.drawWFImage(frontImage, 0.0, 0.0);
            } else if (backImage.pixelsInitiated()) {
                g.drawWFImage(backImage, 0.0, 0.0);
            }
        }
        //dirty region debugging output
        if (debugAreas != null && !g.stamping) {
            WFGraphics debugGraphics = new WFGraphics(g.getImage(), core);
            for (Enumeration e = debugAreas.elements(); e.hasMoreElements(); ) {
                Rectangle r = (Rectangle)e.nextElement();
                debugGraphics.setColor(Color.red);
                debugGraphics.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
            getCore().pause(true);
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getCore().pause(false);
            debugGraphics.finish();
        }
    }

    /**
     * Works on a copy shifted by this scene's origin and returns true at the first overlap. An
     * empty list gives false, and rectangles that only share an edge do not count.
     */
    private boolean intersectsAnyArea(Rectangle r, Vector areas) {
        r = new Rectangle(r); //do not modify input rect
        r.translate(getOriginInRealScene().x, getOriginInRealScene().y);
        for (Enumeration e = areas.elements(); e.hasMoreElements(); ) {
            if (r.intersects((Rectangle)e.nextElement())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the back image's pixels with fillColor directly, then marks the whole stage
     * dirty. The next render copies the cleared pixels into the front image.
     */
    protected void clearStage() {

        if (backImage.pixelsInitiated()) {
            int[] backPx = backImage.getPixels();
            for (int i = 0; i < backPx.length; i++) {
                backPx[i] = fillColor;
            }
        }
        updateArea(stageBounds, null);
    }

    /**
     * Stream layout: a boolean, then width and height as shorts (arguments are read left to
     * right), then an int colour and a short render mode. The colour is made opaque, for example
     * 0x00336699 becomes 0xFF336699. On an exception the trace is printed and fields already read
     * keep their new values.
     */
    public void readData(DataInputStream in) {
        try {
            sendOnPresent = in.readBoolean();
            stageBounds = new Rectangle(0, 0, in.readShort(), in.readShort());
            fillColor = 0xFF000000 | in.readInt();
            renderMode = in.readShort();
            if (area == null) {
                area = new AwtArea(this);
            }
            initImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processInportEvent(Wob w, int port) {
        // An event on port 0 is answered by sending on port 0 before the parent class handles it.
        if (port == 0) {
            send(this, 0);
        }
        super.processInportEvent(w, port);
    }

    public void ancestorDeactivated() {
        // The whole stage is marked dirty so it is redrawn in full after the ancestor change.
        updateArea(stageBounds, null);
        super.ancestorDeactivated();
    }

    /**
     * Edges are inclusive, so a rectangle contains itself and a rectangle ending exactly on r1's
     * edge still counts.
     */
    private final static boolean containsRect(Rectangle r1, Rectangle r2) { //true, if r1 contains r2
        return (r2.x >= r1.x &&
                r2.x + r2.width <= r1.x + r1.width &&
                r2.y >= r1.y &&
                r2.y + r2.height <= r1.y + r1.height);
    }

    // returns the parts of src that are not covered by dest
    private static Rectangle[] subtractRect(Rectangle src, Rectangle dest) {
        // Splits src minus dest into at most four non-overlapping rectangles, keeping only pieces
        // with positive width and height. An empty array means dest is null, misses src, or covers
        // it completely. The branches below sort the overlap by which edges of src dest crosses.
        if ((dest == null) ||
            !src.intersects(dest) || containsRect(dest, src)) {
            return new Rectangle[0];
        }
        Rectangle partial = new Rectangle();
        Rectangle part1 = null, part2 = null, part3 = null, part4 = null;
        int i = 0;
        // dest lies inside src. Example: src (0,0,10,10) and dest (3,3,4,4) give a full-height
        // left strip (0,0,3,10), (3,0,4,3) above dest, (3,7,4,3) below it and a full-height right
        // strip (7,0,3,10). That is 84 pixels, which is 100 minus dest's 16.
        if (containsRect(src, dest)) {
            partial.x = src.x;
            partial.y = src.y;
            partial.width = dest.x - src.x;
            partial.height = src.height;
            if (partial.width > 0 && partial.height > 0) {
                part1 = new Rectangle(partial);
                i++;
            }
            partial.x = dest.x;
            partial.y = src.y;
            partial.width = dest.width;
            partial.height = dest.y - src.y;
            if (partial.width > 0 && partial.height > 0) {
                part2 = new Rectangle(partial);
                i++;
            }
            partial.x = dest.x;
            partial.y = dest.y + dest.height;
            partial.width = dest.width;
            partial.height = src.y + src.height - (dest.y + dest.height);
            if (partial.width > 0 && partial.height > 0) {
                part3 = new Rectangle(partial);
                i++;
            }
            partial.x = dest.x + dest.width;
            partial.y = src.y;
            partial.width = src.x + src.width - (dest.x + dest.width);
            partial.height = src.height;
            if (partial.width > 0 && partial.height > 0) {
                part4 = new Rectangle(partial);
                i++;
            }
        }
        else if (dest.x <= src.x && dest.y <= src.y) {
            // dest covers src's top-left corner. Reaching past the right edge leaves a full-width
            // strip below dest. Reaching past the bottom leaves a full-height strip right of dest.
            // Otherwise there is a piece right of dest down to its bottom plus a full-width strip
            // below.
            if (dest.x + dest.width > src.x + src.width)
                {
                partial.x = src.x;
                partial.y = dest.y + dest.height;
                partial.width = src.width;
                partial.height = src.y + src.height - (dest.y + dest.height);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = partial;
                    i++;
                }
            } else if (dest.y + dest.height > src.y + src.height) {
                partial.setBounds(dest.x + dest.width, src.y,
                                  src.x + src.width - (dest.x + dest.width),
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = partial;
                    i++;
                }
            } else {
                partial.setBounds(dest.x + dest.width, src.y,
                                  src.x + src.width - (dest.x + dest.width),
                                  dest.y + dest.height - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(src.x, dest.y + dest.height, src.width,
                                  src.y + src.height - (dest.y + dest.height));
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
            }
        }
        else if (dest.x <= src.x && dest.y + dest.height >= src.y + src.height) {
            // dest covers src's bottom-left corner and starts below src's top. Reaching past the
            // right edge leaves only the strip above dest. Otherwise there is that strip plus a
            // piece right of dest down to src's bottom.
            if (dest.x + dest.width > src.x + src.width)
                {
                partial.setBounds(src.x, src.y,
                                  src.width,
                                  dest.y - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = partial;
                    i++;
                }
            } else {
                partial.setBounds(src.x, src.y,
                                  src.width,
                                  dest.y - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(dest.x + dest.width, dest.y,
                                  src.x + src.width - (dest.x + dest.width),
                                  src.y + src.height - dest.y);
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
            }
        } else if (dest.x <= src.x) {
            // dest enters from the left and lies vertically inside src. Spanning the full width
            // leaves strips above and below. Otherwise there is the top strip, the piece right of
            // dest and the bottom strip.
            if (dest.x + dest.width >= src.x + src.width) {
                partial.setBounds(src.x, src.y,
                                  src.width,
                                  dest.y - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(src.x, dest.y + dest.height, src.width,
                                  src.y + src.height - (dest.y + dest.height));
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
            } else {
                partial.setBounds(src.x, src.y,
                                  src.width,
                                  dest.y - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(dest.x + dest.width, dest.y,
                                  src.x + src.width - (dest.x + dest.width),
                                  dest.height);
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(src.x, dest.y + dest.height, src.width,
                                  src.y + src.height - (dest.y + dest.height));
                if (partial.width > 0 && partial.height > 0) {
                    part3 = new Rectangle(partial);
                    i++;
                }
            }
        } else if (dest.x <= src.x + src.width &&
                   dest.x + dest.width > src.x + src.width) {
            // dest starts right of src's left edge and reaches past its right edge. The cases, in
            // order: full height leaves only a left strip; covering the top leaves a piece left of
            // dest plus a bottom strip; covering the bottom leaves a top strip plus a piece left
            // of dest; otherwise top, middle-left and bottom pieces.
            if (dest.y <= src.y &&
                dest.y + dest.height > src.y + src.height)
                {
                partial.setBounds(src.x, src.y,
                                  dest.x - src.x,
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = partial;
                    i++;
                }
            } else if (dest.y <= src.y) {
                partial.setBounds(src.x, src.y,
                                  dest.x - src.x,
                                  dest.y + dest.height - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(src.x, dest.y + dest.height, src.width,
                                  src.y + src.height - (dest.y + dest.height));
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
            } else if (dest.y + dest.height > src.y + src.height) {
                partial.setBounds(src.x, src.y,
                                  src.width,
                                  dest.y - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(src.x, dest.y,
                                  dest.x - src.x,
                                  src.y + src.height - dest.y);
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
            } else {
                partial.setBounds(src.x, src.y,
                                  src.width,
                                  dest.y - src.y); //top
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(src.x, dest.y,
                                  dest.x - src.x,
                                  dest.height); //middle
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(src.x, dest.y + dest.height, src.width,
                                  src.y + src.height - (dest.y + dest.height)); //bottom
                if (partial.width > 0 && partial.height > 0) {
                    part3 = new Rectangle(partial);
                    i++;
                }
            }
        } else if (dest.x >= src.x && dest.x + dest.width <= src.x + src.width) {
            // dest lies horizontally inside src. Covering the full height leaves left and right
            // strips. Covering the top adds the piece below dest between them. Otherwise it adds
            // the piece above dest, because the fully enclosed case was handled first.
            if (dest.y <= src.y &&
                dest.y + dest.height > src.y + src.height) {
                partial.setBounds(src.x, src.y,
                                  dest.x - src.x,
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(dest.x + dest.width, src.y,
                                  src.x + src.width - (dest.x + dest.width),
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
            } else if (dest.y <= src.y) {
                partial.setBounds(src.x, src.y,
                                  dest.x - src.x,
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(dest.x, dest.y + dest.height, dest.width,
                                  src.y + src.height - (dest.y + dest.height));
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(dest.x + dest.width, src.y,
                                  src.x + src.width - (dest.x + dest.width),
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part3 = new Rectangle(partial);
                    i++;
                }
            } else {
                partial.setBounds(src.x, src.y,
                                  dest.x - src.x,
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part1 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(dest.x, src.y,
                                  dest.width,
                                  dest.y - src.y);
                if (partial.width > 0 && partial.height > 0) {
                    part2 = new Rectangle(partial);
                    i++;
                }
                partial.setBounds(dest.x + dest.width, src.y,
                                  src.x + src.width - (dest.x + dest.width),
                                  src.height);
                if (partial.width > 0 && partial.height > 0) {
                    part3 = new Rectangle(partial);
                    i++;
                }
            }
        }
        // i counted the pieces created, so the array has exact size. Pieces keep the order part1
        // to part4, skipping the ones never made.
        Rectangle[] parts = new Rectangle[i];
        i = 0;
        if (part1 != null) {
            parts[i++] = part1;
        }
        if (part2 != null) {
            parts[i++] = part2;
        }
        if (part3 != null) {
            parts[i++] = part3;
        }
        if (part4 != null) {
            parts[i++] = part4;
        }
        return parts;
    }

    /**
     * Transforms each character by XOR with a five-character key chosen by index modulo 5.
     * Applying it twice gives back the input.
     */
    private static String decodeString(String theString) {
        char[] bytes = theString.toCharArray();
        int len = bytes.length;
        char secret_key;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
            case 0:
                secret_key = 'g';
                break;
            case 1:
                secret_key = 'o';
                break;
            case 2:
                secret_key = 'H';
                break;
            case 3:
                secret_key = '+';
                break;
            default:
                secret_key = '^';
            }
            bytes[i] ^= secret_key;
        }
        return new String(bytes);
    }

}
