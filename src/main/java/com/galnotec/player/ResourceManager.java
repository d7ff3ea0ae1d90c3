/*
 * Owns every Resource by name and its loading. The constructor unpacks ZIP archives held in byte
 * arrays. getResource opens missing names by URL on their own thread, while the run loop loads
 * queued names one at a time. Decoded images are shared through reference counts, and callers get
 * new WFImage objects built from the stored one. Resources in loadingResources get priority,
 * because Resource.load waits while others are listed and its own resource is not.
 */
package com.galnotec.player;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceManager extends Thread {
	/** all the resources loaded */
	private Hashtable resources = new Hashtable();
	/** reference to the Core */
	private Core core;
	/** vector with the resources which needs to be loaded */
	private Vector loadQueue = new  Vector();
	/** all loading resources */
	protected Vector loadingResources = new Vector();
	/** resources which failed to load */
	private Vector failedNames = new Vector();
	/** all images that are stored in the resourcemanager */
	private Hashtable images = new Hashtable();
	/** reference count for every image */
	private Hashtable refCounts = new Hashtable();
	/** aliases used for finding files by their name without the numeric version prefix */
	private Hashtable aliases = new Hashtable();
	
	protected ResourceManager(Core core, Vector allResources) {
		this.core = core;
		byte[] data;
		for (Enumeration e = allResources.elements(); e.hasMoreElements(); ) {
			data = (byte[]) e.nextElement();
			// The conversion works in place on the caller's arrays.
			if (data[0] != 80) for (int i=0; i<data.length; i++) data[i] = (byte) (data[i] ^ 0xAA);
			try {
				ZipInputStream stream = new ZipInputStream(new ByteArrayInputStream(data));
				ZipEntry entry = null;
				while ((entry = stream.getNextEntry())!=null){
					String entryName = entry.getName();
					// Every entry reads from the same ZipInputStream, so load runs to the entry's
					// end here, on this thread, before getNextEntry moves on.
					Resource res = new Resource(core,stream,this,entryName);
					String altName = stripVersionSuffix(entryName);
					// An alias maps, for example, "gfx/bg.png" to the stored "gfx/12-bg.png".
					if (!altName.equals(entryName)) aliases.put(altName, entryName);
					resources.put(entryName,res);
					res.load();
				}
				stream.close(); 
			} catch (Exception f){
				f.printStackTrace();
			}
		}
	}
	
	protected void flushStaleImages() {
		for (Enumeration e = images.elements(); e.hasMoreElements(); ) {
			WFImage image = (WFImage) e.nextElement();
			// Only images last used exactly two frames ago are flushed. At frame 100 that means
			// lastFrame 98, and older images are skipped.
			if (image.lastFrame != core.getFrameNumber() - 2) continue;
			image.flush();
		}
	}
	
	public void printMemoryUsageInfo(PrintStream out) {
		reportMemoryUsage(out);
	}
	
	public int getMemoryUsage() {
		return reportMemoryUsage(null);
	}
	
	/**
	 * With a null stream this only totals sizes. Unfinished resources and images reporting zero
	 * usage are left out of the total.
	 */
	private int reportMemoryUsage(PrintStream out) {
		int sum = 0; 
		// Collect sizes of the loaded resources
		Hashtable sizes = new Hashtable();
		for (Enumeration keys = resources.keys();keys.hasMoreElements();) {
			String key = (String) keys.nextElement(); Resource res = (Resource) resources.get(key);
			if (!res.isFinishedLoading()) continue;
			int size = res.data.length;
			sum += size; sizes.put(key, new Integer(size));
		}
		int imgSum = 0;
		Hashtable imageSizes = new Hashtable();
		for (Enumeration keys = images.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			WFImage image = (WFImage) images.get(key);
			if (image.getMemoryUsage() > 0) {
				imgSum += image.getMemoryUsage();
				imageSizes.put(key, new Integer(image.getMemoryUsage()));
			}
		}
		if (out != null) {
			out.println(decodeString(""));
			PlayerTools.printSortedSizes(sizes, 0, out);
			out.println(PlayerTools.cutDecimals(sum / 1024.0, 2) + decodeString(""));
			out.println();
			out.println(decodeString(""));
			PlayerTools.printSortedSizes(imageSizes, 0, out);
			out.println(PlayerTools.cutDecimals(imgSum / 1024.0, 2) + decodeString(""));
		}
		return sum + imgSum;
	}
	
	protected static String stripVersionSuffix(String name) {
		// Only a leading all-digit part of the file name, ended by the first '-', is removed; the
		// directory part is kept. "a/bg-1.png" stays unchanged because "bg" is not a number, and
		// "a/-x" stays unchanged because an empty part fails to parse.
		String filename = new java.io.File(name).getName();
		String filepath = name.substring(0, name.length() - filename.length());
		int nextpos = filename.indexOf('-');
		if (nextpos != -1) {
			String version = filename.substring(0, nextpos);
			try {
				Long.parseLong(version);
				return filepath + filename.substring(nextpos+1, filename.length());
			} catch (Exception e) {
				return name;
			}
		}
		return name;
	}
	
	public void addToLoadingQueue(String name){
		// Names are inserted at the front while run takes from the end, so the queue loads
		// first-in, first-out.
		loadQueue.insertElementAt(name,0);
		String altName = stripVersionSuffix(name);
		if (!altName.equals(name)) aliases.put(altName, name);
	}
	
	public Resource getResource(String name){
		if (aliases.get(name) != null) {
			name = (String) aliases.get(name);
		}
		Resource res = (Resource) resources.get(name);
		if (res == null) {
			// A new name is opened and loaded on its own thread, so the caller gets a Resource
			// that may still be filling.
			res = openResource(name);
			if (res == null) return null;
			(new Thread(res)).start();
		}
		// Listing the resource makes other loads wait for it.
		if (!res.isFinishedLoading() && !loadingResources.contains(res)) loadingResources.addElement(res);
		return res;
	}
	
	public Image getImage(String name) {
		WFImage image = getWFImage(name);
		if (image == null) return null;
		// Each call raises the image's reference count through getWFImage, and nothing here
		// releases it.
		int[] pixels = image.getPixelsForDraw();
		DirectColorModel colorModel = null;
		if (image.getImageType() == WFImage.TYPE_INT_RGB) {
			// RGB images use a 24-bit model with no alpha, while the other type adds an alpha
			// mask.
			colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
		} else {
			colorModel = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000); 
		}
		MemoryImageSource imgSource = 
			new MemoryImageSource(image.getWidth(), image.getHeight(), colorModel, pixels, 0, image.getWidth());
		return Toolkit.getDefaultToolkit().createImage(imgSource);
	}
	
	public WFImage getWFImage(String name) {
		WFImage wfImage = (WFImage) images.get(name);
		if (wfImage != null) {
			Integer refCount = (Integer) refCounts.get(name);
			refCounts.put(name, new Integer(refCount.intValue() + 1));
			return new WFImage(wfImage);
		} else if (getResource(name) != null) {
			// On a first request the master image is stored with count 1.
			wfImage = new WFImage(core, name);
			refCounts.put(name, new Integer(1));
			images.put(name, wfImage);
			return new WFImage(wfImage);
		}
		return null;
	}
	
	protected void releaseImage(String name) {
		// A name that was never handed out has no count, so unboxing it throws
		// NullPointerException. The master is flushed only when the count reaches exactly zero,
		// and its entry stays in the table.
		int refCount = ((Integer) refCounts.get(name)).intValue();
		refCount--;
		if (refCount == 0) ((WFImage) images.get(name)).flush();
		refCounts.put(name, new Integer(refCount));
	}
	
	private synchronized Resource openResource(String name){
		try {
			URLConnection con = null;
			// Names with this marker lose their first four characters and resolve against the
			// resource folder, or against a display parameter when one is set, with caching off.
			if (name.startsWith(decodeString(""))){
				name = name.substring(4);
				URL resourceURL = core.getResourceFolderURL();
				String resourcePathOverride = core.getDisplay().getParameter(decodeString(""));
				if (resourcePathOverride != null) resourceURL = new URL(resourcePathOverride);
				con = new URL(resourceURL,name).openConnection();
				con.setUseCaches(false);
			} else if (name.indexOf(decodeString("")) != -1){
				// Names containing this marker resolve against the applet code base with a prefix
				// added.
				con = new URL(((Applet)core.getDisplay().getAwtContainer()).getCodeBase(),decodeString("") + name).openConnection();			
			} else con = new URL(core.getResourceFolderURL(),name).openConnection();
			Resource res = new Resource(core,new BufferedInputStream(con.getInputStream()),this,name);	
			// The resource is stored before any bytes load, so later lookups share it.
			resources.put(name,res);
			return res;
		} catch (Exception e) {
			// Each failing name is logged once.
			if (! failedNames.contains(name)){
				failedNames.addElement(name);
				System.out.println(name + decodeString(""));
			}
			return null;
		}
	}
	
	public void run(){
		while (!core.destroyed){
			// The queue is polled every 70 ms.
			core.sleep(70);
			if (loadQueue.size() > 0){
				String name = loadQueue.lastElement().toString();
				loadQueue.removeElementAt(loadQueue.size()-1);
				if (resources.get(name) == null ) {
					Resource res = openResource(name);
					if (res == null) continue;
					// The resource loads on this thread, so queued names load one after another.
					res.run();
				}
			}
		}
	}
  
	private static String decodeString(String str) {
		char[] data = str.toCharArray();
		for (int pos=0, length=data.length; pos<length; pos++) {
				// The key repeats every five positions, and XOR makes the transform its own
				// inverse.
				data[pos] = (char) (data[pos] ^ (char) (pos%5==0 ? 48 : pos%5==1 ? 40 : pos%5==2 ? 23 : pos%5==3 ? '\u001F' : 52));
		}
		return new String(data);
	}
}
