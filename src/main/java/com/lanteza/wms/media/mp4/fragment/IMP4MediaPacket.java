package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

// one media sample written into an MP4 fragment
public interface IMP4MediaPacket
{
	public int getType();

	public long getTimecode();

	/**
	 * Composition time offset added to getTimecode.
	 */
	public int getCTTS();

	public int getFrameType();

	public int getSize();

	public PacketFragmentList getFragmentList();
}
