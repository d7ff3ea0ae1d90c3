/*
 * Paints into a 50 by 50 target from a running core and reads single pixels back: clipping to
 * dirty areas, scaling, a quarter-turned target rectangle, translucency, tiling, the image type
 * rules for masks and opacity, and the core's timed text box.
 */
package com.galnotec.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import authoring.Presentation;

/** Drawing with the images and graphics that a running core hands out. */
public class DrawingTest extends PlayerTestBase {
    /**
     * The drawing colours carry an opaque alpha byte because at reads the target's raw ints, which
     * a black fill leaves as 0xff000000.
     */
    private static final int BLACK = 0xff000000, RED = 0xffff0000, BLUE = 0xff0000ff, ROOT = 0x203040;
    private WFImage target;

    @Before
    public void start() throws Exception {
        Presentation p = licensed(100, 100, ROOT);
        addProbe(p);
        playLicensed(p);
        target = new WFImage(50, 50, core(), WFImage.TYPE_INT_RGB);
        target.fill(BLACK);
    }

    private WFImage image(int width, int height, int color) {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, color);
        return new WFImage(pixels, width, height, core(), WFImage.TYPE_INT_RGB);
    }

    private int at(int x, int y) {
        // Row-major, with the target's width of 50.
        return target.getPixels()[y * 50 + x];
    }

    /** Compares the colour channels, with the rounding that the averaging sub-pixel paths give. */
    private static void assertColor(String message, int expected, int actual) {
        // Checks blue, green and red in turn and ignores alpha, each byte within 4 of the expected
        // one.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(message, expected >> shift & 0xff, actual >> shift & 0xff, 4);
        }
    }

    private static void assertColor(int expected, int actual) {
        assertColor(null, expected, actual);
    }

    /** Graphics for the whole target, clipped to the given areas, with the target rectangle turned by the angle. */
    private WFGraphics graphics(double angle, Rectangle... clips) {
        WFGraphics g = target.getGraphics();
        TargetRectangle whole = new TargetRectangle();
        whole.setBounds(0, 0, 50, 50);
        whole.setAngle(angle);
        g.reset(whole, new Point(0, 0), 100.0, new Vector<>(Arrays.asList(clips)));
        return g;
    }

    @Test
    public void wholePixelDrawingIsClippedToTheDirtyAreas() {
        // The 10 by 10 image covers x 25 to 34 and y 5 to 14; the clip ends before x 30, so
        // (29,14) is the last red corner, while columns from 30 on and the row below stay black.
        graphics(0, new Rectangle(0, 0, 30, 50)).drawWFImage(image(10, 10, RED), 25, 5);
        assertEquals(RED, at(25, 5));
        assertEquals(RED, at(29, 14));
        assertEquals(BLACK, at(30, 5));
        assertEquals(BLACK, at(25, 15));
    }

    @Test
    public void scaledRotatedAndTranslucentDrawing() {
        // Scaled to 20 by 20 at (10,10), the image covers x 10 to 29, so (31,20) is outside.
        target.getGraphics().drawWFImage(image(10, 10, RED), 10, 10, 20, 20);
        assertColor(RED, at(12, 12));
        assertColor(RED, at(28, 28));
        assertEquals(BLACK, at(31, 20));
        target.fill(BLACK);
        // Unturned, the 20 by 10 image would cover x 15 to 34 and y 20 to 29, making (17,25) red
        // and (25,17) black; the quarter turn swaps which of the two is painted.
        graphics(Math.PI / 2, new Rectangle(0, 0, 50, 50)).drawWFImage(image(20, 10, RED), 15, 20);
        assertColor("turned into the upright", RED, at(25, 17));
        assertEquals("turned out of the flat", BLACK, at(17, 25));
        target.fill(BLACK);
        // At 50 the red byte over black lands near 0x80, within 3.
        target.getGraphics().drawWFImage(image(10, 10, RED), 5, 5, 15, 15, 0, 0, 10, 10, 50.0);
        assertEquals(0x80, at(7, 7) >> 16 & 0xff, 3);
    }

    @Test
    public void tiledDrawingRepeatsTheImage() {
        WFImage tile = image(10, 10, RED);
        // Only the tile's top-left pixel is blue, so each repeat's origin at multiples of 10
        // should read mostly blue.
        tile.getPixels()[0] = BLUE;
        target.getGraphics().drawTiledWFImage(tile, 0, 0, 30, 30, 100.0);
        for (int[] p : new int[][] {{0, 0}, {10, 0}, {20, 20}}) {
            assertEquals(Arrays.toString(p), 0xff, at(p[0], p[1]) & 0xff, 0x40);
        }
        assertColor(RED, at(5, 5));
        // (35,35) lies outside the 30 by 30 tiled area.
        assertEquals(BLACK, at(35, 35));
    }

    @Test
    public void imageRules() {
        WFImage copy = image(4, 4, 0xff00ff00);
        // The 2 by 2 rectangle at (1,1) of a 4 by 4 image covers indices 5, 6, 9 and 10; corners 0
        // and 15 stay green.
        copy.copyRectFromCompatibleImage(image(4, 4, BLUE), new Rectangle(1, 1, 2, 2));
        assertEquals(0xff00ff00, copy.getPixels()[0]);
        assertEquals(BLUE, copy.getPixels()[5]);
        assertEquals(0xff00ff00, copy.getPixels()[15]);

        // The mask's blue bytes 0, 0x40, 0x80 and 0xff are stretched over the 4 by 4 image, so
        // each mask pixel becomes a 2 by 2 block of alpha in the expected array.
        WFImage mask = new WFImage(new int[] {0x00, 0x40, 0x80, 0xff}, 2, 2, core(), WFImage.TYPE_INT_RGB);
        copy.setAlphaFromBlueMask(mask);
        assertEquals(WFImage.TYPE_INT_ARGB, copy.getImageType());
        int[] alpha = copy.createAlpha().getPixels();
        assertArrayEquals(new int[] {0, 0, 0x40, 0x40, 0, 0, 0x40, 0x40, 0x80, 0x80, 0xff, 0xff, 0x80, 0x80, 0xff, 0xff}, alpha);
        // Alphas below 0xff keep the image ARGB; only after an opaque fill does it become RGB.
        copy.setTypeToRGBIfOpaque();
        assertEquals(WFImage.TYPE_INT_ARGB, copy.getImageType());
        copy.fill(BLUE);
        copy.setTypeToRGBIfOpaque();
        assertEquals(WFImage.TYPE_INT_RGB, copy.getImageType());
        // A fresh ARGB image filled opaque turns RGB and keeps its pixels.
        WFImage pending = new WFImage(2, 2, core(), WFImage.TYPE_INT_ARGB);
        pending.fill(RED);
        pending.setTypeToRGBIfOpaque();
        assertEquals(WFImage.TYPE_INT_RGB, pending.getImageType());
        assertArrayEquals(new int[] {RED, RED, RED, RED}, pending.getPixels());
    }

    @Test
    public void awtCallsOnAnImageWithAlpha() {
        WFGraphics g = new WFImage(4, 4, core(), WFImage.TYPE_INT_ARGB).getGraphics();
        g.setColor(Color.RED);
        assertEquals(Color.RED, g.getColor());
    }

    @Test
    public void displayTextShowsItsBoxUntilItExpires() {
        // After two frames, the box's black border shows at (5,5) and its white inside at (6,6);
        // waitFor then needs the root colour back once the text has expired.
        send(() -> core().displayText(".", 300));
        frames(2);
        assertEquals(0, pixel(5, 5));
        assertEquals(0xffffff, pixel(6, 6));
        waitFor(() -> pixel(5, 5) == ROOT);
    }
}
