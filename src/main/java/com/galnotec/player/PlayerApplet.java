/*
 * Bridges an applet host and the core. The first start builds the core from the page's parameters;
 * later starts only unpause it, stop pauses it and destroy asks it to stop. The core's pixel array
 * is wrapped in an animated memory image, so each changed rectangle is pushed with newPixels and
 * then repainted. Until the first pixels arrive, paint draws a progress bar instead.
 */
package com.galnotec.player;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The applet that a browser's applet host starts: it creates the core, shows
 * the stage pixels and hands on key events and the page's messages.
 * Parameters: "presentation", the presentation file relative to the document
 * base, and "bundles", comma-separated resource bundles beside it.
 */
public class PlayerApplet extends Applet implements Display {
    /**
     * Null until start gets as far as creating it, and that null is what the other callbacks test
     * before forwarding.
     */
    private Core core;
    /**
     * Built by setDisplayData, so updateDisplay needs that call first.
     */
    private MemoryImageSource stageSource;
    /**
     * Stays null until setDisplayData, and paint uses that to choose between the stage and the
     * progress bar.
     */
    private Image stageImage;
    private int progress;

    public void init() {
        setLayout(null);
        // With the key mask enabled, AWT routes key events to processKeyEvent even when no
        // listener is registered.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }

    public void start() {
        // A restart after stop keeps the existing core and its state.
        if (core != null) {
            core.pause(false);
            return;
        }
        try {
            // A relative parameter resolves against the page's own directory.
            URL presentation = new URL(getDocumentBase(), getParameter("presentation"));
            Vector bundles = new Vector();
            String names = getParameter("bundles");
            if (names != null) {
                // Names are split at commas and trimmed, and each is resolved beside the
                // presentation file, so "a.zip, b.zip" loads two bundles in that order, each read
                // whole into a byte array.
                for (StringTokenizer t = new StringTokenizer(names, ","); t.hasMoreTokens(); ) {
                    InputStream in = new URL(presentation, t.nextToken().trim()).openStream();
                    bundles.addElement(in.readAllBytes());
                    in.close();
                }
            }
            core = new Core();
            core.initialize(bundles, getWidth(), getHeight(), presentation, this, true);
        } catch (Exception e) {
            e.printStackTrace();
            showStatus(e.toString());
        }
    }

    public void stop() {
        if (core != null) core.pause(true);
    }

    public void destroy() {
        if (core != null) core.requestStop();
    }

    /** For the page's script: the wobs get the message as an EXTERNAL_MESSAGE_EVENT. */
    public void postMessage(String message, String sender) {
        // Works only once start has created the core.
        core.postMessage(message, sender);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // AWT can set bounds before start has run, hence the null check.
        if (core != null) core.refreshLayout();
    }

    public void showDocument(URL url, String target) {
        getAppletContext().showDocument(url, target);
    }

    public Container getAwtContainer() {
        return this;
    }

    public void setProgress(int percent) {
        progress = percent;
        repaint();
    }

    public void setDisplayData(int[] pixels, int width, int height) {
        // The 24-bit masks ignore the top byte of each int, so the stage always shows opaque RGB;
        // the scan line is width ints long and starts at offset 0.
        stageSource = new MemoryImageSource(width, height,
                new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff), pixels, 0, width);
        // Animated mode lets later newPixels calls on the same array reach the image.
        stageSource.setAnimated(true);
        stageImage = createImage(stageSource);
        repaint();
    }

    public void updateDisplay(Vector rectangles) {
        for (Enumeration e = rectangles.elements(); e.hasMoreElements(); ) {
            Rectangle r = (Rectangle) e.nextElement();
            stageSource.newPixels(r.x, r.y, r.width, r.height);
        }
        repaint();
    }

    public Rectangle getDisplayRect() {
        return new Rectangle(0, 0, getWidth(), getHeight());
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (stageImage != null) {
            g.drawImage(stageImage, 0, 0, getWidth(), getHeight(), this);
        } else {
            g.setColor(Color.gray);
            // The outline runs from x 10 to width minus 11, 10 pixels high around the middle; at
            // width 220 and progress 50 the fill is 200 * 50 / 100 = 100 pixels wide.
            g.drawRect(10, getHeight() / 2 - 5, getWidth() - 21, 10);
            g.fillRect(10, getHeight() / 2 - 5, (getWidth() - 20) * progress / 100, 10);
        }
    }

    public void processKeyEvent(KeyEvent e) {
        if (core != null) core.handleKey(e);
    }

    /** This display has no context menu of its own. */
    public void decidePopup(MouseEvent e) {
    }
}
