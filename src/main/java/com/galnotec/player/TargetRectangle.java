/*
 * Double-precision bounds with an angle and a fix point, changed under Wob.containsLock. A WFImage
 * sized to the integer bounds is cached lazily and dropped on size, location or bounds changes,
 * but not on angle changes.
 */
package com.galnotec.player;

import java.awt.Rectangle;
import java.util.Vector;

public class TargetRectangle {
	private double locationX;
	private double locationY;
	private double sizeWidth;
	private double sizeHeight;
	private double angle = 0.0d;
	private int fixPoint = 1;
	protected Vector children = new Vector();
	
	private WFImage cachedImage = null;
	
	protected WFImage getOrCreateImage(Core core) {
		if (cachedImage == null) {
			Rectangle wobBounds = getIntBounds();
			// The size is taken from the bounds at creation; later changes clear the cache, so a
			// new image is built.
			cachedImage = new WFImage(wobBounds.width,wobBounds.height,core,WFImage.TYPE_INT_ARGB);
		}
		return cachedImage;
	}
	
	/**
	 * Sets size. If <code>adjust</code> is true and the fix point is 0,
	 * then location is adjusted in order to keep the center in place.
	 */
	public void setSize(double sizeWidth, double sizeHeight, boolean adjust) {
		synchronized (Wob.containsLock) {
			if (adjust && fixPoint == 0) {
				// Widening from 10 to 14 gives dx 2, and moving left by 2 keeps the center still.
				double dx = (sizeWidth-getWidth())/2d;
				double dy = (sizeHeight-getHeight())/2d;
				this.locationX -= dx;
				this.locationY -= dy;
			} 
			this.sizeWidth = sizeWidth;
			this.sizeHeight = sizeHeight;
			cachedImage = null;
		}
	}
	/**
	 * Adjusts location. If <code>adjust</code> is true and the fix point is 0,
	 * position is interpreted as the center position.
	 */
	public void setLocation(double locationX, double locationY, boolean adjust) {
		synchronized (Wob.containsLock) {
			if (adjust && fixPoint == 0) {
				double dx = this.getX()+(this.getWidth()/2d);
				double dy = this.getY()+(this.getHeight()/2d);
				// With x 0, width 10 and requested center 8, the current center is 5, so x becomes
				// 3.
				this.setLocation(this.locationX+(locationX-dx),this.locationY+(locationY-dy),false);
			} else {
				this.locationX = locationX;
				this.locationY = locationY;
				cachedImage = null;
			}
		}
	}
	
	public void setBounds(double x, double y, double width, double height) {
		synchronized (Wob.containsLock) {
			this.locationX = x;
			this.locationY = y;
			// Only setBounds enforces a minimum size of 1; setSize accepts smaller values.
			this.sizeWidth = Math.max(1d,width);
			this.sizeHeight = Math.max(1d,height);
			cachedImage = null;
		}
	}
	
	public Rectangle getIntBounds() {
		int x = (int) Math.floor(locationX);
		int y = (int) Math.floor(locationY);
		// With x 1.5 and width 2, the values are floor 1 and ceil(3.5) 4, giving width 3, which
		// covers every touched pixel.
		int width = (int) Math.ceil(locationX+sizeWidth)-x;
		int height = (int) Math.ceil(locationY+sizeHeight)-y;
		return new Rectangle(x,y,width,height);
	}
	
	public void setAngle(double angle) {
		synchronized (Wob.containsLock) {
			this.angle = angle;
		}
	}
	
	public double getX() {
		return locationX;
	}
	
	public double getY() {
		return locationY;
	}
	
	public double getWidth() {
		return sizeWidth;
	}
	
	public double getHeight() {
		return sizeHeight;
	}
	
	public double getAngle() {
		return angle;
	}
	
	public void setFixPoint(int fixPoint) {
		// The default is 1, and only 0 enables centering. This setter does not take the lock.
		this.fixPoint = fixPoint;
	}
	
}
