/*
 * Base for audio depacketizers that adds sendPacket, a helper that converts a packet's RTP
 * timecode to milliseconds through the shared RTCP handler. It then writes the packet with the
 * caller's syncReady flag.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase 
{
	@Override
	public void init(RTPContext rtpContextAdapter, RTPDePacketizerItem viewItem)
	{
		super.init(rtpContextAdapter, viewItem);
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean syncReady)
	{
		try
		{
			int timescale = track.getTimescale();
			// The conversion runs even when syncReady is false; write receives that flag, and any
			// failure is logged rather than thrown.
			long ts = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if (debugLog)
				packet.setDebugLog(true);
			
			packet.write(track, ts, syncReady);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.concat(1564 / 237, ""), e);
		}		
	}
}
