/*
 * Groups a type code, a codec code and an IMediaCodecInfo, which may be null, and passes all
 * three, in that order, to a format for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
    public IMediaCodecInfo codecInfo = null;

    public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
    {
    	this.type = type;
    	this.codec = codec;
    	this.codecInfo = codecInfo;
    }

	public String toString()
	{
    	return String.format(Base64.concat(472 / 150, ""), type, codec, codecInfo);
	}
}
