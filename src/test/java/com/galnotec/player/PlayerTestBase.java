package com.galnotec.player;

import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;

import authoring.Presentation;
import host.AppletHost;

/** Plays a presentation as the README starts it: PlayerApplet in the host stand-in. */
public abstract class PlayerTestBase {
    protected AppletHost host;
    protected Probe probe;

    /** Writes the presentation beside the bundles, opens it and waits until it has played a few frames. */
    private File dir;

    /** The folder of the presentation that play writes. */
    protected File dir() throws Exception {
        if (dir == null) dir = Files.createTempDirectory("player").toFile();
        return dir;
    }

    /** Writes a zip bundle beside the presentation: entry names and their bytes, XOR'd with 0xAA if asked. */
    protected String bundle(String file, boolean xor, Object... namesAndBytes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        byte[] data = bytes.toByteArray();
        if (xor) for (int i = 0; i < data.length; i++) data[i] ^= (byte) 0xAA;
        Files.write(new File(dir(), file).toPath(), data);
        return file;
    }

    protected Probe play(Presentation p, String... params) throws Exception {
        return play(p.write(new File(dir(), "test.pres")), params);
    }

    protected Probe play(File file, String... params) throws Exception {
        Probe.last = null;
        String[] args = new String[params.length + 1];
        args[0] = file.getPath();
        System.arraycopy(params, 0, args, 1, params.length);
        host = new AppletHost(new RecordingApplet(), args);
        host.open();
        waitFor(() -> Probe.last != null && Probe.last.frames > 3);
        probe = Probe.last;
        return probe;
    }

    /** Records the rectangles that the core hands to the display; its popup handler throws once when asked. */
    public static class RecordingApplet extends PlayerApplet {
        final List<Rectangle> updated = new Vector<>();
        volatile boolean popupThrows;

        public void decidePopup(MouseEvent e) {
            if (popupThrows) {
                popupThrows = false;
                throw new IllegalStateException("popup handler");
            }
        }

        public void updateDisplay(Vector rectangles) {
            for (Object r : rectangles) updated.add(new Rectangle((Rectangle) r));
            super.updateDisplay(rectangles);
        }
    }

    /** A presentation whose stored licence value the page gives, so that no notice shows. */
    protected static Presentation licensed(int width, int height, int color) {
        Presentation p = new Presentation();
        p.storedValue = "page";
        p.scene(null, width, height, color, 0, false);
        return p;
    }

    protected Probe playLicensed(Presentation p) throws Exception {
        return play(p, "=page");
    }

    protected static Presentation.Wob addProbe(Presentation p) {
        return p.add(p.root(), Probe.class.getName(), new byte[0]);
    }

    /** An own-surface scene with a small scene inside, so that it draws its fill colour. */
    protected static Presentation.Wob scene(Presentation p, Presentation.Wob parent, int x, int y, int w, int h, int color) {
        Presentation.Wob scene = p.scene(parent, w, h, color, 0, false).at(x, y, w, h);
        p.scene(scene, 4, 4, 0, 1, false).at(0, 0, 4, 4);
        return scene;
    }

    /** Sends from the probe's outlet as a wire does outside a frame: it arrives in the next frame. */
    protected void send(Runnable sending) {
        synchronized (core()) {
            sending.run();
        }
    }

    /** Waits until the probe got the value on the port. */
    protected void expect(String portAndValue) {
        waitFor(() -> probe.got.contains(portAndValue), () -> portAndValue + " not in " + probe.got);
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
        waitFor(condition, () -> "timed out");
    }

    protected static void waitFor(BooleanSupplier condition, Supplier<String> message) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(message.get());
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
