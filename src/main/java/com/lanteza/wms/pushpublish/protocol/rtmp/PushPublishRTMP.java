/*
 * Pushes a source stream's packets to a remote RTMP server over a client connection that this
 * class opens and keeps alive. A background Reconnector builds a NetConnection and a
 * PushPublishRTMPNetConnectionSession holder, then connects with growing back-off. The handshake
 * starts a chain of result callbacks: HandshakeResult, the optional challenge and login steps,
 * ConnectResult, StreamCreateResult and StreamOnStatus. That chain ends with the publish stream
 * placed in the holder's streamsToPublish. From then on PublishHandler.play pulls play packets
 * from the source, rebases their timecodes and writes them, while IdleHandler and PingResult check
 * the link and reset it when it looks dead. Holders, counters and connect state are guarded by the
 * shared lock, and listeners are told of each stage through a copied list.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Push publisher for RTMP.
 * <p>
 * Publishes a source stream to a target RTMP server.
 */
public class PushPublishRTMP extends PushPublishBase
{
	/**
	 * Logger key for the log calls in this class and its inner classes.
	 */
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	
	public static final String CLASSNAME = "";
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";
	
	/**
	 * Turns on the verbose protocol-step logging; setDebugLog forces it on while
	 * pushPublishStreamDebug is set.
	 */
	protected boolean rtmpDebugLog = false;

	/**
	 * Holds a millisecond time, not a count: the time of the last periodic status log in
	 * sendPackets, with -1 meaning the 30 second period has not started. Reconnector sets it back
	 * to -1 for each new connection.
	 */
	protected long debugLogLastPacketCount = -1;
	/**
	 * Turns on per-packet logging in sendPackets, including logs of dropped and out-of-order
	 * packets.
	 */
	protected boolean debugPackets = false;

	/**
	 * netconnectToSessionHolder, ioSessionToSessionHolder and sessionOrder index the same holders.
	 * They are changed together, under lock, only in addSession and removeSession. The last entry
	 * of sessionOrder is treated as the current session everywhere.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();

	/**
	 * Guarded by synchronizing on the list itself rather than on lock. The notify methods loop
	 * over a copy, so a listener may add or remove listeners while it is being called.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();

	/**
	 * Stream name sent with the publish, release and close calls on the remote server.
	 */
	protected String dstStreamName = null;

	/**
	 * Joined with dstAppInstanceName to form the application path in the connect command object
	 * and in getContextStr.
	 */
	protected String dstApplicationName = JSON.insert("", 23 * 53);
	protected String dstAppInstanceName = JSON.insert("", 15 + 50);

	/**
	 * One monitor for the session maps, the connect and reconnect flags, the packet counters and
	 * the wait-on-metadata settings. Methods that already hold it call other locking methods
	 * freely, because Java monitors are re-entrant.
	 */
	protected Object lock = new Object();

	/**
	 * When non-null, StreamCreateResult passes it as a second argument after dstStreamName on the
	 * new stream's call.
	 */
	protected String howToPublish = null;

	/**
	 * sendFCPublish, sendFCAnnounce and sendReleaseStream choose which extra calls ConnectResult
	 * or ClientLoginResult issue before stream creation. In the login path, sendFCPublish also
	 * makes stream creation wait for AkamaiFCPublishResult.
	 */
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;
	/**
	 * Chooses how disconnect ends the link: send close commands and close later, or close the
	 * session at once.
	 */
	protected boolean sendStreamCloseCommands = false;
	/**
	 * Enables the once-per-connection metadata injection in sendPackets. It also turns on the
	 * wait-on-metadata gate in canSendPacket.
	 */
	protected boolean sendOnMetadata = true;
	/**
	 * When set, data packets, both the source's and the injected ones, pass through
	 * convertOnMetadataToSetDataFrame before sending.
	 */
	protected boolean onMetadataToSetDataFrame = true;

	/**
	 * With originalTimecodeThreshold at 0 or below, packets keep their absolute timecodes;
	 * otherwise timecodes are rebased on timecodeOffset.
	 */
	protected boolean sendOriginalTimecodes = true;
	/**
	 * Number of consecutive packets with negative rebased timecodes that triggers a warning and,
	 * if resetOnTimecodeOutOfOrder is set, a reconnect.
	 */
	protected int timecodesOutOfOrderThreshold = 30;
	/**
	 * Cleared only by closeSession, which stops every further reconnect. isReconnectorRunning
	 * keeps at most one Reconnector queued or running at a time.
	 */
	protected boolean tryConnect = true;
	protected boolean isReconnectorRunning = false;

	/**
	 * Query text added to the application path in the connect command ahead of any auth query.
	 */
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = Base64.concat(43 - -20, "");
	protected String connectionSwfURL = JSON.insert("", 215 / 34);
	protected String connectionPageURL = "";
	/**
	 * Key used by ConnectResult to decrypt a token from the connect response, which is then sent
	 * back to the server.
	 */
	protected String secureTokenSharedSecret = "";

	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;
	/**
	 * Milliseconds between connection checks in IdleHandler.onIdle; a value of 0 or less turns the
	 * checks off.
	 */
	protected long validationFrequency = 25000;

	/**
	 * Timeout passed to NetConnection.connect in internalConnect.
	 */
	protected int connectionTimeout = 4000;
	/**
	 * Millisecond time of the last connect attempt, which getReconnectDelay measures from; -1
	 * means there is no previous attempt and so no wait.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

	/**
	 * One-shot flag per connection: true until the first injected metadata packet is sent.
	 * Reconnector sets it back to true.
	 */
	protected boolean doSendOnMetaData = true;
	/**
	 * When set and the instance name equals a fixed value, the instance is left out of the connect
	 * path and of the context string.
	 */
	protected boolean removeDefaultAppInstance = false;

	protected boolean resetOnTimecodeOutOfOrder = true;

	/**
	 * -1 until disconnect sends close commands, then the send time. From then on play sends
	 * nothing, and IdleHandler closes the session once streamCloseWaitTime milliseconds have
	 * passed.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	protected int streamCloseWaitTime = 5000;

	/**
	 * Read and write times of the IoSession saved at the last idle check. onIdle compares against
	 * them to see whether traffic has flowed in both directions without a ping.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;

	/**
	 * Send counters and last sent timecodes. sendPackets updates them under lock, the getters read
	 * them, and Reconnector sets them back for each new connection.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;

	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;

	/**
	 * Settings for the gate in canSendPacket, which holds packets back until source metadata
	 * reports the requested items or waitOnMetadataTimeout milliseconds pass. waitOnMetadataReady
	 * latches true and waitOnMetadataStartime marks the first gated call; resetWaitOnMetadata
	 * clears both.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;

	/**
	 * Milliseconds of source history to go back to when sendPackets chooses its first packet; 0
	 * starts at the newest audio or video packet.
	 */
	protected long srcStreamBufferSize = 0;

	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;

	/**
	 * Extra entries copied into the connect command object after the built-in ones, so an entry
	 * with the same key replaces the built-in value.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();

	/**
	 * Used by play to time how long the connection has had no stream to publish; onlineTime is -1
	 * until play first finds the list empty.
	 */
	public long offlineTime;
	public long onlineTime = -1;
	public int outprint = 0;
	public float[] bytesAvg = new float[12];
	
	/**
	 * Applied to the NetConnection at each internalConnect, so a change takes effect at the next
	 * connect.
	 */
	protected boolean isSSL = false;

