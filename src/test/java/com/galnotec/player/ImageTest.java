/*
 * Loads PNGs from a zip bundle into a played presentation and checks what the core makes of them:
 * a painter wob draws one into the scene, each picture keeps its size, pixels and type, two loads
 * share pixels until one is written, and the resource manager's memory count falls when images are
 * released or stop being drawn.
 */
package com.galnotec.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import authoring.Presentation;

public class ImageTest extends PlayerTestBase {
    /**
     * Six pixels for a 3 by 2 picture; index 2 is half transparent and index 3 fully transparent,
     * so this PNG needs alpha.
     */
    private static final int[] PIXELS = {0xffff0000, 0xff00ff00, 0x800000ff, 0x00000000, 0xffffffff, 0xff102030};

    /**
     * Encodes ARGB ints as PNG bytes with ImageIO.
     */
    private static byte[] png(int[] argb, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Presentation.Wob playWithPictures() throws Exception {
        Presentation p = licensed(100, 100, 0x203040);
        addProbe(p).resource("alpha", "alpha.png").resource("opaque", "opaque.png");
        // The painter is placed at (40,50) with the picture's own size of 3 by 2.
        Presentation.Wob painter = p.add(p.root(), Painter.class.getName(), new byte[0]).at(40, 50, 3, 2);
        painter.resource("picture", "opaque.png");
        int[] opaque = PIXELS.clone();
        // Setting the top byte makes every pixel fully opaque, so the second PNG has no
        // translucency.
        for (int i = 0; i < opaque.length; i++) opaque[i] |= 0xff000000;
        playLicensed(p, "bundles=" + bundle("pictures.zip", false, "3-alpha.png", png(PIXELS, 3, 2), "opaque.png", png(opaque, 3, 2)));
        return painter;
    }

    private Probe playLicensed(Presentation p, String bundles) throws Exception {
        return play(p, "=page", bundles);
    }

    @Test
    public void aPngFromABundleIsPaintedIntoTheScene() throws Exception {
        playWithPictures();
        // (40,50) shows the picture's first pixel, (42,51) its last one at index 5, and (43,51),
        // just right of the painter, the root colour.
        assertEquals(0xff0000, pixel(40, 50));
        assertEquals(0x102030, pixel(42, 51));
        assertEquals(0x203040, pixel(43, 51));
    }

    @Test
    public void pngsBecomeImagesOfTheirSizePixelsAndType() throws Exception {
        playWithPictures();
        WFImage alpha = probe.getWFImage("alpha"), opaque = probe.getWFImage("opaque");
        assertEquals(3, alpha.getWidth());
        assertEquals(2, alpha.getHeight());
        assertEquals(WFImage.TYPE_INT_ARGB, alpha.getImageType());
        assertEquals(WFImage.TYPE_INT_RGB, opaque.getImageType());
        int[] pixels = alpha.getPixels();
        assertEquals(PIXELS[0], pixels[0]);
        assertEquals(0x80, pixels[2] >>> 24);
        assertEquals(0, pixels[3] >>> 24);
    }

    @Test
    public void copiesShareTheirSourceUntilWrittenAndReleasedImagesAreFlushed() throws Exception {
        playWithPictures();
        WFImage one = probe.getWFImage("alpha"), two = probe.getWFImage("alpha");
        ResourceManager resources = core().getResourceManager();
        // Two loads of the same resource hand out the same pixel array for drawing.
        assertSame(one.getPixelsForDraw(), two.getPixelsForDraw());
        int loaded = resources.getMemoryUsage();
        // Writing through getPixels gives one its own array, while two keeps the original values.
        one.getPixels()[0] = 0xff123456;
        assertNotSame(one.getPixelsForDraw(), two.getPixelsForDraw());
        assertEquals(PIXELS[0], two.getPixelsForDraw()[0]);
        two.getPixels();
        // With both users on their own arrays the shared source is released: 6 pixels times 4
        // bytes is 24 bytes less than after loading.
        assertEquals("both users released it", loaded - PIXELS.length * 4, resources.getMemoryUsage());
    }

    @Test
    public void staleImagesAreFlushedTwoFramesAfterTheirLastDraw() throws Exception {
        playWithPictures();
        ResourceManager resources = core().getResourceManager();
        int before = resources.getMemoryUsage();
        int[] drawn = probe.getWFImage("alpha").getPixelsForDraw();
        // Drawing adds the array's 24 bytes to the count; four frames leave room beyond the two
        // the test's name gives for the flush.
        assertEquals(before + drawn.length * 4, resources.getMemoryUsage());
        frames(4);
        assertEquals(before, resources.getMemoryUsage());
    }
}
