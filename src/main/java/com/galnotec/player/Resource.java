package com.galnotec.player;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public class Resource implements Runnable {
	/** reference to the core */
	private Core core;
	/** the inputstream giving the data */
	private InputStream stream;
	/** the buffer containing the resource data */
	protected volatile byte[] data;
	/** the actual amount of bytes loaded */
	protected volatile int bytesLoaded;
	/** true if loading is finished */
	private volatile boolean finished=false;
	/** reference to the resourcemanagerinstance */
	private ResourceManager manager;
	/** vector containing open inputstreams */
	private Vector openStreams = new Vector();
	/** the name of the resource */
	private String name;
	/** maximum of allowed bytes to load */
	protected static int maxLength = Integer.MAX_VALUE;
	
	protected Resource(Core core, InputStream stream, ResourceManager manager, String name){
		this.core = core;
		this.stream = stream;
		this.manager = manager;
		this.name = name;
		data = new byte[2048];
	}
	
	public boolean isFinishedLoading(){
		return finished;
	}
	
	protected void releaseStream(InputStream stream){
		openStreams.removeElement(stream);
		if (openStreams.size() == 0) manager.loadingResources.removeElement(this);
	}
	
	public InputStream getInputStream(int readAhead){
		if (finished) return new ByteArrayInputStream(data);
		ResourceInputStream rstream = new ResourceInputStream(this);
		rstream.readAhead = readAhead;
		openStreams.addElement(rstream);
		return rstream;
	}
	
	public InputStream getInputStream(){
		return getInputStream(0);
	}	
	
	public Image getImage(){
		return manager.getImage(name);
	}
	
	public WFImage getWFImage(){
		return manager.getWFImage(name);
	}
	
	protected void load(){
		int avail = 0;
		try {
			while ((avail = stream.read(data,bytesLoaded, 2048)) != -1){
					if (core.destroyed) return;
					if (bytesLoaded > maxLength) return;
					while (!manager.loadingResources.contains(this) && manager.loadingResources.size() > 0) core.sleep(100);
					if (bytesLoaded + avail + 2048 > data.length) {
						byte [] newbuf = new byte[data.length * 2];
						System.arraycopy(data,0,newbuf,0,data.length);
						data = newbuf;
					}
					bytesLoaded += avail;
			}
		} catch (Exception e){
			// a failed read ends the resource with the bytes that arrived
			e.printStackTrace();
		}
		byte[] trimmed = new byte[bytesLoaded];
		System.arraycopy(data,0,trimmed,0,bytesLoaded);
		data = trimmed;
		finished = true;
		manager.loadingResources.removeElement(this);
		openStreams.removeAllElements();
	}
	
	/** Loads a resource opened by URL and closes its connection. */
	public void run(){
		load();
		try {stream.close();} catch (Exception e){}
	}
	
}
