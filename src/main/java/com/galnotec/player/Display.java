/*
 * Gives the core what its host provides: the page's parameters, a status line, navigation to a
 * URL, an AWT container and off-screen images, a loading progress, and the stage's pixel array,
 * which is then refreshed by changed rectangles.
 */
package com.galnotec.player;

import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

/** What shows the presentation: the page's parameters, the window and the stage pixels. */
public interface Display {
    String getParameter(String name);

    void showStatus(String message);

    void showDocument(URL url, String target);

    Container getAwtContainer();

    Image createImage(int width, int height);

    void setProgress(int percent);

    void setDisplayData(int[] pixels, int width, int height);

    void updateDisplay(Vector rectangles);

    Rectangle getDisplayRect();

    void processKeyEvent(KeyEvent e);

    void decidePopup(MouseEvent e);
}
