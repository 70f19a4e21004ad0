/*
 * Holds a version, flags, an optional data offset and first-sample flags (-1 when absent), plus a
 * list of per-sample records, and formats them for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
    public int version = -1;
    public int flags = 0;
    public int dataOffset = -1;
    public int firstSampleFlags = -1;

	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

    public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
    {
    	this.version = version;
    	this.flags = flags;
    	this.dataOffset = dataOffset;
    	this.firstSampleFlags = firstSampleFlags;
    	// Copies the given elements into this object's own list, so later changes to the caller's
    	// list are not seen here.
    	this.records.addAll(records);
    }

    public String toString()
    {
    	int len = records.size();

    	// The header shows the record count; for example, three records give a count of 3,
    	// followed by three record strings, each ending with the same separator.
    	String out = String.format(Base64.concat(79 + 89, ""), 
    			version, flags, len,
    			dataOffset == -1 ? "" : Base64.concat(698 / 101, "") +dataOffset+" ", 
    			firstSampleFlags == -1 ? "" : String.format(Base64.concat(1239 / 182, ""), firstSampleFlags)
    	);
    	for(int i = 0; i < len; i++)
    	{
    		out += records.get(i).toString()+Base64.concat(63 - 1, "");
    	}
    	return out;
    }
}
