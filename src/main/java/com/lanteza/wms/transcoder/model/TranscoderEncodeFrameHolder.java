package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

// A frame waiting for an encoder: a decoded frame to encode, a packet to pass through, or an onMetadata packet.
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = 0;
	public boolean isSetDataFrame = false;

	/**
	 * The timecode comes from the packet's absolute timecode, so a null packet throws here.
	 */
	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.timecode = packet.getAbsTimecode();
	}

	/**
	 * The timecode is copied once, so later changes to the frame's timecode are not followed.
	 */
	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
		this.timecode = encoderNextFrame.timecode;
	}

	/**
	 * The only constructor with an explicit timecode; each constructor sets exactly one of the
	 * three payload fields.
	 */
	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
