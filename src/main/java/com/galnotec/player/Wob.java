/*
 * Base type for the nodes of a tree of player objects that are read from a binary stream, placed
 * in target rectangles, drawn through an AWT area and linked by numbered ports and wires. load
 * reads a node's own record, attaches it to its parent (which runs init once) and then loads its
 * children recursively, by index into the core's wob table. Values leave through the send methods,
 * which fill a typed value wob and dispatch it along each wire of a port; incoming port numbers
 * are handled by processInportEvent. Geometry changes repaint the old and new areas in the parent
 * scene, and screen points are mapped down the parent chain into local coordinates.
 */
package com.galnotec.player;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import wobs.bool.player.BoolWob;
import wobs.color.player.ColorWob;
import wobs.number.player.NumberWob;
import wobs.number2d.player.Number2DWob;
import wobs.scene.player.SceneWob;
import wobs.text.player.TextWob;

public abstract class Wob {
    /**
     * Referenced wobs keyed by their ids; created on the first addRef, so it stays null for wobs
     * without references.
     */
    private Hashtable refs = null;
    private Vector children = null;
    private Wob parent = null;
    protected TargetRectangle targetRectangle = null;
    private static Random random = new Random();
    private Hashtable resourceMappings = new Hashtable();
    private boolean initCalled = false;
    /**
     * Default number is zero or negative: even when nextInt returns Integer.MIN_VALUE, Math.abs
     * leaves it negative and negating it keeps it negative.
     */
    protected int wobNumber = -Math.abs(random.nextInt());
    private String name = transformText("");
    protected Core core;
    /**
     * Scale used by getOpacityInRealScene divides by 100, so values are percentages; stays 0.0
     * until setOpacity is called.
     */
    private double opacity;
    protected AwtArea area = null;
    private boolean stampRequested = false;
    protected String qualifiedName;
    public static Object containsLock = new Object();
    /**
     * Indices used in this class: 0 frame event, 1 presentation started, 2 destroy, 3 key event;
     * each flag gates one handleSysEv call.
     */
    private boolean[] sysEventEnabled = {
            false, false, false, false
        };
    private Hashtable outPorts = new Hashtable();
    private Hashtable inPorts = new Hashtable();

    public void init() {}

    /**
     * Called by addChild only while the child's initCalled flag is false, so init runs once even
     * if the wob is later moved to another parent.
     */
    public void callInit() {
        init();
    }

    public int getWobNumber() {
        return wobNumber;
    }

    public Core getCore() {
        return core;
    }

    public int getMemoryUsage() {
        return 0;
    }

    public void printMemoryUsageInfo(PrintStream s) {
        s.println(transformText(""));
    }

    public String toString() {
        return "";
    }

    /**
     * Ports are created lazily on first request and cached per number in the in- or out-table, so
     * repeated calls return the same port and its wire list.
     */
    protected WobPort getPort(int portNum, boolean inPort) {
        Hashtable portsHash = inPort ? inPorts : outPorts;
        WobPort port = (WobPort) portsHash.get(getCore().getIntKey(portNum));
        if (port == null) {
            port = new WobPort(this, portNum);
            portsHash.put(new IntKey(portNum), port);
        }
        return port;
    }

    protected WobPort getOutPort(int portNum) {
        return getPort(portNum, false);
    }

    protected WobPort getInPort(int portNum) {
        return getPort(portNum, true);
    }

    /**
     * Unlike getPort this only looks, so checking first avoids creating empty ports as a side
     * effect.
     */
    private boolean hasPort(int portNum, boolean inPort) {
        Hashtable portsHash = inPort ? inPorts : outPorts;
        return portsHash.get(getCore().getIntKey(portNum)) != null;
    }

    public Rectangle getBoundingRect() {
        // Unrotated wobs use their plain bounds; rotated ones get a square with side diagonal+2
        // centred on them, e.g. 30x40 gives diagonal 50, side 52, origin shifted by (-12, -7),
        // enough to cover any rotation.
        if (targetRectangle.getAngle() == 0.0) return getBounds();
        Rectangle bounds = getBounds();
        int diagonal = (int) Math.sqrt(bounds.width * bounds.width + bounds.height * bounds.height) + 2;
        return new Rectangle(bounds.x - (diagonal - bounds.width) / 2 - 1, bounds.y - (diagonal - bounds.height) / 2 - 1, diagonal, diagonal);
    }

