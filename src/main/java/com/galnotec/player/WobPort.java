/*
 * Holds one numbered port of an owning wob and the wires attached to it, which send iterates for
 * dispatch.
 */
package com.galnotec.player;

import java.util.Vector;

public class WobPort {
    protected Wob owner;
    protected int portNumber;
    protected Wob peer;
    protected Vector wires = new Vector();

    protected void removeWire(Wire w) {
        wires.remove(w);
    }

    public WobPort(Wob wob, int portNum) {
        this.owner = wob;
        this.portNumber = portNum;
    }
}
