/*
 * A live play handler that, when its parent stream is a media caster play, registers itself with
 * the application instance's media caster stream map on start and on switch, and unregisters after
 * close. init must run before the other methods because it fills in the caster type, the caster
 * definition and the stream map that they use. Both play overloads fetch the stream named by the
 * caster id built from the parent's name, packetizer and repeater, and pass that stream to the
 * live play code.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, used when the parent has no properties or the property is absent.
	 */
	protected String mediaCasterType = Base64.concat(887 / 140, "");
	/**
	 * Set in init; it stays null if the virtual host has no definition for the type, and that null
	 * is then passed to registerPlayer and unregisterPlayer.
	 */
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
    	super.init(stream, streams);
    	
		// The caster type comes from the parent stream's properties, with the current field value
		// as the fallback.
		WMSProperties props = getParent().getProperties();
		
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.concat(1484 / 241, ""), this.mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		// A missing definition is only logged, so init still completes and the player remains
		// usable.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.concat(27 * 17, "")+mediaCasterType);
    }
    
    @Override
    public void startPlay()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.insert("", 1351 / 206));
    	
		// Registration happens before super.startPlay, so the caster map already holds this player
		// when playback begins.
		if (parent.isMediaCasterPlay())
				mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		// Go ahead and start the actual play call...
		super.startPlay();
    }
    
    @Override
    public void switchPlay()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.insert("", 18 - -38));

    	if (parent.isMediaCasterPlay())
    		mediaCasterStreams.registerPlayer(this, mediaCasterDef);

    	super.switchPlay();
    }
    
    @Override
    public void close()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.concat(55 + 90, ""));

    	// Unregistration runs after super.close has finished.
    	super.close();   	

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
    }

    public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetsSentInfo)
    {
    	IMediaStream stream = getParent();
    	// The caster's stream is looked up under this id rather than under the parent's own name.
    	String autoStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	IMediaStream casterStream = getParent().getStreams().getStream(autoStreamName);
    	// Until the caster stream exists, no live play call is made and 0 is returned.
    	if (casterStream == null)
    		return 0;

    	return super.play(casterStream, out, audioObj, videoObj, dataObj, packetsSentInfo);
    }

    public boolean play()
    {
    	IMediaStream stream = getParent();
    	String autoStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	IMediaStream casterStream = getParent().getStreams().getStream(autoStreamName);
    	// Until the caster stream exists, false is returned and the live play code is not called.
    	if (casterStream == null)
    		return false;
    	
    	return super.play(casterStream);
    }
}
