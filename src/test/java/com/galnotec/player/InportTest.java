/*
 * Builds a 200 by 200 root with two overlapping 60 by 60 scenes, red at (20,20) and blue at
 * (50,50), wires probe outlets to inports of the scenes, and after each pulse checks what the
 * stage shows or which bounds the wob got.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import org.junit.Before;
import org.junit.Test;

import authoring.Presentation;

/** The standard inports of a visual wob, sent by the probe over wires. */
public class InportTest extends PlayerTestBase {
    private static final int ROOT = 0x203040, RED = 0xcc3333, BLUE = 0x3366cc;
    private Presentation p;
    private Presentation.Wob probeWob, red, blue;

    @Before
    public void twoOverlappingScenes() {
        p = licensed(200, 200, ROOT);
        probeWob = addProbe(p);
        red = scene(p, p.root(), 20, 20, 60, 60, RED);
        blue = scene(p, p.root(), 50, 50, 60, 60, BLUE);
    }

    private void pulse(int outlet) {
        send(() -> probe.sendPulse(outlet));
        // Three frames let the core render the pulse's effect before pixels are read.
        frames(3);
    }

    @Test
    public void hideAndShow() throws Exception {
        // The first pulse takes the red scene off so the root shows at (30,30), and the second
        // brings it back.
        probeWob.wire(1, red, 30003);
        probeWob.wire(2, red, 30002);
        playLicensed(p);
        assertEquals(RED, pixel(30, 30));
        pulse(1);
        assertEquals(ROOT, pixel(30, 30));
        pulse(2);
        assertEquals(RED, pixel(30, 30));
    }

    @Test
    public void setLocationAtTheTopLeftOrTheCentreAndSetSize() throws Exception {
        Presentation.Wob centred = scene(p, p.root(), 10, 120, 40, 40, BLUE);
        // For this scene the asserted bounds show the given point becoming its centre: 40 by 40
        // around (150,150) starts at (130,130).
        centred.fixPoint = 0;
        // One pulse moves red's top-left to (120,130) and sets its size to 30 by 40, giving the
        // rectangle (120,130,30,40).
        probeWob.wire(1, red, 29004, new double[] {120, 130});
        probeWob.wire(1, centred, 29004, new double[] {150, 150});
        probeWob.wire(1, red, 29006, new double[] {30, 40});
        playLicensed(p);
        pulse(1);
        assertEquals(new Rectangle(120, 130, 30, 40), core().wobs[red.id()].getBounds());
        assertEquals(new Rectangle(130, 130, 40, 40), core().wobs[centred.id()].getBounds());
        assertEquals(RED, pixel(125, 135));
        assertEquals(ROOT, pixel(30, 30));
    }

    @Test
    public void opacityBlendsOverWhatIsUnder() throws Exception {
        probeWob.wire(1, red, 29013, 50.0);
        playLicensed(p);
        pulse(1);
        int blend = pixel(30, 30);
        // At 50 each channel is the mean of red's and the root's, e.g. red (0xcc + 0x20) / 2 =
        // 0x76, within 2.
        assertEquals((0xcc + 0x20) / 2, blend >> 16, 2);
        assertEquals((0x33 + 0x30) / 2, blend >> 8 & 0xff, 2);
        assertEquals((0x33 + 0x40) / 2, blend & 0xff, 2);
    }

    @Test
    public void stampStaysInTheBackgroundAfterTheWobHides() throws Exception {
        // The stamp comes first, then both scenes are hidden: (30,30), covered only by red, keeps
        // red, while (100,100), covered only by blue, returns to the root colour.
        probeWob.wire(1, red, 30001);
        probeWob.wire(2, red, 30003);
        probeWob.wire(3, blue, 30003);
        playLicensed(p);
        pulse(1);
        pulse(2);
        pulse(3);
        assertEquals(RED, pixel(30, 30));
        assertEquals(ROOT, pixel(100, 100));
    }

    @Test
    public void layerOrderPorts() throws Exception {
        probeWob.wire(1, red, 29015);
        probeWob.wire(2, red, 29014);
        probeWob.wire(3, red, 29017);
        probeWob.wire(4, red, 29016);
        playLicensed(p);
        // (60,60) lies inside both scenes, so it shows whichever is in front.
        assertEquals("the scene loaded later is in front", BLUE, pixel(60, 60));
        pulse(1);
        assertEquals("bring to front", RED, pixel(60, 60));
        pulse(2);
        assertEquals("send to back", BLUE, pixel(60, 60));
        pulse(3);
        assertEquals("bring forward", RED, pixel(60, 60));
        pulse(4);
        assertEquals("send backward", BLUE, pixel(60, 60));
    }
}
