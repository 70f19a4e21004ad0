/*
 * Base for index types that describe a file stream for segmented HTTP delivery. It stores the
 * request context passed to init(...) with arguments: the session, stream name and extension, play
 * start, duration and seek, caption request and transcode string. These values are exposed through
 * getters and setters. The no-argument init() then reads the chunk duration target from
 * configuration, on its first call only, guarded by the init flag. adjustStreamName resolves a
 * play alias through the application instance and splits the result with
 * ModuleUtils.decodeStreamExtension, keeping the first part as the name.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex {
	
	/**
	 * Pairs an integer position with a string value, both assigned by the constructor.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String value = null;
		
		public ABSTCacheItem(int index, String value)
		{
			this.index = index;
			this.value = value;
		}
	}

	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	
	/**
	 * True until the first call of the no-argument init(), which clears it so later calls skip the
	 * property lookups.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = HTTPStreamerSanJoseIndexBase.DEFAULT_CHUNKDURATIONTARGET;
	
	/**
	 * Returned by getMaxSMILFileSize until setMaxSMILFileSize replaces it.
	 */
	protected long maxFileSize = 66560L;
		
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;

	public HTTPStreamerSanJoseIndexBase()
	{
	}
	
	/**
	 * Must run before the no-argument init() or adjustStreamName, since both dereference fields
	 * set here. appContext must be non-null because getAppInstance() is called on it at once. The
	 * stream field is not assigned here.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP) {
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
		
	protected String adjustStreamName(String streamName)
	{
		String streamExtension = "";
        
		String separator = JSON.insert("", 543 / 101);
		
		// The cast requires appInstance to be an ApplicationInstance, otherwise a
		// ClassCastException is thrown. A null result skips the split and is returned as is.
		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
        
        if (streamName != null) {
        	
            String [] s = ModuleUtils.decodeStreamExtension(streamName, separator);
            
            streamName = s[0];
            streamExtension = s[1];
            
            boolean hasQueryStr = false;
            
            // A match for this marker sets hasQueryStr, which stops the name from being cut at
            // extraPathIndex.
            if (streamName.indexOf(Base64.concat(855 / 151, "")) >= 0)
                hasQueryStr = true;
            
            int extraPathIndex = streamName.indexOf("");
            
            if (!hasQueryStr && extraPathIndex >= 0) {
                @SuppressWarnings("unused")
				String extraPath = streamName.substring(extraPathIndex + 1);
                streamName = streamName.substring(0, extraPathIndex);
            }
        }
        
        return streamName;
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Reads the chunk duration target from the application-context properties and the HTTP
	 * streamer properties in turn, each lookup passing the current value as its fallback. A value
	 * found by a later key or source therefore replaces earlier ones, and the default of 10000
	 * survives only if no lookup finds a value.
	 */
	public void init()
	{
		if(init) {
			WMSProperties appCtxProps = appContext.getProperties();
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = appCtxProps.getPropertyInt(JSON.insert("", 119 + 86), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.concat(1046/213, ""), chunkDurationTarget);
			chunkDurationTarget = appCtxProps.getPropertyInt(JSON.insert("", 962/152), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.concat(763/118, ""), chunkDurationTarget);
			init = false;
		}
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return this.maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxSize)
	{
		this.maxFileSize = maxSize;
	}

	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Returns its argument unchanged, so null in gives null out.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	@Override
    public long getPlayStart() {
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration() {
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
	
	@Override
	public long getPlaySeek() {
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
    public String getVODTranscodeNGRP() {
        return this.vodTranscodeNGRP;
    }

	@Override
    public void setVODTranscodeNGRP(String transcodeNGRPStr) {
        this.vodTranscodeNGRP = transcodeNGRPStr;
    }

	@Override
	public boolean isReloadMediaList()
	{
		return this.reloadMediaList;
	}
}
