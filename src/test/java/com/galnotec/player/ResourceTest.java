/*
 * Plays small presentations holding a probe wob and checks where the probe's getResource finds
 * bytes: in plain and XOR'd zip bundles from the bundles parameter, through the wob's resource
 * map, through the preload list, and as url: names read beside the presentation. It checks that a
 * resource that cannot be had gives null and is printed once. The last two tests drive Resource
 * directly, over a slow pipe and over a stream that fails, to check that a reader waits for bytes
 * and that a failed read ends the stream with the bytes that arrived.
 */
package com.galnotec.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import authoring.Presentation;

public class ResourceTest extends PlayerTestBase {
    private static Presentation withProbe() {
        Presentation p = new Presentation();
        p.scene(null, 100, 100, 0, 0, false);
        addProbe(p);
        return p;
    }

    private String read(String name) throws Exception {
        return new String(probe.getResource(name).getInputStream().readAllBytes());
    }

    @Test
    public void bundlesPlainAndXoredWithVersionedEntriesAndTheWobsResourceMap() throws Exception {
        Presentation p = new Presentation();
        p.scene(null, 100, 100, 0, 0, false);
        // The probe maps greeting to a.txt while the plain bundle holds 12-a.txt, so the first
        // assertion expects the number and dash before the name to be dropped when the entry is
        // looked up.
        addProbe(p).resource("greeting", "a.txt");
        String plain = bundle("plain.zip", false, "12-a.txt", "hello".getBytes());
        String xored = bundle("xored.zip", true, "b.txt", "world".getBytes());
        // The bundles parameter names both files, comma-separated, relative to the presentation's
        // folder.
        play(p, "bundles=" + plain + "," + xored);
        assertEquals("hello", read("greeting"));
        // The versioned entry is also expected to be found under its full name.
        assertEquals("hello", read("12-a.txt"));
        assertEquals("world", read("b.txt"));
    }

    @Test
    public void preloadAndNamesOutsideBundlesAreReadBesideThePresentation() throws Exception {
        Presentation p = withProbe();
        p.preload.add("url:early.txt");
        Files.write(new File(dir(), "early.txt").toPath(), "early".getBytes());
        Files.write(new File(dir(), "late.txt").toPath(), "late".getBytes());
        play(p);
        // Five is the length of "early", so a memory usage of 5 means the preloaded file is held
        // in memory; deleting it next shows that the read below comes from memory and not from the
        // disk.
        waitFor(() -> core().getResourceManager().getMemoryUsage() == 5);
        new File(dir(), "early.txt").delete();
        assertEquals("the resource thread loaded it under its stripped name", "early", read("early.txt"));
        assertEquals("late", read("url:late.txt"));
    }

    @Test
    public void aResourceThatCannotBeHadIsNullAndReportedOnce() throws Exception {
        play(withProbe());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertNull(probe.getResource("url:missing.txt"));
            // A second request for the same name; the count of printed lines below expects only
            // one report.
            assertNull(probe.getResource("url:missing.txt"));
        } finally {
            System.setOut(out);
        }
        // With a limit of -1, split keeps trailing empty strings, so pieces minus one is the
        // number of times missing.txt was printed, even when it ends the output.
        assertEquals(1, printed.toString().split("missing.txt", -1).length - 1);
    }

    @Test
    public void aResourceReadWhileItLoadsWaitsForItsBytes() throws Exception {
        play(withProbe());
        PipedOutputStream writer = new PipedOutputStream();
        // The pipe's 100000-byte buffer holds all 10000 bytes, so the writer thread never blocks
        // waiting for a reader.
        Resource resource = new Resource(core(), new PipedInputStream(writer, 100000), core().getResourceManager(), "slow");
        byte[] expected = new byte[10000];
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) i;
        new Thread(() -> {
            try {
                for (int i = 0; i < expected.length; i += 1000) {
                    writer.write(expected, i, 1000);
                    writer.flush();
                    Thread.sleep(20);
                }
                writer.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        new Thread(resource).start();
        // The sleep lets the resource begin reading first, so the read below overlaps the writer's
        // ten chunks of 1000 bytes sent about 20 ms apart.
        Thread.sleep(30);
        assertArrayEquals(expected, resource.getInputStream().readAllBytes());
    }

    @Test(timeout = 10000)
    public void aReadThatFailsEndsTheResourceWithTheBytesThatArrived() throws Exception {
        play(withProbe());
        InputStream breaking = new InputStream() {
            private int left = 3;

            public int read() throws IOException {
                if (left-- > 0) return 'a';
                throw new IOException("connection reset");
            }
        };
        Resource resource = new Resource(core(), breaking, core().getResourceManager(), "broken");
        // The stream is taken before the resource thread starts; the fourth read throws, and the
        // reader is expected to end after "aaa" rather than block, which the 10-second timeout
        // guards.
        InputStream reader = resource.getInputStream();
        new Thread(resource).start();
        assertEquals("aaa", new String(reader.readAllBytes()));
    }
}
