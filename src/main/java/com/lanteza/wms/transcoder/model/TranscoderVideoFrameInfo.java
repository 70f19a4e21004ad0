package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

// What a decoded source frame carries on to its encoded copies: SEI NAL units and packet extra data.
public class TranscoderVideoFrameInfo
{
	/**
	 * The decoded frame this info belongs to. It has no getter here.
	 */
	private TranscoderDecodedFrame decodedFrame = null;
	/**
	 * Null unless set. The decoder creates this object only when a frame has SEI units or extra
	 * data, so at least one of them is set.
	 */
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public void setExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		this.extraData = extraData;
	}
}
