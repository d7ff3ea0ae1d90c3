package com.galnotec.player;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class intercepts Graphics operations and queues them in a command list.
* When all commands have been added, they are replayed into the target image.
*/

final public class WFGraphics extends Graphics {

 private WFImage image;
 private Core core;
 protected boolean stamping = false;
 private Vector commands = new Vector();
 private Graphics delegate = null;
 private boolean initialized = false;
 private Image bufferImage = null;
 private WFImage tmpImage = null;
 private TargetRectangle target;
 private Point offset;
 private Vector clipRects;
 private double scale = 100.0;
 private boolean antiAliasing = true;
 // image reused as replay buffer, recreated only when it is too small
 private Image cachedImage = null;
 // set when images were drawn or the key color was used, so the replay
 // also has to be done on a white background
 private boolean keyColorUsed = false;
 private static int keyColor = 0;
 private static boolean java11 = PlayerTools.isJava11;
 private double[] cornerX;
 private double[] cornerY;

 public WFImage getImage() {
     return this.image;
 }

 protected WFGraphics(WFImage image, Core core) {
     this.image = image;
     this.core = core;
     this.target = new TargetRectangle();
     this.target.setBounds(0.0, 0.0, image.getWidth(), image.getHeight());
     this.clipRects = new Vector();
     this.clipRects.addElement(new Rectangle(0, 0, image.getWidth(), image
             .getHeight()));
     this.offset = new Point(0, 0);
 }

 /**
  * Initialize this instance with the geometry of the next target rectangle.
  * 
  */
 protected void reset(TargetRectangle target, Point offset, double scale,
         Vector clipRects) {
     this.target = target;
     this.offset = offset;
     this.scale = scale;
     this.clipRects = clipRects;

     // reuse the vector, or create a new one
     // if it has already been used
     if (this.commands == null || !this.commands.isEmpty())
         this.commands = new Vector();
     this.initialized = false;
     this.keyColorUsed = false;
 }

 /**
  * Should be called when all drawing operations added to this WFGraphics
  * instance must be executed. The queued commands are replayed and the
  * result is drawn into the target image; the command list is kept by the
  * associated target rectangle.
  */
 public void finish() {

     boolean nop = true;
     for (int i = 0; i < commands.size(); i += 2) {
         if (!((String) commands.elementAt(i)).equals(decodeString(""))) {
             nop = false;
             break;
         }
     }

     if (!nop) {
         prepareDelegate();
         if (java11) replayToBuffer();
         else replayClipped();
     }

     this.target.children = this.commands;

     // Allocate a new vector for next target
     this.commands = new Vector();
     this.initialized = false;
     this.keyColorUsed = false;
 }

 /**
  * Make sure the graphics used to execute all AWT commands has been
  * instantiated. If not, it is done now.
  */
 private void prepareDelegate() {
     if (!this.initialized) {
         if (java11) initBuffer();
         else createDelegate();
         delegate.setColor(Color.black);
         delegate.setPaintMode();
         this.initialized = true;
         this.antiAliasing = true;
         
         if (!java11)
         {
         	Java2Code.applyAntiAliasing(this.antiAliasing, delegate);
         }
     }
 }

 /**
  * Either create, or reuse a cached image that can be used to execute all the
  * AWT commands in this WFGraphics instance. If width x height is bigger than
  * the cached image, a new image is created, and the cache image points to
  * this new instance.
  */
 private Image ensureBufferImage(int width, int height) {
     if (cachedImage == null || cachedImage.getWidth(null) < width
             || cachedImage.getHeight(null) < height) {
         cachedImage = core.getDisplay().getAwtContainer().createImage(width,
                 height);
     }
     
     return cachedImage;
 }

 /** Create the buffer used when a commands list has to be replayed */
 private void initBuffer() {
     Image img = this.bufferImage = ensureBufferImage(target.getIntBounds().width, target.getIntBounds().height);
     delegate = img.getGraphics();
     // compute the key color once, as the buffer actually renders it
     if (keyColor == 0) {
         int[] out = new int[1];
         delegate.setColor(new Color(0x99CC));
         delegate.fillRect(0, 0, 1, 1);
         PlayerTools.grabPixels(img, out, new Rectangle(0, 0, 1, 1));
         keyColor = out[0] & 0x00FFFFFF;
     }
 }

 /**
  * Allocate the graphics that will be used to replay the commands. When the
  * scale is not 100, the commands are drawn into a compatible temporary
  * image holding a copy of the target area.
  */
 private void createDelegate() {
     WFImage image = null;
     if (scale == 100.0) {
         image = this.image;
     } else {
         delegate = null;
         tmpImage = this.image.getCompatibleTmpImage();
         tmpImage.copyRectFromCompatibleImage(this.image, target.getIntBounds());
         image = tmpImage;
     }

     if (delegate == null) {
         delegate = Java2Code.createGraphics(image);
     }
 }

