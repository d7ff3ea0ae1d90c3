/*
 * Runs a frame-driven player for a presentation loaded from a binary stream. initialize stores the
 * stage size, resource list and display, and may start a dedicated thread. That thread's run calls
 * loadGame, then loops on timing and renderFrame until a stop is requested. Each frame delivers
 * queued wires and then hands queued PlayerEvents to the registered wobs, in a monitor-held step.
 * It then renders the active scene, copies an optional text box over the stage pixels, and pushes
 * the updated areas to the display. Wires fired during dispatch are delivered at once, and those
 * fired at any other time wait for the next frame.
 */
package com.galnotec.player;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import wobs.scene.player.SceneWob;

public final class Core extends CoreBase implements Runnable {
    /**
     * Scene being rendered and shown, installed only through setActiveScene; getRootScene returns
     * the same object.
     */
    private SceneWob activeScene;
    /**
     * Root wob (wobs[0]) as loaded; the memory report walks its descendants.
     */
    private SceneWob loadedScene;
    /**
     * Milliseconds to sleep before each frame; -1 until run starts, which makes renderFrame skip
     * sleeping, then retuned about every 600 ms.
     */
    private double frameDelay = -1;
    /**
     * Set in renderFrame when a changed wob sits below or above the marker wob, and reset to false
     * after each frame's display update.
     */
    public boolean updateBgInOGL = true;
    public boolean updateFgInOGL = true;
    /**
     * Wobs changed since the last frame; renderFrame reads them for layer flags and then empties
     * the list.
     */
    protected Vector dirtyWobs = new Vector();
    /**
     * Every wob indexed by its wob number, filled in loadGame; index 0 is the root scene.
     */
    protected Wob wobs[];
    protected boolean displayNameMatches = false;
    /**
     * One shared key object: each getIntKey call overwrites it, so a returned key must be used
     * before the next call and not kept.
     */
    private IntKey keyHolder = new IntKey(0);
    /**
     * Wobs that receive every PlayerEvent, in list order.
     */
    protected Vector playerEventWobs = new Vector();
    /**
     * FIFO of PlayerEvents; renderFrame drains it each frame, including events added while it
     * drains.
     */
    private Vector eventQueue = new Vector();
    
    protected WobPort emptyPort = new WobPort(null, 0);
    /**
     * Nesting count for wire delivery, reset to 0 before each wob receives a PlayerEvent.
     */
    private static int dispatchDepth = 0;

    /**
     * playerTime is realTime minus all paused time, both refreshed at the start of each loop pass.
     */
    protected long playerTime, realTime;
    private long pauseStart, pausedTime;
    private boolean showFps;
    private long recordStartTime;
    private int recordFrames;
    /**
     * Goal in milliseconds per frame, read from the stream; record mode sets it very negative so
     * frameDelay drops to 0.
     */
    private long frameTimeTarget = 8;
    private Display display;
    private Image textImage;
    private ToclInterface tocl = null;
    /**
     * Overlay pixels copied from textImage, one int per pixel in rows of textBounds.width; null
     * means no overlay.
     */
    private int textPixels[];
    private long textExpireTime;
    private Rectangle textBounds;
    private ResourceManager resourceManager;
    /**
     * Scratch buffer shared by getTmpIntArray callers; it only grows.
     */
    private int tmpIntArray[];
    /**
     * Fallback store for getVariable when the display has no page parameter of that name.
     */
    private final Hashtable variables = new Hashtable();
    protected Point cursorLocation = new Point();
    private float fps = 10;
    private int keyMatchIndex;
    private String keyBuffer = null;
    private Vector startupEvents = new Vector();
    /**
     * Four lists created in loadGame; renderFrame removes null entries from them each frame.
     */
    private Vector layerLists[] = new Vector[4];
    protected Component awtComponent;
    protected static boolean halted = false;
    
