/*
 * Receives a live stream's repeater traffic and rebuilds a Smooth Streaming packetizer from it.
 * Video bytes are collected into buffers of the caller's chosen size. Each full buffer is
 * deserialized as a SmoothStreamingRepeaterHolder and replayed onto the packetizer, while audio
 * and data calls only track fill levels. init must run before any other call, because it sets the
 * stream name, the application instance and the packetizer name. close and resetTimecodes only
 * raise a flag under the lock, and the next addVideoData acts on it by dropping the partial buffer
 * and recreating the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int videoCount = 0;
	/**
	 * Starts true, so the first video call also recreates the packetizer.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, videoLevel, videoCount and resetPending, which addVideoData and
	 * getVideoMissing share.
	 */
	private Object lock = new Object();
	
	public SmoothStreamerLiveRepeaterReceiver()
	{
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();

		// The stream name is parsed as a media caster id, and only its name part is used below.
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);
		String name = mci.getName();
		
		// Names containing the marker are decoded to a media file path; if decoding returns null,
		// streamName keeps the full unparsed stream name rather than the parsed name.
		if (name.indexOf(Base64.concat(79,"")) >= 0)
		{
			String mediaFilePath = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (mediaFilePath != null)
				streamName = mediaFilePath;
		}
		else
			streamName = name;
		
		// Together with streamName, this is the key for every packetizer lookup, removal and
		// recreation in this class.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Builds the prefix used in every log line, so log entries can be matched to an
		// application, instance and stream.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Only flags the reset; the packetizer is rebuilt later on the thread that delivers video, in
	 * addVideoData.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.concat(36 + 33,"") + getContextStr() + "" + packetizerName + "");
		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 1126 / 253) + getContextStr() + "" + packetizerName + "");
		// The packetizer is removed right away, and the flag set next makes any later video call
		// create a fresh one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void recreatePacketizer()
	{		
		MediaStreamMap streamMap = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 41 * 47) + getContextStr() + "" + packetizerName + "");

		// Removal and re-creation happen under the map's packetizer lock, so other users of the
		// map never see the gap between them; the last argument true makes the lookup create the
		// entry.
		synchronized(streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packet = streamMap.getLiveStreamPacketizer(streamName,packetizerName,true);
			packet.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int bufferSize)
	{
		// Bytes still needed to fill the buffer; for example, a bufferSize of 1000 and a level of
		// 300 give 700.
		return bufferSize - audioLevel;
	}
	
	public int getDataMissing(int bufferSize)
	{
		return bufferSize - dataLevel;
	}
	
	public int getVideoMissing(int bufferSize)
	{
		// Read under the lock because addVideoData changes videoLevel under the same lock.
		synchronized(lock)
		{
			return (bufferSize - videoLevel);
		}
	}
	
	public void addAudioData(byte[] buffer, int type, int len, int bufferSize, long ts)
	{
		audioLevel += len;

		// Reaching bufferSize wraps the level to 0 and the bytes are dropped; with a bufferSize of
		// 100, adding 60 and then 40 brings the level to 100, then back to 0.
		if (audioLevel >= bufferSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int type, int len, int bufferSize, long ts)
	{
		dataLevel += len;

		if (dataLevel >= bufferSize)
			dataLevel = 0;
	}
	
	@SuppressWarnings("unused")
	public void addVideoData(byte[] buffer, int type, int len, int bufferSize, long ts)
	{
		// The reset is decided inside the lock but carried out after it, so the packetizer is not
		// rebuilt while the lock is held.
		boolean reset = false;

		byte[] videoBufferFull = null;

		synchronized(lock)
		{
			if(resetPending)
			{
				reset = true;

				videoBuffer = null;
				videoCount = 0;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[bufferSize];
				videoLevel = 0;
			}

			try
			{
				// Copies len bytes from index type of buffer into the buffer at the current level;
				// a copy failure is logged and the level still advances.
				System.arraycopy(buffer, type, videoBuffer, videoLevel, len);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 19 * 63) + getContextStr() + "" + packetizerName + Base64.concat(505 / 112,"")+ex.toString());
			}
			
			videoLevel += len;

			// A full buffer is handed off and the fields are cleared, so the next call starts a
			// new buffer; with a bufferSize of 500, calls of 200 and then 300 reach 500 and
			// trigger one hand-off.
			if (videoLevel >= bufferSize)
			{
				videoBufferFull = videoBuffer;
	
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		if(reset)
			recreatePacketizer();
		
		// Stays -1 in the error log when a failure happens before a message is deserialized.
		int repeaterType = -1;
		
		try
		{
			if (videoBufferFull != null)
			{
				MediaStreamMap streamMap = mediaStream.getStreams();
				ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
					// The packetizer is touched with the current time on every full buffer,
					// whatever the message turns out to be.
					smoothPacketizer.touch(System.currentTimeMillis());
					SmoothStreamingRepeaterHolder msgHolder = SmoothStreamingRepeaterHolder.deserialize(videoBufferFull, 0, videoBufferFull.length);

					if (msgHolder != null)
					{						
						repeaterType = msgHolder.getRepeaterType();
	
						if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADY) // PlayReady key info
						{
							smoothPacketizer.setPlayReadKeyInfo(msgHolder.getPlayReadyKeyInfo());
						}
						else if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_MSG) // reset request
						{
							// A message equal to the fixed reset string rebuilds the packetizer
							// the same way recreatePacketizer does, and smoothPacketizer is
							// pointed at the new instance.
							if(msgHolder.getRepeaterMessage().equals(JSON.insert("", 28 + 44)))
							{
								synchronized(streamMap.getLiveStreamPacketizerLock())
								{
									streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
									streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName,true);
									streamPacketizer.setRepeaterEdge(true);
									smoothPacketizer = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
								}
							}
						}
						else if (msgHolder.getType() == 9) // video data
						{
							// The five repeater subtypes map to start, add packet, header, end and
							// clear on the video side, and unknown subtypes are only logged.
							switch(repeaterType)
							{
							case SmoothStreamingRepeaterHolder.REPEATER_START: // fragment start
								smoothPacketizer.startFragmentVideo(msgHolder.getStartTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_PACKET: // media packet
								smoothPacketizer.addFragmentVideoMediaPacket(msgHolder.getStartTime(), msgHolder.getMediaPacket());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_HEADER: // fragment header
								smoothPacketizer.setFragmentVideoHeader(msgHolder.getStartTime(), msgHolder.getFragmentHeader(), msgHolder.getMediaInfoVideo());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_END: // fragment end
								smoothPacketizer.endFragmentVideo(msgHolder.getStartTime(), msgHolder.getEndTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_CLEAR: // clear
								smoothPacketizer.clearFragmentVideo();
								break;
							default:
								WMSLoggerFactory.getLogger(logClass).error(Base64.concat(38 - 47,"") + repeaterType + "" + getContextStr() + "" + packetizerName + "");
								break;
							}
						}
						else if (msgHolder.getType() == 8) // audio data
						{
							// Same mapping as for video, applied to the audio calls.
							switch(repeaterType)
							{
							case SmoothStreamingRepeaterHolder.REPEATER_START: // fragment start
								smoothPacketizer.startFragmentAudio(msgHolder.getStartTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_PACKET: // media packet
								smoothPacketizer.addFragmentAudioMediaPacket(msgHolder.getStartTime(), msgHolder.getMediaPacket());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_HEADER: // fragment header
								smoothPacketizer.setFragmentAudioHeader(msgHolder.getStartTime(), msgHolder.getFragmentHeader(), msgHolder.getMediaInfoAudio());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_END: // fragment end
								smoothPacketizer.endFragmentAudio(msgHolder.getStartTime(), msgHolder.getEndTime());
								break;
							case SmoothStreamingRepeaterHolder.REPEATER_CLEAR: // clear
								smoothPacketizer.clearFragmentAudio();
								break;
							default:
								WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 3 * 47) + repeaterType + "" + getContextStr() + "" + packetizerName + "");
								break;
							}							
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception during dispatch is logged with the repeater type, and the call returns
			// normally.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 43 - 24) + repeaterType + "" + getContextStr() + "" + packetizerName + JSON.insert("", 85 - 80),ex);
		}
	}
}
