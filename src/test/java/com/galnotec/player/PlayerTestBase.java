package com.galnotec.player;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;

import authoring.Presentation;
import host.AppletHost;

/** Plays a presentation as the README starts it: PlayerApplet in the host stand-in. */
public abstract class PlayerTestBase {
    protected AppletHost host;
    protected Probe probe;

    /** Writes the presentation beside the bundles, opens it and waits until it has played a few frames. */
    protected Probe play(Presentation p, String... params) throws Exception {
        File dir = Files.createTempDirectory("player").toFile();
        return play(p.write(new File(dir, "test.pres")), params);
    }

    protected Probe play(File file, String... params) throws Exception {
        Probe.last = null;
        String[] args = new String[params.length + 1];
        args[0] = file.getPath();
        System.arraycopy(params, 0, args, 1, params.length);
        host = new AppletHost(new PlayerApplet(), args);
        host.open();
        waitFor(() -> Probe.last != null && Probe.last.frames > 3);
        probe = Probe.last;
        return probe;
    }

    protected Core core() {
        return probe.getCore();
    }

    /** Lets the player render the given number of frames more. */
    protected void frames(int n) {
        int target = probe.frames + n;
        waitFor(() -> probe.frames >= target);
    }

    protected int pixel(int x, int y) {
        SceneWobBase scene = core().getActiveScene();
        return scene.getStageImage().getPixels()[y * scene.getStageDimension().width + x] & 0xffffff;
    }

    protected void mouse(int id, int x, int y, int modifiers, int button) throws Exception {
        EventQueue.invokeAndWait(() -> host.applet.dispatchEvent(new MouseEvent(host.applet, id,
                System.currentTimeMillis(), modifiers, x, y, 1, false, button)));
    }

    protected void press(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @After
    public void closeHost() {
        if (host != null) host.close();
    }
}
