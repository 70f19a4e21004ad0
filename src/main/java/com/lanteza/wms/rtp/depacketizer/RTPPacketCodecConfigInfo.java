package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * Codec configuration NAL units found in a stream: sequence and picture parameter sets (and video parameter set for H.265).
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	/**
	 * One array per picture parameter set; all three fields start null.
	 */
	public List<byte[]> ppss = null;
}
