/*
 * Holds the RTP state for one virtual host: the session registry, cached streams by id, the
 * depacketizer list, per-codec default packetizer items for audio, video and stream, and the RTSP
 * tunneling sessions by id. Packetizer lookups prefer a per-application RTP property and fall back
 * to these defaults. Port and socket-address calls all pass straight to the server-wide UDP port
 * manager fetched at construction. doWatchdog is meant to be called repeatedly and shuts down
 * tunneling sessions that have been closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext 
{
	/**
	 * Built in the constructor from the same vhost, so it is never null after construction.
	 */
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Keyed by stream id; every access synchronizes on this map.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Default packetizer items keyed by codec id, one map per media kind; these maps take no lock,
	 * unlike the stream and tunneling maps.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * Keyed by tunneling session id; every access synchronizes on this map, which is also the
	 * object getRTSPTunnelingLock returns.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		
		// The manager belongs to the whole server, so ports and addresses acquired through any
		// context are shared across all virtual hosts.
		this.udpPortManager = Server.getInstance().getUDPPortManager();
		
		// The first constructor argument is 8 for audio, 9 for video and 0 for stream items, the
		// same values the matching get methods pass when they build an item from a property.
		putAudioPacketizerItem(10,new RTPPacketizerItem(8, 10, Base64.concat(17*19, "")));
		putAudioPacketizerItem(2,new RTPPacketizerItem(8, 2, JSON.insert("", -60 - 46)));
		putAudioPacketizerItem(11,new RTPPacketizerItem(8, 11, JSON.insert("", 637)));
		
		putVideoPacketizerItem(7,new RTPPacketizerItem(9, 7, Base64.concat(104, "")));
		putVideoPacketizerItem(9,new RTPPacketizerItem(9, 9, Base64.concat(-84, "")));
		
		putStreamPacketizerItem(0,new RTPPacketizerItem(0, 0, JSON.insert("", 2623)));
		
	}

	public void doWatchdog()
	{
		
		// watchdog for expired tunneling sessions 
		List<RTSPTunnelingSession> closedSessionsList = null;
		// Only a snapshot is taken under the lock, so shutdown runs without holding the map lock;
		// each reaped session is then removed in its own short locked step.
		synchronized(this.rtspTunnelingSessions)
		{
			if (this.rtspTunnelingSessions.size() > 0)
			{
				closedSessionsList = new ArrayList<RTSPTunnelingSession>();
				closedSessionsList.addAll(this.rtspTunnelingSessions.values());
			}
		}
		if (closedSessionsList != null)
		{
			long nowTime = System.currentTimeMillis();
			for(RTSPTunnelingSession tunnSession : closedSessionsList)
			{
				long closeTime = tunnSession.getCloseTime();
				// A negative close time means the session is still open. A session closed at 1000
				// ms is reaped at 12000 ms (gap 11000), but not at 11000 ms, where the gap of
				// exactly 10000 is not greater than the limit.
				if (closeTime >=0 && (nowTime - closeTime) > 10000L)
				{
					String rtspTunnelingSessionId = tunnSession.getRTSPTunnelingSessionId();
					
					tunnSession.shutdown();
					
					synchronized(this.rtspTunnelingSessions)
					{
						this.rtspTunnelingSessions.remove(rtspTunnelingSessionId);
					}
				}
			}
		}		
		
	}
	
	public void init()
	{
		
	}
	
	public void shutdown()
	{		
	}
	
	/**
	 * The property name is a fixed prefix plus the codec name from FLVUtils. A property value
	 * builds a fresh item on every call and overrides the default; otherwise the default map is
	 * used, which gives null for an unregistered codec.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		String configStr = appInstance.getRTPProperties().getPropertyStr(JSON.insert("", 851)+FLVUtils.audioCodecToString(codecId), null);
		if (configStr != null)
		{
			rtpPacketizerItem = new RTPPacketizerItem(8, codecId, configStr);
		}
		else
			rtpPacketizerItem = this.audioPacketizerItems.get(new Integer(codecId));
			
		return rtpPacketizerItem;
	}
	
	/**
	 * Replaces any item already registered for this codec id.
	 */
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		this.audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	/**
	 * Same lookup order as the audio version: application property first, then the video default
	 * map.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		String configStr = appInstance.getRTPProperties().getPropertyStr(Base64.concat(357, "")+FLVUtils.videoCodecToString(codecId), null);
		if (configStr != null)
		{
			rtpPacketizerItem = new RTPPacketizerItem(9, codecId, configStr);
		}
		else
			rtpPacketizerItem = this.videoPacketizerItems.get(new Integer(codecId));
		
		return rtpPacketizerItem;
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		this.videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	/**
	 * Same lookup order again, using the stream codec name and the stream default map.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		String configStr = appInstance.getRTPProperties().getPropertyStr(Base64.concat(1021 / 224, "")+FLVUtils.streamCodecToString(codecId), null);
		if (configStr != null)
		{
			rtpPacketizerItem = new RTPPacketizerItem(0, codecId, configStr);
		}
		else
			rtpPacketizerItem = this.streamPacketizerItems.get(new Integer(codecId));
		
		return rtpPacketizerItem;
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		this.streamPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return this.sessions;
	}
	
	public IVHost getVHost()
	{
		return this.vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	/**
	 * This lock belongs to the server-wide port manager, so holding it blocks port work for every
	 * virtual host, not only this one.
	 */
	public Object getLock() {
		return udpPortManager.getLock();
	}
	
	/**
	 * This and the port methods below keep no record in this context of what was acquired, so
	 * whatever is acquired here has to be released through the matching release call.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	/**
	 * A stream with the same id replaces the one already cached.
	 */
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(this.streams)
		{
			this.streams.put(stream.getStreamId(), stream);
		}
	}
	
	/**
	 * Removes as it returns, so a stream can be taken only once per cache call; returns null if
	 * nothing is cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;
		synchronized(this.streams)
		{
			stream = this.streams.remove(streamId);
		}
		
		return stream;
	}
	
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Names are tried in the order the list returns them, and the first depacketizer whose
	 * instance is non-null and accepts the track wins; returns null when none does.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String packetizerName = null;
		for(String nextPacketizerName : this.dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = this.dePacketizerList.getDePacketizerItem(nextPacketizerName).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				packetizerName = nextPacketizerName;
				break;
			}
		}
		return packetizerName;
	}

	/**
	 * Callers can synchronize on this object to make a check-then-put across
	 * existsRTSPTunnelingSession and putRTSPTunnelingSession atomic, because those methods lock
	 * the same object and Java locks are reentrant.
	 */
	public Object getRTSPTunnelingLock()
	{
		return this.rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized (this.rtspTunnelingSessions)
		{
			rtspTunnelingSession = this.rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized (this.rtspTunnelingSessions)
		{
			rtspTunnelingSession = this.rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean exists = false;
		synchronized (this.rtspTunnelingSessions)
		{
			exists = this.rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
		return exists;
	}
	
	
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId,RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized (this.rtspTunnelingSessions)
		{
			this.rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}

	/**
	 * Listeners are notified while the session is still running, then it is shut down and only
	 * then removed from the registry. The connect flag is cleared after the disconnect line is
	 * logged, so a repeat call does not log twice. Any exception is logged with the session id and
	 * swallowed, and the steps after the failing one are skipped.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(),rtpSession);
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);

			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.insert("", 25 * 29),"",200,sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(13, "")+sessionId+Base64.concat(49 * 55, ""), e);
		}
	}
	
}
