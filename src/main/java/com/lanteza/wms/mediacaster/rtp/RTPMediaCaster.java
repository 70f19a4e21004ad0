/*
 * Pulls a live stream from an RTP source into the application instance, using session description
 * data supplied by a data provider class chosen by name. init loads that provider and calls
 * connect, which marks the caster active and hands a Reconnector to the virtual host's thread
 * pool. The Reconnector keeps asking the provider for description data and calling openRTPSession
 * until a session exists or the caster stops being active. openRTPSession checks incoming UDP
 * ports, registers an RTPSession, then announces, creates, plays and records the stream.
 * doWatchdog watches the sequence of the newest play packet and calls forceReset, which closes the
 * session and restarts the Reconnector, when it stalls past streamTimeout. The lock monitor guards
 * the session, provider and active flag; stateLock guards the reconnecting and watchdogActive
 * flags, so the watchdog skips while a reconnect runs and the reconnector skips attempts while the
 * watchdog runs.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	private static final Class logClass = RTPMediaCaster.class;
	
	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
	
	/**
	 * Transport mode codes; rtpRequestTransportMode starts as UDP and init replaces it with the
	 * application instance's configured mode.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
	/**
	 * Runs on the thread pool. startReconnector only submits one while the reconnecting flag is
	 * clear, and every exit path of run clears that flag again.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster caster = null;
		public Reconnector(RTPMediaCaster caster)
		{
			this.caster = caster;
		}
		
		@Override
		public void run()
		{
			// connectAttempts counts runs of the Reconnector, not loop iterations; the value is
			// captured under lock so both log lines report the same number.
			int attemptNumber = 0;
			synchronized(lock)
			{
				connectAttempts++;
				attemptNumber = connectAttempts;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", -49 - 32)+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.insert("", -17 - -41)+attemptNumber);

    		int providerIndex = 0;
			
			try
			{
				resetStreamTimecodes();
				
	    		synchronized(lock)
	    		{
	    			setStreamRunning(false);
	    		}
	    		
				while(true)
				{
					long timeNow = System.currentTimeMillis();
					
					int waitTime = getReconnectDelay(timeNow);
					// Sleeps at least 100 ms per iteration, so a reconnect delay of 0 still waits
					// 100 ms and the waitTime > 0 test always passes.
					waitTime = Math.max(waitTime, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(266 / 62, "")+waitTime);
					
					if (waitTime > 0)
						Thread.sleep(waitTime);
					
		        	synchronized(stateLock) 
		    		{
		    			// continue goes back to the sleep, so a running watchdog only postpones
		    			// the attempt and does not end the loop.
		    			if (watchdogActive)					//Skip this attempt while the watchdog is running
		    				continue;
		    		}
		    			
		    		boolean itemValid = getMediaCasterStreamItem().isValid();
		    			
		    		//Update Connection timestamps
					timeNow = System.currentTimeMillis();
		    		setConnectLastAttempt(timeNow);
		    		resetStreamTimeout();
		    			
		    		//Retrieve SessionData from Data Provider
			    	synchronized(lock)
			    	{
			    		// Leaves the loop when the caster was disconnected or its stream item is
			    		// no longer valid; clearing reconnecting lets a later connect or
			    		// forceReset start a new Reconnector.
			    		if (caster==null || !active || !itemValid)
			    		{
			    			synchronized(stateLock)
			    			{
			    				reconnecting = false;
			    			}
			    			break;
			    		}
			    			
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);

						RTPSessionDescriptionData sdd = null;
						try
						{
							// The index counts attempts within this run (0, 1, 2, ...) and is
							// handed to the provider with each request.
							sdd = getStreamInfo(streamName,providerIndex);
							if (sdd.isValid())
								openRTPSession(sdd);
						}
						catch(Exception e)
						{
							// Exceptions from the provider or from openRTPSession are logged and
							// count as a failed attempt, so the loop sleeps and tries again.
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 30 - -47),JSON.insert("", 87 - 33),getContextStr(),e.toString()),e);
						}
						providerIndex++;
			    			
			            // Success is judged by the session field, which openRTPSession sets only
			            // once the stream exists and its tracks have been started.
			            if (session != null)
			            {
				           	setConnectLastSuccess(timeNow);
				           	synchronized(stateLock) 
				        	{
				        		reconnecting = false;
				        	}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);
								
				        	// Re-enables port warnings so the next failing port check after this
				        	// success is logged again.
				        	logPortWarnings = true;
				        	break;
			            }
			            else
			            {
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
			            }
			    	}
				}
			}
			catch(Exception e)
			{
				// Reached on an exception outside the inner try, such as an interrupted sleep; the
				// run ends and reconnecting is cleared so a later reset can start over.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", -29 - 3),Base64.concat(63 - -24, ""),getContextStr(),e.toString()),e);
				synchronized(stateLock)
				{
					reconnecting = false;
				}
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.concat(5 * 51, "")+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.concat(82 - 15, "")+attemptNumber);
		}
	}
	
    public RTPMediaCaster()
    {
    	super();
    	this.mediaCasterType = 3;
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.concat(127 - 31, "")+this.hashCode()+"");
    }
    // Private Variables
    private boolean reconnecting = false;
    private boolean watchdogActive = false;
    /**
     * Monitor for the reconnecting and watchdogActive flags only, kept separate from lock.
     */
    private Object stateLock = new Object();
    
    private String streamName = null;

    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance ,String streamName, String streamExt) 
    {
    	// super.init runs first so getProperties and appInstance are available; the provider is
    	// loaded and streamName stored before connect, because the Reconnector uses both.
    	super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
    	
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 49 * 57)+this.hashCode()+"");
    	this.rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
    	
    	// The property overrides the inherited timeout; when it is absent the current value is
    	// kept.
    	this.streamTimeout = getProperties().getPropertyInt(Base64.concat(-17 - -39, ""), this.streamTimeout);
    	
    	this.dataProviderClassName = getProperties().getPropertyStr(Base64.concat(237 / 65, ""), this.dataProviderClassName);
    	    	
        // init provider
        loadDataProvider();
        
        this.streamName = streamName;
        connect();
    }
    
    // data provider interface
    private boolean active = false;
    private RTPSession session = null;
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
    
    private String dataProviderClassName = Base64.concat(122 - 117, "");
    
    /**
     * Class.forName throws when the class cannot be found, so every failure lands in the catch, is
     * logged, and leaves dataProvider null.
     */
    private final void loadDataProvider()
    {
        try
        {
        	Class providerClass = Class.forName(dataProviderClassName);
            if (providerClass != null)
            {
                synchronized(lock)
                {
                    dataProvider = (IRTPSessionDescriptionDataProvider)providerClass.newInstance();
                    dataProvider.init(this);
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 43 + 63),Base64.concat(314 / 46, ""),getContextStr(),dataProviderClassName,e.toString()),e);
        }
    }
    
    public RTPSessionDescriptionData getStreamInfo(String streamName, int providerIndex)
    {
        // Returns null when no provider was loaded.
        return (dataProvider != null)?dataProvider.getSessionDescriptionData(getAppInstance(),streamName,providerIndex,sessionHandler,this):null;
    }
    
    public void onSessionStart(RTPSession rtpSession ) 
    {
        if(dataProvider != null)
            dataProvider.sessionStart(rtpSession);
    }
    
	/**
	 * Given to the provider with every description request; a disconnect it reports triggers
	 * forceReset only while the caster is active, so it cannot restart a caster that was
	 * disconnected.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler {
		@Override
		public void onDisconnect() {
			synchronized(lock)
			{
				if(active){
					forceReset();
				}
			}
		}
	}

    /**
     * Cleared after the first failing port check so repeated reconnect attempts do not log the
     * same warnings; set again after a successful connect.
     */
    private boolean logPortWarnings = true;
    
	/**
	 * Replaces any open session with one built from the description data, entirely under lock. On
	 * return session is non-null only if the stream exists and its tracks were set up.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{           
	    synchronized(lock)
	    {
		    if(session != null)
		    {
		    	//close existing session
		    	closeRTPSession();
		    }
		
		    // 	start the RTSP session
		
			String sessionData = sessionDescriptionData.getSessionDescriptionData();
			
			IApplicationInstance appInstance = this.getAppInstance();		
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
			boolean portCheckResult = true;
			RTPSessions sessions = rtpContext.getSessions();		
			// The id is taken before any checks; it is removed again at the end when no session
			// was kept.
			String sessionId = sessions.getNextSessionId();
				
			// apply stream context timeouts
			
			MediaCasterStreamContext ctx = sessionDescriptionData.getRTPStreamContext();
			// Timeouts carried in the stream context win, with the caster's current values as
			// fallback.
			if(ctx != null)
			{
				setStreamTimeout(ctx.streamTimeout.get(this.streamTimeout));
				setReconnectWaitTime(ctx.reconectWaitTime.get(this.reconnectWaitTime));
			}
			// create RTPStream instnace
			String sessionInfo = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			
			RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, sessionDescriptionData.getRTPStreamContext(), rtpContext, sessionInfo, sessionData);
			stream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			
			// Ports are checked only when the description was not negotiated. All tracks are
			// validated in a first pass and ports acquired in a second, so no port is acquired
			// when any track fails.
			if(!sessionDescriptionData.isPortsNegotiated())
			{
				// if any of the rtp ports is already in use then just drop this stream
				RTPTrack track;
				boolean validPorts = true;
				List trackNames = stream.getTrackNames();
				for(String tn : (List<String>)trackNames)
				{
					track = stream.getTrack(tn);
					if (track == null)
						continue;
					
					int rtpPortNum = track.getRTPInPortNum();
					int rtcpPortNum = track.getRTCPInPortNum();
					
					boolean rtpValid = true;
					boolean rtcpValid = true;
					// A port number of 0 or less skips the check and counts as valid.
					if (rtpPortNum > 0)
						rtpValid = appInstance.isRTPIncomingDatagramPortValid(rtpPortNum);
					if(track.isRTCP() && rtcpPortNum>0)
						rtcpValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPortNum);
					
					if(!rtpValid)
					{
					    if(logPortWarnings)
					    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.insert("", 483 / 128)+ sessionInfo + JSON.insert("", 23 * 39) +rtpPortNum);
					    validPorts = false;
					}
					
					if(!rtcpValid){
					    if(logPortWarnings)
					    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.insert("", 1411 / 238)+sessionInfo + Base64.concat(-59 - -60, "") +rtcpPortNum);
					    validPorts = false;
					}
				}
				if(!validPorts)
				{
				    // portCheckResult false skips session creation, and the reserved session id is
				    // removed below.
				    logPortWarnings = false;
				    portCheckResult = false;
				}
				else
				{
					// turn on RTP port tracking
					for(String tn : (List<String>)trackNames)
					{
						track = stream.getTrack(tn);
						if (track == null)
							continue;
						
						int rtpPortNum = track.getRTPInPortNum();						
						if (rtpPortNum > 0)
							rtpContext.acquireUDPPortPair(rtpPortNum);
					}
				}
    		}
			
			if(portCheckResult){ 
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);
				stream.setMode(2);
				session.addRTSPStream(stream);
				session.setAppInstance(appInstance);
				
				stream.setAppName(appInstance.getApplication().getName());
				stream.setAppInstanceName(appInstance.getName());				
				
				// Splits streamName into name and extension, using the stream item's extension.
				String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String tmpStreamName = streamInfo[0];
				String tmpStreamExt = streamInfo[1];
				stream.setStreamName(tmpStreamName);
				stream.setStreamNameLogging(tmpStreamName);
				stream.setStreamExt(tmpStreamExt);
				stream.setStreamType(mediaCasterDef.getStreamType());
				stream.setCheckSSRC(false);
				stream.setCheckIpAddr(true);
				
				// notifications of RTSP session
				sessions.notifySessionCreate(appInstance, session);
				
				RTPRequestStatus statusOut = new RTPRequestStatus();
				
				// announce
				stream.announce(statusOut);
				
				// create stream
				if(!stream.streamExists())
					stream.createStream(statusOut);
				
				// start streaming once the stream exists
				if(stream.streamExists())
				{
					// setup streaming stream
					this.setStream(stream.getStream());
					
					// setup tracks
					RTPTrack track;
					List trackNames = stream.getTrackNames();
					for(String tn : (List<String>)trackNames)
					{
						track = stream.getTrack(tn);
						if (track == null) 
							continue;
						
						
						// Each track is set up and started playing before record is called on the
						// whole stream.
						track.setup(statusOut, null);
						track.play(statusOut, false);				
							
					}
					
					// start record
					stream.record(statusOut);				
					
					// get amf meta data
					stream.getMetadataPacket();
	
					// save session
					this.session = session;
					
	                // call on start 
		            this.onSessionStart(session);   				
				}
			}
	        
	        // Also true when a previous session was closed at the start and this attempt failed,
	        // since closeRTPSession cleared the field.
	        if (this.session == null)
	        	sessions.removeSession(sessionId);
	    }
	}

	/**
	 * Tells the provider the session stopped even when none is open, then shuts down the RTP
	 * session and removes the live stream packetizer. Resetting streamMissingTime and
	 * streamLastSeq to -1 makes the next watchdog pass start a fresh stall window.
	 */
	public void closeRTPSession() 
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 31 * 51)+this.hashCode()+""+this.appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
	    {
	        if(dataProvider != null)
	        	dataProvider.sessionStop(session);
	        
		    if(session != null)
		    {
				IApplicationInstance appInstance = this.getAppInstance();	
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				rtpContext.shutdownRTPSession(session);
				
				IMediaStream stream = this.getStream();
				if(stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
		
				this.setStream(null);
		    }
			this.session = null;
	        
	        this.streamMissingTime = -1;
	        this.streamLastSeq = -1;
	    }
	}

