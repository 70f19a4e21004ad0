/*
 * Builds a SmoothStreamingLivePlaylist from a parsed media list and loads PlayReady key info for a
 * stream, as static helpers that share no state. parseLivePlaylist reads the first segment's
 * renditions in two passes. Renditions of type 8 set the playlist's audio stream name and bitrate.
 * Each rendition of type 9 then becomes an entry keyed by its total bitrate as a string.
 * getEncInfo reads a key file under the application instance's stream key path and hands back only
 * complete key info. Most remaining constants are fixed XML pieces or brace-delimited tokens.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";

	public static final String CRLF_STR = "\n";
	
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	/**
	 * Unlike the brace tokens above, this is literal attribute text, so it only matches the exact
	 * spacing and quoting Index="0".
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	
	/**
	 * Returns complete key info or null: a missing key file, a parse that yields nothing, and
	 * incomplete key info all end as null, so callers need only a null check.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String encFilename)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		String ssKeypath = appInstance.getStreamKeyPath();
		// The key file name is encFilename plus a fixed suffix from the helper, joined to the
		// stream key path with a forward slash.
		File keyFile = new File(ssKeypath + "/" + encFilename + JSON.insert("", 717 / 130));
		if (keyFile.exists())
		{
			String passPhrase = Base64.concat(1496 / 229, "");
			keyInfo = PlayReadyUtils.parseKeyFile(keyFile, passPhrase);
		}
		
		// Parsed but incomplete key info is dropped here rather than returned half-filled.
		if (keyInfo == null || !keyInfo.isComplete())
			keyInfo = null;
		
		return keyInfo;		
	}

	/**
	 * Returns null when the media list cannot be parsed, has no first segment, has no renditions,
	 * or no rendition of type 8 or 9 resolves to a stream name. Otherwise the playlist is created
	 * lazily by whichever rendition resolves first.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, String livePlaylist, String iPlayType, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist ngrpList = null;
		
        IApplicationInstance appInstance = httpStreamerContext.getAppInstance();
        
        // srcName only labels the log messages; it plays no part in the lookup.
        String srcName = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+iPlayType+":"+livePlaylist;

        // psiError lets each later check stop once an earlier one has already failed and logged.
        boolean psiError = false;
		try
		{
			MediaList playlist = MediaListUtils.parseMediaList(appInstance, livePlaylist, iPlayType, httpSession);
			if (playlist == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.concat(-48 - -58, "")+srcName+JSON.insert("", 42 + 94));
				psiError = true;
			}
			else
			{
				MediaListSegment firstSegment = playlist.getFirstSegment();
				if (firstSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.insert("", -43 - 26)+srcName+Base64.concat(-25 - 63, ""));
					psiError = true;
				}
				
				if (!psiError && firstSegment != null)
				{					
					List<MediaListRendition> renditionList = firstSegment.getRenditions();
					// An empty rendition list is logged and yields a null playlist, just like a
					// missing segment.
					if (renditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.insert("", 117 + 91)+srcName+Base64.concat(550 / 90, ""));
						psiError = true;	
					}
					else
					{
						String audioSrcStream = null;
						String audioStreamExt = JSON.insert("", 564 / 145);
						String audioBitrateStr = "0";
						
						// parse the audio renditions
						for(MediaListRendition renditionItem : renditionList)
						{
							// Skips every rendition not of type 8 and any whose audio-only check
							// is true. If several qualify, each overwrites the audio name and
							// bitrate, so the last one that resolves wins.
							if (renditionItem.getType() != 8 || renditionItem.isWowzaAudioOnly())
								continue;
							
							String renditionName = renditionItem.getName();
							
							audioBitrateStr = renditionItem.getBitrateTotal()+"";
							
							// The cast assumes the concrete ApplicationInstance. Any other
							// implementation throws here, and the outer catch returns whatever was
							// built so far.
							String srcStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName);
							if (srcStreamName != null)
							{
								String pathParts[] = ModuleUtils.decodeStreamExtension(srcStreamName,audioStreamExt);
								String audioSrcStreamName = pathParts[0];
								String audioStreamExtension = pathParts[1];

								String audioQueryStr = "";
								boolean audioHasMserverExt = audioSrcStreamName.indexOf(JSON.insert(">*)", 497 / 117)) >= 0?true:false;
								int audioQueryStrPos = audioSrcStreamName.indexOf("?");
								
								// Unless the name holds the marker string from the helper,
								// everything from the first '?' onward is cut off. For example,
								// myStream?x=1 is stored as myStream.
								if (!audioHasMserverExt && audioQueryStrPos >= 0)
								{
									audioQueryStr = audioSrcStreamName.substring(audioQueryStrPos+1);
									audioSrcStreamName = audioSrcStreamName.substring(0,audioQueryStrPos);
								}
								
								boolean isNew = false;
								// The first rendition to resolve creates the playlist, and only
								// that rendition sets its list-level entry bitrates and type in
								// the isNew block.
								if (ngrpList == null)
								{
									ngrpList = new SmoothStreamingLivePlaylist();
									isNew = true;
								}

								// add the audio
								audioSrcStream = audioSrcStreamName;
								ngrpList.setAudioStreamName(audioSrcStream);
								ngrpList.setAudioBitrate(audioBitrateStr);

								if (isNew)
								{
									ngrpList.setEntryBitrateTotal(renditionItem.getBitrateTotal());
									ngrpList.setEntryBitrateAudio(renditionItem.getBitrateAudio());
									ngrpList.setEntryBitrateVideo(renditionItem.getBitrateVideo());
									ngrpList.setEntryType(renditionItem.getType());
								}
							}
						}						

						// parse the video renditions
						for(MediaListRendition renditionItem : renditionList)
						{
							if (renditionItem.getType() != 9)
								continue;
							
							String renditionExt = MediaStream.BASE_STREAM_EXT;
							String renditionName = renditionItem.getName();
							String renditionBitrateStr = renditionItem.getBitrateTotal()+"";
							int bitrateNum = 0;
							// The string comes from a number, so parsing normally restores it,
							// e.g. 800000 to 800000. A failure leaves bitrateNum at 0 rather than
							// aborting.
							try {bitrateNum = Integer.parseInt(renditionBitrateStr);} catch (Exception e){}
							
							String audioSuffix = "";
							
							String srcStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName);
							if (srcStreamName != null)
							{
								String pathParts[] = ModuleUtils.decodeStreamExtension(srcStreamName,renditionExt);
								String srcStream = pathParts[0];
								String streamExt = pathParts[1];
							
								boolean isNew = false;
								boolean hasServerExt = srcStream.indexOf(JSON.insert(",87", 60 - 6)) >= 0?true:false;
								
								int renditionQueryStrPos = srcStream.indexOf("?");
								// Same query-string split as the audio pass: without the marker,
								// only the text before '?' is kept as the stream name.
								if (!hasServerExt && renditionQueryStrPos >= 0)
								{
									srcStream.substring(renditionQueryStrPos+1);
									srcStream = srcStream.substring(0,renditionQueryStrPos);
								}
								
								// If no audio rendition resolved, the first video rendition
								// creates the playlist and supplies its list-level bitrates and
								// type.
								if (ngrpList == null)
								{
									ngrpList = new SmoothStreamingLivePlaylist();
									isNew = true;
								}
								
								// Entries are keyed by total bitrate, so a second rendition at the
								// same bitrate is logged and skipped. With two renditions at
								// 800000, only the first is kept.
								if (ngrpList.contains(renditionBitrateStr))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.insert("", 14 + 61)+srcName+JSON.insert("", 57 * 63)+renditionBitrateStr);
									continue;
								}

								SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();

								entry.setBitrate(renditionBitrateStr);
								entry.setPlaylistBitrate(renditionBitrateStr);
								entry.setStreamName(srcStream);
								entry.setStreamExt(streamExt);
								entry.setBitrateNum(bitrateNum);
								entry.setEntryBitrateTotal(renditionItem.getBitrateTotal());
								entry.setEntryBitrateAudio(renditionItem.getBitrateAudio());
								entry.setEntryBitrateVideo(renditionItem.getBitrateVideo());
								entry.setEntryType(renditionItem.getType());
								
								if (isNew)
								{
									ngrpList.setEntryBitrateTotal(renditionItem.getBitrateTotal());
									ngrpList.setEntryBitrateAudio(renditionItem.getBitrateAudio());
									ngrpList.setEntryBitrateVideo(renditionItem.getBitrateVideo());
									ngrpList.setEntryType(renditionItem.getType());
								}
								
								// The bitrate string is both the key and the entry's bitrate. This
								// is why the duplicate check above uses the same string.
								ngrpList.put(renditionBitrateStr, entry);
							}
						}
		
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.concat(44 - 53, "")+srcName+JSON.insert("", 1232 / 223),e);
			// After an exception the playlist may already hold the audio settings and some
			// entries, and it is returned as is, or null if nothing was added yet.
			return ngrpList;
		}		
		
		return ngrpList;
	}	
}