    /**
     * Runs before drawing: referenced scenes are rendered and make this wob repaint if they
     * changed this frame; children with their own surface render only when visible and are
     * repainted only when this is itself a scene and the child has a target rectangle; all other
     * children recurse when visible or when a stamp is pending.
     */
    public void renderPreparations() {
        if (refs != null) {
            Enumeration refsEnumeration = refs.elements();
            while (refsEnumeration.hasMoreElements()) {
                Wob wob = (Wob) refsEnumeration.nextElement();
                if (wob instanceof SceneWobBase) {
                    SceneWobBase sw = (SceneWobBase) wob;
                    sw.render();
                    if (sw.wasModifiedInThisFrame()) repaint();
                }
            }
        }
        if (children != null) {
            Enumeration childrenEnumeration = children.elements();
            while (childrenEnumeration.hasMoreElements()) {
                Wob wob = (Wob) childrenEnumeration.nextElement();
                if (wob instanceof SceneWobBase && ((SceneWobBase) wob).hasOwnSurface()) {
                    SceneWobBase sw = (SceneWobBase) wob;
                    if (sw.isVisible()) sw.render();
                    if (this instanceof SceneWobBase) if (sw.wasModifiedInThisFrame() && sw.getTargetRectangle() != null) sw.repaint();
                } else if (wob.isVisible() || wob.stampRequested) wob.renderPreparations();
            }
        }
    }

    public TargetRectangle getTargetRectangle() {
        return targetRectangle;
    }

    /**
     * Wraps the coordinates and buttons in a legacy AWT Event and hands it to the core's AWT
     * component; nothing happens when there is none.
     */
    protected void postEvent(int x, int y, int mousebutton, int mousebuttons, String keyLabel) {
        if (core.awtComponent != null) {
            core.awtComponent.handleEvent(new Event(keyLabel, 0, 0, x, y, mousebutton, mousebuttons));
        }
    }

    /**
     * Each wire registered under the port number in the in-port table is handed to the core for
     * dispatch with w as payload; the hasPort check means an unknown port sends nothing and
     * creates no port.
     */
    public void send(Wob w, int outputPort) {
        if (hasPort(outputPort, true)) {
            Vector wires = getInPort(outputPort).wires;
            for (int i = 0; i < wires.size(); i++) getCore().dispatchWire(w, (Wire) wires.elementAt(i));
        }
    }

    /**
     * A pulse carries no value, so receivers get a null wob.
     */
    public void sendPulse(int outputPort) {
        send(null, outputPort);
    }

    /**
     * Each typed send fills the value wob the core hands out for that class and then dispatches it
     * like send.
     */
    public void sendNumber(double v, int outputPort) {
        NumberWob o = (NumberWob) core.getValueWob(NumberWob.class);
        o.value = v;
        send(o, outputPort);
    }

    public void sendBoolean(boolean b, int outputPort) {
        BoolWob o = (BoolWob) core.getValueWob(BoolWob.class);
        o.value = b;
        send(o, outputPort);
    }

    public void sendText(String text, int outputPort) {
        TextWob o = (TextWob) core.getValueWob(TextWob.class);
        o.value = text;
        send(o, outputPort);
    }

    public void sendNumber2D(double x, double y, int outputPort) {
        Number2DWob o = (Number2DWob) core.getValueWob(Number2DWob.class);
        o.x = x;
        o.y = y;
        send(o, outputPort);
    }

    public void sendColor(int color, int outputPort) {
        ColorWob o = (ColorWob) core.getValueWob(ColorWob.class);
        o.color = color;
        send(o, outputPort);
    }

