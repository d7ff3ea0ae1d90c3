/*
 * Wires eleven mouse ports of a 100 by 80 scene at (100,100) back to same-numbered probe inports,
 * then checks which port each mouse event reaches and with which coordinates, covering the wheel,
 * the right button, asynchronous handling and hit testing.
 */
package com.galnotec.player;

import static org.junit.Assert.assertFalse;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.Test;

import authoring.Presentation;

public class MouseTest extends PlayerTestBase {
    private static final int[] PORTS = {29101, 29102, 29103, 29104, 29105, 29106, 29107, 29115, 29116, 29117, 29120};

    private void playForwardingScene() throws Exception {
        Presentation p = licensed(400, 300, 0x203040);
        Presentation.Wob probeWob = addProbe(p);
        Presentation.Wob scene = scene(p, p.root(), 100, 100, 100, 80, 0xcc3333);
        // Equal port numbers on both ends mean each "port=value" line the probe records names the
        // scene port that fired.
        for (int port : PORTS) scene.wire(port, probeWob, port);
        playLicensed(p);
    }

    @Test
    public void forwardedEventsArriveInTheParentsCoordinates() throws Exception {
        playForwardingScene();
        // Moving into the scene reports on both 29103 and 29101, in root coordinates.
        mouse(MouseEvent.MOUSE_MOVED, 150, 140, 0, MouseEvent.NOBUTTON);
        expect("29103=[150.0,140.0]");
        expect("29101=[150.0,140.0]");
        press(150, 140);
        expect("29105=[150.0,140.0]");
        mouse(MouseEvent.MOUSE_DRAGGED, 160, 145, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        expect("29102=[160.0,145.0]");
        mouse(MouseEvent.MOUSE_RELEASED, 160, 145, 0, MouseEvent.BUTTON1);
        expect("29106=[160.0,145.0]");
        mouse(MouseEvent.MOUSE_CLICKED, 160, 145, 0, MouseEvent.BUTTON1);
        expect("29107=[160.0,145.0]");
        // With the right button, press, release and click come out on 29115 to 29117 instead of
        // 29105 to 29107.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            mouse(id, 170, 150, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        }
        expect("29115=[170.0,150.0]");
        expect("29116=[170.0,150.0]");
        expect("29117=[170.0,150.0]");
        // The arguments give a scroll amount of 1 and a wheel rotation of 2, and 29120 reports the
        // rotation.
        EventQueue.invokeAndWait(() -> host.applet.dispatchEvent(new MouseWheelEvent(host.applet,
                MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 170, 150, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2)));
        expect("29120=2.0");
        // (20,20) is outside the scene, so only 29104 fires.
        mouse(MouseEvent.MOUSE_MOVED, 20, 20, 0, MouseEvent.NOBUTTON);
        expect("29104=[20.0,20.0]");
    }

    /** The presses come from the test's thread, which waits for the handler thread as the AWT thread would. */
    @Test(timeout = 10000)
    public void withAsynchronousEventsAHandlerThatThrowsLetsTheNextEventsThrough() throws Exception {
        playForwardingScene();
        // A non-null asyncEvents makes AwtArea leave the calling thread; the second press at x 160
        // must still arrive after the first handler threw, within the 10 second timeout.
        core().asyncEvents = new Object();
        ((RecordingApplet) host.applet).popupThrows = true;
        for (int x : new int[] {150, 160}) {
            host.applet.dispatchEvent(new MouseEvent(host.applet, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, 140, 1, false, MouseEvent.BUTTON1));
        }
        expect("29105=[160.0,140.0]");
    }

    @Test
    public void hitTestingFollowsTheBoundsAndAPausedDebuggerTakesNone() throws Exception {
        playForwardingScene();
        // The scene spans x 100 to 199 and y 100 to 179, so (95,95) and (205,150) miss it and only
        // (101,101) reports.
        press(95, 95);
        press(205, 150);
        press(101, 101);
        expect("29105=[101.0,101.0]");
        // While the debugger is paused, even a press inside the scene must reach no port; finally
        // unpauses it even if the press throws.
        core().setDebuggerIsPaused(true);
        try {
            press(150, 140);
            frames(3);
        } finally {
            core().setDebuggerIsPaused(false);
        }
        assertFalse(probe.got.toString(), probe.got.contains("29105=[95.0,95.0]")
                || probe.got.contains("29105=[205.0,150.0]") || probe.got.contains("29105=[150.0,140.0]"));
    }
}
