package com.galnotec.player;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import wobs.scene.player.SceneWob;

/**
 * The licence notice: a box drawn over the stage of a presentation that is
 * not licensed for the page that shows it, and the hold of a tryout's start.
 */
class Tocl implements ToclInterface {
    static final String NOTICE = "Unlicensed presentation";
    static final long TRYOUT_SLEEP = 3000;
    private final Core core;
    private final int[] pixels;
    private final Rectangle bounds;

    Tocl(Core core) {
        this.core = core;
        Display display = core.getDisplay();
        FontMetrics fm = display.getAwtContainer().getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
        bounds = new Rectangle(0, 0, fm.stringWidth(NOTICE) + 6, fm.getAscent() + fm.getDescent() + 2);
        Image image = display.createImage(bounds.width, bounds.height);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, bounds.width, bounds.height);
        g.setColor(Color.black);
        g.drawString(NOTICE, 3, fm.getAscent() + 1);
        g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
        pixels = new int[bounds.width * bounds.height];
        PlayerTools.grabPixels(image, pixels, bounds);
    }

    /** Places the notice at the bottom left of the active scene's stage. */
    public void updateBounds() {
        SceneWob scene = core.getActiveScene();
        if (scene != null) {
            bounds.setLocation(4, Math.max(0, scene.getStageDimension().height - bounds.height - 4));
        }
    }

    /** Writes the notice over what the scene rendered, and has the display update it where it changed. */
    public void draw() {
        SceneWob scene = core.getActiveScene();
        Dimension stage = scene.getStageDimension();
        Rectangle r = bounds.intersection(new Rectangle(stage));
        int[] stagePixels = scene.getStageImage().getPixels();
        boolean changed = false;
        for (int y = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++) {
                int p = pixels[(r.y - bounds.y + y) * bounds.width + r.x - bounds.x + x];
                int i = (r.y + y) * stage.width + r.x + x;
                if (stagePixels[i] != p) {
                    stagePixels[i] = p;
                    changed = true;
                }
            }
        }
        if (changed) {
            scene.getUpdatedAreas().addElement(r);
        }
    }

    /** Holds a tryout's start for a while, with the notice in the status line. */
    static void tryoutSleep(Core core) {
        core.getDisplay().showStatus(NOTICE);
        core.sleep(TRYOUT_SLEEP);
    }
}