    /**
     * The root scales the point from the display rectangle to its stage size, e.g. display x=100
     * width 800 and stage width 400 map screen x 500 to (500-100)*400/800 = 200; every other wob
     * first converts in its parent and then maps into its own frame.
     */
    public final double[] convertPointFromScreen(float x, float y) {
        if (getParent() == null) {
            Rectangle bounds = getCore().getDisplay().getDisplayRect();
            x = (x - bounds.x) * ((SceneWobBase) this).stageBounds.width / bounds.width;
            y = (y - bounds.y) * ((SceneWobBase) this).stageBounds.height / bounds.height;
            return new double[] {
                    x, y
                };
        }
        // Recursion runs up to the root, so the root is expected to be a SceneWobBase for the cast
        // above.
        double[] coords = getParent().convertPointFromScreen(x, y);
        return toLocalPoint(coords[0], coords[1]);
    }

    protected String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * Concatenates the names of all ancestors' children down to this one; the root contributes
     * only its transformed prefix.
     */
    protected String buildPath() {
        if (parent == null) return transformText("");
        return parent.buildPath() + "" + name;
    }

    /**
     * Hook for containers that place children specially; returning null makes toLocalPoint fall
     * back to undoing rotation.
     */
    public double[] translateToChild(double clickX, double clickY, Wob child) {
        return null;
    }

    /**
     * The parent gets the first chance to map the point; otherwise it is rotated about the centre
     * of this wob's bounds by the target angle.
     */
    protected double[] toLocalPoint(double clickX, double clickY) {
        double[] childPt = getParent().translateToChild(clickX, clickY, this);
        if (childPt != null) return childPt;
        return rotatePoint(clickX, clickY, getBounds(), targetRectangle.getAngle());
    }

    private SceneWobBase getParentScene() {
        if (getParent() == null || !(getParent() instanceof SceneWobBase)) return null;
        return (SceneWobBase) getParent();
    }

    /**
     * Target bounds are in the parent scene's coordinates, so shifting them by that scene's origin
     * gives coordinates in the real drawing scene; needs a SceneWobBase parent.
     */
    public Rectangle getBoundsInRealScene() {
        Rectangle bounds = targetRectangle.getIntBounds();
        Point originInRealScene = getParentScene().getOriginInRealScene();
        bounds.translate(originInRealScene.x, originInRealScene.y);
        return bounds;
    }

    public Rectangle getVisibleTargetAreaInRealScene() {
        return getParentScene().getVisibleClip().intersection(getBoundsInRealScene());
    }

    public void readData(DataInputStream is) {}

    /**
     * Stamp requests keep renderPreparations recursing into this wob even while it is hidden.
     */
    public void requestStamp() {
        stampRequested = true;
        repaint();
    }

    public boolean isStampRequested() {
        return stampRequested;
    }

    public void clearStampRequest() {
        stampRequested = false;
    }

    /**
     * Port numbers select a built-in action; payload casts assume the sender sent a Number2DWob
     * for location and size and a NumberWob for opacity, and unknown numbers are ignored.
     */
    protected void processInportEvent(Wob w, int inPortNum) {
        switch (inPortNum) {
            case 30001: // request stamp
                requestStamp();
                break;
            case 30003: // hide
                setVisible(false);
                // Hiding also tells descendants with an area that an ancestor went away.
                ancestorDeactivated();
                break;
            case 30002: // show
                setVisible(true);
                break;
            case 29004: // set location
                setLocation(((Number2DWob) w).x, ((Number2DWob) w).y, true);
                break;
            case 29006: // set size
                setSize(((Number2DWob) w).x, ((Number2DWob) w).y, true);
                break;
            case 29013: // set opacity
                setOpacity(((NumberWob) w).value);
                break;
            case 29015: // bring to front
                // Flags tell the core which OpenGL layer list to refresh after the area's stacking
                // order changes.
                getCore().updateFgInOGL = true;
                area.moveToLayer(area.layer, 0);
                break;
            case 29014: // send to back
                getCore().updateBgInOGL = true;
                area.moveToLayer(area.layer, -1);
                break;
            case 29017: // bring forward
                getCore().updateFgInOGL = true;
                area.shiftOrder(true);
                break;
            case 29016: // send backward
                getCore().updateBgInOGL = true;
                area.shiftOrder(false);
                break;
        }
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
        repaint();
    }

