/*
 * Plays presentations that differ only in stored value, page value and licence type, and checks
 * for the notice box at the bottom left of a 400 by 300 stage, the tryout's hold at its start, and
 * that a stored value without a page value never starts the probe.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import authoring.Presentation;
import host.AppletHost;

public class LicenceTest extends PlayerTestBase {
    private static final int ROOT = 0x203040;

    private Presentation presentation(String storedValue, int licenseType) {
        Presentation p = new Presentation();
        p.storedValue = storedValue;
        p.licenseType = licenseType;
        p.add(p.scene(null, 400, 300, ROOT, 0, false), Probe.class.getName(), new byte[0]);
        return p;
    }

    /** The notice's box: a black border and a white inside, at the bottom left of the stage. */
    private boolean noticeShows() {
        // The notice sits 4 pixels in from the left and bottom, so x 4 is its border column and
        // (5,293) lies inside the box.
        return pixel(4, 290) == 0 && pixel(5, 293) == 0xffffff;
    }

    @Test
    public void unlicensedShowsNoticeOverTheStageEvenAfterTheSceneRepaints() throws Exception {
        play(presentation("", 2));
        frames(2);
        assertTrue(noticeShows());
        SceneWobBase scene = core().getActiveScene();
        // The stage is cleared while holding the core's monitor; the notice must come back once
        // the following frames are drawn.
        synchronized (core()) {
            scene.clearStage();
        }
        frames(3);
        assertTrue(noticeShows());
        assertEquals(ROOT, pixel(200, 150));
    }

    @Test
    public void pageValueThatMatchesShowsNoNoticeButLicenceType3Does() throws Exception {
        // A page value equal to the stored value shows no notice for type 2, yet type 3 shows it
        // anyway.
        play(presentation("site-42", 2), "=site-42");
        frames(2);
        assertEquals(ROOT, pixel(5, 293));
        host.close();
        play(presentation("site-42", 3), "=site-42");
        frames(2);
        assertTrue(noticeShows());
    }

    @Test
    public void tryoutHoldsItsStartUnlessSkipped() throws Exception {
        Presentation p = presentation("", 2);
        p.tryout = true;
        long start = System.currentTimeMillis();
        play(p);
        // With tryout set, play takes at least TRYOUT_SLEEP, 3000 milliseconds; skipTryoutSleep
        // brings it below that.
        assertTrue(System.currentTimeMillis() - start >= Tocl.TRYOUT_SLEEP);
        host.close();
        p.skipTryoutSleep = true;
        start = System.currentTimeMillis();
        play(p);
        assertTrue(System.currentTimeMillis() - start < Tocl.TRYOUT_SLEEP);
    }

    @Test
    public void storedValueWithoutPageValueDoesNotPlay() throws Exception {
        Probe.last = null;
        // The host is opened without a page value, and after 1.5 seconds no probe may have
        // started.
        host = new AppletHost(new PlayerApplet(), presentation("site-42", 2).write(new File(dir(), "t.pres")).getPath());
        host.open();
        Thread.sleep(1500);
        assertNull(Probe.last);
    }
}
