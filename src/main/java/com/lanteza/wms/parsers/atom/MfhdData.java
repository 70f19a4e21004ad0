/*
 * Holds a sequence number and formats it for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = 0;

    public MfhdData(int s)
    {
    	this.sequence = s;
    }

	public String toString()
	{
    	return String.format(Base64.concat(39 * 3, ""), sequence);
	}
}