 /**
  * Execute all the AWT commands needed to generate a full-frame image. The
  * commands are first replayed on a background of the key color; pixels
  * that keep the key color become transparent.
  * <p>
  * When images were drawn or the key color itself was used, the commands are
  * replayed again on a white background, and the alpha of each pixel is
  * derived from the difference between both replays.
  */
 private void replayToBuffer() {

     Rectangle uncropped = new Rectangle(0, 0, target.getIntBounds().width, target.getIntBounds().height);

     WFImage targetImage = null;

     /*
     If the commands are the same as the last image we rendered from this target,
     we can recycle the image
     */
     
     if (sameCommands(this.commands, target.children))     
         this.drawWFImage(target.getOrCreateImage(this.core), 0, 0);
     else {
       delegate.setColor(new Color(keyColor));
       delegate.fillRect(0, 0, uncropped.width, uncropped.height);
       replayCommands(delegate);
       targetImage = target.getOrCreateImage(this.core);
       
       PlayerTools.grabPixels(bufferImage, targetImage.getPixels(), uncropped);
       
       if (keyColorUsed) {
           delegate.setColor(Color.WHITE);
           delegate.fillRect(0, 0, uncropped.width, uncropped.height);
           replayCommands(delegate);
           
           int sz = uncropped.width * uncropped.height;
           int[] ref = this.core.getTmpIntArray(sz);
           

           PlayerTools.grabPixels(bufferImage, ref, uncropped);

           blendPixelsInto(targetImage.getPixels(),ref);
       }
       else {
     	  clearKeyPixels(targetImage.getPixels());
       }

       this.drawWFImage(targetImage, 0, 0);
     }

     this.bufferImage = null;
     this.delegate.dispose();
     this.delegate = null;
 }
 
 	private void replayClipped()
 	{
		Rectangle uncropped = target.getIntBounds();
		uncropped.translate(offset.x, offset.y);
		Enumeration e = clipRects.elements();
		while (e.hasMoreElements()) {
		  delegate.setClip(null);
		  Rectangle clipRect = (Rectangle) e.nextElement();
		  Rectangle intersection = clipRect.intersection(uncropped);
		  if (!intersection.isEmpty()) {
		      delegate.setClip(intersection.x, intersection.y,
		              intersection.width, intersection.height);
		      Graphics clipped = delegate.create(uncropped.x, uncropped.y,
		              uncropped.width, uncropped.height);
		      replayCommands(clipped);
		      clipped.dispose();
		      if (scale != 100.0) {
		          Rectangle b = target.getIntBounds();
		          drawAxisAlignedSpan(tmpImage, 0, 0, b.width, b.height, b.x,
		                  b.y, b.x + b.width, b.y + b.height, intersection,
		                  100.0);
		      }
		  }
		}

	  if (scale != 100.0) {
	     delegate.dispose();
	     delegate = null;
	     tmpImage = null;
	 	}
	}

 /**
  * Derives alpha and color of each pixel of dst (replayed on the key color)
  * from the red component of src (replayed on white).
  */
 private void blendPixelsInto(int[] dst, int[] src) {
     int l = dst.length;
     for (int i = 0; i < l; i++) {
         int r0 = (src[i] >> 16) & 0xFF;
         int r2 = dst[i];
         int r1 = (r2 >> 16) & 0xFF;
         int g1 = (r2 >> 8) & 0xFF;
         int b1 = r2 & 0xFF;

         int a = (r1 + 255 - r0);
         if (a == 0)
             r0 = g1 = b1 = 0;
         else {
             r0 = (255 * r1) / a;
             g1 = (255 * g1) / a;
             b1 = (255 * b1) / a;
         }

         dst[i] = (a << 24) | (r0 << 16) | (g1 << 8) | b1;
     }
 }

 private void clearKeyPixels(int[] pixels) {
      int l = pixels.length;
     for (int i = 0; i < l; i++) {
    	  int p = pixels[i];
    	  // if the RGB component is that of the key color, then
    	  // the pixel becomes fully transparent
    	  if ((p & 0x00FFFFFF) == keyColor) {
    		  pixels[i] = 0;
    	  }
     }
 }
     
 /**
  * Compares the command history for two instances, if they be the
  * same the target can just recycle the image from the previous render instead of
  * executing all the Java2D operations
  */
 private boolean sameCommands(Vector v1, Vector v2) {
     if (v1 == null || v2 == null || (v1.size() != v2.size()))
         return false;
     for (int i = 0; i < v1.size(); i += 2) {
         if (!v1.elementAt(i).equals(v2.elementAt(i)))
             return false;
         Object[] params1 = (Object[]) v1.elementAt(i + 1);
         Object[] params2 = (Object[]) v2.elementAt(i + 1);
         if (params1.length != params2.length)
             return false;
         for (int j = 0; j < params1.length; j++) {
             Object o1 = params1[j];
             Object o2 = params2[j];
             if (o1 instanceof int[]) {
                 int[] i1 = (int[]) o1,
                       i2 = (int[]) o2;
                 if (i1.length != i2.length)
                     return false;
                 for (int k = 0; k < i1.length; k++) {
                     if (i1[k] != i2[k])
                         return false;
                 }
             } else if (o1 == null ? o2 != null : !o1.equals(o2))
                 return false;
         }
     }

     return true;
 }

