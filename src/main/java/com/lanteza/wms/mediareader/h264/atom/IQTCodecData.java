package com.lanteza.wms.mediareader.h264.atom;

// codec specific bytes of one sample description (avcC, hvcC, esds)
public interface IQTCodecData
{
	/**
	 * All implementations shown return null until their bytes are set.
	 */
	public byte[] getCodecSpecificBytes();
}
