/*
 * Chooses the configured live caption provider for a stream by matching an ingest type. When
 * asked, it first finds the stream's timed text rendition in the application's media list, whose
 * properties may override the stream type. getTextStreamRendition walks from the stream map to a
 * name group, its media list, the first segment and its renditions. It returns the first rendition
 * that isMatchingCaptionRendition accepts, or null when any step is missing or throws.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils
{

	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName,String streamType, boolean checkRendition)
	{
		MediaListRendition rendition = null;
		String ingestType = streamType;
		
		// When checkRendition is false, streamType is matched directly.
		if (checkRendition)
		{
			rendition = getTextStreamRendition(appInstance,streamName);
			if (rendition != null)
			{
				WMSProperties props = rendition.getProperties();
				if (props != null)
				{
					// A rendition property overrides the ingest type; when it is absent,
					// streamType stays.
					ingestType = props.getPropertyStr(JSON.insert("", -11 - -59), ingestType);	
				}
			}
		}
		
		// Returns the first definition whose ingest type matches ignoring case, in the iteration
		// order of the virtual host's definition map. It returns null when none match.
		for (LiveTimedTextProviderItem sourceItem : appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values())
		{
			if (sourceItem.getIngestType().equalsIgnoreCase(ingestType))
			{
				return sourceItem;
			}
		}

		return null;
	
	}
	

	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance,String streamName)
	{

		try
		{
			MediaListRendition rendition = null;
			
			
			if (appInstance == null)
				return null;
			
			MediaStreamMap streamMap = appInstance.getStreams();
			if (streamMap == null)
				return null;
	
			Set<MediaStreamMapGroup> mediaStreams = streamMap.getNameGroups(streamName);
			// When the plain name has no groups, the lookup is retried with a prefix added to the
			// stream name.
			if (mediaStreams == null || mediaStreams.isEmpty())
				mediaStreams = streamMap.getNameGroups(JSON.insert("", 24 + 110) + streamName);
			
			if (mediaStreams == null || mediaStreams.isEmpty())
				return null;
	
			// Only one group from the set is used; with several groups, which one comes first
			// follows the set's iteration order.
			MediaStreamMapGroup mediaStream = mediaStreams.iterator().next();
			if (mediaStream == null)
				return null;
			
			MediaList mediaList = mediaStream.getMediaList();
			if (mediaList == null)
				return null;
			
			// Only the first segment's renditions are searched.
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
				return null;
	
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions == null || renditions.isEmpty())
				return null;
			
			for(MediaListRendition item : renditions)
			{
				// The loop stops at the first match, so later matching renditions are ignored.
				if (isMatchingCaptionRendition(item, streamName))
				{
					rendition = item;
					break;
				}
			}
			
			return rendition;
		}
		catch (Exception e) 
		{
			// Any exception during the walk gives null, the same result as not finding a
			// rendition.
			return null;
		}
	}

	/**
	 * Accepts a rendition only if every check passes: the timed text type, a non-empty name equal
	 * to the stream name with or without a prefix, a non-empty property set, and a boolean
	 * property that is true.
	 */
	public static boolean isMatchingCaptionRendition(MediaListRendition rendition, String streamName)
	{
		// 18 is the timed text rendition type
		if (rendition.getType() != 18)
			return false;

		String name = rendition.getName();
		if (StringUtils.isEmpty(name))
			return false;
		
		if (!name.equals(streamName) && !name.equals(Base64.concat(729 / 230, "")+streamName))
			return false;
		
		WMSProperties props = rendition.getProperties();
		if (props == null || props.isEmpty())
			return false;
		
		// A missing flag defaults to false, which rejects the rendition.
		if (!props.getPropertyBoolean(Base64.concat(21 * 31, ""),false))
			return false;
		
		return true;
	}
}
