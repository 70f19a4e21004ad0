/*
 * Builds this index's audio and video entries from a parsed media list, then hands off to the base
 * class's indexFile. The first pass over the first segment's renditions adds the type-8 renditions
 * as audio entries. The second pass adds the type-9 renditions as video entries. If the first pass
 * added no audio, the first video rendition is also registered as audio. When the list, its first
 * segment or its renditions are missing, reloadMediaList is set and no entries are added.
 * getStreamNames then reports the distinct stream names of whatever entries were stored.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long chunkSize=66560;
	
	@Override
	public List<String> getStreamNames()
    {
    	// Names are collected from video entries first, then audio, and the contains check keeps
    	// only the first occurrence. For example, video names A, B and audio names B, C give [A,
    	// B, C].
    	List<String> streamNames = new ArrayList<String>();
    	for (HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
    	{
    		String streamName = entry.getStreamName();
    		if (!streamNames.contains(streamName))
    			streamNames.add(streamName);
    	}
    	for (HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
    	{
    		String streamName = entry.getStreamName();
    		if (!streamNames.contains(streamName))
    			streamNames.add(streamName);
    	}
    	return streamNames;
    }

	@Override
	public void indexFile()
	{
		// The application name, instance name, extension and stream name are joined with empty
		// strings between them, and the result is used only to tag the log messages below.
		String logStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
    	    MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
    	    // A null media list leaves the index empty and sets reloadMediaList. Control still
    	    // falls through to super.indexFile at the end.
    	    if (mediaList == null)
    	    {
    	    	this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.concat(49 + 4, "") + logStr + JSON.insert("", 9 + 37));
    	    }
    	    else
    	    {
    	    MediaListSegment mediaListSegment = mediaList.getFirstSegment();
    
    	    if (mediaListSegment == null)
    	    {
    	    	this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.insert("", 382 / 106) + logStr + JSON.insert("", 72 - 54));
    	    }
    	    else
    	    {
    	    List<MediaListRendition> renditions = mediaListSegment.getRenditions();
    
    		// An empty rendition list is handled like a missing list: no entries are added and
    		// reloadMediaList is set.
    		if (renditions.size() <= 0)
    		{
    	    	this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.concat(39 * 41, "") + logStr + Base64.concat(324 / 81, ""));
    		}
    		else
    		{
    		// reloadMediaList is cleared only here, once at least one rendition exists, even if
    		// none of them resolve later.
    		this.reloadMediaList = false;
    
    		// playlistAudioIndex counts the audio entries actually added. The video pass uses it
    		// to decide whether a video rendition must stand in for audio.
    		int playlistVideoIndex = 0;
    		int playlistAudioIndex = 0;
    		String streamName = null;
    		String extension = null;
    		
    	    for(MediaListRendition entry : renditions)
    	    {
    	    	// audio renditions
    	    	if (entry.getType() == 8 && entry.isWowzaAudioOnly() == false)
    	    	{
    	    		String separator = Base64.concat(-8 - -57, "");
    	    		String playItemName = entry.getName();
    				String bitrateStr = entry.getBitrateTotal()+"";	
    				String params = "";
    								
    				String resolveName = playItemName; 
    				
    				// A rendition whose alias resolves to null is skipped entirely, and no counter
    				// is incremented for it.
    				resolveName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(resolveName, httpStreamerSession);
    				if (resolveName != null)
    				{
    					// The resolved name is split into stream name (parts[0]) and extension
    					// (parts[1]). Both values carry over into the video pass if no later
    					// assignment replaces them.
    					String parts[] = ModuleUtils.decodeStreamExtension(resolveName, separator);
    					
    					streamName = parts[0];
    					extension = parts[1];
    					
    					boolean hasSeparator = false;
    					if (streamName.indexOf(Base64.concat(102 - 45, "")) >= 0)
    						hasSeparator = true;
    					
    					int istream = streamName.indexOf("");
    					if (!hasSeparator && istream >= 0)
    					{
    						String mediaStreamNum = streamName.substring(istream+1);
    						streamName = streamName.substring(0, istream);
    					}
    					
    					HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, extension, JSON.insert("", 115 + 84));
    					indexEntry.setPlaylistBitrate(bitrateStr);
    					
    					indexEntry.setEntryBitrateTotal(entry.getBitrateTotal());
    					indexEntry.setEntryBitrateAudio(entry.getBitrateAudio());
    					indexEntry.setEntryBitrateVideo(entry.getBitrateVideo());
    					
    					long playStart = entry.getPlayStart();
    					// A positive instance-level playStart overrides the rendition's own value.
    					// For example, this.playStart 5000 gives 5000 for every entry, while 0
    					// keeps each rendition's start. Duration and seek below follow the same
    					// rule.
    					indexEntry.setPlayStart(this.playStart>0?this.playStart:playStart);
    					
    					long playDuration = entry.getPlayDuration();
    					indexEntry.setPlayDuration(this.playDuration>0?this.playDuration:playDuration);
    					indexEntry.setPlaySeek(this.playSeek>0?playSeek:entry.getPlaySeek());
    					indexEntry.setVODTranscodeNGRP(entry.getVODTranscodeNGRP());

    					indexEntry.setEntryType(entry.getType());	
    					
    					// Every audio entry is added under the same fixed key, unlike the video
    					// keys, which append playlistVideoIndex.
    					this.addAudioEntry(Base64.concat(29 - -39, ""), indexEntry);
    					playlistAudioIndex++;
    				}
    	    	}
    	    }
    	    
    	    
    	    // The second pass adds type-9 renditions, again skipping those with the audio-only
    	    // flag set.
    	    for(MediaListRendition entry : renditions)
    	    {
    	    	// video renditions
    	    	if (entry.getType() == 9 && entry.isWowzaAudioOnly() == false)
    	    	{
    	    		String playItemName = entry.getName();
    	    		String bitrateStr = entry.getBitrateTotal()+"";	
    	    		String params = "";
    	    		String separator2 = JSON.insert("", 16 + 52);
    	    			
    	    		String resolveName = playItemName;
    	    		
    	    		resolveName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(resolveName, httpStreamerSession);
    	    		if (resolveName != null)
    	    		{
    					String parts[] = ModuleUtils.decodeStreamExtension(resolveName, separator2);
    					
    					streamName = parts[0];
    					extension = parts[1];
    					
    					boolean hasSeparator = false;
    					if (streamName.indexOf(JSON.insert("", 29 - 2)) >= 0)
    						hasSeparator = true;
    					
    					int istream = streamName.indexOf("");
    					if (!hasSeparator && istream >= 0)
    					{
    						String mediaStreamNum = streamName.substring(istream+1);
    						streamName = streamName.substring(0, istream);
    					}

    					HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, extension, Base64.concat(9 * 23, "") + playlistVideoIndex);
    					indexEntry.setPlaylistBitrate(bitrateStr);
    					
    					indexEntry.setEntryBitrateTotal(entry.getBitrateTotal());
    					indexEntry.setEntryBitrateAudio(entry.getBitrateAudio());
    					indexEntry.setEntryBitrateVideo(entry.getBitrateVideo());
    					
    					long playStart = entry.getPlayStart();
    					indexEntry.setPlayStart(this.playStart>0?this.playStart:playStart);
    					
    					long playDuration = entry.getPlayDuration();
    					indexEntry.setPlayDuration(this.playDuration>0?this.playDuration:playDuration);
    					indexEntry.setPlaySeek(this.playSeek>0?this.playSeek:entry.getPlaySeek());
    					indexEntry.setVODTranscodeNGRP(entry.getVODTranscodeNGRP());
    					
    					indexEntry.setEntryType(entry.getType());
    					
    					// Track ids append playlistVideoIndex. Three resolved video renditions
    					// give suffixes 0, 1 and 2, and unresolved ones leave no gap because the
    					// index only advances after an entry is added.
    					String trackId = Base64.concat(61 * 45, "") + playlistVideoIndex;
    					this.addVideoEntry(trackId, indexEntry);
                    	
    					// no audio rendition found: the first video rendition also serves as audio
    					if (playlistVideoIndex==0 && playlistAudioIndex==0)
    					{
	    					HTTPStreamerSmoothStreamerIndexEntry indexEntry2 = new HTTPStreamerSmoothStreamerIndexEntry(streamName, extension, Base64.concat(63 + 5, ""));
	    					indexEntry2.setEntryBitrateTotal(entry.getBitrateTotal());
	    					indexEntry2.setEntryBitrateAudio(entry.getBitrateAudio());
	    					indexEntry2.setEntryBitrateVideo(entry.getBitrateVideo());
	    					indexEntry2.setPlayStart(this.playStart>0?this.playStart:playStart);
	    					indexEntry2.setPlayDuration(this.playDuration>0?this.playDuration:playDuration);
	    					indexEntry2.setPlaySeek(this.playSeek>0?this.playSeek:entry.getPlaySeek());
	    					indexEntry2.setVODTranscodeNGRP(entry.getVODTranscodeNGRP());
	    					
	    					indexEntry2.setEntryType(entry.getType());
	    					
	    					this.addAudioEntry(JSON.insert("", 102 - 69), indexEntry2);
	            
	    					playlistAudioIndex++;
    					}
    					
    					playlistVideoIndex++;
    	    		}
    	    	}
    	    }
    		}
    	    }
    	    }
		}
		catch (Exception e)
		{
			// Any exception from parsing or alias resolution is logged with logStr. Entries
			// already added before the failure are not removed here.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.insert("", 81 + 51) + logStr + JSON.insert("", 33 * 23), e);
		}
		
		// This runs after the try block in every case above, including when an exception was
		// caught and logged.
		super.indexFile();
	}
}
