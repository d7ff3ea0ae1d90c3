/*
 * Static helpers that use Java 2 classes: a Swing error dialog, Graphics2D drawing into a
 * WFImage's own pixel array, antialiasing hints and mouse-wheel casts. Core calls
 * showMemoryWarning only when PlayerTools.isJava11 is false.
 */
package com.galnotec.player;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

import javax.swing.JOptionPane;

public final class Java2Code {

    /**
     * The message includes the maximum heap in megabytes, rounded up; 268,435,456 bytes shows as
     * 256.
     */
    protected static void showMemoryWarning(Component awtContainer) {
        JOptionPane.showMessageDialog(awtContainer,
                decodeString("") +
                (int) Math.ceil(Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0)) + decodeString(""),
                decodeString(""), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * DataBufferInt wraps the image's pixel array directly, so drawing writes into the WFImage.
     * ARGB images get a 32-bit model with an alpha mask. Others get 24-bit RGB, which ignores the
     * top byte. The stride equals the width, so the array needs at least width times height ints.
     */
    protected static Graphics createGraphics(WFImage image) {
        ColorModel cm = null;
        if (image.getImageType() == WFImage.TYPE_INT_ARGB) {
            cm = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000);
        } else {
            cm = new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);
        }
        
        DataBufferInt db = new DataBufferInt(image.getPixels(),
                                             image.getPixels().length);
        SampleModel sm = null;
        if (image.getImageType() == WFImage.TYPE_INT_ARGB) {
            sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, image.getWidth(),
                                                  image.getHeight(), image.getWidth(),
                                                  new int[] {0x00ff0000, 0x0000ff00,
                                                             0x000000ff, 0xff000000});
        } else {
            sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, image.getWidth(),
                                                  image.getHeight(), image.getWidth(),
                                                  new int[] {0x00ff0000, 0x0000ff00,
                                                             0x000000ff});
        }
        WritableRaster raster = Raster.createWritableRaster(sm, db, new Point(0, 0));
        return new BufferedImage(cm, raster, false, null).createGraphics();
    }

    /**
     * The Graphics must be a Graphics2D, or the cast throws; both shape and text antialiasing are
     * switched together.
     */
    protected static void applyAntiAliasing(boolean on, Graphics g) {
        if (on) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                              RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } else {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_OFF);
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                              RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }
    }

    /**
     * These wheel helpers cast to MouseWheelEvent, so callers must pass only wheel events.
     */
    protected static void wheelToArea(MouseEvent e, AwtArea area) {
        area.handleMouseWheel((MouseWheelEvent) e);
    }

    protected static void wheelToWob(MouseEvent e, Wob wob) {
        wob.processMouseWheelEvent((MouseWheelEvent) e);
    }

    protected static int wheelRotation(MouseEvent e) {
        return ((MouseWheelEvent) e).getWheelRotation();
    }

    /**
     * Same position-cycled XOR as in Core with different constants; applying it twice returns the
     * input.
     */
    private static String decodeString(String data) {
        char[] chars = data.toCharArray();
        int i = 0;
        int length = chars.length;
        while (i < length) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 88;
                    break;
                case 1:
                    chars[i] ^= 42;
                    break;
                case 2:
                    chars[i] ^= 15;
                    break;
                case 3:
                    chars[i] ^= 111;
                    break;
                default:
                    chars[i] ^= 117;
            }
            i++;
        }
        return new String(chars);
    }
    
}
