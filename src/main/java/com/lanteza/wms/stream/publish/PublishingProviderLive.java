/*
 * Republishes another live stream from the same application instance through a Publisher, shifting
 * its timecodes so they start near offset. The constructor records the newest packet's sequence
 * and timecode, so playback starts at the live edge. Each play call reads the stream's packet
 * list, sends every packet whose sequence is newer than lastSeq through sendPacket, and returns
 * whether the caller should keep polling. On the first call it can instead back up to a recent key
 * frame. sendPacket rebases timecodes on lastTimecode and emits metadata and codec configuration
 * once before the first media data.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Milliseconds added to every rebased timecode written to the publisher.
	 */
	private long offset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet sent; list entries with a higher sequence are treated as
	 * new.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode of the start packet; sendPacket subtracts it so output time begins at
	 * offset.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video frames are dropped until a key frame arrives; audio and data still pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	
	private boolean videoConfigPending = true;

	private boolean audioConfigPending = true; 
	
	/**
	 * Wall-clock run limit in milliseconds measured from the first play call; 0 means no limit.
	 */
	private long duration = 0;
	private boolean running = true;
	private long startTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Milliseconds of video that follow the chosen start key frame, set on the first play; later
	 * calls hold back that much of the newest video.
	 */
	private long keyFrameLeadTime = 0;
	private boolean stopIfStreamMissing = true;
	
	/**
	 * @param offset The offset in milliseconds
	 */
	public PublishingProviderLive(Publisher publisher,long offset, String streamName)
	{
		this.offset = offset;
		this.streamName = streamName;
				
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;

		List<AMFPacket> packets = stream.getPlayPackets();
		if (packets.size() == 0)
			return;

		AMFPacket firstPacket = packets.get(packets.size()-1);
		
		lastSeq = firstPacket.getSeq();
		lastTimecode = firstPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();

		long curTime = System.currentTimeMillis();
		if (startTime < 0)
			startTime = curTime;
		
		// For example, with duration 60000 the provider stops on the first call made 60000 ms or
		// more after startTime.
		if (duration > 0 && (curTime - startTime) >= duration)
		{
			running = false;
			return running;
		}

		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
		{
			// When stopIfStreamMissing is false, running stays true so the caller keeps polling
			// until the stream reappears.
			if (stopIfStreamMissing)
				running = false;
			return running; 
		}

		List<AMFPacket> packets = stream.getPlayPackets();
		// An empty list returns before firstPlay is handled, so the start point is chosen on the
		// first call that sees packets.
		if (packets.size() <= 0)
			return running;

		if (realTimeStart < 0)
			realTimeStart = curTime;
		
		if (firstPlay)
		{
			// By default playback starts at the newest packet, with the stream's last key frame
			// sent first as a primer.
			AMFPacket startPacket = packets.get(packets.size()-1);
			AMFPacket keyPacket = stream.getLastKeyFrame();
			
			if (startOnPreviousKeyFrame)
			{
				long endTC = -1;
				long duration = 0;
				// Walks back over video packets and sums the gaps between them. A negative gap
				// counts as 0 and a gap over 1500 ms counts as 33, so a timecode jump does not use
				// up the window. The newest key frame found before the sum reaches
				// startOnPreviousBufferTime becomes the start. If none is found, the default start
				// and primer stay.
				for(int i=packets.size()-1;i>=0;i--)
				{
					AMFPacket packet = packets.get(i);
					// 9: video packet
					if (packet != null && packet.getType() == 9)
					{
						long curTC = packet.getAbsTimecode();
						if (endTC >= 0)
						{
							long tcDur=endTC-curTC;
							if (tcDur < 0)
								tcDur = 0;
							if (tcDur > 1500)
								tcDur = 33; 
							
							duration += tcDur;
							if (duration >= startOnPreviousBufferTime)
								break;
						}
						endTC = curTC;
						
						if (FLVUtils.isVideoKeyFrame(packet))
						{
							// No primer is needed because the key frame itself falls inside the
							// range sent by the catch-up loop.
							keyPacket = null;
							startPacket = packet;
							
							// determine key frame lead TC
							
							long packetTC = startPacket.getAbsTimecode(); 
							// duration is reused here, starting at the key frame's timecode. For
							// key frame 1000 followed by frames at 1033 and 1066, it ends at 1066,
							// giving keyFrameLeadTime 66.
							duration = packetTC;
							endTC = packetTC;
							for(int j=i+1;j<packets.size();j++)
							{
								AMFPacket keyPacketTmp = packets.get(j);
								if (keyPacketTmp != null && keyPacketTmp.getType() == 9)
								{
									long curPacketTC = keyPacketTmp.getAbsTimecode(); 
									long tcDur = curPacketTC-endTC;
									if (tcDur < 0)
										tcDur = 0;
									if (tcDur > 1500)
										tcDur = 33; 
									duration += tcDur;
									endTC =  curPacketTC;
								}
							}
							keyFrameLeadTime = duration - packetTC;
							
							break;
						}
					}
				}
			}
			
			if (startPacket != null)
			{
				// One below the start sequence so the start packet itself is included in the
				// catch-up loop below.
				lastSeq = startPacket.getSeq()-1;
				lastTimecode = startPacket.getAbsTimecode();
			}

			if (keyPacket != null)
			{
				// The null packet triggers metadata and an empty audio write. The key frame is
				// then forced to lastTimecode, so both go out at exactly offset.
				sendPacket(stream,publisher,null,lastTimecode);
				sendPacket(stream,publisher,keyPacket,lastTimecode);
			}
			
			firstPlay = false;
		}
				
		AMFPacket lastPacket = packets.get(packets.size()-1);
		
		if (lastPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("", 111 + 46) + packets.size()+""+lastPacket.getSeq()+""+lastSeq);
			
			// Assumes consecutive sequence numbers. With 100 packets, newest sequence 500 and
			// lastSeq 480, sending begins at index 80. A negative index means packets were missed,
			// so sending restarts at index 0 and waits for a key frame.
			int startIndex = (int)(packets.size() - (lastPacket.getSeq() - lastSeq));
			if (startIndex < 0)
			{
				startIndex = 0;
				waitingForKeyFrame = true;
			}

			int endIndex = packets.size();
			// Moves endIndex back past the newest video until the gaps skipped reach
			// keyFrameLeadTime - 1. This keeps output delayed behind the live edge by about the
			// lead chosen on the first play. Held-back packets are sent on later calls.
			if (keyFrameLeadTime > 0)
			{
				long endTC = -1;
				long duration = 0;
				for(int i=packets.size()-1;i>=0;i--)
				{
					AMFPacket packet = packets.get(i);
					if (packet != null && packet.getType() == 9)
					{
						long curTC = packet.getAbsTimecode();
						if (endTC >= 0)
						{
							long tcDur=endTC-curTC;
							if (tcDur < 0)
								tcDur = 0;
							if (tcDur > 1500)
								tcDur = 33; 
							
							duration += tcDur;
							if (duration >= keyFrameLeadTime-1)
								break;
							endIndex = i+1;
						}
						
						endTC = curTC;
					}
				}
			}

			for(int i=startIndex;i<endIndex;i++)
			{
				AMFPacket curPacket = packets.get(i);

				if (waitingForKeyFrame && curPacket.getType() == 9)
				{
					if (FLVUtils.isVideoKeyFrame(curPacket))
						waitingForKeyFrame = false;
					else
						continue;
				}

				sendPacket(stream,publisher,curPacket,-1);

				// Frames skipped while waiting for a key frame do not advance lastSeq.
				lastSeq = curPacket.getSeq();
			}
		}

	
		return running;
	}

	private final void sendPacket(IMediaStream stream,Publisher publisher,AMFPacket packet,long timecode)
	{
		// A non-negative timecode argument replaces the packet's own time. With lastTimecode 5000,
		// a packet at 5040 and offset 200, the write timecode is 240. Packets older than the start
		// point are dropped.
		long writeTimecode = (timecode < 0 ? packet.getAbsTimecode() : timecode) - lastTimecode;
		if (writeTimecode < 0)
			return;
		
		writeTimecode += offset;

		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(amfPackets,timecode);

						for(AMFPacket amfPacket:amfPackets)
						{
							if (amfPacket != null && amfPacket.getSize() > 0)
							{
								byte[] metaData = amfPacket.getData();
								if (metaData != null)
								{
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.insert("", 63 * 9)+writeTimecode);
									publisher.addDataData(metaData, metaData.length, writeTimecode);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.insert("", 1063 / 170), e);
				}
				
			}
			// Cleared even when sendOnMetadata is false or the provider throws, so metadata is
			// attempted only once.
			metadataPending = false;
		}

		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("", 119 - 23)+writeTimecode+JSON.insert("", 78 - 44));
			// A null packet becomes a zero-length audio write at the computed time.
			publisher.addAudioData(new byte[0], 0, writeTimecode);
			return;
		}
		
		
		// 8: audio, 9: video, 15/18: data
		switch (packet.getType())
		{
			case 8:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("", 40 + 75)+writeTimecode+""+packet.getSeq());
				
				if (audioConfigPending)
				{
					// Configuration is looked up for this packet's timecode and written once
					// before the first audio frame. The flag clears even if none exists.
					AMFPacket config = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (config != null)
						publisher.addAudioData(config.getData(), config.getSize(), writeTimecode);
					audioConfigPending = false;
				}
				publisher.addAudioData(packet.getData(), packet.getSize(), writeTimecode);
				break;
			case 9:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.concat(23 - -6, "")+(FLVUtils.isVideoKeyFrame(packet) ?"":"")+""+writeTimecode+""+packet.getSeq());
				if (videoConfigPending)
				{
					AMFPacket config = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (config != null)
						publisher.addVideoData(config.getData(), config.getSize(), writeTimecode);
					videoConfigPending = false;
				}
				publisher.addVideoData(packet.getData(), packet.getSize(), writeTimecode);
				break;
			case 15:
			case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.insert("", 1398 / 233)+writeTimecode+""+packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), writeTimecode);
				break;
		}		
	}


	@Override
	public boolean seek(long timecode)
	{
		// Seeking is not supported on a live source; both overloads report false.
		return false;
	}

	@Override
	public boolean seek(long timecode, int flags)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStart = realTimeStartTime;
	}

	/**
	 * Get if you playback should start on the nearest key frame defined by startOnPreviousBufferTime
	 */
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * Use the start on the current key frame or the previous key frame.<br>
	 * true: start on the nearest key frame defined by getStartOnPreviousBufferTime();<br>
	 * false: start on the current frame<br>
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	 * The back buffer duration in milliseconds
	 */
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * The back buffer duration in milliseconds
	 */
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
