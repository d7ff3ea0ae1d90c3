package com.galnotec.player;

/** The members of the core that its users reach directly. */
class CoreBase {
    /** the wob the mouse is over; set on mouse enter and exit */
    protected Wob wobUnderMouse;
    /** while null, AwtArea handles events on the calling thread */
    protected Object asyncEvents;
}
