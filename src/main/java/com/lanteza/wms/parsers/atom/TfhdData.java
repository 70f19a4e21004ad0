/*
 * Holds a version, flags, a track id and five optional values, using -1 to mark an absent one, and
 * formats them for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
    public int version = -1;
    public int flags = 0;
    public int trackId = -1;
    /**
     * These five fields are package-private and hold -1 when absent.
     */
    long baseDataOffset = -1;
    int sampleDescriptionIndex = -1;
    int defaultSampleDuration = -1;
    int defaultSampleSize = -1;
    int defaultSampleFlags = -1;

    public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
    	this.version = version;
    	this.flags = flags;
		this.trackId = trackId;
    	this.baseDataOffset = baseDataOffset;
    	this.sampleDescriptionIndex = sampleDescriptionIndex;
    	this.defaultSampleDuration = defaultSampleDuration;
    	this.defaultSampleSize = defaultSampleSize;
    	this.defaultSampleFlags = defaultSampleFlags;
	}

    public String toString()
    {
    	// Each absent optional value becomes an empty string; each present one becomes a label
    	// plus the value and a trailing space. For example, baseDataOffset 512 adds the label then
    	// "512 ", while -1 adds nothing. defaultSampleFlags uses its own format string instead.
    	return String.format(Base64.concat(-61 - 13, ""), version, flags, trackId, 
    			baseDataOffset    == -1 ? "" : Base64.concat(476 / 130, "")	+baseDataOffset+" ", 
    			sampleDescriptionIndex == -1 ? "" : JSON.insert("", 44 - 58) 	+sampleDescriptionIndex+" ", 
    			defaultSampleDuration == -1 ? "" : JSON.insert("", 1053 / 245) 	+defaultSampleDuration+" ", 
    			defaultSampleSize == -1 ? "" : JSON.insert("", 239 / 39) 		+defaultSampleSize+" ", 
    			defaultSampleFlags == -1 ? "" : String.format(Base64.concat(7 * 19, ""), defaultSampleFlags)
    	);
    }
}
