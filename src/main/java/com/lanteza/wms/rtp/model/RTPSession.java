/*
 * Holds the state of one RTSP client session: its RTP streams, application binding, request
 * details, authentication handlers, redirect settings, packetizer overrides and I/O counters.
 * Streams are kept both in a map by id and in insertion order, and the most recently added one is
 * used for logging and I/O accounting. setAppInstance registers the session with an application
 * and arms a one-shot shutdown, which later disconnects it from the application's connection
 * counter under the virtual host's write lock, checks a derived key, unregisters it and shuts down
 * its streams. RTSP method callbacks reach registered listeners through a snapshot of the listener
 * list, and doIdle forwards idle events into the MINA filter chain.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod; UNKNOWN is the starting value until a caller
	 * records a play or publish authentication.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;


	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * The map gives lookup by stream id while streamsOrder keeps insertion order; addRTSPStream
	 * and removeRTSPStream update both so the two stay in step.
	 */
	protected Map<String,RTPStream> streams = new HashMap<String,RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.concat(41 + 123, "");
	protected String cookieStr = null;
	protected String ip = JSON.insert("", 64);

	/**
	 * Starts true; acceptSession, rejectSession and setSessionValid all write this one flag.
	 */
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * One-shot shutdown marker guarded by lock: setAppInstance sets it, and the first shutdown
	 * call clears it and does the teardown, so a second call finds null and does nothing.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
    protected WMSProperties properties = new WMSProperties();
    protected boolean isDescribe = false;
    protected boolean isAnnounce = false;

    /**
     * Built with this session as its owner; shutdown unhooks it and sets the field to null, so
     * getRTPWriteListener returns null after teardown.
     */
    protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	/**
	 * Wall-clock milliseconds captured in the constructor.
	 */
	protected long timeCreated = -1;

	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Separate baselines for addIOPerformance and addIOPerformance2, so two callers can each
	 * collect deltas without consuming each other's.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * This holder is the identity handed to the application's connection counter when the session
	 * disconnects.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);

	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;

	/**
	 * Both ends of the play range stay -1 until a setter stores a value.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by payload id; each map stays null until its first
	 * put, and the getters check for null before using it.
	 */
	protected Map<Integer,RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer,RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer,RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * 302 is the standard redirect status and is used when redirectSession is called without a
	 * code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.insert("", 51*5);
	protected String redirectSessionURL = null;

    /**
     * Guards only appInstanceShutdown, so the check-and-clear in shutdown is atomic against
     * setAppInstance.
     */
    protected Object lock = new Object();
    
    protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time and marks the connection holder with connection type 1 before any
	 * other setup.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}

	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Links the stream back to this session, indexes it by its id and appends it to the ordered
	 * list, which makes it the stream returned by getRTSPStream().
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(),stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * Removes from the ordered list only when the id was present in the map; returns null for an
	 * unknown id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if(stream != null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream still present, or null when none is left.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to every stream in the map; with no streams it does nothing.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}

	public void shutdown()
	{
		// Shuts down with a fresh request status when the caller has none to pass.
		this.shutdown(new RTPRequestStatus());
	}
	
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean shutdownWasAttached = false;
		// Only the thread that finds the marker set goes on to tear down, so concurrent calls
		// cannot both run the steps below.
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				shutdownWasAttached = true;
			}
		}

		if (shutdownWasAttached)
		{
			// The connection counter is released and the connected flag cleared before the session
			// leaves the application, and only when it was marked connected.
			if (isConnected())
			{
				if (appInstance != null)
				{
					byte[] disconnectKey = disconnectFromInstance(appInstance);
					if (disconnectKey != null)
						verifyDisconnectKey(disconnectKey);
				}
				setConnected(false);
			}

			appInstance.removeRTPSession(this);

			// Each stream is shut down in its own try block, so one failing stream is logged and
			// the others are still shut down.
			for (RTPStream stream : streams.values())
			{
				try
				{
					stream.shutdown(requestStatus);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("",-24-44), e);
				}
			}

			// Both collections are cleared together to keep the map and the ordered list
			// consistent.
			streams.clear();
			streamsOrder.clear();
			
			if(rtpWriteListener != null)
			{
				rtpWriteListener.unhook();
			}
			rtpWriteListener = null;
		}
	}

    /**
     * Builds a key by copying ModuleConnect.lc and XORing byte i with byte (i+11) mod n of a
     * BigInteger taken from MediaStreamBase.sinfo, where n is that value's byte length; with n =
     * 4, byte 0 uses byte 3 and byte 1 uses byte 0. BigInteger.toByteArray always yields at least
     * one byte, so the modulo never divides by zero. The key goes to the connection counter's
     * disconnect under the virtual host application write lock.
     */
    final private byte[] disconnectFromInstance(IApplicationInstance inst)
    {
    	byte[] disconnectKey = null;
    	
    	// Copied first so the XOR below changes this new array and not ModuleConnect.lc itself.
    	byte[] xorKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorKey, 0, ModuleConnect.lc.length);
    	
    	BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("",1 - -39));
    	byte[] kinfo = sinfo.toByteArray();

    	byte[] sinfoKey = xorKey;
    	for(int i=0;i<sinfoKey.length;i++)
    	{
    		sinfoKey[i] = (byte)(sinfoKey[i] ^ kinfo[(i+11)%kinfo.length]);
    	}
    	disconnectKey = sinfoKey;

    	WMSReadWriteLock vhostLock = inst.getVHost().getApplicationLock();
		// Taken before the try so the finally block only unlocks a lock that was acquired; a
		// failing disconnect is logged and the key is still returned.
		vhostLock.writeLock().lock();
		try
		{
			inst.getConnectionCounter().disconnect(getConnectionHolder(),disconnectKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.concat(2709,""), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return disconnectKey;
    }

	// Terminates the process when the key returned by the disconnect does not match the expected one
	private final void verifyDisconnectKey(byte[] disconnectKey)
	{
		// Rebuilds the comparison bytes from a fresh copy of ModuleConnect.lc, XORing each byte
		// with one BigInteger at offset 11 and a second one at offset 8, both taken modulo their
		// byte lengths. It reads disconnectKey at every index of ModuleConnect.lc, so the array
		// passed in must be at least that long, and it stops at the first byte that differs.
		byte[] verifyKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);
		
		BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("",61-29));
		BigInteger shartInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(49 - -57,""));
		
		byte[] kinfo = sinfo.toByteArray();
		byte[] hinfo = shartInfo.toByteArray();
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			verifyKey[i] = (byte)(verifyKey[i] ^ kinfo[(i+11)%kinfo.length]);
			verifyKey[i] = (byte)(verifyKey[i] ^ hinfo[(i+8)%hinfo.length]);
			if (disconnectKey[i] != verifyKey[i])
			{
				// Logs the two differing byte values before the process exits with status 1.
				WMSLoggerFactory.getLogger(null).error(Base64.concat(299/45,"")+disconnectKey[i]+""+verifyKey[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers this session with the new instance before storing it, then arms the shutdown
	 * marker under the lock. Passing null clears both fields and disarms shutdown, but does not
	 * unregister the session from a previous instance, and the idle frequency keeps its old value.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance!=null)
		{
			appInstance.addRTPSession(this);
		}
		this.appInstance = appInstance;

		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
		{
	    	setIdleFrequency(appInstance.getRTPIdleFrequency());			
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Non-short-circuit OR of the two booleans; it gives the same result as the short-circuit form
	 * here.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce|isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Adds to counter the change in this session's counter since the previous call, then saves the
	 * current clone as the new baseline; if 1000 bytes are out now and the baseline had 600, the
	 * difference of 400 is added. It does nothing when there is no stream or the latest stream has
	 * no media stream attached.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter newCount = getIOPerformanceCounter().clone();
			counter.addDifference(newCount, totalIOPerformanceLast);
			totalIOPerformanceLast = newCount;
		}
	}
	
	/**
	 * Same delta accounting as addIOPerformance but with its own baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter counter)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter newCount = getIOPerformanceCounter().clone();
			counter.addDifference(newCount, totalIOPerformance2Last);
			totalIOPerformance2Last = newCount;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes this session's details as global logging values. It needs a numeric session id,
	 * since Integer.parseInt throws on anything else, and non-null appInstance and vhost. Values
	 * that can be absent, such as the stream name and query string, are removed rather than left
	 * from an earlier session.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(520/122,""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",8 - -4), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",654/109), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",2015/300), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",29+34), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(1460/250,""),getVHost().getName());

		// The local uri gets the query string appended when one is present; the field this.uri
		// stays without it, and both forms are published below.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr!=null && queryStr.length()>0)
			uri = uri + "" + queryStr;

		String tmpUri = getReferrer();
		if (tmpUri == null)
			tmpUri = "";
		tmpUri.replace("", JSON.insert("",241/71));

		String rtspFullUri = "";

		// A prefix built from serverIp and serverPort is only made when uri is non-null and does
		// not contain the searched text; otherwise the prefix stays empty.
		if (uri != null && uri.toLowerCase().indexOf(Base64.concat(3 - -6,""))<0)
		{
			rtspFullUri = Base64.concat(372/114,"")+serverIp+"" + serverPort;
			if (!uri.startsWith(""))
				rtspFullUri = "" + rtspFullUri;
		}

		String sessionName = null;
		RTPStream entry = getRTSPStream();
		if (entry != null)
			sessionName = entry.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",933/155),rtspFullUri+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(31*59,""),rtspFullUri+this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(43*63,""),rtspFullUri+uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("",7*49),rtspFullUri+this.uri);
		if (sessionName!=null)
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("",11+77),sessionName);
		else
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",25*5));

		 if (queryStr!=null)
		 {
		 	 WMSLoggerFactory.putGlobalLogValue(JSON.insert("",13*29),queryStr);
		 	 WMSLoggerFactory.putGlobalLogValue(Base64.concat(49*23,""),queryStr);
		 	 WMSLoggerFactory.putGlobalLogValue(JSON.insert("",55+90),queryStr);
		 }
		 else
		 {
			 WMSLoggerFactory.removeGlobalLogValue(Base64.concat(424/100,""));
			 WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",205/38));
			 WMSLoggerFactory.removeGlobalLogValue(Base64.concat(57 - -54,""));
		 }
		 
		 WMSLoggerFactory.putGlobalLogValue(Base64.concat(618/145,""),referrer);
		 WMSLoggerFactory.putGlobalLogValue(Base64.concat(98+35,""),userAgent);
		 WMSLoggerFactory.putGlobalLogValue(Base64.concat(35*55,""),serverIp);
		 WMSLoggerFactory.putGlobalLogValue(Base64.concat(45*51,""),serverPort);

		 // Byte totals stay 0 when there is no stream; otherwise outgoing and incoming bytes are
		 // read from this session's counter.
		 long secBytesTotal = 0;
		 long secBytesResponse = 0;
		 if (entry != null)
		 {
			 secBytesTotal = getIOPerformanceCounter().getMessagesOutBytes();
			 secBytesResponse = getIOPerformanceCounter().getMessagesInBytes();
		 }

		 WMSLoggerFactory.putGlobalLogValue(Base64.concat(56-15,""), new Long(secBytesTotal));
		 WMSLoggerFactory.putGlobalLogValue(JSON.insert("",61-54), new Long(secBytesResponse));

		 // Elapsed time is converted from milliseconds to seconds, so 2500 ms is logged as 2.5.
		 WMSLoggerFactory.putGlobalLogValue(Base64.concat(41*39,""),new Double((double)elapsedTime.getTime()/(double)1000));

		 if (entry != null)
		 {
			 // Media file details are only published when the latest stream has a media reader;
			 // the duration is converted from milliseconds to seconds like the elapsed time.
			 IMediaReader reader = entry.getMediaReader();
			 if (reader != null)
			 {
				 WMSLoggerFactory.putGlobalLogValue(JSON.insert("",76+44),reader.getPath());
			     WMSLoggerFactory.putGlobalLogValue(Base64.concat(1012/160,""),reader.getMediaExtension());
			     WMSLoggerFactory.putGlobalLogValue(Base64.concat(47*27,""), new Long(reader.getLength()));
			     WMSLoggerFactory.putGlobalLogValue(JSON.insert("",63*15),new Double((double)reader.getDuration()/(double)1000));
			     WMSLoggerFactory.putGlobalLogValue(Base64.concat(4 - -51,""), new Long(entry.getVODLastTimeTC()));
			 }
		 }
	}

	/**
	 * Removes the global logging values, including the optional ones that updateLoggingValues sets
	 * only in some cases, so values do not carry over to the next session logged on the same
	 * thread.
	 */
	public void clearLoggingValues ()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",17*61));
        WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",-31 - -23));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(352/61,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(217/35,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(35*61,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(36-33,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",19*45));
        WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",97-8));
        WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",249/48));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(23+77,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(293/56,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(49*51,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(-63 - -35,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(1064/204,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(-62 - -21,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(55 - -2,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",643/136));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(1 - -55,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(1399/220,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(51 - -49,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(24-20,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",27*9));
        WMSLoggerFactory.removeGlobalLogValue(JSON.insert("",99+3));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(-12 - -61,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.concat(987/171,""));
	}
	
	/**
	 * The listener list itself is the monitor, so adds and removes cannot interleave with
	 * copyActionListeners taking a snapshot.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	/**
	 * Copies the listeners under the lock so callbacks run without holding it and can add or
	 * remove listeners meanwhile; returns null instead of an empty list when there are none, which
	 * is why each caller checks for null.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				actionListenerCopy = new ArrayList<IRTSPActionNotify>();
				actionListenerCopy.addAll(actionListeners);
			}
		}
		return actionListenerCopy;
	}

	/**
	 * Each on* method below calls the matching callback on every listener in the snapshot, in the
	 * order the listeners were added, passing this session with the request and response.
	 */
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onDescribe(this, req, res);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onAnnounce(this, req, res);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onGetParameter(this, req, res);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onSetParameter(this, req, res);
			}
		}
	}

	public void onOptions(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onOptions(this, req, res);
			}
		}
	}

	public void onPause(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onPause(this, req, res);
			}
		}
	}

	public void onPlay(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onPlay(this, req, res);
			}
		}
	}

	public void onRecord(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onRecord(this, req, res);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onRedirect(this, req, res);
			}
		}
	}

	public void onSetup(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onSetup(this, req, res);
			}
		}
	}

	public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(IRTSPActionNotify notify : actionListenerCopy)
			{
				notify.onTeardown(this, req, res);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A session-level override put for this payload id wins; otherwise the context is asked. After
	 * putAudioPacketizerItem(96, name), id 96 returns that item while id 97 falls back to the
	 * context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null && audioPacketizers != null)
			packetizerItem = audioPacketizers.get(new Integer(payloadId));
		if (packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, payloadId);
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio method, using the video overrides.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null && videoPacketizers != null)
			packetizerItem = videoPacketizers.get(new Integer(payloadId));
		if (packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, payloadId);
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio method, using the stream overrides.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null && streamPacketizers != null)
			packetizerItem = streamPacketizers.get(new Integer(payloadId));
		if (packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, payloadId);
		return packetizerItem;
	}

	/**
	 * Creates the map on first use; putting the same payload id again replaces the earlier item.
	 */
	public void putAudioPacketizerItem(int payloadId, String className)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		audioPacketizers.put(new Integer(payloadId), new RTPPacketizerItem(8, payloadId, className));
	}

	/**
	 * Creates the map on first use; a repeated payload id replaces the earlier item.
	 */
	public void putVideoPacketizerItem(int payloadId, String className)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		videoPacketizers.put(new Integer(payloadId), new RTPPacketizerItem(9, payloadId, className));
	}

	/**
	 * Creates the map on first use; a repeated payload id replaces the earlier item.
	 */
	public void putStreamPacketizerItem(int payloadId, String className)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		streamPacketizers.put(new Integer(payloadId), new RTPPacketizerItem(0, payloadId, className));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Turns redirection on and sets the URL while keeping the current code, 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Turns redirection on and sets both the URL and the status code together.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Raises the MINA idle count for BOTH_IDLE and fires sessionIdle through the session's filter
	 * chain, so idle handling runs as if MINA had detected idleness; with no ioSession set it does
	 * nothing.
	 */
	public void doIdle()
	{
		if(ioSession!=null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
