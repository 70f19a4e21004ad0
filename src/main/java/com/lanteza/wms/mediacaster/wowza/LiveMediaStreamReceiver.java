/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it as a local
 * clientless stream that the media caster framework can serve. init creates and opens the local
 * stream, then connect resolves the stream name to a list of candidate URLs and hands off to a
 * Reconnector task that tries each URL in turn on the virtual host thread pool. Once a session
 * exists, the inner callback classes run in a fixed chain: HandshakeResult sends the connect
 * request, ConnectResult checks the reply and asks for a stream, StreamCreateResult subscribes to
 * the remote stream, and StreamOnStatus relays publish and unpublish events to the local stream
 * map. The watchdog and the idle ping detect stalled data or a dead connection and call
 * resetConnection, which closes the session and restarts the Reconnector. The URL list, its index
 * and the connection are guarded by the inherited lock; the reconnector and watchdog flags are
 * guarded by lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	public static final String CLASSNAME = "";
	/**
	 * Defaults for settings that applyContext can replace with values from application or media
	 * caster properties, or from a JSON alias.
	 */
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;

	/**
	 * True while this receiver should keep reconnecting. connect sets it when a URL list decodes
	 * and disconnect clears it; sessionClosed and resetConnection restart the Reconnector only
	 * while it holds.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index at which the next Reconnector run begins. Reconnector.run reduces it modulo the
	 * list length before use.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. startReconnector submits a task only while this is false, and
	 * every exit path of Reconnector.run clears it again.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set by doWatchdog for the duration of its check. While it is set, the Reconnector loop skips
	 * its attempt and goes back to sleeping, so the two never act on the connection at the same
	 * time.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Candidate endpoints decoded from the resolved alias, tried round-robin. Null means there is
	 * nothing to connect to, and every reader then stops or returns early.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	/**
	 * Installed on each new NetConnection in Reconnector.run before any connect happens.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Offset read from the publish status object in StreamOnStatus; resetStream sets it back to
	 * zero.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after notifyPlayPublish has been sent for the current remote publish. It makes the
	 * matching notifyPlayUnpublish go out at most once per publish.
	 */
	protected boolean notifyUnpublish = false;
	/**
	 * When non-null, it is sent to the server as a call argument right after a successful connect
	 * reply.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;
	/**
	 * Label used in log messages. Reconnector.run rebuilds it from the application, instance and
	 * stream name of the current URL.
	 */
	protected String contextStr = JSON.insert("", 15 - -24);
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	/**
	 * Key used to decrypt a secure token in the connect reply. When it is null, a token is only
	 * warned about and nothing is sent back.
	 */
	protected String originSharedSecret = null;

	public LiveMediaStreamReceiver()
	{
		super();
		this.mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", -51 - 34));
	}

	/**
	 * Sets up one receiver. It merges settings from application and media caster properties,
	 * creates a clientless stream at the next free index, and opens that stream for live input
	 * without play or record. It then notifies publish listeners and starts connecting to the
	 * source.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);

		LiveMediaStreamContext mediaCasterContext = new LiveMediaStreamContext();
		mediaCasterContext.loadAppSettings(appInstance.getProperties());
		mediaCasterContext.loadSettings(getProperties());
		this.applyContext(mediaCasterContext);

		MediaStreamMap streams = appInstance.getStreams();
		int nextIndex = streams.getNextStreamIndex();
		boolean isRecord = false;
		IMediaStream stream = streams.getStreamClientless(nextIndex, mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger((Class) null).info((String) null, stream, Base64.concat(9 * 11, ""), "", 200, null);
		// The existing append flag is read before the setters run and written back unchanged;
		// recording is always forced off for this stream.
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Binds the packetizer and repeater from the stream item. doWatchdogInternal later picks
		// its data check based on whether a repeater is set.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		this.setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", 769 / 187) + streamName + Base64.concat(-64 - -45, "") + stream.getName());

		String streamName2 = streamName.toLowerCase();

		// The prefixes are compared against the lower-cased name, so the warning fires regardless
		// of case.
		if (streamName2.startsWith(Base64.concat(5 * 51, "")) || streamName2.startsWith(JSON.insert("", 113 - 44)) || streamName2.startsWith(JSON.insert("", -48 - -33)) || streamName2.startsWith(Base64.concat(596 / 152, "")))
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", -32 - -28) + streamName + JSON.insert("", 42 + 87));

		// Publish listeners are notified before any connection attempt starts.
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// Only the name part of the parsed caster id is used for alias resolution.
		String mediaCasterIdStr = mediaCasterDef.idStringToName(streamName);
		String mediaCasterIdName = MediaCasterItem.parseIdString(mediaCasterIdStr).getName();
		this.connect(mediaCasterIdName);
	}

	/**
	 * Passes each current value to the setting's get as its fallback. A null context leaves every
	 * setting as it is.
	 */
	private final void applyContext(LiveMediaStreamContext ctx)
	{
		if (ctx == null)
			return;

		this.setStreamTimeout(ctx.streamTimeout.get(this.getStreamTimeout()));
		this.setReconnectWaitTime(ctx.reconectWaitTime.get(this.getReconnectWaitTime()));
		this.setStreamType = ctx.setStreamType.get(this.setStreamType);
		this.callFCSubscribe = ctx.callFCSubscribe.get(this.callFCSubscribe);
		this.removeDefaultAppInstance = ctx.removeDefaultAppInstance.get(this.removeDefaultAppInstance);
		this.resetOnStreamNotFound = ctx.resetOnStreamNotFound.get(this.resetOnStreamNotFound);

		this.originSharedSecret = ctx.secureTokenOriginSharedSecret.get(this.originSharedSecret);
	}

	/**
	 * Makes the next Reconnector run start at the URL after the current one, wrapping around. For
	 * example, with 3 URLs and the current index at 2, the next run starts at 0.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized (this.lock)
		{
			this.tryConnectStart = (liveMediaStreamURLIndex + 1) % this.liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves the alias for the stream name. When the result is JSON, it extracts the URI from it
	 * and applies the JSON's settings. The URI is then decoded into the URL list. On success it
	 * resets the start index, starts the Reconnector and returns true; otherwise it clears
	 * tryConnect and returns false.
	 */
	public boolean connect(String streamName)
	{
		boolean result = false;

		String liveStreamURLStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, this);
		if (liveStreamURLStr != null && liveStreamURLStr.trim().startsWith(""))
		{
			try
			{
				String json = liveStreamURLStr;
				JSON client = new JSON(json);
				liveStreamURLStr = LiveMediaStreamContext.getURI(client);

				// JSON with no URI is logged and leaves liveStreamURLStr null, and its settings
				// are not applied.
				if (liveStreamURLStr == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.concat(101 - 45, ""), Base64.concat(-44 - 16, ""), this.contextStr, json));
				else
				{
					LiveMediaStreamContext ctx = new LiveMediaStreamContext();
					ctx.loadSettings(client);
					this.applyContext(ctx);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.concat(1187 / 176, ""), JSON.insert("", 37 - 28), this.contextStr, e.toString()), e);
				// A parse failure also nulls the string, so the decoding below starts from null.
				liveStreamURLStr = null;
			}
		}

		synchronized (this.lock)
		{
			// The current index is not reset here; Reconnector.run derives it again from
			// tryConnectStart.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveStreamURLStr);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-40 - -54, "") + this.liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.concat(883 / 148, "") + this.liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				this.tryConnect = true;
				// The first attempt always uses the first decoded URL.
				this.tryConnectStart = 0;
				result = true;
				this.startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 17 * 19) + liveStreamURLStr);
				this.tryConnect = false;
			}
		}

		return result;
	}

	/**
	 * Repeats the alias resolution done in connect, but based on mediaCasterId. It only refreshes
	 * the URL list: it applies no JSON settings, leaves tryConnect alone and starts no
	 * Reconnector.
	 */
	public void resolveURL()
	{
		String mediaCasterIdStr = mediaCasterDef.idStringToName(mediaCasterId);
		String mediaCasterIdName = MediaCasterItem.parseIdString(mediaCasterIdStr).getName();

		String liveStreamURLStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(mediaCasterIdName, this);
		if (liveStreamURLStr != null && liveStreamURLStr.trim().startsWith(""))
		{
			try
			{
				JSON client = new JSON(liveStreamURLStr);
				String json = liveStreamURLStr;
				liveStreamURLStr = LiveMediaStreamContext.getURI(client);

				if (liveStreamURLStr == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.concat(-64 - 33, ""), Base64.concat(28 + 117, ""), this.contextStr, json));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.insert("", 42 - -19), Base64.concat(26 + 41, ""), this.contextStr, e.toString()), e);
				liveStreamURLStr = null;
			}
		}

		synchronized (this.lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(liveStreamURLStr);
		}
	}

	/**
	 * Checks and sets isReconnectorRunning under lockReconnector, then submits the task outside
	 * that lock. Callers that find a run already marked return without queuing another.
	 */
	private final void startReconnector()
	{
		boolean callReconnector = false;

		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				callReconnector = true;
			}
		}

		if (callReconnector)
		{
			this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Loop that tries the URLs one after another until a session opens, the list is cleared,
	 * tryConnect drops, or the stream item becomes invalid.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			super();
			this.receiver = receiver;
		}

		@Override
		public void run()
		{
			try
			{
				// Closes and reopens the local stream and clears the watchdog's sequence and gap
				// markers before reconnecting.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				// Every run builds a fresh NetConnection and wires the handshake callback and
				// target stream into it before connecting.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized (lock)
				{
					// Starts from tryConnectStart taken modulo the list length, so an index stored
					// by a caller cannot go past the end.
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String url = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String url2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String url3 = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = url + "" + url2 + "" + url3;
					}
				}

				while (true)
				{
					long now = System.currentTimeMillis();
					// Waits at least 100 ms between attempts; for example, a computed delay of 0
					// still sleeps 100 ms.
					int reconnectDelay = Math.max(getReconnectDelay(now), 100);

					WMSLoggerFactory.getLogger((Class) null).debug(JSON.insert("", 761 / 244) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					synchronized (lockReconnector)
					{
						// While the watchdog runs, the attempt is skipped and the loop sleeps
						// again instead of exiting.
						if (isReconnectorWatchdog)
							continue;
					}

					// An invalid stream item ends the loop at the check below.
					boolean restartRequired = getMediaCasterStreamItem().isValid();

					long tryConnectStartTime = System.currentTimeMillis();
					setConnectLastAttempt(tryConnectStartTime);

					// The stream timeout is reset before each attempt, so the time spent
					// connecting does not count as missing data.
					resetStreamTimeout();

					synchronized (lock)
					{
						if (liveMediaStreamURL == null || !tryConnect || !restartRequired)
						{
							// exit thread
							synchronized (lockReconnector)
							{
								// The flag is cleared before leaving the loop, so a later
								// startReconnector call can submit a new task.
								isReconnectorRunning = false;
							}

							break;
						}
						else
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);

							// Held under lock, so the URL list and index cannot change during the
							// connect. A null session means the attempt failed.
							IoSession ioSession = connectSession();

							if (ioSession != null)
							{
								// Records the attempt's start time as the last success and
								// registers the session before announcing success.
								setConnectLastSuccess(tryConnectStartTime);
								addSession(ioSession);

								// exit thread
								synchronized (lockReconnector)
								{
									isReconnectorRunning = false;
								}

								((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);

								break;
							}
							else
								((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
						}

						// try next url in list
						liveMediaStreamURLIndex++;
						// Moves on to the next URL round-robin, for example from index 2 of 3 to
						// index 0, and then sleeps again before retrying.
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String url = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String url2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String url3 = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = url + "" + url2 + "" + url3;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception ends this run. Clearing the flag lets sessionClosed,
				// resetConnection or connect start another run later.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.concat(62 - 30, ""), JSON.insert("", 45 + 2), getContextStr(), e.toString()), e);
				synchronized (lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

	/**
	 * Connects the current NetConnection to the host, port and SSL mode of the current URL, using
	 * the caster's connection timeout. It returns the resulting session, or null if the list is
	 * null or the connect throws.
	 */
	private final IoSession connectSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.concat(-42 - -46, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		IoSession ioSession = null;

		int connectTimeOut = getMediaCasterDef().getConnectionTimeout();

		String host = null;
		int port = -1;

		try
		{
			synchronized (this.lock)
			{
				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean isSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				this.netConnection.setSSL(isSSL);
				// A new HandshakeResult is passed for this connect; its onResult sends the connect
				// request once the handshake completes.
				this.netConnection.connect(host, port, isSSL, null, connectTimeOut, new HandshakeResult(this));
				ioSession = this.netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(54 - 9, "") + this.contextStr + "" + host + "" + port + JSON.insert("", 33 * 15),
					e);
		}

		return ioSession;
	}

	/**
	 * Closes the current session and prepares a reconnect that starts at the given URL index. The
	 * parameter shadows the field of the same name: the log reports the field, which is the URL in
	 * use, while the parameter is only stored as the next start index.
	 */
	public void resetConnection(int liveMediaStreamURLIndex)
	{
		synchronized (this.lock)
		{
			this.tryConnectStart = liveMediaStreamURLIndex;
			this.setStreamRunning(false);

			IoSession ioSession = this.getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(64 - 21, "") + this.liveMediaStreamURL[this.liveMediaStreamURLIndex].isSSL() + Base64.concat(76 - 28, "") + this.liveMediaStreamURL[this.liveMediaStreamURLIndex].toLogString());

			if (ioSession != null)
			{
				this.removeSession(ioSession);
				ioSession.close();
			}

			// Timecodes are reset and a pending unpublish is sent before reconnecting, so
			// listeners see the old publish end exactly once.
			this.resetStreamTimecodes();

			IApplicationInstance appInstance = getAppInstance();

			MediaStreamMap streams = appInstance.getStreams();
			if (this.notifyUnpublish)
			{
				streams.notifyPlayUnpublish(this.getStream());
				this.notifyUnpublish = false;
			}

			// Nothing is restarted after disconnect has cleared tryConnect; a run already marked
			// running is not doubled.
			if (this.tryConnect)
				this.startReconnector();
		}
	}

	/**
	 * The SSL check only logs; the reconnect always starts again at the first URL.
	 */
	@Override
	public void forceReset()
	{
		this.checkSslConnectionFailure();
		this.resetConnection(0);
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can reset their timecodes; for any
	 * other stream a warning is logged and nothing changes.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.concat(956 / 184, "") + this.contextStr + "");
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(
						Base64.concat(39 * 63, ""));
		}
	}

	/**
	 * Brings the local stream back to a fresh state before a new connection. It clears the offset,
	 * the unpublish flag and the watchdog markers, then closes the stream and reopens it for input
	 * while holding the stream's monitor.
	 */
	public void resetStream()
	{
		IMediaStream stream = this.getStream();

		this.streamTimecodeOffset = 0;
		this.notifyUnpublish = false;
		// -1 in both fields tells doWatchdogInternal that no data gap has started and no sequence
		// has been seen yet.
		this.streamMissingTime = -1;
		this.streamLastSeq = -1;
		
		synchronized (this.lock)
		{
			this.setStreamRunning(false);
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				stream.close();
				// need to reset ready state to open to accept new data
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", -55 - 50) + contextStr + JSON.insert("", 73 + 105) + stream.getName());
			}
		}
	}

	/**
	 * Tears the receiver down for good. It clears the URL list and tryConnect so no reconnect
	 * follows, closes the session, then closes and unpublishes the local stream, removes it from
	 * the stream map and drops the reference.
	 */
	public void disconnect()
	{
		synchronized (this.lock)
		{
			IoSession ioSession = this.getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-64 - -50, "") + contextStr + Base64.concat(387 / 84, "") + ioSession);

			this.liveMediaStreamURL = null;
			this.tryConnect = false;
			this.setStreamRunning(false);

			if (ioSession != null)
			{
				this.removeSession(ioSession);
				ioSession.close();
			}

			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				// The stream's map index is read first so that its entry can be removed once the
				// stream has been closed.
				int streamIndex = getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					// A failure while closing is logged, and the stream is still removed from the
					// map afterwards.
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.concat(63 * 41, ""), Base64.concat(46 - 14, ""), contextStr, e.toString()), e);
				}

				streams.removeStream(streamIndex);
				this.setStream(null);
			}
		}
	}

	@Override
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	@Override
	public void sessionOpened(IoSession ioSession)
	{
		// Only logs; the session is registered by the Reconnector, not here.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 58 - 45) + contextStr + "");
	}

	@Override
	public void sessionClosed(IoSession ioSession)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(227 / 68, "") + contextStr + "");

		synchronized (this.lock)
		{
			// determine if this is main netConnection session
			boolean isMainSession = isCurrentSession(ioSession);

			// remove session
			this.removeSession(ioSession);

			WMSLoggerFactory.getLogger(CLASS).info(
					JSON.insert("", 598 / 195) + contextStr + JSON.insert("", 1276 / 187) + isMainSession + JSON.insert("", 730 / 129) + this.tryConnect);

			// A close of an older session only removes it; reconnecting starts only when the
			// current session closes while tryConnect holds.
			if (isMainSession)
			{
				if (this.tryConnect)
					this.startReconnector();
			}
		}
	}

	/**
	 * closeIdle is ignored; shutdown always performs a full disconnect.
	 */
	@Override
	public void shutdown(boolean closeIdle)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(33 + 8, "") + contextStr + "");
		this.disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	@Override
	public NetConnection getNetConnection()
	{
		// Read under lock so that callers see the connection the last Reconnector run installed.
		NetConnection netConnection = null;
		synchronized (this.lock)
		{
			netConnection = this.netConnection;
		}
		return netConnection;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		// Read under lockReconnector to match the writes in startReconnector and Reconnector.run.
		boolean isReconnectorRunning = false;
		synchronized (lockReconnector)
		{
			isReconnectorRunning = this.isReconnectorRunning;
		}
		return isReconnectorRunning;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when no NetConnection has been created yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}

	/**
	 * Returns at once while a Reconnector run is marked. Otherwise it raises the watchdog flag so
	 * Reconnector attempts are skipped, runs the check and clears the flag again even after an
	 * exception. doWatchdogInternal returns false on every path, so this returns false too.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean doRestart = false;

		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return doRestart;
				
			this.isReconnectorWatchdog = true;
		}

		try
		{
			doRestart = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.insert("", -7 - -60), Base64.concat(-11 - 26, ""), contextStr, e.toString()), e);
		}

		synchronized (lockReconnector)
		{
			this.isReconnectorWatchdog = false;
		}

		return doRestart;
	}

	/**
	 * Adds this connection's IO counts to the application totals and then decides whether data is
	 * still arriving. It sets a reason code for the outcome: 1 when no timeout is configured, 3
	 * with no URL list, 2 with no session, 4 with no stream, 100 when data flows and 101 when data
	 * is missing. A gap longer than streamTimeout resets the connection toward the next URL.
	 */
	public boolean doWatchdogInternal()
	{
		// add io counts for this mediacaster to overall io performance data
		try
		{
			synchronized (this.lock)
			{
				IMediaStream stream = this.getStream();
				if (stream != null && this.netConnection != null)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						this.netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.concat(1263 / 203, ""), Base64.concat(632 / 160, ""), contextStr, e.toString()), e);
		}

		// A caster that fails validation is left without a reason or time update.
		if (!this.validateMediaCaster())
			return false;

		long now = System.currentTimeMillis();

		boolean triggerRestart = false;
		// reason code reported through setStreamTimeoutReason
		int timeoutReason;

		if (streamTimeout <= 0)
			timeoutReason = 1;
		else
		{
			synchronized (this.lock)
			{
				if (liveMediaStreamURL == null)
					timeoutReason = 3;
				else if (this.getLastSession() == null)
					timeoutReason = 2;
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
						timeoutReason = 4;
					else
					{
						boolean isMissingData = false;
						timeoutReason = 100;

						// With a repeater, progress is measured by the packetizer's last sequence
						// number; without one, by the sequence number of the newest play packet. A
						// sequence equal to the previous check counts as missing data.
						if (stream.getLiveStreamRepeater() != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = null;

							String repeaterType = stream.getLiveStreamPacketizer();
							if (repeaterType != null)
							{
								String liveStreamName = stream.getName();

								if (liveStreamName != null)
								{
									String streamName = MediaCasterItem.parseIdString(liveStreamName).getName();

									// Names that contain the marker are decoded back to the stream
									// name before the packetizer lookup; if decoding yields null,
									// the parsed name is kept.
									if (streamName.indexOf(JSON.insert("", 755 / 148)) >= 0)
									{
										String deCodeStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
										if (deCodeStreamName != null)
											streamName = deCodeStreamName;
									}

									liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, repeaterType, false);
									// A missing packetizer counts as missing data.
									if (liveStreamPacketizer == null)
										isMissingData = true;
									else
									{
										long seq = liveStreamPacketizer.getRepeaterLastSeqence();
										if (seq != streamLastSeq)
											streamLastSeq = seq;
										else
											isMissingData = true;
									}
								}
							}
						}
						else
						{
							List<AMFPacket> streamPackets = stream.getPlayPackets();

							if (streamPackets.size() == 0)
								isMissingData = true;
							else
							{
								long seq = streamPackets.get(streamPackets.size() - 1).getSeq();

								if (seq != streamLastSeq)
									streamLastSeq = seq;
								else
									isMissingData = true;
							}
						}

						if (isMissingData)
						{
							timeoutReason = 101;
							// The first missing check only records when the gap began. For
							// example, with streamTimeout 12000 and a gap starting at t=0, a check
							// at 6000 waits, while one at 13000 triggers a restart.
							if (this.streamMissingTime == -1)
								this.streamMissingTime = now;
							else
							{
								if (now - this.streamMissingTime > streamTimeout)
									triggerRestart = true;
							}
						}
						else
						{
							// Any fresh data ends the gap, so the timeout measures only
							// uninterrupted silence.
							this.streamMissingTime = -1;
						}

						if (triggerRestart)
						{
							this.setStreamRunning(false);

							this.resetStreamTimeout();

							// The reset happens only when resetMediaCaster agrees; then the next
							// connection starts at the following URL, for example index 1 of 2
							// wraps to 0.
							if (liveMediaStreamURL.length > 0 && this.resetMediaCaster())
							{
								this.setStreamTimeoutLastReset(now);

								this.checkSslConnectionFailure();
								String url = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
								int tryConnectStart = liveMediaStreamURLIndex + 1;
								tryConnectStart = tryConnectStart % liveMediaStreamURL.length;
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(11 * 17, "") + contextStr + JSON.insert("", 65 + 64) + url);
								this.resetConnection(tryConnectStart);
							}
						}
						else if (!isMissingData)
							this.setStreamRunning(true);
					}
				}
			}
		}

		// The reason and check time are recorded on every path that passes validation.
		this.setStreamTimeoutReason(timeoutReason);
		this.setStreamTimeoutLastTime(now);

		return false;
	}

	/**
	 * Logs when the last session failed on SSL. Any exception is swallowed, so callers always go
	 * on to their reset.
	 */
	private final void checkSslConnectionFailure()
	{
		try
		{
			IoSession ioSession = this.getLastSession();
			if (ioSession != null && WowzaSSLContextFactory.didSSLConnectionFail(ioSession, JSON.insert("", 7 - -5)))
			{
				String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 33 * 35) + url);
			}
		}
		catch (Exception e)
		{
		}

	}

	// Private Classes
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Runs after the network handshake and sends the connect request. It installs the idle
		 * handler, builds the application path from the current URL's application and instance
		 * plus any repeater query string, and builds the domain URL from host, port and that path.
		 * It then fills the connect object with those values and fixed fields, and routes the
		 * reply to ConnectResult.
		 */
		@Override
		public void onResult(INetConnection inc, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectAMFObject = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);
			String connectNCDomain = null;
			String connectApp = null;
			String app = "";
			String appInstance = "";
			synchronized (lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// A default instance name is used when the URL's instance is empty or was never
				// set explicitly.
				if (appInstance.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstance = Base64.concat(-45 - -2, "");
				connectApp = app;
				// The instance is left out of the path only when removeDefaultAppInstance is set
				// and the instance equals the compared value.
				if (!(removeDefaultAppInstance && JSON.insert("", 1507 / 238).equals(appInstance)))
					connectApp += "" + appInstance;

				// check for repeater query string appended
				String queryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (queryString != null)
				{
					// The repeater query string is trimmed and its leading characters stripped; it
					// is appended only if something remains.
					queryString = queryString.trim();
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
					if (queryString.length() > 0)
						connectApp += "" + queryString;
				}

				connectNCDomain = JSON.insert("", 408 / 105) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + connectApp;
			}

			connectAMFObject.put(Base64.concat(106 - 21, ""), new AMFDataItem(connectApp));
			connectAMFObject.put(Base64.concat(-45 - 38, ""), new AMFDataItem(JSON.insert("", 743 / 168)));
			connectAMFObject.put(Base64.concat(46 - -10, ""), new AMFDataItem(Base64.concat(1234 / 227, "")));
			connectAMFObject.put(JSON.insert("", -64 - 50), new AMFDataItem(connectNCDomain));
			connectAMFObject.put(JSON.insert("", 53 - 10), new AMFDataItem(false));
			// These numeric values are sent exactly as written; the reply does not depend on them
			// here.
			connectAMFObject.put(JSON.insert("", 9 - 44), new AMFDataItem(3191.0));
			connectAMFObject.put(Base64.concat(725 / 129, ""), new AMFDataItem(252.0));
			connectAMFObject.put(JSON.insert("", 919 / 145), new AMFDataItem());
			connectAMFObject.put(JSON.insert("", 31 - -4), new AMFDataItem(4096.0));
			connectAMFObject.put(Base64.concat(30 - 17, ""), new AMFDataItem(1));

			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 24 + 122) + contextStr + JSON.insert("", 21 * 53) + connectApp);

			// The reply to this connect is handled by ConnectResult.
			inc.callConnect(new ConnectResult(receiver), connectAMFObject);

			WMSLoggerFactory.getLogger(CLASS).debug(Base64.concat(184 / 52, ""));
		}
	}

	class IdleHandler implements INetConnectionIdle
	{
		public long lastPing = -1;
		public boolean inPing = false;
		private LiveMediaStreamReceiver receiver = null;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * The first idle callback only stamps a validation time. After that, once more than 10 s
		 * pass without validation and none is in progress, it marks the connection as validating
		 * and sends a ping. For example, last validation at 1000 and now at 12000 gives 11000 >
		 * 10000, so a ping goes out.
		 */
		@Override
		public void onIdle(INetConnection inc, IoSession ioSession)
		{
			long now = System.currentTimeMillis();
			long lastVal = inc.getLastValidateTime();
			long nsIdleTimeout = 10000;
			if (lastVal == 0)
				inc.setLastValidateTime(now);
			else if (!inc.isValidatingConnection())
			{
				if (nsIdleTimeout > 0 && (now - lastVal) > nsIdleTimeout)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(
								JSON.insert("", 43 * 49) + contextStr + JSON.insert("", 10 - 4));
					// The validating flag stops further pings until PingResult clears it after a
					// good reply.
					inc.setValidatingConnection(true);
					long pingStartTime = System.currentTimeMillis();
					inc.setLastValidateTime(pingStartTime);
					inc.ping(new PingResult(inc, pingStartTime));
				}
			}
		}

		@Override
		public void onSessionOpened(INetConnection inc, IoSession ioSession)
		{
			// Forwards session events to the receiver, which logs them and restarts the
			// Reconnector when needed.
			sessionOpened(ioSession);
		}

		@Override
		public void onSessionClosed(INetConnection inc, IoSession ioSession)
		{
			sessionClosed(ioSession);
		}
	}

	class PingResult implements INetConnectionPingResult
	{
		/**
		 * Snapshot taken when the ping is sent; onResult compares it with the session's state when
		 * the reply arrives.
		 */
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection rtmpConnection, long pingTime)
		{
			this.pingTime = pingTime;
			IoSession ioSession = ((NetConnection) rtmpConnection).getSession();
			if (ioSession != null)
			{
				writtenBytes = ioSession.getWrittenBytes();
				firstWriteRequestId = ioSession.getFirstWriteRequestId();
			}
		}

		/**
		 * Decides whether a ping reply proves the connection alive. An invalid reply is accepted
		 * after all if bytes were written since the ping, or if the validation time changed
		 * meanwhile. If still invalid, it logs and resets to the first URL; otherwise it ends
		 * validation and stamps the time.
		 */
		@Override
		public void onResult(INetConnection inc, long timeMs, int sequence, boolean valid)
		{
			IoSession ioSession = ((NetConnection) inc).getSession();

			long lastWriteRequestId = ((NetConnection) inc).getLastPingWriteId();
			long newWrittenBytes = 0;
			long newFirstWriteRequestId = -1;
			if (ioSession != null)
			{
				newWrittenBytes = ioSession.getWrittenBytes();
				newFirstWriteRequestId = ioSession.getFirstWriteRequestId();
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(
						JSON.insert("", -52 - 37) + contextStr + Base64.concat(27 - -44, "") + valid);

			// only look further when the first write request ID has moved
			if (!valid && (lastWriteRequestId == -1 || lastWriteRequestId != newFirstWriteRequestId))
			{
				// no data read or written
				if (writtenBytes > 0 && newWrittenBytes > 0)
				{
					// For example, 5000 bytes written at ping time and 5400 now means the session
					// is still writing, so the reply counts as valid.
					if (writtenBytes != newWrittenBytes)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(
								Base64.concat(5 - -57, "") + inc.getClientId() + Base64.concat(200 / 45, "") + writtenBytes + "" + newWrittenBytes);
						valid = true;
					}
				}

				// check last valid time
				if (pingTime != inc.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(
							Base64.concat(1464 / 231, "") + inc.getClientId() + JSON.insert("", 51 * 13) + pingTime + "" + inc.getLastValidateTime());
					valid = true;
				}
			}

			((NetConnection) inc).setLastPingWriteId(newFirstWriteRequestId);

			// On this path the validating flag stays set; the reset replaces the connection on the
			// next Reconnector run.
			if (!valid)
			{
				checkSslConnectionFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(
						Base64.concat(-41 - 35, "") + contextStr + Base64.concat(120 - 35, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", -51 - -2));
				inc.setValidatingConnection(false);
				inc.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Handles the reply to the connect request; the info object is the fourth parameter. It
		 * records the repeater capabilities (0 when absent) and then checks the status code. On
		 * the expected code it answers any secure token, records the client id, sends the optional
		 * stream type and requests a stream handled by StreamCreateResult. Any other code or a
		 * missing info object advances the start URL and closes the session.
		 */
		@Override
		public void onResult(INetConnection inc, RequestFunction function, AMFDataList params)
		{
			AMFDataObj info = getParamObj(params, 3);
			if (info != null)
			{
				int capabilities = 0;

				if (info.containsKey(JSON.insert("", 44 - 41)))
				{
					// The capabilities value is read as a Double and truncated to an int.
					capabilities = ((Double) info.get(Base64.concat(49 * 47, "")).getValue()).intValue();
				}

				netConnection.setLiveRepeaterCapabilities(capabilities);

				info.getString(JSON.insert("", 1474 / 220));

				String code = info.getString(JSON.insert("", 93 - 73));

				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(467 / 71, "") + contextStr + Base64.concat(70 + 92, "") + code);

				if (code.equals(Base64.concat(44 - -20, "")))
				{
					String secureToken = info.getString(JSON.insert("", 646 / 101));
					if (secureToken != null)
					{
						if (originSharedSecret == null)
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 42 - 40));
						else
						{
							String passwordData = null;
							try
							{
								// A decryption exception is treated like a null result: a warning
								// is logged and nothing is sent.
								passwordData = TEA.decrypt(secureToken, originSharedSecret);
							}
							catch (Exception e)
							{
								passwordData = null;
							}
							if (passwordData == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(33 * 21, ""));
							}
							else
							{
								// the decoded token is a credential and is not written to the log
								WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(54 + 44, ""));

								AMFDataItem secureCreateStreamParameterString = new AMFDataItem(passwordData);
								// The decrypted value is sent back to the server as the argument
								// of this call.
								inc.call(Base64.concat(37 * 51, ""), null, secureCreateStreamParameterString);
							}
						}
					}

					int clientId = info.getInt(Base64.concat(112 - 70, ""));
					inc.setClientId(clientId);
					if(debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(55 - 51, "") + contextStr + Base64.concat(59 + 59, "") + clientId);

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", 39 * 5) + setStreamType);
						AMFDataItem setStructureTypeParameterString = new AMFDataItem(setStreamType);
						inc.call(Base64.concat(52 + 60, ""), null, setStructureTypeParameterString);
					}

					if(debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(1194 / 246, "") + contextStr + Base64.concat(902 / 178, "") + clientId);
					inc.call(Base64.concat(665 / 159, ""), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(38 + 92, "") + code);
					// The next Reconnector run starts at the URL after the one that refused.
					advanceTryConnectStart();
					IoSession ioSession = getLastSession();
					if (ioSession != null)
						ioSession.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(47 * 29, ""));
				advanceTryConnectStart();
				IoSession ioSession = getLastSession();
				if (ioSession != null)
					ioSession.close();
			}
		}
	}

	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Handles the reply to the stream request: the stream id is the fourth parameter. It looks
		 * up the stream for that id, binds it to the connection and registers both status
		 * callbacks. Then it issues the optional subscribe call, the repeater query when a
		 * packetizer is set, and finally the call naming the remote stream. If no stream is found,
		 * nothing further is sent.
		 */
		@Override
		public void onResult(INetConnection inc, RequestFunction function, AMFDataList params)
		{
			int streamId = 0;
			streamId = params.getInt(3);

			IMediaStream stream = inc.getStreams().getStream(inc, streamId, true);

			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(471 / 155, "") + contextStr + JSON.insert("", 1026 / 168) + stream);

			if (stream != null)
			{
				stream.setNetConnection(inc);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				String rtmpStreamName = null;
				synchronized (lock)
				{
					// The remote stream name is read under lock because the URL list can be
					// replaced concurrently.
					rtmpStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.concat(5 * 61, ""));
					inc.call(Base64.concat(-53 - -39, ""), null, rtmpStreamName);
				}

				String repeaterQueryPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeaterQueryRepeater = mediaCasterStreamItem.getLiveStreamRepeater();

				// Sent only when a packetizer is configured; the repeater value may still be null.
				if(repeaterQueryPacketizer != null)       
					inc.call(JSON.insert("", 463 / 98), stream, null, repeaterQueryPacketizer, repeaterQueryRepeater);
				
				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 31 * 3) + contextStr + Base64.concat(40 - 32, "") + rtmpStreamName);

				inc.call(Base64.concat(118 - 34, ""), stream, null, rtmpStreamName);
			}
		}

	}

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Acts only on parameter lists with more than three entries and reads the status code from
		 * the object at index 3. It handles three codes: one may reset toward the next URL, one
		 * marks the remote stream as published, and one marks it as unpublished.
		 */
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (3 < params.size())
			{
				String code = "";
				AMFDataObj statusObj = params.getObject(3);
				code = statusObj.getString(Base64.concat(400 / 65, ""));
				if(debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 121 / 34) + contextStr + JSON.insert("", 53 - 6) + code);

				if (code.equals(JSON.insert("", -53 - -39)))
				{
					// Without resetOnStreamNotFound this code is only logged and the connection
					// stays up.
					if (resetOnStreamNotFound)
					{
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
						checkSslConnectionFailure();
						int tryConnectStart = liveMediaStreamURLIndex + 1;
						tryConnectStart = tryConnectStart % liveMediaStreamURL.length;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 57 + 100) + contextStr + JSON.insert("", 41 * 35) + streamName);
						resetConnection(tryConnectStart);
					}
				}

				if (code.equals(JSON.insert("", 73 + 120)))
				{
					// A still-pending unpublish from an earlier publish is sent first, so
					// listeners never see two publishes in a row.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					long streamTimecodeOffset = 0;

					if (statusObj.containsKey(Base64.concat(1274 / 249, "")))
					{
						try
						{
							String offsetString = statusObj.getString(JSON.insert("", 383 / 66));
							if (offsetString != null)
							{
								// The final character is removed before parsing. A parse failure
								// is logged and the offset stays 0.
								if(offsetString.endsWith(""))
									offsetString = offsetString.substring(0, offsetString.length() - 1);
								streamTimecodeOffset = Long.parseLong(offsetString);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", 974 / 230) + streamTimecodeOffset);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.insert("", 25 + 98), JSON.insert("", 396 / 83), getContextStr(), e.toString()), e);
						}
					}
					// Written through the outer instance because the local variable shadows the
					// field.
					LiveMediaStreamReceiver.this.streamTimecodeOffset = streamTimecodeOffset;

					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					// Marks that an unpublish is now owed for this publish.
					notifyUnpublish = true;
				}

				if (code.equals(JSON.insert("", -46 - -36)))
				{
					resetStreamTimecodes();

					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					// The flag ends up false on this code whether or not a notification was sent.
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", 57 * 13) + code);
			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Reads the status object at index 1 and only logs its code, and only when debugLog is on.
		 */
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj playStatus = params.getObject(1);
			String statusCode = playStatus.getString(JSON.insert("", 555 / 132));
			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 13 + 13) + contextStr + Base64.concat(45 * 21, "") + statusCode);
		}
	}
}