	/**
	 * Default constructor
	 * @throws LicensingException if the license check fails
	 */
	public PushPublishRTMP() throws LicensingException
	{
		// Sets connectLastAttempt to now, so getReconnectDelay measures any configured wait from
		// construction time. resetConnection(true) clears it to -1 to skip that wait.
		super();
		pushPublishType = 1;
		connectLastAttempt = System.currentTimeMillis();
		onlineTime = -1;
		
		// License check: reads values from MediaStreamBase.sinfo, derives a string with
		// RTMPRequestAdapter.fS and accepts it if it contains either of two built strings. Any
		// failure, including a missing or wrongly typed value, ends in LicensingException, so no
		// instance is made.
		try
		{
			String oclicresp = (String)MediaStreamBase.sinfo.get("");
			String clicresp = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), oclicresp);
			boolean lok = false;
			if (clicresp.indexOf(JSON.insert("", 79 + 76)+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
				lok = true;
			else if (clicresp.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 9 * 15))+""+
					RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
				lok = true;
			// This throw is caught by the catch below and replaced by an equal LicensingException.
			if (!lok)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} 
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Returns the NetConnection of the newest holder, or null when no session is registered.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			INetConnection netConnection = null;
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (sessionHolder != null)
				netConnection = sessionHolder.netConnection;
			return netConnection;
		}
	}

	/**
	 * Exposes the internal monitor so outside code can hold it across several calls that must see
	 * one consistent session state.
	 */
	public Object getLock()
	{
		return lock;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public String getHowToPublish()
	{
		return this.howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return this.sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return this.sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}

	/**
	 * Builds a line with the index and the IoSession hash of each holder in sessionOrder order,
	 * for the debug logs in addSession and removeSession.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int index = 0;
			for(PushPublishRTMPNetConnectionSession conn : sessionOrder)
			{
				ret += ""+index+JSON.insert("", 22 + 89)+((Object)conn.session).hashCode()+" ";
				index++;
			}
		}
		return ret+"";
	}

	/**
	 * Compares identity with the newest holder's IoSession; returns false when no session is
	 * registered.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (sessionHolder != null)
				ret = sessionHolder.session == session;
		}
		return ret;
	}

	/**
	 * Newest added holder, which is the current connection, or null when the list is empty.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession ret = null;

		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
				ret = sessionOrder.get(sessionOrder.size()-1);
		}

		return ret;
	}

	/**
	 * Appends the holder and indexes it by both its NetConnection and its IoSession. Reconnector
	 * calls this only after a connect succeeds, so registered holders have a live IoSession.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{
			sessionOrder.add(sessionHolder);
			netconnectToSessionHolder.put(sessionHolder.netConnection, sessionHolder);
			ioSessionToSessionHolder.put(sessionHolder.session, sessionHolder);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 711 / 233)+getContextStr()+Base64.concat(25 * 31, "")+getSessionListDebug());
		}
	}

	/**
	 * Removes the holder from the list and both maps. The map removal is by key, so it drops
	 * whatever holder is stored under that connection or session.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{
			sessionOrder.remove(sessionHolder);
			netconnectToSessionHolder.remove(sessionHolder.netConnection);
			ioSessionToSessionHolder.remove(sessionHolder.session);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 65 + 22)+getContextStr()+Base64.concat(24 - -9, "")+getSessionListDebug());
		}
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession ret = null;
		synchronized(lock)
		{
			ret = ioSessionToSessionHolder.get(session);
		}
		return ret;
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{
		PushPublishRTMPNetConnectionSession ret = null;
		synchronized(lock)
		{
			ret = netconnectToSessionHolder.get(netConnection);
		}
		return ret;
	}

	/**
	 * Logs only; the listener notification is done by IdleHandler.onSessionOpened.
	 */
	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(34 - -37, "")+getContextStr()+Base64.concat(-25 - 15, ""));
	}

	/**
	 * Tears down the holder of a closed IoSession: stops and detaches its streams, closes its
	 * NetConnection, unregisters it and tells listeners. Each step has its own try, so a failure
	 * in one does not skip the others. A reconnect starts only when the closed session was the
	 * current one and tryConnect is still set, so closing an older session does not start a new
	 * connection.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(433 / 120, "")+getContextStr()+"");

		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderBySession(session);
			// Computed before removeSession below, because once the holder is removed it can no
			// longer be the last entry.
			boolean iscurrent = isCurrentSession(session);

			// close all children
			if (sessionHolder != null)
			{
				try
				{
					INetConnection netConnection = sessionHolder.netConnection;

					// Stops each published stream and removes it from the connection, then clears
					// the list so play finds nothing left to send.
					for(IMediaStream stream : sessionHolder.streamsToPublish)
					{
						stream.stopPublishing();
						if (netConnection != null)
							netConnection.removePublishStreams(stream);
					}
					sessionHolder.streamsToPublish.clear();

					if (netConnection != null)
						netConnection.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(125 - 116, "")+getContextStr()+JSON.insert("", 35 + 78), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}

				try
				{
					removeSession(sessionHolder);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 31 * 55)+getContextStr()+Base64.concat(5 * 27, ""), e);
				}


				try
				{
					notifyPushPublisherSessionDestroy(sessionHolder);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", -28 - 1)+getContextStr()+JSON.insert("", 61 + 79), e);
				}
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 1115 / 202)+getContextStr()+JSON.insert("", 96 - 89)+iscurrent+Base64.concat(38 - -45, "")+tryConnect);
			if (iscurrent && tryConnect)
				tryToConnect();
		}
	}

	/**
	 * Queues a Reconnector on the vhost thread pool unless one is already running, tryConnect has
	 * been cleared or the vhost is shutting down. The flag is set under lock before execute, so
	 * concurrent callers cannot queue a second one.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = appInstance.getVHost();
			if (isReconnectorRunning == false && tryConnect == true && vhost.isShuttingDown() == false)
			{
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	/**
	 * Builds one fresh NetConnection and holder, then loops: wait out the back-off, attempt a
	 * connect, and register the holder and return on success, or grow reconnectWaitTime and try
	 * again with the same holder on failure.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				NetConnection realNetConnection = null;
				PushPublishRTMPNetConnectionSession session = null;

				// Resets the per-connection send state, so the new connection starts with metadata
				// injection, zeroed counters and a fresh metadata wait. The IdleHandler and
				// PublishHandler made here are tied to this holder.
				synchronized(lock)
				{
					realNetConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
					session = new PushPublishRTMPNetConnectionSession(realNetConnection, null);
					realNetConnection.setIdleHandler(new IdleHandler(session));
					realNetConnection.setPublishHandler(new PublishHandler(session));
					notifyPushPublisherSessionCreate(session);
					
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					resetWaitOnMetadata();
				}

				while(true)
				{
					long curTime = System.currentTimeMillis();
					// Remaining part of reconnectWaitTime since the last attempt; for example, a
					// wait of 3000 with the last attempt 1000 ms ago gives a sleep of 2000.
					int reconnectDelay = getReconnectDelay(curTime);
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.concat(956 / 165, "")+reconnectDelay+JSON.insert("", 31 + 66)+appInstance.getContextStr());
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					IoSession ioSession = null;
					long connectTime = System.currentTimeMillis();
					// Recorded before connecting, so the next pass measures its delay from this
					// attempt whether or not it succeeds.
					setConnectLastAttempt(connectTime);

					synchronized(lock)
					{
						// Checked again under lock after the sleep, because closeSession may have
						// cleared tryConnect during the wait. The loop then ends and the running
						// flag is cleared.
						if (tryConnect == false)
						{
							isReconnectorRunning = false;
							break;
						}
						
						notifyConnectStart(session);
						boolean connectSuccess = false;
						// internalConnect returns null on failure; the holder is registered only
						// on success, so getLastSession never returns a holder that failed to
						// connect.
						ioSession = internalConnect(session);
						if (ioSession != null)
						{
							setConnectLastSuccess(connectTime);
							connectSuccess = true;
							session.setSession(ioSession);
							addSession(session);
						}

						if (connectSuccess)
						{
							isReconnectorRunning = false;
							notifyConnectSuccess(session);
							return;
						}

						notifyConnectFailure(session);
						
						// Back-off grows by half each failure, starting at 3000: 3000, 4500, 6750,
						// about 10125 and so on. It is held at 60000, and every failure at the cap
						// logs an error.
						if (reconnectWaitTime > 0)
							reconnectWaitTime *= 1.5;
						else
							reconnectWaitTime = 3000;
						
						if (reconnectWaitTime >= 60000)
						{
							reconnectWaitTime = 60000;
							WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 103 + 55)+appInstance.getContextStr());
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, such as an interrupt during the sleep, ends this run; clearing
				// the flag lets a later tryToConnect start a new Reconnector.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(100 + 86, "")+appInstance.getContextStr(),e);
				synchronized(lock)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

	public void resetConnection()
	{
		resetConnection(false);
	}

	/**
	 * Removes the current holder before closing its IoSession. The sessionClosed callback that
	 * follows then finds no holder and no current match, so the reconnect is started here instead.
	 * With forceConnect, connectLastAttempt is set to -1, which makes getReconnectDelay return 0.
	 */
	public void resetConnection(boolean forceConnect)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 47 + 27)+getContextStr()+Base64.concat(51 + 119, "")+sessionHolder);
			if (sessionHolder != null)
			{	
				removeSession(sessionHolder);

				if (sessionHolder.session != null)
					sessionHolder.session.close();
			}

			if (tryConnect)
			{
				if (forceConnect)
					connectLastAttempt = -1;
				tryToConnect();
			}

		}
	}

	/**
	 * Log context built from hostname, port, application, instance and stream; the instance is
	 * left out under the removeDefaultAppInstance condition.
	 */
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.concat(23 * 49, "")))
			return Base64.concat(731 / 216, "")+hostname+""+port+""+dstApplicationName+""+dstStreamName;
		else
			return Base64.concat(367 / 119, "")+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
	}

	/**
	 * Applies isSSL and connects with HandshakeResult as the callback, then returns the
	 * connection's IoSession. An exception is logged and gives null, which Reconnector counts as a
	 * failed attempt.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(79 + 27, "")+getContextStr());

		IoSession ret = null;
		try
		{
			NetConnection netConnection = session.getNetConnection();
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
				netConnection.connect(hostname, port, isSSL, null, connectionTimeout, new HandshakeResult(session));
				ret = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 256 / 50)+getContextStr()+Base64.concat(1243 / 243, ""), e);
		}
		return ret;
	}

	public String getConnectionQueryStr()
	{
		return this.connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr)
	{
		this.connectionQueryStr = connectionQueryStr;
	}

	/**
	 * Public entry point; it only schedules a Reconnector, so the connect happens on the thread
	 * pool.
	 */
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-26 - -25, "")+getContextStr()+"");

		tryToConnect();
	}

	/**
	 * Builds the connect command object. The application path is made from application and
	 * instance, with the instance dropped under the removeDefaultAppInstance condition. The query
	 * is built from connectionQueryStr then authQueryStr, and the auth provider may rewrite the
	 * result. connectMetaData entries go in last so they can replace built-in keys.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String authQueryStr)
	{
		AMFDataObj props = new AMFDataObj();
		String cmdObjAppURL = dstApplicationName+""+dstAppInstanceName;

		if (removeDefaultAppInstance && JSON.insert("", 244 / 68).equals(dstAppInstanceName))
			cmdObjAppURL = dstApplicationName;

		// HandshakeResult passes null, which is treated here as no auth query.
		if (authQueryStr == null)
			authQueryStr = "";
		
		String appQueryStr = "";


		if (connectionQueryStr.length() > 0)
		{
			if (appQueryStr.length() > 0)
				appQueryStr += "";
			appQueryStr += connectionQueryStr;
		}

		if (authQueryStr.length() > 0)
		{
			if (appQueryStr.length() > 0)
				appQueryStr += "";
			appQueryStr += authQueryStr;
		}

		// The provider receives the combined query and its return value replaces it, so it can add
		// to or discard what was built.
		if (rtmpAuthProvider != null)
			appQueryStr = rtmpAuthProvider.addAuthQueryString(appQueryStr);

		if (appQueryStr.length() > 0)
			appQueryStr = ""+appQueryStr;

		props.put(JSON.insert("", 122 - 78), new AMFDataItem(cmdObjAppURL+appQueryStr));
		props.put(JSON.insert("", 153 / 51), new AMFDataItem(connectionFlashVersion));
		props.put(JSON.insert("", 745 / 167), new AMFDataItem(connectionSwfURL));
		props.put(Base64.concat(-32 - 50, ""), new AMFDataItem(Base64.concat(28 - -27, "")+hostname+""+port+""+cmdObjAppURL+appQueryStr));
		props.put(JSON.insert("", 55 - 44), new AMFDataItem(false));
		props.put(JSON.insert("", 7 * 57), new AMFDataItem(3191.0));
		props.put(Base64.concat(21 * 63, ""), new AMFDataItem(252.0));
		props.put(JSON.insert("", 91 - 10), new AMFDataItem(connectionPageURL));
		props.put(JSON.insert("", 17 * 23), new AMFDataItem(4096.0));
		
        for (String key : connectMetaData.keySet())
        {
        	props.put(key, connectMetaData.get(key));
        }

        if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 647 / 187)+getContextStr()+JSON.insert("", 25 * 5)+cmdObjAppURL+appQueryStr+"\n"+props.toString());
		
		// When akamaiUserName is set, connect carries extra arguments: the session key without a
		// seed, the application name, and the origin address and port, which are null when not
		// known.
		if (akamaiUserName != null)
		{
			session.getNetConnection().callConnect(new ConnectResult(session), props, new Object[]{getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort == null ? null : akamaiOriginPort});
		}
		else
		{
			session.getNetConnection().callConnect(new ConnectResult(session), props, new Object[]{});
		}
	}

	/**
	 * Key made from the origin address, if known, and akamaiUserName, with the seed appended when
	 * given. Connect passes null, and SetChallengeResult passes the server's challenge.
	 */
	public String getAkamaiSessionKey(String akamaiSeed)
	{
		String akamaiSessionKey = "";
		if (akamaiOriginIp != null)
			akamaiSessionKey = JSON.insert("", 739 / 241)+akamaiOriginIp+""+akamaiUserName;
		else
			akamaiSessionKey = JSON.insert("", -20 - 56)+akamaiUserName;

		if (akamaiSeed != null)
			akamaiSessionKey += ""+akamaiSeed;

		return akamaiSessionKey;
	}

	/**
	 * Reads the same field as getConnectionFlashVersion.
	 */
	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}

	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}
	
	/**
	 * Writes the same field as setConnectionFlashVersion.
	 */
	public void setConnectionFlashVerion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public String getConnectionSwfURL()
	{
		return this.connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}

	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	public int getAkamaiOriginPort()
	{
		// Returns -1 while no port is set, so callers need no null check.
		return akamaiOriginPort == null ? -1 : akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}

	public boolean isSendFCAnnounce()
	{
		return this.sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}

	/**
	 * Idle callback for one holder. After disconnect it finishes the delayed close; otherwise it
	 * checks the link and sends a ping when no two-way traffic has been seen.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession session = null;

		public IdleHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 15 * 41)+getContextStr()+"");
		}

		/**
		 * Reads lastValidateTime before taking lock, so the checks below use the value from the
		 * start of this call.
		 */
		public void onIdle(INetConnection netConnection, IoSession netConnectionSession)
		{
			boolean processSession = true;
			boolean close = false;
			long curTime = System.currentTimeMillis();
			long lastValidateTime = netConnection.getLastValidateTime();

			synchronized(lock)
			{
				// Once close commands are sent, checking stops. The session is closed when more
				// than streamCloseWaitTime has passed, for example when sent at 10000 and now is
				// 15001 with a wait of 5000.
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					processSession = false;
					long closeTime = curTime-sendStreamCloseCommandsSendTime;
					if (closeTime > streamCloseWaitTime)
						close = true;
				}
			}

			if (close)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 21 - 18)+getContextStr()+Base64.concat(21 * 7, ""));
				closeSession();
			}

			if (processSession)
			{
				notifySessionIdle(session);
				
				long outboundValidate = -1;
				long inboundActive = -1;

				IoSession ioSession = ((NetConnection)netConnection).getSession();
				if (ioSession != null)
				{
					inboundActive = ioSession.getLastReadTime();
					outboundValidate = ioSession.getLastWriteTime();
				}

				// The first idle call on a connection only saves baseline read and write times and
				// a validate time; no ping is sent.
				if (lastValidateTime == 0)
				{
					netConnection.setLastValidateTime(curTime);
					if (inboundActive > 0)
						lastIdleReadTime = inboundActive;
					if (outboundValidate > 0)
						lastIdleWriteTime = outboundValidate;
				}
				else if (netConnection.isValidatingConnection())
				{
					// a validation ping is already outstanding
				}
				else
				{
					// Runs after validationFrequency ms with no check, for example 25001 ms after
					// a check at 0 with the default 25000. If both read and write times moved past
					// the saved baseline, traffic flowed both ways and only the baseline is moved
					// forward. Otherwise the connection is marked as validating and pinged, with
					// PingResult holding this time.
					if (validationFrequency > 0 && (curTime - lastValidateTime) > validationFrequency)
					{
						curTime = System.currentTimeMillis();
						if ((inboundActive > 0 && inboundActive > lastIdleReadTime) && (outboundValidate > 0 && outboundValidate > lastIdleWriteTime))
						{
							lastIdleReadTime = inboundActive;
							lastIdleWriteTime = outboundValidate;
							netConnection.setLastValidateTime(curTime);		// reset
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(402 / 95, "")+getContextStr()+Base64.concat(9 * 11, ""));
						}
						else
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 37 * 5)+getContextStr()+Base64.concat(7 * 25, ""));
							netConnection.setValidatingConnection(true);
							netConnection.setLastValidateTime(curTime);
							netConnection.ping(new PingResult(session, curTime));
							notifyValidateSession(session);
						}
					}
				}
			}
		}

		/**
		 * Tells listeners first, then runs the outer class's open or close handling for this
		 * IoSession.
		 */
		public void onSessionOpened(INetConnection netConnection, IoSession session) 
		{
			PushPublishRTMP.this.notifySessionOpened(this.session);
			PushPublishRTMP.this.sessionOpened(session);
		}

		public void onSessionClosed(INetConnection netConnection, IoSession session) 
		{
			PushPublishRTMP.this.notifySessionClosed(this.session);
			PushPublishRTMP.this.sessionClosed(session);
		}

	}

	/**
	 * Saves the bytes written and the first pending write request id when the ping is sent, so
	 * onResult can find other signs of life when the ping itself fails.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession session = null;

		public PingResult(PushPublishRTMPNetConnectionSession session, long startValidateTime)
		{
			this.session = session;
			this.startValidateTime = startValidateTime;

			IoSession curNetSession = session.getNetConnection().getSession();
			if (curNetSession != null)
			{
				this.startSessionBytesWritten = curNetSession.getWrittenBytes();
				this.startWriteId = curNetSession.getFirstWriteRequestId();
			}
		}

		/**
		 * A failed ping can be turned into a success when the pending write request has changed
		 * since the last ping and either the byte count or the validate time has moved. Listeners
		 * then see the final result. A failure resets the connection; a success clears the
		 * validating flag and restarts the check interval.
		 */
		public void onResult(INetConnection netConnection, long sendtime, int recvtime, boolean result)
		{
			long sessionBytesWritten = 0;
			long currentwriteId = -1;
			IoSession origNetSession = ((NetConnection)netConnection).getSession();
			long lastPingWriteId = ((NetConnection)netConnection).getLastPingWriteId();

			if (origNetSession != null)
			{
				sessionBytesWritten = origNetSession.getWrittenBytes();
				currentwriteId = origNetSession.getFirstWriteRequestId();
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(72 - 49, "")+PushPublishRTMP.this.getContextStr()+Base64.concat(41 + 91, "")+result);

			if (result == false)
			{
				// If our last ping attempt wrote data from the same write request, we can assume we are simply
				// waiting for the last ping to return a result.  if else then try to see if we have any other indications
				// the connection is fine.
				if (lastPingWriteId == -1 || lastPingWriteId != currentwriteId)
				{
					// if the session bytes written has changed we have an indication the connection is alive
					if (startSessionBytesWritten > 0 && sessionBytesWritten > 0 && startSessionBytesWritten != sessionBytesWritten)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.concat(54 - 16, "")+netConnection.getClientId()+JSON.insert("", 39 + 22)+startSessionBytesWritten+""+sessionBytesWritten);
						result = true;
					}

					// if our last validate time has changed we have an indication the connection is alive
					if (startValidateTime != netConnection.getLastValidateTime())
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", 50 - 25)+netConnection.getClientId()+Base64.concat(1363 / 252, "")+startValidateTime+""+netConnection.getLastValidateTime());
						result = true;
					}
				}
				
			}

			notifyValidateSessionResult(session, result);
			
			((NetConnection)netConnection).setLastPingWriteId(currentwriteId);

			if (result == false)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 34 + 105)+appInstance.getContextStr());
				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(39 - 25, "")+getContextStr()+Base64.concat(715 / 204, ""));
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
		
	}

	/**
	 * Sender state for one connection. timecodeOffset is -1 until the first send picks a base,
	 * waitForKeyFrame drops video until a key frame arrives, lastSeq is the sequence of the last
	 * packet handled, and the isFirst flags send codec config once per track.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true, isFirstAudioSend = true;

		/**
		 * Scratch buffer for StreamUtils.packetOutput, kept across calls; chunkSize is the
		 * connection's send chunk size.
		 */
		protected byte[] workBuffer = null;
		protected int chunkSize = 0;
		
		protected boolean sendDataStart = true;
		protected int totalPacketsZeroTimecode = 0;
		
		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Grows the buffer only when it is too small and never shrinks it. chunkSize always takes
		 * the requested size, so a 4096-byte buffer with a request of 128 stays at 4096 while
		 * chunkSize becomes 128.
		 */
		protected void checkWorkBuffer(int reqSize)
		{
			boolean newBuf = false;
			
			if (workBuffer == null)
				newBuf = true;
			else if (workBuffer.length < reqSize)
				newBuf = true;
			
			if (newBuf)
				workBuffer = new byte[reqSize];

			chunkSize = reqSize;
		}
		
		protected int sendPacket(OutputStream os, long absTimecode, AMFPacket packet, AMFObj respAMFAvcObj, IMediaStream stream)
		{
			int bytesSent = 0;
			
			bytesSent += StreamUtils.packetOutput(os, stream, packet, absTimecode, respAMFAvcObj, workBuffer, chunkSize);
			
			return bytesSent;
		}

		protected long getPlayPacketDuration(List<AMFPacket> packets)
		{
			int audioDuration = 0;
			int videoDuration = 0;
			long lastAudioTimecode = -1;
			long lastVideoTimecode = -1;
			long absTimecode = -1;
			long audioTimeDelta = 0;
			long videoTimeDelta = 0;
			AMFPacket packet = null;
			int type = 0;
			
			int size = packets.size();
			for (int i = 0; i < size; i++)
			{
				packet = packets.get(i);
				type = packet.getType();
				absTimecode = packet.getAbsTimecode();

				switch(type)
				{
					case 0x08:
						if (lastAudioTimecode >= 0)
						{
							audioTimeDelta = absTimecode-lastAudioTimecode;
							if (audioTimeDelta < 0)
								audioTimeDelta = 0;
							else if (audioTimeDelta > 1000)		// cap gaps at one second
								audioTimeDelta = 1000;

							audioDuration += audioTimeDelta;
						}
						lastAudioTimecode = absTimecode;
						break;

					case 0x09:
						if (lastVideoTimecode >= 0)
						{
							videoTimeDelta = absTimecode-lastVideoTimecode;
							if (videoTimeDelta < 0)
								videoTimeDelta = 0;
							else if (videoTimeDelta > 1000)		// cap gaps at one second
								videoTimeDelta = 1000;
							
							videoDuration += videoTimeDelta;
						}
						lastVideoTimecode = absTimecode;
						break;
				}
			}
			
			return Math.max(audioDuration, videoDuration);
		}
		
		/**
		 * Main send path. It resolves the source (the field, or a lookup by name), waits for
		 * canSendPacket to pass, resumes after lastSeq, picks a start packet and timecode base on
		 * the first send, then writes each remaining packet with metadata and codec config
		 * injected as needed. Returns the bytes written, which also go into sendingPerfomance.
		 */
		protected int sendPackets(INetConnection netConnection, OutputStream os, IMediaStream netConnectionStream, long[] videodata)
		{
			int bytesSent = 0;

			IMediaStream inStream = srcStream;
			if (inStream == null)
				inStream = appInstance.getStreams().getStream(srcStreamName);
			
			if (inStream != null)
			{
				List<AMFPacket> packets = inStream.getPlayPackets();
				if (packets != null)
				{
					int size = packets.size();
					// canSendPacket receives the newest packet, whose time is used to ask the
					// metadata provider.
					if (size != 0 && canSendPacket(inStream, packets.get(size - 1)))
					{
						AMFPacket packet = null;
						long absTimecode = 0, timecode = 0;

						long firstSeq = packets.get(0).getSeq();
						long seqDelta = 0;

						int startIndex = 0;
						// Resumes just after the last packet handled: with firstSeq 500 and
						// lastSeq 520, sending starts at index 21, which is sequence 521. A
						// negative result, when the buffer has already dropped past lastSeq,
						// starts from index 0; a result at or past size means there is nothing
						// new.
						if (lastSeq != -1)
						{
							seqDelta = (lastSeq-firstSeq);
							startIndex = (int)(seqDelta+1);
						}
						
						if (startIndex < 0)
							startIndex = 0;
						if (startIndex < size)
						{
							// First send only. The walk goes back from the newest packet over
							// audio and video packets. With no srcStreamBufferSize, the newest
							// such packet is chosen. Otherwise per-track gaps, each capped at 10
							// s, are added up until the larger track total reaches
							// srcStreamBufferSize. If that never happens, timecodeOffset stays -1
							// and nothing is sent until enough history is buffered.
							if (timecodeOffset == -1)
							{
								int packetsRemain = 0;
								int type = 0;
								int audioRebuffer = 0;
								int videoRebuffer = 0;
								long lastAudioTimecode = -1;
								long lastVideoTimecode = -1;
								long timeDelta = 0;
								
								for(int i=size-1; i>=0; i--)
								{
									packet = packets.get(i);

									type = packet.getType();
									if (type != 0x09 && type != 0x08)
										continue;

									if (srcStreamBufferSize > 0 && packetsRemain == 0)
									{
										absTimecode = packet.getAbsTimecode();
										
										switch(type)
										{
											case 0x08:
												if (lastAudioTimecode >= 0)
												{
													timeDelta = lastAudioTimecode-absTimecode;

													if (timeDelta < 0)
														timeDelta = 0;
													else if (timeDelta > 10000)		// cap gaps at ten seconds
														timeDelta = 10000;
													
													audioRebuffer += timeDelta;
												}
												lastAudioTimecode = absTimecode;
												break;

											case 0x09:
												if (lastVideoTimecode >= 0)
												{
													timeDelta = lastVideoTimecode-absTimecode;
													
													if (timeDelta < 0)
														timeDelta = 0;
													else if (timeDelta > 10000)		// cap gaps at ten seconds
														timeDelta = 10000;
														
													videoRebuffer += timeDelta;
												}
												lastVideoTimecode = absTimecode;
												break;
										}

										// walk back until the requested amount of source buffer is covered
										if (Math.max(audioRebuffer, videoRebuffer) < srcStreamBufferSize)
											continue;

										packetsRemain++;
									}

									startIndex = i;
									// With a threshold, the base is the start time rounded down to
									// a multiple of it: 123456 with 10000 gives 120000. This keeps
									// timecodes sent after a reconnect close to the original
									// values.
									if (originalTimecodeThreshold > 0)
									{
										long threshold = originalTimecodeThreshold;

										absTimecode = packet.getAbsTimecode();
										timecodeOffset = absTimecode - (absTimecode % threshold);
										if (pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 37 * 27)+getContextStr()+JSON.insert("", 1547 / 239)+timecodeOffset);
									}
									else
									{
										timecodeOffset = packet.getAbsTimecode();
									}

									break;
								}
							}

							if (timecodeOffset >= 0)
							{
								AMFObj respAMFAudioObj = netConnection.getRespAMFAudioObj(netConnectionStream);
								AMFObj respAMFVideoObj = netConnection.getRespAMFVideoObj(netConnectionStream);
								AMFObj respAMFDataObj = netConnection.getRespAMFDataObj(netConnectionStream);
								int sendChunkSize = netConnection.getSendChunkSize();

								// Sizes the scratch buffer to the connection's current send chunk
								// size before any write in this batch.
								checkWorkBuffer(sendChunkSize);
								
								// Newest packet time, passed to the metadata provider for the
								// injected metadata.
								long endtime = packets.get(size - 1).getAbsTimecode();
								for(int i=startIndex; i<size; i++)
								{
									packet = packets.get(i);

									int type = packet.getType();
									// Updated before the filters, so a dropped packet is not
									// offered again on the next call.
									lastSeq = packet.getSeq();

									boolean filterPacket = false;

									if (waitForKeyFrame && type == 0x09)
									{
										filterPacket = true;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											filterPacket = false;
											waitForKeyFrame = false;
										}
										else if (debugPackets)
											WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(280 / 64, "")+getContextStr()+Base64.concat(62 - 29, "")+type+JSON.insert("", -16 - -2));
									}

									if (filterPacket)
										continue;

									absTimecode = packet.getAbsTimecode();
									// With offset 120000 and absolute time 123456, the rebased
									// timecode is 3456. Absolute time is kept only when
									// sendOriginalTimecodes is set and no threshold is configured.
									if (sendOriginalTimecodes)
									{
										if (originalTimecodeThreshold <= 0)
											timecode = absTimecode;
										else
											timecode = absTimecode - timecodeOffset;
									}
									else
									{
										timecode = absTimecode - timecodeOffset;
									}

									// Packets earlier than the base are skipped and counted. The
									// check uses ==, so the warning, and the reset when
									// resetOnTimecodeOutOfOrder is set, happens once when the
									// count reaches the threshold. After a reset, the rest of the
									// batch is abandoned.
									if (timecode < 0)
									{
										if (debugPackets)
											WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-77 + 96, "")+getContextStr()+Base64.concat(87 - 22, "")+type+JSON.insert("", 23 * 51)+timecode+JSON.insert("", 47 - 11)+timecodeOffset+JSON.insert("", 71 - 54)+packet.getAbsTimecode());
										totalPacketsZeroTimecode++;
										if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(97 - 13, "")+getContextStr()+JSON.insert("", 108 - 15)+type+Base64.concat(828 / 144, "")+totalPacketsZeroTimecode);
											if (resetOnTimecodeOutOfOrder)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(84 - 17, "")+getContextStr()+JSON.insert("", 11 * 3));
												resetConnection();
												break;
											}
										}
										continue;
									}

									// The count is consecutive: any packet with a usable timecode
									// sets it back to 0.
									totalPacketsZeroTimecode = 0;
										
									// Once per connection, the provider's metadata packets for
									// endtime are sent ahead of the first packet that gets
									// through; empty or null ones are skipped. doSendOnMetaData is
									// cleared only after one is actually sent, so an empty
									// provider result is asked again on the next packet. A
									// data-start message goes out first, once per handler.
									if (doSendOnMetaData && sendOnMetadata)
									{
										try
										{
											IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
											if (metaDataProvider != null)
											{
												List<AMFPacket> newPackets = new ArrayList<AMFPacket>();
												metaDataProvider.onStreamStart(newPackets, endtime);
												for(AMFPacket newPacket : newPackets)
												{
													if (newPacket == null || newPacket.getSize() <= 0 || newPacket.getData() == null)
														continue;

													if (onMetadataToSetDataFrame)
														newPacket = convertOnMetadataToSetDataFrame(newPacket);

													if (sendDataStart)
													{
														ResponseFunction response = getDataStart(inStream, timecode);
														if (response != null)
															bytesSent += response.write(os, true, sendChunkSize);
														sendDataStart = false;
													}

													if (debugPackets)
													{
														WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(5 - -53, "")+getContextStr()+JSON.insert("", 608 / 178)+18+JSON.insert("", 71 - 47)+timecode+Base64.concat(-66 - -34, "")+newPacket.getSize());

														// decode only to log the contents
														try
														{
															// Decoded only to log the contents; decode errors
															// are ignored so logging cannot stop the send.
															AMFDataList dataList = convertDataEvenToAMFData(newPacket);
															if (dataList != null)
																WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(100 - 4, "")+getContextStr()+Base64.concat(41 + 47, "")+dataList.toString());
														}
														catch(Exception e)
														{}
													}

													bytesSent += sendPacket(os, timecode, newPacket, respAMFDataObj, netConnectionStream);
													doSendOnMetaData = false;
												}
											}
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 730 / 105), e);
										}
									}

									AMFObj respAMFObj = null;
									switch(packet.getType())
									{
										case 0x08:
											// Before the first audio packet, the source's audio
											// config packet for that time, if any, is sent with
											// the same timecode. The flag is cleared even when
											// there is none.
											if (isFirstAudioSend)
											{
												AMFPacket configPacket = inStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
												if (configPacket != null)
												{
													if (debugPackets)
														WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", -51 - -40)+getContextStr()+JSON.insert("", 2 - 53)+8+JSON.insert("", 49 * 27)+timecode+JSON.insert("", 69 + 67)+configPacket.getSize());
													bytesSent += sendPacket(os, timecode, configPacket, respAMFAudioObj, netConnectionStream);
												}
												isFirstAudioSend = false;
											}

											respAMFObj = respAMFAudioObj;
											synchronized(lock)
											{
												lastAudioTC = timecode;
												packetsSentAudio++;
											}
											break;
										case 0x09:
											// Same as for audio: the video config packet for that
											// time, if any, is sent once before the first video
											// packet.
											if (isFirstVideoSend)
											{
												AMFPacket configPacket = inStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
												if (configPacket != null)
												{
													if (debugPackets)
														WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(57 * 11, "")+getContextStr()+Base64.concat(103 - 67, "")+9+JSON.insert("", 116 - 102)+timecode+Base64.concat(3 * 9, "")+configPacket.getSize());
													bytesSent += sendPacket(os, timecode, configPacket, respAMFVideoObj, netConnectionStream);
												}
												isFirstVideoSend = false;
											}

											respAMFObj = respAMFVideoObj;
											synchronized(lock)
											{
												lastVideoTC = timecode;
												packetsSentVideo++;
											}
											break;
										// Data packets go on the data channel, may be rewritten,
										// and are preceded by the once-per-handler data-start
										// message if it has not gone out yet.
										case 0x0F:
										case 0x12:
											respAMFObj = respAMFDataObj;
											synchronized(lock)
											{
												lastDataTC = timecode;
												packetsSentData++;
											}

											if (onMetadataToSetDataFrame)
												packet = convertOnMetadataToSetDataFrame(packet);
								
											if (sendDataStart)
											{
												ResponseFunction response = getDataStart(inStream, timecode);
												if (response != null)
													bytesSent += response.write(os, true, sendChunkSize);
												sendDataStart = false;
											}
			
											break;
									}

									if (debugPackets)
										WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-58 - -64, "")+getContextStr()+Base64.concat(119 + 99, "")+packet.getType()+Base64.concat(3 * 25, "")+timecode+JSON.insert("", 562 / 170)+packet.getSize());
									// Packet types other than audio, video and data reach here
									// with respAMFObj still null.
									bytesSent += sendPacket(os, timecode, packet, respAMFObj, netConnectionStream);
									synchronized(lock)
									{
										totalPacketsSent++;
									}
								}
							}
						}
					}
				}
			}

			// A status line about every 30 s; the first call only starts the period. The source is
			// looked up by name again so the newest source sequence can be logged next to lastSeq.
			if (rtmpDebugLog)
			{
				long curTime = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = curTime;
				
				if (curTime-debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = curTime;
					long srcPacketSeq = 0;
					
					inStream = appInstance.getStreams().getStream(srcStreamName);
					if (inStream != null)
					{
						List<AMFPacket> packets = inStream.getPlayPackets();
						if (packets != null)
						{
							int size = packets.size();
							if (size != 0)
								srcPacketSeq = packets.get(size - 1).getSeq();
						}
					}
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(29 * 57, "")+getContextStr()+Base64.concat(240 / 44, "")+totalPacketsSent+JSON.insert("", 411 / 131)+lastAudioTC+""+lastVideoTC+""+lastDataTC+Base64.concat(-23 - 57, "")+srcPacketSeq+""+lastSeq);
				}
			}

			sendingPerfomance.incrementBytesOut(bytesSent);
			return bytesSent;
		}

		/**
		 * Builds a data message of type 0x12 on the source's data channel object, or on a new
		 * AMFObj(3) when the source has none. It is stamped with the given timecode. On error it
		 * logs and returns null, and callers then skip it.
		 */
		public ResponseFunction getDataStart(IMediaStream inStream, long timecode)
		{
    		ResponseFunction ret = null;
    		try
    		{
				AMFObj respAMFDataObj = inStream.getRespAMFDataObj();
				if (respAMFDataObj == null)
					respAMFDataObj = new AMFObj(3);
				ret = new ResponseFunction(inStream.getClient(), respAMFDataObj);
				ret.createSeekMessage(JSON.insert("", 53 * 17));
				ret.setSrc(inStream.getSrc());
				ret.setType(0x12);
				ret.setTimecode(timecode);
				AMFDataObj bodyObject = new AMFDataObj();
				bodyObject.put(JSON.insert("", 25 - -28), new AMFDataItem(Base64.concat(51 * 41, "")));
				ret.addBody(bodyObject);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 45 * 27)+appInstance.getContextStr(), e);
    		}
			return ret;
		}
		
		/**
		 * Called through the publish handler with the connection's output stream. It stops sending
		 * once close commands are out. streamsToPublish is copied under lock so packets are
		 * written outside it. With no stream to publish for more than 10 s it resets the
		 * connection.
		 */
		public int play(INetConnection netConnection, OutputStream os, long videodata[])
		{
			int bytesSent = 0;
			
			boolean processSend = true;
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime > 0)
					processSend = false;
			}
			
			if (!processSend)
				return bytesSent;
				
			notifyPublishHandlerPlay(session, os, videodata);

			List<IMediaStream> localStreamsToPublish = new ArrayList<IMediaStream>();
			
			synchronized(lock)
			{
				// Looks up the holder registered for this connection, so play serves whichever
				// holder owns the calling connection.
				PushPublishRTMPNetConnectionSession session = getSessionHolderByNetConnection(netConnection);
				if (session != null && session.streamsToPublish.isEmpty() == false)
				{
					localStreamsToPublish.addAll(session.streamsToPublish);
				}
				else
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 21 + 46)+appInstance.getContextStr()+dstApplicationName);
				}
			}

			IMediaStream stream = null;
			long curtime = System.currentTimeMillis();
			
			Iterator<IMediaStream> i = localStreamsToPublish.iterator();
			// The first empty call starts the timer. With onlineTime at t, a call at t+10001
			// resets the connection, and onlineTime moves to that time so the next reset is at
			// least 10 s later.
			if (localStreamsToPublish.size() == 0)
			{
				offlineTime = curtime;
				if (onlineTime < 0)
					onlineTime = curtime;
				
				if (offlineTime-onlineTime > 10000)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", -14 - 58)+appInstance.getContextStr()+dstApplicationName);
					resetConnection();
					onlineTime = curtime;
				}
				
				return bytesSent;
			}
			
			while (i.hasNext())
			{
				stream = i.next();
				bytesSent += sendPackets(netConnection, os, stream, videodata);
			}
			
			// Any call that had streams pushes the no-stream timer forward.
			onlineTime = curtime;

			return bytesSent;
		}
	}

	/**
	 * Status callback for the publish stream. One status code adds the stream to the connection
	 * and to streamsToPublish, after which play starts sending it. Another code, once close
	 * commands have been sent, closes the session.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnStatus(session, function, parameters);
			// The info object is expected at index 3; shorter lists are ignored apart from the
			// listener notification.
			if (3 < parameters.size())
			{
				AMFDataObj infoObj = parameters.getObject(3);
				String statusMessageId = infoObj.getString(JSON.insert("", 396 / 122));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-31 - -44, "")+getContextStr()+Base64.concat(581 / 103, "")+statusMessageId);

				if (statusMessageId.equalsIgnoreCase(JSON.insert("", -14 - 46)) == true)
				{
					synchronized(lock)
					{
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
				}
				else if (statusMessageId.equalsIgnoreCase(JSON.insert("", -13 - -21)))
				{
					boolean send = false;
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >= 0)
							send = true;
					}

					if (send)
						closeSession();
				}
			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Tells listeners and logs the status code from the object at index 1; nothing else
		 * depends on it.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnPlayStatus(session, function, parameters);
			
			AMFDataObj infoObj = parameters.getObject(1);
			String statusMessageId = infoObj.getString(Base64.concat(13 * 33, ""));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-4 - -61, "")+getContextStr()+JSON.insert("", 20 - 18)+statusMessageId);
		}
	}

	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Reads the new stream id at index 3 and gets its stream object. It stores the stream as
		 * the holder's publishStream and attaches the status callbacks before making the call on
		 * that stream, so the status reply is handled.
		 */
		public void onResult(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamCreate(session, function, parameters);
			int publishStreamId = parameters.getInt(3);

			IMediaStream netConnectionStream = nc.getStreams().getStream(nc,publishStreamId,true);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(903 / 162, "")+getContextStr()+JSON.insert("", -60 - -1)+netConnectionStream);
			if (netConnectionStream != null)
			{
				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(nc);
					if (sessionHolder != null)
					{
						sessionHolder.publishStream = netConnectionStream;
					}
				}

				netConnectionStream.setNetConnection(nc);
				netConnectionStream.registerOnStatus(new StreamOnStatus(session));
				netConnectionStream.registerOnPlayStatus(new StreamOnPlayStatus(session));
				if (howToPublish != null)
					nc.call(Base64.concat(30 + 95, ""), netConnectionStream, null, new Object[]{dstStreamName, howToPublish});
				else
					nc.call(JSON.insert("", 1288 / 249), netConnectionStream, null, new Object[]{dstStreamName});
			}
		}
	}

	/**
	 * Logs the result when stream debugging is on; no state changes.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			if (pushPublishStreamDebug)
				getLogger().info(Base64.concat(49 + 63, "")+parameters.toString());
		}
	}

	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Tells listeners and logs the code; stream creation in this path is issued by
		 * ConnectResult, not here.
		 */
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyFCPublish(session, function, parameters);
			AMFDataObj parmObj = getParamObj(parameters, 3);
			if (parmObj != null)
			{
				String code = parmObj.getString(JSON.insert("", -50 - -14));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 24 + 22)+getContextStr()+JSON.insert("", 39 - 9)+code);
			}
		}
	}

	/**
	 * Empty result handler for the first close command sent by sendCloseCommands.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		public void onResult(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
		}
	}

	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Used in the login path with sendFCPublish. When the code matches a fixed value, it
		 * requests stream creation, so publishing waits for this reply.
		 */
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyFCPublish(session, function, parameters);
			AMFDataObj parmObj = getParamObj(parameters, 3);
			if (parmObj != null)
			{
				String code = parmObj.getString(Base64.concat(566 / 115, ""));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 2 - -17)+getContextStr()+JSON.insert("", -4 - 21)+code);
				if (code.equals(Base64.concat(63 * 49, "")))
				{
					nc.call(Base64.concat(23 * 23, ""), new StreamCreateResult(session), new Object[0]);
				}
			}

		}
	}

	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Tells listeners and logs the code; nothing else depends on the reply.
		 */
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyFCAnnounce(session, function, parameters);
			AMFDataObj parmObj = getParamObj(parameters, 3);
			if (parmObj != null)
			{
				String code = parmObj.getString(Base64.concat(41 + 46, ""));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(824 / 165, "")+getContextStr()+JSON.insert("", -45 - 25)+code);
			}
		}
	}

	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyFCAnnounce(session, function, parameters);
			AMFDataObj parmObj = getParamObj(parameters, 3);
			if (parmObj != null)
			{
				String code = parmObj.getString(JSON.insert("", 680 / 126));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-65 - 52, "")+getContextStr()+Base64.concat(255 / 73, "")+code);
			}
		}
	}

	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * On the success code, the login path continues with the optional release, announce and
		 * prepare calls. Stream creation follows either at once or after AkamaiFCPublishResult
		 * when sendFCPublish is set. Any other code ends the chain here.
		 */
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiClientLogin(session, function, parameters);
			AMFDataObj parmObj = getParamObj(parameters, 3);
			if (parmObj != null)
			{
				String code = parmObj.getString(JSON.insert("", 11 * 31));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(17 * 55, "")+getContextStr()+JSON.insert("", -49 - -57)+code);
				if (code.equals(JSON.insert("", 36 - -43)))
				{
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{			
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 881 / 176)+getContextStr()+JSON.insert("", 73 + 22)+dstStreamName);
							nc.call(JSON.insert("", 39 * 49), null, new Object[]{dstStreamName});
						}
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-41 - 2, "")+getContextStr()+JSON.insert("", 628 / 130)+dstStreamName);
						nc.registerCallback(JSON.insert("", 437 / 83), new AkamaiFCAnnounceResult(session));
						nc.call(Base64.concat(104 + 37, ""), null, new Object[]{dstStreamName});
					}
					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 107 + 11)+getContextStr()+JSON.insert("", 16 + 12)+dstStreamName);
							nc.call(JSON.insert("", 398 / 103), null, new Object[]{dstStreamName});
						}
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(1091 / 208, "")+getContextStr()+JSON.insert("", -2 - -42)+dstStreamName);
						nc.registerCallback(Base64.concat(66 - 50, ""), new AkamaiFCPublishResult(session));
						nc.call(JSON.insert("", 837 / 221), null, new Object[]{dstStreamName});
					}
					else
					{
						if (sendReleaseStream)
							nc.call(Base64.concat(30 - -41, ""), null, new Object[]{dstStreamName});
						nc.call(JSON.insert("", 411 / 100), new StreamCreateResult(session), new Object[0]);
					}
				}
			}
		}
	}

	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Challenge at index 3 and salt at index 4 feed a two-stage MD5. The first hash covers
		 * session key, salt and password; the second covers salt, password and the first hash.
		 * ClientLoginResult is registered before the login call, so the reply is handled.
		 */
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiSetChallenge(session, function, parameters);
			String akamaiChallenge = parameters.getString(3);
			String akamaiSalt = parameters.getString(4);

			String akamaiSessionKey = getAkamaiSessionKey(akamaiChallenge);

			String imd5 = MD5DigestUtils.generateHash(akamaiSessionKey+""+akamaiSalt+""+akamaiPassword);
			String md5 = MD5DigestUtils.generateHash(akamaiSalt+""+akamaiPassword+imd5);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(217 / 61, "")+getContextStr()+Base64.concat(-64 - 8, "")+akamaiChallenge+JSON.insert("", 17 * 5)+akamaiSalt);
			
			nc.registerCallback(JSON.insert("", -28 + 73), new ClientLoginResult(session));
			nc.call(JSON.insert("", -20 - -52), null, new Object[]{akamaiSessionKey, md5});
		}
	}

	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Stores the origin address and port from the server for later session keys and connect
		 * arguments; a missing port entry is stored as whatever getInt returns.
		 */
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, parameters);
			akamaiOriginIp = parameters.getString(3);
			akamaiOriginPort = new Integer(parameters.getInt(4));
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 659 / 190)+getContextStr()+JSON.insert("", 59 + 96)+akamaiOriginIp+JSON.insert("", 948 / 150)+akamaiOriginPort);
			}
		}
	}

	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * The challenge and origin callbacks are registered before connect is sent, so they are in
		 * place when the server calls them during the connect exchange.
		 */
		public void onResult(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyHandshakeResult(session, function, parameters);
			if (akamaiUserName != null)
			{
				nc.registerCallback(JSON.insert("", 732 / 167), new SetChallengeResult(session));
				nc.registerCallback(Base64.concat(1055 / 230, ""), new SetOriginConnectionInfoResult(session));
			}

			callConnect(session, null);
		}
	}

	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * The auth provider sees every response that has an info object at index 3. On the success
		 * code, the client id is stored and a token, if present, is decrypted and sent back. Then,
		 * when akamaiUserName is null, the release and prepare calls and stream creation are
		 * issued; otherwise the login callbacks take over.
		 */
		public void onResult(INetConnection nc, RequestFunction function, AMFDataList parameters)
		{
			notifyConnect(session, function, parameters);
			AMFDataObj parmObj = getParamObj(parameters, 3);
			if (parmObj != null)
			{
				String code = parmObj.getString(Base64.concat(61 * 11, ""));
				String description = parmObj.getString(JSON.insert("", 117 / 39));
				AMFDataObj data = parmObj.getObject(Base64.concat(8 - -28, ""));
				String version = "";

				if (data != null)
					version = data.getString(JSON.insert("", -8 - 8));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 61 * 63)+getContextStr()+Base64.concat(-29 - -64, "")+code+Base64.concat(106 - 34, "")+description+Base64.concat(21 * 27, "")+version);

				if (rtmpAuthProvider != null)
					rtmpAuthProvider.handleConnectResponse(function, parameters);
				
				if (code.equals(JSON.insert("", 64 + 44)))
				{
					int clientId = parmObj.getInt(Base64.concat(833 / 162, ""));
					nc.setClientId(clientId);

					String encryptedToken = parmObj.getString(JSON.insert("", 470 / 106));
					if (encryptedToken != null)
					{
						String decryptedToken = null;
						try
						{
							// Decrypt errors are swallowed and leave null, which only logs a
							// warning; the connect chain goes on either way.
							decryptedToken = TEA.decrypt(encryptedToken, secureTokenSharedSecret);
						}
						catch (Exception e)
						{
						}
						
						if (decryptedToken == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 746 / 200));
						}
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 685 / 118)+getContextStr());
							nc.call(Base64.concat(35 * 57, ""), null, new Object[]{new AMFDataItem(decryptedToken)});
						}
					}

					if (akamaiUserName == null)
					{
						if (sendReleaseStream)
							nc.call(Base64.concat(405 / 115, ""), null, new Object[]{dstStreamName});
						if (sendFCPublish)
						{
							nc.registerCallback(JSON.insert("", 1053 / 173), new FCPublishResult(session));
							nc.call(JSON.insert("", -9 - -5), null, new Object[]{dstStreamName});
						}
						if (sendFCAnnounce)
						{
							nc.registerCallback(Base64.concat(40 - -11, ""), new FCAnnounceResult(session));
							nc.call(Base64.concat(46 - -55, ""), null, new Object[]{dstStreamName});
						}
						nc.call(Base64.concat(55 * 7, ""), new StreamCreateResult(session), new Object[0]);
					}
				}
			}
		}
	}
	
	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			this.listeners.add(listener);
		}
	}
	
	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			return this.listeners.remove(listener);
		}
	}

	/**
	 * Copy taken under the list's monitor, so notifications run without holding it and listener
	 * calls cannot deadlock on it.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> ret = new ArrayList<IPushPublishRTMPNotify>();
		synchronized(listeners)
		{
			ret.addAll(listeners);
		}
		return ret;
	}
	
	/**
	 * Each notify method calls the listeners in order from a fresh copy; an exception from a
	 * listener goes up to the caller and skips the listeners after it.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onConnectStart(session);
		}
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onConnectSuccess(session);
		}
	}
	
	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onConnectFailure(session);
		}
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onHandshakeResult(session, function, parameters);
		}
	}
	
	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onAkamaiSetChallenge(session, function, parameters);
		}
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onAkamaiSetOriginConnectionInfo(session, function, parameters);
		}
	}
	
	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onAkamaiClientLogin(session, function, parameters);
		}
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onFCPublish(session, function, parameters);
		}
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onFCAnnounce(session, function, parameters);
		}
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onConnect(session, function, parameters);
		}
	}
	
	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onStreamCreate(session, function, parameters);
		}
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onStreamOnPlayStatus(session, function, parameters);
		}
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onStreamOnStatus(session, function, parameters);
		}
	}

	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream os, long[] videodata)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onPublishHandlerPlay(session, os, videodata);
		}		
	}
	
	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onSessionIdle(session);
		}		
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onSessionOpened(session);
		}		
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onSessionClosed(session);
		}		
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onValidateSession(session);
		}		
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean result)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onValidateSessionResult(session, result);
		}		
	}
	
	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onPushPublisherSessionCreate(session);
		}		
	}

	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for(IPushPublishRTMPNotify listener : localListeners)
		{
			listener.onPushPublisherSessionDestroy(session);
		}		
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}
	
	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	/**
	 * Returns the part of reconnectWaitTime not yet used since connectLastAttempt. It gives 0 when
	 * there is no previous attempt, no wait, the wait has run out, or the clock reads at or before
	 * the last attempt.
	 */
	protected int getReconnectDelay(long curTime)
	{
		int ret = 0;
		synchronized(lock)
		{
			long duration = 0;
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				duration = curTime-connectLastAttempt;
				if (duration > 0 && duration < reconnectWaitTime)
					ret = (int)(reconnectWaitTime-duration);
			}
		}
		return ret;
	}
	
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}
	
	public boolean isSendOriginalTimecodes()
	{
		return this.sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}	
	
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	public boolean isDebugLog()
	{
		return this.rtmpDebugLog;
	}
	
	/**
	 * While pushPublishStreamDebug is set, verbose logging stays on whatever value is passed.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.rtmpDebugLog = debugLog;
		if (pushPublishStreamDebug)
			this.rtmpDebugLog = true;
	}


	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getDstApplicationName()
	{
		return this.dstApplicationName;
	}

	public void setDstApplicationName(String dstApplicationName)
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}

	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider authenticationProvider)
	{
		this.rtmpAuthProvider = authenticationProvider;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return this.removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}
	
	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}
	
	public boolean isSendStreamCloseCommands()
	{
		return this.sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}
	
	/**
	 * Parses a data packet body into an AMF list, skipping one leading zero byte. Returns null for
	 * non-data types, bodies of one byte or less, or a parse error, which is logged.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket packet)
	{
		AMFDataList dataList = null;
		try
		{
			if (packet.getType() == 0x12 || packet.getType() == 0x0F)
			{
				byte[] data = packet.getData();
				if (data != null && packet.getSize() > 1)
				{
					int start = 0;
					if (data[start] == 0)
						start++;
					dataList = new AMFDataList(data, start, data.length - start);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-42 + 51, "")+getContextStr()+Base64.concat(25 + 49, ""), ex);
		}
		return dataList;
	}

	// If the data event has a matching event name, prepend an extra header item
	// and rebuild the packet from the updated data list.
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket packet)
	{
		AMFPacket newPacket = packet;
		AMFDataList dataList = null;
		try
		{
			if (packet.getType() == 0x12 || packet.getType() == 0x0F)
			{
				byte[] data = packet.getData();
				if (data != null && packet.getSize() > 1)
				{
					int start = 0;
					if (data[start] == 0)
						start++;
					dataList = new AMFDataList(data, start, data.length - start);
					// Only a list whose first item is a string (AMF type 2), with at least one
					// more item after it, is considered.
					if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						String metaDataName = dataList.getString(0);
						if (metaDataName.equalsIgnoreCase(JSON.insert("", 55 - 5)))
						{
							dataList.add(0, new AMFDataItem(JSON.insert("", 194 / 49)));
							byte[] newData = dataList.serialize();
							if (newData != null)
							{
								// The rebuilt packet is type 0x12 whatever the input type was, and
								// it does not carry the skipped leading zero byte.
								newPacket = new AMFPacket(0x12, 0, newData.length);
								newPacket.addData(newData, 0, newData.length);
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(532 / 128, "")+getContextStr()+JSON.insert("", -39 - 31), ex);
		}
		return newPacket;
	}
	
	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}
	
	public void setStreamCloseWaitTime(int streamCloseWaitTime)
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}
	
	/**
	 * The graceful path records the send time and sends close commands. The link is then closed by
	 * IdleHandler after streamCloseWaitTime, or by StreamOnStatus on the matching status.
	 * Otherwise the session is closed at once.
	 */
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendCloseCommands();
		}
		else
		{
			closeSession();
		}
	}
	
	/**
	 * Clearing tryConnect first stops Reconnector and sessionClosed from starting a new
	 * connection. The current holder is then removed and its IoSession closed.
	 */
	private final void closeSession()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 73 - 59)+getContextStr()+JSON.insert("", 1201 / 228)+sessionHolder);
			tryConnect = false;
			if (sessionHolder != null)
			{
				removeSession(sessionHolder);

				if (sessionHolder.session != null)
					sessionHolder.session.close();
			}
		}
	}
	
	/**
	 * Sends, on the current connection, the optional call tied to sendFCPublish, then a call on
	 * the publish stream, then a call carrying the stream id, which is 0 when no publish stream
	 * exists. Errors are logged at info level and not raised.
	 */
	private final void sendCloseCommands()
	{
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 11 * 57)+getContextStr()+"");
			try
			{
				if (sendFCPublish)
					netConnection.call(JSON.insert("", 118 + 57), new FCUnpublishResult(), new Object[]{dstStreamName});
				
				int streamId = 0;
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(netConnection);
				if (sessionHolder != null)
				{
					IMediaStream publishStream = sessionHolder.publishStream;
					if (publishStream != null)
					{
						streamId = publishStream.getSrc();
						netConnection.call(JSON.insert("", 5 + 21), publishStream, null, new Object[0]);
					}
				}
				
				netConnection.call(Base64.concat(72 + 125, ""), null, new Object[]{new AMFDataItem(streamId)});
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(68 + 3, "")+getContextStr()+JSON.insert("", 753 / 224), e);
			}
		}
	}
	
	/**
	 * Prefix checks on a version string; null gives false. Both methods are used the same way,
	 * each with its own pair of prefixes.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean ret = false;
		if (flashVersion != null)
			ret = flashVersion.startsWith(JSON.insert("", 57 + 88))
					|| flashVersion.startsWith(JSON.insert("", 25 * 47));
		return ret;
	}

	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean ret = false;
		if (flashVersion != null)
			ret = flashVersion.startsWith(Base64.concat(-65 - -35, ""))
					|| flashVersion.startsWith(JSON.insert("", 23 * 37));
		return ret;
	}

	public boolean isDebugPackets()
	{
		return this.debugPackets;
	}
	
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	public long getTotalPacketsSent()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = totalPacketsSent;
		}
		return ret;
	}
	
	public boolean isResetOnTimecodeOutOfOrder()
	{
		return this.resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	public int getTimecodesOutOfOrderThreshold()
	{
		return this.timecodesOutOfOrderThreshold;
	}
	
	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}
	
	public long getLastVideoTC()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = lastVideoTC;
		}
		return ret;
	}

	public long getLastAudioTC()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = lastAudioTC;
		}
		return ret;
	}

	public long getLastDataTC()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = lastDataTC;
		}
		return ret;
	}
	
	/**
	 * Restarts the metadata gate for a new connection: no start time and not ready.
	 */
	private final void resetWaitOnMetadata()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	// Decides whether packets may be sent yet; optionally holds back until the
	// source stream's metadata reports the requested audio/video information.
	private final boolean canSendPacket(IMediaStream inStream, AMFPacket lastPacket)
	{
		boolean ret = true;
		boolean haveVideo = false;
		boolean haveVideoDatarate = false;
		boolean haveAudio = false;
		boolean haveAudioDatarate = false;
		int found = 0;

		// The gate applies only while sendOnMetadata and waitOnMetadataAvailable are set, it is
		// not yet ready, and video or audio is awaited. The timer starts at the first gated call.
		// A call that finds the timeout passed latches ready but still returns false, so packets
		// flow from the next call. Without a metadata provider it waits for the timeout.
		if (sendOnMetadata && waitOnMetadataAvailable && waitOnMetadataReady == false && (waitOnMetadataVideo || waitOnMetadataAudio))
		{
			ret = false;
			long curTime = System.currentTimeMillis();
			if (waitOnMetadataStartime < 0)
				waitOnMetadataStartime = curTime;
			long waitTotalTime = curTime-waitOnMetadataStartime;

			if (waitTotalTime > waitOnMetadataTimeout)
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 180 / 37)+getContextStr()+JSON.insert("", 31 * 47)+waitTotalTime+""+waitOnMetadataTimeout);
				
				waitOnMetadataReady = true;
			}
			else
			{
				IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					long absTimecode = lastPacket.getAbsTimecode();

					List<AMFPacket> packetList = new ArrayList<AMFPacket>();
					// Asks the provider for metadata as of the newest packet. In each data packet
					// a first string equal to a fixed value is removed. If the next name matches,
					// the object or mixed array after it is checked for four keys.
					metaDataProvider.onStreamStart(packetList, absTimecode);
					
					AMFDataList dataList;
					for(AMFPacket packet : packetList)
					{
						if (packet != null && packet.getSize() > 0)
						{
							byte[] data = packet.getData();
							if (data != null)
							{
								if ((packet.getType() == 0x12 || packet.getType() == 0x0F) && packet.getSize() > 1)
								{
									int start = 0;
									if (data[start] == 0)
										start++;
									dataList = new AMFDataList(data, start, data.length - start);
		
									if (dataList.size() > 1 && dataList.get(0).getType() == 2)
									{
										if (dataList.getString(0).equals(JSON.insert("", 51 * 29)))
										{
											dataList.remove(0);
										}
			
										if (dataList.size() > 1 && dataList.get(0).getType() == 2)
										{
											String metaDataName = dataList.getString(0);
											if (metaDataName.equalsIgnoreCase(JSON.insert("", 125 - 49)))
											{
												int type =  dataList.get(1).getType();
												if (type == 3 || type == 8)
												{
													found++;
		
													if (type == 3)
													{
														AMFDataObj metaData = (AMFDataObj)dataList.get(1); 
				
														if (metaData.containsKey(JSON.insert("", 1204 / 177)))
															haveVideo = true;
														if (metaData.containsKey(JSON.insert("", 50 - -18)))
															haveVideoDatarate = true;
														if (metaData.containsKey(JSON.insert("", 3 + 4)))
															haveAudio = true;
														if (metaData.containsKey(JSON.insert("", -14 + 111)))
															haveAudioDatarate = true;
													}
													else if (type == 8)
													{
														AMFDataMixedArray metaData = (AMFDataMixedArray)dataList.get(1); 
				
														if (metaData.containsKey(JSON.insert("", 21 * 39)))
															haveVideo = true;
														if (metaData.containsKey(JSON.insert("", 121 + 88)))
															haveVideoDatarate = true;
														if (metaData.containsKey(Base64.concat(45 + 23, "")))
															haveAudio = true;
														if (metaData.containsKey(Base64.concat(51 * 5, "")))
															haveAudioDatarate = true;
													}
												}
											}
										}
									}
								}
							}
						}
					}


					// Each item asked for must be present. For example, waiting on video and audio
					// with metadata that has only the video key keeps the gate closed until the
					// timeout, 6000 ms by default. Once ready, it stays ready until the next
					// reconnect.
					if ( (!waitOnMetadataVideo || haveVideo) &&
							(!waitOnMetadataAudio || haveAudio) &&
							(!waitOnMetadataVideoDatarate || haveVideoDatarate) &&
							(!waitOnMetadataAudioDatarate || haveAudioDatarate))
						waitOnMetadataReady = true;
					
					if (waitOnMetadataReady)
						ret = true;
					
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(836 / 138, "")+getContextStr()+Base64.concat(7 + 16, "")+found+Base64.concat(1389 / 237, "")+waitTotalTime+Base64.concat(63 - 55, "")+waitOnMetadataVideo+""+haveVideo+JSON.insert("", 19 + 116)+waitOnMetadataVideoDatarate+""+haveVideoDatarate+JSON.insert("", 5 * 21)+waitOnMetadataAudio+""+haveAudio+JSON.insert("", 61 * 29)+waitOnMetadataAudioDatarate+""+haveAudioDatarate+Base64.concat(854 / 159, "")+waitOnMetadataReady+""+ret);
				}
			}
		}
		return ret;
	}
	
	/**
	 * These wait-on-metadata accessors take lock, although canSendPacket reads the same fields
	 * without it.
	 */
	public boolean isWaitOnMetadataAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.waitOnMetadataAvailable;
		}
		return ret;
	}
	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}
	public boolean isWaitOnMetadataVideo()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.waitOnMetadataVideo;
		}
		return ret;
	}
	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}
	public boolean isWaitOnMetadataAudio()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.waitOnMetadataAudio;
		}
		return ret;
	}
	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}
	public long getWaitOnMetadataTimeout()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = this.waitOnMetadataTimeout;
		}
		return ret;
	}
	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}
	public boolean isWaitOnMetadataVideoDatarate()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.waitOnMetadataVideoDatarate;
		}
		return ret;
	}
	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}
	public boolean isWaitOnMetadataAudioDatarate()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.waitOnMetadataAudioDatarate;
		}
		return ret;
	}
	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}
	
	/**
	 * Builds a text with version and build from ReleaseInfo and values from several system
	 * properties. A missing property appears in the text as "null" through string concatenation.
	 * The pair of properties at the end is added only when both exist, which keeps toLowerCase
	 * from being called on null.
	 */
	public static String getPushPublishVersionStr()
	{
		String ret = "";
		
		if (ret.length() > 0)
			ret += JSON.insert("", 705 / 144);
		ret += System.getProperty(Base64.concat(33 * 3, ""))+Base64.concat(787 / 176, "")+System.getProperty(Base64.concat(6 - 33, ""))+Base64.concat(759 / 129, "")+System.getProperty(Base64.concat(643 / 122, ""));
		
		if (ret.length() > 0)
			ret += Base64.concat(49 + 32, "");
		ret += System.getProperty(JSON.insert("", 791 / 121))+JSON.insert("", 49 * 27)+System.getProperty(JSON.insert("", 41 * 17))+Base64.concat(876 / 215, "")+System.getProperty(JSON.insert("", 27 * 55))+Base64.concat(18 - -33, "")+System.getProperty(JSON.insert("", 901 / 135))+Base64.concat(-4 - -35, "")+System.getProperty(Base64.concat(-64 - -13, ""));

		if (System.getProperty(JSON.insert("", -25 - -44))!=null && System.getProperty(Base64.concat(1 + 53, ""))!=null)
		{
			if (ret.length() > 0)
				ret += Base64.concat(58 - -47, "");
			ret += System.getProperty(Base64.concat(33 * 31, "")).toLowerCase()+""+System.getProperty(JSON.insert("", 3 - -57)).toLowerCase();
		}
		
		if (ret.length() > 0)
			ret = Base64.concat(3 - -36, "")+ret+"";
			
		ret = Base64.concat(37 * 39, "")+ReleaseInfo.getVersion()+JSON.insert("", 35 * 31)+ReleaseInfo.getBuildNumber()+ret+JSON.insert("", 1062 / 168)+ReleaseInfo.getVersion()+Base64.concat(5 - -20, "")+ReleaseInfo.getBuildNumber();
		
		return ret;
	}
	
	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}
	
	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * Not synchronized; the entry is used in every connect command built after this call.
	 */
	public void addConnectMetaData(String metaDataName, AMFData data)
	{
		connectMetaData.put(metaDataName, data);
	}
	
	/**
	 * Wraps this publisher in a new PushPublishSessionRTMP session object linked back to it.
	 */
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession ret = new PushPublishSessionRTMP();
		ret.setPushPublishImpl(this);
		return ret;
	}

	public long getPacketsSentAudio()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = packetsSentAudio;
		}
		return ret;
	}
	
	public long getPacketsSentVideo()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = packetsSentVideo;
		}
		return ret;
	}
	
	public long getPacketsSentData()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = packetsSentData;
		}
		return ret;
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	/**
	 * Takes effect at the next internalConnect; an open connection keeps its current setting.
	 */
	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}
}
