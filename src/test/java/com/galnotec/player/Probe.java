/*
 * A wob plug-in that tests find through last: it counts sys event 0 as a frame and records every
 * other sys event, each player event but frames, and each inlet value in got, which test threads
 * poll.
 */
package com.galnotec.player;

import java.awt.Event;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import wobs.color.player.ColorWob;

/** A test wob plug-in: records its sys events, player events and the values its inlets get. */
public class Probe extends Wob {
    static volatile Probe last;
    final List<Object> got = new Vector<>();
    volatile int frames;
    volatile Thread frameThread;

    public void init() {
        for (int i = 0; i < 4; i++) enableSysEv(i);
        last = this;
    }

    public void handleSysEv(Event e) {
        if (e.id == 0) frames++;
        else got.add(e.target instanceof KeyEvent ? "key:" + (char) e.key : "sys" + e.id);
        // Kept so that a test can join this thread after the player is closed.
        if (e.id == 1) frameThread = Thread.currentThread();
    }

    protected void processPlayerEvent(PlayerEvent e) {
        if (e.getID() != PlayerEvent.FRAME_EVENT) got.add(e);
    }

    protected void processInportEvent(Wob w, int port) {
        got.add(port + "=" + (w instanceof ColorWob ? Integer.toHexString(((ColorWob) w).color) : w));
    }
}
