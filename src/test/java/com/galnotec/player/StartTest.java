/*
 * Plays the sample presentation with a probe added under the root and checks, through stage pixels
 * and the probe's records, that scenes draw in their fill colours, that a press on the red scene
 * moves the blue one, that key presses and posted messages reach wobs, and that closing the host
 * stops the frame and resource threads and marks the core destroyed.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.KeyEvent;

import org.junit.Test;

import authoring.Presentation;

public class StartTest extends PlayerTestBase {
    private Probe playSample() throws Exception {
        Presentation p = Presentation.sample();
        p.add(p.root(), Probe.class.getName(), new byte[0]);
        return play(p);
    }

    @Test
    public void samplePlaysRootAndChildScenesInTheirColours() throws Exception {
        playSample();
        // (200,150) lies in the root only; (25,25) is inside red at 20..180 by 20..140 but outside
        // its inner scene at 30..90 by 30..70; (350,260) is inside blue at 240..360 by 170..270
        // but outside its inner scene.
        assertEquals(0x203040, pixel(200, 150));
        assertEquals(0xcc3333, pixel(25, 25));
        assertEquals(0x3366cc, pixel(350, 260));
    }

    @Test
    public void pressOnWiredSceneMovesTheOtherSceneToThePressPoint() throws Exception {
        playSample();
        press(100, 80);
        // Index 3 is the blue scene when the core numbers wobs in the order sample adds them:
        // root, red, red's inner scene, blue.
        Wob blue = core().wobs[3];
        waitFor(() -> blue.getBounds().getLocation().equals(new Point(100, 80)));
        frames(3);
        // After the move blue spans 100..220 by 80..180 and its inner scene 110..150 by 90..130,
        // so (105,85) shows blue's fill and its old spot (350,260) shows the root again.
        assertEquals(0x3366cc, pixel(105, 85));
        assertEquals(0x203040, pixel(350, 260));
    }

    @Test
    public void keyPressReachesSysEventAndKeyEvent() throws Exception {
        playSample();
        host.applet.dispatchEvent(new KeyEvent(host.applet, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
        waitFor(() -> probe.got.contains("key:a"));
        waitFor(() -> probe.got.stream().anyMatch(e -> e instanceof PlayerEvent
                && ((PlayerEvent) e).getID() == PlayerEvent.KEY_EVENT));
    }

    @Test
    public void postMessageReachesWobs() throws Exception {
        playSample();
        ((PlayerApplet) host.applet).postMessage("hello", "page");
        waitFor(() -> probe.got.stream().anyMatch(e -> e instanceof PlayerEvent
                && ((PlayerEvent) e).getID() == PlayerEvent.EXTERNAL_MESSAGE_EVENT
                && ((String[]) ((PlayerEvent) e).getArg())[0].equals("hello")));
    }

    @Test
    public void destroyEndsTheCore() throws Exception {
        playSample();
        host.close();
        host = null;
        waitFor(() -> probe.got.contains("sys2"));
        // The probe kept the thread that delivered sys event 1; joining it checks that the frame
        // loop has ended.
        probe.frameThread.join(5000);
        core().getResourceManager().join(5000);
        assertFalse(probe.frameThread.isAlive());
        assertFalse(core().getResourceManager().isAlive());
        assertTrue(core().destroyed);
    }
}
