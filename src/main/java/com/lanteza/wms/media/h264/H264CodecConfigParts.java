package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

// parameter sets taken from an AVC decoder configuration record
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	// AVCProfileIndication, profile_compatibility, AVCLevelIndication
	public byte[] profileLevel = null;
	public int nalUnitLen = 4;

	// profile-level-id for SDP: six hex digits
	public String getProfileLevelIdStr()
	{
		byte[] pl = profileLevel;
		if (pl == null && sps != null && sps.length >= 4)
			pl = new byte[] { sps[1], sps[2], sps[3] };
		if (pl == null)
			return null;
		return String.format("%02x%02x%02x", pl[0] & 0xff, pl[1] & 0xff, pl[2] & 0xff);
	}

	// sprop-parameter-sets for SDP: base64 parameter sets separated by commas
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuilder sb = new StringBuilder(java.util.Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
			sb.append(',').append(java.util.Base64.getEncoder().encodeToString(pps));
		return sb.toString();
	}
}
