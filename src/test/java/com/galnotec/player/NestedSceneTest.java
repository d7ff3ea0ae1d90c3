/*
 * Plays nested scenes and checks where they land on the stage, that a scene reports itself on an
 * outlet, that only changed areas reach the display, and that a scene's dirty areas come back as
 * disjoint rectangles covering exactly their union.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import authoring.Presentation;
import wobs.scene.player.SceneWob;

public class NestedSceneTest extends PlayerTestBase {
    private static final int ROOT = 0x203040, RED = 0xcc3333, BLUE = 0x3366cc, GREEN = 0x33cc66;

    @Test
    public void ownSurfaceAndDrawnIntoParentScenesShowAtTheirPlaces() throws Exception {
        Presentation p = licensed(200, 200, ROOT);
        addProbe(p);
        Presentation.Wob own = scene(p, p.root(), 10, 10, 80, 80, RED);
        // Placed at (10,10) inside red at (10,10), the blue child covers stage x and y 20 to 49.
        scene(p, own, 10, 10, 30, 30, BLUE);
        // Its green never shows: (105,105) keeps the root colour, its child at (110,110) shows
        // blue, and (155,155), past the child, shows the root again.
        Presentation.Wob logical = p.scene(p.root(), 80, 80, GREEN, 1, false).at(100, 100, 80, 80);
        scene(p, logical, 10, 10, 40, 40, BLUE);
        playLicensed(p);
        assertEquals(RED, pixel(15, 15));
        assertEquals(BLUE, pixel(25, 25));
        assertEquals("a scene drawn into its parent has no surface of its own", ROOT, pixel(105, 105));
        assertEquals(BLUE, pixel(115, 115));
        assertEquals(ROOT, pixel(155, 155));
    }

    @Test
    public void sceneSendsItselfOnPresent() throws Exception {
        Presentation p = licensed(100, 100, ROOT);
        Presentation.Wob probeWob = addProbe(p);
        // The scene's outlet 0 goes to probe inport 70, which must receive an empty value.
        p.scene(p.root(), 20, 20, RED, 0, true).at(0, 0, 20, 20).wire(0, probeWob, 70);
        playLicensed(p);
        expect("70=");
    }

    @Test
    public void onlyChangedRectanglesReachTheDisplay() throws Exception {
        Presentation p = licensed(200, 200, ROOT);
        Presentation.Wob probeWob = addProbe(p);
        Presentation.Wob red = scene(p, p.root(), 20, 20, 40, 40, RED);
        probeWob.wire(1, red, 29004, new double[] {100, 100});
        playLicensed(p);
        List<Rectangle> updated = ((RecordingApplet) host.applet).updated;
        // Two frames settle the start, and three idle frames afterwards must hand the display
        // nothing.
        frames(2);
        updated.clear();
        frames(3);
        assertTrue("nothing changed", updated.isEmpty());
        send(() -> probe.sendPulse(1));
        frames(3);
        // The old and new 40 by 40 places do not overlap, so the changed rectangles must lie
        // within one of them and add up to at least 2 * 40 * 40 = 3200 pixels.
        Rectangle before = new Rectangle(20, 20, 40, 40), after = new Rectangle(100, 100, 40, 40);
        int covered = 0;
        for (Rectangle r : updated) {
            assertTrue(r + " changed", before.contains(r) || after.contains(r));
            covered += r.width * r.height;
        }
        assertTrue(covered >= 2 * 40 * 40);
    }

    @Test
    public void dirtyAreasMergeIntoDisjointRectanglesThatCoverTheirUnion() throws Exception {
        Presentation p = licensed(100, 100, ROOT);
        addProbe(p);
        playLicensed(p);
        SceneWob scene = new SceneWob(core(), new WFImage(100, 100, core(), 1), "q", "n");
        Rectangle first = new Rectangle(30, 30, 40, 40);
        // Six places and four sizes on each axis give 6 * 6 * 4 * 4 = 576 second rectangles, from
        // apart from the first one to covering it.
        int[] places = {10, 20, 30, 45, 60, 70};
        int[] sizes = {10, 25, 40, 60};
        for (int x : places) for (int y : places) for (int w : sizes) for (int h : sizes) {
            // The checks expect the areas read after the second render to hold only this pair's
            // rectangles.
            scene.render();
            Rectangle second = new Rectangle(x, y, w, h);
            scene.updateArea(first, null);
            scene.updateArea(second, null);
            scene.render();
            Vector areas = scene.getUpdatedAreas();
            // Each pixel may be marked once; a second mark means two returned rectangles overlap.
            boolean[] seen = new boolean[100 * 100];
            for (Object o : areas) {
                Rectangle r = (Rectangle) o;
                for (int py = r.y; py < r.y + r.height; py++) for (int px = r.x; px < r.x + r.width; px++) {
                    assertFalse(first + " and " + second + " overlap in " + areas, seen[py * 100 + px]);
                    seen[py * 100 + px] = true;
                }
            }
            // A pixel must be marked exactly when either rectangle contains it, so the areas cover
            // the union and nothing more.
            for (int py = 0; py < 100; py++) for (int px = 0; px < 100; px++) {
                assertEquals(first + " and " + second + " give " + areas,
                        (first.contains(px, py) || second.contains(px, py)), seen[py * 100 + px]);
            }
        }
    }
}
