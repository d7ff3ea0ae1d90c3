/*
 * Holds a row-major int-pixel image that has one of three backings: decoded lazily from a named
 * resource, shared with a source image, or an array of its own allocated on first use. Size and
 * type queries, and drawing reads, trigger resource loading on demand, and a fill requested before
 * any array exists is deferred until allocation. Every mutating call first runs detachFromSource,
 * which copies the shared pixels and releases the resource, so a shared image is copied only when
 * written to. The image type is downgraded to RGB when all pixels turn out fully opaque.
 */
package com.galnotec.player;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;

public class WFImage {
	private int[] pixels = null;
	/**
	 * While non-null, this image draws from the source's pixels and keeps none of its own.
	 */
	private WFImage source = null;
	/**
	 * -1 means the size is not yet known; resource-backed images load when it is first queried.
	 */
	private int width = -1;
	private int height = -1;
	private Core core;
	protected int lastFrame = -1;
	private WFGraphics graphics = null;
	private int fillColor;
	/**
	 * Set when fill runs before pixels exist; ensurePixels replays it right after allocating the
	 * array.
	 */
	private boolean hasPendingFill = false;
	public static final int TYPE_INT_ARGB = 0;
	public static final int TYPE_INT_RGB = 1;
	public static final int TYPE_INT_ARGB_PRE = 2;
	private int imageType = TYPE_INT_RGB;
	private String resourceName = null;
	private boolean loadedFromResource = false;

	protected WFImage(Core core, String resourceName) {
		this.core = core;
		this.resourceName = resourceName;
		loadedFromResource = true;
	}

	protected WFImage(WFImage source) {
		this.source = source;
		core = source.core;
		width = source.width;
		height = source.height;
		imageType = source.imageType;
		resourceName = source.resourceName;
	}

