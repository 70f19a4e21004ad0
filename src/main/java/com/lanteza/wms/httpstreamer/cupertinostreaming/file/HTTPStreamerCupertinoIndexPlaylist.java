/*
 * Builds playlist text for a multi-rendition stream from a parsed media list. indexFile reads the
 * list's first segment and turns each rendition into a PlaylistNode, or into a CaptionNode for
 * type-18 renditions flagged as captions. It keeps the nodes both in media-list order and in a map
 * keyed by bitrate, language and title. getPlaylistStr later walks the ordered nodes, merges each
 * node's values with overrides from its copied properties, and appends tag lines, plus caption
 * media lines before the first item when captions are enabled for the session type. indexFile must
 * run first, because every lookup and output method only reads the collections it fills.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Logger category for most warnings here; the caption warnings in indexFile log under
	 * LiveStreamPacketizerCupertino instead.
	 */
	private final static Class selfClass = HTTPStreamerCupertinoIndexPlaylist.class;
	
	/**
	 * One playable rendition copied from a media list rendition. Its properties map holds
	 * per-rendition overrides that getPlaylistStr reads in preference to the node's own fields for
	 * most tag parameters.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		/**
		 * The constructor overwrites this initializer with its argument, and the audio-only,
		 * video-only and key-frame-only queries below all delegate to it.
		 */
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		/**
		 * getPlaylistStr writes a start value into the URL only when this is greater than zero, so
		 * zero means no start.
		 */
		private long playStart = 0;
		/**
		 * -1 marks "no duration"; the URL only gets a duration when the value is greater than
		 * zero, so zero behaves the same as -1.
		 */
		private long playDuration = -1;
		/**
		 * Filled from the rendition by indexFile; the seek tag that getPlaylistStr writes reads
		 * the index's own playSeek, not this per-node value.
		 */
		private long playSeek = 0;
		private String vodTranscodeNGRP = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * A fresh map per node, so overrides copied from one rendition never reach another.
		 * indexFile stores each key both as given and in lower case.
		 */
		private WMSProperties properties = new WMSProperties();
		
		/**
		 * Debug text of the node's fields. The codec part goes through getCodecsStr with format id
		 * 1, so it shows converted video codec text rather than the raw fields.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.concat(21 * 45, ""));
			sb.append(JSON.insert("", 496 / 73) + streamName + Base64.concat(32 + 73, ""));
			sb.append(Base64.concat(55 * 51, "") + bitrate + Base64.concat(-32 - 6, ""));
			sb.append(JSON.insert("", 23 * 19) + rendition.toString() + Base64.concat(49 + 118, ""));
			sb.append(JSON.insert("", 23 * 47) + width + JSON.insert("", 843 / 129));
			sb.append(Base64.concat(93 + 86, "") + height + Base64.concat(-37 - 45, ""));
			sb.append(Base64.concat(44 + 1, "") + getCodecsStr(1) + Base64.concat(113 - 102, ""));
			sb.append(JSON.insert("", 42 - -2) + audioCodecsStr + Base64.concat(9 + 104, ""));
			sb.append(JSON.insert("", 57 * 15) + videoCodecsStr + JSON.insert("", 28 - 57));
			sb.append(JSON.insert("", 57 * 19) + languageStr + JSON.insert("", 271 / 46));
			sb.append(JSON.insert("", 17 * 11) + titleStr + "");
			sb.append("");
			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		/**
		 * Only name, bitrate and rendition flags are set here; width, height, codecs, timing,
		 * language and title keep their defaults until indexFile calls the setters.
		 */
		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}

		/**
		 * Delegates to the rendition given to the constructor; a null rendition would make this
		 * throw a NullPointerException.
		 */
		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Chooses codec text in fixed priority: the combined codecsStr first, then video plus
		 * audio, then audio alone, then video alone, else null. Video text is always passed
		 * through codecInfoVideoToCodecsStr with formatId, so the same node can yield different
		 * text for different format ids.
		 */
		public String getCodecsStr(int formatId)
		{
			if (codecsStr != null)
			{
				String rtnStr = "";
				// Each piece from the split is trimmed and blank pieces are skipped, so stray
				// whitespace never produces an empty entry in the joined result.
				String[] itemStrArray = codecsStr.split("");
				for(int n=0;n<itemStrArray.length;n++)
				{
					String itemStr = itemStrArray[n].trim();
					if (itemStr.length() > 0)
					{
						// Only pieces whose lower-cased form starts with the tested prefix are
						// converted; every other piece is copied unchanged.
						if (itemStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.concat(57 + 106, "")))
							itemStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(itemStr, formatId);
						
						// The separator goes in only between pieces, so a single piece comes back
						// with no separator.
						if (rtnStr.length() > 0)
							rtnStr += JSON.insert("", 39 * 3);
						rtnStr += itemStr;
					}
				}
				return rtnStr;
			}
			else if (audioCodecsStr != null && videoCodecsStr != null)
			{
				// With both fields set, the converted video text comes first and the audio text
				// follows after a separator; for example video "v" and audio "a" give
				// converted("v"), the separator, then "a".
				String rtnStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, formatId);
				rtnStr += Base64.concat(37 - 24, "") + audioCodecsStr;
				return rtnStr;
			}
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
			{
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, formatId);
			}
			// Reached only when the combined, audio and video fields are all null; getPlaylistStr
			// then has no calculated codecs for this node.
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
		
		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNGRP;
		}
		
		public void setVODTranscodeNGRP(String vodTranscodeNGRP)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}
	}

	/**
	 * A caption source: a stream name, the languages it serves and a copy of its rendition
	 * properties. getPlaylistStr reads one boolean property from that copy to decide whether the
	 * node is written.
	 */
	class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();

		private List<String> languages;
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.concat(75 + 17, ""));
			sb.append(Base64.concat(750 / 112, "") + streamName + Base64.concat(73 + 2, ""));
			sb.append(Base64.concat(93 + 41, "") + languages + JSON.insert("", 533 / 147));
			sb.append("");
			return sb.toString();
		}
		public boolean containsLanguage(String language){
			for(String s : languages){
				if(languages.equals(Base64.concat(117 + 10, ""))){
					return true;
				}
			}
			return false;
		}
		/**
		 * putAll copies the given properties into this node's own map, so later changes to the
		 * caller's map do not show here. The languages list is kept by reference, not copied.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		/**
		 * Unlike the constructor, this replaces the map by reference, so the caller's map and this
		 * node then share one object.
		 */
		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}
		public List<String> getLanguages() {
			return languages;
		}
		public void setLanguages(List<String> languages) {
			this.languages = languages;
		}

	}
	/**
	 * Caption nodes in insertion order. add performs no de-duplication; indexFile first checks
	 * containsKey for each language so that a language is claimed by only one node.
	 */
	class CaptionNodes {
		private List<CaptionNode> captionNodes= new ArrayList<CaptionNode>();

		/**
		 * Asks each node in turn and stops at the first one that reports the language.
		 */
		public boolean containsKey(String language) {
			for (CaptionNode captionNode : captionNodes) {
				if (captionNode.containsLanguage(language)) {
					return true;
				}
			}

			return false;
		}

		public void add(CaptionNode captionNode) {
			captionNodes.add(captionNode);

		}

		public boolean isEmpty() {
			return captionNodes.isEmpty();
		}
		/**
		 * Returns the live backing list, so changes made by a caller are visible to containsKey
		 * and isEmpty.
		 */
		public List<CaptionNode> values()
		{
			return captionNodes;
		}
	}
	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";
		
	public static final String SMIL_VALUE_EMPTY = "";
	
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";

	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";
	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";

	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * Nodes in media-list order; getPlaylistStr writes lines in this order, and the index-based
	 * accessors below use positions in this list.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * The same nodes keyed by buildPlaylistKey. When two renditions share a key, the list keeps
	 * both but the map keeps only the later one.
	 */
	private Map<String, PlaylistNode> playlistNodesByKey = new HashMap<String, PlaylistNode>();
	private long defaultChunkSize = 65 * 1024;

	/**
	 * Filled by indexFile from caption renditions and read by getPlaylistStr when captions are
	 * enabled for the session.
	 */
	private CaptionNodes captionNodes = new CaptionNodes();

	/**
	 * Passes null language and title, so it only finds nodes that were indexed with a null
	 * language and a null title.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Plain string concatenation, so a null language or title becomes the text "null" in the key.
	 * That is why a lookup with null matches a node indexed with null.
	 */
	private static String buildPlaylistKey(long bitrate, String languageStr, String titleStr)
	{
		return bitrate + "" + languageStr + "" + titleStr;
	}

	/**
	 * Returns null when no node has this exact bitrate, language and title combination; there is
	 * no nearest-bitrate fallback.
	 */
	public String getStreamNameByBitrate(long bitrate, String languageStr, String titleStr)
	{
		String streamName = null;
		
		PlaylistNode item = null;
		String itemKey = buildPlaylistKey(bitrate, languageStr, titleStr);
		
		item = playlistNodesByKey.get(itemKey);
		
		if (item != null)
		{
			streamName = item.streamName;
		}
		
		return streamName;
	}
	
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunkIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long duration, boolean bPlayFromKeyFrameOnly)
	{
	}
	
	/**
	 * Names exactly as indexed, one entry per node and in node order, including null names.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> rtnList = new ArrayList<String>();
		for(PlaylistNode item : playlistNodes)
		{
			rtnList.add(item.streamName);
		}
		return rtnList;
	}

	/**
	 * Each name goes through adjustStreamName, and null results are dropped. The returned list can
	 * therefore be shorter than the node list, and its positions need not match the index-based
	 * accessors.
	 */
	public List<String> getStreamNames()
	{
		List<String> rtnList = new ArrayList<String>();
		for(PlaylistNode item : playlistNodes)
		{
			String streamNameStr = item.streamName;
			streamNameStr = adjustStreamName(streamNameStr);
			if (streamNameStr != null)
				rtnList.add(streamNameStr);
		}
		return rtnList;
	}
	
	/**
	 * One bitrate per node in node order, so position i here matches getItemWidth(i),
	 * getItemHeight(i) and the item flag queries.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> rtnList = new ArrayList<Long>();
		for(PlaylistNode item : playlistNodes)
		{
			rtnList.add(item.bitrate);
		}
		return rtnList;
	}
	
	/**
	 * Indexes at or past the end give 0. Any other index goes straight to List.get, so callers
	 * must not pass a negative value.
	 */
	public int getItemWidth(int idx)
	{
		int rtnVal = 0;
		// Width stays 0 unless indexFile saw a positive width and a positive height for the
		// rendition.
		if (idx < playlistNodes.size())
		{
			PlaylistNode item = playlistNodes.get(idx);
			if (item != null)
				rtnVal = item.getWidth();
		}
		return rtnVal;
	}
	
	public int getItemHeight(int idx)
	{
		int rtnVal = 0;
		if (idx < playlistNodes.size())
		{
			PlaylistNode item = playlistNodes.get(idx);
			if (item != null)
				rtnVal = item.getHeight();
		}
		return rtnVal;
	}

	/**
	 * Same bounds rule as getItemWidth: indexes past the end give false instead of throwing.
	 */
	public boolean isAudioOnlyItem(int idx)
	{
		boolean isAudioOnly = false;
		if (idx < playlistNodes.size())
		{
			PlaylistNode item = playlistNodes.get(idx);
			if (item != null)
				isAudioOnly = item.isAudioOnly();
		}
		return isAudioOnly;
	}

	public boolean isVideoOnlyItem(int idx)
	{
		boolean isVideoOnly = false;
		if (idx < playlistNodes.size())
		{
			PlaylistNode item = playlistNodes.get(idx);
			if (item != null)
				isVideoOnly = item.isVideoOnly();
		}
		return isVideoOnly;
	}

	public boolean isKeyFrameOnlyItem(int idx)
	{
		boolean isKeyFrameOnly = false;
		if (idx < playlistNodes.size())
		{
			PlaylistNode item = playlistNodes.get(idx);
			if (item != null)
				isKeyFrameOnly = item.isKeyFrameOnly();
		}
		return isKeyFrameOnly;
	}

	/**
	 * Parses the media list and appends nodes. It never clears playlistNodes, playlistNodesByKey
	 * or captionNodes, so a second call adds every rendition again. Any exception is logged and
	 * leaves whatever nodes were added before it.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only to identify the stream in log messages.
		String fileName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList ml = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (ml == null)
			{
				// Each failure path, whether a null list, no first segment or no renditions, sets
				// reloadMediaList to true; only a segment with renditions sets it to false.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 123 + 92) + fileName + Base64.concat(37 * 29, ""));
			}
			else
			{
				// Only the first segment is indexed; renditions in any later segment are never
				// turned into nodes.
				MediaListSegment ms = ml.getFirstSegment();
				if (ms == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 43 - 5) + fileName + Base64.concat(696 / 173, ""));
				}
				else
				{
					List<MediaListRendition> mlrList = ms.getRenditions();
					if (mlrList.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(11 * 17, "") + fileName + Base64.concat(71 - 30, ""));
					}
					else
					{
						reloadMediaList = false;
						Iterator<MediaListRendition> mlrPlaylistIterator = mlrList.iterator();
						while(mlrPlaylistIterator.hasNext())
						{
							MediaListRendition mlr = mlrPlaylistIterator.next();
							WMSProperties props = mlr.getProperties();

							// Type-18 renditions never become playlist nodes: the continue below
							// skips them whether or not they are kept as captions.
							if (mlr.getType() == 18){
								String languages = mlr.getLanguage();
								boolean asCaption = false;
								if (props != null) {
									// Defaults to false, so a caption rendition without
									// properties, or without this flag, is dropped.
									asCaption = props.getPropertyBoolean(Base64.concat(112 + 36, ""), asCaption);
								}
								if(asCaption){
									ArrayList<String> langs = MediaListRendition.parseCommaSeparatedLanguages(languages);
									if(langs != null && !langs.isEmpty()) {
										ArrayList<String> newLangs = new ArrayList<String>();
										for (String lang : langs) {
											// A language already claimed by an earlier caption
											// node is logged and left out, so each language is
											// served by only one node.
											if (captionNodes.containsKey(lang)) {
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class)
														.warn(String.format(Base64.concat(2 + 103, ""), Base64.concat(-2 - -31, ""), appInstance.getContextStr(), lang));
											} else{
												newLangs.add(lang);
											}
										}
										// The node is added even when every language was a
										// duplicate, leaving it with an empty language list. props
										// is non-null here because asCaption can only be true
										// after reading it.
										captionNodes.add(new CaptionNode(mlr.getName(), newLangs, props));
									} else {
										// A null or empty language list yields a warning and no
										// caption node.
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class)
											.warn(String.format(Base64.concat(-46 + 66, ""), JSON.insert("", 23 * 33), appInstance.getContextStr()));
									}

								}
								continue;
							}

							String mlrName = mlr.getName();
							long mlrBitrateTotal = mlr.getBitrateTotal();
							String mlrLanguage = mlr.getLanguage();
							String mlrTitle = mlr.getTitle();
							boolean wowzaAudioOnly = mlr.isWowzaAudioOnly();
							boolean wowzaVideoOnly = mlr.isWowzaVideoOnly();
							boolean wowzaKeyFrameOnly = mlr.isWowzaKeyFrameOnly();
							// Type-8 renditions are always treated as audio only, overriding
							// whatever flags the rendition reported.
							if (mlr.getType() == 8)
							{
								wowzaAudioOnly = true;
								wowzaVideoOnly = false;
								wowzaKeyFrameOnly = false;
							}
							// The audio codec id goes into a variable named codecsStr, while the
							// rendition's combined codec id goes into mlrCodecs; the setters below
							// keep them apart.
							String codecsStr = mlr.getAudioCodecId();
							String videooCodecsStr = mlr.getVideoCodecId();
							String mlrCodecs = mlr.getCodecId();
							int mlrWidth = mlr.getWidth();
							int mlrHeight = mlr.getHeight();
							
							PlaylistNode item = new PlaylistNode(mlrName, mlrBitrateTotal, new CupertinoStreamingRendition(wowzaAudioOnly, wowzaVideoOnly, wowzaKeyFrameOnly));
							// Width and height are set only as a pair of positive values, so a
							// rendition with one unknown dimension keeps both at 0 and gets no
							// calculated resolution.
							if (mlrWidth > 0 && mlrHeight > 0)
							{
								item.setWidth(mlrWidth);
								item.setHeight(mlrHeight);
							}
							item.setCodecsStr(mlrCodecs);
							item.setAudioCodecsStr(codecsStr);
							item.setVideoCodecsStr(videooCodecsStr);
							item.setPlayStart(mlr.getPlayStart());
							item.setPlayDuration(mlr.getPlayDuration());
							item.setPlaySeek(mlr.getPlaySeek());
							item.setVODTranscodeNGRP(mlr.getVODTranscodeNGRP());
							item.setLanguageStr(mlrLanguage);
							item.setTitleStr(mlrTitle);
							
							// putAll keeps the original keys, and the loop adds a lower-cased copy
							// of each. For example, a key "Foo" ends up under both "Foo" and
							// "foo", so lower-case lookups in getPlaylistStr succeed. A non-String
							// key would fail the cast and fall through to the catch below.
							if (props != null)
							{
								WMSProperties itemProps = item.getProperties();
								itemProps.putAll(props);
								for(Map.Entry entry : (Set<Map.Entry>)props.entrySet())
									itemProps.put(((String)entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
							}
							
							
							// The node joins the ordered list before the duplicate check, so a
							// duplicate still gets its own playlist lines.
							playlistNodes.add(item);
							
							String plItemKey = buildPlaylistKey(mlrBitrateTotal, mlrLanguage, mlrTitle);
							// A clashing key is only logged; the put that follows replaces the
							// earlier node, so lookups then return the later one.
							if (playlistNodesByKey.containsKey(plItemKey))
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 36 - 61) + fileName + Base64.concat(5 * 3, "") + mlrBitrateTotal + JSON.insert("", -6 + 67) + mlrLanguage + JSON.insert("", 110 - 1) + mlrTitle);
							
							playlistNodesByKey.put(plItemKey, item);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs the failure with the stream identity and stops indexing; reloadMediaList keeps
			// whatever value it had reached.
			WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 65 - 38) + fileName + JSON.insert("", 113 - 9), e);
		}
	}
	
	/**
	 * Classifies a tag by its suffix only. getPlaylistStr tests the media tag first, then I-frame
	 * stream-inf, then stream-inf, so that order decides the branch when a tag matches more than
	 * one.
	 */
	public static boolean isTagStreamInf(String itemStr)
	{
		return itemStr.endsWith(JSON.insert("", 5 + 121));
	}
	
	public static boolean isTagIFrameStreamInf(String itemStr)
	{
		return itemStr.endsWith(JSON.insert("", -60 - 36));
	}

	public static boolean isTagMedia(String itemStr)
	{
		return itemStr.endsWith(Base64.concat(43 * 37, ""));
	}
	
	/**
	 * Returns an empty string unless the application context is the cupertino streamer context,
	 * since all output settings come from it. Otherwise it writes a header, an optional seek line,
	 * caption lines once, then tag lines for each node.
	 */
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		StringBuffer sb = new StringBuffer();
		
		String fileName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContextCupertinoStreamer = null;
		
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			httpStreamerAppContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		if (httpStreamerAppContextCupertinoStreamer == null)
			return "";
		
		int extXVersion = httpStreamerAppContextCupertinoStreamer.getExtXVersion();
		int codecStringFormatId = httpStreamerAppContextCupertinoStreamer.getCodecStringFormatId();
		httpStreamerAppContextCupertinoStreamer.isFloatingPointDurations();
		boolean calculateCodecs = httpStreamerAppContextCupertinoStreamer.isCalculateCodecs();
		boolean calculateResolution = httpStreamerAppContextCupertinoStreamer.isCalculateResolution();

		String subtitleGroupIdStr = httpStreamerAppContextCupertinoStreamer.getSubtitleGroupName();
		String subtitleUrlStr = httpStreamerAppContextCupertinoStreamer.getSubtitleListName();
		String chunklistFilename = httpStreamerAppContextCupertinoStreamer.getChunklistName();
		String playlistHostProtocol = httpStreamerAppContextCupertinoStreamer.getPlaylistHostProtocol();

		// build playlist contents
		sb.append(JSON.insert("", 11 - 33));
		// The version line is written only for a positive version, with the number substituted
		// into the tag template.
		if (extXVersion > 0)
		{
			String itemTagStr = Base64.concat(45 * 33, "");
			itemTagStr = itemTagStr.replace("", extXVersion + "");
			sb.append(itemTagStr + "\n");
		}
		if (playSeek > 0)
		{
			// Milliseconds become seconds as a decimal, for example 2500 gives "2.5"; the
			// precise-start setting then picks one of two endings for the line.
			String playSeekStr = (playSeek / 1000.0) + ""; // convert milliseconds to seconds
			String itemTagStr = JSON.insert("", 1052 / 174) + playSeekStr + JSON.insert("", 13 * 61);
			itemTagStr += httpStreamerAppContextCupertinoStreamer.isPreciseStartValue() ? JSON.insert("", 16 + 122) : JSON.insert("", -10 - -20);
			itemTagStr += "\n";
			sb.append(itemTagStr);
		}
		
		Iterator<PlaylistNode> itrPlaylists = playlistNodes.iterator();
		
		// firstItem makes the caption lines appear only once, and mediaLineSb is one buffer reused
		// for every tag line, reset with setLength(0) before each use.
		boolean firstItem = true;
		StringBuffer mediaLineSb = new StringBuffer();
		while(itrPlaylists.hasNext())
		{
			PlaylistNode item = itrPlaylists.next();
			
			WMSProperties itemCustomProps = item.getProperties();
			int itemResolutionWidth = item.getWidth();
			int itemResolutionHeight = item.getHeight();
			// Codec text is worked out per node with the application's format id, but it is
			// written only when calculateCodecs is on or a property supplies a value.
			String itemCodecsStr = item.getCodecsStr(codecStringFormatId);
			String itemBitrateStr = item.getBitrate() + "";
			
			// tag type of this item
			String itemTagStr = "";
			// The default tag kind depends on the key-frame-only flag, and the node's properties
			// may replace it with any tag kind. The three tag predicates later choose the output
			// branch from it.
			String propVal = item.isKeyFrameOnly() ? JSON.insert("", 54 - 47) : JSON.insert("", 115 - 56);
			propVal = itemCustomProps.getPropertyStr(Base64.concat(9 - -30, ""), propVal);
			if (propVal != null)
				itemTagStr = propVal;
			
			String typeParamStr = "";
			// The default type parameter depends on the video-only flag and can be overridden from
			// the node's properties.
			propVal = item.isVideoOnly() ? JSON.insert("", 59 * 47) : JSON.insert("", 7 * 41);
			propVal = itemCustomProps.getPropertyStr(Base64.concat(121 - 70, ""), propVal);
			if (propVal != null)
				typeParamStr = Base64.concat(7 * 51, "") + propVal;
			
			String programIdParamStr = "";
			propVal = itemCustomProps.getPropertyStr(Base64.concat(116 - 78, ""), "");
			if (propVal != null)
				programIdParamStr = JSON.insert("", 700 / 168) + propVal;

			// The node's language is the default; a property with the looked-up key takes
			// precedence.
			String languageParamStr = "";
			propVal = item.getLanguageStr();
			propVal = itemCustomProps.getPropertyStr(Base64.concat(104 / 34, ""), propVal);
			if (propVal != null)
			{
				languageParamStr = Base64.concat(1377 / 235, "") + propVal + "";
			}

			String assocLanguageParamStr = "";
			// This parameter and the ones after it up to the characteristics parameter have no
			// default, so they appear only when the node's properties set them.
			propVal = itemCustomProps.getPropertyStr(Base64.concat(35 * 63, ""), null);
			if (propVal != null)
			{
				assocLanguageParamStr = JSON.insert("", -19 - -15) + propVal + "";
			}

			String titleParamStr = "";
			propVal = item.getTitleStr();
			propVal = itemCustomProps.getPropertyStr(Base64.concat(17 + 52, ""), propVal);
			if (propVal != null)
			{
				titleParamStr = Base64.concat(324 / 60, "") + propVal + "";
			}

			String defaultParamStr = "";
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 34 + 20), null);
			if (propVal != null)
			{
				defaultParamStr = Base64.concat(-38 - 40, "") + propVal;
			}

			String autoSelectParamStr = "";
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 31 - -4), null);
			if (propVal != null)
			{
				autoSelectParamStr = Base64.concat(17 * 63, "") + propVal;
			}

			String forcedParamStr = "";
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 18 - 24), null);
			if (propVal != null)
			{
				forcedParamStr = JSON.insert("", 39 * 23) + propVal;
			}

			String instreamIdParamStr = "";
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 43 * 31), null);
			if (propVal != null)
			{
				instreamIdParamStr = JSON.insert("", -68 + 79) + propVal + "";
			}

			String characteristicsParamStr = "";
			propVal = itemCustomProps.getPropertyStr(Base64.concat(63 * 41, ""), null);
			if (propVal != null)
			{
				characteristicsParamStr = JSON.insert("", 45 * 31) + propVal + "";
			}
			
			String bitrateParamStr = "";
			// The bitrate parameter defaults to the node's bitrate, so a property override changes
			// the advertised bandwidth without changing the map key.
			propVal = item.bitrate + "";
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 51 * 55), propVal);
			if (propVal != null)
				bitrateParamStr = JSON.insert("", 12 + 51) + propVal;
			
			String codecsParamStr = "";
			propVal = null;
			// Calculated codecs are used only when the context enables it; a property can supply a
			// value, and a property equal to the marker compared next suppresses the parameter
			// entirely.
			if (calculateCodecs)
				propVal = itemCodecsStr;
			propVal = itemCustomProps.getPropertyStr(Base64.concat(4 + 20, ""), propVal);
			if (JSON.insert("", -30 - 39).equals(propVal))
				propVal = null;
			if (propVal != null)
				codecsParamStr = JSON.insert("", 12 + 121) + propVal + "";
			
			String resolutionParamStr = "";
			propVal = null;
			// A calculated resolution needs the setting enabled and both dimensions positive; as
			// with codecs, a property can replace it, and the marker compared below removes it.
			if (calculateResolution)
			{
				if (itemResolutionWidth > 0 && itemResolutionHeight > 0)
				{
					propVal = itemResolutionWidth + "" + itemResolutionHeight;
				}
			}
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 46 + 114), propVal);
			if (Base64.concat(-28 - -2, "").equals(propVal))
				propVal = null;
			if (propVal != null)
				resolutionParamStr = JSON.insert("", 63 * 15) + propVal;

			// The five list properties below are split into trimmed, non-blank pieces. Each list
			// is indexed by rendition number, and when a list is shorter than the count its last
			// piece is reused.
			List<String> audioCodecsPropList = new ArrayList<String>();
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 712 / 205), null);
			if (propVal != null)
			{
				String[] valArray = propVal.split("");
				for(int n=0;n<valArray.length;n++)
				{
					String val = valArray[n].trim();
					if (val.length() > 0)
						audioCodecsPropList.add(val);
				}
			}
			List<String> keyAltGroupNamePropList = new ArrayList<String>();
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 8 - 44), null);
			if (propVal != null)
			{
				String[] valArray = propVal.split("");
				for(int n=0;n<valArray.length;n++)
				{
					String val = valArray[n].trim();
					if (val.length() > 0)
						keyAltGroupNamePropList.add(val);
				}
			}
			List<String> videoCodecsPropList = new ArrayList<String>();
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", -7 - 19), null);
			if (propVal != null)
			{
				String[] valArray = propVal.split("");
				for(int n=0;n<valArray.length;n++)
				{
					String val = valArray[n].trim();
					if (val.length() > 0)
						videoCodecsPropList.add(val);
				}
			}
			List<String> keyFrameUrlPropList = new ArrayList<String>();
			propVal = itemCustomProps.getPropertyStr(Base64.concat(25 * 21, ""), null);
			if (propVal != null)
			{
				String[] valArray = propVal.split("");
				for(int n=0;n<valArray.length;n++)
				{
					String val = valArray[n].trim();
					if (val.length() > 0)
						keyFrameUrlPropList.add(val);
				}
			}
			List<String> keyAltGroupLanguagePropList = new ArrayList<String>();
			propVal = itemCustomProps.getPropertyStr(JSON.insert("", 99 + 80), null);
			if (propVal != null)
			{
				String[] valArray = propVal.split("");
				for(int n=0;n<valArray.length;n++)
				{
					String val = valArray[n].trim();
					if (val.length() > 0)
						keyAltGroupLanguagePropList.add(val);
				}
			}
			
			// Key-frame URL pieces take precedence over alternate-group language pieces in setting
			// the line count; for example, three URL pieces give three lines for this node even if
			// there are five language pieces.
			int variantRenditionCnt = 1;			// number of renditions written for this item
			if (keyFrameUrlPropList.size() > 0)
				variantRenditionCnt = keyFrameUrlPropList.size();
			else if (keyAltGroupLanguagePropList.size() > 0)
				variantRenditionCnt = keyAltGroupLanguagePropList.size();

			String subtitleGroupIdStrAdj = "";

			// Session type 2 is treated as VOD; that choice selects the caption toggle and decides
			// whether caption lines need a matching stream name.
			boolean vodSession = httpStreamerSession.getSessionType() == 2;

			// Caption output is controlled separately for VOD and live sessions by the two flags.
			if (vodSession ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions) {
				if (!captionNodes.isEmpty()) {
					// the subtitle renditions are written only once, before the first item
					if (firstItem) {
						firstItem = false;

						// These two flags are never reassigned, so every caption line gets the
						// same default and auto-select choices.
						boolean lastItemDefault = true;
						boolean lastItemAutoSelect = false;

						for (CaptionNode captionNode : captionNodes.values()) {
							// Only caption nodes with this boolean property set to true are
							// considered. The break below stops after the first node that is
							// included, so at most one node's languages are written.
							if (captionNode.properties.getPropertyBoolean(Base64.concat(970 / 142, ""), false)) {
								boolean includeMediaLine = false;

								// VOD includes any flagged node; live includes it only when its
								// stream name equals one of the adjusted names from
								// getStreamNames.
								if (vodSession) {
									includeMediaLine = true;
								} else {
									// only captions of streams listed in this playlist
									includeMediaLine = containsStreamName(captionNode.getStreamName());
								}

								if (includeMediaLine) {
									for (String language : captionNode.getLanguages()) {
										// The caption URL uses the bitrate of the current item,
										// which is always the first node here, because this block
										// runs only while firstItem is true.
										String subtilesUrlBasedOnBody = Base64.concat(64 + 49, "").replace("", JSON.insert("", 1482 / 233) + itemBitrateStr);
										subtilesUrlBasedOnBody = subtilesUrlBasedOnBody.replace(JSON.insert("", 37 * 61), subtitleUrlStr + "" + "" + language);
										subtilesUrlBasedOnBody = subtilesUrlBasedOnBody + JSON.insert("", -9 - -8);

										// Only VOD caption URLs get the caption node's stream name
										// appended.
										if (vodSession) {
											subtilesUrlBasedOnBody = subtilesUrlBasedOnBody + Base64.concat(93 + 72, "") + captionNode.streamName;
										}

										// The language code is turned into a display name for the
										// caption line, while the raw code is passed as the last
										// format argument.
										String formattedCaption = TimedTextLanguageUtils.determineCaptionLanguageName(language);

										// Format arguments in order: group id, display name,
										// auto-select choice, default choice, URL, language code.
										String subtitleMediaLine = String.format(Base64.concat(19 * 45, ""), subtitleGroupIdStr, formattedCaption, lastItemAutoSelect ? Base64.concat(1063 / 171, "") : JSON.insert("", -40 - 4), lastItemDefault ? Base64.concat(57 * 23, "") : Base64.concat(-5 - -43, ""), subtilesUrlBasedOnBody, language);
										sb.append(subtitleMediaLine + "\n");
									}
									break;
								}
							}
						}
					}

					// Runs for every node, not just the first, whenever caption nodes exist:
					// non-audio-only nodes reference the subtitle group, while audio-only nodes
					// get none.
					if (!item.isAudioOnly()) {
						subtitleGroupIdStrAdj = Base64.concat(673 / 118, "") + subtitleGroupIdStr + "";
					}
				}
			}

			for (int renditionIdx = 0; renditionIdx < variantRenditionCnt; renditionIdx++)
			{
				// The URL template depends on relativePlaylistPlaylists unless key-frame URL or
				// alternate-group language pieces replace it.
				String subtitleUrlStrAdj = relativePlaylistPlaylists ? Base64.concat(25 * 3, "") : JSON.insert("", 112 + 34);
				if (keyFrameUrlPropList.size() > 0)
				{
					// Rendition numbers beyond the list reuse the last URL piece.
					if(renditionIdx < keyFrameUrlPropList.size())
						subtitleUrlStrAdj = keyFrameUrlPropList.get(renditionIdx);
					else
						subtitleUrlStrAdj = keyFrameUrlPropList.get(keyFrameUrlPropList.size()-1);
				}
				else if (keyAltGroupLanguagePropList.size() > 0)
				{
					String altGroupLanguage = null;
					if(renditionIdx < keyAltGroupLanguagePropList.size())
						altGroupLanguage = keyAltGroupLanguagePropList.get(renditionIdx);
					else
						altGroupLanguage = keyAltGroupLanguagePropList.get(keyAltGroupLanguagePropList.size()-1);
					// Three marker values choose special cases: the first gives no URL at all, and
					// the next two choose fixed templates. Any other value is placed into a
					// template.
					if (JSON.insert("", 58 - -46).equals(altGroupLanguage))
						subtitleUrlStrAdj = null;
					else if (JSON.insert("", -44 - -37).equals(altGroupLanguage))
						subtitleUrlStrAdj = Base64.concat(27 - -56, "");
					else if (Base64.concat(19 + 108, "").equals(altGroupLanguage))
						subtitleUrlStrAdj = JSON.insert("", 47 * 15);
					else
					{
						subtitleUrlStrAdj = Base64.concat(848 / 136, "");
						// A value that lacks the tested marker gets playlistHostProtocol prefixed
						// before it is substituted.
						if (altGroupLanguage.indexOf(Base64.concat(13 * 15, "")) < 0)
						{
							altGroupLanguage = playlistHostProtocol + altGroupLanguage;
						}
						subtitleUrlStrAdj = subtitleUrlStrAdj.replace(Base64.concat(42 + 10, ""), altGroupLanguage);
					}
				}

				String url = null;
				// Placeholders are filled in order: chunklist name, bitrate, rendition kind,
				// title, language, then optional start and duration.
				if (subtitleUrlStrAdj != null)
				{
					subtitleUrlStrAdj = subtitleUrlStrAdj.replace(Base64.concat(-56 - -34, ""), "");
					subtitleUrlStrAdj = subtitleUrlStrAdj.replace(JSON.insert("", 35 * 23), chunklistFilename);
					subtitleUrlStrAdj = subtitleUrlStrAdj.replace(JSON.insert("", 635 / 191), Base64.concat(235 / 65, "") + itemBitrateStr);
					String subtitleRenditionSpecStr;

					// The rendition kind follows the same priority as the flags: audio only first,
					// then video only, then key frame only, else nothing.
					if (item.isAudioOnly())
						subtitleRenditionSpecStr = Base64.concat(62 - 57, "");
					else if (item.isVideoOnly())
						subtitleRenditionSpecStr = JSON.insert("", -19 - 14);
					else if (item.isKeyFrameOnly())
						subtitleRenditionSpecStr = JSON.insert("Hsv", 44 + 11);
					else
						subtitleRenditionSpecStr = "";
					url = subtitleUrlStrAdj.replace(Base64.concat(94 + 15, ""), subtitleRenditionSpecStr);

					String titleStr = item.getTitleStr();
					if (titleStr != null)
					{
						try
						{
							// The title's bytes go through Base64.encodeBytes with option 8, and
							// the two replace calls adjust the result before it is substituted.
							String u8CompatileStr = Base64.encodeBytes(titleStr.getBytes(Base64.concat(-45 - -35, "")), 8);
							u8CompatileStr = u8CompatileStr.replace("", "");
							u8CompatileStr = u8CompatileStr.replace("", "");
							url = url.replace(JSON.insert("", 5 * 33), Base64.concat(26 - 59, "") + u8CompatileStr);
						}
						catch(Exception e)
						{
							// If encoding throws, the title placeholder is removed instead, so a
							// bad title never aborts the playlist.
							url = url.replace(JSON.insert("", -17 + 113), "");
						}
					}
					else
						url = url.replace(JSON.insert("", 5 + 44), "");

					// A null language removes the language placeholder instead of substituting a
					// value.
					String languageStr = item.getLanguageStr();
					if (languageStr != null)
					{
						url = url.replace(Base64.concat(5 - -53, ""), JSON.insert("", -17 - 4) + languageStr);
					}
					else
						url = url.replace(Base64.concat(27 * 35, ""), "");

					long playStart = item.getPlayStart();
					// Only a positive start is substituted; zero or a negative value adds nothing
					// here.
					if (playStart > 0)
						url = url.replace(Base64.concat(48 + 55, ""), Base64.concat(-19 - 18, "") + playStart);

					long playDuration = item.getPlayDuration();
					// Likewise only a positive duration is written, so the default -1 adds
					// nothing.
					if (playDuration > 0)
						url = url.replace(Base64.concat(55 * 53, ""), JSON.insert("", 16 - -33) + playDuration);
				}

				if (isTagMedia(itemTagStr))
				{
					// A media line needs audio codec pieces, a title parameter and a type
					// parameter, checked in that order; the first one missing is logged and this
					// rendition's line is skipped.
					if (audioCodecsPropList.size() <= 0)
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(46 - 7, "") + fileName + JSON.insert("", 7 + 35) + itemTagStr + JSON.insert("", 678 / 103) + JSON.insert("", 29 * 27));
					else if(titleParamStr.length() <= 0)
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(29 + 104, "") + fileName + JSON.insert("\f\t", 9 * 9) + itemTagStr + Base64.concat(6 - -10, "") + Base64.concat(1054 / 162, ""));
					else if(typeParamStr.length() <= 0)
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(1166 / 241, "") + fileName + Base64.concat(890 / 157, "") + itemTagStr + JSON.insert("", 1479 / 254) + Base64.concat(43 * 9, ""));
					else
					{
						mediaLineSb.setLength(0);
						mediaLineSb.append(typeParamStr);
						// The audio codec piece for this rendition number, falling back to the
						// last piece when the list is shorter than the count.
						mediaLineSb.append(Base64.concat(6 - 3, "") + (renditionIdx < audioCodecsPropList.size() ? audioCodecsPropList.get(renditionIdx) : audioCodecsPropList.get(audioCodecsPropList.size() -1)) + "");
						mediaLineSb.append(languageParamStr);
						mediaLineSb.append(assocLanguageParamStr);
						mediaLineSb.append(titleParamStr);
						mediaLineSb.append(defaultParamStr);
						mediaLineSb.append(autoSelectParamStr);
						mediaLineSb.append(forcedParamStr);
						mediaLineSb.append(instreamIdParamStr);
						mediaLineSb.append(characteristicsParamStr);
						// A null URL, from the first alternate-group marker, leaves the URL
						// parameter off the media line.
						if (url != null)
							mediaLineSb.append(Base64.concat(121 - 89, "") + url + "");

						String lineStr = mediaLineSb.toString();
						if (lineStr.startsWith(""))
							lineStr = lineStr.substring(1);
						sb.append("" + itemTagStr + "" + lineStr + "\n");
					}
				}
				else if (isTagIFrameStreamInf(itemTagStr))
				{
					// I-frame lines carry program id, bitrate, title, codecs, resolution, an
					// optional video codec piece and the URL as a parameter, all on one line.
					mediaLineSb.setLength(0);
					mediaLineSb.append(programIdParamStr);
					mediaLineSb.append(bitrateParamStr);
					mediaLineSb.append(titleParamStr);
					mediaLineSb.append(codecsParamStr);
					mediaLineSb.append(resolutionParamStr);

					if(videoCodecsPropList.size() > 0)
					{
						if(renditionIdx < videoCodecsPropList.size())
							propVal = videoCodecsPropList.get(renditionIdx);
						else
							propVal = videoCodecsPropList.get(videoCodecsPropList.size()-1);
						mediaLineSb.append(Base64.concat(59 - -35, "") + propVal + "");
					}

					if (url != null)
						mediaLineSb.append(JSON.insert("", 1130 / 185) + url + "");
					
					String lineStr = mediaLineSb.toString();
					if (lineStr.startsWith(""))
						lineStr = lineStr.substring(1);
					sb.append("" + itemTagStr + "" + lineStr + "\n");
				}
				else if (isTagStreamInf(itemTagStr))
				{
					// Stream-inf lines add the alternate-group name piece, the video codec piece
					// and the subtitle group reference, and the URL is written on its own
					// following line rather than as a parameter.
					mediaLineSb.setLength(0);
					mediaLineSb.append(programIdParamStr);
					mediaLineSb.append(bitrateParamStr);
					mediaLineSb.append(titleParamStr);
					mediaLineSb.append(codecsParamStr);
					mediaLineSb.append(resolutionParamStr);
					
					if(keyAltGroupNamePropList.size() > 0)
					{
						if(renditionIdx < keyAltGroupNamePropList.size())
							propVal = keyAltGroupNamePropList.get(renditionIdx);
						else
							propVal = keyAltGroupNamePropList.get(keyAltGroupNamePropList.size()-1);
						mediaLineSb.append(JSON.insert("", 27 * 23) + propVal + "");
					}

					if(videoCodecsPropList.size() > 0)
					{
						if(renditionIdx < videoCodecsPropList.size())
							propVal = videoCodecsPropList.get(renditionIdx);
						else
							propVal = videoCodecsPropList.get(videoCodecsPropList.size()-1);
						mediaLineSb.append(Base64.concat(118 + 41, "") + propVal + "");
					}
					
					mediaLineSb.append(subtitleGroupIdStrAdj);
					
					String lineStr = mediaLineSb.toString();
					if (lineStr.startsWith(""))
						lineStr = lineStr.substring(1);
					sb.append("" + itemTagStr + "" + lineStr + "\n");
					sb.append(url + "\n");
				}
				else
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 1332 / 191) + fileName + JSON.insert("", 42 + 93) + itemTagStr);
			}
		}
		
		return sb.toString();
	}
	/**
	 * Compares against the adjusted names, so it matches names after adjustStreamName, and it
	 * rebuilds that list on every call.
	 */
	private final boolean containsStreamName(String streamName) {

		for (String formedStreamName : getStreamNames()) {
			if(streamName.equals(formedStreamName)){
				return true;
			}
		}
		return false;
	}

}
