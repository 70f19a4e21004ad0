package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

// Common encryption auxiliary data of one sample: its IV and clear/encrypted sub-sample sizes
public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	// bytes this entry takes in the aux info: IV, then a 2 byte count and 6 bytes per sub-sample
	public int getSize()
	{
		int size = this.iv == null ? 0 : this.iv.length;
		// The count field is counted only when there are sub-samples. For example, an 8 byte IV
		// with 2 sub-samples gives 8 + 2 + 12 = 22.
		if (!this.subSamples.isEmpty())
			size += 2 + 6 * this.subSamples.size();
		return size;
	}
}
