/*
 * Links a port on one wob to a port on another, registering itself in both ports' wire lists, and
 * optionally carries a constant value wob. It can be built directly or read from a serialized
 * stream.
 */
package com.galnotec.player;

import java.io.DataInputStream;

import wobs.bool.player.BoolWob;
import wobs.color.player.ColorWob;
import wobs.number.player.NumberWob;
import wobs.number2d.player.Number2DWob;
import wobs.text.player.TextWob;

public class Wire{
	protected WobPort from,to;
	protected Wob value=null;
	protected Wire(){
		
	}
	public Wire(Wob fromWob, int fromPort, Wob toWob, int toPort, Wob value){
		connect(fromWob, fromPort, toWob, toPort, value);
	}
	
	/**
	 * Removes this wire from both ports' lists; from and to must be set, so a wire whose stream
	 * read failed cannot be disconnected.
	 */
	public void disconnect(){
		from.removeWire(this);
		to.removeWire(this);
	}
	
	/**
	 * Reads a short for the from port, a short index into localWobs, a short for the to port, then
	 * a flag and optionally a type byte and value: 0 double, 1 boolean, 2 UTF text, 3 int color,
	 * any other byte two doubles. On an exception the trace is printed and the wire stays
	 * unconnected.
	 */
	protected Wire(DataInputStream dis, Wob wob, Wob[] localWobs){
		try{
			short fromPort=dis.readShort();
			Wob toWob=localWobs[dis.readShort()];
			short toPort=dis.readShort();
			boolean hasValue=dis.readBoolean();
			Wob value=null;
			if(hasValue){
				byte vtype=dis.readByte();
				if(vtype==0)
					value=new NumberWob(dis.readDouble());
				else if(vtype==1)
					value=new BoolWob(dis.readBoolean());
				else if(vtype==3)
					value=new ColorWob(dis.readInt());
				else if(vtype==2)
					value=new TextWob(dis.readUTF());
				else
					value=new Number2DWob(dis.readDouble(), dis.readDouble());
			}
			connect(wob, fromPort, toWob, toPort, value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void connect(Wob fromWob, int fromPort, Wob toWob, int toPort, Wob value){
		from=fromWob.getPort(fromPort,true);
		to=toWob.getPort(toPort,false);
		this.value=value;
		from.wires.addElement(this);
		to.wires.addElement(this);
	}
	
	/**
	 * The copy shares ports and value but is not added to either port's wire list.
	 */
	protected Object clone(){
		Wire result=new Wire();
		result.from=from;result.to=to;result.value=value;
		return result;
	}
}
