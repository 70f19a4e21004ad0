package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	/**
	 * Both shown implementations return -1 until RTCP time sync is ready.
	 */
	public long getAdjTimecode(RTPTrack track);
}