//interface
	public boolean connect()
	{
		// Always returns true; the actual connection happens later on the Reconnector thread.
		synchronized(lock)
		{
			active = true;
			startReconnector();
			return true;
		}
	}
	
	/**
	 * Test-and-set of reconnecting under stateLock; the task is submitted outside that monitor,
	 * and nothing is submitted when a Reconnector is already running.
	 */
	private final void startReconnector()
	{
    	boolean setReconnecting = false;
    	
    	synchronized(stateLock)
		{
	        if(!reconnecting)
	        {
	        	reconnecting=true;
	        	setReconnecting = true;
	        }
		}
        if(setReconnecting)
        	getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
    /**
     * Players need no registration here; the stream is fed through the RTP session.
     */
    @Override
    public void registerPlayer(IMediaStreamPlay player) 
    {
        
    }
    
    @Override
    public void unregisterPlayer(IMediaStreamPlay player) 
    {
        
    }

    @Override
    public void sessionOpened(IoSession session) 
    {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 6 + 121));
    }

    @Override
    public void sessionClosed(IoSession session) 
    {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 119 + 56));
    }    
    
	/**
	 * active is cleared before closing, so a running Reconnector exits at its next check and the
	 * session handler no longer calls forceReset.
	 */
	public void disconnect()
	{
		synchronized(lock)			
		{
		    WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 63 * 23)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			active = false;
    		setStreamRunning(false);
    		
			closeRTPSession();
		}
	}
	
	@Override
	public void forceReset()
	{
    	// Closes the session and starts a Reconnector under lock; if one is already running, only
    	// the close happens.
    	synchronized(lock)			
    	{
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 35 - 18)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.concat(1028 / 216, ""));
			setStreamRunning(false);
        	closeRTPSession();
	        startReconnector();
    	}
    }
	
	/**
	 * Does nothing when there is no stream; a stream without timecode control is only logged.
	 */
	public void resetStreamTimecodes()
	{
        IMediaStream myStream = getStream();
		if (myStream != null)
		{
			if (myStream instanceof IMediaStreamTimecodeControl)
			{
	        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.insert("", 29 * 43));
				((IMediaStreamTimecodeControl)myStream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.concat(41 + 60, ""));
			}
		}
	}
    
	/**
	 * The warn flag does not change the behaviour; shutdown always performs a full disconnect.
	 */
	@Override
	public void shutdown(boolean warn)
	{		
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.insert("", 18 - -15)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.concat(39 * 17, "")+streamName);
		this.disconnect();
    }

	/**
	 * Returns false without checking while a reconnect is in progress. watchdogActive is set
	 * around the check so the Reconnector skips attempts meanwhile, and is cleared even when the
	 * check throws.
	 */
	@Override
	public boolean doWatchdog()
    {
		synchronized(stateLock)
		{
			if (reconnecting)
				return false;
			
			watchdogActive = true;
		}
    	
		boolean result=false;
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 15 - 24),JSON.insert("", 2 - -11),getContextStr(),e.toString()),e);
		}
    	
		synchronized(stateLock)
		{
			watchdogActive = false;
		}	
    	
		return result;
    }

	/**
	 * Always returns false. It records a reason code for the branch taken: 0 when the provider's
	 * doIdle returned true, 1 when streamTimeout is not positive, 6 with no session, 4 with no
	 * stream, 100 when packets advance and 101 when they do not.
	 */
	public boolean doWatchdogInternal()
    {
        boolean bWaitIP = false;
        synchronized(lock)
    	{
            // When doIdle returns true all timeout checks are skipped for this pass.
            if(dataProvider != null)
                bWaitIP = dataProvider.doIdle(this);
        }
        
        if (validateMediaCaster() == true)
        {
        	int timeoutResetReason = 0;
        	boolean doReset = false;
        	long timeSinceLastPacketMS = 0;
        	
			long tcurr = System.currentTimeMillis();
    		
    		if (!bWaitIP)
            {
            	if (this.streamTimeout <=0)
            	{
    				timeoutResetReason = 1;
            	}
	    		else
	    		{
			        synchronized(lock)
			    	{
    				   	if (this.session == null)
    				   	{				   		
    				   		timeoutResetReason = 6;
    				   	}
    				   	else
    				   	{
							IMediaStream myStream = getStream();
							
					        if (myStream == null)
					        {
					        	timeoutResetReason = 4;
					        }
					        else
					        {
					        	timeoutResetReason = 100;
								// Progress is measured by the sequence of the newest play packet;
								// an empty list counts as unchanged.
								List playPackets = myStream.getPlayPackets();
								boolean notchanged = false;
			
								if (playPackets.size() == 0)
									notchanged = true;
								else
								{
									AMFPacket packet = (AMFPacket)playPackets.get(playPackets.size() - 1);
									long currentPlayPacketId = packet.getSeq();
			
									if (currentPlayPacketId != streamLastSeq)
										streamLastSeq = currentPlayPacketId;
									else
										notchanged = true;
								}
			
								if (notchanged)
								{
									timeoutResetReason = 101;
									// Example with streamTimeout 10000: a stale pass at time 1000
									// only records streamMissingTime = 1000; a stale pass at 12000
									// gives 11000 > 10000 and requests a reset.
									if (streamMissingTime == -1)
									{
										streamMissingTime = tcurr;
									}
									else
									{
										timeSinceLastPacketMS = tcurr - streamMissingTime;
				    					if (timeSinceLastPacketMS > streamTimeout)
				    						doReset = true;
									}
								}
								else
									streamMissingTime = -1;
			
								if (doReset)
								{
									// The stream is marked not running and the timeout counters
									// reset before resetMediaCaster decides whether the reset goes
									// ahead.
									setStreamRunning(false);
						    		resetStreamTimeout();
			        				
			        				if (resetMediaCaster())
			        				{
									    WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.concat(5 * 33, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.insert("", 816 / 164)+streamTimeout+JSON.insert("", 21 * 59)+timeSinceLastPacketMS+Base64.concat(95 - 66, "")+timeoutResetReason);		        				    
									    
									    setStreamTimeoutLastReset(tcurr);
									    // forceReset closes the session and starts a Reconnector,
									    // so later watchdog passes return early until it finishes.
									    forceReset();
			        				}
								}
								else if (!notchanged)
								{
									// Marks the stream running again whenever a new packet was
									// seen and no reset was requested.
									setStreamRunning(true);
								}
					        }
    				   	}
			    	}
	    		}
            }
    		
    		// The reason and check time are recorded on every pass that validates, including
    		// passes that did not reset.
    		setStreamTimeoutReason(timeoutResetReason);

    		setStreamTimeoutLastTime(tcurr);
        }           

    	return false;
    }

	private int connectAttempts = 0;
	
	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP;

	public int getRTPRequestTransportMode() 
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode) 
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}

}
