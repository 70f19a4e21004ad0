/*
 * Publishes a stored file through a Publisher at wall-clock pace, reading packets with an
 * IMediaReader opened in the constructor. Each play call computes how far into the file playback
 * should be, from baseTimecode plus elapsed real time times speed. It asks the reader for packets
 * up to that point and forwards them by type, rebased on baseTimecode plus timeOffset. The
 * reader's metadata is sent once before the first packet, optionally filtered. seek repositions
 * the reader and resets baseTimecode, and close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags tested with a bitwise AND in filterMetadata; play skips filtering entirely when
	 * the setting equals NONE.
	 */
	public final static long ONMETADATA_FILTER_NONE = 0;
	public final static long ONMETADATA_FILTER_DURATION = 1;

	private String streamName = Base64.concat(-8 - 63, "");
	private String streamExtension = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	/**
	 * File timecode that maps to output time zero; set by seek and subtracted from every packet.
	 */
	private long baseTimecode = 0;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private long[] scratch;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	/**
	 * Multiplier on elapsed real time; 2.0 reads file time twice as fast as the clock.
	 */
	private double speed=1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;
	
	/**
	 * @param publisher The Publisher instance
	 * @param timeOffset in milliseconds
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		try
		{
			String streamExtension = MediaStream.BASE_STREAM_EXT;
			// Splits the requested name into [name, extension], using the base stream extension
			// when none is given.
			String[] streamExtDecode = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			streamName = streamExtDecode[0];
			streamExtension = streamExtDecode[1];

			boolean hasOptions = streamName.indexOf(JSON.insert("", 66 + 36)) >= 0;
			int optionsIndex = streamName.indexOf("");
			String queryString = "";
			
			if (!hasOptions && optionsIndex >= 0)
			{
				queryString = streamName.substring(optionsIndex+1);
				streamName = streamName.substring(0,optionsIndex);
			}
		
			this.streamName = streamName;
			this.streamExtension = streamExtension;
			
			// Must follow the field assignments because openReader reads streamName and
			// streamExtension.
			reader = openReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			scratch = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e) 
		{
			// On any failure the exception is logged, and reader, cursor and scratch keep their
			// defaults.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.insert("", 32 - -64), e);
		}
	}

	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String extension = streamExtension.toLowerCase();
		// The factory picks a reader for the lowercased extension from the virtual host's
		// configured readers. If none matches, null is returned unopened.
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
		if (reader != null)
		{
			String rootPath = appInstance.getStreamStoragePath();
			reader.init(appInstance,publisher.getStream(),streamExtension, rootPath, streamName);
			reader.open(rootPath,streamName);
		}

		
		return reader;
	}
	
	@Override
	public boolean seek(long timecode)
	{
		return seek(timecode,3);
	}

	@Override
	public boolean seek(long timecode, int flags)
	{
		boolean res = false;
		if (reader.isOpen())
		{
			// A null result leaves both the reader position and baseTimecode unchanged.
			PlaylistSeekResult result = reader.seek(timecode,flags);
			if (result != null)
			{
				long baseTC = 0;
				int mode = 1;
				switch(mode)
				{
					case 1:
						// A valid video position is preferred, so output restarts at the timecode
						// the reader found for video.
						if (result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
						{
							baseTC = result.getResultVideoTimecode();
							reader.setStreamPosition(result.getVideoStreamPos());
						}
						else
						{
							baseTC = result.getResultTimecode();
							reader.setStreamPosition(result.getStreamPos());
						}
						break;
					case 3:
						baseTC = result.getResultTimecode();
						reader.setStreamPosition(result.getStreamPos());
						break;
					case 4:
						baseTC = result.getResultTimecode();
						reader.setStreamPosition(result.getStreamPos());
						break;
				}
				// The next play call measures its elapsed time from this file timecode.
				baseTimecode = baseTC;
			}
		}

		return res;
	}

	public byte[] filterMetadata(byte[] metaData)
	{
		byte[] filteredBytes = null;
		
		try
		{
			int offset = 0;
			// A leading 0 byte is skipped before the remaining bytes are parsed as an AMF list.
			if (metaData[0] == 0)
				offset++;
			
			AMFDataList amfList = new AMFDataList(metaData,offset,metaData.length-offset);
			// 2: string
			if (amfList.size()>1 && amfList.get(0).getType()==2)
			{
				String firstItem = amfList.getString(0);
				if (firstItem.equals(Base64.concat(100 + 50, "")))
				{
					amfList.remove(0);
				}
				if (amfList.size() > 1 && amfList.get(0).getType()==2)
				{
					firstItem = amfList.getString(0);
					if (firstItem.equalsIgnoreCase(Base64.concat(31 * 57, "")))
					{
						int objectType = amfList.get(1).getType();
						// 3: object, 8: mixed array
						if (objectType == 3 || objectType == 8)
						{
							AMFDataObj amfObj = amfList.getObject(1);
							if (amfObj != null)
							{
								if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
								{
									// With the duration flag set, one named entry is removed from
									// the object before the list is serialized again.
									amfObj.remove(Base64.concat(747 / 182, ""));
								}								
								filteredBytes = amfList.serialize();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			filteredBytes = null;
		}

		// Any parse error or unmatched layout returns the input bytes unchanged.
		if (filteredBytes == null)
			filteredBytes = metaData;
		return filteredBytes;
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
		boolean res = true;
		
		// The first call anchors the clock unless setRealTimeStartTime already did.
		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		
		try
		{
			long curServerTime = System.currentTimeMillis();
			// For example, base 10000, 3000 ms elapsed and speed 2.0 give a target of 16000.
			long curPlaylistTC = baseTimecode + Math.round((double)(curServerTime-realTimeStart) * speed);
			if (reader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

				// Caps the read at the target timecode, so only packets already due are returned.
				writeControl.setMaxTC(curPlaylistTC);
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				reader.writePackets(packets, cursor, writeControl, writeResults, scratch,null);
				// Reaching the end makes play return false, but packets read in this call are
				// still sent.
				res = !writeResults.isHitEnd();
				for(AMFPacket packet:packets)
				{		
					long packetWriteTimecode = packet.getAbsTimecode() - baseTimecode;
					// Drops packets from before the seek point that the reader returns.
					if (packetWriteTimecode < 0)
						continue;
				
					long writeTimecode = packetWriteTimecode + timeOffset;

					// duration limits content time, not wall time. With duration 30000, the first
					// packet more than 30 s after baseTimecode ends playback.
					if (duration > 0 && packetWriteTimecode > duration)
					{
						res = false;
						break;
					}

					// send metadata prior to the first frame
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> dataBufferList = reader.getMetadata();
								for(ByteBuffer dataBuffer:dataBufferList)
								{
									byte[] metaData = dataBuffer.array();
									if (metaData == null)
										continue;

									if (onMetadataFilter != ONMETADATA_FILTER_NONE)
										metaData = filterMetadata(metaData);
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.insert("", 47 + 8)+writeTimecode);
									publisher.addDataData(metaData, metaData.length, writeTimecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.concat(27 - 9, ""), e);
							}
							
						}
						// Cleared whether or not sending succeeded, so metadata goes out at most
						// once.
						metadataPending = false;
					}

					
					// 8: audio, 9: video, 15/18: data
					switch (packet.getType())
					{
						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.insert("", 101 + 119)+writeTimecode);
							publisher.addAudioData(packet.getData(), packet.getSize(), writeTimecode);
							break;
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.concat(550 / 117, "")+(FLVUtils.isVideoKeyFrame(packet) ?"":"")+""+writeTimecode);
							publisher.addVideoData(packet.getData(), packet.getSize(), writeTimecode);
							break;
						case 15:
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.concat(-33 - -32, "")+writeTimecode);
							publisher.addDataData(packet.getData(), packet.getSize(), writeTimecode);
							break;
					}
				}
			}
			else
				res = false;
		}
		catch (Exception e) 
		{
			// Errors are logged and the result computed so far is returned.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.concat(1136 / 223, ""), e);
		}
		
		return res;
	}


	@Override
	public void close()
	{
		try
		{
			if (reader != null)
				reader.close();
			// Cleared even when close throws, so it is not closed a second time.
			reader = null;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.concat(1266 / 205, ""), e);
		}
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
	 * Get the playback speed
	 */
	public double getSpeed()
	{
		return speed;
	}

	/**
	 * Set the playback speed
	 */
	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	/**
	 * Get the ONMETADATA filter settings for the onMetaData call to the Publisher
	 */
	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	/**
	 * Set the ONMETADATA filter settings for the onMetaData call to the Publisher
	 */
	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}

	
}