    /**
     * While the parent scene draws into its ancestor's surface, opacities multiply up the chain as
     * percentages, e.g. parent 50 and own 80 give 50*80/100 = 40; a scene with its own surface
     * resets the chain.
     */
    public double getOpacityInRealScene() {
        if (!getParentScene().hasOwnSurface()) return getParent().getOpacityInRealScene() * opacity / 100.0;
        else return opacity;
    }

    /**
     * Climbs parents until it reaches a SceneWob with its own surface, the one the pixels end up
     * on.
     */
    public SceneWobBase getRealScene() {
        if (this instanceof SceneWob) {
            SceneWobBase sw = (SceneWob) this;
            if (!sw.hasOwnSurface()) return getParent().getRealScene(); else return sw;
        } else return getParent().getRealScene();
    }

    public void ancestorDeactivated() {
        if (children != null) for (int i = 0; i < children.size(); i++) {
            Wob child = (Wob) children.elementAt(i);
            if (child.area != null) child.ancestorDeactivated();
        }
    }

    /**
     * Depth-first list: each child is followed by its own descendants, and this wob is appended
     * last when addSelf is true.
     */
    public Vector getDescendants(boolean addSelf) {
        Vector s = new Vector();
        if (children != null) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Wob child = (Wob) e.nextElement();
                s.addElement(child);
                if (child.children != null) {
                    Enumeration e2 = child.getDescendants(false).elements();
                    while (e2.hasMoreElements()) s.addElement(e2.nextElement());
                }
            }
        }
        if (addSelf) s.addElement(this);
        return s;
    }

    /**
     * Fields are read in a fixed stream order: name, resource mappings, optional target area
     * (bounds, opacity, visibility, stamp flag, fix point, cursor), references, wires, subclass
     * data, then children; any change must match the writer.
     */
    protected void load(DataInputStream is, Core core, Wob parent) throws IOException {
        this.core = core;
        name = is.readUTF();
        // Count is stored as a float; the table is only replaced when it is positive, otherwise
        // the empty default stays.
        float nrResourceReferences = is.readFloat();
        if (nrResourceReferences > 0) {
            resourceMappings = new Hashtable();
            for (int i = 0; i < nrResourceReferences; i++) resourceMappings.put(is.readUTF(), is.readUTF());
        }
        if (is.readBoolean()) {
            createTargetArea();
            targetRectangle.setBounds(is.readShort(), is.readShort(), is.readShort(), is.readShort());
            setOpacity(is.readFloat());
            setVisible(is.readBoolean());
            stampRequested = is.readBoolean();
            targetRectangle.setFixPoint(is.readShort());
            short cursorType = is.readShort();
            // Cursor type 14 means keep the area's default cursor.
            if (cursorType != 14) setCursor(new Cursor(cursorType));
        }
        short nrOfReferencedWobs = is.readShort();
        for (int i = 0; i < nrOfReferencedWobs; i++) addRef(is.readShort(), core.wobs[readWobIndex(is)]);
        int nrOfWires = is.readShort();
        boolean mouseEnabled = false;
        for (short i = 0; i < nrOfWires; i++) {
            // Wires are built straight from the stream; their source port decides whether mouse
            // output ports 29101 to 29120 are in use.
            Wire w = new Wire(is, this, core.wobs);
            int outPort = w.from.portNumber;
            mouseEnabled = mouseEnabled || (outPort >= 29101 && outPort <= 29120);
        }
        // Forwarding is switched on only if some wire starts at a mouse port.
        if (mouseEnabled) area.enableForwarding();
        readData(is);
        // Attaching to the parent before children load lets their attachArea find this wob's area,
        // and addChild runs init after readData.
        if (parent != null) parent.addChild(this);
        short childCount = is.readShort();
        for (int j = 0; j < childCount; j++) core.wobs[readWobIndex(is)].load(is, core, this);
        if (targetRectangle != null) repaint();
    }

    /**
     * Guards the core.wobs lookups: an index outside the table aborts loading with an IOException
     * instead of an array error.
     */
    private int readWobIndex(DataInputStream is) throws IOException {
        short index = is.readShort();
        if (index < 0 || index >= core.wobs.length) throw new IOException("Wob index out of range: " + index);
        return index;
    }

    /**
     * Safe to repeat: both the rectangle and the area are created only when missing.
     */
    public void createTargetArea() {
        if (targetRectangle == null) targetRectangle = new TargetRectangle();
        attachArea();
    }

    /**
     * New areas are added to the parent's area at layer 0, order 0; a parent without an area only
     * gets a printed stack trace and the area stays detached.
     */
    protected void attachArea() {
        if (area == null) area = new AwtArea(this);
        if (getParent() != null) {
            if (getParent().area != null) {
                getParent().area.addArea(area);
                area.moveToLayer(0, 0);
            } else {
                try {
                    throw new Exception(transformText(""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sys events 1 and 2 fire only when enabled through enableSysEv.
     */
    public void presentationStarted() {
        if (sysEventEnabled[1]) handleSysEv(new Event(null, 1, null));
    }

    public void destroy() {
        if (sysEventEnabled[2]) handleSysEv(new Event(null, 2, null));
    }

    /**
     * Rotates (x, y) about the centre of bounds and returns it relative to the bounds' corner,
     * rounded; e.g. bounds (10,10,20,20), angle pi/2 and point (30,20) give (10,20).
     */
    private static final double[] rotatePoint(double x, double y, Rectangle bounds, double angle) {
        double refPtX = bounds.x + bounds.width / 2.0;
        double refPtY = bounds.y + bounds.height / 2.0;
        double sinAngle = Math.sin(angle);
        double cosAngle = Math.cos(angle);
        double[] p = new double[2];
        double dx = x - refPtX;
        double dy = y - refPtY;
        p[0] = Math.round(dx * cosAngle - dy * sinAngle + refPtX - bounds.x);
        p[1] = Math.round(dx * sinAngle + dy * cosAngle + refPtY - bounds.y);
        return p;
    }

    public void paint(Graphics g) {}

    /**
     * Coordinates are local to this wob and are shifted by its target origin before the parent
     * scene is told.
     */
    public void repaint(int x, int y, int width, int height) {
        Rectangle repaintRect = new Rectangle(x, y, width, height);
        repaintRect.translate(targetRectangle.getIntBounds().x, targetRectangle.getIntBounds().y);
        getParentScene().updateArea(repaintRect, this);
    }

    public boolean isFullRepaintRequired() {
        return false;
    }

    /**
     * Does nothing until the wob has a parent scene and a target rectangle; uses the bounding
     * rectangle so rotated content is covered.
     */
    public void repaint() {
        if (getParentScene() != null && targetRectangle != null) getParentScene().updateArea(getBoundingRect(), this);
    }

    public void setLocation(int x, int y) {
        setLocation(x, y, false);
    }

    /**
     * Repainting before and after the move refreshes both the old and the new position.
     */
    public void setLocation(double x, double y, boolean setAbsolute) {
        repaint();
        targetRectangle.setLocation(x, y, setAbsolute);
        repaint();
    }

    public void setSize(double width, double height, boolean setAbsolute) {
        repaint();
        targetRectangle.setSize(width, height, setAbsolute);
        repaint();
    }

    public void setSize(int width, int height) {
        setSize(width, height, false);
    }

    public void setBounds(int x, int y, int width, int height) {
        repaint();
        targetRectangle.setBounds(x, y, width, height);
        repaint();
    }

    public void setLayer(int layer, int order) {
        area.moveToLayer(layer, order);
    }

    public Wob getChild(String wobName) {
        if (children != null) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Wob child = (Wob) e.nextElement();
                if (child.name.equals(wobName)) return child;
            }
        }
        return null;
    }

    public void addChild(SceneWob child, boolean createImmediately) {
        addChild(child);
        if (createImmediately) child.attachArea();
    }

    /**
     * A child is moved, not shared: it leaves its old parent, inherits this core, and gets an area
     * only if it already has a target rectangle.
     */
    public void addChild(Wob child) {
        if (child.parent != null) child.parent.removeChild(child);
        child.core = core;
        child.parent = this;
        if (children == null) children = new Vector();
        children.addElement(child);
        if (child.targetRectangle != null) child.attachArea();
        if (!child.initCalled) {
            child.callInit();
            child.initCalled = true;
        }
    }

    /**
     * Qualified name is captured before the parent link is cleared, because buildPath needs the
     * parent chain.
     */
    public void removeChild(Wob wob) {
        if (children != null && children.contains(wob)) {
            if (wob.qualifiedName == null) wob.qualifiedName = wob.buildPath();
            if (area != null && wob.area != null) area.remove(wob.area);
            children.removeElement(wob);
            wob.parent = null;
        }
    }

    // Bits above the low 31 register the wob for player events; the low bits go to the AWT area.
    public final void enableEvents(long eventsToEnable) {
        // For example a mask of 0x80000010 registers the wob once in the core's player event list
        // and passes 0x10 to the area.
        if ((eventsToEnable & ~0x7fffffffL) != 0 && !getCore().playerEventWobs.contains(this)) getCore().playerEventWobs.addElement(this);
        long areaMask = eventsToEnable & 0xfffffffL;
        if (areaMask > 0) area.enableEventMask(areaMask);
    }

    public final void disableEvents(long eventsToDisable) {
        // Unlike enableEvents, the area mask is passed on even when it is zero.
        if ((eventsToDisable & ~0x7fffffffL) != 0) getCore().playerEventWobs.removeElement(this);
        long areaMask = eventsToDisable & 0xfffffffL;
        area.disableEventMask(areaMask);
    }

    /**
     * Routes AWT events to the typed hooks; enter and exit also record the wob under the mouse in
     * the core, wheel events go to Java2Code, and player events can raise sys events 0 (frame) and
     * 3 (key) before processPlayerEvent.
     */
    protected void processEvent(AWTEvent e) {
        if (e instanceof FocusEvent) processFocusEvent((FocusEvent) e); else if (e instanceof MouseEvent) {
            switch (e.getID()) {
                case MouseEvent.MOUSE_CLICKED:
                case MouseEvent.MOUSE_PRESSED:
                case MouseEvent.MOUSE_RELEASED:
                case MouseEvent.MOUSE_ENTERED:
                case MouseEvent.MOUSE_EXITED:
                    MouseEvent me = (MouseEvent) e;
                    if (me.getID() == MouseEvent.MOUSE_ENTERED) core.wobUnderMouse = this; else if (me.getID() == MouseEvent.MOUSE_EXITED) core.wobUnderMouse = null;
                    processMouseEvent(me);
                    break;
                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_DRAGGED:
                    processMouseMotionEvent((MouseEvent) e);
                    break;
                case MouseEvent.MOUSE_WHEEL:
                    Java2Code.wheelToWob((MouseEvent) e, this);
                    break;
            }
        } else if (e instanceof KeyEvent) processKeyEvent((KeyEvent) e); else if (e instanceof ComponentEvent) processComponentEvent((ComponentEvent) e); else if (e instanceof PlayerEvent) {
            PlayerEvent pe = (PlayerEvent) e;
            if (pe.getID() == PlayerEvent.FRAME_EVENT && sysEventEnabled[0]) handleSysEv(new Event(null, 0, null));
            if (pe.getID() == PlayerEvent.KEY_EVENT && sysEventEnabled[3]) {
                KeyEvent ke = (KeyEvent) pe.getArg();
                // Key sys events carry the key char and only the low four modifier bits.
                handleSysEv(new Event(ke, 0, ke.getID(), 0, 0, ke.getKeyChar(), ke.getModifiers() & 0XF));
            }
            processPlayerEvent(pe);
        }
    }

    protected void processComponentEvent(ComponentEvent e) {}

    protected void processFocusEvent(FocusEvent e) {}

    protected void processKeyEvent(KeyEvent e) {}

    protected void processMouseEvent(MouseEvent e) {}

    protected void processMouseMotionEvent(MouseEvent e) {}

    protected void processMouseWheelEvent(MouseWheelEvent e) {}

    protected void processPlayerEvent(PlayerEvent e) {}

    public synchronized void addFocusListener(FocusListener l) {
        area.addFocusListener(l);
    }

    public synchronized void addKeyListener(KeyListener l) {
        area.addKeyListener(l);
    }

    /**
     * Mouse listeners mark the area as mouse-enabled, which contains relies on.
     */
    public synchronized void addMouseListener(MouseListener l) {
        area.addMouseListener(l);
        area.mouseEnabled = true;
    }

    public void addMouseWheelListener(MouseWheelListener l) {
        area.addMouseWheelListener(l);
    }

    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        area.addMouseMotionListener(l);
        area.mouseEnabled = true;
    }

    public void setVisible(boolean visible) {
        repaint();
        area.setVisible(visible);
    }

    public boolean isVisible() {
        // True only with both an area and a target rectangle and the area reporting visible.
        return area != null && area.isVisible() && targetRectangle != null;
    }

    public void requestFocus() {
        area.requestFocus();
    }

    public boolean isFocusable() {
        return false;
    }

    public Rectangle getBounds() {
        return targetRectangle.getIntBounds();
    }

    public Dimension getSize() {
        return getBounds().getSize();
    }

    /**
     * Coordinates are local; a leaf whose area is not mouse-enabled and keeps the default cursor
     * reports false so input passes through it.
     */
    public boolean contains(int x, int y) {
        if (area != null && !area.mouseEnabled && (children == null || children.isEmpty()) && area.defaultCursor) return false;
        Rectangle bounds = getBounds();
        return x >= 0 && y >= 0 && x < bounds.width && y < bounds.height;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCursor(Cursor c) {
        area.setCursor(c);
    }

    public Cursor getCursor() {
        return area.getCursor();
    }

    public Wob getParent() {
        return parent;
    }

    /**
     * Mapped names from the stream take precedence; unmapped names are looked up as given.
     */
    public Resource getResource(String resName) {
        if (resourceMappings != null) {
            String mappedName = (String) resourceMappings.get(resName);
            return getCore().getResourceManager().getResource(mappedName != null ? mappedName : resName);
        }
        return getCore().getResourceManager().getResource(resName);
    }

    /**
     * Unlike getResource, there is no fallback: only mapped names return an image.
     */
    public WFImage getWFImage(String resName) {
        if (resourceMappings != null) {
            String mappedName = (String) resourceMappings.get(resName);
            if (mappedName != null) {
                return getCore().getResourceManager().getWFImage(mappedName);
            }
        }
        return null;
    }

    /**
     * Enabling a sys event also enables player events so processEvent receives them; disabling
     * clears only the flag.
     */
    public void enableSysEv(int ev) {
        enableEvents(PlayerEvent.PLAYER_EVENT_MASK);
        sysEventEnabled[ev] = true;
    }

    public void disableSysEv(int ev) {
        sysEventEnabled[ev] = false;
    }

    public void handleSysEv(Event e) {}

    /**
     * Refs used here are expected to be SceneWob instances.
     */
    public WFImage getImageRef(int wobid) {
        return getRef(wobid) != null ? ((SceneWob) getRef(wobid)).getStageImage() : null;
    }

    public Wob getRef(int wobid) {
        return refs != null ? (Wob) refs.get(core.getIntKey(wobid)) : null;
    }

    public void addRef(int wobid, Wob w) {
        if (refs == null) refs = new Hashtable();
        refs.put(new IntKey(wobid), w);
    }

    public void removeRef(int wobid) {
        if (refs != null) refs.remove(getCore().getIntKey(wobid));
    }

    // Decodes an obfuscated string by XOR with a repeating five-character key.
    private static String transformText(String hash) {
        String keys = "S.&wt";
        char[] buffer = hash.toCharArray();
        int bufsiz = buffer.length;
        for (int i = 0; i < bufsiz; i++) {
            buffer[i] ^= keys.charAt(i % 5);
        }
        return new String(buffer);
    }
}
