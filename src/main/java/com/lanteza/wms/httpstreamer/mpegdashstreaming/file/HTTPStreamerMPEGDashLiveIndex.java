/*
 * Builds a live MPEG-DASH index over one or more live packetizers and renders MPD text from it.
 * init either creates one item for the requested live stream or, for media-list content, one item
 * per qualifying rendition, and appends each item to the order list. indexFile must run after
 * that: it makes each item index its stream and, if the item passes its codec checks, files it
 * into the all, video and audio sorted maps. Manifest generation and chunk lookup read those maps,
 * and a map's iteration order gives each item's representation position. The items map is the
 * single monitor guarding order and all three maps.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Items exist in two forms. order keeps every item created at init time in creation order,
 * including ones indexFile later skips. The three sorted maps hold only items that passed
 * indexing. Most accessors copy order under the monitor and loop over the copy.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";

	/**
	 * Video and audio bandwidths written into the manifest fall back to these values when an item
	 * reports a bitrate of zero or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formats manifest dates in GMT with US locale; a commons-lang FastDateFormat instance can be
	 * shared by concurrent manifest requests.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.concat(19 * 63, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Fixed 6000 ms value written into the MPD header by getProfileManifest; unlike the chunk
	 * target, it is not read from the packetizer.
	 */
	private int targetDurationMs = 6 * 1000;

	/**
	 * Orders rendition property maps ascending by a number parsed with Long.valueOf from one of
	 * two keys, trying the second key when the first is absent. If neither key is present,
	 * Long.valueOf throws NumberFormatException. Maps with identical contents compare as 0.
	 * Otherwise ties are forced to 1, so two distinct renditions with the same value, e.g. both
	 * 800000, are both kept in insertion order instead of one overwriting the other.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> o1, Map<String, String> o2)
		{
			int res = o1.equals(o2) ? 0 : 1;
			if (res != 0)
			{
				String s1 = o1.get(Base64.concat(40 - -20, ""));
				if (s1 == null)
					s1 = o1.get(Base64.concat(445 / 93, ""));
				Long bw1 = Long.valueOf(s1);
				String s2 = o2.get(JSON.insert("", 25 * 35));
				if (s2 == null)
					s2 = o2.get(Base64.concat(23 * 31, ""));
				Long bw2 = Long.valueOf(s2);

				res = bw1.compareTo(bw2);
				
				// never consider two streams equal
				if(res == 0)
					res = 1;
			}
			return res;
		}
	};

	/**
	 * Every filed item, keyed by its combined properties; iteration order sets representation
	 * positions for chunk type 0. This map is also the monitor for all four collections.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items that have audio, keyed by audio-only properties; a position here is the representation
	 * index for chunk type 2.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items that have video, keyed by video-only properties; a position here is the representation
	 * index for chunk type 1.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);

	/**
	 * Items in creation order from init or indexPlaylist. indexFile walks a snapshot of this list,
	 * and getChunk uses it directly when it holds exactly one item.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	/**
	 * After the base init, sets up a disconnected stream bound to the session and then fills
	 * order. Media reader content type 2 is treated as a media list and expanded by indexPlaylist;
	 * any other type is looked up as a single live packetizer.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String filePath, String filePathExt, String requestFilePath, long httpStreamerChunkDurationTarget, long httpStreamerServerWaitTime, long offset, TimedTextRequest timedTextRequest, String fileParametersStr)
	{
		super.init(httpStreamerApplicationContext, httpStreamerSession, filePath, filePathExt, requestFilePath, httpStreamerChunkDurationTarget, httpStreamerServerWaitTime, offset, timedTextRequest, fileParametersStr);

		MediaStreamMap streams = appInstance.getStreams();
		// The disconnected stream gets the request path and extension as its name, an empty
		// property set, and a link to the HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(requestFilePath, null, filePathExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		int mediaContentType = appInstance.getMediaReaderContentType(filePathExt);
		if (mediaContentType == 2)
			indexPlaylist();
		else
		{
			// The extension and request path are joined, and a fixed prefix is stripped if
			// present; the remaining text is the packetizer lookup name.
			String streamFullName = filePathExt + "" + requestFilePath;
			String streamPrefix = Base64.concat(196 / 43, "");
			
			if (streamFullName.startsWith(streamPrefix))
				streamFullName = streamFullName.substring(streamPrefix.length());
			
			String liveStreamName = streamFullName;
			String liveStreamTranscoderName = httpStreamerSession.getLiveStreamingPacketizer();
			// The transcoder name comes from the session. The cast means a packetizer of another
			// type under this name would throw ClassCastException here.
			LiveStreamPacketizerMPEGDash lspMPEGDash = (LiveStreamPacketizerMPEGDash) streams.getLiveStreamPacketizer(liveStreamName, liveStreamTranscoderName, false);

			// Only a found packetizer produces an item. On a miss, a warning is logged and order
			// stays empty, so later manifests return null and chunk requests find no item.
			if (lspMPEGDash != null)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(liveStreamName);
				item.setLivePacketizer(lspMPEGDash);
				// order is changed only while holding the items monitor, the same one
				// getItemSnapshot and getChunk take.
				synchronized (items)
				{
					order.add(item);
				}
			}
			else
			{
				// The warning names the application, instance, extension and request path joined
				// together, plus the lookup name.
				String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + filePathExt + "" + requestFilePath;
				String sMsg = JSON.insert("", 689 / 115) + fullStreamName + JSON.insert("", 23 * 51) + liveStreamName + JSON.insert("", 118 - 107);
				WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
			}
		}
	}

	// Adds an index item for each rendition of the first media list segment

	public void indexPlaylist()
	{
		String fullName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		String transcoderName = httpStreamerSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = appInstance.getStreams();

		try
		{
			// Each failure path below sets reloadMediaList to true and returns without adding
			// items: an unparsed list, no first segment, or a segment with no renditions.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				String sMsg = JSON.insert("", 33 * 41) + fullName + Base64.concat(19 * 59, "");
				WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				String sMsg = JSON.insert("", 33 * 3) + fullName + JSON.insert("", 27 * 21);
				WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
				return;
			}

			List mediaListRenditions = mediaListSegment.getRenditions();
			int numRenditions = mediaListRenditions.size();
			if (numRenditions <= 0)
			{
				reloadMediaList = true;
				String sMsg = JSON.insert("", 9 * 33) + fullName + Base64.concat(3 * 47, "");
				WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
				return;
			}

			// Cleared as soon as at least one rendition exists, even if none of them qualifies in
			// the loop below.
			reloadMediaList = false;

			Iterator<MediaListRendition> itRenditions = mediaListRenditions.iterator();
			while (itRenditions.hasNext())
			{
				MediaListRendition rendition = itRenditions.next();
				int type = rendition.getType();
				// Only renditions of type 9 that are not flagged audio-only become items; all
				// others are ignored.
				if (type == 9 && !rendition.isWowzaAudioOnly())
				{
					String lspStreamName = rendition.getName();
					// The rendition name loses a fixed prefix, if present, before it is used to
					// look up the packetizer.
					String streamPrefix = JSON.insert("", 55 * 41);
					if (lspStreamName.startsWith(streamPrefix))
						lspStreamName = lspStreamName.substring(streamPrefix.length());

					long bitrateAudio = rendition.getBitrateAudio();
					long bitrateVideo = rendition.getBitrateVideo();
					long bitrateTotal = rendition.getBitrateTotal();
					// A positive total bitrate wins; otherwise audio plus video is used. For
					// example, total 0 with audio 128000 and video 2000000 gives 2128000.
					long bandwidth = bitrateTotal > 0 ? bitrateTotal : bitrateAudio + bitrateVideo;
					String audioLang = rendition.getLanguage();

					// The packetizer is looked up per rendition name, and the item is created and
					// added to order whether or not one was found.
					LiveStreamPacketizerMPEGDash lspMPEGDash = (LiveStreamPacketizerMPEGDash) streams.getLiveStreamPacketizer(lspStreamName, transcoderName, false);
					HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
					item.setStreamName(lspStreamName);
					item.setBitrate(bandwidth);
					item.setBitrateAudio(bitrateAudio);
					item.setBitrateVideo(bitrateVideo);
					item.setAudioLang(audioLang);
					item.setLivePacketizer(lspMPEGDash);
					synchronized (items)
					{
						order.add(item);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop and is logged with the full name; items added before it
			// stay in order.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(1414 / 222, "") + fullName + JSON.insert("", 57 - 48), e);
		}
	}

	/**
	 * Indexes every item in a snapshot of order and files those that pass the checks into the
	 * sorted maps. Returns true only if at least one filed item has audio or video. Items that
	 * fail a check are logged and skipped but stay in order, so getNumStreams and the stream-name
	 * lists still count them.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String fileParametersStr)
	{
		boolean itemAdded = false;
		String transcoderName = httpStreamerSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = appInstance.getStreams();

		String fullName = appInstance.getContextStr() + "" + fileParametersStr;

		// Looping over a copy lets indexStream run without holding the monitor, while other
		// threads can still take it.
		List<HTTPStreamerMPEGDashLiveIndexItem> orderCopy = this.getItemSnapshot();
		Iterator<HTTPStreamerMPEGDashLiveIndexItem> it = orderCopy.iterator();
		while (it.hasNext())
		{
			HTTPStreamerMPEGDashLiveIndexItem tmpIndex = it.next();
			try
			{
				// Each item indexes its own stream first; the bitrates and codec info checked
				// below are read after this call.
				tmpIndex.indexStream(httpStreamerSession, tmpIndex.getStreamName());

				// Round bandwidth down to whole kbps

				long bitsPerSecondVideo = (tmpIndex.getBitrateVideo() / 1000L) * 1000L;
				// Integer division then multiplication rounds down to whole kbps, e.g. 1234567
				// becomes 1234000. A rate under 1000 becomes 0, and the item is then treated as
				// lacking that media type.
				long bitsPerSecondAudio = (tmpIndex.getBitrateAudio() / 1000L) * 1000L;
				long bitsPerSecond = (tmpIndex.getBitrate() / 1000L) * 1000L;

				// Presence of video or audio is decided by the rounded bitrates, not by whether
				// codec info exists.
				boolean lspHasVideo = bitsPerSecondVideo > 0 ? true : false;
				boolean lspHasAudio = bitsPerSecondAudio > 0 ? true : false;

				// An item with no indexed segments is skipped. The manifest builders read the
				// first and last index items of every filed item.
				if (tmpIndex.getItemCount() < 1)
				{
					String sMsg = Base64.concat(599 / 86, "") + fullName + JSON.insert("", 253 / 48);
					WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
					continue;
				}

				// When the bitrate shows video but codec info is missing, the item is skipped. It
				// stays in order, so a later indexFile call checks it again.
				if (lspHasVideo && tmpIndex.codecInfoVideo == null)
				{
					String sMsg = Base64.concat(59 * 15, "") + fullName + Base64.concat(-49 - 1, "");
					WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
					continue;
				}

				if (lspHasAudio)
				{
					if (tmpIndex.codecInfoAudio == null)
					{
						String sMsg = JSON.insert("", -54 - -43) + fullName + JSON.insert("", 472 / 103);
						WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
						continue;
					}

					int audioSampleRate = tmpIndex.codecInfoAudio.getAudioSampleFrequency();
					// For audio codec id 1, which the manifest code parses with AC3Utils, only a
					// 48000 Hz sample rate is accepted; e.g. 44100 is logged and the item skipped.
					if (tmpIndex.codecInfoAudio.getCodecId() == 1)
					{
						if (audioSampleRate != 48000)
						{
							String sMsg = JSON.insert("", -6 - -33) + fullName + JSON.insert("", 175 / 40) + audioSampleRate + Base64.concat(47 * 25, "");
							WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
							continue;
						}
					}

				}

				// Items with neither media type still reach the all-items map below, but they do
				// not make the return value true.
				if (lspHasVideo || lspHasAudio)
					itemAdded = true;

				synchronized (items)
				{
					String lang = tmpIndex.getAudioLang();
					MediaCodecInfoVideo mediaCodecInfoVideo = tmpIndex.getCodecInfoVideo();
					MediaCodecInfoAudio mediaCodecInfoAudio = tmpIndex.getCodecInfoAudio();

					// Defaults to 2, but it is only written into the maps when audio is present.
					int numChannelsAudio = 2;
					if (lspHasAudio)
						numChannelsAudio = tmpIndex.codecInfoAudio.getAudioChannels();

					if (lspHasVideo)
					{
						// The video key holds the rounded video rate and the codec string built
						// from the codec info.
						Map<String, String> renditionPropsVideo = new HashMap<String, String>();
						renditionPropsVideo.put(JSON.insert("", 91 + 28), bitsPerSecondVideo + "");
						String videoCodec = MPEGDashUtils.videoCodecIdToString(mediaCodecInfoVideo.getCodecId(), mediaCodecInfoVideo);
						renditionPropsVideo.put(Base64.concat(406 / 77, ""), videoCodec);
						itemsVideo.put(renditionPropsVideo, tmpIndex);
					}

					if (lspHasAudio)
					{
						// The audio key holds the rounded audio rate, channel count, language and
						// codec string.
						Map<String, String> renditionPropsAudio = new HashMap<String, String>();
						renditionPropsAudio.put(JSON.insert("", 83 - 37), bitsPerSecondAudio + "");
						renditionPropsAudio.put(Base64.concat(124 + 3, ""), numChannelsAudio + "");
						renditionPropsAudio.put(JSON.insert("", 440 / 75), lang);
						String audioCodec = MPEGDashUtils.audioCodecIdToString(mediaCodecInfoAudio.getCodecId(), mediaCodecInfoAudio);
						renditionPropsAudio.put(JSON.insert("", 59 * 61), audioCodec);
						itemsAudio.put(renditionPropsAudio, tmpIndex);
					}

					// The combined key carries the overall rounded rate plus whichever video and
					// audio properties apply, so one item can sit in all three maps under
					// different keys.
					Map<String, String> renditionProps = new HashMap<String, String>();
					renditionProps.put(JSON.insert("", 70 + 115), bitsPerSecond + "");
					if (lspHasVideo)
					{
						renditionProps.put(Base64.concat(114 + 49, ""), bitsPerSecondVideo + "");
						String videoCodec = MPEGDashUtils.videoCodecIdToString(mediaCodecInfoVideo.getCodecId(), mediaCodecInfoVideo);
						renditionProps.put(JSON.insert("", 41 + 49), videoCodec);
					}
					if (lspHasAudio)
					{
						renditionProps.put(JSON.insert("", 40 - 47), bitsPerSecondAudio + "");
						renditionProps.put(Base64.concat(19 - -53, ""), numChannelsAudio + "");
						renditionProps.put(Base64.concat(-45 - -48, ""), lang);
						String audioCodec = MPEGDashUtils.audioCodecIdToString(mediaCodecInfoAudio.getCodecId(), mediaCodecInfoAudio);
						renditionProps.put(JSON.insert("", 26 + 15), audioCodec);
					}

					// getItemsByType(0) later returns the items filed here in comparator order.
					items.put(renditionProps, tmpIndex);
				}
			}
			catch (Exception e)
			{
				// A failure on one item is logged and the loop moves on, so the remaining items
				// are still filed.
				String sMsg = JSON.insert("", 61 * 9) + fullName + JSON.insert("", 11 * 41);
				WMSLoggerFactory.getLogger(CLASS).error(sMsg, e);
			}
		}

		return itemAdded;
	}

	@Override
	public void open()
	{
	}

	@Override
	public void close()
	{
	}

	public MPEGDashDashChunk getChunk(int chunkType, long chunkNumber)
	{
		return null;
	}

	/**
	 * Counts every item in order, including those indexFile skipped.
	 */
	public int getNumStreams()
	{
		int size = 0;
		List<HTTPStreamerMPEGDashLiveIndexItem> orderCopy = this.getItemSnapshot();
		size = orderCopy.size();
		return size;
	}

	/**
	 * Raw names in creation order, without adjustStreamName; duplicates are kept.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderCopy = this.getItemSnapshot();
		Iterator<HTTPStreamerMPEGDashLiveIndexItem> it = orderCopy.iterator();
		while (it.hasNext())
		{
			HTTPStreamerMPEGDashLiveIndexItem item = it.next();
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	/**
	 * Copies order while holding the items monitor. Callers loop over the copy, so additions made
	 * meanwhile by init or indexPlaylist cannot cause ConcurrentModificationException in their
	 * loops.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemSnapshot()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsSnapshot = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized (items)
		{
			itemsSnapshot.addAll(order);
		}
		return itemsSnapshot;
	}

	/**
	 * Names pass through adjustStreamName, and any that come back null are dropped, so this list
	 * can be shorter than getNumStreams.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemsSnapshot = this.getItemSnapshot();
		Iterator<HTTPStreamerMPEGDashLiveIndexItem> it = itemsSnapshot.iterator();
		while (it.hasNext())
		{
			HTTPStreamerMPEGDashLiveIndexItem item = it.next();
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}

	/**
	 * Distinct total bitrates in first-seen order; e.g. items at 800000, 800000 and 1200000 give
	 * two entries. These are the unrounded item values, unlike the rounded keys in the maps.
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> bitratesLongs = new ArrayList<Long>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemsSnapshot = this.getItemSnapshot();
		Iterator<HTTPStreamerMPEGDashLiveIndexItem> it = itemsSnapshot.iterator();
		while (it.hasNext())
		{
			HTTPStreamerMPEGDashLiveIndexItem item = it.next();
			// The Long is built by parsing the decimal string of the item's long bitrate.
			Long bitrate = new Long(item.getBitrate() + "");
			if (!bitratesLongs.contains(bitrate))
				bitratesLongs.add(bitrate);
		}

		return bitratesLongs;
	}

	/**
	 * Same distinct, first-seen walk as getBitratesLongs, returning the unrounded totals as
	 * decimal strings.
	 */
	@Override
	public List<String> getBitratesStrings()
	{
		List<String> bitratesStrings = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemsSnapshot = this.getItemSnapshot();
		Iterator<HTTPStreamerMPEGDashLiveIndexItem> it = itemsSnapshot.iterator();
		while (it.hasNext())
		{
			HTTPStreamerMPEGDashLiveIndexItem item = it.next();
			String bitrate = item.getBitrate() + "";
			if (!bitratesStrings.contains(bitrate))
				bitratesStrings.add(bitrate);
		}

		return bitratesStrings;
	}

	/**
	 * Distinct unrounded audio bitrates as strings, in creation order; items without audio
	 * contribute "0" once.
	 */
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> bitratesAudio = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemsSnapshot = this.getItemSnapshot();
		Iterator<HTTPStreamerMPEGDashLiveIndexItem> it = itemsSnapshot.iterator();
		while (it.hasNext())
		{
			HTTPStreamerMPEGDashLiveIndexItem item = it.next();
			String bitrate = item.getBitrateAudio() + "";
			if (!bitratesAudio.contains(bitrate))
				bitratesAudio.add(bitrate);
		}

		return bitratesAudio;
	}

	/**
	 * Distinct unrounded video bitrates as strings, in creation order; items without video
	 * contribute "0" once.
	 */
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> bitratesVideo = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemsSnapshot = this.getItemSnapshot();
		Iterator<HTTPStreamerMPEGDashLiveIndexItem> it = itemsSnapshot.iterator();
		while (it.hasNext())
		{
			HTTPStreamerMPEGDashLiveIndexItem item = it.next();
			String bitrate = item.getBitrateVideo() + "";
			if (!bitratesVideo.contains(bitrate))
				bitratesVideo.add(bitrate);
		}

		return bitratesVideo;
	}

	/**
	 * representationId is a zero-based position in the sorted list for the chunk type. Negative or
	 * out-of-range positions, or a chunk type other than 0, 1 or 2, give null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem ret = null;

		List<HTTPStreamerMPEGDashLiveIndexItem> list = getItemsByType(chunkType);
		if (representationId >= 0 && representationId < list.size())
			ret = list.get(representationId);

		return ret;
	}

	/**
	 * Looks the string up in the combined map while holding the monitor, and returns the adjusted
	 * name of the item found, or null when none is found.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			item = items.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	/**
	 * Same lookup as bitrateStrToStreamName, but against the audio map, under the shared items
	 * monitor.
	 */
	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			item = itemsAudio.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	/**
	 * Same lookup as bitrateStrToStreamName, but against the video map, under the shared items
	 * monitor.
	 */
	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			item = itemsVideo.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	// chunk type 0: all items, 1: video items, 2: audio items
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int chunkType)
	{
		// Each call returns a new list copied under the monitor, in the comparator's ascending
		// order; any other chunk type gives an empty list.
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsByType = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		if (chunkType == 0)
		{
			synchronized (items)
			{
				itemsByType.addAll(items.values());
			}
		}
		else
		{
			if (chunkType == 1)
			{
				synchronized (items)
				{
					itemsByType.addAll(itemsVideo.values());
				}
			}
			else if (chunkType == 2)
			{
				synchronized (items)
				{
					itemsByType.addAll(itemsAudio.values());
				}

			}
		}

		return itemsByType;
	}

	/**
	 * Uses the shared GMT formatter for the header date values.
	 */
	public String getDateString(Date time)
	{
		return fastDateFormat.format(time);
	}

	public byte[] getABSTData(String requestFilePath)
	{
		return null;
	}

	/**
	 * Segment manifests are not built for live. This logs a warning with the application context
	 * and returns null, so getManifest type 3 always yields null.
	 */
	private final MPEGDashProfileManifest getSegmentManifest(int chunkType, boolean includeVideo, boolean includeAudio)
	{
		String sMsg = JSON.insert("", -29 - 5) + appInstance.getContextStr() + Base64.concat(83 - 74, "");
		WMSLoggerFactory.getLogger(CLASS).warn(sMsg);
		return null;
	}

	/**
	 * Renders the whole MPD as one string: header, optional content protection, one period, then a
	 * video set and an audio set as requested. chunkType picks how representations address
	 * segments. Type 2 appends one entry per chunk number for every representation. Type 1 writes
	 * one block with timescale, duration and first chunk number before the first representation.
	 * Type 0 writes one block of per-segment start and duration values taken from the first item
	 * only.
	 */
	private final MPEGDashProfileManifest getProfileManifest(int chunkType, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		StringBuffer manifestBuffer = new StringBuffer();

		// Three fresh sorted copies; positions in the video and audio lists match the indexes that
		// getChunk resolves for chunk types 1 and 2.
		List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemsByType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = getItemsByType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = getItemsByType(2);

		// Returns null when nothing is filed, or when only one media type is requested and no item
		// has it.
		if (items.isEmpty() || (includeVideo && !includeAudio && itemsVideo.isEmpty()) || (includeAudio && !includeVideo && itemsAudio.isEmpty()))
			return null;

		// The first item in comparator order, the lowest value, supplies timing, DRM namespaces
		// and the audio language for the whole manifest.
		HTTPStreamerMPEGDashLiveIndexItem sst = items.get(0);
		sst.getDuration();
		boolean hasAudio = sst.getCodecInfoAudio() != null;
		boolean hasVideo = sst.getCodecInfoVideo() != null;

		// The first and last index items of that item bound the live window used for the start
		// time and the buffer time.
		IHTTPStreamerMPEGDashIndexItem minSeg = sst.getIndexItem(0);
		IHTTPStreamerMPEGDashIndexItem maxSeg = sst.getIndexItem(sst.getItemCount() - 1);

		long mediaPresentationDurationMs = 0;
		// Default used when there is no first index item: 90% of the chunk target, e.g. 2000 ms
		// gives 1800 ms.
		long minBufferTimeMs = this.chunkDurationTarget * 9 / 10;

		// Stays at the current time when the item has no first index item.
		Date availabilityStartTime = new Date();
		if (minSeg != null)
		{
			long startTimecode = minSeg.getStartTimecode();
			long stopTimecode = minSeg.getStopTimecode();
			long duration = stopTimecode - startTimecode;
			long startNumber = minSeg.getIndex();

			// Start time is the first segment's creation time minus its duration; e.g. start 10000
			// and stop 12000 give creation time minus 2000 ms.
			long time = minSeg.getCreationDate().getTime() - duration;
			availabilityStartTime = new Date(time);

			if (maxSeg != null)
			{
				Date creationDate = maxSeg.getCreationDate();
				// Newest creation time plus one chunk target plus 1000 ms, minus now. For example,
				// a target of 2000 with the newest segment created 500 ms ago gives 2500 ms.
				time = creationDate.getTime() + this.chunkDurationTarget + 1000L - (new Date().getTime());
				// A result of zero or less is replaced by 1000 ms.
				minBufferTimeMs = time > 0 ? time : 1000L;
			}
		}

		items = getItemsByType(0);
		// The chunk target and the publish-time flag come from the first item's packetizer; every
		// representation below is checked against this target.
		int chunkDurationTargetMs = items.get(0).getLivePacketizer().getChunkDurationTarget();
		boolean publishTime = items.get(0).getLivePacketizer().getMpdPublishTime();

		// 1.5x the chunk duration
		int stretchFactor = chunkDurationTargetMs * 3 / 2;

		manifestBuffer.append(Base64.concat(63 * 23, ""));
		manifestBuffer.append(JSON.insert("", 1335 / 236));
		manifestBuffer.append(Base64.concat(41 - -39, ""));
		manifestBuffer.append(Base64.concat(59 * 45, ""));

		// Content protection section

		CencInfo cencInfo = sst.getEncInfo();
		// Only valid CENC info on the first item adds this section, with one line per DRM whose
		// namespace string is non-null.
		if (cencInfo != null && cencInfo.isValid())
		{
			manifestBuffer.append(JSON.insert("", -46 + 76));
			
			Map drms = cencInfo.getDRMs();
			if (drms != null)
			{
				for (CencDRMInfo drm : (Collection<CencDRMInfo>) drms.values())
				{
					String drmNamespaceStr = drm.getNameSpaceString();
					if (drmNamespaceStr != null)
					{
						manifestBuffer.append(JSON.insert("%&'()", 780 / 141) + drmNamespaceStr + "\n");
					}
				}
			}
		}

		manifestBuffer.append(JSON.insert("", 32 - 28));
		// Chunk type 2 gets a different fixed header piece from the other types.
		if (chunkType == 2)
			manifestBuffer.append(Base64.concat(-42 - -38, ""));
		else
			manifestBuffer.append(Base64.concat(63 - -30, ""));
		manifestBuffer.append(Base64.concat(394 / 121, ""));
		// The buffer time from above, in the form returned by millisToDurationStr.
		manifestBuffer.append(JSON.insert("", 5 * 27) + MPEGDashUtils.millisToDurationStr(minBufferTimeMs) + JSON.insert("", 45 - -63) + "\n");
		// The publish time is the current time and is written only when the packetizer enables it;
		// the availability start time is always written.
		if (publishTime)
			manifestBuffer.append(JSON.insert("", 24 - -32) + getDateString(new Date()) + JSON.insert("", 349 / 80) + "\n");
		manifestBuffer.append(JSON.insert("", 31 + 4) + getDateString(availabilityStartTime) + JSON.insert("", 11 + 5) + "\n");
		// Writes the 1.5x chunk value; integer arithmetic truncates, e.g. 2001 ms gives 3001 ms.
		manifestBuffer.append(Base64.concat(91 + 41, "") + MPEGDashUtils.millisToDurationStr(stretchFactor) + Base64.concat(17 * 13, "") + "\n");
		// Always the fixed 6000 ms field, whatever the packetizer's chunk target is.
		manifestBuffer.append(JSON.insert("", 3 * 31) + MPEGDashUtils.millisToDurationStr(targetDurationMs) + JSON.insert("", 36 + 126) + "\n");
		manifestBuffer.append(JSON.insert("", 43 * 61));

		// The base class's stream name is written into the header.
		manifestBuffer.append(Base64.concat(173 / 44, "") + streamName + JSON.insert("", 29 - 17) + "\n");

		manifestBuffer.append(JSON.insert("", -56 - 47));
		manifestBuffer.append(JSON.insert("", 11 * 49));

		int periodId = 0;
		// A single period with id 0 and a presentation duration of 0 ms.
		manifestBuffer.append(Base64.concat(-50 - -23, "") + periodId + Base64.concat(457 / 137, "") + MPEGDashUtils.millisToDurationStr(mediaPresentationDurationMs) + JSON.insert("", 43 * 63) + "\n");

		// Pre-incremented per adaptation set, so video gets 0 and audio 1 when both are written,
		// or audio gets 0 when written alone.
		int adaptationSetId = -1;
		int templateMode = 0;

		// Video section

		if (includeVideo && !itemsVideo.isEmpty())
		{
			String videoSetAttr = Base64.concat(49 * 43, "");
			// Opens the video set with its id and fixed attributes.
			manifestBuffer.append(JSON.insert("", 948 / 145) + ++adaptationSetId + Base64.concat(85 + 94, "") + videoSetAttr + JSON.insert("", 7 * 63) + "\n");

			// Running maxima and change flags. A flag turns on when a later representation differs
			// from the running maximum, e.g. widths 1280 then 640 set maxWidthChanged, while 1280
			// then 1280 leave it off.
			int maxWidth = 0;
			int maxHeight = 0;
			double videoFPS = 0.0;
			boolean maxWidthChanged = false;
			boolean maxHeightChanged = false;
			boolean maxFrameRateChanged = false;

			for (int i = 0; i < itemsVideo.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem sstVideo = itemsVideo.get(i);
				// A null item aborts the whole manifest with null instead of writing a partial
				// set.
				if (sstVideo == null)
					return null;

				// A valid CENC info on this item adds a protection line with algorithm and KID,
				// then each DRM's content-protection text that is non-null.
				CencInfo streamCencInfo = sstVideo.getEncInfo();
				if (streamCencInfo != null && streamCencInfo.isValid())
				{
					manifestBuffer.append(Base64.concat(292 / 96, "") + streamCencInfo.getAlgorithmString() + Base64.concat(-34 + 95, "") + streamCencInfo.getKID() + Base64.concat(25 + 53, "") + "\n");
					
					Map drms = streamCencInfo.getDRMs();
					if (drms != null)
					{
						for (CencDRMInfo drm : (Collection<CencDRMInfo>) drms.values())
						{
							String cp = drm.getMPEGDashCPString(Base64.concat(1137 / 236, "$%&'()*+"), streamCencInfo.getIsRotatingKeys());
							if (cp != null)
								manifestBuffer.append(cp);
						}
					}
				}
				
				String videoItemName = "";
				// When the packetizer randomizes media names, a fixed piece plus 8 random
				// characters goes into this representation's media names. The names therefore
				// differ on each manifest request.
				if (sstVideo.getLivePacketizer().isRandomizeMediaName())
					videoItemName = JSON.insert("", 230 / 40) + HTTPStreamerUtils.getRandomString(8);

				// Defaults to 500000 when the video bitrate is not positive; otherwise it is
				// rounded down to whole kbps as in indexFile.
				long bitsPerSecond = BITRATE_DEFAULT_VIDEO;
				if (sstVideo.getBitrateVideo() > 0)
					bitsPerSecond = (sstVideo.getBitrateVideo() / 1000L) * 1000L;

				int width = sstVideo.getWidth();
				int height = sstVideo.getHeight();

				String liveStreamSegmentPrefixName = appInstance.getContextStr() + "" + sstVideo.getStreamName();

				long timeScale = sstVideo.getTimescaleVideo();
				double frameRate = sstVideo.getFrameRate();
				// For example, 29.97002997 becomes 29.97, so differences below the third decimal
				// place do not set maxFrameRateChanged.
				frameRate = (double) Math.round(frameRate * 1000.0) / 1000.0; // round to 3 places
				if (videoFPS != frameRate && videoFPS != 0)
					maxFrameRateChanged = true;
				videoFPS = Math.max(videoFPS, frameRate);

				String videoCodec = MPEGDashUtils.videoCodecIdToString(sstVideo.codecInfoVideo.getCodecId(), sstVideo.codecInfoVideo);

				int videoDisplayWidth = sstVideo.codecInfoVideo.getDisplayWidth();
				int videoDisplayHeight = sstVideo.codecInfoVideo.getDisplayHeight();
				// Uses the codec's display width and height, not the getWidth and getHeight values
				// read above.
				String resolutionAttr = Base64.concat(875 / 244, "") + videoDisplayWidth + Base64.concat(-46 - -58, "") + videoDisplayHeight + Base64.concat(42 + 57, "") + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.insert("", 11 * 53);

				maxWidthChanged |= (videoDisplayWidth != maxWidth && maxWidth != 0);
				maxHeightChanged |= (videoDisplayHeight != maxHeight && maxHeight != 0);
				maxWidth = Math.max(maxWidth, videoDisplayWidth);
				maxHeight = Math.max(maxHeight, videoDisplayHeight);

				// The representation id is the period id, set id and list position joined as text;
				// e.g. 0, 1 and 2 give 012.
				String representationId = "" + periodId + "" + adaptationSetId + "" + i;

				int boundaryDuration = sstVideo.getLivePacketizer().getChunkDurationTarget();
				// A packetizer whose chunk target differs from the first item's is logged as an
				// error. The manifest is still built, and every duration uses the first item's
				// target.
				if (boundaryDuration != chunkDurationTargetMs)
				{
					String sMsg = Base64.concat(9 - -15, "") + liveStreamSegmentPrefixName + Base64.concat(55 + 106, "") + adaptationSetId + Base64.concat(5 - 43, "") + representationId + JSON.insert("", 55 * 43) + chunkDurationTargetMs + "" + boundaryDuration;
					WMSLoggerFactory.getLogger(CLASS).error(sMsg);
				}

				// First and last chunk numbers of this representation; in chunk type 2, every
				// number in between gets an entry.
				long vidFirstChunk = sstVideo.getIndexItem(0).getIndex();
				long vidLastChunk = sstVideo.getIndexItem(sstVideo.getItemCount() - 1).getIndex();

				if (chunkType == 2)
				{
					manifestBuffer.append(Base64.concat(26 + 38, "") + representationId + JSON.insert("", 13 + 91) + videoCodec + Base64.concat(-46 - -44, "") + resolutionAttr + JSON.insert("", 55 * 23) + bitsPerSecond + JSON.insert("", -25 + 61) + "\n");
					if (templateMode != 0)
					{
						manifestBuffer.append(JSON.insert("", 7 - 37));
						manifestBuffer.append(JSON.insert("", 45 * 21) + videoItemName + Base64.concat(22 + 10, "")
								+ Base64.concat(9 * 63, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.concat(25 * 55, "") + representationId + Base64.concat(62 - 55, "")
								+ Base64.concat(21 * 43, "") + Base64.concat(43 * 31, "")
								+ JSON.insert("", 1426 / 250)
								+ Base64.concat(21 * 7, "")
								+ JSON.insert("", 13 * 27)
								+ Base64.concat(911 / 207, "") + JSON.insert("", 903 / 193)
								+ "\n");
						manifestBuffer.append(JSON.insert("", 61 + 48));
					}
					// Duration in timescale units: e.g. a 2000 ms target at timescale 90000 gives
					// 180000.
					manifestBuffer.append(JSON.insert("", 83 + 75) + timeScale + JSON.insert("", 29 * 47)
							+ chunkDurationTargetMs * timeScale / 1000L
							+ Base64.concat(53 - -30, "") + vidFirstChunk + JSON.insert("", -49 - 47)
							+ "\n");
					if (templateMode == 0)
					{
						manifestBuffer.append(JSON.insert("", -17 - 34) + videoItemName + Base64.concat(57 * 53, "")
								+ JSON.insert("", 1136 / 247) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.concat(32 - -55, "") + representationId + JSON.insert("", 611 / 191)
								+ JSON.insert("", 606 / 113)
								+ JSON.insert("", 51 * 47) + JSON.insert("", 43 * 43)
								+ Base64.concat(24 - -41, "")
								+ Base64.concat(-2 - -15, "")
								+ JSON.insert("", 21 * 19) + Base64.concat(1300 / 223, "")
								+ "\n");
					}
					// Chunk numbers are cast to int; e.g. first 15 and last 20 write six entries.
					for (int j = (int) vidFirstChunk; j <= (int) vidLastChunk; j++)
					{
						manifestBuffer.append(Base64.concat(56 + 26, "") + videoItemName
								+ Base64.concat(-16 + 82, "") + JSON.insert("", 115 - 70)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 30 - 28) + representationId
								+ JSON.insert("", 102 + 120) + j + JSON.insert("", 29 + 104)
								+ Base64.concat(479 / 89, "")
								+ Base64.concat(5 - 7, "")
								+ Base64.concat(1550 / 242, "")
								+ Base64.concat(102 - 45, "") + JSON.insert("", -42 - -2)
								+ Base64.concat(15 * 21, "") + "\n");
					}
					manifestBuffer.append(Base64.concat(78 + 16, ""));
					manifestBuffer.append(JSON.insert("", -18 - 4));
				}
				else if (chunkType == 1)
				{
					long startTimecode = 0;
					// Written once, before the first representation, using that item's timescale
					// and first chunk number; later representations add only their own line.
					if (i == 0)
					{
						manifestBuffer.append(JSON.insert("", 1033 / 251)
								+ startTimecode + JSON.insert("", 123 - 111) + timeScale
								+ JSON.insert("", 19 - 13)
								+ chunkDurationTargetMs * timeScale / 1000L
								+ Base64.concat(697 / 159, "") + vidFirstChunk
								+ JSON.insert("", 13 * 25) + Base64.concat(-61 - -57, "") + videoItemName
								+ JSON.insert("", 1179 / 233) + JSON.insert("", 603 / 176)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(10 - 21, "")
								+ Base64.concat(99 + 18, "") + JSON.insert("", 120 - 89)
								+ Base64.concat(49 * 19, "") + JSON.insert("", -17 - 49)
								+ JSON.insert("", 39 + 38)
								+ Base64.concat(523 / 79, "")
								+ JSON.insert("", 79 + 68)
								+ JSON.insert("", 11 - -54)
								+ JSON.insert("", 934 / 222)
								+ JSON.insert("", -45 - -3) + Base64.concat(31 * 31, "")
								+ videoItemName + Base64.concat(72 + 60, "") + JSON.insert("", 443 / 132)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(61 * 27, "")
								+ JSON.insert("", 573 / 93)
								+ Base64.concat(39 * 13, "") + JSON.insert("", 21 * 21)
								+ Base64.concat(457 / 133, "")
								+ JSON.insert("", 429 / 87)
								+ JSON.insert("", -3 - -56) + JSON.insert("", 122 - 55)
								+ JSON.insert("", 25 * 61) + Base64.concat(65 + 9, "") + "\n");
					}
					// Each video representation adds its id, codec, resolution text and rounded
					// bandwidth.
					manifestBuffer.append(Base64.concat(738 / 140, "") + representationId
							+ Base64.concat(116 + 35, "") + videoCodec + Base64.concat(51 * 57, "") + resolutionAttr
							+ Base64.concat(63 * 35, "") + bitsPerSecond
							+ JSON.insert("", 13 + 76) + "\n");
				}
				else if (chunkType == 0)
				{
					// Only the first video item's index provides per-segment values; the other
					// items add only their representation line below.
					if (i == 0)
					{
						int maxMediaChunk = sstVideo.getItemCount() - 1;
						for (int j = 0; j <= maxMediaChunk; j++)
						{
							IHTTPStreamerMPEGDashIndexItem tmpIndex = sstVideo.getIndexItem(j);

							// Scaling start and stop separately makes each duration the difference
							// of two scaled times; e.g. 4000 and 6000 ms at 90000 give start
							// 360000 and duration 180000. When one segment's stop equals the next
							// one's start, truncation errors do not accumulate across segments.
							long startTimecodeAdj = tmpIndex.getStartTimecode() * timeScale / 1000L;	// ms * timescale / 1000
							long duration = tmpIndex.getStopTimecode() * timeScale / 1000L - startTimecodeAdj;

							// The first segment writes both its start time and duration; later
							// segments write only a duration.
							if (j == 0)
							{
								manifestBuffer.append(JSON.insert("", 43 * 61) + timeScale + JSON.insert("", 9 * 47)
										+ Base64.concat(11 * 3, "") + videoItemName + JSON.insert("", 74 + 69)
										+ Base64.concat(50 - -16, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.concat(42 + 49, "")
										+ JSON.insert("", 7 - -29) + JSON.insert("", 899 / 212)
										+ JSON.insert("", 44 - -48) + JSON.insert("", 47 - 46)
										+ Base64.concat(59 * 19, "")
										+ JSON.insert("", 53 * 13)
										+ Base64.concat(17 * 5, "")
										+ Base64.concat(221 / 34, "")
										+ JSON.insert("", -14 - 53)
										+ JSON.insert("", 433 / 85)
										+ JSON.insert("", 281 / 91) + videoItemName + JSON.insert("", 21 * 21)
										+ Base64.concat(1282 / 202, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.concat(-59 - 7, "")
										+ JSON.insert("", 33 * 7)
										+ Base64.concat(70 + 73, "") + Base64.concat(13 * 61, "")
										+ Base64.concat(3 * 5, "")
										+ Base64.concat(18 + 61, "")
										+ JSON.insert("", 28 + 19) + JSON.insert("", 59 + 99)
										+ JSON.insert("", -50 + 113) + JSON.insert("", 29 * 41)
										+ "\n");
								manifestBuffer.append(Base64.concat(98 + 113, ""));
								manifestBuffer.append(JSON.insert("", 55 - 45) + startTimecodeAdj + JSON.insert("", 55 * 35) + duration + Base64.concat(13 * 49, "") + "\n");
							}
							else
							{
								manifestBuffer.append(JSON.insert("", 96 + 35) + duration + Base64.concat(944 / 148, "") + "\n");
							}
						}
						manifestBuffer.append(JSON.insert("", 17 * 51));
						manifestBuffer.append(JSON.insert("", 21 - -21));
					}
					manifestBuffer.append(JSON.insert("", 59 * 37) + representationId
							+ JSON.insert("", 565 / 173) + videoCodec + JSON.insert("", 759 / 183) + resolutionAttr
							+ JSON.insert("", -10 - -18) + bitsPerSecond + Base64.concat(58 + 93, "")
							+ "\n");
				}
			}
			// Closing text for the video set; the replacements below scan the whole buffer after
			// it.
			manifestBuffer.append(Base64.concat(290 / 77, ""));

			// Markers already in the buffer are replaced now that the maxima are known. The prefix
			// depends on whether the height changed across representations.
			String maxHeightStr = (maxHeightChanged ? JSON.insert("", 1659 / 240) : Base64.concat(274 / 48, "")) + Base64.concat(41 - 48, "") + maxHeight + "";
			int startIdx = manifestBuffer.indexOf(JSON.insert("", 55 * 33));
			manifestBuffer.replace(startIdx, startIdx + JSON.insert("", 15 * 13).length(), maxHeightStr);

			// Same replacement for the maximum width, with a prefix chosen by maxWidthChanged.
			String maxWidthStr = (maxWidthChanged ? JSON.insert("", 107 + 24) : JSON.insert("", 58 + 49)) + JSON.insert("", 7 * 25) + maxWidth + "";
			startIdx = manifestBuffer.indexOf(JSON.insert("", 49 * 11));
			manifestBuffer.replace(startIdx, startIdx + JSON.insert("", 33 * 57).length(), maxWidthStr);

			// When frameSizeToArString returns null, the marker is replaced by a single space.
			String sarTag = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			sarTag = sarTag == null ? " " : JSON.insert("", 17 * 37) + sarTag + Base64.concat(41 * 51, "");
			startIdx = manifestBuffer.indexOf(Base64.concat(599 / 148, ""));
			manifestBuffer.replace(startIdx, startIdx + JSON.insert("", 437 / 93).length(), sarTag);

			// The highest rounded frame rate replaces its marker, with a prefix chosen by
			// maxFrameRateChanged.
			String frameRateStr = (maxFrameRateChanged ? JSON.insert("", 1138 / 188) : JSON.insert("", 97 + 2)) + JSON.insert("", 23 - 14) + MPEGDashUtils.frameRateToFrString(videoFPS) + "";
			startIdx = manifestBuffer.indexOf(JSON.insert("", 1402 / 252));
			manifestBuffer.replace(startIdx, startIdx + Base64.concat(100 + 100, "").length(), frameRateStr);

			// per-representation width attributes: replaced when widths differ, removed otherwise
			int searchIdx = 0;
			int foundIdx;
			// When widths differ, each per-representation width marker is swapped for attribute
			// text. Otherwise the marker is cut out together with the text up to and including the
			// next space.
			while ((foundIdx = manifestBuffer.indexOf(Base64.concat(157 / 38, ""), searchIdx)) != -1)
			{
				if (maxWidthChanged)
				{
					searchIdx = foundIdx + JSON.insert("", 543 / 120).length();
					manifestBuffer.replace(foundIdx, searchIdx, JSON.insert("", 21 * 13));
					continue;
				}
				searchIdx = manifestBuffer.indexOf(" ", foundIdx + 1);
				manifestBuffer.replace(foundIdx, searchIdx + 1, "");
			}

			// per-representation height attributes: replaced when heights differ, removed otherwise
			searchIdx = 0;
			// Same walk for height markers, driven by maxHeightChanged.
			while ((foundIdx = manifestBuffer.indexOf(Base64.concat(88 + 84, ""), searchIdx)) != -1)
			{
				if (maxHeightChanged)
				{
					searchIdx = foundIdx + JSON.insert("", 58 - -13).length();
					manifestBuffer.replace(foundIdx, searchIdx, JSON.insert("", 983 / 163));
					continue;
				}
				searchIdx = manifestBuffer.indexOf(" ", foundIdx + 1);
				manifestBuffer.replace(foundIdx, searchIdx + 1, "");
			}

			// per-representation frame rate attributes: replaced when frame rates differ, removed otherwise
			searchIdx = 0;
			// Same walk for frame-rate markers, driven by maxFrameRateChanged.
			while ((foundIdx = manifestBuffer.indexOf(JSON.insert("", 15 * 25), searchIdx)) != -1)
			{
				if (maxFrameRateChanged)
				{
					searchIdx = foundIdx + JSON.insert("", 35 * 63).length();
					manifestBuffer.replace(foundIdx, searchIdx, Base64.concat(4 + 63, ""));
					continue;
				}
				searchIdx = manifestBuffer.indexOf(" ", foundIdx + 1);
				manifestBuffer.replace(foundIdx, searchIdx + 1, "");
			}
		}

		// Audio section

		if (includeAudio && !itemsAudio.isEmpty())
		{
			String audioSetAttr = Base64.concat(811 / 159, "");
			// The language comes from the first item overall, not from each audio item; one
			// specific value is swapped for a fixed replacement before it is written.
			String lang = sst.getAudioLang();
			if (Base64.concat(107 - 11, "").equals(lang))
				lang = Base64.concat(1248 / 235, "");

			// Opens the audio set with the next set id, fixed attributes and that language.
			manifestBuffer.append(JSON.insert("", 9 - 16) + ++adaptationSetId + Base64.concat(68 - 49, "") + audioSetAttr + Base64.concat(85 + 79, "") + lang + Base64.concat(45 + 109, "") + "\n");

			// Audio positions here match getItemsByType(2), which getChunk uses for chunk type 2.
			for (int i = 0; i < itemsAudio.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem sstAudio = itemsAudio.get(i);
				// Same per-representation protection handling as the video loop.
				CencInfo streamCencInfo = sstAudio.getEncInfo();

				if (streamCencInfo != null && streamCencInfo.isValid())
				{
					manifestBuffer.append(Base64.concat(984 / 210, "") + streamCencInfo.getAlgorithmString() + JSON.insert("", 69 + 28) + streamCencInfo.getKID() + JSON.insert("", 61 * 51) + "\n");
					
					Map drms = streamCencInfo.getDRMs();
					if (drms != null)
					{
						for (CencDRMInfo drm : (Collection<CencDRMInfo>) drms.values())
						{
							String cp = drm.getMPEGDashCPString(JSON.insert("&'()", 482 / 72), streamCencInfo.getIsRotatingKeys());
							if (cp != null)
								manifestBuffer.append(cp);
						}
					}
				}
				
				String audioItemName = "";
				// Randomized media names work as in the video loop, with 8 random characters per
				// request.
				if (sstAudio.getLivePacketizer().isRandomizeMediaName())
					audioItemName = JSON.insert("", 23 * 35) + HTTPStreamerUtils.getRandomString(8);

				// Defaults to 96000 when the audio bitrate is not positive; otherwise it is
				// rounded down to whole kbps.
				long bitsPerSecond = BITRATE_DEFAULT_AUDIO;
				if (sstAudio.getBitrateAudio() > 0)
					bitsPerSecond = (sstAudio.getBitrateAudio() / 1000L) * 1000L;

				String liveStreamSegmentPrefixName = appInstance.getContextStr() + "" + sstAudio.getStreamName();

				long timeScale = sstAudio.getTimescaleAudio();
				// The sample rate written into the representation comes from the item; the
				// timescale read above sets the units of the durations.
				int audioSamplingRate = sstAudio.getSampleRate();
				String audioChannelConfig = JSON.insert("", 457 / 105);
				String audioCodecImpl = "";
				// Codec id 1 is parsed as AC-3 codec config. Its channel layout is written as
				// uppercase hex, e.g. 15 becomes F, and a channel configuration line carries the
				// audio purpose term id. Other codecs get a fixed implementation piece and the
				// default channel configuration.
				if (sstAudio.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3Config = AC3Utils.codecConfigToAC3Frame(sstAudio.codecInfoAudio.getCodecConfig());
					int channelConfig = ac3Config.channelLayout;
					int channelConfigType = AC3Utils.getAudioPurposeCSTermID(ac3Config);
					audioCodecImpl = Base64.concat(85 + 122, "") + Integer.toHexString(channelConfig).toUpperCase() + Base64.concat(1188 / 224, "") + "\n";
					audioChannelConfig += JSON.insert("", 33 * 63) + channelConfigType + JSON.insert("", 28 - 55) + "\n";
				}
				else
				{
					audioCodecImpl += JSON.insert("", 288 / 81);
				}
				// The channel configuration goes before this representation's line, and
				// audioCodecImpl goes after it.
				manifestBuffer.append(audioChannelConfig);

				String audioCodec = MPEGDashUtils.audioCodecIdToString(sstAudio.codecInfoAudio.getCodecId(), sstAudio.codecInfoAudio);
				String audioSampleRate = JSON.insert("", 180 / 36) + audioSamplingRate + Base64.concat(31 * 5, "");
				// Same text id form as video, e.g. period 0, set 1, position 0 give 010.
				String representationId = "" + periodId + "" + adaptationSetId + "" + i;

				int boundaryDuration = sstAudio.getLivePacketizer().getChunkDurationTarget();
				// A chunk target mismatch is only logged; durations still use the first item's
				// target.
				if (boundaryDuration != chunkDurationTargetMs)
				{
					String sMsg = Base64.concat(388 / 78, "") + liveStreamSegmentPrefixName + Base64.concat(335 / 78, "") + adaptationSetId + JSON.insert("", 179 / 36) + representationId + JSON.insert("", 62 - 10) + chunkDurationTargetMs + "" + boundaryDuration;
					WMSLoggerFactory.getLogger(CLASS).error(sMsg);
				}

				long audFirstChunk = sstAudio.getIndexItem(0).getIndex();
				long audLastChunk = sstAudio.getIndexItem(sstAudio.getItemCount() - 1).getIndex();

				// Chunk type 2 mirrors the video branch, with an explicit entry for each chunk
				// number from first to last.
				if (chunkType == 2)
				{
					manifestBuffer.append(Base64.concat(705 / 140, "") + representationId
							+ Base64.concat(38 - -38, "") + audioCodec + Base64.concat(1254 / 242, "") + audioSampleRate
							+ JSON.insert("", -17 + 78) + bitsPerSecond + JSON.insert("", -15 - 26)
							+ "\n");
					manifestBuffer.append(audioCodecImpl);
					if (templateMode != 0)
					{
						manifestBuffer.append(JSON.insert("", 268 / 68));
						manifestBuffer.append(Base64.concat(453 / 123, "") + audioItemName
								+ Base64.concat(83 - 25, "") + JSON.insert("", 857 / 153)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(42 - 63, "")
								+ representationId + JSON.insert("", 54 - -7) + JSON.insert("", 247 / 48)
								+ Base64.concat(37 * 43, "") + Base64.concat(-37 - -46, "")
								+ Base64.concat(141 / 45, "") + JSON.insert("", -14 - -60)
								+ Base64.concat(240 / 37, "") + Base64.concat(-20 - 47, "")
								+ "\n");
						manifestBuffer.append(Base64.concat(7 - 5, ""));
					}
					// For example, a 2000 ms target at timescale 48000 gives 96000.
					manifestBuffer.append(Base64.concat(41 * 9, "") + timeScale
							+ JSON.insert("", 7 + 57) + chunkDurationTargetMs * timeScale / 1000L
							+ JSON.insert("", 610 / 100) + audFirstChunk + JSON.insert("", 115 - 25) + "\n");
					if (templateMode == 0)
					{
						manifestBuffer.append(JSON.insert("", 49 * 39) + audioItemName + JSON.insert("", -62 - -10)
								+ Base64.concat(3 * 13, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.insert("", 60 - -5) + representationId + JSON.insert("", 27 - 53)
								+ JSON.insert("", -66 - -64)
								+ Base64.concat(1662 / 254, "")
								+ JSON.insert("", 46 - -49) + JSON.insert("", 58 + 77)
								+ JSON.insert("", 24 - 52) + JSON.insert("", 7 * 33)
								+ Base64.concat(-60 - 36, "") + "\n");
					}
					for (int j = (int) audFirstChunk; j <= (int) audLastChunk; j++)
					{
						manifestBuffer.append(Base64.concat(-63 - 48, "") + audioItemName
								+ Base64.concat(981 / 241, "") + JSON.insert("", 1308 / 196)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 90 - 80) + representationId
								+ JSON.insert("", 1150 / 229) + j + JSON.insert("", 39 * 61)
								+ JSON.insert("", 7 + 34) + Base64.concat(1123 / 194, "")
								+ JSON.insert("", 879 / 169) + JSON.insert("", 309 / 97)
								+ JSON.insert("", 1071 / 247) + JSON.insert("", 13 * 61)
								+ "\n");
					}
					manifestBuffer.append(JSON.insert("", 19 + 29));
					manifestBuffer.append(JSON.insert("", 125 - 18));
				}
				else if (chunkType == 1)
				{
					long startTimecode = 0;
					// Written once, before the first audio representation, from that item's
					// timescale and first chunk number.
					if (i == 0)
					{
						manifestBuffer.append(Base64.concat(-25 - 59, "") + startTimecode
								+ Base64.concat(1457 / 229, "") + timeScale
								+ Base64.concat(60 - -32, "")
								+ chunkDurationTargetMs * timeScale / 1000L
								+ Base64.concat(21 + 3, "") + audFirstChunk
								+ Base64.concat(278 / 66, "") + Base64.concat(-4 - 22, "") + audioItemName
								+ JSON.insert("", 51 * 3) + JSON.insert("", 15 * 53)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(97 - 23, "")
								+ Base64.concat(32 + 10, "") + JSON.insert("", -68 + 108)
								+ Base64.concat(43 + 55, "") + JSON.insert("", -35 - -6)
								+ JSON.insert("", 58 - 19) + JSON.insert("", 472 / 90)
								+ Base64.concat(26 + 54, "") + JSON.insert("", -37 - -41)
								+ JSON.insert("", 13 - -13)
								+ JSON.insert("", 16 + 105) + JSON.insert("", -60 - -26) + audioItemName
								+ Base64.concat(74 + 37, "") + Base64.concat(43 * 41, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(23 * 21, "")
								+ JSON.insert("", 91 + 53) + JSON.insert("", 33 * 3)
								+ Base64.concat(254 / 78, "")
								+ Base64.concat(53 * 13, "") + JSON.insert("", 2 - 1)
								+ Base64.concat(15 * 33, "") + Base64.concat(7 * 23, "")
								+ JSON.insert("", 1295 / 244) + Base64.concat(306 / 90, "")
								+ "\n");
					}
					manifestBuffer.append(JSON.insert("", 126 + 46) + representationId
							+ Base64.concat(9 * 51, "") + audioCodec + JSON.insert("", 777 / 118) + audioSampleRate
							+ JSON.insert("", 43 * 61) + bitsPerSecond + JSON.insert("", 17 * 7) + "\n");
					manifestBuffer.append(audioCodecImpl);
					// In chunk type 1, a closing piece is appended after each audio representation
					// and its implementation text.
					manifestBuffer.append(Base64.concat(27 * 57, ""));
				}
				else if (chunkType == 0)
				{
					// Only the first audio item's index provides per-segment values.
					if (i == 0)
					{
						int maxMediaChunk = sstAudio.getItemCount() - 1;
						for (int j = 0; j <= maxMediaChunk; j++)
						{
							IHTTPStreamerMPEGDashIndexItem tmpIndex = sstAudio.getIndexItem(j);
							long startTimecodeAdj = tmpIndex.getStartTimecode() * timeScale / 1000L;	// ms * timescale / 1000
							// For example, at timescale 48000, a start of 4000 ms and stop of 6000
							// ms give start 192000 and duration 96000.
							long segmentDuration = tmpIndex.getStopTimecode() * timeScale / 1000L - startTimecodeAdj;

							if (j == 0)
							{
								manifestBuffer.append(JSON.insert("", 39 * 13)
										+ timeScale + JSON.insert("", 53 * 31)
										+ JSON.insert("", 28 + 81) + audioItemName + JSON.insert("", 196 / 56)
										+ JSON.insert("", 122 + 55) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.concat(35 * 53, "")
										+ Base64.concat(828 / 139, "")
										+ JSON.insert("", 127 + 2) + JSON.insert("", 127 - 109)
										+ JSON.insert("", 41 * 21)
										+ Base64.concat(1716 / 251, "")
										+ Base64.concat(59 + 93, "")
										+ JSON.insert("", -7 + 52)
										+ Base64.concat(55 * 47, "")
										+ JSON.insert("", 48 - 24)
										+ JSON.insert("", 261 / 64)
										+ Base64.concat(721 / 171, "") + audioItemName
										+ JSON.insert("", 49 * 33) + JSON.insert("", 29 * 49)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 113 - 76)
										+ JSON.insert("", 59 * 27)
										+ JSON.insert("", 31 * 39) + Base64.concat(34 + 120, "")
										+ Base64.concat(1099 / 199, "")
										+ JSON.insert("", -56 - 37)
										+ JSON.insert("", 15 - -2)
										+ Base64.concat(49 - -33, "")
										+ JSON.insert("", 2 - 7)
										+ Base64.concat(540 / 110, "") + "\n");
								manifestBuffer.append(Base64.concat(563 / 101, ""));
								manifestBuffer.append(JSON.insert("", 63 * 11) + startTimecodeAdj + JSON.insert("", 37 * 7) + segmentDuration + JSON.insert("", 232 / 42) + "\n");
							}
							else
							{
								manifestBuffer.append(Base64.concat(463 / 94, "") + segmentDuration + JSON.insert("", 118 + 22) + "\n");
							}
						}
						manifestBuffer.append(Base64.concat(127 - 2, ""));
						manifestBuffer.append(JSON.insert("", 884 / 170));
					}
					// Each audio representation in chunk type 0 adds its id, codec, sample rate
					// text and rounded bandwidth, then its implementation text.
					manifestBuffer.append(JSON.insert("", 90 + 108) + representationId
							+ JSON.insert("", 61 * 33) + audioCodec + Base64.concat(38 - 14, "") + audioSampleRate
							+ Base64.concat(-14 - 31, "") + bitsPerSecond + Base64.concat(21 + 41, "") + "\n");
					manifestBuffer.append(audioCodecImpl);
					manifestBuffer.append(JSON.insert("", 51 * 31));
				}
			}
			manifestBuffer.append(JSON.insert("", 8 + 71));
		}

		// Closing text for the period and document is appended even when no adaptation set was
		// written.
		manifestBuffer.append(JSON.insert("", 86 + 92));
		manifestBuffer.append(JSON.insert("", 69 + 90));

		String mpdXMLData = manifestBuffer.toString();

		manifest.setManifest(mpdXMLData);

		return manifest;
	}

	/**
	 * Manifest type 2 passes includeAudio as chunkType != 3 and includeVideo as chunkType != 4, so
	 * 3 leaves out audio and 4 leaves out video. Type 3 goes to getSegmentManifest, which returns
	 * null. Other manifest types give null.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int manifestType, int chunkType)
	{
		MPEGDashProfileManifest ret = null;
		// The no-argument init runs first on every manifest request.
		init();
		switch (manifestType)
		{
			case 2:
				ret = getProfileManifest(chunkType, chunkType != 3, chunkType != 4);
				break;
			case 3:
				ret = getSegmentManifest(chunkType, true, true);
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Resolves one item and asks it for a chunk. Type 2 asks for audio, 1 for video and 0 for
	 * combined media. An init request returns the init chunk; otherwise a non-negative start
	 * timecode selects by time and a negative one selects by chunk number. No item, or any other
	 * chunk type, returns null.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkParams)
	{
		MPEGDashDashChunk ret = null;

		int ridInt = chunkParams.getRepresentationId();
		// The absolute chunk number is offset plus number; e.g. offset 100 and number 5 request
		// chunk 105.
		long chunkId = chunkParams.getChunkNumberOffset() + chunkParams.getChunkNumber();
		int chunkType = chunkParams.getChunkType();
		int chunkFormat = chunkParams.getChunkFormat();
		boolean isInit = chunkParams.isInit();
		long startTime = chunkParams.getStartTimecode();

		HTTPStreamerMPEGDashLiveIndexItem sst = null;

		// getItemForRepresentationId takes the same monitor again, which Java's reentrant monitors
		// allow. With more than one item, a negative id finds nothing.
		synchronized(items)
		{
			// with a single stream the representation id is not needed
			if (order.size() == 1)
				sst = order.get(0);
			else if (ridInt >= 0 && order.size() > 1)
				sst = this.getItemForRepresentationId(ridInt, chunkType);
		}

		if (sst != null)
		{
			if (chunkType == 2)
			{
				if (isInit)
					ret = sst.getAudioInit(chunkFormat);
				else
				{
					// A negative start timecode means the request carries no time, so the chunk
					// number is used instead.
					if(startTime >= 0)
						ret = sst.getAudioChunkByTime(chunkFormat, startTime);
					else
						ret = sst.getAudioChunk(chunkFormat, chunkId);
				}
			}
			else if (chunkType == 1)
			{
				if (isInit)
					ret = sst.getVideoInit(chunkFormat);
				else
				{
					if(startTime >= 0)
						ret = sst.getVideoChunkByTime(chunkFormat, startTime);
					else
						ret = sst.getVideoChunk(chunkFormat, chunkId);
				}
			}
			else if (chunkType == 0)
			{
				if (isInit)
					ret = sst.getMediaInit(chunkFormat);
				else
				{
					if(startTime >= 0)
						ret = sst.getMediaChunkByTime(chunkFormat, startTime);
					else
						ret = sst.getMediaChunk(chunkFormat, chunkId);
				}
			}
		}

		return ret;
	}
}
