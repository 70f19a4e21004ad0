/*
 * Abstract base for live stream DVR recorders that queues stream events and drives recording
 * through a DVR stream manager. init merges configuration, reads timeouts, can start recording,
 * and registers the recorder for idle callbacks. handlePacket, startStream and resetStream only
 * enqueue events under runnerLock; run drains that queue on the vhost handler thread pool and
 * passes each event to the abstract internal methods, with at most one run active at a time.
 * onIdle throttles calls to checkTimeout, which removes the recorder from the stream map once the
 * stream goes quiet. Recording control goes to a DVR manager found among the application's live
 * stream packetizers.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;

    private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	/**
	 * One queued event. The type decides which internal method run calls, and the packet is only
	 * set for EVENT_PACKET; the two-argument constructor leaves it null.
	 */
	class DvrRecorderEventHolder
	{
		int type = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Both timeouts are compared against differences of the tc values passed to touch and
	 * checkTimeout, so they use the same time units as those callers.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means touch has not been called yet, and in that case checkTimeout applies
	 * streamStartupTimeout instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null; 
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO queue, guarded by runnerLock: events are appended at the end and taken from index 0.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * A value of 0 or less disables the limit. Otherwise an event is dropped only when the queue
	 * already holds more than this count, so with 10000 the queue can reach 10001 entries.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * Set by addRecorderEvent when it schedules a run and cleared by run only when it finds the
	 * queue empty. This keeps a single drainer active, which in turn keeps events in order.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;

	protected IDvrStreamManager dvrManager;
	protected Object lock = new Object();

	/**
	 * Any failure in the checks below, including a missing or wrongly typed sinfo entry, ends up
	 * as the same LicensingException, so a recorder can only be constructed when both lookups
	 * succeed.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String md5hash = (String)MediaStreamBase.sinfo.get("");
			String sn = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), md5hash);
			if (sn.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.concat(62-37, "")) +""+RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sn.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.concat(-13-24, "")) +""+RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * recordingStreamName is only defaulted to streamName when setRecordingName has not already
	 * set it. validateConfig only logs problems. Item properties are merged first and application
	 * DVR properties second, so an application key overwrites an item key of the same name.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		
		this.streamName = streamName;
		if (recordingStreamName == null)
			recordingStreamName = streamName;

		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		validateConfig();
		
		this.properties.putAll(dvrRecorderItem.getProperties());
		this.properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.concat(-24- -20, ""), JSON.insert("", 500/93), getContextStr(), this.properties));
		
		// Each setting keeps its field default when the property is absent.
		streamTimeout = properties.getPropertyInt(Base64.concat(507/98, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.insert("", 45*45), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.insert("", 17-12), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.insert("", 105-104), maxEventsPerRun);
        maxEventCount = properties.getPropertyInt(JSON.insert("", 45-50), maxEventCount);
        shouldStartRecordingOnStartup = properties.getPropertyBoolean(JSON.insert("", 757/149), shouldStartRecordingOnStartup);
        // Recording starts before the idle client is registered, so the first timeout check comes
        // after the manager lookup.
        if (shouldStartRecordingOnStartup())
        	startRecording();
        this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * A cached manager is dropped when its base name no longer matches recordingStreamName, for
	 * example after setRecordingName. It is then looked up again. If the manager is already
	 * recording, only a warning is logged. The method returns the manager, or null when none was
	 * found.
	 */
	public IDvrStreamManager startRecording()
	{
		if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
			dvrManager = null;
		if (dvrManager == null)
			createDvrManager();
		if (dvrManager != null)
		{
			if (dvrManager.isRecording())
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -64-36), JSON.insert("", 58+98), getContextStr()));
			else
				dvrManager.startRecording();
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 63-44), JSON.insert("", 23-43), getContextStr()));
		return dvrManager;
	}
	
	/**
	 * Reports configuration errors to the log without stopping init: an empty store name, a store
	 * name not defined in the vhost store list, or an empty storage directory.
	 */
	private final void validateConfig()
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    	
        DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
        
        String storeName = dvrAppContext.getStoreName();
        if (StringUtils.isEmpty(storeName))
        	logger.error(String.format(Base64.concat(11-5, ""), JSON.insert("", 509/123), getContextStr()));
        else
        {
        	if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
        		logger.error(String.format(JSON.insert("", 19+107), Base64.concat(39*31, ""), getContextStr(), storeName));
        }
        
        if (StringUtils.isEmpty(dvrAppContext.getStorageDir()))
        	logger.error(String.format(Base64.concat(42+90, ""), JSON.insert("", 756/183), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list string, trims each entry and skips empty ones; a
	 * null list yields an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> names = new ArrayList<String>();

		String liveStreamPacketizerList = appInstance.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			String[] packetMap = liveStreamPacketizerList.split(JSON.insert("", -21- -5));

			for(int i=0;i<packetMap.length;i++)
			{
				String packetName = packetMap[i].trim();
				if (packetName.length() > 0)
					names.add(packetName);
			}
		}
		
		return names;
	}
	
	/**
	 * Returns without changes when the application or a stream name is missing, or when a manager
	 * is already set. Packetizer names not defined in the vhost list are skipped. Every packetizer
	 * for recordingStreamName that implements IDvrStreamManager replaces the previous match, so
	 * the last matching name wins: with "a, b" both qualifying, b is kept. An exception is logged
	 * and ends the scan.
	 */
	protected void createDvrManager()
	{
		if (appInstance==null || streamName==null || recordingStreamName==null)
			return;
		if (dvrManager!=null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(65-45, ""), JSON.insert("", 7*19), getContextStr()));
			return;
		}

		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> pnames = getPacketizerNames();
				
				for(String packetName : pnames)
				{
					if (liveStreamPacketizerList.getLiveStreamPacketizerDef(packetName)==null)
						continue;
					IDvrStreamManager dvrManager = null;
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, packetName, true);
					if (packetizer instanceof IDvrStreamManager)
						dvrManager = (IDvrStreamManager)packetizer;
					if (dvrManager==null)
						continue;
					
					this.dvrManager = dvrManager;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 1245/252), e);
			}
		}
		
		if (this.dvrManager == null)
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1006/188), Base64.concat(1366/211, ""), getContextStr()));
	}
	
	/**
	 * Alternates between handling the previous event outside the lock and taking the next one
	 * under runnerLock. ec is compared before each take, so with maxEventsPerRun 20 a run handles
	 * 21 events, sees ec 21 > 20, and resubmits itself. isRunning stays true across the resubmit,
	 * so addRecorderEvent does not start a second drainer. A handler exception is logged and the
	 * loop continues.
	 */
	public void run()
	{
		// processes queued events, at most maxEventsPerRun per run
		
		DvrRecorderEventHolder event = null;
		int ec = 0;
		boolean continueRun = false;
		while(true)
		{
			// handle last event
			if (event != null)
			{
				// inProcessEvent and eventProcessCount are only read by the queue overflow
				// warning.
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(event.type)
					{
						case EVENT_PACKET:
							internalHandlePacket(event.stream, event.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(event.stream);
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.concat(42- -60, ""), e);
				}
				inProcessEvent = false;
				ec++;
			}
			
			// lastEventProcessTC records when the most recent event was taken, which the overflow
			// warning reports to show whether the drainer is stalled.
			long tc = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					if (ec > maxEventsPerRun)
					{
						// leave the remaining events to a new run on the thread pool
						continueRun = true;
						break;
					}
					lastEventProcessTC = tc;
					event = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// The resubmit happens after the lock is released, letting other pool tasks run between
		// batches.
		if (continueRun)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	/**
	 * A dropped event still triggers a run if none is active. A successful add resets
	 * maxEventCountErrors, so a warning is logged for the 1st, 251st, 501st and so on drop within
	 * a streak of consecutive drops. The pool submit is made outside runnerLock.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		boolean isStartable = false;
		boolean exceedsMax = false;
		int count = 0;
		synchronized(runnerLock)
		{
			// if there is a max number of events configured and we have too many waiting, then drop this one
			count = events.size();
			if (maxEventCount>0 && count > maxEventCount)
				exceedsMax = true;
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			
			// if no run is already processing the queue then start one
			if (!isRunning)
			{
				isRunning = true;
				isStartable = true;
			}
		}
		if (isStartable)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (exceedsMax)
		{
			if (maxEventCountErrors % 250 == 0)
			{
	    		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class);    		
	    		logger.warn(JSON.insert("", 5*15)+maxEventCountErrors+Base64.concat(20- -30, "")+count+JSON.insert("", -39-52)+lastEventProcessTC+JSON.insert("", 805/237)+eventProcessCount+Base64.concat(33*21, "")+inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is stamped with the time it is enqueued, not the time run processes it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	public IMediaStream getStream() 
	{
		return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream field is updated at once, before the queued start event is processed.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * Builds a log label from the application and instance names and the stream name, adding
	 * recordingStreamName only when it differs. Any exception, such as a null recordingStreamName,
	 * returns whatever was built so far.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance != null)
				contextStr += appInstance.getApplication().getName() + "" + appInstance.getName();
			contextStr += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				contextStr += "" + recordingStreamName;
		}
		catch(Exception e) {}
		return contextStr;
	}

	public IDvrStreamManager getDvrManager() 
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

    /**
     * The first call always checks; after that, checks run at most once per checkTimeoutInterval.
     * With 250, calls at 1000, 1100 and 1260 check at 1000 and 1260.
     */
    public void onIdle(long tc)
    {
    	if (lastCheckTime == -1 || (tc-lastCheckTime) >= checkTimeoutInterval)
    	{
    		lastCheckTime = tc;
			checkTimeout(tc);
    	}
    }

	/**
	 * isActive is cleared under timeoutLock before recording stops and the idle client is
	 * unregistered.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(994/151, ""), Base64.concat(57+61, ""), getContextStr()));

		synchronized(timeoutLock)
	    {
	    	isActive = false;
		}

    	if (dvrManager != null)
    	{
			dvrManager.stopRecording();
    	}

    	if (appInstance != null)
    		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
	    {
			return isActive;
		}
	}

	public void touch(long tc)
	{
	    synchronized(timeoutLock)
	    {
	    	lastStreamUpdate = tc;	
	    }
	}
		
	/**
	 * Before any touch, the first check stores the start time and later checks time out once
	 * streamStartupTimeout has passed since then: with 60000, a first check at 0 and another at
	 * 60001 times out. After a touch, the stream times out when no touch arrives within
	 * streamTimeout. Removal goes through the stream map outside the lock.
	 */
	protected void checkTimeout(long tc) 
	{
		boolean isTimeout = false;
		synchronized(timeoutLock)
	    {
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = tc;
				else if ((tc - lastStreamStartTime) > streamStartupTimeout)
					isTimeout = true;
			}
			else if ((tc - lastStreamUpdate) > streamTimeout)
				isTimeout = true;
		}
		if (isTimeout)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 118-16), Base64.concat(5*45, ""), getContextStr()));
			
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout() 
	{
		synchronized(timeoutLock)
	    {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout) 
	{
		synchronized(timeoutLock)
	    {
			streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
	    {
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
	    {
			streamStartupTimeout = timeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

	public boolean canRecordAudio()
	{
		return this.canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return this.canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return this.canRecordData;
	}

	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData= canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	/**
	 * Before init this sets the name used for the manager lookup; after init, the next
	 * startRecording replaces a manager whose base name differs.
	 */
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}
	
	public String getRecordingName()
	{
		return this.recordingStreamName;
	}

	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when a manager exists and returns a non-null store; pauseRecording and
	 * resumeRecording follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore writer = null;
		if (dvrManager != null)
			writer = dvrManager.stopRecording();
		return (writer != null);
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore writer = null;
		if (dvrManager != null)
			writer = dvrManager.pauseRecording();
		return (writer != null);
	}

	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore writer = null;
		if (dvrManager != null)
			writer = dvrManager.resumeRecording();
		return (writer != null);
	}
}
