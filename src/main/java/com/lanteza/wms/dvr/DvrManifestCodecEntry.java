/*
 * A manifest entry that records the audio and video codec information in effect from a start time.
 * Its type is fixed at 999 and its stop equals its start. serialize writes each codec as a
 * length-prefixed block, video before audio, with 0 for a missing codec; this is the order the
 * factory's 999 branch reads. The text form carries both codecs as Base64 strings.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	/** The log class */
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long start, long packetStartTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the type value the factory dispatches on for codec entries. Passing start as the
		// stop makes getDuration always 0.
		super(999, index, start, start, packetStartTime, utcStartTime);
		
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dout)
	{
		try
		{
			dout.writeByte(SERIALIZE_CURRENT_VERSION);
			dout.writeInt(type);
			dout.writeInt(index);
			dout.writeLong(dvrStart);
			// No stop time is written here; the reader rebuilds it from start.
			dout.writeLong(packetTime);
			dout.writeLong(utcTime);

			if (videoCodec == null)
			{
				dout.writeInt(0);				
			}
			else
			{
				// The codec fills a buffer sized by its own getSerializeSize, and that size
				// becomes the length prefix.
				int buffSize = videoCodec.getSerializeSize();
				byte[] buff = new byte[buffSize];
				
				videoCodec.serialize(buff,0);
				dout.writeInt(buff.length);
				dout.write(buff);
			}

			if (audioCodec == null)
			{
				dout.writeInt(0);				
			}
			else
			{
				int buffSize = audioCodec.getSerializeSize();
				byte[] buff = new byte[buffSize];
				
				audioCodec.serialize(buff,0);
				dout.writeInt(buff.length);
				dout.write(buff);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 1 + 109), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// A missing codec, or one that serializes to no bytes, becomes an empty string through
		// encodeBytes. In the text, audio comes before video, the reverse of the binary order.
		String encodedAudioCodecStr = encodeBytes(audioCodec==null?null:audioCodec.serialize());
		String encodedVideoCodecStr = encodeBytes(videoCodec==null?null:videoCodec.serialize());

		String dataRepString = String.format(JSON.insert("", 40/40), 
					JSON.insert("", -61 - -28), 
					encodedAudioCodecStr, 
					Base64.concat(903 / 215, ""), 
					encodedVideoCodecStr);
		
		String retString =  getCommonInitialTextRepString() + dataRepString + Base64.concat(45 * 55, "");
		
		return retString;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 49 - 18), JSON.insert("", -20 - 54), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}

}
