/*
 * Shared output step for video depacketizers. sendPacket writes an assembled frame to the track
 * only once RTCP time sync is ready for its timestamp, converting that timestamp with the track
 * timescale. For codecs 7, 12 and 8, a frame is written only after a codec config is known. For
 * codec 7, the config can be built from the frame's own parameter sets, and it is written ahead of
 * the first frame. Subclasses supply the config through isCodecConfig and getCodecConfig, which
 * default to none.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
    /**
     * Cleared after the first written frame; the codec config write is attempted only at that
     * point.
     */
    protected boolean isFirstPacket = true;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
        super.init(rtpContext, rtpDePacketizerItem);            
    }
    
    protected boolean isCodecConfig(RTPTrack track)
    {
        return(false);
    }

    protected byte[] getCodecConfig(RTPTrack track)
    {
        return(null);
    }

    @SuppressWarnings("unused")
	protected void sendPacket(RTPTrack track, RTPPacket currentPacket, boolean dataOnly)
    {
        try
        {
            int scale = track.getTimescale();
            boolean isCodecConfig = isCodecConfig(track);

            // Readiness is judged for this frame's own timecode; until RTCP provides sync, frames
            // are discarded and the missing-RTCP warning check runs.
            boolean isReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());

            // Build the H.264 codec config from the packet if none is known yet
            if (currentPacket.getCodec() == 7 && !isCodecConfig)
            {
                RTPPacketCodecConfigInfo codecConfigInfo = currentPacket.getH264CodecConfigInfo(track);
                if (codecConfigInfo != null)
                {
                    byte[] profileLevelId = track.getProfileLevelIdBytes();
                    byte[] codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId);
                    track.setCodecConfig(codecConfig);
                    isCodecConfig = true;
                }
            }

            if (!isReady)
            {
                if (!isReady)
                {
                    checkRTCPMissingWarning();
                }
            }

            if (!isReady)
                return;

            // Codecs 7, 12 and 8 need a known codec config before frames are written; any other
            // codec is written as soon as sync is ready.
            boolean metaDataCodec = currentPacket.getCodec() != 7 && currentPacket.getCodec() != 12 && currentPacket.getCodec() != 8;
            if (metaDataCodec || isCodecConfig)
            {
                // Maps the frame's RTP timestamp to a stream timecode using the track's timescale.
                long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), scale);

                if (isFirstPacket)
                {
                    byte[] codecConfig = null;

                    switch (currentPacket.getCodec())
                    {
                        case 7:
                        case 12:
                            codecConfig = getCodecConfig(track);
                            if (debugLog)
                                WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.insert("", 12 + 71) + (codecConfig == null ? Base64.concat(11 * 53, "") : DebugUtils.formatBytes(codecConfig)));
                            if (codecConfig != null)
                                RTPUtils.writeCodecConfig(track, timecode, codecConfig);

                            break;

                        case 8:
                            // Codec 8 uses the writeCodecConfig form that also takes the codec id.
                            codecConfig = getCodecConfig(track);
                            if (debugLog)
                                WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.insert("", 60 - -7) + (codecConfig == null ? Base64.concat(-56 - -43, "") : DebugUtils.formatBytes(codecConfig)));
                            if (codecConfig != null)
                                RTPUtils.writeCodecConfig(track, timecode, codecConfig, currentPacket.getCodec());
                            break;
                    }

                    // Cleared even when no config was found, so later frames never retry the
                    // config write.
                    isFirstPacket = false;
                }

                if (debugLog)
                {
                    currentPacket.setDebugLog(true);
                }

                currentPacket.write(track, timecode, dataOnly);
            }
            
            return;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.insert("", 59 * 13), e);
            return;
        }
    }
}
