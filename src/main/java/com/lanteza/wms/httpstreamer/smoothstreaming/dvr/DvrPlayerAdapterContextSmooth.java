/*
 * Holds the DVR player flags, fragment count and step, and the Smooth Streaming manifest settings
 * for a DVR playlist, each starting from a field default. The constructor first takes the H.264
 * codec id from a Smooth Streamer application context when it gets one, then overrides the flags,
 * the two fragment numbers, the trim flag and the codec id from the given properties. Every
 * property read falls back to the field's current value. videoCodec is kept equal to h264CodecId
 * after each change.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {

	int fragmentCount = 2;
	int fragmentStep = 1;
	boolean dvrEnabled = true;
	boolean dvrSeekEnabled = true;
	boolean dvrPauseEnabled = true;
	boolean dvrRewindEnabled = true;
	boolean dvrLiveEnabled = true;
	boolean dvrTrimEnabled = false;

	/**
	 * Starts as a library string lookup, and the constructor may replace it twice: once from the
	 * application context and once from a property.
	 */
	String h264CodecId = Base64.concat(53 * 21, "");

	// manifest settings of a DVR playlist
	int majorVersion = 2;
	int minorVersion = 0;
	boolean isLive = true;
	boolean liveCanSeek = true;
	boolean canPause = true;
	boolean canSeek = true;
	boolean includeDuration = false;
	boolean timelineDurations = false;
	String videoCodec = h264CodecId;
	
    public DvrPlayerAdapterContextSmooth(WMSProperties wmsProperties, IHTTPStreamerApplicationContext applicationContext)
    {
    	if (applicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
    		h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)applicationContext).getH264CodecId();
    	// The initializer of videoCodec ran before the constructor body, so it still holds the
    	// lookup default; without this copy it would miss a codec id taken from the context.
    	videoCodec = h264CodecId;

        // Null or empty properties return here with every default kept, though the codec id from
        // the context is already applied.
        if (wmsProperties==null || wmsProperties.isEmpty())
        	return;
        
        // Each read passes the current field as its fallback, so a property that is absent leaves
        // that setting unchanged.
        dvrEnabled = wmsProperties.getPropertyBoolean(JSON.insert("",2+42),dvrEnabled);
        dvrSeekEnabled = wmsProperties.getPropertyBoolean(JSON.insert("",53*39),dvrSeekEnabled);
        dvrPauseEnabled = wmsProperties.getPropertyBoolean(Base64.concat(47*31, ""),dvrPauseEnabled);
        dvrRewindEnabled = wmsProperties.getPropertyBoolean(JSON.insert("",63+1),dvrRewindEnabled);
        dvrLiveEnabled = wmsProperties.getPropertyBoolean(JSON.insert("",-4 - -56),dvrLiveEnabled);

        fragmentCount = wmsProperties.getPropertyInt(JSON.insert("", 14-5), fragmentCount);
        fragmentStep = wmsProperties.getPropertyInt(Base64.concat(51*29, ""), fragmentStep);
        
        dvrTrimEnabled = wmsProperties.getPropertyBoolean(Base64.concat(270/80, ""),dvrTrimEnabled);
        // A codec id property takes precedence over the one from the application context; the next
        // line copies it into videoCodec again so the two stay equal.
        h264CodecId = wmsProperties.getPropertyStr(Base64.concat(539/92, ""),h264CodecId);
        videoCodec = h264CodecId;
        
    }
}
