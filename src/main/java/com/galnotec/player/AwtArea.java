package com.galnotec.player;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * AwtArea wraps a java.awt.Container around a single host Wob. This allows
 * the Wob to handle AWT low-level events and also enables parent-child
 * arrangements of containers.
 */
public final class AwtArea extends Container implements Runnable {

  /** host Wob for this area */
  private Wob host;
  /** if true, mouse events are forwarded as numbers through the host Wob */
  private boolean forwardEvents = false;
  /** if true, mouse events enabled */
  protected boolean mouseEnabled = false;
  /** if true, default cursor used */
  protected boolean defaultCursor = true;
  /** layer of this area within its parent */
  protected int layer = 0;
  /** thread used for event handling */
  private static Thread eventThread = null;
  /** pending event for processing */
  private static AWTEvent pendingEvent = null;

  /**
   * Creates new AwtArea
   */
  protected AwtArea(Wob host) {
    this.host = host;
    enableEvents(AWTEvent.ACTION_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
    setLayout(null);
  }

  /** Gets host Wob */
  protected Wob getHost() {
    return host;
  }

  /**
   * Adds a new subArea (child Wob AwtArea) at the front of this container,
   * sized to fit and placed on layer 0.
   *@param area  AwtArea instance to be added
   */
  protected void addArea(AwtArea area) {
    super.add(area, 0);
    area.fitToParent();
    area.layer = 0;
    host.repaint();
  }

  /**
   * Moves this area to specified layer and order.
   *@param layer  layer value
   *@param order  order value within the layer
   */
  protected void moveToLayer(int layer, int order) {
    AwtArea parent = (AwtArea)getParent();
    parent.remove(this);
    // Removing first shifts later indices down by one, so the index is computed after removal,
    // against the remaining children only.
    parent.addImpl(this, null, parent.findInsertIndex(layer, order));
    this.layer = layer;
    host.repaint();
  }

  /**
   * Shifts this area one position forward or backward in the order on the same layer.
   * If position is on end or edge then does nothing.
   *@param forward  true to move forward, false to move backwards
   */
  protected void shiftOrder(boolean forward) {
    Container parent = getParent();
    Component[] components = parent.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] == this) {
        // The swap happens only within the same layer, so the layer ordering used by
        // findInsertIndex is kept. Adding an existing child again just moves it.
        if (forward && i > 0 && ((AwtArea)components[i - 1]).layer == layer) {
          parent.add(this, i - 1);
        }
        else if (!forward && i < components.length - 1 && ((AwtArea)components[i + 1]).layer == layer) {
          parent.add(this, i + 1);
        }
        host.repaint();
        break;
      }
    }
  }

  /**
   * Finds insert index for area child.
   *@param layer  child layer
   *@param order  child order
   */
  private int findInsertIndex(int layer, int order) {

    // search for index of first and last area with given layer
    int first = -1;
    int last = -1;
    int count = this.getComponentCount();
    for (int i = 0; i < count; i++) {
      int thisLayer = ((AwtArea)this.getComponent(i)).layer;
      if (first == -1 && thisLayer == layer) {
        first = i;
      }
      if (thisLayer < layer) {
        // A lower layer at index 0 means nothing is on this layer or above, so the area goes to
        // the very front.
        if (i == 0) {
          first = 0;
          last = 0;
        }
        else {
          last = i;
        }
        break;
      }
    }

    // no areas on given layer and none on lower layer
    if (first == -1 && last == -1) {
      return count;
    }

    // no areas on lower layer
    if (first != -1 && last == -1) {
      last = count;
    }

    // no areas on given layer
    if (last != -1 && first == -1) {
      first = last;
    }

    // requested index is end or off end, go to end
    if (order == -1) {
      return last;
    }

    // go to specified index
    if (order > -1 && first + order <= last) {
      return first + order;
    }

    // area index off end, go to end
    return last;
  }

  /**
   * Indicates whether this component is the focus traversable or not.
   */
  public boolean isFocusTraversable() {
    return host.isFocusable();
  }

  /**
   * Resizes this area to wrap entire size of parent.
   */
  protected void fitToParent() {
    if (getParent() != null) {
      Dimension parent = getParent().getSize();
      setBounds(0, 0, parent.width, parent.height);
      for (int i = 0; i < getComponentCount(); i++) {
        ((AwtArea)getComponent(i)).fitToParent();
      }
    }
  }

  /**
   * Enables the given AWT event mask for this area. Enabling mouse events
   * also enables mouse motion events.
   *@param mask  event mask to enable
   */
  protected final void enableEventMask(long mask) {

    // add mouse motion to mouse
    if ((mask & AWTEvent.MOUSE_EVENT_MASK) > 0) {
      mask |= AWTEvent.MOUSE_MOTION_EVENT_MASK;
    }

    // record if mouse enabled
    if ((mask & AWTEvent.MOUSE_EVENT_MASK) > 0 || (mask & AWTEvent.MOUSE_MOTION_EVENT_MASK) > 0) {
      mouseEnabled = true;
    }
    enableEvents(mask);
  }

  /**
   * Disables the given AWT event mask for this area.
   *@param mask  event mask to disable
   */
  protected final void disableEventMask(long mask) {
    this.disableEvents(mask);
  }

  /**
   * Enables forwarding for this Wob.
   */
  protected void enableForwarding() {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    mouseEnabled = true;
    forwardEvents = true;
  }

  /**
   * Indicates whether this area contains specified X, Y position.
   * The point is converted into host coordinates and tested against the host Wob.
   *@param x  X coordinate of point to be tested
   *@param y  Y coordinate of point to be tested
   */
  public boolean contains(int x, int y) {

    // return false if no display rectangle on core
    if (host.getCore().getDisplay().getDisplayRect() == null) {
      return false;
    }

    // While the core is halted, hit testing reports nothing so no area takes the event.
    if (Core.halted) {
      return false;
    }

    // Coordinate conversion and hit testing share one lock across all Wobs, so a conversion cannot
    // interleave with another Wob's test.
    synchronized (Wob.containsLock) {
      double[] point = host.convertPointFromScreen(x, y);
      return host.contains((int)point[0], (int)point[1]);
    }
  }

  /**
   * Sets cursor on this component.
   */
  public synchronized void setCursor(Cursor cursor) {
    // A null cursor means the parent's cursor is inherited, which is recorded as the default.
    defaultCursor = (cursor == null);
    super.setCursor(cursor);
  }

  /** Sets bounds of area and its subareas */
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    Component[] subareas = getComponents();
    for (int i = 0; i < subareas.length; i++) {
      // Every subarea always covers the full size of this area, whatever bounds it was given
      // before.
      subareas[i].setBounds(0, 0, getSize().width, getSize().height);
    }
  }

  /**
   * Event processing thread for this AwtArea
   */
  public void run() {
    // pendingEvent and eventThread are static, so only one handed-off event can be in flight
    // across all areas at a time.
    processEvent(pendingEvent);
  }

  /**
   * Processes an AWT event. When the core requires it, the event is handed
   * to a separate thread and this call waits until that thread is done.
   */
  protected void processEvent(AWTEvent event) {

    // process directly
    if (host.getCore().asyncEvents == null || Thread.currentThread() == eventThread) {
      // All handling holds the core's monitor so it is serialized with other work locked on the
      // core.
      synchronized (host.getCore()) {
        try {

          // for focus events
          if (event instanceof FocusEvent) {
            host.processEvent(event);
            processFocusEvent((FocusEvent)event);
          }

          // for mouse events
          else if (event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)event;
            dispatchMouseEvent(mouseEvent);

            // update mouse location coordinates
            double[] point = host.getCore().getActiveScene().convertPointFromScreen(mouseEvent.getX(), mouseEvent.getY());
            host.getCore().setCursorLocation((int)point[0], (int)point[1]);
          }

          // for keyboard events
          else if (event instanceof KeyEvent) {
            host.getCore().getDisplay().processKeyEvent((KeyEvent)event);
            host.processEvent(event);
            processKeyEvent((KeyEvent)event);
          }

          // for component events
          else if (event instanceof ComponentEvent) {
            host.processEvent(event);
            processComponentEvent((ComponentEvent)event);
          }
        }
        finally {
          // Clearing this ends the sleep loop below and lets the next event start a handler thread,
          // also when the handling threw.
          eventThread = null;
        }
      }
    }
    // store pending event, create handler thread and wait for it to finish
    else if (!Core.halted && eventThread == null) {
      pendingEvent = event;
      eventThread = new Thread(this);
      eventThread.start();
      try {
        // The caller polls every 10 ms until the handler clears eventThread. It also stops waiting
        // if the core halts.
        while (!Core.halted && eventThread != null) {
          Thread.sleep(10);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sends mouse events X,Y back to forwarding host Wob
   */
  private void sendMouseEvent(MouseEvent mouseEvent, int x, int y) {
    if (forwardEvents && host.getParent() != null) {
      int eventNum;
      switch (mouseEvent.getID()) {
        case MouseEvent.MOUSE_CLICKED:
          eventNum = 29107;
          break;
        case MouseEvent.MOUSE_PRESSED:
          eventNum = 29105;
          break;
        case MouseEvent.MOUSE_RELEASED:
          eventNum = 29106;
          break;
        case MouseEvent.MOUSE_MOVED:
          eventNum = 29101;
          break;
        case MouseEvent.MOUSE_ENTERED:
          eventNum = 29103;
          break;
        case MouseEvent.MOUSE_EXITED:
          eventNum = 29104;
          break;
        case MouseEvent.MOUSE_DRAGGED:
          eventNum = 29102;
          break;
        case MouseEvent.MOUSE_WHEEL:
          eventNum = 29120;
          break;
        default:
          return;
      }

      // right mouse: only press, release and click are sent, as right-button events
      if ((mouseEvent.getModifiers() & InputEvent.META_MASK) != 0) {
        if (eventNum == 29105 || eventNum == 29106 || eventNum == 29107) {
          host.sendNumber2D(x, y, eventNum + 10);
        }
      }

      // else if mouse wheel send rotation and wheel value
      else if (eventNum == 29120) {
        host.sendNumber(Java2Code.wheelRotation(mouseEvent), eventNum);
      }

      // all other event types send X,Y
      else {
        host.sendNumber2D(x, y, eventNum);
      }
    }
  }

  /**
   * Translates the mouse event into the host's coordinates, forwards it,
   * lets the host and this area process it and then restores the original
   * coordinates.
   *@param event  mouse-event to translate
   */
  private void dispatchMouseEvent(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();

    // send parent relative mouse postion on forwarded events
    double[] positionXY = host.getParent().convertPointFromScreen(x, y);
    double x2 = positionXY[0];
    double y2 = positionXY[1];
    sendMouseEvent(event, (int)x2, (int)y2);

    // get to current WOB parent relative position
    double[] localXY = host.toLocalPoint(x2, y2);

    // calculate delta
    int deltaX = Math.round((float)localXY[0] - x);
    int deltaY = Math.round((float)localXY[1] - y);

    // now translate event by calculated delta and process event
    event.translatePoint(deltaX, deltaY);
    host.processEvent(event);
    switch (event.getID()) {
      case MouseEvent.MOUSE_MOVED:
        processMouseMotionEvent(event);
        break;
      case MouseEvent.MOUSE_PRESSED:
        // A press deliberately falls through after requesting focus, so it is processed like the
        // other button events and still reaches decidePopup.
        if (host.getCore().getDisplay().getAwtContainer() != null) {
          host.getCore().getDisplay().getAwtContainer().requestFocus();
        }
      case MouseEvent.MOUSE_ENTERED:
      case MouseEvent.MOUSE_RELEASED:
      case MouseEvent.MOUSE_CLICKED:
      case MouseEvent.MOUSE_EXITED:
        processMouseEvent(event);
        host.getCore().getDisplay().decidePopup(event);
        break;
      case MouseEvent.MOUSE_DRAGGED:
        processMouseMotionEvent(event);
        break;
      case MouseEvent.MOUSE_WHEEL:
        Java2Code.wheelToArea(event, this);
        break;
    }

    // untranslate event
    event.translatePoint(-deltaX, -deltaY);
  }

  /**
   * Handle mouse wheel events on this area.
   *@param event  mouse wheel event to handle
   */
  protected void handleMouseWheel(MouseWheelEvent event) {
    super.processMouseWheelEvent(event);
  }
}
