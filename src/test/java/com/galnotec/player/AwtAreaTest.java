/*
 * Checks how an area's place among its parent's components follows from adding it, moving it to a
 * layer and shifting it within that layer.
 */
package com.galnotec.player;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Component;

import org.junit.Test;

/** The order of areas in their parent: index 0 is the front, higher layers stand before lower ones. */
public class AwtAreaTest {
    private final AwtArea parent = new AwtArea(new Probe());
    private final AwtArea a = new AwtArea(new Probe()), b = new AwtArea(new Probe()), c = new AwtArea(new Probe());

    private void assertOrder(Component... order) {
        assertArrayEquals(order, parent.getComponents());
    }

    @Test
    public void newAreasGoToTheFrontAndLayersKeepTheirBlocks() {
        parent.addArea(a);
        parent.addArea(b);
        parent.addArea(c);
        assertOrder(c, b, a);
        a.moveToLayer(1, 0);
        assertOrder(a, c, b);
        // Position -1 puts b at the back of layer 1, behind a; a position past the layer's size,
        // as in the 5 below, does the same.
        b.moveToLayer(1, -1);
        assertOrder(a, b, c);
        a.moveToLayer(1, 5);
        assertOrder(b, a, c);
        c.moveToLayer(0, 0);
        assertOrder(b, a, c);
        // Alone in the highest layer, c goes in front of everything.
        c.moveToLayer(2, -1);
        assertOrder(c, b, a);
    }

    @Test
    public void shiftOrderStaysWithinTheLayer() {
        parent.addArea(a);
        parent.addArea(b);
        parent.addArea(c);
        c.moveToLayer(1, 0);
        b.moveToLayer(1, -1);
        assertOrder(c, b, a);
        b.shiftOrder(true);
        assertOrder(b, c, a);
        // Shifting the frontmost of a layer forward, or the only member of a layer (a in layer 0),
        // changes nothing.
        b.shiftOrder(true);
        assertOrder(b, c, a);
        a.shiftOrder(true);
        assertOrder(b, c, a);
        b.shiftOrder(false);
        assertOrder(c, b, a);
        b.shiftOrder(false);
        assertOrder(c, b, a);
    }
}
