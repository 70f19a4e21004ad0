/*
 * Contract for a push-publish target that can join an adaptive group of source streams: group
 * membership, playlist availability and rewriting, rendition description, and Akamai host, stream
 * and event identifiers.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import java.util.List;

public interface IPushPublishHTTPCupertinoAdaptiveGroup
{
	boolean isPlaylistAvailable();
	String getRenditionDescription();
	String getPlaybackChunklistPath();
	String updateAdaptiveGroupPlaylist(String ipAddress, String responseStr);
	boolean isDebugLog();
	
	// adaptive group management
	void addAdaptiveGroupItem(String streamItem);
	List<String> getAdaptiveGroupItems();
	boolean isAdaptiveGroupMember(String srcStreamName);
	boolean isInAdaptiveGroup();

	String getRenditionsStr();
	String getAkamaiHostId();
	String getAkamaiStreamId();
	String getAkamaiEventName();
	String getSrcStreamName();
}
