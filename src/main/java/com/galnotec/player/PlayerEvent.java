/*
 * AWTEvent carrying a player event id (frame, key or external message) and one argument; every
 * instance shares one static source object.
 */
package com.galnotec.player;

import java.awt.AWTEvent;

public class PlayerEvent extends AWTEvent {

    private Object arg;
    private static final Object eventSource = new Object();
    public static final long PLAYER_EVENT_MASK = 0x80000000;

    public static final int FRAME_EVENT = 2000;
    public static final int KEY_EVENT = 2001;
    public static final int EXTERNAL_MESSAGE_EVENT = 2002;

    public Object getArg() {
        return arg;
    }
    
    protected PlayerEvent(int id, Object arg) {
        super(eventSource, id);
        this.arg = arg;
    }

}
