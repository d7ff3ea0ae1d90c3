/*
 * Declares draw and updateBounds callbacks that implementing classes must supply.
 */
package com.galnotec.player;

public interface ToclInterface {
	public void draw();
	public void updateBounds();
}
