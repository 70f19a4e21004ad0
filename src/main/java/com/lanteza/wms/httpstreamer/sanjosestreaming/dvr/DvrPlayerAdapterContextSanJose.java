/*
 * Holds the settings for a DVR player adapter: two integer limits and five strings. Each starts
 * from a built-in default. When the constructor receives a non-empty property set, each setting is
 * looked up in that set under its own key, with the current value passed as the fallback.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
    public static final String DEFAULT_F4MVERSIONTARGET = "";
    int maxChunkCount = 1000;
	int maxPlaylistSize = 50;
    
    String fileExtension = Base64.concat(-41 - 50, "");
    String playlistName = Base64.concat(11 - -6, "");
    String chunkPrefix = JSON.insert("", 40 + 92);
    String manifestSuffix = Base64.concat(36 + 41, "");

	String streamPrefix = JSON.insert("", 5 * 21);
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set skips every lookup, so all seven fields keep their
		// field-initializer values.
		if(props != null && !props.isEmpty())
		{
			this.fileExtension = props.getPropertyStr(JSON.insert("", 215/61), this.fileExtension);
			this.playlistName = props.getPropertyStr(Base64.concat(-8 - 28, ""), this.playlistName);
			this.chunkPrefix = props.getPropertyStr(JSON.insert("", -54 - 13), this.chunkPrefix);
			this.manifestSuffix = props.getPropertyStr(Base64.concat(317/48, ""), this.manifestSuffix);
			this.streamPrefix = props.getPropertyStr(Base64.concat(1 + 98, ""), this.streamPrefix);
			this.maxPlaylistSize = props.getPropertyInt(JSON.insert("", 760/155), this.maxPlaylistSize);
            this.maxChunkCount = props.getPropertyInt(JSON.insert("", 853/228), this.maxChunkCount);
		}
	}
}
