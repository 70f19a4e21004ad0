/*
 * Wraps raw metadata bytes; toString reports a length of 0 when data is null and appends a short
 * byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;

    public UUIDMetadataData(byte[] data)
    {
    	this.data = data;
    }

    public String toString()
    {
    	return String.format(Base64.concat(321 / 101, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
    }
}
