/*
 * Plays a live stream on an edge and ties each player to a media caster. init resolves the caster
 * type, the application's MediaCasterStreamMap and the matching caster definition. startPlay and
 * switchPlay register the player with that map, and close unregisters it, but only while the
 * parent stream reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.concat(11 * 57, "");
	protected MediaCasterItem mediaCasterDef = null;

	// registered player's MediaStreamLivePlay to its mediaCaster
	protected MediaCasterStreamMap mediaCasterStreams = null;

	private String logContext = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streammap)
	{
	    super.init(stream, streammap);
		WMSProperties props = this.getParent().getProperties();
		if (props != null)
		{
			// The parent stream's properties can override the default caster type, and the
			// resulting type selects mediaCasterDef.
			mediaCasterType = props.getPropertyStr(Base64.concat(715 / 196, ""), mediaCasterType);
		}

		IApplicationInstance appInstance = streammap.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		// This needs the stream map's application instance and its vhost to be non-null. A missing
		// caster definition only logs an error, and mediaCasterDef stays null.
		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (stream != null)
		{
			// logContext stays empty when the stream or its context string is null, so log lines
			// never contain "null".
			this.logContext = stream.getContextStr();
			if (this.logContext == null)
				this.logContext = "";
		}
		
		if (this.mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.insert("", 41 * 49)+this.logContext+JSON.insert("", 838 / 189)+this.mediaCasterType);
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.concat(54 - -62, "")+this.logContext+"");
        // Registration happens before the superclass starts playback.
        if(parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		super.startPlay();
    }

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.concat(21 * 43, "")+this.logContext+"");
        if(parent.isMediaCasterPlay())
        	mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		super.switchPlay();
	}
    
	@Override
    public void close()
	{
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.concat(68 + 20, "")+this.logContext+"");
    	super.close();
        // Unregistering comes after super.close and uses the same caster definition passed at
        // registration.
        if(parent.isMediaCasterPlay())
        	mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
	}

}
