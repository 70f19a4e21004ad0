/*
 * Pulls an audio stream from a ShoutCast-style HTTP source and republishes it as a clientless live
 * stream inside an application instance. init creates the stream and starts publishing it, then
 * resolveSource parses the source and schedules a Reconnector on the vhost thread pool, which
 * opens the connection through connectSession. Bytes reaching onData go to a ShoutCastDecoder,
 * which calls back into FrameReceiver; FrameReceiver turns AAC and MP3 frames into audio packets,
 * timed from sample counts, and turns metadata into AMF data packets. Connection and stream state
 * is guarded by the inherited lock, while reconnectScheduled and watchdogActive use stateLock so
 * the watchdog and the reconnector stay out of each other's way.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Serves as the media caster for one source stream and also keeps the registry of metadata
 * listeners. The session handler built in the constructor hands connection events and received
 * bytes back to this object.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class logClass = ShoutCastReceiver.class;

	/**
	 * Built lazily in onData and set to null by connectSession before each connect, so every new
	 * connection decodes from a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Survives decoder rebuilds until resetStream drops it, and carries the timecode state for the
	 * connection.
	 */
	private FrameReceiver frameReceiver = null;
	/**
	 * The configured source. closeStream sets it to null, and the reconnect loop ends once it
	 * finds url null.
	 */
	private ShoutCastURL url = null;
	/**
	 * Set by doRedirect. When not null, connectSession uses it instead of url.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates every reconnect path: sessionClosed, resetConnection and the Reconnector loop all
	 * check it.
	 */
	private boolean hasValidUrl = false;
	/**
	 * True from the moment scheduleReconnect launches a Reconnector until that Reconnector
	 * returns, so only one can be pending at a time.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True while doWatchdog runs. The Reconnector keeps sleeping instead of connecting while it is
	 * set.
	 */
	private boolean watchdogActive = false;
	private Object stateLock = new Object();
	/**
	 * An AtomicReference lets onStreamStart read the header packet without taking the lock.
	 */
	private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Appended in arrival order with the frame receiver's running timecode, so timecodes ascend;
	 * onStreamStart relies on that order. Guarded by lock.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = Base64.concat(799 / 208, "");
	/**
	 * Both group counts start at these defaults and are overwritten by applyContext when settings
	 * supply a value.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;
	/**
	 * Being a set, registering the same listener twice keeps one entry. Every access synchronizes
	 * on the set itself.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendMetaDataEvents = true;
	private boolean timecodesFromSystemClock = false;
	private boolean icyMetaDataEnabled = true;

	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 4;
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;
	
	/**
	 * ANDed with System.currentTimeMillis(), this keeps only the low 40 bits of the clock, so
	 * first-frame timecodes taken from the system clock stay within 2^40-1 milliseconds.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0xffffffffffL;
	
	/**
	 * The session handler is built once and reused for every connection; connectSession only
	 * updates its path, authority and ICY flag before each connect.
	 */
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.concat(520 / 168, ""));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// Settings from the caster properties are applied before the stream exists. resolveSource
		// can later apply JSON settings over them.
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);

		ShoutCastStreamContext context = new ShoutCastStreamContext();
		context.loadSettings(getProperties());
		applyContext(context);
		icyMetaDataEnabled = getProperties().getPropertyBoolean(Base64.concat(82 - 57, ""), icyMetaDataEnabled);
		
		// create the clientless source stream
		MediaStreamMap streamMap = appInstance.getStreams();
		// The stream takes the next free index in the map and the stream type of the media caster
		// item.
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.insert("", -10 - -37), "",  200, null);

		String srcStr = mediaCasterItem.idStringToName(streamName);

		// The stream is neither played nor recorded by a client; it is a publishing source fed
		// only by this receiver. The append flag keeps the stream's own value.
		boolean bPlay = false;
		boolean bRecord = false;
		boolean bAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(bPlay);
		stream.setRecord(bRecord);
		stream.setAppend(bAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");

		// Lets players that join mid-stream receive the header and the latest metadata packet
		// first.
		stream.setMetaDataProvider(new MetaDataProvider());
		
		streamMap.notifyPlayPublish(stream);
		
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.concat(6 - -10, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 25 * 27), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(72 - 50, ""), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 17 * 3), "", 200, streamName);
		stream.notifyActionPublish(streamName, bRecord, bAppend);

		// Must happen before resolveSource, because scheduleReconnect reaches the thread pool
		// through getStream().getStreams().getVHost().
		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.concat(59 * 33, "")+mp3GroupCount);
		
		// Runs last, because a valid source immediately schedules the first connection.
		resolveSource(srcStr);
		
	}

	/**
	 * When a player starts at toClientTime, adds the header packet and then the newest stored
	 * metadata packet whose timecode is at or before that time. It then trims stale packets from
	 * the head of the list.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		@Override
		public void onStreamStart(List<AMFPacket> toClientPackets, long toClientTime)
		{
			AMFPacket headerPkt = headerPacket.get();
			if (headerPkt != null)
			{
				toClientPackets.add(headerPkt);
			}

			synchronized(lock)
			{
				boolean foundPkt = false;
				AMFPacket metaDataPkt = null;
				long metaDataPktTC = -1;
				// The timecodes ascend, so the loop breaks at the first later packet. Example:
				// with packets at 1000, 5000 and 9000 and toClientTime 6000, the packet at 5000 is
				// chosen.
				for (AMFPacket packet : metaDataPackets)
				{
					if (toClientTime < packet.getAbsTimecode())
						break;
					foundPkt = true;
					metaDataPkt = packet;
					metaDataPktTC = metaDataPkt.getAbsTimecode();
				}

				// only send the last meta data packet at or before the start time and drop older ones
				if (foundPkt)
				{
					toClientPackets.add(metaDataPkt);
					// Packets more than 600000 ms (ten minutes) older than the start time are
					// removed from the head, but never past the packet just sent. Example:
					// toClientTime 700000 with packets at 50000, 90000 and 650000 removes the
					// first two, whose offsets are 650000 and 610000, and stops at 650000.
					final long maxOffset = 600000;
					Iterator<AMFPacket> itr = metaDataPackets.iterator();
					AMFPacket pkt;
					long offset;
					while (itr.hasNext())
					{
						pkt = itr.next();
						offset = toClientTime-pkt.getAbsTimecode();
						// keep the packet that was just sent
						if (pkt.getAbsTimecode() == metaDataPktTC)
							break;
						// stop once the packets are recent enough
						if (offset <= maxOffset)
							break;
						itr.remove();
					}						
				}
			}
		}
	}

	/**
	 * Runs under lock and returns null when no URL is set or when connecting throws; the
	 * Reconnector treats null as a failed attempt.
	 */
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;

			ShoutCastURL currentUrl = (redirectUrl == null) ? url : redirectUrl;

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.concat(25 * 9, "")+currentUrl.toLogString());

			// Header and metadata from the previous connection are discarded, so late joiners
			// never receive stale data.
			headerPacket.set(null);
			metaDataPackets.clear();
			
			VHost vhost = (VHost)getStream().getStreams().getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
			
			sessionHandler.setICYMetadata(icyMetaDataEnabled);
			sessionHandler.setPath(currentUrl.getPathWithQuery());
			sessionHandler.setAuthority(currentUrl.getAuthority());

			// Clearing the decoder makes the first onData of the new session build a fresh one.
			decoder = null;

			IoSession ioSession = null;
			int timeOut = getMediaCasterDef().getConnectionTimeout();
			try
			{
				// Any exception is logged and swallowed, leaving ioSession null.
				ioSession = mediaCasterConnection.connect(sessionHandler, currentUrl.getIp(), currentUrl.getPort(), timeOut);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(695 / 135, ""), JSON.insert("", 47 * 41), contextStr, e.toString()), e);
			}

			return ioSession;
		}		
	}

	/**
	 * Returns null when the string is not a valid URI or has no host. Otherwise returns a
	 * ShoutCastURL with the port defaulting to 80 and a null path replaced by an empty one.
	 * Example: a source with no explicit port gets port 80.
	 */
	private final ShoutCastURL parseUrl(String srcStr)
	{
		String host = null;
		int port = -1;
		String query = null;
		String authority = null;
		String path = null;

		try
		{
			URI uri = new URI(srcStr);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			String fullPath = uri.getAuthority();
			if (fullPath != null)
			{
				int pos = fullPath.indexOf("");
				if (pos >= 0)
				authority = fullPath.substring(0,pos);
			}
		}
		catch (Exception e)
		{
			// Forcing host to null makes a parse failure fall through to the null return.
			host = null;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(1143 / 196, ""), JSON.insert("", -51 + 109), contextStr, srcStr, e.toString()), e);
		}
		
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.concat(-39 - 57, "")+srcStr+Base64.concat(519 / 104, "")+host+JSON.insert("", 25 * 45)+port+Base64.concat(3 * 39, "")+path);

		if (host != null)
		{
			ShoutCastURL shoutCastUrl = new ShoutCastURL(host, port, path, authority);
			// A query is attached only when the URI has one, so getPathWithQuery gets nothing
			// extra otherwise.
			if (query != null)
				shoutCastUrl.setQuery(query);
			return shoutCastUrl;
		}

		return null;
		
	}
	
	/**
	 * The flag is tested and set under stateLock, but the task is submitted after the lock is
	 * released. Every exit path of the Reconnector clears the flag again.
	 */
	private final void scheduleReconnect()
	{
		boolean launchReconnect = false;
		
		synchronized(stateLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				launchReconnect = true;
			}
		}
		
		if (launchReconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}		
	}
	
	/**
	 * Runs on the vhost thread pool and loops until a session connects, the source becomes
	 * invalid, or an exception ends it.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
	
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		@Override
		public void run()
		{
			try
			{
				// reset the stream
				resetStream();
				resetStreamTimecodes();
				synchronized(lock)
				{
					setStreamRunning(false);
				}
				
				
				while(true)
				{
					// wait for reconnect time 
					long wakeTime = System.currentTimeMillis();
					// The delay comes from the inherited getReconnectDelay and is raised to at
					// least 100 ms, so the loop never spins. Example: a computed delay of 0 still
					// sleeps 100 ms.
					long waitTime = getReconnectDelay(wakeTime);
					waitTime = Math.max(waitTime, 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.concat(-52 - -61, "")+waitTime);
					
					if (waitTime > 0)
						Thread.sleep(waitTime);
					
					// A running watchdog postpones this attempt by one more delay instead of
					// connecting alongside it.
					synchronized(stateLock)
					{
						if (watchdogActive)
						{
							// continue to wait for reconnect time
							continue;
						}
					}
					
					// MediaCasterStreamItem is still valid
					boolean mediaCasterStreamItemValidated = getMediaCasterStreamItem().isValid();
					long connectStart = System.currentTimeMillis();
					// The attempt time is stored first so that a success can be stamped with the
					// same start time.
					setConnectLastAttempt(connectStart);
					resetStreamTimeout();
					synchronized(lock)
					{
						// stop if there is no valid source to connect to
						if (url == null || !hasValidUrl || !mediaCasterStreamItemValidated)
						{
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// connectSession takes the same lock, which Java allows on the same
						// thread.
						IoSession session = connectSession();
						if (session != null)
						{
							setConnectLastSuccess(connectStart);
							// The new session becomes the one that getLastSession returns for the
							// watchdog and resetConnection.
							addSession(session);
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}

						// connect failed, wait and try again
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
					}
						
				}
				
				
			}
			catch (Exception ex)
			{
				// Clearing the flag after an exception lets a later close or reset schedule
				// another Reconnector.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 756 / 152), Base64.concat(17 + 25, ""), getContextStr(), ex.toString()), ex);
				synchronized(stateLock)
				{
					reconnectScheduled = false;
				}
			}
		}
	}
	
	/**
	 * Runs under lock. The decoder is built on the first data after a connect, reusing the
	 * existing frame receiver if there is one. The backing array is used directly when
	 * data.array() succeeds; otherwise the bytes are copied out. Each call counts as one inbound
	 * message of limit() bytes on both the stream and the application counters.
	 */
	@Override
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte[] buffer = null;
			int count = data.limit();
			
			try
			{
				buffer = data.array();
			}
			catch (Exception e)
			{
			}

			if (buffer == null)
			{
				buffer = new byte[data.limit()];
				data.get(buffer);
			}

			decoder.addData(buffer, 0, count);
			
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(count, 1);

			IApplicationInstance appInstance = getAppInstance();
			
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(count, 1);
		}
	}

	@Override
	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Timecodes are reset only when the stream supports IMediaStreamTimecodeControl; any other
	 * stream gets a warning log and is left as it is.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.insert("", 75 - 52));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.concat(118 + 3, ""));
			}
		}
	}	
	
	/**
	 * Dropping frameReceiver means that once connectSession clears the decoder, the next onData
	 * builds both afresh with zeroed timing. Resetting the missing-time and last-seq fields
	 * restarts stall detection in the watchdog.
	 */
	public void resetStream()
	{
		if (decoder != null)
		{
			decoder.reset();
		}
		
		frameReceiver  = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.insert("", 591 / 177));

		// A reconnect is scheduled only when isCurrentSession reports the closed session as
		// current and a valid URL is still set.
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.insert("", 714 / 173)+isCurrentSession+JSON.insert("", 44 + 93)+hasValidUrl);
			
			if (isCurrentSession && hasValidUrl)
				scheduleReconnect();
		}
	}
	
	@Override
	
	public void shutdown(boolean force)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.insert("", 35 * 25)+url);

		closeStream();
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
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * Marks the stream as not running, removes the last session before closing it, and schedules a
	 * reconnect directly when the URL is valid.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			setStreamRunning(false);
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.insert("", -61 - 43)+session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (hasValidUrl)
				scheduleReconnect();
		}
	}

	/**
	 * The argument is parsed as a full URI. If parsing fails, redirectUrl becomes null and
	 * connectSession falls back to url.
	 */
	public void doRedirect(String uriAuthority)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(uriAuthority);
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.concat(924 / 230, "")+redirectUrl);
	}
	
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnectScheduled)
				return false;
			watchdogActive = true;
		}
		
		boolean result = false;
		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(325 / 66, ""), Base64.concat(18 + 78, ""), contextStr, e.toString()), e);
		}

		synchronized(stateLock)
		{
			watchdogActive = false;
		}
		return result;
	}

	/**
	 * Detects a stalled stream by watching the sequence number of the last play packet. When the
	 * sequence stays unchanged, or there are no packets, for longer than streamTimeout, it resets
	 * the connection. It always returns false, and the timeout reason and time are recorded
	 * whenever validateMediaCaster passes.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			final int RUNNING = 100;
			final int RESET_STREAM_MISSING_LOG = 101;
			final int TIMEOUT_DISABLED = 1;
			final int RESET_NULL_SESSION = 2;
			final int RESET_INVALID_STREAM = 4;
			
			boolean resetStream = false;
			int timeOutReason = RUNNING;
			long now = System.currentTimeMillis();
			
			// A streamTimeout of zero or less disables stall detection; only the reason is
			// recorded.
			if (streamTimeout <= 0)
			{
				timeOutReason = TIMEOUT_DISABLED;
			}
			else
			{
				synchronized(lock)
				{
					IoSession session = getLastSession();
					if (session == null)
					{
						timeOutReason = RESET_NULL_SESSION;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							timeOutReason = RESET_INVALID_STREAM;
						}
						else
						{
							timeOutReason = RUNNING;
		
							boolean streamMissingSeq = false;
							List <AMFPacket> audioPlayPackets = stream.getPlayPackets();
					
							if (audioPlayPackets.size() == 0)
							{
								streamMissingSeq = true;
							}
							else
							{
								AMFPacket lastPacket = audioPlayPackets.get(audioPlayPackets.size() - 1);
								long seq = lastPacket.getSeq();
								// A new sequence number proves data arrived since the last pass.
								// Remembering it lets the next pass compare again.
								if (seq != streamLastSeq)
								{
									streamLastSeq = seq;
									streamMissingSeq = false;
								}
								else
								{
									streamMissingSeq = true;
								}
							}
							
							if (streamMissingSeq)
							{
								timeOutReason = RESET_STREAM_MISSING_LOG;
								// The first stalled pass only starts the clock. Example: with
								// streamTimeout 12000 and a stall first seen at 100000, the reset
								// fires on a pass at 112001 or later.
								if (streamMissingTime == -1)
								{
									streamMissingTime = now;
								}
								else if ((now - streamMissingTime) > streamTimeout)
								{
									resetStream = true;
								}
							}
							else
							{
								streamMissingTime = -1;
							}
							
							if (resetStream)
							{
								setStreamRunning(false);
								resetStreamTimeout();
			
								// forceReset schedules a Reconnector, which waits while
								// watchdogActive is still set by doWatchdog.
								if (resetMediaCaster())
								{
									setStreamTimeoutLastReset(now);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.concat(116 + 31, "")+url+Base64.concat(31 * 53, ""));
									forceReset();
								}					
							}
							else if (!streamMissingSeq)
							{
								// The stream is marked running only on a pass that saw a new
								// packet.
								setStreamRunning(true);
							}					
						}
					}
				}
			}
			setStreamTimeoutReason(timeOutReason);
			setStreamTimeoutLastTime(now);
		}
		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Holds the timing state for one connection. timecode is the running sum of emitted deltas,
	 * and samplePosition counts samples since the last format change, so timecodes follow the
	 * audio sample count rather than arrival time.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		
		long baseTimecode = 0;
		long samplePosition = 0;
		long timecode = 0;
		int eventCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
				
		long mp3BaseTimecode = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
			
		}
		
		/**
		 * Truncates toward zero. Example: 1152 samples at 44100 Hz gives 1152000 / 44100 = 26 ms.
		 */
		private final long samplesToMillis(long smpCount, int frequency)
		{
			return (smpCount * 1000L) / frequency;
		}

		/**
		 * Serializes a list holding the type name followed by a mixed array of the parameters.
		 * Four specific keys are stored as numbers, with a value that does not parse becoming 0;
		 * all other keys are stored as strings.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> params, String type, int channelId)
		{
			AMFDataList list = new AMFDataList();
			AMFDataMixedArray properties = new AMFDataMixedArray();

			WMSLogger amfLogger = null;
			// The logger is fetched only when debug is enabled, so the per-key logging is skipped
			// entirely otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				amfLogger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

			if (amfLogger != null)
				amfLogger.debug(Base64.concat(91 + 9, ""));
			Iterator<String> itr = params.keySet().iterator();
			while(itr.hasNext())
			{
				String key = itr.next();
				String value = params.get(key);

				if (amfLogger != null)
					amfLogger.debug(Base64.concat(29 - 32, "")+key+Base64.concat(12 - 5, "")+value);

				// these keys are sent as numbers
				if (key.equals(JSON.insert("", -23 - -1)))
				{
					int number = 0;
					try
					{
						number = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					properties.put(key, new AMFDataItem((double)number));
				}
				else if (key.equals(JSON.insert("", 58 - -18)))
				{
					int number = 0;
					try
					{
						number = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					properties.put(key, new AMFDataItem((double)number));
				}
				else if (key.equals(Base64.concat(-20 - 54, "")))
				{
					int number = 0;
					try
					{
						number = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					properties.put(key, new AMFDataItem((double)number));
				}
				else if (key.equals(Base64.concat(36 - -4, "")))
				{
					int number = 0;
					try
					{
						number = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					properties.put(key, new AMFDataItem((double)number));
				}
				else
				{
					properties.put(key, new AMFDataItem(value));
				}
			}

			list.add(new AMFDataItem(type));
			list.add(properties);
			
			byte[] buf = list.serialize();
			int size = buf.length;
			// The packet carries data type 18, the same type that onMetaData sets on the stream
			// before writing, on the channel that was passed in.
			AMFPacket packet = new AMFPacket(18, channelId, size);
			packet.addData(buf, 0, size);

			return packet;
		}
		
		@Override
		public void onMetaData(Map<String, String> params)
		{
			// Listeners are notified first; any exception they throw is logged so the packets
			// below are still produced.
			try
			{
				notifyMetaDataMetaData(params);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 35 - 19), JSON.insert("", 133 / 44), getContextStr(), e.toString()), e);
			}
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendMetaDataEvents && stream != null)
				{
					// Two packets with different type names are built: the first is stored at the
					// current timecode for late joiners, the second is written into the live
					// stream now.
					AMFPacket packet = buildMetaDataPacket(params, JSON.insert("", -29 - -19), stream.getSrc());
					packet.setAbsTimecode(timecode);
					metaDataPackets.add(packet);

					packet = buildMetaDataPacket(params, Base64.concat(644 / 110, ""), stream.getSrc());
					new AMFDataList(packet.getData());
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(), 0, packet.getSize());
				}
			}
		}

		@Override
		public void onHeaderData(Map<String, String> params)
		{
			try
			{
				notifyMetaDataHeaderData(params);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(27 * 63, ""), JSON.insert("", 43 * 19), getContextStr(), e.toString()), e);
			}
			// Only the newest header is kept; onStreamStart sends it ahead of the metadata.
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendMetaDataEvents && stream != null)
				{
					headerPacket.set(buildMetaDataPacket(params, Base64.concat(9 + 15, ""), stream.getSrc()));
				}
			}
		}
	
		/**
		 * Writes a 4-byte packet at absolute timecode 0: two fixed prefix bytes, then the codec
		 * configuration that AACUtils encodes from the frame, starting at offset 2.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long pos)
		{
	        synchronized(lock)
			{
	 			IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					int rateIndex = aacFrame.getRateIndex();
					int channelIndex = aacFrame.getChannelIndex();
					
					byte[] config = new byte[4];
					config[0] = (byte)0xaf;
					config[1] = (byte)0x00;
					AACUtils.encodeAACCodecConfig(aacFrame, config, 2);
					
					stream.setAudioSize(config.length);
					stream.startAudioPacket();
					stream.addAudioData(config, 0, config.length);
				}
	        }
		}

		/**
		 * The first frame fixes the AAC format. A later change re-bases the timing: the base
		 * becomes the current timecode and the sample position restarts at 0.
		 */
		@Override
		public void onFrameAAC(AACFrame aacFrame, byte[] data, long pos)
		{
			synchronized(lock)
	        {
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = aacFrame.getSampleCount();
					int frequency = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();
					
					if (aacFrequency == -1)
					{
						aacFrequency = frequency;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					}
					
					if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
						aacBaseTimecode = timecode;
						samplePosition = 0;
					}
					
					// tc is the delta from the previous timecode, computed as base +
					// samplesToMillis(position) - timecode so truncation never accumulates.
					// Example: with 1024-sample frames at 44100 Hz, positions 4096 and 5120 map to
					// 92 and 116 ms, giving a delta of 24 instead of 23.
					long tc = 0;
					
					if (firstFrame)
					{
						// The first frame is stamped 0, or the masked system clock, and
						// samplePosition is seeded to match that time so later deltas stay
						// continuous.
						if (ShoutCastReceiver.this.timecodesFromSystemClock)
							tc = System.currentTimeMillis() & ShoutCastReceiver.SYSTEMCLOCK_TIMECODEMASK;
							
						samplePosition = (tc * aacFrequency)/1000L;
						timecode = tc;
					}
					else
					{
						samplePosition += samplesPerFrame;
						tc = aacBaseTimecode + samplesToMillis(samplePosition, frequency) - timecode;
						timecode += tc;
					}
					
					stream.setAudioTC(tc, firstFrame);
					
					// skip the 7 byte ADTS header
					byte[] header = new byte[2];
					header[0] = (byte)0xaf;
					header[1] = 0x01;
					// The payload drops 7 header bytes and gains the 2-byte prefix. Example: a
					// 371-byte frame becomes a 366-byte packet.
					stream.setAudioSize(header.length + aacFrame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(data, (int)(pos + 7), aacFrame.getSize() - 7);
					
					// Cleared only after a frame is written, so when there is no stream the next
					// frame is still treated as the first.
					firstFrame = false;
				}
	        }
		}

		/**
		 * Format tracking and re-basing work as in onFrameAAC, but they happen before the
		 * null-stream check. The timecode formula is the same as for AAC.
		 */
		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] sideInfo, byte[] header, byte[] mainData)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3BaseTimecode = timecode;
					samplePosition = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long tc = 0;
					
					if (firstFrame)
					{
						if (ShoutCastReceiver.this.timecodesFromSystemClock)
							tc = System.currentTimeMillis() & ShoutCastReceiver.SYSTEMCLOCK_TIMECODEMASK;
						
						samplePosition = (tc * mp3Frequency)/1000L;
						timecode = tc;
					}
					else
					{
						samplePosition += samplesPerFrame;
						tc = mp3BaseTimecode + samplesToMillis(samplePosition, frequency) - timecode;
						timecode += tc;
					}
	
					// When grouping, the side info and main data of up to mp3GroupCount frames are
					// concatenated and written as one packet. The header is prepended at flush,
					// and the packet carries the first buffered frame's timecode. Example: with a
					// group count of 4 and frames at 0, 26, 52 and 78 ms, one packet goes out at
					// 0.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
						{
							packetBuffer = new PacketBuffer(mp3GroupCount);
						}
						
						// flush the buffered data if the MP3 frame format changed
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(stream, header);
						}
						
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(sideInfo.length + mainData.length);
						packetBuffer.add(sideInfo, 0, sideInfo.length);
						packetBuffer.add(mainData, 0, mainData.length);
						packetBuffer.inc();
						
						if (packetBuffer.frameCount >= mp3GroupCount)
						{
							packetBuffer.flush(stream, header);
						}
						
						// Recorded after adding, so the next frame is compared against the format
						// of the frames already buffered.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// When frames are not grouped, each frame is written on its own as header,
						// then side info, then main data.
						stream.setAudioTC(tc, firstFrame);
						stream.setAudioSize(sideInfo.length + header.length + mainData.length);
						stream.startAudioPacket();
						stream.addAudioData(header, 0, header.length);
						stream.addAudioData(sideInfo, 0, sideInfo.length);
						stream.addAudioData(mainData, 0, mainData.length);
					}
					
					firstFrame = false;
				}
	        }
			
		}
		
		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					// Trimming runs under lock so it cannot interleave with a packet being
					// written.
					stream.trim();
				}
			}
		}
	}
	
	/**
	 * Remembers the format of the frames buffered so far. isSet becomes true once either frequency
	 * has been set.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public PacketInfo()
		{
			
		}

		public boolean isSet()
		{
			return (mp3Frequency != -1 || aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels);
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels);
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		
		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}
		
		public void setAACchannels(int aacchannels)
		{
			this.aacChannels = aacchannels;
		}
	}
	
	/**
	 * Collects grouped MP3 frame bytes. pendingTimecode holds the timecode of the first frame in
	 * the current group, and previousTimecode that of the last flushed packet, so each flush can
	 * emit a relative delta.
	 */
	class PacketBuffer
	{
		byte[] data = null;
		int length = 0;
		int frameCount = 0;
		long timecode = 0;
		int multiplier = 0;
		long pendingTimecode = -1;
		long previousTimecode = -1;
		
		public PacketBuffer(int groupCount)
		{
			multiplier = groupCount;
		}
		
		public void flush(IMediaStream stream, byte[] header)
		{
			// An empty buffer writes nothing but still resets the counters. The first flushed
			// packet is absolute at 0; each later one carries the difference between group start
			// times.
			if (data != null && length > 0)
			{
				if (previousTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(pendingTimecode - previousTimecode, false);

				previousTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				stream.setAudioSize(header.length + length);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(data, 0, length);
			}
			length = 0;
			frameCount = 0;
		}
		
		public void setTimecode(long timecode)
		{
			// Only the first frame of each group sets the timecode; flush resets it to -1.
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}
		
		public void setSize(int frameSize)
		{
			// Allocated once as max(frameSize, 512) * multiplier * 2 bytes. Example: a 417-byte
			// frame with a multiplier of 4 gives 512 * 4 << 1 = 4096 bytes.
			if (data == null)
				data = new byte[Math.max(frameSize, 512)*multiplier << 1];
		}
		
		public void inc()
		{
			frameCount++;
		}
		
		public void add(byte[] frameData, int offset, int len)
		{
			if (data == null)
				data = new byte[Math.max(len, 512)*multiplier << 1];
			System.arraycopy(frameData, offset, data, length, len);
			length += len;
		}
	}
	
	
	@Override
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		// Synchronizing on the set keeps it consistent with the snapshot copies taken by the
		// notify methods.
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	@Override
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean result;
		synchronized(metaDataListeners)
		{
			result = metaDataListeners.remove(listener);
		}
		return result;
	}

	/**
	 * Copies the listeners under the set's lock, then calls them without holding it, so a listener
	 * can add or remove listeners during the callback. The other three notify methods follow the
	 * same pattern.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> params)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> itr = listeners.iterator();
		while(itr.hasNext())
		{
			IShoutCastMetaDataNotify listener = itr.next();
			listener.onHeaderData(this, params);
		}
	}
	
	public void notifyMetaDataMetaData(Map<String, String> params)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> itr = listeners.iterator();
		while(itr.hasNext())
		{
			IShoutCastMetaDataNotify listener = itr.next();
			listener.onMetaData(this, params);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> itr = listeners.iterator();
		while(itr.hasNext())
		{
			IShoutCastMetaDataNotify listener = itr.next();
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}
	

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		Iterator<IShoutCastMetaDataNotify> itr = listeners.iterator();
		while(itr.hasNext())
		{
			IShoutCastMetaDataNotify listener = itr.next();
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	
	public boolean isSendOnMetaDataEvents()
	{
		return sendMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Lets other code inject metadata packets for late joiners. Callers should keep timecodes
	 * ascending, because onStreamStart stops at the first later packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}		
	}
	
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerPacket.set(packet);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return timecodesFromSystemClock;
	}	

	public void setSetTimecodesBasedOnSystemClock(boolean timecodesFromSystemClock)
	{
		this.timecodesFromSystemClock = timecodesFromSystemClock;
	}

	/**
	 * Each setting falls back to its current value when the context has none. It is called with
	 * the caster properties in init and again with JSON settings in resolveSource, so the later
	 * call overrides the earlier.
	 */
	private final void applyContext(ShoutCastStreamContext context)
	{
		setCharacterEncoding(context.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = context.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = context.aacGroupCount.get(aacGroupCount);
		timecodesFromSystemClock = context.setTimecodesBasedOnSystemClock.get(timecodesFromSystemClock);
		setStreamTimeout(context.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(context.reconectWaitTime.get(reconnectWaitTime));
	}
	
	/**
	 * Clears the URLs and hasValidUrl first, so a sleeping Reconnector stops and sessionClosed
	 * schedules nothing. It then closes the session, unpublishes the stream and removes it from
	 * the map.
	 */
	private final void closeStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.concat(41 * 43, "")+url);
	
			url = null;
			redirectUrl = null;
			hasValidUrl = false;
	
			setStreamRunning(false);
			
			IoSession session = this.getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.concat(55 * 7, ""));
				session.close();
			}
	
			// shutdown the source stream
			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				MediaStreamMap streams = this.getAppInstance().getStreams();
				// The stream id is read before close, because the stream is removed from the map
				// by that id afterwards.
				int streamId = this.getStream().getSrc();
	
				try
				{
					IApplicationInstance appInstance = getAppInstance();
	
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.concat(39 * 33, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.concat(524 / 108, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 124 - 80), appInstance.getName());
		
					}
	
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.concat(5 * 17, ""), "", 200, stream.getName());
	
					stream.close();
	
					stream.publish();
					stream.stopPublishing();	
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					// An unpublish failure is only logged; the stream is still removed from the
					// map and detached.
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(572 / 129, ""), JSON.insert("", -5 - -23), contextStr, e.toString()), e);
				}
				
				streams.removeStream(streamId);
	
				this.setStream(null);
			}
		}
	}
	
	/**
	 * The parameter shadows the url field, so this.url is the field. Returns true only when a URL
	 * parses, in which case the first connection is also scheduled.
	 */
	private final boolean resolveSource(String url)
	{
		synchronized(lock)
		{
			boolean result = false;
			
			String sourceName = url;
			
			// The application instance may map the name to another source or return null.
			url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(url, this);
	
			if (url != null && url.trim().startsWith(""))
			{
				try
				{
					String json = url;
					JSON props = new JSON(url);
	
					// The JSON form carries both the URI and stream settings; those settings are
					// applied only when a URI is found.
					url = ShoutCastStreamContext.getURI(props);
	
					if (url == null)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(1220 / 180, ""), JSON.insert("", 61 - -32), contextStr, json));
					}
					else
					{
						ShoutCastStreamContext context = new ShoutCastStreamContext();
						context.loadSettings(props);
						applyContext(context);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1084 / 212), JSON.insert("", 1462 / 247), contextStr, e.toString()), e);
					// A malformed JSON source leaves url null, so no URL is parsed.
					url = null;
				}
			}

			if (url != null)
			{
				this.url = parseUrl(url);
				if (this.url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.insert("", 519 / 84)+this.url.toLogString());
					hasValidUrl = true;
					result = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.concat(1041 / 192, ""));
					hasValidUrl = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.concat(124 + 103, "")+sourceName);
				hasValidUrl = true;
			}
			return result;
		}
		
	}
}
