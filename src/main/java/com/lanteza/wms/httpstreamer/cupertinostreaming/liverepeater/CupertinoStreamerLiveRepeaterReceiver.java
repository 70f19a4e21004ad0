/*
 * Rebuilds serialized repeater messages for one live stream from the byte chunks handed to
 * addVideoData, then applies each completed message to the stream's Cupertino packetizer. The
 * audio and data add methods only count bytes toward the requested size and wrap to zero. close,
 * resetTimecodes and the initial state set resetPending. The next addVideoData clears the buffer
 * and counters, then removes and re-creates the packetizer as a repeater edge. lock guards the
 * buffer, videoLevel and resetPending against concurrent calls to addVideoData, getVideoMissing
 * and internalResetStream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> ownerClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the partly assembled serialized holder; it is null between messages and is allocated
	 * at the reqLen of a message's first chunk.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Incremented for each REPEATER_TS holder and cleared on reset and on REPEATER_END.
	 */
	private int chunkTsCount = 0;
	
	private int audioChunkCount = 0;
	private int videoChunkCount = 0;
	
	/**
	 * Starts true so the first addVideoData re-creates the packetizer before any message is
	 * applied.
	 */
	private boolean resetPending = true;
	
	private Object lock = new Object();
	
	@Override
	public void init(IMediaStream inStream)
	{
		// Called when the object is created
		super.init(inStream);
		this.mediaStream = inStream;
		
		// Cached so getContextStr can name the application and instance in log lines.
		appInstance = mediaStream.getStreams().getAppInstance();
		
		// Get the stream name
		streamName = mediaStream.getName();
		
		// Parse the stream information
		String baseName = MediaCasterItem.parseIdString(streamName).getName();
		
		// If it is a URL mapped to a stream name, parse the URL to get the stream name.
		if (baseName.indexOf(Base64.concat(15 + 16, "")) >= 0)
		{
			// If decoding yields null, streamName keeps the full original name rather than the
			// parsed base name.
			String alternateStreamName = LiveMediaStreamURL.decodeURLToStreamName(baseName);
			if (alternateStreamName != null)
				streamName = alternateStreamName;
		}
		else
		{
			streamName = baseName;
		}
		
		// Together with streamName, this is the key used for every packetizer lookup, removal and
		// creation below.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Only raises the flag; the buffer, counters and packetizer are reset on the next
	 * addVideoData.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownerClass).info(Base64.concat(103 + 123, "")+getContextStr()+""+packetizerName+"");
		synchronized(lock)
		{
			resetPending = true;			
		}
	}
	
	@Override
	public void close() 
	{
		super.close();

		// Called when the stream is closed
		
		// Remove the packetizer from the stream
		WMSLoggerFactory.getLogger(ownerClass).info(JSON.insert("", 490 / 99)+getContextStr()+""+packetizerName+"");
		// The packetizer is removed at once, and the raised flag makes the next incoming data
		// re-create it.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();
	}
	
	/**
	 * The remove and re-create run under the stream map's packetizer lock so both happen as one
	 * step for other code holding that lock; the new packetizer is marked as a repeater edge.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(ownerClass).info(JSON.insert("", 822 / 145)+getContextStr()+""+packetizerName+"");
		
		synchronized(streams.getLiveStreamPacketizerLock())
		{
		streams.removeLiveStreamPacketizer(streamName, packetizerName);
		
		
		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still needed to reach len, for example len 100 and audioLevel 30 gives 70.
	 */
	public int getAudioMissing(int len)
	{
		return len - super.audioLevel;
	}

	public int getDataMissing(int len)
	{
		return len - super.dataLevel;
	}

	public int getVideoMissing(int len)
	{
		synchronized(lock)
		{
			return len - super.videoLevel;
		}
	}
	
	/**
	 * The bytes are not stored; only the level grows, wrapping to zero once it reaches
	 * requestSize, for example 60 then 40 with requestSize 100 leaves 60, then 0.
	 */
	public void addAudioData(byte[] videoData, int offset, int len, int requestSize, long tc)
	{
		super.audioLevel += len;
		if (super.audioLevel >= requestSize)
			super.audioLevel = 0;

	}

	public void addDataData(byte[] videoData, int offset, int len, int requestSize, long tc)
	{
		super.dataLevel += len;
		if (super.dataLevel >= requestSize)
			super.dataLevel = 0;
	}
	
	/**
	 * Appends one chunk and, when a whole message is present, deserializes it and applies it to
	 * the packetizer.
	 */
	public void addVideoData(byte[] videoData, int offset, int chunkLen, int reqLen, long timecodeNTP)
	{
		// The reset decision is captured under lock, but resetPacketizer runs after the lock is
		// released.
		int doReset = 0;
		byte[] deserializeBytes = null;
		synchronized(lock)
		{
			if (resetPending)
			{
				doReset = 1;
				videoBuffer = null;
				chunkTsCount = 0;
				audioChunkCount = 0;
				videoChunkCount = 0;
				resetPending = false;
			}

			// create a video buffer of the required size.
			if (videoBuffer == null)
			{
				// The buffer size is fixed by the first chunk's reqLen; later chunks' reqLen is
				// used only for the completion check.
				videoBuffer = new byte[reqLen];
				super.videoLevel = 0;
			}
			
			try
			{
				// If the copy throws, the error is logged and videoLevel still advances by
				// chunkLen.
				System.arraycopy(videoData, offset, videoBuffer, super.videoLevel, chunkLen);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("", 1091 / 180)+getContextStr()+""+packetizerName+Base64.concat(61 * 5, "")+e.toString());
			}
			super.videoLevel += chunkLen;
			
			// For example reqLen 1000 with chunks of 600 and 400 reaches level 1000, so the buffer
			// is handed off and the next chunk starts a new message.
			if (super.videoLevel >= reqLen)
			{
				deserializeBytes = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}
		if (doReset != 0)
			resetPacketizer();

		
		// This is where the Packetizer/Repeater stuff really happens.
		int repeaterTypeVal = -1;
		try
		{
			if (deserializeBytes != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				
				// Passing true creates the packetizer if none exists for this key.
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				// A packetizer of any other type gets no message, so the completed bytes are
				// dropped.
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino packetizer2 = (LiveStreamPacketizerCupertino)packetizer;
					
					packetizer2.touch(System.currentTimeMillis());

					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(deserializeBytes, 0, deserializeBytes.length);
					// A null holder is ignored without logging.
					if (holder != null)
					{
						repeaterTypeVal = holder.getRepeaterType();
						
						switch (repeaterTypeVal)
						{
							case CupertinoRepeaterHolder.REPEATER_START:
							{
								packetizer2.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							}
							case CupertinoRepeaterHolder.REPEATER_TS:
							{
								chunkTsCount++;
								packetizer2.addToChunkTS(holder.getHolder());
								break;
							}
							case CupertinoRepeaterHolder.REPEATER_END:
							{
								chunkTsCount = 0;
								packetizer2.endChunkTS(holder.getTimecode());
								break;
							}
							// Cases 11, 13 and 12 call the audio-only start, add and end methods;
							// cases 14, 16 and 15 call the video-only ones. Each group uses its
							// own counter, in the same pattern as the combined chunk cases.
							case 11:
							{
								packetizer2.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							}
							case 13:
							{
								audioChunkCount++;
								packetizer2.addToChunkAudioTS(holder.getHolder());
								break;
							}
							case 12:
							{
								audioChunkCount = 0;
								packetizer2.endChunkAudioTS(holder.getTimecode());
								break;
							}
							case 14:
							{
								packetizer2.startChunkVideoTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader(), holder.getOriginRepeaterContext());
								break;
							}
							case 16:
							{
								videoChunkCount++;
								packetizer2.addToChunkVideoTS(holder.getHolder());
								break;
							}
							case 15:
							{
								videoChunkCount = 0;
								packetizer2.endChunkVideoTS(holder.getTimecode());
								break;
							}
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
							{
								packetizer2.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							}
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
							{
								packetizer2.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							}
							case CupertinoRepeaterHolder.REPEATER_MSG:
							{	
								// On a matching message the packetizer is replaced under the map's
								// lock, in the same way resetPacketizer does it.
								if (holder.getRepeaterMessage().equals(Base64.concat(-65 - 3, "")))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										packetizer.setRepeaterEdge(true);
										packetizer2 = (LiveStreamPacketizerCupertino)packetizer;
									}
								}
								break;
							}
							case CupertinoRepeaterHolder.REPEATER_RESET:
							{
								// Forwarded to the packetizer only; resetPending and this
								// receiver's buffer are left as they are.
								packetizer2.resetStream();
								break;
							}
							
							default:
							{
								// An unknown type is logged and the message has no other effect.
								WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("", 45 * 15)+repeaterTypeVal+""+getContextStr()+""+packetizerName+"");
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterTypeVal stays -1 in this log if the failure happened before a holder was
			// read.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.concat(3 * 45, "")+repeaterTypeVal+""+getContextStr()+""+packetizerName+JSON.insert("", 411 / 86), e);
		}
	}

}
