/*
 * Collects the data bytes that follow one XDS command code; toString shows the command's name from
 * CEA608XDSUtils beside the byte list.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{
	/**
	 * Package-visible and returned directly by getBytes, so callers share this list and can change
	 * it.
	 */
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;
	
	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte b)
	{
		this.bytes.add(b);
	}
	
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}

	public String getBytesAsString()
	{
		String str = "";
		for(byte b:bytes)
			str += (char)b;
		return str;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.concat(-56 - -43, ""), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}
	
	public short getCommand()
	{
		return this.command;
	}

}
