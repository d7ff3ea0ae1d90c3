/*
 * Static helpers for the player: a largest-first size listing, decimal rounding, pixel grabbing
 * into an int buffer, a loop-unrolled rectangle fill and a per-index XOR string transform. The
 * ResourceManager memory report calls both printSortedSizes and cutDecimals.
 */
package com.galnotec.player;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class PlayerTools {
	// no JVM that runs this Java 17 build is Java 1.1
	public static final boolean isJava11 = false;
	
	protected static void printSortedSizes(Hashtable sizes, int minSize, PrintStream out) {
		// The scan works on a clone, so the caller's table is left unchanged. Each pass drops
		// entries below minSize and prints the largest remaining entry, which gives descending
		// order.
		Hashtable unprinted = (Hashtable)sizes.clone();
		while (!unprinted.isEmpty()) {
			int maxval = 0; String maxkey = null;
			Enumeration keys = unprinted.keys();
			for (;keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				int val = ((Integer)unprinted.get(key)).intValue();
				if (val < minSize) {
					unprinted.remove(key);
				} else {
					if (val > maxval) {
						maxval = val; maxkey = key;
					}
				}
			}
			if (maxkey != null) {
				// The size is printed in KB to two decimals, so 3072 gives 3.0.
				out.println(cutDecimals(maxval / 1024.0, 2) + decodeString("") + ResourceManager.stripVersionSuffix(maxkey)
						+ "" + maxkey + "");
				unprinted.remove(maxkey); 
			}
		}
	}
	
	public static double cutDecimals(double num, int decimals) {
		double power = Math.pow(10, decimals);
		// This rounds rather than truncates: 1.2367 with two decimals gives 123.67, which rounds
		// to 124, giving 1.24.
		return ((double)Math.round(num * power)) / power;
	}
	
	protected static void grabPixels(Image image, int[] buffer, Rectangle bounds) {
		// Pixels are grabbed from the image origin; bounds.x and bounds.y are ignored, and buffer
		// must hold width*height ints.
		PixelGrabber pixelGrabber = 
			new PixelGrabber(image, 0, 0, bounds.width, bounds.height, buffer, 0, bounds.width);
		try {
			pixelGrabber.grabPixels();
		} catch (InterruptedException ex) {
			// After an interrupt the buffer may be only partly filled.
			ex.printStackTrace();
		}
	}
	
	/** Simple optimized rect fill */
	public final static void fillRect(int[] p, Rectangle bounds, int stride, int color) {
		for (int y = 0; y<bounds.height; y++) {
			// pos starts one before the row's first pixel because every write pre-increments, and
			// to_pos is the row's last index. For example, x=2, y=1, stride 10 and width 11 give
			// pos 11 and to_pos 22.
			int pos = bounds.x+(bounds.y+y)*stride-1, to_pos = pos+bounds.width; 
			to_pos -= 8;
			// The unrolled loop runs only while more than eight pixels remain. In the example it
			// writes 12..19, and the tail loop then writes 20..22.
			for (; pos < to_pos;) {
				p[++pos] = color; 
				p[++pos] = color; 
				p[++pos] = color; 
				p[++pos] = color; 
				p[++pos] = color; 
				p[++pos] = color; 
				p[++pos] = color; 
				p[++pos] = color; 
			}
			to_pos += 8;
			for (; pos < to_pos;) {
				p[++pos] = color; 
			}
		}
	}
	
	private static String decodeString(String str) {
		char[] data = str.toCharArray();
		for (int pos=0, length=data.length; pos<length; pos++) {
			// The key repeats every five positions, and XOR makes applying this twice return the
			// input.
			data[pos] = (char) (data[pos] ^ (char) (pos%5==0 ? '!' : pos%5==1 ? '\r' : pos%5==2 ? '\u001F' : pos%5==3 ? 'n' : '#'));
		}
		return new String(data);
	}  
}
