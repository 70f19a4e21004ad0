/*
 * A live media stream that hands nearly all publish-side work to one LiveReceiver. init configures
 * the receiver from the stream's properties, using defaults of 8000 and 200 when a property is
 * absent, and makes it the metadata provider. The add and missing methods read the stream's
 * per-type size and timecode fields under lock, then call the receiver outside the lock. Timecode
 * queries, codec config storage, packetizer lookup, publish codec ids and extra data pass straight
 * through. shutdown and close stop the receiver before the superclass.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * One receiver per stream, created with the object and bound to this stream in init.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	@Override
	public void init(MediaStreamMap streams, int id, WMSProperties connectionProps)
	{
		// The superclass initializes first; the property reads below go through getProperties
		// afterward.
		super.init(streams, id, connectionProps);
		
		liveReceiver.init(this);
		
		// Falls back to 8000 when the property is not set.
		int maximumLiveLatency = getProperties().getPropertyInt(JSON.insert("",51-34),8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		// Falls back to 200 when the property is not set; the value is given to the receiver as
		// its packets-per-second maximum.
		int maxPps = getProperties().getPropertyInt(Base64.concat(121-38, ""),200); 

		liveReceiver.setMaximumPacketsPerSecond(maxPps);
		// The receiver's src is the stream id passed to init.
		liveReceiver.setSrc(id);
		
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing()
	{
		
	}

	public void stopPublishing()
	{
		
	}

	/**
	 * Only videoSize is read under the stream lock. The receiver call runs unlocked, so it works
	 * from a snapshot that may already be stale.
	 */
	public int getVideoMissing()
	{
		int videoSize = 0; 
		synchronized(lock)
		{
			videoSize = this.videoSize;
		}       	
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0; 
		synchronized(lock)
		{
			dataSize = this.dataSize;
		}       	
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		int audioSize = 0; 
		synchronized(lock)
		{
			audioSize = this.audioSize;
		}       	
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * Reads videoTC and videoSize in one locked block so the pair stays consistent. The caller's
	 * buffer, offset and length are passed on unchanged.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		long videoTC = 0; 
		int videoSize = 0; 
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}

        liveReceiver.addVideoData(data, offset, length, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		long dataTC = 0; 
		int dataSize = 0; 
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}

        liveReceiver.addDataData(data, offset, length, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		long audioTC = 0; 
		int audioSize = 0; 
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}

        liveReceiver.addAudioData(data, offset, length, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}
    
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
	
	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
		
	}
	
    /**
     * The receiver shuts down before the superclass, so it stops before the base stream is torn
     * down.
     */
    public void shutdown()
    {
    	liveReceiver.shutdown();    	
    	super.shutdown();
    }

    public void close()
    {
    	liveReceiver.close();
		super.close();
    }

    public void resetTimecodes()
    {
    	liveReceiver.resetTimecodes();
    }

	/**
	 * Receiver values are refreshed only for a stream that is not a play stream. The RTP session
	 * is refreshed when both it and its stream exist.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		if (!isPlay())
			liveReceiver.updateLoggingValues();
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * LiveStreamTranscoderRunner calls this with a frame's absolute timecode and treats a null
	 * result as config not yet available.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecodeBase)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecodeBase);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecodeBase)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecodeBase);
	}
	
	public void addAudioCodecConfigPacket(long timecodeBase, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecodeBase, amfPacket);
	}
	
	public void addVideoCodecConfigPacket(long timecodeBase, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecodeBase, amfPacket);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	/**
	 * Publish codec ids are kept in the receiver, not in this stream.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
    
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}
		
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		return liveReceiver.isPublishStreamReady(requireAudio, requireVideo);
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addAudioExtraData(extraData);
	}
	
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addDataExtraData(extraData);
	}
	
}
