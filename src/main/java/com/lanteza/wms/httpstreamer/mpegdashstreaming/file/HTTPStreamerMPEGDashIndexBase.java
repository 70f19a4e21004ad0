/*
 * Abstract base for an MPEG-DASH index object that holds one streaming session's playback settings
 * and settings read from configuration. The ten-argument init stores the caller's context,
 * session, stream name and play window. The no-argument init then reads the chunk duration target
 * and the publish-time flag from two property sets, once per object. adjustStreamName maps a
 * requested name to its resolved play name and drops any query string. The remaining methods are
 * plain getters and setters over this shared state.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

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

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Pairs an int index with a label, both set only through the constructor.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String label = null;
		public ABSTCacheItem(int i, String l)
		{
			index = i;
			label = l;
		}
	}
	
	/**
	 * Stays true until init() finishes, so the configuration reads happen at most once per object.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Default of 10000, replaced in init() when either property set defines the matching key.
	 */
	protected int chunkDurationTarget = 10000;

	/**
	 * 65*1024 = 66560. getMaxSMILFileSize and setMaxSMILFileSize read and replace it, and nothing
	 * else here uses it.
	 */
	protected long maxFileSize = 65*1024;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	/**
	 * Starts non-null, but the ten-argument init overwrites it with whatever the caller passes,
	 * including null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected boolean reloadMediaList = false;
	
	protected boolean mpdPublishTime = false;

	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Reads no properties; appInstance is taken from appContext, so appContext must not be null.
	 * Call this before init(), which dereferences appContext.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String uriPart, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	
	/**
	 * Returns null when alias resolution gives null; otherwise it splits off the extension and
	 * returns the bare name, usually without its query string.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamExtBase = Base64.concat(1097/188, "hv3");

		// Requires appInstance to be an ApplicationInstance, or the cast throws
		// ClassCastException.
		String dashStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		
		if (dashStreamName != null)
		{
			String s[] = ModuleUtils.decodeStreamExtension(dashStreamName, streamExtBase);
			dashStreamName = s[0];
			String dashStreamExt = s[1];
			
			// If the resolved name contains this marker, the query string is kept whole.
			boolean keepQueryString = dashStreamName.indexOf(Base64.concat(32+110,"4 ?"))>=0;
			
			// strip query string
			int queryPos = dashStreamName.indexOf("?");
			// Example: "clip?token=1" without the marker becomes "clip"; a name with no "?" is
			// unchanged.
			if (!keepQueryString && queryPos >= 0)
			{
				dashStreamName = dashStreamName.substring(0, queryPos);
			}
		}
		
		return dashStreamName;
	}
	

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if (!init)
			return;

		WMSProperties props = appContext.getProperties();
		WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
		
		// The application-context properties are read first, and the app instance's HTTP streamer
		// properties second with the first result as default. A key set in the second set
		// therefore wins, and the field default applies only when neither set has it.
		chunkDurationTarget = props.getPropertyInt(Base64.concat(841/175, "iuc`lhycOe{a{Ugaua\u007fxvM{i{xj"), chunkDurationTarget);
		chunkDurationTarget = appProps.getPropertyInt(JSON.insert("tj~{y\u007flhBjvjnBrzh~bccZnbvwg",3*51), chunkDurationTarget);

		
		mpdPublishTime = props.getPropertyBoolean(JSON.insert("iuc`lhycA}j_es~zg}B~u|",625/133), mpdPublishTime);
		mpdPublishTime = appProps.getPropertyBoolean(Base64.concat(43*13, "b`tuwuf~Zh}Jn~qwl(\u0015+.!"),mpdPublishTime);
		
		
		// Cleared only after all four reads finish, so if one throws, the next call reads again.
		init = false;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns its argument unchanged, with no escaping.
	 */
	public String xmlCleanStr(String s)
	{
		return s;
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

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Starts false; no code in this class sets it.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
