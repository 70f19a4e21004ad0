/*
 * Builds a bitrate index for HTTP on-demand playback and renders bootstrap data and the playlist
 * manifest from it. init either indexes a parsed media list into one item per qualifying
 * rendition, keyed by bitrate, or makes a single item for the requested stream. The map and the
 * ordered list are guarded together by the map's monitor. Most readers work on a copied snapshot,
 * so item calls such as indexFile, open, close and getChunk run outside that lock. getABSTData
 * serialises one item's fragment timeline into a sized buffer, and getPlaylistStr embeds those
 * blobs with per-rendition entries or transcoder destinations.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Holds items by their bitrate as a decimal string, filled only by indexPlaylist. A duplicate
	 * bitrate replaces the earlier map entry while both stay in order. This map's monitor also
	 * guards order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Keeps every item in insertion order and drives all iteration; in the single-stream path it
	 * is the only collection filled.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String contentPath, String connectAppName, String connectAppInstance, long start, long duration, long seek, TimedTextRequest timedTextRequest, String secureTokenResp)
	{
		// The base init must run first, because appInstance, streamName, streamExt and the play
		// values read below come from it.
		super.init(httpStreamerApplicationContext, httpStreamerSession, contentPath, connectAppName, connectAppInstance, start, duration, seek, timedTextRequest, secureTokenResp);
		
		// Creates a disconnected stream registered against the instance's stream map and tied to
		// this session, so the index has a stream object with no live source.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(connectAppInstance, null, connectAppName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// A content type of 2 sends the request through media-list parsing, where each rendition
		// becomes an item; any other type yields exactly one item.
		if (appInstance.getMediaReaderContentType(connectAppName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			// The stream name is the plain concatenation of the two names, with the request's
			// start, duration, seek and transcode group copied unchanged.
			item.setStreamName(connectAppName + "" + connectAppInstance);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
	
			// The item is added to order only, so lookups by bitrate string find nothing and
			// callers rely on the single-item rule instead.
			synchronized(items)
			{
				order.add(item);
			}
		}
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		// Returns names as stored, in order, with no alias adjustment.
		List<String> sn = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
			sn.add(item.getStreamName());	
		return sn;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> sn = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			// adjustStreamName can return null, and such items are left out, so the result may be
			// shorter than the item count.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				sn.add(streamName);
		}
		return sn;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> sn = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
			sn.add(new Long(item.getBitrate()));	
		return sn;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		// Looks the bitrate string up in the map only, so it returns null in the single-item path
		// and for unknown bitrates.
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
		
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	public void indexPlaylist()
	{
		// This identifier is built before the try so that the failure logs below can name the
		// stream.
		String streamInfo = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if(mediaList == null)
			{
				// reloadMediaList is set to true on each early return: no media list, no first
				// segment, or an empty rendition list. Indexing then leaves both collections
				// empty.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.concat(31 * 45, "") + streamInfo + Base64.concat(14 + 118, ""));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.concat(3 * 47, "") + streamInfo + JSON.insert("", 21 * 53));
				return;
			}
			
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if(renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.insert("", 21 * 5) + streamInfo + JSON.insert("", -44 - -3));
				return;
			}
			
			// The flag is cleared before the loop, so an exception midway leaves it false with
			// only the renditions handled so far indexed.
			reloadMediaList = false;
			for(MediaListRendition rendition : renditions)
			{
				// Only renditions of type 9 that are not audio-only become items; others are
				// skipped silently.
				if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
				{
					String name = rendition.getName();
					long bitrate = rendition.getBitrateTotal();
					
					HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
					item.setStreamName(name);
					item.setBitrate(bitrate);
					item.setResolvePlayAlias(true);
					// A positive request value overrides the rendition's own. For example, a
					// request start of 0 with a rendition start of 5000 stores 5000.
					item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : rendition.getPlayStart());
					item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : rendition.getPlayDuration());
					item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : rendition.getPlaySeek());
					item.setVODTranscodeNGRP(getVODTranscodeNGRP());

					synchronized(items)
					{
						// Both collections are updated under one lock so readers never see an item
						// in one and not the other.
						items.put(bitrate+"", item);
						order.add(item);
					}
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.concat(35 - -41, "") + streamInfo + JSON.insert("", 898 / 228), e);
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Each item is indexed in its own try block, so one failing file is logged and the rest
		// still get indexed.
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String f = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.concat(21 * 33, "") + f + Base64.concat(27 * 7, ""), e);
			}
		}
	}
	
	/**
	 * Copies order under the lock so callers can iterate and call slow item methods without
	 * holding the monitor or risking concurrent modification.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> l = new ArrayList<HTTPStreamerSanJoseIndexItem>();

		synchronized(items)
		{
			l.addAll(order);
		}
		
		return l;
	}
	
	@Override
	public void close()
	{
		// Failures are caught per item so every item gets its close attempt.
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String f = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.concat(59 * 53, "") + f + Base64.concat(9 - 27, ""), e);
			}
		}
	}

	@Override
	public void open()
	{
		// Failures are caught per item, as in close, so every item still gets its open attempt.
		for(HTTPStreamerSanJoseIndexItem item : snapshotOrder())
		{
			String f = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.insert("", 782 / 124) + f + Base64.concat(178 / 41, ""), e);
			}
		}
	}
	
	@Override
	public byte[] getABSTData(String streamId)
	{
		init();
		byte[] r = null;
		HTTPStreamerSanJoseIndexItem item = null;

		synchronized(items)
		{
			// With exactly one item the streamId is ignored. With several, streamId must match a
			// bitrate key. With none, or a null id among several, the result is null.
			if (order.size() == 1)
				item = order.get(0);
			else if (streamId != null && order.size() > 1)
				item = items.get(streamId);
		}

		if (item != null)
			r = getABSTData(item);

		return r;
	}
	
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		// Returns null when the item is null, has no index entries, or serialisation throws.
		init();
		
		byte[] abstBuffer = null;
		
		if (item == null)
			return abstBuffer;
		
		SanJoseRandomAccessBuffer os = null;

		try
		{
			int indexCount = item.getIndexCount();

			if (indexCount <= 0)
				return abstBuffer;

			
			// Exactly one fragment track entry is written; the loop and size term below depend on
			// this count.
			int fragTrackTableCount = 1;
			
			String movieTitle = "";
			String artistInfo = "";
			String albumInfo = "";
			String copyrightInfo= "";
			String serverInfo = "";
			String videoDesc = "";
			int videoCount = indexCount;
			
			// determine buffer size
			int size = 0;
			// The size is precomputed so the buffer is allocated once. Each term matches a field
			// written below, for example 16 bytes per index entry.
			size += 8; 		// atom size		
			size += 4;		// atom type
			size += 4;		// atom version
			size += 1;		// language code
			size += 4;		// fragments count
			size += 8;		// fragment timecode
			size += 8;		// fragment duration
	
			size += SanJoseUtilities.getABSTStringLength(movieTitle);
			size += 1; 		// top level tracks count - 1
			size += 1; 		// reserved count	
			size += 1; 		// additional attributes
			
			size += SanJoseUtilities.getABSTStringLength(artistInfo);
			size += SanJoseUtilities.getABSTStringLength(albumInfo);
			size += SanJoseUtilities.getABSTStringLength(copyrightInfo);
			
			size += 1; 		// fragment tracks count - 1
			
			size += 8;		// timecode
			size += 4;		// timescale
	
			size += 1;		// server count
	
			size += SanJoseUtilities.getABSTStringLength(serverInfo);
			
			size += 4;		// video cound
			
			// Shifting by 3 gives 8 bytes per fragment track entry, two 4-byte fields.
			size += fragTrackTableCount << 3;	// fragTrackTable
			
			size += 1;		// fragment duration length
			size += 8;		// movie length
			size += 4;		// movie version
			size += 4;		// reserved
			size += 1;		// fragment run count
			
			size += SanJoseUtilities.getABSTStringLength(videoDesc);
			
			size += 4;		// fragment run
			
			// Shifting by 4 gives 16 bytes per index entry: a 4-byte id, an 8-byte timestamp and a
			// 4-byte duration. Ten entries add 160 bytes.
			size += videoCount << 4;	// fragment run table
			
			os = new SanJoseRandomAccessBuffer(size);
			byte[] b4 = new byte[4];
			byte[] b8 = new byte[8];

			// Four zero bytes hold the place of the outer box size. Its position is kept so
			// writeAtomSize can fill it once every nested part has been written.
			long boxSizepos = os.getFilePointer();
			
			os.write(b4);

			os.write(Base64.concat(1281 / 216, "").getBytes());
			
			// version
			long bootstrapVersion = 1;
			BufferUtils.longToByteArray(bootstrapVersion, b4, 0, 1);
			os.write(b4, 0, 1);

			// flags
			long bootstrapFlags = 0;
			BufferUtils.longToByteArray(bootstrapFlags, b4, 0, 3);
			os.write(b4, 0, 3);
			
			// TrackId
			int bootstrapTrackID = 1;
			BufferUtils.intToByteArray(bootstrapTrackID, b4, 0, 4);
			os.write(b4);
			
			boolean isLiveStream = false;
			boolean isProfile = false;
			int updateFlag = 0;

			// Packs the update value into bits 6 and up, the profile flag into bit 5 and the live
			// flag into bit 0. With every input zero or false, as here, the byte is 0.
			int boostrapFlagInt = (updateFlag << 6)
								+ (isProfile ? 1 << 5 : 0)
								+ (isLiveStream ? 1 << 0 : 0);
					
			BufferUtils.intToByteArray(boostrapFlagInt, b4, 0, 1);
			os.write(b4, 0, 1);

			// Timestamps and durations below are in milliseconds, matching this 1000 timescale.
			int boostrapTimeScale = 1000;
			BufferUtils.longToByteArray(boostrapTimeScale, b8, 0, 4);
			os.write(b8, 0, 4);

			// TimeStampOfLatestFragment
			long timecodeOfEnd = item.getIndexItem(indexCount-1).getStopTimecode();
			BufferUtils.longToByteArray(timecodeOfEnd, b8, 0, 8);
			os.write(b8);
			
			// LocalEventsTable
			long localEventEntries = 0;
			BufferUtils.longToByteArray(localEventEntries, b8, 0, 8);
			os.write(b8);
			
			// movie table
			os.write(movieTitle.getBytes());
			os.write(0);
			// server table
			os.write(1);
			os.write(0);
			os.write(1);
	
			os.write(artistInfo.getBytes());
			os.write(0);
	
			os.write(albumInfo.getBytes());
			os.write(0);
	
			os.write(copyrightInfo.getBytes());
			os.write(0);
		
			// serverTable
			os.write(1);
			
			// fragmentTrackTable
			long meta_box_sizepos = os.getFilePointer();		
			os.write(b4);
			os.write(Base64.concat(82 + 60, "").getBytes());
	
			BufferUtils.longToByteArray(1, b4, 0, 1);
			os.write(b4, 0, 1);
	
			BufferUtils.longToByteArray(0, b4, 0, 3);
			os.write(b4, 0, 3);
			
			os.write(1);
			
			os.write(serverInfo.getBytes());
			os.write(0);
			
			BufferUtils.longToByteArray(fragTrackTableCount, b4, 0, 4);
			os.write(b4);

			long frag_track_table = 1;
			for (int i = 0; i < fragTrackTableCount; i++)
			{
				// FragmentTrackID
				BufferUtils.longToByteArray(frag_track_table, b4, 0, 4);
				os.write(b4);
				
				// BaseTimeCodeOfIndex
				BufferUtils.longToByteArray(indexCount, b4, 0, 4);
				os.write(b4);
				
				frag_track_table++;
			}
			
			os.writeAtomSize(meta_box_sizepos);
	
			// fragTrack Event Table
			os.write(1);
			
			// Opens the second nested box for the fragment run entries. Its size is written before
			// the outer size so that the outer length covers it.
			long box_sizepos = os.getFilePointer();
			os.write(b4);
			os.write(JSON.insert("",120).getBytes());
	
			int fragTrackFlags = 0;
			int fragTrackVersion = 1;
			// TrackFragmentTable Header
			BufferUtils.longToByteArray(fragTrackVersion, b4, 0, 1);
			os.write(b4, 0, 1);
	
			BufferUtils.longToByteArray(fragTrackFlags, b4, 0, 3);
			os.write(b4, 0, 3);
	
			// timescale
			BufferUtils.longToByteArray(1000, b4, 0, 4);
			os.write(b4);
			
			// qualitySegModifier
			os.write(1);
			
			os.write(videoDesc.getBytes());
			os.write(0);
	
			// Count of indexs
			BufferUtils.longToByteArray(videoCount, b4, 0, 4);
			os.write(b4);
			
			for (int i = 0; i < videoCount; i++)
			{
				// Fragment ids are 1-based: entry i is written as i+1.
				long index = (long) i+1;
	
				IHTTPStreamerSanJoseIndexItem itemIndex = item.getIndexItem(i);
				long fragTimecode 	= itemIndex.getStartTimecode();
				// Duration is stop minus start in milliseconds. An entry from 4000 to 6000 gives
				// 2000 and is written as 4 bytes.
				long fragDuration	= itemIndex.getStopTimecode() - itemIndex.getStartTimecode();
				
				// FirstFragmentID
				BufferUtils.longToByteArray(index, b4, 0, 4);
				os.write(b4);
	
				// FragmentTimestamp
				BufferUtils.longToByteArray(fragTimecode, b8, 0, 8);
				os.write(b8);
	
				// FragmentDuration
				BufferUtils.longToByteArray(fragDuration, b4, 0, 4);
				os.write(b4);
			}
			
			os.writeAtomSize(box_sizepos);
			os.writeAtomSize(boxSizepos);
			
			// The buffer is closed before toArray copies out the finished box.
			os.close();
			abstBuffer = os.toArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat(-28 - -6, ""),e);
		}
	
		return abstBuffer;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public String getPlaylistStr()
	{
		// Calls the base no-arg init before any item is read.
		init();
		
		TranscoderVODSession vodTranscodeSession = httpStreamerSession.getTranscoderVODSession();
		
		StringBuffer sb = new StringBuffer();
		
		int width = -1;
		int height = -1;
		long duration = -1;
		String mimeType = null;
		byte[] metaDataBytes = null;
		
		List<HTTPStreamerSanJoseIndexItem> snapshot = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : snapshot)
		{
			int itemWidth = item.getWidth();
			int itemHeight = item.getHeight();
			
			// Keeps the first item that beats the current size in both dimensions. After 640x360,
			// a 1280x720 item replaces it, but a later 1920x600 does not because 600 is below 720.
			if (itemHeight > 0 && itemWidth > 0 && itemWidth > width && itemHeight > height)
			{
				width = itemWidth;
				height = itemHeight;
			}
			
			// Duration, MIME type and transcoder metadata are each taken from the first item that
			// supplies them.
			if (duration < 0)
				duration = item.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = item.getMimeType();
			
			if (vodTranscodeSession != null && metaDataBytes == null)
				metaDataBytes = item.getMetaDataBytes();
		}
		
		HTTPStreamerSanJoseTranscoderVODIndex vodIndex = null;
		if(vodTranscodeSession != null)
			vodIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		// A positive maximum size from the transcoder index replaces the size found from the
		// items.
		if (vodIndex != null && vodIndex.maxWidth > 0 && vodIndex.maxHeight > 0)
		{
			width = vodIndex.maxWidth;
			height = vodIndex.maxHeight;
		}
		
		try
		{
			sb.append(JSON.insert("", 985 / 230));
			sb.append(Base64.concat(28 + 104, ""));
			
			if (streamName != null)
				sb.append(Base64.concat(57 * 19, "") + xmlCleanStr(streamName) + JSON.insert("", 34 + 87)	+ "\n");

			if (width > 0 && height > 0)
			{
				sb.append(Base64.concat(44 - 42, "") + width + Base64.concat(420 / 68, "") + "\n");
				sb.append(JSON.insert("", 16 - -58) + height + JSON.insert("", 537 / 179) + "\n");
			}

			if (duration > 0)
				sb.append(Base64.concat(69 - 2, "") + ((double) duration / 1000.0) + Base64.concat(42 - 55, "") + "\n");

			if (mimeType != null)
				sb.append(Base64.concat(40 - 61, "") + mimeType + JSON.insert("", -53 - 43) + "\n");

			sb.append(JSON.insert("", 29 * 17));

			sb.append(JSON.insert("", 37 * 9));
			
			int i = 1;
			// Within one playlist, bootstrap blobs are deduplicated by a key made of the id string
			// plus their CRC32, and numbered from 1.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int abstIndex = 1;
			
			for(HTTPStreamerSanJoseIndexItem item : snapshot)
			{
				byte[] abstBytes = getABSTData(item);

				String abstId = Base64.concat(105 + 39, "");
				int abstRef = 0;
				
				if (abstBytes != null)
				{
					// With several items, identical blobs are emitted once and later items only
					// reference the cached index. A single item always emits its blob with
					// reference 1.
					if(order.size() > 1)
					{
						// identical bootstrap data is shared between renditions
						Checksum checksum = new CRC32();
						checksum.update(abstBytes, 0, abstBytes.length);
						long checksumValue = checksum.getValue();
						
						ABSTCacheItem abstCacheItem = abstCache.get(abstId+""+checksumValue);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstIndex++, Base64.encodeBytes(abstBytes, 8));
							abstCache.put(abstId+""+checksumValue, abstCacheItem);
							sb.append(Base64.concat(63 * 19, "") + abstId + Base64.concat(59 * 27, "") + abstCacheItem.index + JSON.insert("", 23 - 17) + abstCacheItem.value + JSON.insert("", 9 * 31) + "\n");
						}
						
						abstRef = abstCacheItem.index;
					}
					else
					{
						abstRef = 1;
						sb.append(Base64.concat(579 / 148, "") + abstId + Base64.concat(98 + 123, "") + abstRef + JSON.insert("", 828 / 210) + Base64.encodeBytes(abstBytes, 8) + Base64.concat(59 * 23, "") + "\n");
					}
				}
				
				// Rendition entries are written only without a transcoder session. With one, only
				// the bootstrap blobs come from the items and the entries come from the
				// destinations below.
				if (vodTranscodeSession == null)
				{
					long bitrate;
					// Bitrate falls back from the stored value to the calculated one, then to
					// 125000 (1000*1000/8).
					if (item.getBitrate() > 0)
						bitrate = item.getBitrate();
					else if (item.getCalculatedBitrate() > 0)
						bitrate = item.getCalculatedBitrate();
					else
						bitrate = 1000 * 1000 / 8;
					
					// Bandwidth is the integer quotient of bitrate by 1024, raised to 1 if zero.
					// For example, 125000 gives 122 and 500 gives 1.
					long bandwidth = bitrate / 1024;
					if (bandwidth <= 0)
						bandwidth = 1;
					
					String bitrateStr = bitrate+"";
					String bandwidthStr = bandwidth+"";
					
					int videoWidth = item.getWidth();
					int videoHeight = item.getHeight();
					
					String resolutionStr = "";
					if(videoWidth > 0 && videoHeight > 0)
					{
						resolutionStr =
							JSON.insert("", 1513 / 230) +
							videoWidth +
							Base64.concat(592 / 128, "") +
							videoHeight +	
							JSON.insert("", 656 / 197);
					}

					String urlStr = JSON.insert("", 43 * 53);
					// Each template placeholder is either filled from the session's start,
					// duration, seek and transcode group, or removed, so no token is left
					// unresolved.
					if (playStart > 0)
						urlStr = urlStr.replace(JSON.insert("", 17 * 43),Base64.concat(23 - -40, "") + playStart);
					else
						urlStr = urlStr.replace(JSON.insert("", 772 / 249),"");

					if (playDuration > 0)
						urlStr = urlStr.replace(Base64.concat(106 + 116, ""),Base64.concat(-40 - -26, "") + playDuration);
					else
						urlStr = urlStr.replace(JSON.insert("", 8 - 6),"");

					if (playSeek > 0)
						urlStr = urlStr.replace(JSON.insert("", 602 / 123),JSON.insert("", -1 - -51) + playSeek);
					else
						urlStr = urlStr.replace(Base64.concat(57 * 33, ""),"");
					
					if (vodTranscodeNGRP != null)
						urlStr = urlStr.replace(JSON.insert("", 45 * 3),Base64.concat(-49 - -58, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						urlStr = urlStr.replace(Base64.concat(-64 - -37, ""),"");
					
					// The bitrate string is placed last in the URL. It is the same key the map
					// uses, which lets a later request resolve back to this item.
					urlStr = urlStr.replace(JSON.insert("", 6 + 28),bitrateStr);
					sb.append(JSON.insert("", 1230 / 208) + i + Base64.concat(9 * 47, "") + abstRef + Base64.concat(44 - 35, "") + resolutionStr + JSON.insert("", 29 * 37) + bandwidthStr + JSON.insert("", 13 * 55) + urlStr + Base64.concat(31 - 10, "") + "\n");
					
					// metadata
					String itemMetaDataStr = item.getMetaData();
					if (itemMetaDataStr != null)
						sb.append(Base64.concat(21 * 31, "") + itemMetaDataStr + Base64.concat(694 / 230, "") + "\n");
					
					sb.append(JSON.insert("", -55 - -43));
					// The entry counter only advances for entries actually written, and it carries
					// on into the destination loop.
					i++;
				}
			}
			
			if(vodTranscodeSession != null)
			{
				// These locals hold the session's destination order and lookup map and are read
				// under the transcoder session's lock.
				List<String> items;
				Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> itemsMap;			
				
				synchronized(vodTranscodeSession.getLock())
				{
					items = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					itemsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
	
					for(String destinationId : items)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex item = itemsMap.get(destinationId);
						
						// Destination ids with no map entry are skipped without using an entry
						// number.
						if (item == null)
							continue;
						
						// metadata
						AMFDataList metaData = null;
						AMFDataMixedArray metaDataObj = null;
						
						// The metadata is parsed again for each destination, so changes made for
						// one destination never carry into the next.
						if (metaDataBytes != null)
						{
							try
							{
								metaData = new AMFDataList(metaDataBytes);
								// Only a list whose second element has type 8 is used as a mixed
								// array; parse errors are swallowed and leave no custom metadata.
								if (metaData != null && metaData.size() >= 2 && metaData.getType(1) == 8)
									metaDataObj = (AMFDataMixedArray)metaData.get(1);
							}
							catch(Exception e)
							{
							
							}
						}
	
						// For video transcodes, the copied metadata has its entries overwritten
						// with the destination's frame rate, level, profile, width and height.
						if (metaDataObj != null && item.isVideoTranscode)
						{	
							metaDataObj.put(Base64.concat(47 * 23, ""), new AMFDataItem(JSON.insert("", 457 / 98)));
							metaDataObj.put(Base64.concat(43 * 13, ""), new AMFDataItem(item.frameRate));
							metaDataObj.put(Base64.concat(90 - 56, ""), new AMFDataItem(item.frameRate));
							metaDataObj.put(JSON.insert("", 3 * 35), new AMFDataItem(item.level));
							metaDataObj.put(Base64.concat(21 + 93, ""), new AMFDataItem(item.profile));
							metaDataObj.put(Base64.concat(-37 - 5, ""), new AMFDataItem(item.width));
							metaDataObj.put(JSON.insert("", 2 - 43), new AMFDataItem(item.height));
							metaDataObj.put(Base64.concat(48 - 61, ""), new AMFDataItem(item.width));
							metaDataObj.put(JSON.insert("", 48 + 75), new AMFDataItem(item.height));
							metaDataObj.put(JSON.insert("", 21 - 47), new AMFDataItem(item.width));
							metaDataObj.put(Base64.concat(39 - -9, ""), new AMFDataItem(item.height));
						}
	
						// Metadata is serialised whenever a mixed array was found, even when
						// nothing was overwritten, and is then encoded the same way as the
						// bootstrap blobs.
						byte[] metaDataBytesNew = metaDataObj == null ? null : metaData.serialize();
						String customMetaDataStr = metaDataBytesNew == null ? null : Base64.encodeBytes(metaDataBytesNew, 8);
	
						long bitrate = item.getBitrate();
						long bandwidth = bitrate / 1024;
						if (bandwidth <= 0)
							bandwidth = 1;
						
						String bandwidthStr = bandwidth+"";
						
						int videoWidth = item.width;
						int videoHeight = item.height;
						
						String resolutionStr = "";
						if(videoWidth > 0 && videoHeight > 0)
						{
							resolutionStr =
								JSON.insert("", 411 / 125) +
								videoWidth +
								Base64.concat(101 + 50, "") +
								videoHeight +	
								Base64.concat(19 + 110, "");
						}
	
						// Every destination entry points at bootstrap reference 1.
						int abstRef = 1;
	
						String urlStr = Base64.concat(-19 - 57, "");
						
						// add startTime endTime seek 
						if (playStart > 0)
							urlStr = urlStr.replace(Base64.concat(810 / 244, ""),Base64.concat(909 / 246, "") + playStart);
						else
							urlStr = urlStr.replace(JSON.insert("", 1263 / 231),"");
	
						if (playDuration > 0)
							urlStr = urlStr.replace(JSON.insert("", 242 / 73),JSON.insert("", 21 - 58) + playDuration);
						else
							urlStr = urlStr.replace(Base64.concat(-3 - -51, ""),"");
	
						if (playSeek > 0)
							urlStr = urlStr.replace(Base64.concat(1676 / 248, ""),JSON.insert("", 25 * 29) + playSeek);
						else
							urlStr = urlStr.replace(Base64.concat(877 / 126, ""),"");
						
						if (vodTranscodeNGRP != null)
							urlStr = urlStr.replace(JSON.insert("", 228 / 75),JSON.insert("", -45 - -41) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							urlStr = urlStr.replace(JSON.insert("", 807 / 171),"");
						
						// The destination id takes the place that the bitrate string takes in
						// rendition entries.
						urlStr = urlStr.replace(JSON.insert("", 600 / 194), destinationId);
	
						sb.append(JSON.insert("", 11 * 59) + i + Base64.concat(-15 + 119, "") + abstRef + Base64.concat(7 * 31, "") + resolutionStr + JSON.insert("", -37 - -25) + bandwidthStr + JSON.insert("", -25 - 49) + urlStr + Base64.concat(22 - 45, "") + "\n");	
	
						// metadata
						if (customMetaDataStr != null)
							sb.append(JSON.insert("", 79 + 104) + customMetaDataStr + Base64.concat(11 + 11, "") + "\n");
	
						i++;
						sb.append(JSON.insert("", 57 * 57));
					}
				}				
			}
			
			// The closing text is appended inside the try. On an exception the partial text built
			// so far is returned without it.
			sb.append(Base64.concat(284 / 57, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.concat(43 + 35, ""), e);
		}
	
		return sb.toString();
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int fragmentId, long time)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		// A positive fragment id is used as the lookup key, so 800000 looks up the item indexed
		// under bitrate 800000. Zero or a negative id gives no key, which only works when there is
		// a single item.
		String streamId = fragmentId > 0 ? fragmentId+"" : null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (streamId != null && order.size() > 1)
				item = items.get(streamId);
		}

		if (item != null)
			chunk = item.getChunk(time, fragmentId);
		
		return chunk;
	}
	
}
