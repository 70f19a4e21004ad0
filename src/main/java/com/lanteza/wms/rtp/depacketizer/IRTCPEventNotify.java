package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

/**
 * Listener added to an RTCPHandler; it is built by class name, so implementations need a public
 * no-arg constructor.
 */
public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdes);
}