 private static Object copyIntArray(Object o) {
     final int l = ((int[]) o).length;
     Object ret = new int[l];
     System.arraycopy(o, 0, ret, 0, l);
     return ret;
 }

 /**
  * Execute using the specified Graphics all the commands previously added by
  * other drawing operations, such as drawLine(), drawString(), etc...
  * <p>
  * The anti-aliasing command is handled directly; every other command is
  * invoked by reflection on the Graphics method with the same name and the
  * parameter types of the recorded arguments.
  */
 private void replayCommands(Graphics g) {
     for (int i = 0; i < commands.size(); i += 2) {
         String cmd = (String) commands.elementAt(i);
         Object[] params = (Object[]) commands.elementAt(i + 1);

         if (cmd.equals(decodeString("")))
         {
         	if (!java11) 
         	{
         		Java2Code.applyAntiAliasing( ((Boolean) params[0]).booleanValue(), g );
         	}
         }
         else {
             final int l = params.length;
             Class[] classParams = new Class[l];
             for (int j = 0; j < l; j++) {
                 Object o = params[j];
                 if (o instanceof Integer)
                     classParams[j] = Integer.TYPE;
                 else if (o instanceof Boolean)
                     classParams[j] = Boolean.TYPE;
                 else if (params[j] instanceof Image)
                     classParams[j] = (imageClass == null ? (imageClass = loadClass(decodeString(""))) : imageClass);
                 // setClip and drawImage declare a Shape and an ImageObserver
                 else if (o instanceof Shape)
                     classParams[j] = Shape.class;
                 else if (o instanceof ImageObserver)
                     classParams[j] = ImageObserver.class;
                 else if (params[j] != null)
                     classParams[j] = params[j].getClass();
                 else if (cmd.equals(decodeString("")))
                     classParams[j] = (stringClass == null ? (stringClass = loadClass(decodeString(""))) : stringClass);
                 else
                     classParams[j] = (objectClass == null ? (objectClass = loadClass(decodeString(""))) : objectClass);
             }
             try {
                 Class graphicsClass = (WFGraphics.graphicsClass == null ? (WFGraphics.graphicsClass =  loadClass(decodeString(""))) : WFGraphics.graphicsClass);
                 Method m = graphicsClass.getMethod(cmd, classParams);
                 m.invoke(g, params);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
     }
 }

 /**
  * Add an anti-aliasing change to the command list; it is applied during
  * the replay when not running on Java 1.1.
  */
 public void setAntiAliasing(boolean b) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Boolean(b)});
     this.antiAliasing = b;
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void clearRect(int a, int b, int c, int d) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void clipRect(int a, int b, int c, int d) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void copyArea(int a, int b, int c, int d, int e, int f) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d), new Integer(e), new Integer(f) });
 }

 /**
  * Not supported; always returns null.
  */
 public Graphics create() {
     return null;
 }

 /**
  * Does nothing.
  */
 public void dispose() {
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void drawArc(int a, int b, int c, int d, int e, int f) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d), new Integer(e), new Integer(f) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public boolean drawImage(Image a, int b, int c, ImageObserver d) {
     keyColorUsed = true;
     commands.addElement(decodeString(""));
     commands
             .addElement(new Object[] { a, new Integer(b), new Integer(c), d });
     return true;
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public boolean drawImage(Image a, int b, int c, Color d, ImageObserver e) {
     keyColorUsed = true;
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a, new Integer(b), new Integer(c), d,
             e });
     return true;
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public boolean drawImage(Image a, int b, int c, int d, int e,
         ImageObserver f) {
     keyColorUsed = true;
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a, new Integer(b), new Integer(c),
             new Integer(d), new Integer(e), f });
     return true;
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public boolean drawImage(Image a, int b, int c, int d, int e, Color f,
         ImageObserver g) {
     keyColorUsed = true;
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a, new Integer(b), new Integer(c),
             new Integer(d), new Integer(e), f, g });
     return true;
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g,
         int h, int i, ImageObserver j) {
     keyColorUsed = true;
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a, new Integer(b), new Integer(c),
             new Integer(d), new Integer(e), new Integer(f), new Integer(g),
             new Integer(h), new Integer(i), j });
     return true;
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g,
         int h, int i, Color j, ImageObserver k) {
     keyColorUsed = true;
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a, new Integer(b), new Integer(c),
             new Integer(d), new Integer(e), new Integer(f), new Integer(g),
             new Integer(h), new Integer(i), j, k });
     return true;
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void drawLine(int a, int b, int c, int d) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void drawOval(int a, int b, int c, int d) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void drawPolygon(int[] a, int[] b, int c) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { copyIntArray(a), copyIntArray(b),
             new Integer(c) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void drawPolyline(int[] a, int[] b, int c) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { copyIntArray(a), copyIntArray(b),
             new Integer(c) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void drawRoundRect(int a, int b, int c, int d, int e, int f) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d), new Integer(e), new Integer(f) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void drawString(String a, int b, int c) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a, new Integer(b), new Integer(c) });
 }

 /**
  * Not supported; the call is ignored.
  */
 public void drawString(AttributedCharacterIterator a, int b, int c) {

 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void fillArc(int a, int b, int c, int d, int e, int f) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d), new Integer(e), new Integer(f) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void fillOval(int a, int b, int c, int d) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void fillPolygon(int[] a, int[] b, int c) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { copyIntArray(a), copyIntArray(b),
             new Integer(c) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void fillRect(int a, int b, int c, int d) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void fillRoundRect(int a, int b, int c, int d, int e, int f) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d), new Integer(e), new Integer(f) });
 }

 /**
  * Not supported; always returns null.
  */
 public Shape getClip() {
     return null;
 }

 /**
  * Not supported; always returns null.
  */
 public Rectangle getClipBounds() {
     return null;
 }

 /**
  * Returns the current color of the graphics used for the replay.
  */
 public Color getColor() {
     prepareDelegate();
     return delegate.getColor();
 }

 /**
  * Returns the current font of the graphics used for the replay.
  */
 public Font getFont() {
     prepareDelegate();
     return delegate.getFont();
 }

 /**
  * Returns the font metrics of the graphics used for the replay.
  */
 public FontMetrics getFontMetrics(Font a) {
     prepareDelegate();
     return delegate.getFontMetrics(a);
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void setClip(Shape a) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void setClip(int a, int b, int c, int d) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b),
             new Integer(c), new Integer(d) });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void setColor(Color a) {
     prepareDelegate();
     if ((a.getRGB() & 0x00FFFFFF) == keyColor)
         keyColorUsed = true;
     delegate.setColor(a);
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void setFont(Font a) {
     prepareDelegate();
     delegate.setFont(a);
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void setPaintMode() {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] {});
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void setXORMode(Color a) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { a });
 }

 /**
  * Add drawing operation to the command list.
  * <p>
  * This method has signature similar to the one available in
  * java.awt.Graphics.
  */
 public void translate(int a, int b) {
     commands.addElement(decodeString(""));
     commands.addElement(new Object[] { new Integer(a), new Integer(b) });
 }

 /**
  * Blends two colors using the specified ratio between the first and the second
  * color. The rate must range between 0 and 255 inclusively.
  * @return ARGB value of the blended color
  */
 private static final int mixPixel(int rate, int p1, int p2) {

     return mixAlphaGreen(rate, p1, p2) | mixRedBlue(rate, p1, p2);
 }

 /**
  * Blends the alpha and green components of two colors using the specified
  * ratio between the first and the second color.
  * @return alpha and green components of the blended color, ie (0xAA00GG00)
  */
 private static final int mixAlphaGreen(int rate, int p1, int p2) {
     return ( ( ( (p1 >> 8) & 0xFF00FF) - ( (p2 >> 8) & 0xFF00FF)) * rate + p2) & ~0xFF00FF;
 }

 /**
  * Blends the red and blue components of two colors using the specified
  * ratio between the first and the second color.
  * @return red and blue components of the blended color, ie (0x00RR00BB)
  */
 private static final int mixRedBlue(int rate, int p1, int p2) {
     return ( ( ( (p1 & 0xFF00FF) - (p2 & 0xFF00FF)) * rate) >>>8)
             + p2 & 0xFF00FF;
 }

 /**
  * Scales each component of the pixel (alpha, red, green and blue) by
  * rate / 256. A rate of 0 always returns 0.
  */
 private static final int scalePixel(int p1, int rate) {
     return ( (p1 & 0xFF00FF) * rate >> 8) & 0xFF00FF | (
         ( (p1 >> 8) & 0xFF00FF) * rate) & ~0xFF00FF;
 }

 /** Draws the image repeatedly over the specified area of the target */
 public void drawTiledWFImage(WFImage srcImage, double minx, double miny, double w, double h, double alpha) {
     drawWFImageImpl(srcImage, minx, miny, minx + w, miny + h, 0.0, 0.0, w, h, alpha, true);
 }

 /** Calls drawWFImageImpl() to draw into image on target */
 public void drawWFImage(WFImage srcImage, double x, double y, double w,
         double h, double clipMinx, double clipMiny, double clipMaxx,
         double clipMaxy, double alpha) {
     drawWFImageImpl(srcImage, x, y, w, h, clipMinx, clipMiny, clipMaxx, clipMaxy, alpha, false);
 }

 private void drawWFImageImpl(WFImage srcImage, double x, double y, double w,
         double h, double clipMinx, double clipMiny, double clipMaxx,
         double clipMaxy, double alpha, boolean tiled) {
     // make sure the image clip is within the image dimension

     if (!tiled) {
         if (clipMinx < 0) {
             x -= clipMinx * ((w - x) / (clipMaxx - clipMinx));
             clipMinx = 0;
         }
         if (clipMaxx > srcImage.getWidth()) {
             w -= (clipMaxx - srcImage.getWidth()) * ((w - x)
                     / (clipMaxx - clipMinx));
             clipMaxx = srcImage.getWidth();
         }
         if (clipMiny < 0) {
             y -= clipMiny * ((h - y) / (clipMaxy - clipMiny));
             clipMiny = 0;
         }
         if (clipMaxy > srcImage.getHeight()) {
             h -= (clipMaxy - srcImage.getHeight()) * ((h - y)
                     / (clipMaxy - clipMiny));
             clipMaxy = srcImage.getHeight();
         }
     }

     // figure out if a rotation or re-sample is needed
     boolean slow = false;

     // first, see if the target is rotated
     if (target.getAngle() != 0.0)
         slow = true;
     // second, see if we need to resize the image (both directions)
     if (w - x != clipMaxx - clipMinx)
         slow = true;
     if (h - y != clipMaxy - clipMiny)
         slow = true;

     // third, the fast version can only copy from integer coordinates
     if (isFractional(x) || isFractional(y) || isFractional(w)
             || isFractional(h) || isFractional(clipMinx)
             || isFractional(clipMiny) || isFractional(clipMaxx)
             || isFractional(clipMaxy))
         slow = true;

     if (tiled)
         slow = true;

     // draw into every non-empty clip rectangle
     Rectangle clipItem = null;
     Enumeration e = clipRects.elements();
     while (e.hasMoreElements()) {
         clipItem = (Rectangle) e.nextElement();
         if (!clipItem.isEmpty()) {
             if (slow)
                 drawRotatedSpan(srcImage, x, y, w, h, clipMinx, clipMiny,
                         clipMaxx, clipMaxy, target.getAngle(), clipItem,
                         alpha);
             else
                 drawAxisAlignedSpan(srcImage, (int) x, (int) y, (int) w,
                         (int) h, (int) clipMinx, (int) clipMiny,
                         (int) clipMaxx, (int) clipMaxy, clipItem, alpha);
         }
     }
 }

 private boolean isFractional(double x) {
     return Math.floor(x) != x;
 }

 private void drawRotatedSpan(WFImage image, double x, double y, double w,
         double h, double clipMinx, double clipMiny, double clipMaxx,
         double clipMaxy, double angle, Rectangle clipRect, double alpha) {

     int[] in = image.getPixelsForDraw();
     int sw = image.getWidth();
     boolean compressed = image.getImageType() == WFImage.TYPE_INT_ARGB_PRE;
     boolean opaque = image.getImageType() == WFImage.TYPE_INT_RGB;

     double left = target.getIntBounds().x + this.offset.x + x;
     double top = target.getIntBounds().y + this.offset.y + y;

     Rectangle clip = new Rectangle(0, 0, this.image.getWidth(),
             this.image.getHeight());

     int mix = (int) (2.56 * scale * alpha / 100.0);
     if (mix <= 0)
         return; // not visible

     if (cornerX == null) {
         cornerX = new double[4];
         cornerY = new double[4];
     }
     // wrap limit of the source row: a 16.16 row coordinate when
     // anti-aliased, a pixel offset otherwise
     int h1 = antiAliasing ? in.length / sw << 16 : in.length;

     int[] out = this.image.getPixelsForDraw();
     double halfPixel = antiAliasing ? 0.25 : 0.5;

     // Corner order:
     //  0 --- 1
     //  |     |
     //  3 --- 2
     cornerX[3] = cornerX[0] = left;
     cornerX[1] = cornerX[2] = left + (w - x);
     cornerY[1] = cornerY[0] = top;
     cornerY[2] = cornerY[3] = top + (h - y);

     // To rotate, rotate all corners along the center of the image, then
     // find the top and bottom corners.
     boolean rightEdge = false, leftEdge = false;
     double minY = 1e20;
     double maxY = -1e20;

     double sin = Math.sin(-angle);
     double cos = Math.cos(-angle);

     int topLeft = -1, bottomRight = -1;
     for (int i = 0; i < 4; i++) {
         // rotate around the center
         double cx = left + (w - x) / 2.0;
         double cy = top + (h - y) / 2.0;
         cornerX[i] -= cx;
         cornerY[i] -= cy;
         double rx = cx + (cornerX[i] * cos - cornerY[i] * sin - halfPixel);
         double ry = cy + (cornerX[i] * sin + cornerY[i] * cos - halfPixel);
         cornerX[i] = rx;
         cornerY[i] = ry;

         if (rx >= clipRect.x)
             leftEdge = true;
         if (rx < clipRect.x + clipRect.width)
             rightEdge = true;
         // find top and bottom Y
         if (ry < minY) {
             minY = ry;
             topLeft = i;
         }
         if (ry > maxY) {
             maxY = ry;
             bottomRight = i;
         }
     }

     if (minY >= clipRect.y + clipRect.height)
         return;
     if (clipRect.y < 0)
         return;
     if (!leftEdge || !rightEdge)
         return; // outside of visible area

     // offset of the rotation center, in destination coordinates
     double offsetX = halfPixel - (left + (w - x) / 2.0);
     double offsetY = halfPixel - (top + (h - y) / 2.0);

     // source step per destination pixel, in 16.16 fixed point
     double dx = 65536.0 * (clipMaxx - clipMinx) / (w - x);
     double dy = 65536.0 * (clipMaxy - clipMiny) / (h - y);

     // inverse rotation matrix scaled to the source image
     int fsx = (int) (cos * dx);
     int fsy = (int) (sin * dx);
     int gsx = (int) (-sin * dy);
     int gsy = (int) (cos * dy);

     // source coordinates of the destination origin
     int fsx0 = (int) (65536.0 * ( (clipMinx + clipMaxx) / 2.0) + offsetX
             * fsx + offsetY * fsy);
     int fsy0 = (int) (65536.0 * ( (clipMiny + clipMaxy) / 2.0) + offsetX
             * gsx + offsetY * gsy);

     // anti-aliased columns are scanned in half pixels
     if (antiAliasing) {
         fsx /= 2;
         gsx /= 2;
     }

     double topQ = (int) minY;
     double bottomQ = 1 + (int) maxY;

     if (topQ < clipRect.y)
         topQ = clipRect.y;
     // offset of the first destination row
     int out1 = clip.width * (int) topQ;
     int clipRight = clipRect.x + clipRect.width;
     if (bottomQ > clipRect.y + clipRect.height)
         bottomQ = clipRect.y + clipRect.height;

     double halfHalfPixel = halfPixel / 2.0;
     final int halfStep = antiAliasing ? 2 : 1;

     while (topQ < bottomQ) {

         int index0 = 2000, index1 = 0, index0B = 2000, index1B = 0;

         double newLRatio = interpolateEdge(topLeft, bottomRight, topQ, true) * halfStep;
         double newRRatio = interpolateEdge(topLeft, bottomRight, topQ, false) * halfStep;

         if ( (newRRatio - newLRatio) > 0.0
                 && newLRatio < clipRight * halfStep
                 && newRRatio > clipRect.x * halfStep) {
             index0 = (newLRatio < clipRect.x * halfStep) ? clipRect.x * halfStep
                     : 1 + (int) newLRatio;
             index1 = 1 + (int) newRRatio;
             if (index0 - newLRatio < halfHalfPixel)
                 index0++;
             if (index1 - newRRatio > 1.0 - halfHalfPixel)
                 index1--;
         }
         int fsx2 = (int) (fsx0 + fsx * index0 + fsy * topQ);
         int fsy2 = (int) (fsy0 + gsx * index0 + gsy * topQ);

         if (!antiAliasing) {
             if (index1 > clipRight)
                 index1 = clipRight;
             int rr1 = index0 + out1;
             int rr2 = index1 + out1;
             int frac = (fsy2 & 0xFFFF) == 0 ? 0 : (fsy2 & 0xFFFF) - 65536;
             int fracDiff = gsx & 0xFFFF;
             int ia = (fsy2 >> 16) * sw;
             int iad = (gsx >> 16) * sw;
             rr1--;
             int mxi = sw << 16;
             while (++rr1 < rr2) {
                 if (fsx2 >= mxi || fsx2 < 0)
                     fsx2 = (fsx2 + mxi) % mxi;
                 if (ia >= h1 || ia < 0)
                     ia = (ia + h1) % h1;

                 int colorSource = compressed && mix < 256
                         ? scalePixel(in[(fsx2 >> 16) + ia], mix)
                         : in[(fsx2 >> 16) + ia];
                 if (opaque)
                     colorSource |= 0xFF000000;
                 int alpha3 = !compressed && mix < 256 ? (colorSource >>> 24) * mix >> 8
                         : colorSource >>> 24;

                 if (alpha3 < 255) {
                     if (alpha3 > 0)
                         out[rr1] = compressed ? scalePixel(out[rr1], 255 - alpha3) + colorSource
                                 : mixPixel(alpha3, colorSource, out[rr1]);
                 } else
                     out[rr1] = colorSource;
                 fsx2 += fsx;
                 ia += iad;
                 // carry the fractional part of the source row
                 if ((frac += fracDiff) > 0) {
                     frac -= 65536;
                     ia += mxi >> 16;
                 }
             }
             sw = mxi >> 16;
         } else { // Anti-aliased version: two sub-rows, columns in half pixels, averaged
             double halfRowY = topQ + 0.5;
             double newLRatio2 = interpolateEdge(topLeft, bottomRight, halfRowY, true) * halfStep;
             double newRRatio2 = interpolateEdge(topLeft, bottomRight, halfRowY, false) * halfStep;

             if ( (newRRatio2 - newLRatio2) > 0.0
                     && newLRatio2 < clipRight * halfStep
                     && newRRatio2 > clipRect.x * halfStep) {
                 index0B = (newLRatio2 < clipRect.x * halfStep) ? clipRect.x * halfStep
                         : 1 + (int) newLRatio2;
                 index1B = 1 + (int) newRRatio2;
                 if (index0B - newLRatio2 < halfHalfPixel)
                     index0B++;
                 if (index1B - newRRatio2 > 1.0 - halfHalfPixel)
                     index1B--;
             }

             int fsx3 = (int) (fsx0 + fsx * index0B + fsy * halfRowY);
             int fsy3 = (int) (fsy0 + gsx * index0B + gsy * halfRowY);
             int first = (index0 < index0B) ? index0 : index0B;
             int last = (index1 > index1B) ? index1 : index1B;
             int ii = first >> 1 << 1;
             if (last % 2 == 1)
                 last = 1 + (last >> 1) << 1;
             if (last > clipRight << 1)
                 last = clipRight << 1;

             int sum = 0;
             boolean firstHalf = true;
             topQ = halfRowY - 0.5;

             for (; ii < last; ii++) {
                 int dest = out[(ii >> 1) + out1];
                 int upper;
                 if (index0 <= ii && ii < index1) {
                     if (fsx2 >= (sw << 16) || fsx2 < 0)
                         fsx2 = (fsx2 + (sw << 16)) % (sw << 16);
                     if (fsy2 >= h1 || fsy2 < 0)
                         fsy2 = (fsy2 + h1) % h1;
                     int colorSource = compressed && mix < 256
                             ? scalePixel(in[(fsx2 >> 16) + (fsy2 >> 16) * sw], mix)
                             : in[(fsx2 >> 16) + (fsy2 >> 16) * sw];
                     if (opaque)
                         colorSource |= 0xFF000000;
                     int alpha3 = !compressed && mix < 256 ? (colorSource >>> 24) * mix >> 8
                             : colorSource >>> 24;
                     if (alpha3 == 0)
                         upper = dest;
                     else {
                         upper = colorSource;
                         if (alpha3 < 255)
                             upper = compressed ? scalePixel(dest, 255 - alpha3) + colorSource
                                     : mixPixel(alpha3, upper, dest);
                     }
                     fsx2 += fsx;
                     fsy2 += gsx;
                 } else
                     upper = dest;

                 if (index0B <= ii && ii < index1B) {
                     if (fsx3 >= (sw << 16) || fsx3 < 0)
                         fsx3 = (fsx3 + (sw << 16)) % (sw << 16);
                     if (fsy3 >= h1 || fsy3 < 0)
                         fsy3 = (fsy3 + h1) % h1;
                     int colorSource = compressed && mix < 256
                             ? scalePixel(in[(fsx3 >> 16) + (fsy3 >> 16) * sw], mix)
                             : in[(fsx3 >> 16) + (fsy3 >> 16) * sw];
                     if (opaque)
                         colorSource |= 0xFF000000;
                     int alpha3 = !compressed && mix < 256 ? (colorSource >>> 24) * mix >> 8
                             : colorSource >>> 24;
                     int lower;
                     if (alpha3 == 0)
                         lower = dest;
                     else {
                         lower = colorSource;
                         if (alpha3 < 255)
                             lower = compressed ? scalePixel(dest, 255 - alpha3) + colorSource
                                     : mixPixel(alpha3, lower, dest);
                     }
                     // quarter of the average of both sub-rows
                     sum += (((upper & 0xfefefeff) >>> 1) + ((lower & 0xfefefeff) >>> 1) & 0xfefefeff) >>> 1;
                     fsx3 += fsx;
                     fsy3 += gsx;
                 } else {
                     sum += (((upper & 0xfefefeff) >>> 1) + ((dest & 0xfefefeff) >>> 1) & 0xfefefeff) >>> 1;
                 }

                 // every second half column completes a destination pixel
                 if (firstHalf) {
                     firstHalf = false;
                 } else {
                     out[(ii >> 1) + out1] = sum;
                     sum = 0;
                     firstHalf = true;
                 }
             }
         }

         topQ += 1.0;
         out1 += clip.width;
     }
 }

 /**
  * Calculates the x coordinate where the horizontal scan line at y crosses
  * the left (where = true) or right edge of the rotated quad, walking from
  * the top corner ix1 towards the bottom corner ix2.
  */
 private double interpolateEdge(int ix1, int ix2, double y, boolean where) {

     if ( (y < cornerY[ix1]) || (y > cornerY[ix2]))
         return where ? 2000.0 : 0.0; // the scan line is either above or under
                      // the quad

     // find the edge to consider
     int ix0;
     do {
       ix0 = ix1;
       ix1 = (ix1 + (where ? 3 : 1)) % 4;
     } while (y > cornerY[ix1]);
     double x0 = cornerX[ix0];
     double y0 = cornerY[ix0];
     double x1 = cornerX[ix1];
     double y1 = cornerY[ix1];
     return x0 + (y - y0) / (y1 - y0) * (x1 - x0);
 }

 /** Retrieve pixels from source image, crop to intersection and blend to this */
 public void drawWFImage(WFImage srcImage, double x, double y) {
     // redirect the call to the complete version of this method
     drawWFImage(srcImage, x, y, x + srcImage.getWidth(),
             y + srcImage.getHeight(), 0.0, 0.0,
             srcImage.getWidth(), srcImage.getHeight(), 100.0);
 }

 /** Retrieve pixels from source image, crop to intersection and blend to this */
 public void drawWFImage(WFImage srcImage, double x, double y, double w,
         double h) {
     drawWFImage(srcImage, x, y, x + w, y + h, 0.0, 0.0, srcImage.getWidth(),
             srcImage.getHeight(), 100.0);
 }

 private void drawAxisAlignedSpan(WFImage image, int x1, int y1, int x2,
         int y2, int clipMinx, int clipMiny, int clipMaxx, int clipMaxy,
         Rectangle clipRect, double alpha) {
     int[] in = image.getPixelsForDraw();
     int sw = image.getWidth();

     int mix = (int) (2.56 * scale * alpha / 100.0);
     if (mix <= 0)
         return; // not visible

     int dstX = target.getIntBounds().x + this.offset.x + x1;
     int dstY = target.getIntBounds().y + this.offset.y + y1;

     Rectangle dest = new Rectangle(dstX, dstY, x2 - x1, y2 - y1);
     Rectangle clip = clipRect.intersection(dest);
     if (clip.isEmpty())
         return;

     int[] out = this.image.getPixelsForDraw();

     int sh = image.getHeight();

     for (int oy = clip.y; oy < clip.y+clip.height; oy++) {
         int ox = clip.x + oy * this.image.getWidth();
         int end = ox + clip.width;
         int ix = clipMinx + clip.x - dest.x
                 + (clipMiny + (oy - dest.y) * (clipMaxy - clipMiny)
                         / dest.height) % sh * sw;

         if (image.getImageType() == WFImage.TYPE_INT_RGB) {
             if (mix >= 0xFF)
                 while (ox < end)
                     out[ox++] = in[ix++] | 0xFF000000;
             else
                 while (ox < end) {
                     out[ox] = mixPixel(mix, in[ix++] | 0xFF000000, out[ox]);
                     ox++;
                 }
         }
         else if (image.getImageType() == WFImage.TYPE_INT_ARGB) {
             if (mix > 0xFF)
                 while (ox < end) {
                     int c = in[ix++];
                     // fully opaque pixels are copied, others blended
                     int alpha2 = c >>> 24;
                     if (alpha2 == 0xFF)
                         out[ox] = c;
                     else if (alpha2 > 0)
                         out[ox] = mixPixel(alpha2, c, out[ox]);
                     ox++;
                 }
             else
                 while (ox < end) {
                     int c = in[ix++];
                     int alpha2 = ( (c >>> 24) * mix) >> 8;
                     // blend pixel on image and go next item
                     if (alpha2 > 0)
                         out[ox] = mixPixel(alpha2, c, out[ox]);
                     ox++;
                 }
         } else {
             // premultiplied pixels allow the faster blend
             if (mix > 0xFF)
                 while (ox < end) {
                     int c = in[ix++];
                     // fully opaque pixels are copied, others blended
                     int alpha2 = c >>> 24;
                     if (alpha2 == 0xFF)
                         out[ox] = c;
                     else if (alpha2 > 0)
                         out[ox] = scalePixel(out[ox], 0xFF - alpha2) + c;
                     ox++;
                 }
             else
                 while (ox < end) {
                     int c = scalePixel(in[ix++], mix);
                     // blend pixel on image and go next item
                     if (c >>> 24 > 0) {
                         out[ox] = scalePixel(out[ox], 0xFF - (c >>> 24)) + c;
                     }
                     ox++;
                 }
         }
     }
 }
 
 static Class loadClass(String classname)
 {
	 try
	 {
 		return Class.forName(classname);
 	}
 	catch (ClassNotFoundException cnfe)
 	{
 		throw new NoClassDefFoundError(cnfe.getMessage());
 	}
 }
 
 private static String decodeString(String s)
 {
     char ac[] = s.toCharArray();
     int i = ac.length;
 
     for(int j = 0; j < i; j++)
     {
         char c = ac[j];
         byte byte0;
         switch(j % 5)
         {
         case 0:
             byte0 = 90;
             break;
 
         case 1:
             byte0 = 13;
             break;
 
         case 2:
             byte0 = 7;
             break;
 
         case 3:
             byte0 = 83;
             break;
 
         default:
             byte0 = 56;
             break;
         }
         ac[j] = (char)(c ^ byte0);
     }
 
     return new String(ac);
 }
 
 // Cached Class objects used when replaying commands by reflection.
 static Class imageClass;
 static Class stringClass;
 static Class objectClass;
 static Class graphicsClass;
}