	public WFImage(int[] pixels, int width, int height, Core core, int imageType) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.core = core;
		this.imageType = imageType;
	}

	public WFImage(int width, int height, Core core, int imageType) {
		this.width = width;
		this.height = height;
		this.core = core;
		this.imageType = imageType;
	}

	/**
	 * Acts only for a resource image with no pixels yet, and blocks by polling every 10 ms until
	 * the resource is finished. Returns false, leaving pixels null, when the resource is missing
	 * or decoding throws.
	 */
	private boolean loadFromResource() {
		if (loadedFromResource && pixels == null) {
			setImageType(TYPE_INT_ARGB);
			Resource res = core.getResourceManager().getResource(
					resourceName);
			if (res == null) {
				System.out
						.println(resourceName
								+ decodeString(""));
				return false;
			}
			while (!res.isFinishedLoading())
				core.sleep(10);
			byte[] bytes = res.data;
			try {
				if (PlayerTools.isJava11) {
					// decoder is loaded and called by reflection
					Object o = Class.forName(decodeString("")).newInstance();
					// The reflected decoder returns info[0] as width and height, info[1] as pixels
					// and info[2] as optional per-pixel alpha.
					int[][] info=(int[][])o.getClass().getMethod(decodeString(""),
							new Class[] { (inputStreamClass==null?(inputStreamClass=classForName(decodeString(""))):inputStreamClass) }).invoke(o,
							new Object[] {
		                        new ByteArrayInputStream(bytes)});
					pixels = info[1];
					int[] alpha=info[2];
					if(alpha!=null){
						for(int i=0; i<pixels.length;i++){
							// The low byte of each alpha entry replaces the top byte, e.g. pixel
							// 0x00112233 with alpha 0x80 becomes 0x80112233.
							pixels[i]=(pixels[i]&0xffffff)|((alpha[i]&0xff)<<24);
						}
					}
					width = info[0][0];
					height = info[0][1];
					imageType = TYPE_INT_ARGB;

				} else {
					Image img = Toolkit.getDefaultToolkit()
							.createImage(bytes);
					MediaTracker mt = new MediaTracker(core.getDisplay()
							.getAwtContainer());
					mt.addImage(img, 0);
					// Blocks until the toolkit has loaded the image, so the size queries below
					// return real dimensions rather than -1.
					mt.waitForID(0);
					width = img.getWidth(core.getDisplay()
							.getAwtContainer());
					height = img.getHeight(core.getDisplay()
							.getAwtContainer());
					pixels = new int[width * height];
					PlayerTools.grabPixels(img, pixels, new Rectangle(0, 0,
							width, height));

				}
				setTypeToRGBIfOpaque();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the low (blue) byte of each mask pixel into the alpha byte of this image inside
	 * maskRect, scaling the mask to the rectangle by nearest-neighbour stepping. For example, a
	 * 50-wide mask over a 100-wide rect gives xi = 32768, so each mask column feeds two
	 * destination columns. Rows outside the image are skipped, and the shift by 24 discards all
	 * mask bits above the low byte.
	 */
	public void setAlphaFromBlueMask(WFImage mask, Rectangle maskRect) {
		detachFromSource();
		setImageType(TYPE_INT_ARGB);
		int[] dest = getPixels();
		int destWidth = getWidth();

		if (mask != null && mask.pixelsInitiated()) {
			int[] src = mask.getPixelsForDraw();
			int srcWidth = mask.getWidth();
			// 16.16 fixed point step through the mask
			int xi = (mask.getWidth() * 65536)
					/ maskRect.width;
			int yi = (mask.getHeight() * 65536)
					/ maskRect.height;
			for (int y1 = maskRect.y; y1 < maskRect.y
					+ maskRect.height; y1++) {
				int dstPos = y1 * destWidth;
				int srcPos = ((yi * (y1 - maskRect.y)) >> 16)
						* srcWidth;
				int extraX = 0;

				if (y1 < 0 || y1 >= height)
					continue;
				int x = maskRect.x;
				int end = Math.min(width, maskRect.x + maskRect.width);
				if (x < 0) {
					// Skips the mask samples for off-image columns, e.g. x = -3 starts extraX at
					// 3*xi.
					extraX -= xi * x;
					x = 0;
				}
				for (; x < end; x++, extraX += xi)
					dest[dstPos + x] = dest[dstPos + x]
							& 16777215
							| (src[srcPos + (extraX >> 16)] << 24);
			}

		}
	}
	
	public void setAlphaFromBlueMask(WFImage mask){
		setAlphaFromBlueMask(mask, new Rectangle(0, 0, getWidth(), getHeight()));
	}

	/**
	 * Same size and type, but backed by the core's temporary array rather than a fresh allocation.
	 */
	public WFImage getCompatibleTmpImage() {
		return new WFImage(core.getTmpIntArray(getWidth() * getHeight()),
				getWidth(), getHeight(), core, getImageType());
	}

	public void setTypeToRGBIfOpaque() {
		detachFromSource();
		if (imageType == TYPE_INT_ARGB && pixels != null) {
			imageType = TYPE_INT_RGB;
			for (int i = 0; i < pixels.length; i++)
				if ((pixels[i] & 0xff000000) != 0xff000000) {
					imageType = TYPE_INT_ARGB;
					break;
				}
		}else if(pixels==null&&hasPendingFill){
			if((fillColor & 0xff000000) == 0xff000000)
				imageType=TYPE_INT_RGB;
		}
	}

	public int getImageType() {
		if(source!=null)
			return source.getImageType();
		if (loadedFromResource && width == -1)
			loadFromResource();

		return imageType;
	}

	public void setImageType(int imageType) {
		detachFromSource();
		this.imageType = imageType;
	}

	public void fill(int color) {
		detachFromSource();
		if (pixels == null) {
			hasPendingFill = true;
			fillColor = color;
		} else {
			int size = width * height;
			for (int i = 0; i < size; i++)
				pixels[i] = color;
			hasPendingFill = false;
		}
	}

	/**
	 * Both images must share this image's width, because one offset indexes both arrays, and rect
	 * must lie inside both; its end rows and columns are inclusive.
	 */
	public void copyRectFromCompatibleImage(WFImage src, Rectangle rect) {
		detachFromSource();
		int[] srcPixels = src.getPixels();
		int[] dstPixels = getPixels();
		int end = rect.y + rect.height - 1;
		for (int y = rect.y; y <= end; y++) {
			int off = y * width + rect.x;
			int off_end = off + rect.width - 1;
			for (int x = off; x <= off_end; x++)
				dstPixels[x] = srcPixels[x];
		}
	}

	/**
	 * For a shared image, only the source is loaded and this image's pixels stay null;
	 * getPixelsForDraw then reads the source's array.
	 */
	private void ensurePixels() {
		if (pixels == null)
			if (loadedFromResource)
				loadFromResource();
			else if (source != null) {
				source.loadFromResource();
				width = source.width;
				height = source.height;
				imageType = source.imageType;
			} else {
				pixels = new int[width * height];
				if (hasPendingFill)
					fill(fillColor);
			}
	}

	/**
	 * Detaches first, so the caller can modify the returned array without touching a source image.
	 */
	public int[] getPixels() {
		detachFromSource();
		ensurePixels();
		return pixels;
	}

	private void detachFromSource() {
		if (source != null) {
			int[] sourcePixels = source.getPixelsForDraw();
			int[] copy = new int[sourcePixels.length];
			System.arraycopy(sourcePixels, 0, copy, 0, sourcePixels.length);
			pixels = copy;
			width = source.width;
			height = source.height;
			imageType = source.imageType;
			// Released only after the copy is made, so the source's pixels are still readable
			// while copying.
			core.getResourceManager().releaseImage(resourceName);
			source = null;
			resourceName = null;
		}
	}

	/**
	 * A resource image drops its pixels and reloads on next access; a shared image releases its
	 * resource but keeps drawing from its source.
	 */
	public void flush() {
		if (loadedFromResource)
			pixels = null;
		else if (source != null)
			core.getResourceManager().releaseImage(resourceName);
	}

	/**
	 * Returns the array without copying, sharing it when a source exists, and records the current
	 * frame number.
	 */
	protected int[] getPixelsForDraw() {
		ensurePixels();
		if (core != null)
			lastFrame = core.getFrameNumber();
		if (source != null)
			return source.getPixelsForDraw();
		return pixels;
	}

	public int getWidth() {
		if (source != null) {
			if (source.width == -1)
				source.loadFromResource();
			return source.width;
		} else {
			if (loadedFromResource && width == -1)
				loadFromResource();
			return width;
		}
	}

	public int getHeight() {
		if (source != null) {
			if (source.height == -1)
				source.loadFromResource();
			return source.height;
		} else {
			if (loadedFromResource && height == -1)
				loadFromResource();
			return height;
		}
	}

	/**
	 * Counts only an owned array, so shared or unloaded images report 0.
	 */
	public int getMemoryUsage() {
		if (pixels != null)
			return pixels.length * 4;
		else
			return 0;
	}

	/**
	 * Also true for unloaded resource images and shared images, because both carry a resource
	 * name.
	 */
	public boolean pixelsInitiated() {
		return pixels != null || resourceName != null;
	}
	

	protected boolean hasSource() {
		return source != null;
	}

	/**
	 * Created once and cached; detaching first keeps drawing from altering a source image.
	 */
	public WFGraphics getGraphics() {
		detachFromSource();
		if (graphics == null) {
			graphics = new WFGraphics(this, core);

		}
		return graphics;
	}

	/**
	 * Each pixel's alpha becomes a 0–255 value in the blue channel of a new RGB image, e.g.
	 * 0x80FF0000 gives 0x80.
	 */
	public WFImage createAlpha() {
		if (source != null)
			return source.createAlpha();
		ensurePixels();
		int[] alpha = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			alpha[i] = pixels[i] >>> 24;
		return new WFImage(alpha, width, height, core, TYPE_INT_RGB);
	}
	
	/**
	 * Parameter type for the reflected decoder, resolved once on first use.
	 */
	static Class inputStreamClass;
	
	static Class classForName(String s){
		try{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e){
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * XORs each character with one of five fixed values chosen by position modulo 5, so applying
	 * it twice returns the input.
	 */
	private static String decodeString(String s){
		char[] c = s.toCharArray();
		int len = c.length;
		for(int i=0;i<len;i++){
			int c2=0;
			switch(i%5){
			case 0:c2=9;break;
			case 1:c2=100;break;
			case 2:c2=51;break;
			case 3:c2=19;break;
			case 4:c2=98;break;
			}
			c[i]=(char)(c[i]^c2);
		}
		return new String(c);
	}

}
