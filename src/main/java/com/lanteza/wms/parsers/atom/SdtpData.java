/*
 * Pairs a version with raw bytes for display. toString reads data.length, so data must be
 * non-null, and it strips newlines from the short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
    public int version = -1;
	public byte[] data = null;

    public SdtpData(int v, byte[] d)
    {
    	this.version = v;
    	this.data = d;
    }

	public String toString()
	{
    	return String.format(Base64.concat(98 + 104, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
