package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.List;

// parameter sets taken from an HEVC decoder configuration record
public class H265CodecConfigParts
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	/**
	 * Only the first VPS and SPS are kept and later ones are dropped, while every PPS is appended
	 * in order.
	 */
	public void addVPS(byte[] nal)
	{
		if (vps == null)
			vps = nal;
	}

	public void addSPS(byte[] nal)
	{
		if (sps == null)
			sps = nal;
	}

	public void addPPS(byte[] nal)
	{
		if (ppss == null)
			ppss = new ArrayList<byte[]>();
		ppss.add(nal);
	}
}
