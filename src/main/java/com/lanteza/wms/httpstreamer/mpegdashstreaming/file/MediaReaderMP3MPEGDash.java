/*
 * Turns an MP3 file into an MPEG-DASH index by cutting its play window into fixed-length time
 * chunks that carry no video samples. The chunk lengths are read from application properties and
 * HTTP streamer properties the first time the file is indexed. Indexing also records the duration,
 * a bitrate worked out from the file size, and file info on the session. fillChunk leaves the
 * chunk untouched, so here the reader supplies only the timing layout.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
	/**
	 * Defaults are in milliseconds, the same unit as the timecodes; the properties may override
	 * both values.
	 */
	private int minChunkDuration = 500;
	private int chunkDuration = 10000;
	/**
	 * Keeps property loading to once per reader instance.
	 */
	private boolean needsProperties = true;

	// Reads the chunk settings once; HTTP streamer properties override application properties.
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// The flag is cleared even when there is no application context, so the defaults then stay
		// in force for the life of the reader.
		if (needsProperties)
		{
			IHTTPStreamerApplicationContext ctx = indexItem.getIndex().getApplicationContext();
			if (ctx != null)
			{
				WMSProperties appProperties = ctx.getProperties();
				WMSProperties serverProperties = ctx.getAppInstance().getHTTPStreamerProperties();
				// Each property read falls back to the current value, so the HTTP streamer setting
				// wins over the application setting, which in turn wins over the default.
				minChunkDuration = appProperties.getPropertyInt(com.lanteza.util.JSON.insert("",0x14d), minChunkDuration);
				minChunkDuration = serverProperties.getPropertyInt(com.lanteza.util.Base64.concat(0x1e, ""), minChunkDuration);

				chunkDuration = appProperties.getPropertyInt(com.lanteza.util.Base64.concat(0x27, ""), chunkDuration);
				chunkDuration = serverProperties.getPropertyInt(com.lanteza.util.Base64.concat(0x3, ""), chunkDuration);

				
			}
			needsProperties = false;
		}		
	}
	
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		this.loadProperties(indexItem);
		synchronized (lock)
		{
			try
			{
				String mimeType = com.lanteza.util.Base64.concat(0x1c, "");

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				if (streamSize > 0 && duration > 0)
				{
					// Bits per second from bytes and milliseconds, e.g. 1,250,000 bytes over
					// 100,000 ms gives 1,250,000*8*1000/100,000 = 100,000.
					indexItem.setCalculatedBitrate((int) (streamSize * 8 * 1000 / duration));
				}

				long startTimecode = 0;
				long tmpStartTimecode = -1;
				long tmpStopTimecode = duration;

				if (indexItem.getPlayStart() > 0)
				{
					tmpStartTimecode = indexItem.getPlayStart();
				}
				// The stop point is measured from playStart, and is then clamped to the file's
				// duration.
				if (indexItem.getPlayDuration() > 0)
				{
					tmpStopTimecode = indexItem.getPlayStart() + indexItem.getPlayDuration();
				}
				indexItem.getPlaySeek();

				if (tmpStartTimecode > 0)
					startTimecode = tmpStartTimecode;
				int indexPos = 0;
				tmpStopTimecode = Math.min(duration, tmpStopTimecode);

				// The body always runs at least once, so the break on a non-positive length is
				// what keeps a window whose start is at or past its stop from adding an item. For
				// example, a duration of 95,000 ms with a playStart of 20,000 gives eight chunks,
				// the last running from 90,000 to 95,000 ms.
				do
				{
					long itemDuration = chunkDuration;

					// don't exceed the end of the stream
					if((startTimecode + itemDuration) > tmpStopTimecode)
					{
						itemDuration = tmpStopTimecode - startTimecode;
					}
					

					if (itemDuration <= 0)
						break;
					
					HTTPStreamerMPEGDashIndexItemH264 item = new HTTPStreamerMPEGDashIndexItemH264();

					// Chunk indexes start at 1, while addIndexItem hands back zero-based
					// positions.
					item.setIndex(++indexPos);
					item.setStartTimecode(startTimecode);
					item.setStopTimecode(startTimecode + itemDuration);

					// -1 marks that these audio-only chunks have no video samples.
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);

					indexItem.addIndexItem(item);

					startTimecode += itemDuration;
				}
				while(startTimecode < tmpStopTimecode);

				// The duration is given to the file info in seconds, e.g. 95,000 ms becomes 95.0.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double) this.duration / 1000);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Exceptions are logged and not rethrown, so any items added before the failure
				// stay in the index.
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(com.lanteza.util.Base64.concat(0x8f, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem item, MPEGDashDashChunk dash)
	{

	}
}
