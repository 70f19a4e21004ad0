package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// turns one data track sample into AMF data packet bytes
public interface IQTDataDataToAMF
{
	/**
	 * The sample occupies size bytes of dataBuffer from offset; the reader's own implementation
	 * returns null for non-text tracks.
	 */
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] dataBuffer, int offset, int size);
}
