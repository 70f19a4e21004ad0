/*
 * Keeps flags, four int fields and a byte payload. toString prints the four int fields and a short
 * dump of the payload, but not flags.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	public byte[] data = null;
	/**
	 * Private with no accessor, so only this class reads it.
	 */
	private int flags = 0;
	private int firstField = 0;
	private int secondField = 0;
	private int thirdField = 0;
	private int fourthField = 0;

    public UUIDPlayReadyData(int flags, int firstField, int secondField, int thirdField, int fourthField, byte[] data)
	{
    	this.flags = flags;
    	this.firstField = firstField;
    	this.secondField = secondField;
    	this.thirdField = thirdField;
    	this.fourthField = fourthField;
    	this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.concat(902 / 216, ""), firstField, secondField, thirdField, fourthField, DebugUtils.formatBytesShort(data));
	}

}
