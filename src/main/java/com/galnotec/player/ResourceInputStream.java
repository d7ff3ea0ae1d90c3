/*
 * An InputStream over a Resource that may still be loading. read blocks by polling every 15 ms
 * until the next byte has arrived, and it returns -1 only once loading has finished.
 */
package com.galnotec.player;

import java.io.IOException;
import java.io.InputStream;

public class ResourceInputStream extends InputStream {
	/** reference to the resource */
	private Resource resource;
	/** current position */
	private int position=0;
	/** amount of bytes which should be buffered ahead while reading */
	protected int readAhead;
	/** if the stream is buffering */
	private boolean buffering;
	
	protected ResourceInputStream(Resource resource){
		this.resource = resource;
	}
	
	public int available(){
		// This counts only bytes already loaded past the read position.
		return resource.bytesLoaded-position;
	}
	
	public boolean isBuffering(){
		return buffering;
	}	
	
	public void close(){
		// Unregistering lets the resource drop out of the manager's priority list once its last
		// stream closes.
		try {resource.releaseStream(this);} catch (Exception e){}
	}
	
	public int read() throws IOException {
		if (position < resource.data.length || ! resource.isFinishedLoading()) {
			while (position > (resource.bytesLoaded) - 1) {
				if (resource.isFinishedLoading()) return -1;
				try {Thread.sleep(15);} catch (InterruptedException e) {}
				// Before returning a byte, the loop waits until at least readAhead bytes are
				// loaded ahead, and buffering is true meanwhile.
				while (available() < readAhead && !resource.isFinishedLoading()) {
					buffering = true;
					try {Thread.sleep(15);} catch (InterruptedException e) {}				
				}
				buffering = false;
			}
		} else {
			return -1;
		}
		return resource.data[position++] & 0xFF;
	}
}