    private Vector resourceList;
    protected boolean destroyed;
    /**
     * Checked once per loop pass under the monitor; the pass that sees it destroys all wobs and
     * ends run.
     */
    private boolean stopRequested;
    private URL resourceFolderURL;
    protected int stageWidth, stageHeight;
    private int frameNumber = 0;
    private int licenseType;
    private boolean tryout;
    protected Wob focusedWob = null;
    private boolean dispatching = false;
    /**
     * Wire copies fired outside dispatch, each carrying the value to deliver in the next frame.
     */
    private Vector pendingWires = new Vector();
    /**
     * Per class name, a Stack of up to 50 reusable instances.
     */
    private Hashtable objectPools = new Hashtable();
    private Thread thread;

    public void setDebuggerIsPaused(boolean isPaused) {
        halted = isPaused;
    }

    /**
     * Writes the key into keyHolder and returns keyHolder, so no new object is made per lookup.
     */
    protected Object getIntKey(int key) {
        keyHolder.key = key;
        return keyHolder;
    }

    public boolean isTryout() {
        return tryout;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public double getFps() {
        return fps;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * A page parameter from the display wins over a value stored with setVariable; the stored
     * value is returned only when the display gives null.
     */
    public Object getVariable(String name) {
        Object pageParameter = display.getParameter(name);
        return pageParameter != null ? pageParameter : variables.get(name);
    }

    public Point getCursorLocation() {
        return cursorLocation;
    }

    public Display getDisplay() {
        return display;
    }

    public long getRealTime() {
        return realTime;
    }

    public long getPlayerTime() {
        return playerTime;
    }

    public URL getResourceFolderURL() {
        return resourceFolderURL;
    }

    /**
     * The java.awt.Event carries the wire value as target, id 0, source wob and port as x and y,
     * and target wob and port as key and modifiers, with this core as arg.
     */
    private void sendComponentEvent(int sourceWobId,
                                    int sourcePort,
                                    int targetWobId, 
                                    int targetPort, 
                                    String wireValue) {
        if (awtComponent != null) {
            awtComponent.handleEvent(new Event(wireValue, 0, 0, sourceWobId,
                                               sourcePort, targetWobId,
                                               targetPort, this));
        }
    }

    /**
     * A wire with its own value sends that value instead of the one passed in. During dispatch the
     * AWT component is told first, then the target inport gets the value. After 5000 nested
     * deliveries a status message is shown instead, which ends a wire loop; the counter drops by
     * one either way.
     */
    protected void dispatchWire(Wob value, Wire wire) {
        if (wire.value != null) {
            value = wire.value;
        }

        if (dispatching) {
            String wireValue = (value == null) ? "" : value.toString();
            sendComponentEvent(wire.from.owner.getWobNumber(),
                               wire.from.portNumber,
                               wire.to.owner.getWobNumber(),
                               wire.to.portNumber,
                               wireValue);

            if (++dispatchDepth > 5000) {
                getDisplay().showStatus(decodeString(""));
            } else {
                wire.to.owner.processInportEvent(value, wire.to.portNumber);
            }

            dispatchDepth--;
        } else {
            // outside of a frame the wire is queued and delivered in the next frame
            Wire w = (Wire) wire.clone();
            w.value = value;
            pendingWires.addElement(w);
        }
    }

    public SceneWob getActiveScene() {
        return activeScene;
    }

    public SceneWob getRootScene() {
        return activeScene;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    protected void setCursorLocation(int x, int y) {
        cursorLocation.setLocation(x, y);
    }

    /**
     * Pops a pooled instance of cls when one exists, otherwise creates one. java.awt.Event is
     * built with its three-argument constructor because it has no no-argument one. Creation
     * failure prints the trace and returns null. Pooled objects keep whatever state they had when
     * recycled.
     */
    protected Object getValueWob(Class cls) {
        synchronized(objectPools) {
            Stack pool = (Stack) objectPools.get(cls.getName());
            if (pool == null || pool.isEmpty()) {
                try {
                    return (cls == Event.class ?
                            new Event(null, 0, null) : cls.newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return pool.pop();
        }
    }

    /**
     * Pools by runtime class name, so a subclass goes into its own pool; past 50 stored instances
     * an object is simply not kept.
     */
    protected void recycle(Object o) {
        synchronized(objectPools) {
            String className = o.getClass().getName(); 
            Stack pool = (Stack) objectPools.get(className);
            if (pool == null) {
                pool = new Stack();
                objectPools.put(className, pool);
            }
            if (pool.size() < 50) {
                pool.push(o);
            }
        }
    }

    /**
     * Null clears the overlay. Otherwise it draws black text with a border on a white box at (5,
     * 5) and grabs the box's pixels. For example, text 40 wide with ascent 10 and descent 3 gives
     * a 46 by 15 box, or 690 ints. Either way the box area is marked updated so the scene repaints
     * it.
     */
    public void displayText(String text, long duration) {
        if (text == null) {
            textPixels = null;
        } else {
            Font f = new Font(decodeString(""), Font.PLAIN, 12);
            FontMetrics fm = display.getAwtContainer().getFontMetrics(f);
            textBounds = new Rectangle(5, 5, fm.stringWidth(text) + 6,
                                       fm.getAscent() + fm.getDescent() + 2);
            textImage = display.createImage(textBounds.width, textBounds.height);
            Graphics g = textImage.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, textBounds.width, textBounds.height);
            g.setColor(Color.black);
            g.drawString(text, 3, fm.getAscent() + 1);
            g.drawRect(0, 0, textBounds.width - 1, textBounds.height - 1);
            textPixels = new int[textBounds.width * textBounds.height];
            
            PixelGrabber grabber = new PixelGrabber(textImage, 0, 0, textBounds.width,
                                                    textBounds.height, textPixels, 
                                                    0, textBounds.width);
            try {
                grabber.grabPixels();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            textExpireTime = System.currentTimeMillis() + duration;
        }
        
        activeScene.updateArea(textBounds, null);
    }

    /**
     * Reallocates only when len exceeds the current length, so the array may be longer than len
     * and keeps old contents.
     */
    public int[] getTmpIntArray(int len) {
        if (tmpIntArray == null || len > tmpIntArray.length) {
            tmpIntArray = new int[len];
        }
        return tmpIntArray;
    }

    /**
     * Builds the target URL around num; any failure, including a malformed URL, is ignored.
     */
    protected void showRedirect(int num) {
        try {
            display.showDocument(new URL(decodeString("") +
                                         num + decodeString("")), 
                                 decodeString(""));
        } catch (Exception e) {
        }
    }

    /**
     * Paused spans add up in pausedTime; for example, pause(true) then pause(false) 1500 ms later
     * makes playerTime lag realTime by another 1500 ms.
     */
    public void pause(boolean on) {
        if (on) {
            pauseStart = System.currentTimeMillis();
        } else {
            pausedTime += System.currentTimeMillis() - pauseStart;
        }
    }

    /**
     * Resetting dispatchDepth per receiver gives each wob the full 5000-delivery budget for its
     * own wire chain.
     */
    private void dispatchEvent(PlayerEvent e) {
        for (int i = 0; i < playerEventWobs.size(); i++) {
            dispatchDepth = 0;
            ((Wob) playerEventWobs.elementAt(i)).processEvent(e);
        }
    }

    protected void refreshLayout() {
        if (activeScene != null)
            activeScene.area.fitToParent();
        if (tocl != null)
            tocl.updateBounds();
    }

    /**
     * When autoRun is false, no thread is started here and run must be driven by the caller.
     */
    protected void initialize(Vector resourceList, int width, int height, 
                              URL rootURL, Display display, boolean autoRun) {
        this.resourceList = resourceList;
        this.stageWidth  = width;
        this.stageHeight = height;
        this.resourceFolderURL = rootURL;
        this.display = display;
        if (autoRun) {
            // the stack holds a wire loop as deep as dispatchWire lets it run (5000)
            thread = new Thread(null, this, "player", 32 << 20);
            thread.start();
        }
    }

    protected void sleep(long ms) {
        try {
            Thread.sleep(ms);        
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void requestStop() {
        stopRequested = true;
    }

    /**
     * dispatching is set to true so wires fired from destroy are delivered at once, rather than
     * queued for a frame that will never run.
     */
    protected void destroyAll() {
        dispatching = true;
        Enumeration e = activeScene.getDescendants(true).elements();
        while (e.hasMoreElements()) {
            ((Wob) e.nextElement()).destroy();
        }
        destroyed = true;
        display = null;
    }
    
    /**
     * On the first pass timer is 0, so the 600 ms check fires at once and only sets the timing
     * baseline; later windows measure real frame rates.
     */
    public void run() {
        try {
            int frames = 0;
            long timer = 0;
            frameDelay = 5;
            long timeOfDebugMessage = 0;
            
            loadGame();
            // a presentation that failed to load has no scene to play
            if (activeScene == null) return;

            while (true) {
                synchronized(this) {
                    realTime = System.currentTimeMillis();
                    playerTime = realTime - pausedTime;

                    frames++;
                    double elapsed = realTime - timer;
                    if (elapsed > 600) {
                        // Adding 1E-11 forces enough digits for substring(0, 7); for example 10.0
                        // becomes 10.00000000001 and shows as 10.0000.
                        fps = (float) (frames * 1000.0F / elapsed);
                        if (showFps) {
                            displayText((fps + 1E-11 + "").substring(0, 7), 2000);
                        }
                        // Moves the delay by 30% of the gap between target and measured frame
                        // time. With target 8 and 50 frames in 700 ms (14 ms each), 5 becomes 5 +
                        // 0.3 * (8 - 14) = 3.2.
                        frameDelay = Math.max(0, frameDelay + 0.3 * (frameTimeTarget - elapsed / frames));
                        frames = 0;
                        timer = realTime;
                    }

                    // Record mode counts frames and, at most once every 5 seconds, shows the
                    // average rate since recordStartTime.
                    if (recordFrames > 0) {
                        if (realTime > timeOfDebugMessage) {
                            timeOfDebugMessage = realTime + 5000;
                            displayText((recordFrames * 1000.0F / (realTime - recordStartTime)
                                    + 1E-11 + "").substring(0, 7), 100000);
                        }
                        recordFrames++;
                    }

                    if (stopRequested) {
                        destroyAll();
                        return;
                    }
                }
                renderFrame();
            }
        } catch (OutOfMemoryError e) {
            // The warning dialog uses Swing through Java2Code, so it is shown only when
            // PlayerTools.isJava11 is false.
            if (!PlayerTools.isJava11) Java2Code.showMemoryWarning(getDisplay().getAwtContainer());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            display = null;
        }
    }

    /**
     * Each sleep lasts at least 5 ms, except in record mode or before run has set frameDelay.
     */
    protected void renderFrame() {
        if (recordFrames == 0 && frameDelay != -1) {
            sleep((long) Math.max(5, frameDelay));
        }

        synchronized (this) {
            // The first frame first tells every descendant of the active scene that the
            // presentation has started.
            if (frameNumber == 0) {
                Enumeration e = activeScene.getDescendants(true).elements();
                while (e.hasMoreElements()) {
                    ((Wob) e.nextElement()).presentationStarted();
                }
            }

            // With dispatching true, wires fired while pending wires are delivered run at once
            // instead of growing pendingWires during the loop.
            dispatching = true;
            for (int i = 0; i < pendingWires.size(); i++) {
                Wire w = (Wire) pendingWires.elementAt(i);
                dispatchWire(w.value, w);
            }
            pendingWires.removeAllElements();
            
            // The frame event is queued behind any earlier key or message events, and events added
            // during dispatch are still handled this frame.
            eventQueue.addElement(new PlayerEvent(PlayerEvent.FRAME_EVENT, null));
            while (eventQueue.size() > 0) {
                dispatchEvent((PlayerEvent) eventQueue.firstElement());
                eventQueue.removeElementAt(0);
            }

            if (textPixels != null) {
                if (textExpireTime < System.currentTimeMillis()) {
                    displayText(null, 0);
                }
            }
        }

        // Cleared outside the monitor, so wires fired during rendering are queued for the next
        // frame.
        dispatching = false;

        synchronized (this) {
            for (int j = 0; j < layerLists.length; j++) {
                Vector layerList = layerLists[j];
                for (int i = 0; i < layerList.size(); i++) {
                    if (layerList.elementAt(i) == null) {
                        // Stepping i back re-checks the element that shifted into the removed
                        // slot.
                        layerList.removeElementAt(i--);
                    }
                }
            }

            activeScene.render();
        }

        if (textPixels != null) {
            // Copies the box into the stage after rendering so it sits on top. With the box at (5,
            // 5) and stage width 640, box pixel (0, 0) goes to index 5 * 640 + 5 = 3205.
            for (int y = 0; y < textBounds.height; y++) {
                for (int x = 0; x < textBounds.width; x++) {
                    activeScene.getStageImage().getPixels()[(y + textBounds.y) * activeScene.stageBounds.width +
                                                            (x + textBounds.x)]
                    = textPixels[textBounds.width * y + x];
                }
            }
        }

        if (tocl != null) {
            tocl.draw();
        }

        // Each dirty wob is traced up to its ancestor directly under the root scene, and that
        // ancestor's area is found among the root area's components. Its rank is counted from the
        // array's end, so the first component gets the highest value and an unfound one gets -1.
        // With five components, the marker at position 2 ranks 3. A dirty wob at position 0 ranks
        // 5, which is above 3, so it sets updateFgInOGL.
        if (!dirtyWobs.isEmpty()) {
            int bottomWobIndex = Integer.MAX_VALUE;
            int topWobIndex = Integer.MIN_VALUE;
            int markerWobIndex = -1;
            Enumeration e = dirtyWobs.elements();
            while (e.hasMoreElements()) {
                Wob wob = (Wob) e.nextElement();
                boolean isMarkerWob = wob.getClass().getName().indexOf(decodeString("")) != -1;
                Wob topWob = wob;

                while (topWob.getParent() != getRootScene()) {
                    topWob = topWob.getParent();
                }

                Component components[] = getRootScene().area.getComponents();
                int firstIndex = -1;
                for (int i = 0; i < components.length; i++) {
                    if (components[i] == topWob.area) {
                        firstIndex = components.length - i;
                        break;
                    }
                }
                if (isMarkerWob) {
                    markerWobIndex = firstIndex;
                } else {
                    bottomWobIndex = Math.min(bottomWobIndex, firstIndex);
                    topWobIndex = Math.max(topWobIndex, firstIndex);
                }
            }
            if (bottomWobIndex < markerWobIndex) {
                updateBgInOGL = true;
            }
            if (topWobIndex > markerWobIndex) {
                updateFgInOGL = true;
            }
            dirtyWobs.removeAllElements();
        }
        if (!activeScene.getUpdatedAreas().isEmpty()) {
            display.updateDisplay(activeScene.getUpdatedAreas());
            activeScene.getUpdatedAreas().removeAllElements();
        }
        updateBgInOGL = updateFgInOGL = false;
        resourceManager.flushStaleImages();

        // Event id 1 with null target tells the AWT component that a frame finished.
        if (awtComponent != null) {
            awtComponent.handleEvent(new Event(null, 0, 1, 0, 0,
                                               0, 0, this));
        }

        frameNumber++;
    }

    /**
     * keyMatchIndex counts consecutive keys matching SECRET_KEY_COMBO. Past three matches
     * keyBuffer restarts with the current key, and later keys are appended. The buffer is then
     * compared with the command strings below.
     */
    protected void handleKey(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            char key = e.getKeyChar();
            char SECRET_KEY_COMBO[] = {};
            if (keyMatchIndex > 3) {
                keyMatchIndex = 0;
                keyBuffer = key + "";
            } else {
                if (keyBuffer != null) keyBuffer += key;
                if (keyMatchIndex < SECRET_KEY_COMBO.length && key == SECRET_KEY_COMBO[keyMatchIndex]) keyMatchIndex++;
                else keyMatchIndex = 0;
            }

            if (keyBuffer != null) {
                if (keyBuffer.equals("")) {
                    showFps = !showFps;
                } else if (keyBuffer.equals("")) {
                    recordFrames = 1;
                    recordStartTime = realTime;
                    frameTimeTarget = -1000000;
                } else if (keyBuffer.equals(decodeString(""))) {
                    System.out.println(decodeString(""));
                    // estimated display buffer memory
                    int displayMem = ((getDisplay().getAwtContainer().getSize().width *
                                     getDisplay().getAwtContainer().getSize().height) * 4) +
                                     (1024 * 1200);
                    if (tmpIntArray != null) {
                        displayMem += tmpIntArray.length * 4;
                    }

                    System.out.println((displayMem / 1024) + decodeString(""));
                    resourceManager.printMemoryUsageInfo(System.out);

                    int pixelBytes = resourceManager.getMemoryUsage();
                    int wobBytes = 0;

                    System.out.println(decodeString(""));

                    Vector wobs = loadedScene.getDescendants(true);
                    // Repeatedly picks and removes the largest remaining wob, so wobs print
                    // largest first; only those above 50 KB are printed, but all are summed.
                    while (wobs.size() > 0) {
                        Wob wob = null;
                        Enumeration elements = wobs.elements();
                        while (elements.hasMoreElements()) {
                            Wob testWob = (Wob) elements.nextElement();
                            if (wob == null || testWob.getMemoryUsage() > wob.getMemoryUsage()) {
                                wob = testWob;
                            }
                        }
                        wobs.removeElement(wob);
                        wobBytes += wob.getMemoryUsage();
                        if (wob.getMemoryUsage() / 1024 > 50) {
                            String wobPath = wob.buildPath();
                            if (wob.getQualifiedName() != null) {
                                wobPath += decodeString("") + wob.getQualifiedName();
                            }
                            wobPath += decodeString("") + wob.getWobNumber() + decodeString("");
                            System.out.println(PlayerTools.cutDecimals(wob.getMemoryUsage() / (1024.0 * 1024.0), 2) + decodeString("") + wobPath);
                        }
                    }
                    System.out.println(PlayerTools.cutDecimals(wobBytes / (1024.0 * 1024.0), 2) + decodeString(""));
                    System.out.println(decodeString("") +
                                       PlayerTools.cutDecimals((wobBytes + pixelBytes + displayMem) /
                                                               (1024.0 * 1024.0), 2) + decodeString(""));
                } else if (keyBuffer.startsWith(decodeString("")) &&
                                                            e.getKeyChar() == '\n') {
                    // Drops the first two characters and the final Enter; for a buffer of two
                    // prefix characters, 12 and Enter, this parses 12.
                    int wobNumber = Integer.parseInt(keyBuffer.substring(2, keyBuffer.length() - 1));
                    System.out.println(decodeString("") + wobs[wobNumber].buildPath() + "");
                    wobs[wobNumber].printMemoryUsageInfo(System.out);
                    keyBuffer = "";
                }
            }
        }

        // Every key, command or not, is also queued as a KEY_EVENT for the next frame.
        eventQueue.addElement(new PlayerEvent(PlayerEvent.KEY_EVENT, e));
    }

    /**
     * Reads the stream in a fixed order: language, stored value, tryout flag, skip flag, license
     * byte, a short count of resource names, frame target, wob count, one class name per wob, the
     * root wob's data, and one more boolean only in tryout mode. Any read failure prints the trace
     * and leaves activeScene null.
     */
    protected void loadGame() {
        displayNameMatches = getDisplay().getClass().getName().indexOf(decodeString("")) != -1;

        for (int i = 0; i < layerLists.length; i++) {
            layerLists[i] = new Vector();
        }

        resourceManager = new ResourceManager(this, resourceList);

        resourceList = null;

        DataInputStream in = null;
        try {
            String url = decodeString("");
            InputStream stream = null;
            try {
                // A resource-manager lookup is tried first; if it yields no stream, the URL is
                // resolved against the resource folder.
                stream = resourceManager.getResource(url).getInputStream();
            } catch (Exception e) {
                e.printStackTrace();    
            }
            if (stream == null) {
                stream = new URL(resourceFolderURL, url).openStream();
            }
            in = new DataInputStream(new BufferedInputStream(stream, 16 * 1024));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String pageValue = display.getParameter(decodeString(""));
            
            String language = in.readUTF();
            System.out.println(decodeString("") + language);
            
            String storedValue = in.readUTF();

            tryout = in.readBoolean();
            boolean skipTryoutSleep = in.readBoolean();
            licenseType = in.readByte();
            
            // For any license type but 2, a missing or non-matching page parameter (compared
            // ignoring case) triggers showRedirect(1).
            if (licenseType != 2) {
                if (display.getParameter(decodeString("")) == null ||
                    !display.getParameter(decodeString("")).equalsIgnoreCase(decodeString(""))) {
                    showRedirect(1);
                }
            }

            // The short counts down the resource names queued before the manager starts loading
            // them.
            for (short i = in.readShort(); i > 0; i--) {
                resourceManager.addToLoadingQueue(in.readUTF());
            }
            resourceManager.start();
            
            // Tocl starts when the stored value is empty, differs from the page parameter, or the
            // license type is 3.
            if (storedValue.equals("") || !pageValue.equals(storedValue) ||
                licenseType == 3) {
                startTocl();
            }

            frameTimeTarget = in.readLong();
            wobs = new Wob[in.readInt()];

            for (int i = 0; i < wobs.length; i++) {
                // Each wob is made by class name with a no-argument constructor and gets its core
                // and number before any wob loads.
                Wob w = (Wob) Class.forName(in.readUTF()).newInstance();
                w.core = this;
                w.wobNumber = i;
                wobs[i] = w;
            }

            wobs[0].load(in, this, null);
            playerTime = System.currentTimeMillis();

            for (int i = 0; i < wobs.length; i++) {
                // Integer progress from 75 to 100; for 4 wobs it reports 81, 87, 93 and 100.
                display.setProgress((75 + 25 * (i + 1) / wobs.length)); 
            }
            
            // The short-circuit means the trailing boolean is read only in tryout mode.
            if (tryout && !in.readBoolean() && !skipTryoutSleep) {
                startTryout();
            }

            loadedScene = (SceneWob) wobs[0];
            setActiveScene(loadedScene);
            startupEvents.addElement(new Event(null, 1, null));
            in.close();
            display.setProgress(100);
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception f) {
                }
            }
        }

    }

    /**
     * If Tocl cannot be built, showRedirect(3) runs and tocl stays null.
     */
    private void startTocl() {
        try {
            tocl = new Tocl(this);
        } catch (Exception e) {
            showRedirect(3);
            e.printStackTrace();
        }
    }

    private void startTryout() {
        Tocl.tryoutSleep(this);
    }

    /**
     * Swaps the old scene's area for the new one in the container and hands the display the
     * scene's stage pixel array with its size. It then marks the whole stage updated and refits
     * the layout. display and scene must be non-null.
     */
    protected void setActiveScene(SceneWob scene) {
        Container awtContainer = display.getAwtContainer();

        if (awtContainer != null && activeScene != null)
            awtContainer.remove(activeScene.area);

        activeScene = scene;

        display.setDisplayData(activeScene.getStageImage().getPixels(),
                               activeScene.stageBounds.width, activeScene.stageBounds.height);

        if (awtContainer != null)
            awtContainer.add(activeScene.area);

        activeScene.updateArea(activeScene.stageBounds, null);

        refreshLayout();
    }

    /**
     * The argument is a two-element array of message and sender name, delivered in queue order
     * next frame.
     */
    protected void postMessage(String message, String senderName) {
        eventQueue.addElement(new PlayerEvent(PlayerEvent.EXTERNAL_MESSAGE_EVENT,
                                              new String[] {message, senderName}));
    }

    /**
     * XORs each character with one of five constants chosen by its position modulo 5; the length
     * is kept, and applying it twice returns the input.
     */
    private static String decodeString(String data) {
        char[] chars = data.toCharArray();
        int i = 0;
        int length = chars.length;
        while (i < length) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 6;
                    break;
                case 1:
                    chars[i] ^= 30;
                    break;
                case 2:
                    chars[i] ^= 27;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 81;
            }
            i++;
        }
        return new String(chars);
    }
    
}
