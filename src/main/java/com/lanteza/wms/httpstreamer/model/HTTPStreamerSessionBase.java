/*
 * Base class for one HTTP streaming session, carrying the request details, stream, application
 * instance, logging values, redirect settings and VOD transcoding state that the shared session
 * interface exposes. extractHTTPRequestInfo fills the request fields from an incoming request.
 * touch and isTimeout then track how long the session has been idle, and shutdown or
 * shutdownLocked release the stream, transcoder and registrations at the end. Timeout, activity,
 * validation, play-logged, user-header and file-info state are guarded by the shared lock object,
 * while the stream-name-parts map and the stream-domain set each synchronize on themselves.
 * Callers wrap each log call in updateLoggingValues and clearLoggingValues, because the logging
 * values are global rather than per session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession {

	public static final String DATEFORMAT = "";
	/**
	 * FastDateFormat instances are thread-safe, so this one formatter, fixed to GMT and a US
	 * locale, can serve any thread calling getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.concat(436 / 76, ""), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Guarded by lock; only this class and subclasses can change it, through setValidated.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
    
	/**
	 * Timeout checks apply only while this flag is set; otherwise isTimeout always reports false.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the timestamps passed to touch and isTimeout, so it must use
	 * the same unit as those values.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called, and isTimeout then measures idleness from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set on the first isTimeout call and never reset, giving an untouched session a starting
	 * point for its timeout.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the synchronized accessors below; subclasses reach it through getLock to
	 * coordinate with the same state.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;

	/**
	 * Baseline snapshot for addIOPerformance, replaced on each call so that only new I/O since the
	 * previous call is added.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate baseline for addIOPerformance2, so two consumers can each take their own running
	 * deltas without disturbing each other.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;

	// ///////////////////////////////////////////////////////////////////////
	// request information

	protected String ipAddress = null;
	/**
	 * Synchronized on itself rather than on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();

	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	
	// ///////////////////////////////////////////////////////
	// streaming data
	
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Holds stream domain keys built by getStreamDomainStr; every access synchronizes on the set
	 * itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();

	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
    /**
     * -1 is the initial value, set before any duration is assigned.
     */
    protected long playDuration = -1;
    protected long playSeek = 0;
    protected String vodTranscodeNGRP = null;
    
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession(String) is called without an explicit code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	protected TranscoderVODSession transcoderVODSession = null;
	/**
	 * Destination ids in their index order, kept alongside the map below, which is keyed by the
	 * same ids.
	 */
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String,IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String,IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true so that the first getAndClearNotifyCreate call returns true and every later call
	 * returns false.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	public HTTPStreamerSessionBase()
    {
    }
    
    /**
     * Builds the domain key from the vhost name, the application context string and the stream
     * name, in that order. A null appInstance causes a NullPointerException.
     */
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
    	return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
    }
    
    @Override
    public void lockRepeaterStreams(List<String> connectionIds,String lockSrcName,String streamName,String streamExt)
    {
    	// Passes this session's application instance so the lock can later be released by
    	// unlockRepeaterStreams against the same instance.
    	mediaCasterStreamLock.lockRepeaterStreams(connectionIds,appInstance,lockSrcName,streamName,streamExt);
    }
    
    /**
     * Called only from shutdown, so repeater locks taken through lockRepeaterStreams are released
     * when the session ends.
     */
    private final void unlockRepeaterStreams()
    {
    	mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
    }
    
	@Override
	public ConnectionHolder getConnectionHolder() 
	{
		return connectionHolder;
	}

	@Override
	public Object getLock() 
	{
		return lock;
	}

	@Override
	public String getSessionId() 
	{
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId) 
	{
		this.sessionId = sessionId;
	}

	@Override
	public IVHost getVHost() 
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost) 
	{
		this.vhost = vhost;
	}

	@Override
	public void touch(long currentRequest) 
	{
		// Uses the same lock that isTimeout reads under, so a concurrent check sees either the old
		// or the new request time as a whole.
		synchronized (lock) 
		{
			lastRequest = currentRequest;
		}
	}

	@Override
	public long getLastRequest() 
	{
		return lastRequest;
	}

	/**
	 * Idleness is measured from lastRequest when it is set, or from the first check otherwise, and
	 * the comparison is strict. With sessionTimeout 20000 and lastRequest 1000, a check at 21000
	 * gives 20000, which is not greater, so false; a check at 21001 gives true. When
	 * timeoutSession is false the result is always false, though firstCheck is still recorded.
	 */
	@Override
	public boolean isTimeout(long currentRequest) 
	{
		boolean ret = false;
		synchronized (lock) 
		{
			// Recorded even when timeout checking is off, so enabling it later measures from this
			// first call.
			if (firstCheck == -1)
				firstCheck = currentRequest;
			if (timeoutSession) 
			{
				if (lastRequest >= 0) 
				{
					if ((currentRequest - lastRequest) > sessionTimeout)
						ret = true;
				}
				else 
				{
					if ((currentRequest - firstCheck) > sessionTimeout)
						ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public void setActive(boolean isActive) 
	{
		synchronized (lock) 
		{
			this.isActive = isActive;
		}
	}

	@Override
	public boolean isActive() 
	{
		boolean ret = false;
		synchronized (lock) 
		{
			ret = this.isActive;
		}
		return ret;
	}
	
	/**
	 * Only VHostWorkerThread carries an application context, so on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstanceThread)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstanceThread);

	}

	/**
	 * appInstance is read under lock, and the teardown runs outside it. The thread context is set
	 * first, the session is marked inactive, the adapter is told to shut it down, and it is
	 * removed from the application instance. Each failing step is logged and swallowed so that the
	 * later steps still run.
	 */
	public void shutdownLocked() 
	{
		IApplicationInstance appInstanceThread = null;
		synchronized (lock) 
		{
			appInstanceThread = appInstance;
		}
		if (appInstanceThread != null)
			setThreadContext(appInstanceThread);
		
		// Marked inactive before the adapter shutdown, so isActive already reports false while the
		// adapter runs.
		setActive(false);
		try 
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstanceThread, this);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("",620/89));
		}
		if (appInstanceThread != null) 
		{
			try 
			{
				appInstanceThread.removeHTTPStreamerSession(this);
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.concat(53 - -1,""));
			}
		}
	}

	/**
	 * Stream and application instance are read once under lock, and the rest runs on those local
	 * copies. The order is: repeater locks released, VOD transcoder shut down for the stream, the
	 * play-stop entry logged if play was logged, the stream field cleared, the stream closed,
	 * removed from the application's stream map and detached from this session. Each step catches
	 * and logs its own exception so that one failure does not skip the rest.
	 */
	@Override
	public void shutdown() 
	{
		IMediaStream streamTmp = null;
		IApplicationInstance appInstanceTmp = null;
		MediaStreamMap streams = null;
		TranscoderVODSession transcoderSession = null;

		synchronized (lock) 
		{
			streamTmp = stream;
			appInstanceTmp = appInstance;
		}
		
		// The stream map and transcoder session are fetched only when an application instance is
		// present. Without one, transcoder shutdown and stream-map removal are skipped, but the
		// stream is still closed and detached.
		if (appInstanceTmp != null)
		{
			streams = appInstanceTmp.getStreams();
			transcoderSession = getTranscoderVODSession();
			setThreadContext(appInstanceTmp);
		}
		
		try 
		{
			unlockRepeaterStreams();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.concat(63*5,""));
		}
    	
		if (streamTmp != null && transcoderSession != null)
		{
			try 
			{
				transcoderSession.shutdown(streamTmp);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("",119+2));
			}
		}
		
		try 
		{
			// Only a session whose play was logged writes this stop entry, and the flag is reset
			// afterwards so a repeated shutdown does not log it twice.
			if (streamTmp != null && isPlayLogged())
			{
				// Global log values are filled just before this entry and cleared just after, so
				// they apply to this session's entry only.
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, streamTmp, Base64.concat(76-16,""), "", 200, streamTmp.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("",224/38));
		}

		synchronized (lock) 
		{
			// Cleared before closing, so a second shutdown call snapshots a null stream and skips
			// all stream steps.
			stream = null;
		}

		if (streamTmp != null) 
		{
			try 
			{
				streamTmp.close();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("",2-61));
			}
		}
		if (streamTmp != null) 
		{
			if (streams != null) 
			{
				try 
				{
					// The removal runs between update and clear, so any logging it triggers
					// carries this session's values.
					updateLoggingValues();
					streams.removeStream(streamTmp.getSrc());
					clearLoggingValues();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("",1054/163));
				}
			}
			// Runs whenever a stream existed, even when the stream map was unavailable, so the
			// stream never keeps pointing back at this session.
			streamTmp.setHTTPStreamerSession(null);
		}
	}

	@Override
	public IMediaStream getStream() 
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream) 
	{
		this.stream = stream;
	}

	@Override
	public boolean isTimeoutSession() 
	{
		boolean ret = false;
		synchronized (lock) 
		{
			ret = timeoutSession;
		}
		return ret;
	}

	@Override
	public void setTimeoutSession(boolean timeoutSession) 
	{
		synchronized (lock) 
		{
			this.timeoutSession = timeoutSession;
		}
	}

	@Override
	public int getSessionTimeout() 
	{
		int ret = 0;
		synchronized (lock) 
		{
			ret = sessionTimeout;
		}
		return ret;
	}

	@Override
	public void setSessionTimeout(int sessionTimeout) 
	{
		synchronized (lock) 
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	@Override
	public boolean isValidated() 
	{
		boolean ret = false;
		synchronized (lock) 
		{
			ret = validated;
		}
		return ret;
	}

	protected void setValidated(boolean validated) 
	{
		synchronized (lock) 
		{
			this.validated = validated;
		}
	}

	/**
	 * Atomic test-and-set under lock: it returns the previous flag and leaves it true. The first
	 * caller receives false and is the one to log the play event; concurrent callers receive true.
	 */
	@Override
	public boolean checkAndSetPlayLogged() {
	    boolean ret = false;
	    
	    synchronized (lock) 
	    {
	        ret = isPlayLogged;
	        if (!ret) {
	            isPlayLogged = true;
	        }
	    }

	    return ret;
	}
	
	@Override
	public boolean isPlayLogged() 
	{
		boolean ret = false;
		synchronized (lock) 
		{
			ret = isPlayLogged;
		}
		return ret;
	}

	@Override
	public void setPlayLogged(boolean isPlayLogged) 
	{
		synchronized (lock) 
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a clone of the stream's current counter and passes it, with the previous baseline, to
	 * addDifference on the caller's counter, then keeps the clone as the new baseline. Each call
	 * therefore accounts only for I/O since the last call. The clone keeps the baseline from
	 * changing as the live counter advances. Without a stream this does nothing.
	 */
	@Override
	public void addIOPerformance(IOPerformanceCounter ioper)
	{
		if (stream != null) 
		{
			IOPerformanceCounter currentPerformance = stream.getMediaIOPerformance().clone();
			ioper.addDifference(currentPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = currentPerformance;
		}
	}

	/**
	 * Same delta scheme as addIOPerformance, using its own baseline so that both methods can run
	 * independently on one session.
	 */
	@Override
	public void addIOPerformance2(IOPerformanceCounter ioper)
	{
		if (stream != null) 
		{
			IOPerformanceCounter currentPerformance = stream.getMediaIOPerformance().clone();
			ioper.addDifference(currentPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = currentPerformance;
		}
	}


	@Override
	public IHTTPStreamerAdapter getHTTPStreamerAdapter() 
	{
		return httpStreamerAdapter;
	}

	@Override
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) 
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	
	@Override
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}

	@Override
	public int getSessionType() 
	{
		return sessionType;
	}

	@Override
	public void setSessionType(int sessionType) 
	{
		this.sessionType = sessionType;
	}

	@Override
	public String getLiveStreamingPacketizer() 
	{
		return liveStreamingPacketizer;
	}

	@Override
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer) 
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	@Override
	public String getIpAddress() 
	{
		return ipAddress;
	}

	@Override
	public void setIpAddress(String ipAddress) 
	{
		this.ipAddress = ipAddress;
	}


	/**
	 * Publishes this session's details as global log values for the next log call, so
	 * clearLoggingValues must follow. It requires a numeric session id, because parseInt throws
	 * otherwise, and a non-null appInstance and vhost. Query values are removed when there is no
	 * query string, so values from an earlier session cannot leak into this entry.
	 */
	@Override
	public void updateLoggingValues() 
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",25*17), new Integer(Integer.parseInt(getSessionId())));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(22+20,""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",33+32), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",37*7), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(60-42,""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",20+115), getVHost().getName());
		
		String pageUrl = getUri();
		String queryStr = getQueryStr();
		
		// The query is appended only when it is non-empty, so an empty query string leaves pageUrl
		// equal to the URI.
		if (queryStr != null && queryStr.length() > 0)
			pageUrl += ""+queryStr;
		
		String ref = getReferrer();
		if(null == ref){
        		ref = "";
		}
		ref.replace("",JSON.insert("",1225/204));
		// Combines the server host and port recorded by extractHTTPRequestInfo with fixed literals
		// into the prefix used for the URL values below.
		String fullHost = JSON.insert("",91+3)+serverIp+""+serverPort+"";
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",11 - -18), fullHost + pageUrl);
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(12-28,""), fullHost + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",47 - -61), fullHost + pageUrl);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",298/91), fullHost + getUri());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(-45-60,""), streamName);
		// When queryStr is null, the three query keys are removed instead of being set, so stale
		// global values do not remain.
		if (queryStr != null) {
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",7+47), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",872/180), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(17*63,""), queryStr);
		} else {
			
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",-51-59));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",61+18));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",33*33));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",30 - -30), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(39-44,""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",57*29), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",363/66), serverPort);
		// File details are published only when putFileInfo stored an entry under the current
		// stream name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null) 
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",29*3), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",13*7), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",892/196), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",43*49), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(5*51,""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",74+100), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Converts the timer value by dividing by 1000.0, so 2500 becomes 2.5.
		double dtime = elapsedTime.getTime() / 1000.0;
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(970/216,""), new Double(dtime));
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(676/155,""), new Long(streamPosition));
	}
	
	/**
	 * Removes the global keys that updateLoggingValues publishes. Call it after each logged entry
	 * so the values do not attach to unrelated log lines.
	 */
	@Override
	public void clearLoggingValues() 
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",41*31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(7*19,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(18+90,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",7*21));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(43*3,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(18-30,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(-39-6,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(54+85,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(42-46,""));
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",19*21));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",-23-57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(45*51,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(123+124,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",51*63));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(33*7,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",530/123));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",125+113));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(21+103,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",-14-15));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(69-32,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(12-17,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(53*17,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",35*21));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",1416/224));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(-41 - -54,""));
	}

	@Override
	public int getSessionProtocol() 
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol) 
	{
		this.sessionProtocol = sessionProtocol;
	}

	@Override
	public String getServerIp() 
	{
		return serverIp;
	}

	@Override
	public void setServerIp(String serverIp) 
	{
		this.serverIp = serverIp;
	}

	@Override
	public int getServerPort() 
	{
		return serverPort;
	}

	@Override
	public void setServerPort(int serverPort) 
	{
		this.serverPort = serverPort;
	}

	@Override
	public String getUserAgent() 
	{
		return userAgent;
	}

	@Override
	public void setUserAgent(String userAgent) 
	{
		this.userAgent = userAgent;
	}

	@Override
	public String getUri() 
	{
		return uri;
	}

	@Override
	public void setUri(String uri) 
	{
		this.uri = uri;
	}

	@Override
	public String getReferrer() 
	{
		return referrer;
	}

	@Override
	public void setReferrer(String referer) 
	{
		this.referrer = referer;
	}

	@Override
	public String getQueryStr() 
	{
		return queryStr;
	}

	@Override
	public void setQueryStr(String queryStr) 
	{
		this.queryStr = queryStr;
	}

	@Override
	public void rejectSession() 
	{
		this.acceptSession = false;
	}

	@Override
	public void acceptSession() 
	{
		this.acceptSession = true;
	}

	@Override
	public boolean isAcceptSession() 
	{
		return acceptSession;
	}

	@Override
	public void setAcceptSession(boolean acceptSession) 
	{
		this.acceptSession = acceptSession;
	}

	@Override
	public String getCookieStr() 
	{
		return cookieStr;
	}

	@Override
	public void setCookieStr(String cookieStr) 
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies request details into this session. The referrer comes from one header or, if that is
	 * missing, a fallback header. The host header is split into host and port at a separator. The
	 * request line is URL-decoded and split at a separator into the URI and the query string. User
	 * agent, cookie, remote address and all headers are copied as well.
	 */
	@Override
	public void extractHTTPRequestInfo(IHTTPRequest req) 
	{
		String reqs = req.getHeader(JSON.insert("",21*61));
		if (reqs == null)
			reqs = req.getHeader(JSON.insert("",-50-60));
		
		setReferrer(reqs);
		String host = req.getHeader(JSON.insert("",408/117));
		// The request's own server port is the default, kept when the host header has no separator
		// or its port part does not parse.
		int port = req.getServerPort();
		if (host != null) 
		{
			int i = host.indexOf("");
			if (i >= 0) 
			{
				try 
				{
					// A non-numeric port part is ignored and the default port is kept, but the
					// host is still cut at the separator below.
					port = Integer.parseInt(host.substring(i+1));
				}
				catch (Exception e) 
				{
				}
				host = host.substring(0, i);
			}
		}
		setServerIp(host);
		setServerPort(port);

		String queryStr = null;
		String uri = req.getHeader(JSON.insert("",45 - -56));
		if (uri != null) 
		{
			// The URI is decoded before splitting, so an encoded separator also splits the URI
			// from the query.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int i = uri.indexOf("");
			// A separator at index 0 does not split, so the whole value stays the URI and the
			// query stays null.
			if (i > 0) 
			{
				queryStr = uri.substring(i+1);
				uri = uri.substring(0, i);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);

		setUserAgent(req.getHeader(Base64.concat(501/131,"")));
		setCookieStr(req.getHeader(JSON.insert("",219/55)));
		setIpAddress(req.getRemoteAddr());
		// putAll merges, so repeated calls accumulate headers, and later values overwrite earlier
		// ones with the same name.
		httpHeaders.putAll(req.getHeaderMap());
	}

	@Override
	public void addUserHTTPHeaders(IHTTPResponse resp) 
	{
		// Headers are copied to the response under lock, so a concurrent setUserHTTPHeader cannot
		// change the map during iteration.
		synchronized (lock) 
		{
			if (userHTTPHeaders.size() > 0) 
			{
				Iterator<String> iter = userHTTPHeaders.keySet().iterator();
				while(iter.hasNext()) 
				{
					String name = iter.next();
					String value = userHTTPHeaders.get(name);
					resp.setHeader(name, value);
				}
			}
		}
	}
	
	@Override
	public void setUserHTTPHeader(String name, String value) 
	{
		synchronized (lock) 
		{ 
			userHTTPHeaders.put(name,value);
		}
	}
	
	@Override
	public Map<String,String> getUserHTTPHeaders() 
	{
		// Returns a copy taken under lock, so callers can iterate it without holding the session
		// lock.
		Map<String,String> outHeaders = new HashMap<String,String>();
		synchronized (lock) { outHeaders.putAll(userHTTPHeaders);}
		return outHeaders;
	}
	
	@Override
	public Map<String, String> getHTTPHeaderMap() 
	{
		Map<String, String> outHttpHeaders = new HashMap<String, String>();
		outHttpHeaders.putAll(httpHeaders);
		return outHttpHeaders;
	}

	@Override
	public String getHTTPHeader(String name) 
	{
		return httpHeaders.get(name);
	}
	
	/**
	 * Lowercases the name before the lookup, unlike getHTTPHeader. It returns 0 for a missing
	 * header or a non-integer value such as "abc", and a null name also ends in 0 through the
	 * catch.
	 */
	@Override
	public int getHTTPIntHeader(String name) 
	{
		try
		{
			String value = httpHeaders.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{}
		return 0;
	}


	@Override
	public Set<String> getHTTPHeaderNames() 
	{	
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());		
		return headerNames;
	}

	@Override
	public HTTPStreamerStreamNameParts getStreamNameParts(String key) 
	{
		HTTPStreamerStreamNameParts mediaStreamNameParts = null;
		synchronized (streamNamePartMap) { mediaStreamNameParts = streamNamePartMap.get(key); }
		return mediaStreamNameParts;
	}

	@Override
	public boolean containsStreamNameParts(String key) 
	{
		boolean ret = false;
		synchronized (streamNamePartMap) { ret = streamNamePartMap.containsKey(key); }
		return ret;
	}

	@Override
	public void putStreamNameParts(String key, HTTPStreamerStreamNameParts mediaStreamNameParts) 
	{
		synchronized (streamNamePartMap) { streamNamePartMap.put(key, mediaStreamNameParts); }
	}

	@Override
	public long getStreamPosition() 
	{
		return streamPosition;
	}

	@Override
	public void setStreamPosition(long streamPosition) 
	{
		this.streamPosition = streamPosition;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter() 
	{
		return ioPerformanceCounter;
	}

	@Override
	public HTTPStreamerFileInfo getFileInfo(String key) 
	{
		HTTPStreamerFileInfo fileInfo = null;
		synchronized (lock) { fileInfo = fileInfoMap.get(key); }
		return fileInfo;
	}

	@Override
	public void putFileInfo(String key, HTTPStreamerFileInfo fileInfo) 
	{
		synchronized (lock) { fileInfoMap.put(key, fileInfo); }
	}

	@Override
	public boolean isFileInfo(String key) 
	{
		boolean ret = false;
		synchronized (lock) { ret = fileInfoMap.containsKey(key); }
		return ret;
	}

	@Override
	public String getStreamName() 
	{
		return streamName;
	}

	@Override
	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	@Override
	public String getStreamExt() 
	{
		return streamExt;
	}

	@Override
	public void setStreamExt(String streamExt) 
	{
		this.streamExt = streamExt;
	}

	@Override
	public boolean isValidStreamDomainStr(String key) 
	{
		boolean ret = false;
		synchronized (streamDomainStrSet) 
		{
			ret = streamDomainStrSet.contains(key);
		}
		return ret;
	}
	
	/**
	 * Joins a snapshot of the set with a separator literal. HashSet order is unspecified, so the
	 * order of entries varies, and an empty set yields an empty string.
	 */
	@Override
	public String validStreamDomainToString()
	{
		String streamsStrInfo = "";
		List<String> sessionStreamDomainStrList = new ArrayList<String>();	
		synchronized (streamDomainStrSet) { sessionStreamDomainStrList.addAll(streamDomainStrSet);}
		for (String sessionStreamDomainStr:sessionStreamDomainStrList)
		{
			if (streamsStrInfo.length() > 0)
				streamsStrInfo+="";
			streamsStrInfo+=sessionStreamDomainStr;				
		}    	
		return streamsStrInfo;
	}

	
	@Override
	public boolean containsStreamDomainStr(String key) 
	{
		boolean ret = false;
		synchronized (streamDomainStrSet) 
		{
			ret = streamDomainStrSet.contains(key);
		}
		return ret;
	}

	@Override
	public void removeStreamDomainStr(String key) 
	{
		synchronized (streamDomainStrSet) 
		{
			streamDomainStrSet.remove(key);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> sessionStreamDomainStrList = new ArrayList<String>();	
		synchronized (streamDomainStrSet) { sessionStreamDomainStrList.addAll(streamDomainStrSet);}
		return sessionStreamDomainStrList;
	}
	
	/**
	 * Converts each plain stream name into a domain key with getStreamDomainStr, so appInstance
	 * must already be set. addStreamDomainStr, by contrast, stores its key as given.
	 */
	@Override
	public void addStreamDomainStrs(List<String> streamDomainStrList)
	{		
		synchronized (streamDomainStrSet) 
		{
			for (String streamName : streamDomainStrList)
			{
				String streamDomain = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomain);
			}
		}
	}

	@Override
	public void addStreamDomainStr(String key) 
	{
		synchronized (streamDomainStrSet) 
		{
			streamDomainStrSet.add(key);
		}
	}
	
	@Override
	public ElapsedTimer getElapsedTime() 
	{
		return elapsedTime;
	}

	@Override
	public String getTimeRunning() 
	{
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds() 
	{
		return elapsedTime.getTimeSeconds();
	}

	@Override
	public WMSProperties getProperties() 
	{
		return properties;
	}

	@Override
	public String getUserQueryStr() 
	{
		return userQueryStr;
	}

	@Override
	public void setUserQueryStr(String userQueryStr) 
	{
		this.userQueryStr = userQueryStr;
	}

	@Override
	public void setDvrSessionInfo(DvrSessionInfo info)
	{
		this.dvrSessionInfo = info;
	}
	
	@Override
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}

	@Override
	public long getPlayStart() 
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart) 
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration() 
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration) 
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek() 
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek) 
	{
		this.playSeek = playSeek;
	}
	
	// ///////////////////////////////////////////////////////////////////////
	// Redirect session
	
	@Override
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	@Override
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	@Override
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	@Override
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	@Override
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	@Override
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, which is 302 unless it was changed earlier.
	 */
	@Override
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	@Override
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix literal;
	 * doSessionRedirect uses the result for a date header.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+JSON.insert("",105-19);
	}
	
	@Override
	public byte[] getRedirectSessionBody()
	{
		return this.redirectSessionBody;
	}
	
	@Override
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;		
	}
	
	@Override
	public String getRedirectSessionContentType()
	{
		return this.redirectSessionContentType;		
	}
	
	@Override
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;		
	}

	@Override
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		// The body is not passed here, because the other overload always writes the stored
		// redirectSessionBody.
		doSessionRedirect(httpResp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}
	
	/**
	 * Any null location or content type header is left unset. User headers are applied after those
	 * two, so a user header with the same name is set last. The response code is set before the
	 * body is written, and any exception is logged rather than thrown.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse httpResp, String redirectURL, String contentType, int redirectCode)
	{
		try
		{
			if (redirectURL != null)
				httpResp.setHeader(Base64.concat(647/196,""), redirectURL);
			
			if (contentType != null)
				httpResp.setHeader(Base64.concat(-65 - -19,""), contentType);
			
			addUserHTTPHeaders(httpResp);
			
			httpResp.setHeader(Base64.concat(392/61,""), getHTTPDate());
			httpResp.setResponseCode(redirectCode);
			if (redirectSessionBody != null)
				httpResp.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.concat(57*59,""), e);
		}
	}

	@Override
	public boolean isHTTPOrigin()
	{
		return this.isHTTPOrigin;
	}
	
	@Override
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	@Override
	public TranscoderVODSession getTranscoderVODSession() 
	{
		return this.transcoderVODSession;
	}

	@Override
	public boolean getAndClearNotifyCreate() 
	{
		// Atomic getAndSet guarantees that exactly one caller sees true, even when calls race.
		return this.notifyCreate.getAndSet(false);
	}

	@Override
	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession) 
	{
		this.transcoderVODSession = transcoderVODSession;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
	    return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
	   this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	@Override
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex() 
	{
		return this.transcoderVODIndex;
	}

	@Override
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex) 
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	/**
	 * Returns the live list rather than a copy, so changes by callers change the session's state
	 * directly.
	 */
	@Override
	public List<String> getTranscoderVODIndexDestinationsOrder() 
	{
		return this.transcoderVODIndexDestinationsOrder;
	}

	/**
	 * Returns the live map rather than a copy; getTranscoderVODIndex(String) reads it under the
	 * transcoder session's lock.
	 */
	@Override
	public Map getTranscoderVODIndexDestinationsMap() 
	{
		return this.transcoderVODIndexDestinationsMap;
	}
	
	/**
	 * Does nothing in this class.
	 */
	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String streamName)
	{
	}
	
	/**
	 * Returns null when no transcoder session is attached; otherwise it reads the destination map
	 * under that session's lock.
	 */
	@Override
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationId)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
    	if (transcoderVODSession == null)
    		return null;

		synchronized (transcoderVODSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(destinationId);
		}
	}
}
