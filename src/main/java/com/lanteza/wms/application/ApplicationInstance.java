/*
 * Holds the runtime state of one application instance: connected clients, RTP, HTTP streamer and
 * push-publish sessions, publishers, play-stream indexes, listener sets, I/O and connection
 * counters, and settings loaded from configuration. The client list and most session collections
 * share one read/write lock, clientsLock, while each listener set is guarded by its own monitor;
 * notify methods copy a set under that monitor and call listeners after releasing it. The
 * constructor builds the maps, counters and contexts, copies timeouts from the virtual host and
 * then loads the config. init() must follow, because it loads persistent shared objects from the
 * storage path that config sets. Clients enter through initClient and leave through
 * shutdownClient, which folds their I/O totals into the instance counters and releases their
 * connection slot under the virtual host's application lock.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * Implements the alias, packetizer, transcoder and DVR control interfaces itself, so
 * streamNameAliasProvider, liveStreamPacketizerControl, liveStreamTranscoderControl and
 * liveStreamDvrRecorderControl can all default to this. Those defaults accept every packetize and
 * DVR request and refuse to transcode streams that are themselves transcoder output.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Wraps the owning application's license validator. Each call XORs the caller's key array in
	 * place with a byte mask taken from a BigInteger in MediaStreamBase.sinfo and then forwards
	 * the changed array, so the caller's array is still altered after the call returns.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance application = null;
	
		public LicenseValidator(ApplicationInstance application)
		{
			this.application = application;
		}
	
		public boolean validateLicense(LicenseCounter lc, LicenseHolder lh, byte[] xorKey)
		{
            // toByteArray yields the BigInteger's two's-complement bytes, and index
            // (i+3)%vk.length walks that mask cyclically. With a 4-byte mask, key byte 0 uses mask
            // byte 3, byte 1 uses mask byte 0, and byte 5 uses mask byte 0 again.
            byte[] vk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(61*21, ""))).toByteArray();
            for(int i=0; i<xorKey.length; i++)
                xorKey[i] ^= vk[(i+3)%vk.length];
			// The cast requires the IApplication handed to this instance to be an Application; any
			// other implementation fails here with ClassCastException.
			return ((Application)application.application).getLicenseValidator().validateLicense(lc, lh, xorKey);
		}
	}
	
	/**
	 * Uses the same scheme as LicenseValidator for connection checks: the key is XORed in place
	 * with a mask from sinfo at offset i+3 and then handed to the application's connection
	 * validator. The constructor installs it on connectionCounter only after loadConfig has run.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance application = null;
	
		public ConnectionValidator(ApplicationInstance application)
		{
			this.application = application;
		}
	
		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] xorKey)
		{
            byte[] vk = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 45*15))).toByteArray();
            for(int i=0; i<xorKey.length; i++)
                xorKey[i] ^= vk[(i+3)%vk.length];
			return ((Application)application.application).getConnectionValidator().validateConnection(cc, ch, xorKey);
		}
	}


	/**
	 * Listener attached to connectionCounter in the constructor. It mirrors every accept, reject
	 * and disconnect into the connectionCounters slot picked by the holder's connection type, so
	 * the per-type counters move in step with the aggregate one.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance application = null;
	
		public ConnectionNotifier(ApplicationInstance application)
		{
			this.application = application;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date dateStarted, long elapsedMillis)
		{
			 // getConnectionType must lie in 0..7, because connectionCounters has eight slots; a
			 // larger value throws ArrayIndexOutOfBoundsException inside the counter's callback.
			 connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, dateStarted, elapsedMillis);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectCode, Date dateStarted, long elapsedMillis)
		{
			 connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectCode, dateStarted, elapsedMillis);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isReject, Date dateStarted, long elapsedMillis)
		{
			 // Passes isReject, the start date and the elapsed time through unchanged, so the
			 // per-type counter gets the same information as the aggregate one.
			 connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isReject, dateStarted, elapsedMillis);
		}
	}
	
	/**
	 * Non-empty after construction, because the constructor runs the name through fixName; setName
	 * bypasses that and stores whatever it is given.
	 */
	private String name = "";
	/**
	 * Built in the constructor with this instance as owner; stream lookups, the watchdog, name
	 * groups and the DVR shutdown all go through it.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	
	/**
	 * Copied onto each client in initClient and used by the constructor to look up the stream type
	 * definition. Changing it later does not reach clients already initialised.
	 */
	private String streamType = JSON.insert("", 47+78);

	/**
	 * Filled while loadConfig runs; the constructor reads the debug-timeout and FMLE-validation
	 * flags from it right afterwards, so those reads see configured values.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();

	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	
	protected WMSProperties managerProperties = new WMSProperties();

	/**
	 * Copied to each client at initClient time, so setAcceptConnection affects only clients that
	 * join afterwards.
	 */
	private boolean acceptConnection = true;

	/**
	 * An empty value makes the matching get...Path method derive a folder under the application
	 * path. The setters store the variable-expanded form and create the missing directory chain.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Guarded by clientsLock, which also protects rtpSessions, rtpSessionsByName, the HTTP
	 * streamer session lists and maps, publishers, clientCountTotal and lastTouchTime.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count of clients, RTP sessions and HTTP streamer sessions ever added. No removal
	 * path in this class decrements it, unlike clients.size().
	 */
	private int clientCountTotal = 0;
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * In-memory shared objects. persistentSharedObjects, created with true, is loaded from the RSO
	 * storage path in init and flushed in shutdown.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	/**
	 * Each listener set is guarded by synchronizing on the set itself. Notify methods copy the set
	 * under that monitor and call listeners after releasing it, so a listener may add or remove
	 * listeners without deadlock or ConcurrentModificationException.
	 */
	private Set<IClientNotify> clientNotifiers = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpNotifiers = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpNotifiers = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleNotifiers = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterNotifiers = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishNotifiers = new HashSet<IPushPublishSessionNotify>();

	/**
	 * Aggregate I/O totals for the instance. Clients, RTP sessions and HTTP sessions add their
	 * counts here in updateIOPerformance, and once more when they are removed.
	 */
	private IOPerformanceCounter ioPerformance =  new IOPerformanceCounter();
	/**
	 * Eight per-type counters: slot 0 for clients, slot 1 for RTP sessions, and slots 2, 3, 4 and
	 * 6 for HTTP streamer sessions as mapped in updateIOPerformance(int) and
	 * removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshot from the previous addIOPerformance call, null until the first call;
	 * lastIOPerformanceByType holds the same per counter type.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter[] lastIOPerformanceByType = new IOPerformanceCounter[8];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each built with its own index as type and all sharing licenseValidator;
	 * getLicenseCounter returns null for a type of 20 or more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters fed by ConnectionNotifier; their eight slots are filled in the
	 * same constructor loop as ioPerformanceByType.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	
	/**
	 * Set to the current time whenever a client, RTP session or HTTP streamer session is removed;
	 * it can also be set from outside.
	 */
	private long clientRemoveTime = 0L;
	
	/**
	 * Two-way index of playing streams: this map goes from name to streams, and playStreamNames
	 * goes from stream back to its name. Both are guarded by the monitor of playStreamsByName, and
	 * a stream is listed under at most one name.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterNotifiers = new HashSet<IMediaCasterNotify>();

	private Set<IMediaReaderActionNotify> mediaReaderNotifiers = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerNotifiers = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderNotifiers = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
	/**
	 * 60*100 = 6000. The constructor replaces this value, pingTimeout, validationFrequency,
	 * maximumPendingWriteBytes, maximumSetBufferTime and rtpIdleFrequency from the virtual host
	 * when one is present.
	 */
	private int applicationTimeout = 60*100;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 0x80000 is 524288 bytes.
	 */
	private int maximumPendingReadBytes = 0x80000;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * A value of zero or less leaves each client's idle frequency untouched in initClient; only
	 * positive values are pushed to clients.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback for both the publish and the play authentication method while their specific fields
	 * are null.
	 */
	private String rtpDefaultAuthenticationMethod = JSON.insert("", 37-31);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * Every tracked RTP session, guarded by clientsLock. rtpSessionsByName indexes only sessions
	 * registered with a stream name through registerPlayRTPSession.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	
	/**
	 * HTTP streamer sessions, kept flat and by protocol. The two arrays have seven slots indexed
	 * by session protocol, and a session whose protocol is outside 0..6 is kept only in the flat
	 * list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = (List<IHTTPStreamerSession>[])new List[7];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = (Map<String, List<IHTTPStreamerSession>>[])new Map[7];

	/**
	 * Push-publish sessions, kept flat and by source stream, all guarded by pushPublishLock rather
	 * than clientsLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();
	
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Limit used by createDirectories: a path with this many or more missing levels is not created
	 * at all, and a value of zero or less turns creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	
	/**
	 * Defaults to this instance, whose resolve methods read alias files through MediaCasterUtils.
	 * Every internalResolve... call goes through whatever provider is set here.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	
	/**
	 * Null until a range is added; while it is null, isRTPIncomingDatagramPortValid rejects every
	 * port.
	 */
	private List<DatagramPortRange> rtpDatagramPortRanges = null;
	
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	/**
	 * -1 until the first touch; read and written under clientsLock.
	 */
	private long lastTouchTime = -1L;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	
	private String rtspConnectionIpAddress = JSON.insert("", 91+27);
	private String rtspConnectionAddressType = Base64.concat(37*55, "");
	
	private String rtspOriginIpAddress = JSON.insert("", 99-30);
	private String rtspOriginAddressType = Base64.concat(15-14, "");

	private boolean validateFMLEConnections = true;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderNotifiers = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerNotifiers = new HashSet<IDvrStreamManagerActionNotify>();
	
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRtpRtspTransportMode = 2;
	
	private boolean debugAppTimeout = false;
	
	private String vodTimedTextProviderList;
	/**
	 * Names parsed from vodTimedTextProviderList; getVODTimedTextProviderSet returns this list
	 * itself.
	 */
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();
	
	protected WMSProperties timedTextProperties = new WMSProperties();
	
	/**
	 * Consulted by isMediaCacheSourceAllowed; the getter returns this live list, so filters are
	 * added by changing it.
	 */
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
	
	private WMSProperties streamRecorderProperties = new WMSProperties();


	/**
	 * Order matters here. The stream map and contexts are created first because they take this,
	 * and the per-type arrays are filled before any counter can fire. The vhost values are copied
	 * before loadConfig, so anything the config sets is applied on top of them, and the properties
	 * are read only after loadConfig has filled them.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		this.name = fixName(name);
	    this.application = application;
	    
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		
		ConnectionNotifier cn = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(cn);
		// Arrays of generic collections start out full of nulls, so every slot is filled here; the
		// session accessors index these arrays without null checks.
		for(int i=0; i<httpStreamerSessionsByNameAndProtocol.length; i++)
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceByType and connectionCounters both have eight slots, so one loop fills
		// both.
		for(int i=0; i<ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
			
		// Each license counter receives its index as type and shares the single licenseValidator
		// instance.
		for (int t=0; t<licenseCounters.length; t++)
		{
			licenseCounters[t] = new LicenseCounter(t);
			licenseCounters[t].setLicenseValidator(licenseValidator);
		}
		 
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		loadConfig();
		
		// The connection validator is attached only after configuration has loaded.
		connectionCounter.setConnectionValidator(connectionValidator);

		debugAppTimeout = properties.getPropertyBoolean(JSON.insert("", 35*19), debugAppTimeout);

		validateFMLEConnections = properties.getPropertyBoolean(JSON.insert("", 67-55), validateFMLEConnections);

		// Keeps the map's current remove delay as the default when the stream properties have no
		// value for it.
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(Base64.concat(11*41, ""), streams.getNameGroupRemoveDelayTime()));
		
		// Runs only when packetizers are configured. If the vhost defines this instance's stream
		// type and a boolean property of that definition is false, a warning naming the stream
		// type and the packetizer list is logged; nothing else changes.
		if (liveStreamPacketizerNames.size() > 0)
		{
			String streamType = getStreamType();
			StreamItem streamConfig = this.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamConfig != null && !streamConfig.getProperties().getPropertyBoolean(JSON.insert("", 53*61), false))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 50+113) + getContextStr() + Base64.concat(717/188, "") + streamType + JSON.insert("", 1697/251) + liveStreamPacketizerList + Base64.concat(37*53, ""));
		}
	}

	/**
	 * Must follow construction: getRsoStoragePath reads rsoStorageDir as set from config. While
	 * the application is running it also creates the default folders before the persistent shared
	 * objects load from them.
	 */
	public void init()
	{
	    persistentSharedObjects.setStorageDir(this.getRsoStoragePath());
		persistentSharedObjects.load();
	}
	
	/**
	 * Copies the instance-level settings onto the client, so later changes to this instance do not
	 * reach clients already set up; the idle frequency is copied only when positive.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// The client joins the list and bumps the cumulative total under the write lock. Listeners
		// are told after the lock is released, so they can call back into getClients.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(-52-34, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		notifyClientConnect(client);
	}

	/**
	 * Copies ModuleConnect.xorKey, XORs each byte with two masks from sinfo at cyclic offsets i+11
	 * and i+8, and compares the result with challenge byte by byte. The first mismatch logs and
	 * ends the JVM with status 1. challenge must be at least as long as the key, or the loop
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static void verifyLicense(byte[] challenge)
	{
        byte[] xorCmp = new byte[ModuleConnect.xorKey.length];
        System.arraycopy(ModuleConnect.xorKey, 0, xorCmp, 0, ModuleConnect.xorKey.length);
        
        BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(34+88, ""));
        BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(-59-45, ""));
        byte[] ba = e.toByteArray();
        byte[] ba2 = n.toByteArray();

        for(int i=0; i<ModuleConnect.xorKey.length; i++)
        {
        	xorCmp[i] ^= ba[(i+11)%ba.length];
        	xorCmp[i] ^= ba2[(i+8)%ba2.length];
            if (challenge[i] != xorCmp[i])
            {
            	WMSLoggerFactory.getLogger(null).error(Base64.concat(571/117, "") + challenge[i] + "" + xorCmp[i]);
            	System.exit(1);
            }
        }
        
	}

	/**
	 * Tears a client down in a fixed order: module disconnect handler, client listeners, shared
	 * object membership, client list, I/O totals, connection slot, then the check in
	 * verifyLicense. Each stage has its own try, so a failure in one still lets the later stages
	 * run; clientRemoveTime is stamped last.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions mf = getModFunctions();
			if (mf != null)
				mf.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(11-43, ""), e);
		}
	
		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 52+47), e);
		}
	
		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 11*13), e);
		}

		// Removal takes the write lock. clientCountTotal is left unchanged, so it keeps counting
		// clients that have left.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(104-76, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Both casts require the concrete Client type. The client's totals go into the aggregate
		// counter and into slot 0, the client slot of ioPerformanceByType.
		try
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByType[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 52-2), e);
		}


		try
		{
	        // Builds the value passed to disconnect: a copy of ModuleConnect.xorKey XORed with one
	        // sinfo mask at offset i+11. The same array is afterwards handed to verifyLicense, so
	        // whatever disconnect leaves in it is what gets compared.
	        byte[] xorCmp = new byte[ModuleConnect.xorKey.length];
            System.arraycopy(ModuleConnect.xorKey, 0, xorCmp, 0, ModuleConnect.xorKey.length);
            
            byte[] vk = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 41*61))).toByteArray();

            for(int i=0; i<xorCmp.length; i++)
            {
            	xorCmp[i] ^= vk[(i+11)%vk.length];
            }

			// The connection counter is changed under the virtual host's application write lock,
			// the same lock disconnectAllClients holds. clientsLock was released above, so the two
			// locks are not nested here.
			WMSReadWriteLock alock = getVHost().getApplicationLock();
			alock.writeLock().lock();
			try
			{
				this.connectionCounter.disconnect(((Client)client).getConnectionHolder(), xorCmp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(1127/210, ""), e);
			}
			finally
			{
				alock.writeLock().unlock();
			}
	
            verifyLicense(xorCmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(910/164, ""), e);
		}

	    clientRemoveTime = System.currentTimeMillis();
	}	
	
	/**
	 * Under the virtual host's application write lock, kills every client through the vhost by id,
	 * closes and shuts down every RTP session, and shuts down every HTTP streamer session. It
	 * iterates copies, so sessions removing themselves during shutdown do not disturb the loops.
	 * getClients takes clientsLock inside the vhost lock, so code nesting both locks should take
	 * them in that order.
	 */
	public void disconnectAllClients()
	{
		IVHost vHost = this.application.getVHost();
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		
		vhostLock.writeLock().lock();
		try
		{
			List<IClient> clients = getClients();
			for (IClient client:clients)
			{
				if (client == null)
					continue;
	
				try
				{
					// Each client has its own try, so one failing kill does not stop the rest.
					vHost.killClient(client.getClientId());
	
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 82-20)+client.getClientId()+JSON.insert("", 553/84), e);
				}
			}
			
			// close RTP sessions
			RTPContext rtpContext = vHost.getRTPContext();
			// The copy is taken under clientsLock; the loop itself runs without holding it.
			List<RTPSession> rtpSessions = getRTPSessions();
			
			for (RTPSession rtpSession:rtpSessions)
			{
				try
				{
					if (rtpSession != null)
					{
						BaseIoSession ioSession = rtpSession.getIoSession();
						if (ioSession != null)
						{
							// The I/O session is closed before the RTP context shuts the session
							// down; a session without an I/O session is still shut down.
							ioSession.close();
						}
						
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 23*35), e);
				}
			}
			
			// close HTTP streamer sessions
			List<IHTTPStreamerSession> httpStreamerSessions = getHTTPStreamerSessions();
			// Sessions are shut down one by one; this method does not remove them from
			// httpStreamerSessions itself.
			for (IHTTPStreamerSession httpSession:httpStreamerSessions)
			{
				if (httpSession == null)
					continue;
	
				try
				{
					httpSession.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 122+76), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(43*45, ""), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Shuts down in order: media caster streams, then DVR recorders, then the module stop and
	 * destroy callbacks, then module unload notifications. The persistent shared objects are
	 * flushed last, so changes made during the module callbacks are included in the flush.
	 */
	public void shutdown(boolean shutdownClients, boolean delayGC)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		ModuleFunctions mf = getModFunctions();
		mf.onAppStop(this);
		mf.onAppDestroy(this);
		notifyModuleUnloadAll();
		persistentSharedObjects.flush();
	}
	
	/**
	 * For every stream, walks the instance's packetizer list and removes each named packetizer. It
	 * skips names the packetizer control rejects for that stream, names the vhost does not define,
	 * repeater definitions, and definitions whose boolean property checked below is true.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		// remove the packetizers of each stream, except repeaters
		Collection<IMediaStream> streamsCol = streams.getStreams();
		for (IMediaStream streamToRepeat : streamsCol)
		{
			String streamName = streamToRepeat.getName();

			String packetizerNames = null;
			HashMap<String, String> streamPlayParamMap = new HashMap<String, String>();

			packetizerNames = liveStreamPacketizerList;
			if (packetizerNames != null && packetizerNames.length() > 0)
			{
				LiveStreamPacketizerList repeaterTypes = application.getVHost().getLiveStreamPacketizerList();
				
				packetizerNames = packetizerNames.replace("", "");
				packetizerNames = packetizerNames.replace("", "");
	
				// Names are split on a separator and trimmed; blank entries are ignored.
				String packetizerNameArray[] = packetizerNames.split(JSON.insert("", 184/50));
				for (int n=0; n<packetizerNameArray.length; n++)
				{
					String name = packetizerNameArray[n].trim();
					if (name.length() > 0)
					{
						// The control, this instance by default, may exclude a stream from a
						// packetizer; such pairs are skipped.
						if (!getLiveStreamPacketizerControl().isLiveStreamPacketize(name, streamToRepeat))
						{
							continue;
						}

						LiveStreamPacketizerItem repeaterDef = repeaterTypes.getLiveStreamPacketizerDef(name);
						if (repeaterDef != null)
						{
							// Repeater definitions and definitions with this property set are left
							// in place.
							if (repeaterDef.isRepeater() || repeaterDef.getProperties().getPropertyBoolean(JSON.insert("", 1234/183), false))
								continue;
							
							streams.removeLiveStreamPacketizer(streamName, name);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the DVR recorder of every stream by name; shutdown calls it right after the media
	 * caster streams stop.
	 */
	protected void shutdownDvrRecorders()
	{
		Collection<IMediaStream> streamsCol = streams.getStreams();
		for (IMediaStream streamToRecord : streamsCol)
		{
			String streamName = streamToRecord.getName();
			streams.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * An empty name becomes a fixed default; a null name throws NullPointerException at length().
	 */
	public static String fixName(String appName)
	{
		if (appName.length() == 0)
			return Base64.concat(19+8, "");
		return appName;
	}
	/**
	 * Picks one config source. It uses the local file at the application's config path when it
	 * exists. Otherwise it uses the bootstrap config URL with three URL-encoded query values
	 * added: vhost name, a fixed value and application name. If neither is available, only an
	 * error naming the path is logged and the defaults stay.
	 */
	private final void loadConfig()
	{
		String configPath = application.getConfigPath();
		boolean isConfigExists = false;
		File configFile = new File(configPath);
		if (configFile.exists())
		{
			isConfigExists = true;
		}
		
		if (isConfigExists)
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		else if (Bootstrap.getConfigURL() != null)
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.concat(906/206, "")+URLUtils.encodeValue(getVHost().getName())+Base64.concat(518/128, "")+URLUtils.encodeValue(Base64.concat(37-(-13), ""))+JSON.insert("", 69+60)+URLUtils.encodeValue(getApplication().getName())));
		else
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(27*45, "")+configPath);
	}
	

    /**
     * Iterates the module map's key set and looks each item up again by name;
     * notifyModuleUnloadAll does the same for unloads.
     */
    public void notifyModuleLoadAll()
    {
    	Set<String> nameSet = moduleList.getModuleItems().keySet();
    	for (String name : nameSet)
    		notifyModuleLoad(moduleList.getModuleItem(name));
    }

    public void notifyModuleUnloadAll()
    {
    	Set<String> nameSet = moduleList.getModuleItems().keySet();
    	for (String name : nameSet)
    		notifyModuleUnload(moduleList.getModuleItem(name));
    }

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * A configured dir is returned unchanged. Otherwise the path is the application path plus a
	 * default subfolder, and only while the application is running are that folder and a
	 * per-instance subfolder created and the instance name appended. For instance name live1 the
	 * result is <app>/<folder>/live1 when running and <app>/<folder> when not.
	 */
	public String getStreamStoragePath()
	{
		String baseDir = streamStorageDir;
		if (baseDir.length() == 0)
		{
			baseDir = application.getApplicationPath() + File.separatorChar + JSON.insert("", 619/196);
			if (application.isRunning())
			{
				File fd = null;
				try
				{
					fd = new File(baseDir);
					// mkdir creates one level and reports failure only by its return value, which
					// is not checked; the catch sees only thrown errors.
					if (!fd.exists())
						fd.mkdir();
					
	 				fd = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 77+27), e);
				}
				
				baseDir += File.separatorChar + name;
				
				try
				{
					fd = new File(baseDir);
					if (!fd.exists())
						fd.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 12+76), e);
				}
			}
		}

		return baseDir;
	}
	
	
	public String getStreamKeyPath()
	{
		String baseDir = streamKeyDir;
		if (baseDir.length() == 0)
		{
			// Same derivation as getStreamStoragePath, with its own default subfolder and the
			// streamKeyDir setting.
			baseDir = application.getApplicationPath() + File.separatorChar + JSON.insert("", 996/182);
			if (application.isRunning())
			{
				File fd = null;
				try
				{
					fd = new File(baseDir);
					if (!fd.exists())
						fd.mkdir();
	
					fd = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 56+49), e);
				}
				
				baseDir += File.separatorChar + name;
				
				try
				{
					fd = new File(baseDir);
					if (!fd.exists())
						fd.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -10-(-5)), e);
				}
			}
		}

		return baseDir;
	}

	public String getRsoStoragePath()
	{
		String baseDir = rsoStorageDir;
		if (baseDir.length() == 0)
		{
			// Same derivation as getStreamStoragePath, for shared-object storage; init calls this
			// before loading persistent shared objects.
			baseDir = application.getApplicationPath() + File.separatorChar + Base64.concat(8-(-38), "");
			if (application.isRunning())
			{
				File fd = null;
				try
				{
					fd = new File(baseDir);
					if (!fd.exists())
						fd.mkdir();
					
	 				fd = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 92+40), e);
				}
				
				baseDir += File.separatorChar + name;
				
				try
				{
					fd = new File(baseDir);
					if (!fd.exists())
						fd.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 63-(7)), e);
				}
			}
		}

		return baseDir;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public String getStreamType()
	{
		return streamType;
	}
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock that guards clients and the session collections, for callers that need to
	 * hold it across several calls.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/**
	 * Current number of clients, read under the read lock; getClientCountTotal reports the
	 * cumulative count instead.
	 */
	public int getClientCount()
	{
		int clientCount = 0;
		clientsLock.readLock().lock();
		try
		{
			clientCount = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(7*35, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clientCount;
	}
	public int getClientCountTotal()
	{
		int clientCount = 0;
		clientsLock.readLock().lock();
		try
		{
			clientCount = clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -4-33), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clientCount;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 731/156), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}		
	}
	/*
	 * Gets a copy of the client list in the application instance
	 * @return clients
	 */
	public List<IClient> getClients()
	{
		List<IClient> clients = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			clients.addAll(this.clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(74-57, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clients;
	}
	
	public IClient getClient(int id)
	{
		IClient c = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(25*29, ""));
		return c;
	}

	/**
	 * Looks the client up through the virtual host by id rather than in this instance's list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}
	
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}
	
	/**
	 * true selects the persistent store, false the in-memory one.
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return (persistent?persistentSharedObjects:sharedObjects);
	}	

	/*
	 * LiveStreamPacketizerActionNotify Listeners
	 */	
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify lspan)
	{
		synchronized(packetizerNotifiers)
		{
			packetizerNotifiers.add(lspan);
		}
	}
	
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify lspan)
	{
		synchronized(packetizerNotifiers)
		{
			packetizerNotifiers.remove(lspan);
		}
	}
	
	/**
	 * DVR stream managers arrive here as packetizers. They are routed to the DVR stream manager
	 * listeners and return early, so packetizer listeners never see them. Listeners run on a copy
	 * taken under the set's monitor, and an exception from one stops the remaining ones because
	 * there is no per-listener catch.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer lsp, String streamName)
	{
		if (lsp instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)lsp, streamName);
			return;
		}
		
		List<ILiveStreamPacketizerActionNotify> notifyListLocal = null;
		synchronized(packetizerNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify n : notifyListLocal)
			n.onLiveStreamPacketizerCreate(lsp, streamName);
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer lsp)
	{
		if (lsp instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)lsp);
			return;
		}
		
		List<ILiveStreamPacketizerActionNotify> notifyListLocal = null;
		synchronized(packetizerNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify n : notifyListLocal)
			n.onLiveStreamPacketizerDestroy(lsp);
	}

	/**
	 * For DVR stream managers the stream name is dropped, since notifyDvrStreamManagerInit takes
	 * only the manager.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer lsp, String streamName)
	{
		if (lsp instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)lsp);
			return;
		}
		
		List<ILiveStreamPacketizerActionNotify> notifyListLocal = null;
		synchronized(packetizerNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify n : notifyListLocal)
			n.onLiveStreamPacketizerInit(lsp, streamName);		
	}

	/*
	 * LiveStreamTranscoderNotify Listeners
	 */	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify ln)
	{
		synchronized(transcoderNotifiers)
		{
			transcoderNotifiers.add(ln);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify ln)
	{
		synchronized(transcoderNotifiers)
		{
			transcoderNotifiers.remove(ln);
		}
	}

	/**
	 * Same copy-then-call pattern as the packetizer notifications, without DVR routing; a throwing
	 * listener ends the loop.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder lst, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> notifyListLocal = null;
		synchronized(transcoderNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify n : notifyListLocal)
			n.onLiveStreamTranscoderCreate(lst, stream);
	}
	
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder lst, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> notifyListLocal = null;
		synchronized(transcoderNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify n : notifyListLocal)
			n.onLiveStreamTranscoderDestroy(lst, stream);
	}
	
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder lst, IMediaStream stream)
	{
		List<ILiveStreamTranscoderNotify> notifyListLocal = null;
		synchronized(transcoderNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify n : notifyListLocal)
			n.onLiveStreamTranscoderInit(lst, stream);		
	}
	
	/*
	 * MediaReader Listeners
	 */	
	public void addMediaReaderListener(IMediaReaderActionNotify mrl)
	{
		synchronized(mediaReaderNotifiers)
		{
			mediaReaderNotifiers.add(mrl);
		}
	}
	
	public void removeMediaReaderListener(IMediaReaderActionNotify mrl)
	{
		synchronized(mediaReaderNotifiers)
		{
			mediaReaderNotifiers.remove(mrl);
		}
	}
	
	/**
	 * Media reader events use the same copy-then-call pattern; the five notify methods differ only
	 * in the callback they invoke.
	 */
	public void notifyMediaReaderCreate(IMediaReader mr)
	{
		List<IMediaReaderActionNotify> notifyListLocal = null;
		synchronized(mediaReaderNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify n : notifyListLocal)
			n.onMediaReaderCreate(mr);
	} 
	
	public void notifyMediaReaderInit(IMediaReader mr, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> notifyListLocal = null;
		synchronized(mediaReaderNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify n : notifyListLocal)
			n.onMediaReaderInit(mr, stream);
	}
	
	public void notifyMediaReaderOpen(IMediaReader mr, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> notifyListLocal = null;
		synchronized(mediaReaderNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify n : notifyListLocal)
			n.onMediaReaderOpen(mr, stream);
	} 
	
	public void notifyMediaReaderExtractMetaData(IMediaReader mr, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> notifyListLocal = null;
		synchronized(mediaReaderNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify n : notifyListLocal)
			n.onMediaReaderExtractMetaData(mr, stream);
	} 
	
	public void notifyMediaReaderClose(IMediaReader mr, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> notifyListLocal = null;
		synchronized(mediaReaderNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify n : notifyListLocal)
			n.onMediaReaderClose(mr, stream);
	} 
	
	/*
	 * MediaCasterListeners
	 */
	public void addMediaCasterListener(IMediaCasterNotify mcl)
	{
		synchronized(mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(mcl);
		}
	}
	
	/**
	 * IMediaCasterNotify2 listeners go into the same set as plain ones, which requires
	 * IMediaCasterNotify2 to extend IMediaCasterNotify. The single remove method therefore serves
	 * both kinds.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 mcl)
	{
		synchronized(mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(mcl);
		}
	}
	
	public void removeMediaCasterListener(IMediaCasterNotify mcl)
	{
		synchronized(mediaCasterNotifiers)
		{
			mediaCasterNotifiers.remove(mcl);
		}
	}
	
	/**
	 * Unlike the packetizer and reader notifications, each listener call has its own try, so a
	 * failing listener is logged and the rest are still called.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mc)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				n.onMediaCasterCreate(mc);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(597/104, ""), e);
			}
		}
	}
	
	public void notifyMediaCasterDestroy(IMediaCaster mc)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				n.onMediaCasterDestroy(mc);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 24-(-5)), e);					
			}
		}
	}
	
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mc, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				n.onRegisterPlayer(mc, player);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -46-(-11)), e);
			}
		}
	}
		
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mc, IMediaStreamPlay player)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				n.onUnRegisterPlayer(mc, player);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(-58-(-13), ""), e);
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mc, IMediaStream stream)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				n.onSetSourceStream(mc, stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(-16-(-60), ""), e);
			}
		}
	}
	
	/**
	 * The connect and stream lifecycle events exist only on IMediaCasterNotify2; plain
	 * IMediaCasterNotify listeners in the set are skipped for them.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mc)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				if (n instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)n).onConnectStart(mc);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(88+66, ""), e);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mc)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				if (n instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)n).onConnectSuccess(mc);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 888/138), e);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mc)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				if (n instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)n).onConnectFailure(mc);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 15-5), e);
			}
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mc)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				if (n instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)n).onStreamStart(mc);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(47*41, ""), e);
			}
		}
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mc)
	{
		List<IMediaCasterNotify> notifyListLocal = null;
		synchronized(mediaCasterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify n : notifyListLocal)
		{
			try
			{
				if (n instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)n).onStreamStop(mc);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 59-55), e);
			}
		}
	}
	
	/*
	 * ClientListeners
	 */
	public void addClientListener(IClientNotify cl)
	{
		// Client listeners are called by initClient on connect and by shutdownClient on
		// disconnect; nothing in this class triggers the accept and reject notifications.
		synchronized(clientNotifiers)
		{
			clientNotifiers.add(cl);
		}
	}

	public void removeClientListener(IClientNotify cl)
	{
		synchronized(clientNotifiers)
		{
			clientNotifiers.remove(cl);
		}
	}
	
	public void addRTPListener(IRTPSessionNotify cl)
	{
		synchronized(rtpNotifiers)
		{
			rtpNotifiers.add(cl);
		}
	}
	
	public void removeRTPListener(IRTPSessionNotify cl)
	{
		synchronized(rtpNotifiers)
		{
			rtpNotifiers.remove(cl);
		}
	}
	
	/**
	 * RTP session notifications use copy-then-call with no per-listener catch.
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> notifyListLocal = null;
		synchronized(rtpNotifiers)
		{
			notifyListLocal = new ArrayList<IRTPSessionNotify>(rtpNotifiers);
		}
		for (IRTPSessionNotify n : notifyListLocal)
			n.onRTPSessionCreate(rtpSession);
	}
	
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> notifyListLocal = null;
		synchronized(rtpNotifiers)
		{
			notifyListLocal = new ArrayList<IRTPSessionNotify>(rtpNotifiers);
		}
		for (IRTPSessionNotify n : notifyListLocal)
			n.onRTPSessionDestroy(rtpSession);
	}
	
	public void addHTTPListener(IHTTPSessionNotify cl)
	{
		synchronized(httpNotifiers)
		{
			httpNotifiers.add(cl);
		}
	}
	
	public void removeHTTPListener(IHTTPSessionNotify cl)
	{
		synchronized(httpNotifiers)
		{
			httpNotifiers.remove(cl);
		}
	}
	
	/**
	 * HTTP session listeners also receive this instance, so one listener can serve several
	 * instances.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		List<IHTTPSessionNotify> notifyListLocal = null;
		synchronized(httpNotifiers)
		{
			notifyListLocal = new ArrayList<IHTTPSessionNotify>(httpNotifiers);
		}
		for (IHTTPSessionNotify n : notifyListLocal)
			n.notifyHTTPSessionCreate(this, httpSession);
	}
	
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		List<IHTTPSessionNotify> notifyListLocal = null;
		synchronized(httpNotifiers)
		{
			notifyListLocal = new ArrayList<IHTTPSessionNotify>(httpNotifiers);
		}
		for (IHTTPSessionNotify n : notifyListLocal)
			n.notifyHTTPSessionDestroy(this, httpSession);
	}

	/*
	 * MediaWriter listeners
	 */
	public void addMediaWriterListener(IMediaWriterActionNotify writerNotify)
	{
		synchronized(mediaWriterNotifiers)
		{
			mediaWriterNotifiers.add(writerNotify);
		}
	}
	
	public void removeMediaWriterListener(IMediaWriterActionNotify writerNotify)
	{
		synchronized(mediaWriterNotifiers)
		{
			mediaWriterNotifiers.remove(writerNotify);
		}
	}
	
	/**
	 * Listeners receive the stream and the file that was written.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		List<IMediaWriterActionNotify> notifyListLocal = null;
		synchronized(mediaWriterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		for (IMediaWriterActionNotify n : notifyListLocal)
			n.onWriteComplete(stream, file);
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		List<IMediaWriterActionNotify> notifyListLocal = null;
		synchronized(mediaWriterNotifiers)
		{
			notifyListLocal = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		for (IMediaWriterActionNotify n : notifyListLocal)
			n.onFLVAddMetadata(stream, metadata);
	}

	/*
	 * ModuleListeners
	 */
	public void addModuleListener(IModuleNotify cl)
	{
		synchronized(moduleNotifiers)
		{
			moduleNotifiers.add(cl);
		}
	}

	public void removeModuleListener(IModuleNotify cl)
	{
		synchronized(moduleNotifiers)
		{
			moduleNotifiers.remove(cl);
		}
	}

	/**
	 * Module notifications are sent by notifyModuleLoadAll and notifyModuleUnloadAll; shutdown
	 * calls the latter.
	 */
	public void notifyModuleLoad(ModuleItem mi)
	{
		List<IModuleNotify> notifyListLocal = null;
		synchronized(moduleNotifiers)
		{
			notifyListLocal = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		for (IModuleNotify n : notifyListLocal)		
			n.onModuleLoad(mi);
	}	

	public void notifyModuleUnload(ModuleItem mi)
	{
		List<IModuleNotify> notifyListLocal = null;
		synchronized(moduleNotifiers)
		{
			notifyListLocal = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		for (IModuleNotify n : notifyListLocal)
			n.onModuleUnload(mi);		
	}	

	public void notifyClientConnect(IClient client)
	{
		List<IClientNotify> notifyListLocal = null;
		synchronized(clientNotifiers)
		{
			notifyListLocal = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify n : notifyListLocal)
			n.onClientConnect(client);
	}

	public void notifyClientDisconnect(IClient client)
	{
		List<IClientNotify> notifyListLocal = null;
		synchronized(clientNotifiers)
		{
			notifyListLocal = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify n : notifyListLocal)
			n.onClientDisconnect(client);
	}

	public void notifyClientAccept(IClient client)
	{
		List<IClientNotify> notifyListLocal = null;
		synchronized(clientNotifiers)
		{
			notifyListLocal = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify n : notifyListLocal)
			n.onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		List<IClientNotify> notifyListLocal = null;
		synchronized(clientNotifiers)
		{
			notifyListLocal = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify n : notifyListLocal)
			n.onClientReject(client);
	}


	/*
	 * MediaStreamListeners
	 */
	public void addMediaStreamListener(IMediaStreamNotify cl)
	{
		// Stream listeners are kept by the stream map rather than in a set here.
		streams.addMediaStreamListener(cl);	
	}

	public void removeMediaStreamListener(IMediaStreamNotify cl)
	{
		streams.removeMediaStreamListener(cl);		
	}

	/*
	 * SharedObjectListeners
	 */
	public void addSharedObjectListener(ISharedObjectNotify cl, boolean persistent)
	{
		(persistent?persistentSharedObjects:sharedObjects).addSharedObjectListener(cl);
	}

	/**
	 * The persistent flag selects which shared object store holds the listener, so a listener must
	 * be removed with the same flag it was added with.
	 */
	public void removeSharedObjectListener(ISharedObjectNotify cl, boolean persistent)
	{
		(persistent?persistentSharedObjects:sharedObjects).removeSharedObjectListener(cl);
	}

	/**
	 * Snapshots the client, RTP and HTTP collections under the read lock, skipping empty ones.
	 * Then, outside the lock, each member adds its counts into ioPerformance. Returns that live
	 * aggregate object, not a copy.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsLocal = null;
		List<RTPSession> rtpSessionsLocal = null;
		List<IHTTPStreamerSession> httpStreamerSessionsLocal = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsLocal = new ArrayList<IClient>();
				clientsLocal.addAll(clients);
			}
			
			if (rtpSessions.size() > 0)
			{
				rtpSessionsLocal = new ArrayList<RTPSession>();
				rtpSessionsLocal.addAll(rtpSessions);
			}
			
			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsLocal = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsLocal.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 55-(-13)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsLocal != null)
		{
			// The cast requires each client to be a Client.
			for(IClient client:clientsLocal)
			{
				((Client)client).addIOPerformance(ioPerformance);
			}
		}

		if (httpStreamerSessionsLocal != null)
		{
			for(IHTTPStreamerSession httpStreamerSession:httpStreamerSessionsLocal)
			{
				httpStreamerSession.addIOPerformance(ioPerformance);
			}
		}

		if (rtpSessionsLocal != null)
		{
			for(RTPSession rtpSession:rtpSessionsLocal)
			{
				rtpSession.addIOPerformance(ioPerformance);
			}
		}
		
		return ioPerformance;
	}


	/**
	 * type must be 0..7, or the array access throws before the lock is taken. Type 0 gathers
	 * clients, type 1 RTP sessions, and types 2, 3 and 4 HTTP sessions of protocol 1, 0 and 2. Any
	 * other type gathers nothing and returns its counter as it stands.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> clientsLocal = null;
		List<RTPSession> rtpSessionsLocal = null;
		List<IHTTPStreamerSession> httpStreamerSessionsLocal = null;
		IOPerformanceCounter ioPerformanceLocal =ioPerformanceByType[type];

		clientsLock.readLock().lock();
		try
		{
			if (type == 0 && clients.size() > 0)
			{
				clientsLocal = new ArrayList<IClient>();
				clientsLocal.addAll(clients);
			}
			
			if (type == 1 && rtpSessions.size() > 0)
			{
				rtpSessionsLocal = new ArrayList<RTPSession>();
				rtpSessionsLocal.addAll(rtpSessions);
			}
			
			if (type == 2 || type == 3 || type == 4)
			{
				// map the counter type to the HTTP session protocol
				int t = -1;
				// For example, type 3 maps to t = 0, so only httpStreamerSessionsByProtocol[0] is
				// read. This matches removeHTTPStreamerSession, which folds protocol 0 sessions
				// into slot 3.
				switch(type)
				{
					case 2:
						t = 1;
						break;
					case 3:
						t = 0;
						break;
					case 4:
						t = 2;
						break;
				}
				
				if (t >= 0 && t<httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[t].size() > 0)
					{
						httpStreamerSessionsLocal = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsLocal.addAll(httpStreamerSessionsByProtocol[t]);
					}
				}
			}
			

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 388/93), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsLocal != null)
		{
			for(IClient client:clientsLocal)
			{
				((Client)client).addIOPerformance2(ioPerformanceLocal);
			}
		}

		if (httpStreamerSessionsLocal != null)
		{
			for(IHTTPStreamerSession httpStreamerSession:httpStreamerSessionsLocal)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceLocal);
			}
		}

		if (rtpSessionsLocal != null)
		{
			for(RTPSession rtpSession:rtpSessionsLocal)
			{
				rtpSession.addIOPerformance2(ioPerformanceLocal);
			}
		}
		
		return ioPerformanceLocal;
	}

	/**
	 * Refreshes the type's counter, clones it, lets addDifference add the change since the
	 * previous snapshot into ioPerform, then stores the clone. The snapshot is shared by every
	 * caller, so two callers polling the same type split the change between them.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerform)
	{
		updateIOPerformance(type);
		
		// clone gives a snapshot that later updates to the live counter do not touch.
		IOPerformanceCounter ioPerformNow = ioPerformanceByType[type].clone();
		ioPerform.addDifference(ioPerformNow, lastIOPerformanceByType[type]);
		lastIOPerformanceByType[type] = ioPerformNow;
		
		return ioPerformanceByType[type];
	}

	/**
	 * Aggregate version of the method above, with lastIOPerformance as the shared snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerform)
	{
		updateIOPerformance();
		
		IOPerformanceCounter ioPerformNow = ioPerformance.clone();
		ioPerform.addDifference(ioPerformNow, lastIOPerformance);
		lastIOPerformance = ioPerformNow;
		
		return ioPerformance;
	}

	/**
	 * Returns the live counter without refreshing it; values are as of the last
	 * updateIOPerformance call.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	/**
	 * The message getters read ioPerformance as last updated; call updateIOPerformance first for
	 * current values.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	/**
	 * type indexes the eight-slot array, so it must be 0..7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * Start date and running time come from elapsedTimer, created together with the instance.
	 */
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Publishes elapsedTimer.getTime() divided by 1000.0 as a global log value; 90500 becomes
	 * 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -27-(-8)), new Double(elapsedTimer.getTime()/1000.0));		
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	public void broadcastMsg(List<IClient> clients, String handler)
	{	
		broadcastMsg(clients, handler, (Object[])null);
	}
	
	/**
	 * Arguments are converted to AMF once and reused for every client. null entries are skipped,
	 * and an element that is not a Client throws ClassCastException in the loop.
	 */
	public void broadcastMsg(List<IClient> clients, String handler, Object... arguments)
	{
		AMFData [] convertParams = AMFUtils.convertParams(arguments);
		for (Client client:(List<Client>)(List<?>)clients)
		{
			if(client == null)
			{
				continue;
			}
			
			client.callInternal(handler, null, convertParams);
		}
	}
	
	public void broadcastMsg(String handler)
	{
		broadcastMsg(handler, (Object[])null);
	}
	
	/**
	 * Copies the client list under the read lock and calls each client after releasing it, so a
	 * call that leads to client removal does not wait on this lock.
	 */
	public void broadcastMsg(String handler, Object... argsList)
	{
		AMFData [] convertParams = AMFUtils.convertParams(argsList);
		List<Client> clientList = null;
		clientsLock.readLock().lock();
		try
		{
			clientList = new ArrayList<Client>((List<Client>)(List<?>)clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(-90+110, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (Client client:clientList)
		{
			client.callInternal(handler, null, convertParams);
		}
	}
	
	/**
	 * Removes any earlier entry first, so a stream moves between names instead of being listed
	 * twice. Example: stream S is under a and is then added under b; a loses S and disappears if
	 * that leaves it empty, and b gains S.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(stream);
			
			playStreamNames.put(stream, streamName);
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
			{
				streamList.add(stream);
			}
			else
			{
				List<IMediaStream> m1 = new ArrayList<IMediaStream>();
				m1.add(stream);
				playStreamsByName.put(streamName, m1);
			}
		}
	}
	
	/**
	 * Empty name lists are dropped, so the key set holds only names with at least one playing
	 * stream; a stream never added is ignored.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);
				
				List<IMediaStream> m1 = playStreamsByName.get(streamName);
	
				if (m1 != null)
				{
					m1.remove(stream);
					if (m1.size() == 0)
					{
						playStreamsByName.remove(streamName);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a fresh name-to-count map under the monitor; callers may keep it without further
	 * locking.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> lm = new HashMap<String, Integer>();
		synchronized(playStreamsByName)
		{
			Set<String> keys = playStreamsByName.keySet();
			
			Iterator<String> it = keys.iterator();
			while(it.hasNext())
			{
				String name = it.next();		
				lm.put(name, new Integer(playStreamsByName.get(name).size()));		
			}
		}
		
		return lm;
	}
	
	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				count = streamList.size();
		}
		return count;
	}
	
	/**
	 * Returns null, not an empty list, when no stream plays under the name; otherwise returns a
	 * copy.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> streamList = null;

		synchronized(playStreamsByName)
		{
			List<IMediaStream> m1 = playStreamsByName.get(streamName);
			if (m1 != null)
			{
				streamList = new ArrayList<IMediaStream>(m1);
			}			
		}
		
		return streamList;		
	}
	
	public MediaCasterStreamMap getMediaCasterStreams() 
	{
		return mediaCasterStreams;
	}

	/**
	 * Each map's watchdog runs in its own try, so a failure in the media caster watchdog does not
	 * skip the stream watchdog.
	 */
	public void doWatchdog()
	{
		try
		{
			mediaCasterStreams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(13*55, ""), e);
		}

		try
		{
			streams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -81+113), e);
		}
	}
	
    /**
     * Count comes from the stream map.
     */
    public int getStreamCount()
    {
    	return streams.getCount();
    }
    
    public ModuleFunctions getModFunctions()
    {
    	return modFunctions;
    }
    
	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Null when no module of that name is listed.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object mod = null;
		ModuleItem mi = moduleList.getModuleItem(moduleName);
		if (mi != null)
			mod = mi.getInstance();
		return mod;
	}

	/**
	 * -1 when the stream map has no stream of that name; otherwise the stream's source id.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
			return -1;
		return stream.getSrc();
	}
	
	@Override
	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}

	/**
	 * Stored as given with no range check, replacing the value copied from the virtual host.
	 */
	@Override
	public void setApplicationTimeout(int timeoutMsec)
	{
		this.applicationTimeout = timeoutMsec;
	}
	
	@Override
	public int getPingTimeout()
	{
		return this.pingTimeout;
	}

	@Override
	public void setPingTimeout(int timeoutMsec)
	{
		this.pingTimeout = timeoutMsec;
	}
	
	@Override
	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}

	@Override
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@Override
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	@Override
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	@Override
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	/**
	 * Null means no domain list; parseAllowDomains never leaves an empty array here.
	 */
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	

	/**
	 * null clears the domain list. Otherwise the string is split on a separator, entries are
	 * trimmed and blanks dropped; if none remain, the field stays null rather than becoming an
	 * empty array.
	 */
	public void parseAllowDomains(String domains)
	{
		if (domains == null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> allowDomainList = new ArrayList<String>();

		String domainsArray[] = domains.split(JSON.insert("", -64-53));
		for (int n=0; n<domainsArray.length; n++)
		{
			String domainTrim = domainsArray[n].trim();
			if (domainTrim.length() > 0)
				allowDomainList.add(domainTrim);
		}

		if (allowDomainList.size() > 0)
			allowDomains = allowDomainList.toArray(new String[0]);
	}

	/**
	 * -1 by default, which initClient treats as leaving the client's idle frequency alone.
	 */
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds a variable map from the vhost name and home path (only when a vhost is present), the
	 * application name and this instance's name. It expands references to them in baseDir through
	 * SystemUtils and logs the result at debug level.
	 */
	public String decodeStorageDir(String baseDir)
	{
		Map<String, String> envMap = new HashMap<String, String>();

		if(getVHost()!=null)
		{
			envMap.put(JSON.insert("", 39*53), getVHost().getName());
			envMap.put(JSON.insert("", -60-62), getVHost().getHomePath());
		}
		envMap.put(Base64.concat(76+77, ""), getApplication().getName());
		if(this!=null)
		{
			envMap.put(JSON.insert("", 35+122), getName());
		}
		String expandedPath = SystemUtils.expandEnvironmentVariables(baseDir, envMap);
		WMSLoggerFactory.getLogger(null).debug(Base64.concat(1042/169, "")+baseDir+""+expandedPath);
		return expandedPath; 
	}

	/**
	 * Walks up from the path until it finds an existing ancestor, collecting each missing level's
	 * tail (separator included) at the front of dirTrees, then creates them top-down with one
	 * mkdir each. With the limit at 25, for /data/a/b/c with /data present, dirTrees becomes /a,
	 * /b, /c and three folders are made; 25 or more missing levels means nothing is created.
	 */
	private final void createDirectories(String uri)
	{
		if (maxStorageDirDepth <= 0)
			return;
		
		ArrayList<String> dirTrees = new ArrayList<String>();
		uri = uri.replace("", "");
		File file = new File(uri);
		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 51*5)+file);
		// Paths that begin with this prefix are left alone.
		if(uri.startsWith(Base64.concat(338/102, "")))
		{
			return;
		}
		int dayCount = 0;
		// dayCount counts missing levels; reaching maxStorageDirDepth ends the walk with a
		// warning.
		while(!file.exists())
		{
			String parent = file.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 1507/233)+parent);
			// A null parent means the top of the path was reached without finding an existing
			// folder.
			if(parent == null)
			{
				break;
			}
			String pathVal = file.toString().substring(parent.length(), file.toString().length());
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 1013/174)+pathVal);
			dirTrees.add(0, pathVal);
			file = new File(parent);
			dayCount++;
			if (dayCount >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", -9-50)+maxStorageDirDepth+Base64.concat(21*19, "")+uri);
				break;
			}
		}
		// The walk ended on the depth limit, so no folder is created.
		if (dayCount >= maxStorageDirDepth)
		{
			return;
		}
		// Creation restarts from the existing ancestor's absolute path, so a relative input still
		// yields folders at absolute locations.
		String dirStr = file.getAbsolutePath();
		for(Iterator<String> it = dirTrees.iterator();it.hasNext();)
		{
			dirStr += it.next();
			File nextDir = new File(dirStr);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 21+9)+nextDir);
				// mkdir reports failure by its return value; the catch only ends creation on a
				// thrown error such as a security exception.
				nextDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(1247/193, "")+dirStr+Base64.concat(26+18, ""), e);
				break;
			}
		}

	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path, so the getter returns it with variables already substituted, and
	 * creates the missing folders at once.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createDirectories(this.streamStorageDir);
	}
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createDirectories(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createDirectories(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String s)
	{
		streamReadAccess = s;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String s)
	{
		streamWriteAccess = s;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String s)
	{
		sharedObjectReadAccess = s;
	}
	
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String s)
	{
		sharedObjectWriteAccess = s;
	}
    
	public String getRTPPublishAuthenticationMethod()
	{
		// A specific method overrides the default; setting it back to null falls back to
		// rtpDefaultAuthenticationMethod.
		return(this.rtpPublishAuthenticationMethod != null)?this.rtpPublishAuthenticationMethod:this.rtpDefaultAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String s)
	{
		this.rtpPublishAuthenticationMethod = s;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return(this.rtpPlayAuthenticationMethod != null)?this.rtpPlayAuthenticationMethod:this.rtpDefaultAuthenticationMethod;
	}
	public void setRTPPlayAuthenticationMethod(String s)
	{
		rtpPlayAuthenticationMethod = s;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}
	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime)
	{
		this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}
	
	/**
	 * Returns an empty list, never null, when no session is registered under the name.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> rtpSessionsLocal = new ArrayList<RTPSession>();
		
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> m1 = rtpSessionsByName.get(streamName);
			if (m1 != null)
			{
				rtpSessionsLocal.addAll(m1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(49*43, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpSessionsLocal;
	}
	
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> rtpSessionsLocal = new ArrayList<RTPSession>();
		
		clientsLock.readLock().lock();
		try
		{
			rtpSessionsLocal.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(1049/194, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpSessionsLocal;
	}

	/**
	 * Counts per stream name, built under the read lock into a fresh map.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> lm = new HashMap<String, Integer>();
		
		clientsLock.readLock().lock();
		try
		{
			Set<String> keys = rtpSessionsByName.keySet();
			
			Iterator<String> it = keys.iterator();
			while(it.hasNext())
			{
				String name = it.next();		
				lm.put(name, new Integer(rtpSessionsByName.get(name).size()));		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 44+54), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return lm;
	}
	

	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> rtpSessionsLocal = rtpSessionsByName.get(streamName);
			if (rtpSessionsLocal != null)
				count = rtpSessionsLocal.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(12-51, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	  
	public int getRTPSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(-60-(-18), ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	  
	/**
	 * Adds to the flat list only, with no duplicate check or name indexing, and bumps the
	 * cumulative count. registerPlayRTPSession checks contains, so a session added here and
	 * registered later is counted once.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			
			rtpSessions.add(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(55*45, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session by its RTSP stream name when both exist, with no duplicates in the name
	 * list. The flat list gains the session, and the cumulative total grows, only if the session
	 * was not already present.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessionList = rtpSessionsByName.get(streamName);
					if (rtpSessionList == null)
					{
						rtpSessionList = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, rtpSessionList);
					}
					if (!rtpSessionList.contains(rtpSession))
						rtpSessionList.add(rtpSession);
				}
			}
			
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(100-98, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Folds the session's I/O into the aggregate and into slot 1 before taking the lock. Under the
	 * lock it removes the session from its name list, dropping the list when empty, and from the
	 * flat list.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceByType[1]);
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessionList = rtpSessionsByName.get(streamName);
					if (rtpSessionList != null)
					{
						rtpSessionList.remove(rtpSession);
						if (rtpSessionList.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(-33-(-30), ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0..6 yields an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> httpSessionsLocal = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		try
		{
			if (protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
				httpSessionsLocal.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -36-53), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpSessionsLocal;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> httpSessionsLocal = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		try
		{
			httpSessionsLocal.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(1181/227, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpSessionsLocal;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> httpSessionsLocal = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		try
		{
			if (protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> sessionsLocal = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (sessionsLocal != null)
					httpSessionsLocal.addAll(sessionsLocal);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(66+125, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpSessionsLocal;
	}
	
	/**
	 * Gathers the named sessions from all seven protocol maps.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> httpSessionsLocal = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		try
		{
			for(int n=0; n<this.httpStreamerSessionsByProtocol.length; n++)
			{
				List<IHTTPStreamerSession> sessionsLocal = httpStreamerSessionsByNameAndProtocol[n].get(streamName);
				if (sessionsLocal != null)
					httpSessionsLocal.addAll(sessionsLocal);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(41*59, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return httpSessionsLocal;
	}
	
	/**
	 * Counts per stream name for one protocol; an out-of-range protocol gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> lm = new HashMap<String, Integer>();
		
		clientsLock.readLock().lock();
		try
		{
			if (protocol >=0 && protocol < this.httpStreamerSessionsByNameAndProtocol.length)
			{
				Set<String> keys = this.httpStreamerSessionsByNameAndProtocol[protocol].keySet();
				
				Iterator<String> it = keys.iterator();
				while(it.hasNext())
				{
					String name = it.next();		
					lm.put(name, new Integer(httpStreamerSessionsByNameAndProtocol[protocol].get(name).size()));		
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -11-(-23)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return lm;
	}

	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			for(int n=0; n<this.httpStreamerSessionsByNameAndProtocol.length; n++)
			{
				List<IHTTPStreamerSession> sessionsLocal = httpStreamerSessionsByNameAndProtocol[n].get(streamName);
				if (sessionsLocal != null)
					count += sessionsLocal.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 835/237), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			if (protocol >=0 && protocol < this.httpStreamerSessionsByNameAndProtocol.length)
			{
				List<IHTTPStreamerSession> sessionsLocal = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (sessionsLocal != null)
					count = sessionsLocal.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(95+50, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}

	/**
	 * The bound is checked against httpStreamerSessionsByNameAndProtocol, which has the same seven
	 * slots as httpStreamerSessionsByProtocol.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			if (protocol >=0 && protocol < this.httpStreamerSessionsByNameAndProtocol.length)
			{
				count = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(29*51, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 13*45), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}

	/**
	 * Adds the session to the flat list, the protocol list and that protocol's per-name map, each
	 * without duplicates. clientCountTotal grows on every call, including for a session already
	 * present. A protocol outside 0..6 skips the indexed structures, and a null stream name skips
	 * the per-name map.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			
			if (!httpStreamerSessions.contains(httpSession))
				httpStreamerSessions.add(httpSession);
			int protocol = httpSession.getSessionProtocol();
			if (protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[protocol].contains(httpSession))
					httpStreamerSessionsByProtocol[protocol].add(httpSession);
				
				String streamName = httpSession.getStreamName();
				if (streamName !=null)
				{
					List<IHTTPStreamerSession> sessionsLocal = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
					if (sessionsLocal == null)
					{
						sessionsLocal = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[protocol].put(streamName, sessionsLocal);
					}
					
					if (!sessionsLocal.contains(httpSession))
						sessionsLocal.add(httpSession);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 216/40), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds I/O before locking: always into the aggregate, and by protocol into slot 3 for
	 * protocol 0, slot 2 for 1, slot 4 for 2 and slot 6 for 4; other protocols reach only the
	 * aggregate. Then removes the session from every structure under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		try
		{
			httpSession.addIOPerformance(ioPerformance);
			
			// map the session protocol to the counter type
			int protocolId = httpSession.getSessionProtocol();
			if (protocolId == 0)
			{
				httpSession.addIOPerformance2(ioPerformanceByType[3]);
			}
			else if (protocolId == 1)
			{
				httpSession.addIOPerformance2(ioPerformanceByType[2]);
			}
			else if (protocolId == 2)
			{
				httpSession.addIOPerformance2(ioPerformanceByType[4]);
			}
			else if (protocolId == 4)
			{
				httpSession.addIOPerformance2(ioPerformanceByType[6]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(31*37, ""), e);
		}
		
		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpSession);
			int protocol = httpSession.getSessionProtocol();
			if (protocol >=0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(httpSession);
				
				String streamName = httpSession.getStreamName();
				if (streamName !=null)
				{
					List<IHTTPStreamerSession> sessionsLocal = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
					if (sessionsLocal != null)
					{
						sessionsLocal.remove(httpSession);
						if (sessionsLocal.size() <= 0)
							httpStreamerSessionsByNameAndProtocol[protocol].remove(streamName);						
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 48+4), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
			
	}
	

	/**
	 * Copy of the publishers, taken under clientsLock.
	 */
	public List<Publisher> getPublishers()
	{		
		List<Publisher> publishersLocal = new ArrayList<Publisher>();
		
		clientsLock.readLock().lock();
		try
		{
			publishersLocal.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 21-(-19)), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return publishersLocal;
	}
	  
	public int getPublisherCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 18+116), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	/**
	 * No duplicate check; removePublisher drops one occurrence.
	 */
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(825/183, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}	
	}
	
	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 127+12), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
	}
	

	public WMSProperties getStreamProperties()
	{
		return (streamProperties);
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return (mediaReaderProperties);
	}

	public WMSProperties getMediaWriterProperties()
	{
		return (mediaWriterProperties);
	}
	
	public WMSProperties getRTPProperties()
	{
		return (rtpProperties);
	}
	
   	public WMSProperties getLiveStreamPacketizerProperties()
   	{
   		return(liveStreamPacketizerProperties);
   	}
   	
	public WMSProperties getTranscoderProperties()
	{
		return(transcoderProperties);
	}

   	public WMSProperties getHTTPStreamerProperties()
   	{
   		return(httpStreamerProperties);
   	}
   	
    public WMSProperties getDvrProperties()
    {
    	return(dvrProperties);
    }
	
	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}
	
	@Override
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	@Override
	public void setMaxStorageDirDepth(int depth)
	{
		this.maxStorageDirDepth = depth;
	}
	
	/**
	 * Starts as a MediaStreamFileMapperBase; the setter replaces it without checks.
	 */
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper v)
	{
		streamFileMapper = v;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string, then rebuilds liveStreamPacketizerNames: the string is split on a
	 * separator, names are trimmed, blanks dropped and duplicates kept. Names missing from the
	 * vhost's packetizer definitions are logged but still added, and null clears the names.
	 * initClient copies the raw string, so clients set up earlier keep the old value.
	 */
	public void setLiveStreamPacketizerList(String value)
	{
		liveStreamPacketizerList = value;
		String[] liveStreamPacketizerArray = null;
		if(value != null)
		{
			value = value.replace("", "");
			value = value.replace("", "");

			liveStreamPacketizerArray = value.split(Base64.concat(1094/158, ""));
		}

		LiveStreamPacketizerList liveStreamPacketizerConfig = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			liveStreamPacketizerConfig = vhost.getLiveStreamPacketizerList();
		
		// The names are rebuilt under the list's monitor, so containsLiveStreamPacketizer never
		// sees a half-built list.
		synchronized (liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (liveStreamPacketizerArray != null)
			{
				for(int i=0;i<liveStreamPacketizerArray.length;i++)
				{
					String lspName = liveStreamPacketizerArray[i].trim();
					if (lspName.length() > 0)
					{
						if (liveStreamPacketizerConfig != null && !liveStreamPacketizerConfig.containsLiveStreamPacketizerDef(lspName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 125+32)+getApplication().getName()+""+getName()+JSON.insert("", 28+89)+lspName);
						liveStreamPacketizerNames.add(lspName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as setLiveStreamPacketizerList, checked against the vhost's transcoder
	 * definitions.
	 */
	public void setLiveStreamTranscoderList(String value)
	{
		liveStreamTranscoderList = value;
		String[] liveStreamTranscoderArray = null;
		if(value != null)
		{
			value = value.replace("", "");
			value = value.replace("", "");
			liveStreamTranscoderArray = value.split(JSON.insert("", 59+97));
		}
		
		LiveStreamTranscoderList liveStreamTranscoderConfig = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			liveStreamTranscoderConfig = vhost.getLiveStreamTranscoderList();

		synchronized (liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (liveStreamTranscoderArray != null)
			{
				for(int i=0;i<liveStreamTranscoderArray.length;i++)
				{
					String lstName = liveStreamTranscoderArray[i].trim();
					if (lstName.length() > 0)
					{
						if (liveStreamTranscoderConfig != null && !liveStreamTranscoderConfig.containsLiveStreamTranscoderDef(lstName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(1052/246, "")+getApplication().getName()+""+getName()+Base64.concat(27-13, "")+lstName);
						liveStreamTranscoderNames.add(lstName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing, checked against the vhost's HTTP streamer definitions; containsHTTPStreamer
	 * reads the resulting names.
	 */
	public void setHTTPStreamerList(String value)
	{
		httpStreamerList = value;
		String[] httpStreamerArray = null;
		if(value != null)
		{
			value = value.replace("", "");
			value = value.replace("", "");
			httpStreamerArray = value.split(JSON.insert("", 11-(-22)));
		}
		
		HTTPStreamerList httpStreamerConfig = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			httpStreamerConfig = vhost.getHTTPStreamerList();
		
		synchronized (httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (httpStreamerArray != null)
			{
				for(int i=0;i<httpStreamerArray.length;i++)
				{
					String lstName = httpStreamerArray[i].trim();
					if (lstName.length() > 0)
					{
						if (httpStreamerConfig != null && !httpStreamerConfig.containsHTTPStreamerDef(lstName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(4-(-8), "")+getApplication().getName()+""+getName()+JSON.insert("", 5*43)+lstName);
						httpStreamerNames.add(lstName);
					}
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match against the parsed names, under the list's monitor.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		boolean found = false;
		synchronized(httpStreamerNames)
		{
			found = httpStreamerNames.contains(name);
		}
		return found;
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		boolean found = false;
		synchronized(liveStreamPacketizerNames)
		{
			found = liveStreamPacketizerNames.contains(name);
		}
		return found;
	}

	public boolean containsDvrRecorder(String name)
	{
		boolean found = false;
		synchronized(dvrRecorderNames)
		{
			found = dvrRecorderNames.contains(name);
		}
		return found;
	}

	public boolean containsLiveStreamTranscoder(String name)
	{
		boolean found = false;
		synchronized(liveStreamTranscoderNames)
		{
			found = liveStreamTranscoderNames.contains(name);
		}
		return found;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the name or, when create is set, builds one. Building needs a
	 * vhost, its HTTP streamer list, a definition for the name and an application context class
	 * name; the class is loaded by reflection, instantiated and initialised with this instance and
	 * the definition. A missing piece or exception logs a warning and returns null without
	 * caching, so the next call tries again. Everything runs under the map's monitor, so at most
	 * one context is built per name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String contextName, boolean create)
	{
		IHTTPStreamerApplicationContext ctx = null;
		synchronized(httpStreamerContexts)
		{
			// A cached context is returned even when create is false.
			ctx = httpStreamerContexts.get(contextName);
			if (ctx == null && create)
			{
				IVHost vhost = this.getVHost();
				if (vhost == null)
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(19*55, ""));
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 3*11));
					else
					{	
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(contextName);
						if (httpStreamerItem == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 53*45)+contextName);
						else
						{
							String ctxClazz = httpStreamerItem.getApplicationContextClass();
							if (ctxClazz == null)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(507/109, "")+contextName);
							else
							{
								Class<?> clz;
								try
								{
									clz = Class.forName(ctxClazz);
									if (clz != null)
									{
										// newInstance needs an accessible no-argument constructor;
										// a class that is not an IHTTPStreamerApplicationContext
										// fails the cast and is caught below.
										ctx = (IHTTPStreamerApplicationContext)clz.newInstance();
										ctx.init(this, httpStreamerItem);
									}
									else
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(-42-(-10), "")+contextName+Base64.concat(39*63, ""));
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(37*11, "")+contextName+" ", e);
								}
								
								if (ctx != null)
									httpStreamerContexts.put(contextName, ctx);
							}
						}
					}
				}
			}
		}
		return ctx;
	}

	/**
	 * The list is created on first use; overlapping or repeated ranges are allowed, since
	 * validation only looks for a match.
	 */
	public void addRTPIncomingDatagramPortRange(int start, int end)
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpDatagramPortRanges.add(new DatagramPortRange(start, end));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * With no ranges every port is rejected. A single range is checked directly; otherwise the
	 * first range that accepts the port decides.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpDatagramPortRanges == null)
			return false;
		
		if (rtpDatagramPortRanges.size() == 1)
			return rtpDatagramPortRanges.get(0).isValid(port);
		
		boolean isPortValid = false;
		
		for (DatagramPortRange r:rtpDatagramPortRanges)
		{
			if (r.isValid(port))
			{
				isPortValid = true;
				break;
			}
		}

		
		return isPortValid;
	}

	public String readAppInstConfig(String xmlFileName)
	{
		return(Server.readXMLConfig(this.getStreamStoragePath()+""+xmlFileName));
	}

	public boolean writeAppInstConfig(String xmlFileName, String xmlString)
	{
		return(Server.writeXMLConfig(this.getStreamStoragePath()+""+xmlFileName, xmlString));		
	}

	/**
	 * The default packetizer control accepts every stream.
	 */
	public boolean isLiveStreamPacketize(String name, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Refuses streams that are themselves transcoder output, so a transcoded rendition is not fed
	 * back into the transcoder.
	 */
	public boolean isLiveStreamTranscode(String name, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	/**
	 * Replacing the control changes which streams shutdownLiveStreamPacketizers treats as
	 * packetized.
	 */
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	public boolean resetMediaCasterStream(String mediacasterName)
	{
		return resetMediaCasterStream(mediacasterName, MediaStream.BASE_STREAM_EXT);
	}
	
	/**
	 * For a media-list extension (content type 2), the list is parsed and a name group of the
	 * first segment's type-9 renditions is registered, skipping renditions flagged audio-only and
	 * repeated names; any other extension gives a single name. Each name is then split into base
	 * name and extension, and the media caster for the base name is force-reset; a name without a
	 * caster is only logged.
	 */
	public boolean resetMediaCasterStream(String name, String ext)
	{
		boolean okay = true;

		// force reset on the MediaCaster "name" streams
		IApplicationInstance appInstance = this;
		try
		{
			List<String> nameList = new ArrayList<String>();

			int contentType = appInstance.getMediaReaderContentType(ext);
			if (contentType == 2)
			{
				try
				{
					MediaList ml = MediaListUtils.parseMediaList(appInstance, name, ext, null);
					if (ml == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(983/174, "")+appInstance.getContextStr()+JSON.insert("", -65-45));
					else
					{
						MediaListSegment mls = ml.getFirstSegment();
						if (mls == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", -36-31)+appInstance.getContextStr()+JSON.insert("", 7+33));
						else
						{
							List<MediaListRendition> renditions = mls.getRenditions();
							if (renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(15+79, "")+appInstance.getContextStr()+JSON.insert("", -48-18));
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(name);
								nameGroup.setMediaList(ml);
								
								for(MediaListRendition r:renditions)
								{
									String rName = r.getName();
									if (r.getType() == 9)
									{
										if (r.isWowzaAudioOnly())
											continue;
										if (nameList.contains(rName))
											continue;
										
										nameList.add(rName);
										nameGroup.add(rName);
									}
								}
								appInstance.getStreams().addNameGroup(nameGroup);
							}
						}
					}
					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(68+42, "") + appInstance.getContextStr() + JSON.insert("", 8-7), e);
				}
			}
			else
				nameList.add(ext+""+name);

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			for(String name2:nameList)
			{				
				String[] streamName = ModuleUtils.decodeStreamExtension(name2, MediaStream.BASE_STREAM_EXT);
				String streamName1 = streamName[0];
				String streamExt = streamName[1];
 
				// The lookup uses the base name without its extension.
				MediaCasterStreamItem mcsi = mediaCasterStreams.getMediaCaster(streamName1);
				if (mcsi != null)
				{
					IMediaCaster mediaCaster = mcsi.getMediaCaster();
		    		mediaCaster.forceReset();

		    		WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.concat(231/37, "")+appInstance.getContextStr()+JSON.insert("", 120+72)+streamName1);
				}
				else
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.insert("", 1306/206)+appInstance.getContextStr()+JSON.insert("", 38+59)+streamName1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.concat(558/83, "") + appInstance.getContextStr() + Base64.concat(35*47, ""), e);
		}

		return okay;
	}
	
	/**
	 * Splits the file name into base name and extension with decodeStreamExtension and forwards
	 * both to the three-argument overload.
	 */
	public boolean startMediaCasterStream(String mediaCasterFileName, String mediaCasterName)
	{
		boolean okay = true;
		
		String fileExt = MediaStream.BASE_STREAM_EXT;
		String filePrefix = "";
		String[] streamName = ModuleUtils.decodeStreamExtension(mediaCasterFileName, fileExt);
		String mediacasterFileName1 = streamName[0];
		String mediacasterFileName2 = streamName[1];
		
		int lastSlashIndex = mediacasterFileName1.indexOf(Base64.concat(-7-(-11), ""));
		boolean hasFilePath = (lastSlashIndex >= 0);
		lastSlashIndex = mediacasterFileName1.indexOf("");
		if (!hasFilePath)
		{
			if (lastSlashIndex >= 0)
			{
				filePrefix = mediacasterFileName1.substring(lastSlashIndex+1);
				mediacasterFileName1 = mediacasterFileName1.substring(0, lastSlashIndex);
			}
		}
		
		okay = startMediaCasterStream(mediacasterFileName1, mediacasterFileName2, mediaCasterName);
		
		return okay;
	}
	
	/**
	 * Expands the name as resetMediaCasterStream does, then checks that the vhost defines
	 * mediaCasterName. An unknown name returns false, although a media-list name group has already
	 * been registered by then. Each name is started in turn, and one failure sets the result to
	 * false without stopping the others.
	 */
	public boolean startMediaCasterStream(String streamFileName, String streamFileExt, String mediaCasterName)
	{
		boolean okay = false;

		// start the streams for the media list
		IApplicationInstance appInstance = this;
		try
		{
			List<String> nameList = new ArrayList<String>();

			int contentType = appInstance.getMediaReaderContentType(streamFileExt);
			if (contentType == 2)
			{
				try
				{
					MediaList ml = MediaListUtils.parseMediaList(appInstance, streamFileName, streamFileExt, null);
					if (ml == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(55-32, "")+appInstance.getContextStr()+JSON.insert("", 121+92));
					else
					{
						MediaListSegment mls = ml.getFirstSegment();
						if (mls == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(-8-54, "")+appInstance.getContextStr()+Base64.concat(110+43, ""));
						else
						{
							List<MediaListRendition> renditions = mls.getRenditions();
							if (renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(39*5, "")+appInstance.getContextStr()+JSON.insert("", 22+33));
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamFileName);
								nameGroup.setMediaList(ml);
								
								for(MediaListRendition r:renditions)
								{
									if (r.getType() != 9)
										continue;
									if (r.isWowzaAudioOnly())
										continue;
									
									String rName = r.getName();
									if (nameList.contains(rName))
										continue;
									
									nameList.add(rName);
									nameGroup.add(rName);
								}
								appInstance.getStreams().addNameGroup(nameGroup);
							}
						}
					}
					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", -53-53) + appInstance.getContextStr() + Base64.concat(-14-49, ""), e);
				}
			}
			else
				nameList.add(streamFileExt+""+streamFileName);

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vHost = appInstance.getVHost();

			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
		
			// The media caster name is checked against the vhost definitions only after the name
			// list has been built.
			if (vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(33*15, "")+appInstance.getContextStr()+JSON.insert("", 869/179)+mediaCasterName);
				return false;
			}
			
			okay = true;
			try
			{
				for(String name2 : nameList)
				{
					// startStream returning false is logged and the loop carries on with the next
					// name.
					if (streamManager.startStream(name2, mediaCasterName))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.concat(564/116, "")+appInstance.getContextStr()+Base64.concat(109-21, "")+name2);
					else
					{
						okay = false;
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(59*43, "")+appInstance.getContextStr()+JSON.insert("", 67+73)+name2);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.concat(39*31, "") + appInstance.getContextStr() + JSON.insert("", 50-16), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 29*59) + appInstance.getContextStr() + JSON.insert("", 51*17), e);
		}
		
		return okay;
	}


	/**
	 * Stops by stream name through the stream manager; the outcome is only logged.
	 */
	public void stopMediaCasterStream(String name)
	{
		try
		{
			if (getMediaCasterStreams().getStreamManager().stopStream(name))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.insert("", 19*27)+name);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(56-24, "")+name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 59*49), e);
		}
	}
	
	public String getContextStr()
	{
		return this.application.getName()+""+getName();
	}

	/**
	 * Delegates to the stream map.
	 */
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return(rtpIdleFrequency);
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Records the time of the latest touch under the write lock, and getLastTouchTime reads it
	 * under the read lock, so the long is never read half-written.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 20+89), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long lastTime = 0;
		
		clientsLock.readLock().lock();
		try
		{
			lastTime = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 23*7), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return lastTime;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		this.applicationInstanceTouchTimeout = timeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return(this.rtspSessionTimeout);
	}
	public void setRTSPSessionTimeout(int timeoutMsec)
	{
		this.rtspSessionTimeout = timeoutMsec;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return(rtspMaximumPendingWriteBytes);
	}

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return(rtspBindIpAddress);
	}
	
	public void setRTSPBindIpAddress(String bindIp)
	{
		this.rtspBindIpAddress = bindIp;
	}

	public String getRTSPConnectionIpAddress()
	{
		return(rtspConnectionIpAddress);
	}
	
	public void setRTSPConnectionIpAddress(String connectionIp)
	{
		this.rtspConnectionIpAddress = connectionIp;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return(rtspConnectionAddressType);
	}
	
	public void setRTSPConnectionAddressType(String connectionIpType)
	{
		this.rtspConnectionAddressType = connectionIpType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return(rtspOriginIpAddress);
	}
	
	public void setRTSPOriginIpAddress(String originIp)
	{
		this.rtspOriginIpAddress = originIp;
	}

	public String getRTSPOriginAddressType()
	{
		return(rtspOriginAddressType);
	}
	
	public void setRTSPOriginAddressType(String originIpType)
	{
		this.rtspOriginAddressType = originIpType;
	}

	/**
	 * Default alias resolution used while this instance is its own alias provider: alias files are
	 * handled by MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String playValue)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, playValue);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String playValue)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, playValue);
	}
	
	public String internalResolvePlayAlias(String playValue)
	{
		return this.streamNameAliasProvider.resolvePlayAlias(this, playValue);
	}
	
	/**
	 * A provider implementing IMediaStreamNameAliasProvider2 also receives the client; otherwise
	 * the two-argument form is used and the client is ignored. The HTTP, RTP, packetizer and media
	 * caster overloads below follow the same rule.
	 */
	public String internalResolvePlayAlias(String playValue, IClient clientObj)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, playValue, clientObj);
		return this.streamNameAliasProvider.resolvePlayAlias(this, playValue);
	}
	
	public String internalResolvePlayAlias(String playValue, IHTTPStreamerSession httpObj)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, playValue, httpObj);
		return this.streamNameAliasProvider.resolvePlayAlias(this, playValue);
	}
	
	public String internalResolvePlayAlias(String playValue, RTPSession rtpObj)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, playValue, rtpObj);
		return this.streamNameAliasProvider.resolvePlayAlias(this, playValue);
	}
	
	public String internalResolvePlayAlias(String playValue, ILiveStreamPacketizer packetizer)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, playValue, packetizer);
		return this.streamNameAliasProvider.resolvePlayAlias(this, playValue);
	}

	public String internalResolveStreamAlias(String playValue)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, playValue);
	}

	public String internalResolveStreamAlias(String playValue, IMediaCaster mediacaster)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, playValue, mediacaster);
		return this.streamNameAliasProvider.resolveStreamAlias(this, playValue);
	}
	
	public boolean isValidateFMLEConnections()
	{
		return(validateFMLEConnections);
	}
	
	public void setValidateFMLEConnections(boolean state)
	{
		this.validateFMLEConnections = state;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
    /**
     * The default DVR control records every stream.
     */
    public boolean shouldDvrRecord(String streamName, IMediaStream srcStream)
    {
    	return true;
    }
    
    public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
    {
    	return(liveStreamDvrRecorderControl);
    }
    
    public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl control)
    {
    	this.liveStreamDvrRecorderControl = control;
    }
	
    public String getDvrRecorderList()
    {
    	return(dvrRecorderList);
    }
    
    /**
     * Same parsing as setLiveStreamPacketizerList, checked against the vhost's DVR recorder
     * definitions.
     */
    public void setDvrRecorderList(String list)
    {
    	dvrRecorderList = list;
    	String[] dvrRecorderArray = null;
    	if (list != null)
    	{
			list = list.replace("", "");
			list = list.replace("", "");
			dvrRecorderArray = list.split(JSON.insert("", 934/198));
    	}
    	
		DvrRecorderList dvrRecorderConfig = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			dvrRecorderConfig = vhost.getDvrRecorderList();
		
		// Rebuilt under the list's monitor, like the other name lists, which containsDvrRecorder
		// also uses.
		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (dvrRecorderArray != null)
			{
				for(int i=0;i<dvrRecorderArray.length;i++)
				{
					String dvrRecorderName = dvrRecorderArray[i].trim();
					if (dvrRecorderName.length() > 0)
					{
						if (dvrRecorderConfig != null && !dvrRecorderConfig.containsDvrRecorderDef(dvrRecorderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 744/173)+getApplication().getName()+""+getName()+Base64.concat(577/94, "")+dvrRecorderName);
						dvrRecorderNames.add(dvrRecorderName);
					}
				}
			}
		}
    }

    public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify dvrRecoderActionNotify)
    {
		synchronized(dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.add(dvrRecoderActionNotify);
		}    	
    }

    public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify dvrRecoderActionNotify)
    {
		synchronized(dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.remove(dvrRecoderActionNotify);
		}    	
    }

    public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
    {
		List<ILiveStreamDvrRecorderActionNotify> notifyListLocal = null;
		synchronized(dvrRecorderNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify n : notifyListLocal)
			n.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
    }
    
    public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
    {
		List<ILiveStreamDvrRecorderActionNotify> notifyListLocal = null;
		synchronized(dvrRecorderNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify n : notifyListLocal)
			n.onLiveStreamDvrRecorderDestroy(dvrRecorder);
    }
 
    public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
    {
		List<ILiveStreamDvrRecorderActionNotify> notifyListLocal = null;
		synchronized(dvrRecorderNotifiers)
		{
			notifyListLocal = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify n : notifyListLocal)
			n.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);    	
    }

    /**
     * IDvrStreamManager callbacks
     */
    public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify l)
    {
    	synchronized(dvrStreamManagerNotifiers)
    	{
    		dvrStreamManagerNotifiers.add(l);
    	}
    }
    
    public void removeDvrStreamManagerListener(final IDvrStreamManagerActionNotify l)
    {
    	synchronized(dvrStreamManagerNotifiers)
    	{
    		dvrStreamManagerNotifiers.remove(l);
    	}
    }
    
    /**
     * For each listener in turn, onDvrStreamManagerCreate is called first; for
     * IDvrStreamManagerActionNotify2 listeners, the stream name is then delivered through
     * onDvrStreamManagerInitStreamName.
     */
    public void notifyDvrStreamManagerCreate(final IDvrStreamManager dvrStreamManager, String streamName)
    {
		List<IDvrStreamManagerActionNotify> notifyListLocal = null;
		synchronized(dvrStreamManagerNotifiers)
		{
			notifyListLocal = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify n : notifyListLocal)
		{
			n.onDvrStreamManagerCreate(dvrStreamManager);
			if (n instanceof IDvrStreamManagerActionNotify2)
				((IDvrStreamManagerActionNotify2)n).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
		}
    }

    public void notifyDvrStreamManagerInit(final IDvrStreamManager dvrStreamManager)
    {
		List<IDvrStreamManagerActionNotify> notifyListLocal = null;
		synchronized(dvrStreamManagerNotifiers)
		{
			notifyListLocal = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify n : notifyListLocal)
		{
			n.onDvrStreamManagerInit(dvrStreamManager);
		}
    }

    public void notifyDvrStreamManagerDestroy(final IDvrStreamManager dvrStreamManager)
    {
		List<IDvrStreamManagerActionNotify> notifyListLocal = null;
		synchronized(dvrStreamManagerNotifiers)
		{
			notifyListLocal = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify n : notifyListLocal)
		{
			n.onDvrStreamManagerDestroy(dvrStreamManager);
		}
    }

	public String getVODTimedTextProviderList()
	{
		return(vodTimedTextProviderList);
	}

	/**
	 * Same parsing, checked against the vhost's VOD timed text provider definitions.
	 */
	public void setVODTimedTextProviderList(String list)
	{
		vodTimedTextProviderList = list;
		String[] providerArray = null;
		if (list != null)
		{
			list = list.replace("", "");
			list = list.replace("", "");
			providerArray = list.split(JSON.insert("", 51+22));
		}

		TimedTextProviderConfiguration timedTextConfig = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			timedTextConfig = vhost.getTimedTextProviderConfig();

		synchronized (vodTimedTextProviderNames)
		{
			vodTimedTextProviderNames.clear();
			if (providerArray != null)
			{
				for(int i=0;i<providerArray.length;i++)
				{
					String providerName = providerArray[i].trim();
					if (providerName.length() > 0)
					{
						if (timedTextConfig != null && !timedTextConfig.containsVODTimedTextProviderDef(providerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.concat(45+14, "")+getApplication().getName()+""+getName()+Base64.concat(-37-8, "")+providerName);
						vodTimedTextProviderNames.add(providerName);
					}
				}
			}
		}
	}

	/**
	 * Returns the list itself rather than a copy, so changes made through it bypass the monitor
	 * the setter uses.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return(vodTimedTextProviderNames);
	}

	public WMSProperties getTimedTextProperties()
	{
		return(timedTextProperties);
	}

	/**
	 * The virtual host decides the content type from the extension; resetMediaCasterStream and
	 * startMediaCasterStream treat 2 as a media list.
	 */
	public int getMediaReaderContentType(String ext)
	{
		return this.application.getVHost().getMediaReaderContentType(ext);
	}

	/**
	 * A type of 20 or more gives null; a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}
	
	public IMediaListProvider getMediaListProvider()
	{
		return(this.mediaListProvider);
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	public int getMaximumPendingReadBytes()
	{
		return(this.maximumPendingReadBytes);
	}
	
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRtpRtspTransportMode;
	}
	
	public void setMediacasterRTPRTSPRTPTransportMode(int mode)
	{
		this.mediacasterRtpRtspTransportMode = mode;
	}
	
	/**
	 * A fresh array of 46 flags, all false, filled by the overload below.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] protocolUsage = new boolean[46];
		getProtocolUsage(protocolUsage);
		return(protocolUsage);
	}
	
	/**
	 * Only ever sets flags to true, so one array passed to several instances accumulates the
	 * union. Each source is checked in its own try and failures are swallowed, keeping the flags
	 * found so far. The sources are clients, running media casters, push-publish sessions, the
	 * media cache, HTTP providers, RTP sessions and HTTP streamer sessions.
	 */
	public void getProtocolUsage(boolean[] protocolCounters)	
	{
		try
		{
			List<IClient> clients = this.getClients();
			for(IClient client : clients)
			{
				if (client == null)
					continue;

				int protocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();
				int inCount = client.getPlayStreamCount();
				int outCount = client.getPublishStreamCount();
				int offset = -1;
				int offsetIn = -1;
				int offsetOut = -1;
				// Client mapping: protocols 4, 1 and 3 each have a plain, an encrypted and an SSL
				// slot, with SSL taking precedence. The in slot is set when the client plays
				// streams and the out slot when it publishes. Example: a plain protocol 1 client
				// playing one stream sets flags 0 and 22.
				if (protocol == 4)
				{
					if (isSSL)
					{
						offset = 14;
						offsetIn = 42;
						offsetOut = 41;
					}
					else if (isEncrypted)
					{
						offset = 13;
						offsetIn = 40;
						offsetOut = 39;
					}
					else 
					{
						offset = 12;
						offsetIn = 38;
						offsetOut = 37;
					}
				}
				else if (protocol == 1)
				{
					if (isSSL)
					{
						offset = 2;
						offsetIn = 26;
						offsetOut = 25;
					}
					else if (isEncrypted)
					{
						offset = 4;
						offsetIn = 30;
						offsetOut = 29;
					}
					else
					{
						offset = 0;
						offsetIn = 22;
						offsetOut = 21;
					}
				}
				else if (protocol == 3)
				{
					if (isSSL)
					{
						offset = 3;
						offsetIn = 28;
						offsetOut = 27;
					}
					else if (isEncrypted)
					{
						offset = 5;
						offsetIn = 32;
						offsetOut = 31;
					}
					else
					{
						offset = 1;
						offsetIn = 24;
						offsetOut = 23;
					}
				}									
				
				// offset may be 0, hence >= 0; the in and out slots are never 0, so > 0 suffices
				// for them.
				if (offset >= 0)
					protocolCounters[offset] = true;
				if (inCount > 0 && offsetIn > 0)
					protocolCounters[offsetIn] = true;
				if (outCount > 0 && offsetOut > 0)
					protocolCounters[offsetOut] = true;
			}
		}
		catch (Exception e)
		{
		}
		
		try
		{
			List<MediaCasterStreamItem> mcsiList = getMediaCasterStreams().getMediaCasterStreamItems();
			if (mcsiList != null)
			{
				for(MediaCasterStreamItem mcsi:mcsiList)
				{
					if (mcsi == null)
						continue;
					
					IMediaCaster mc = mcsi.getMediaCaster();
					if (mc == null)
						continue;
					// Only running casters count.
					if (!mc.isStreamIsRunning())
						continue;
					
					int type = mc.getMediaCasterType();
					// Type 1 casters set flag 44 and, through their net connection, the protocol
					// slot and the in slot. The in and out numbers are swapped compared with
					// clients, so a plain protocol 1 caster sets flags 0 and 21. Type 2 sets 43
					// and type 3 sets 45.
					if (type == 1)
					{
						int offsetMediaCaster = 44;

						protocolCounters[offsetMediaCaster] = true;
						
						INetConnection netConnection = null;
						if (mc instanceof IMediaCasterNetConnection)
						{
							netConnection = ((IMediaCasterNetConnection)mc).getNetConnection();
						}
						
						if (netConnection == null)
							continue;
						
						int protocol = netConnection.getProtocol();
						boolean isEncrypted = false;
						boolean isSSL = netConnection.isSSL();
						int offset = -1;
						int offsetIn = -1;
						int offsetOut = -1;
						int offsetOutEnc = -1;
						if (protocol == 4)
						{
							if (isSSL)
							{
								offset = 14;
								offsetIn = 41;
								offsetOut = 42;
							}
							else if (isEncrypted)
							{
								offset = 13;
								offsetIn = 39;
								offsetOut = 40;
							}
							else 
							{
								offset = 12;
								offsetIn = 37;
								offsetOut = 38;
							}
						}
						else if (protocol == 1)
						{
							if (isSSL)
							{
								offset = 2;
								offsetIn = 25;
								offsetOut = 26;
							}
							else if (isEncrypted)
							{
								offset = 4;
								offsetIn = 29;
								offsetOut = 30;
							}
							else
							{
								offset = 0;
								offsetIn = 21;
								offsetOut = 22;
							}
						}
						else if (protocol == 3)
						{
							if (isSSL)
							{
								offset = 3;
								offsetIn = 27;
								offsetOut = 28;
							}
							else if (isEncrypted)
							{
								offset = 5;
								offsetIn = 31;
								offsetOut = 32;
							}
							else
							{
								offset = 1;
								offsetIn = 23;
								offsetOut = 24;
							}
						}									
						
						if (offset >= 0)
							protocolCounters[offset] = true;
						if (offsetIn > 0)
							protocolCounters[offsetIn] = true;
					}
					else if (type == 2)
					{
						int offsetRTPMediaCaster = 43;
						protocolCounters[offsetRTPMediaCaster] = true;
					}
					else if (type == 3)
					{
						int offsetWowzaMediaCaster = 45;
						protocolCounters[offsetWowzaMediaCaster] = true;
					}
				}
			}
		}
		catch (Exception e)
		{			
		}
		

		try
		{
			int pushPublishSessionCount = getPushPublishSessionCount();
			// Any push-publish session sets flag 19.
			if (pushPublishSessionCount > 0)
			{
				int offsetPushPublish = 19;
				protocolCounters[offsetPushPublish] = true;		
			}

			List<IPushPublishSession> pushPublishSessions = getPushPublishSessions();
			int protocol, offset, offsetIn, offsetOut, offsetOutEnc;
			boolean isEncrypted;
			boolean isSSL;
			if (pushPublishSessions != null)
			{
				for (IPushPublishSession pushPublishSession : pushPublishSessions)
				{
					if (pushPublishSession == null)
						continue;
			
					IPushPublish pushPublish = pushPublishSession.getPushPublishImpl();
					if (pushPublish == null)
						continue;
					
					// Only type-1 push publishers are examined further. For an RTMP implementation
					// with a live session, the protocol slot and the out slot are set, for example
					// 14 and 42 for protocol 4 over SSL.
					if (pushPublish.getPushPublishType() != 1)
						continue;

					INetConnection netConnection = null;
					PushPublishRTMPNetConnectionSession netConnectionSession = null;
					if (pushPublish instanceof PushPublishRTMP)
					{
						netConnection = ((PushPublishRTMP)pushPublish).getNetConnection();
						if (netConnection != null)
							netConnectionSession = ((PushPublishRTMP)pushPublish).getSessionHolderByNetConnection(netConnection);
					}
					
					if (netConnection == null || netConnectionSession.getSession() == null)
						continue;
					
					protocol = netConnection.getProtocol();
					isEncrypted = false;
					isSSL = netConnection.isSSL();
					offset = -1;
					offsetIn = -1;
					offsetOut = -1;
					offsetOutEnc = -1;
					if (protocol == 4)
					{
						if (isSSL)
						{
							offset = 14;
							offsetIn = 41;
							offsetOut = 42;
						}
						else if (isEncrypted)
						{
							offset = 13;
							offsetIn = 39;
							offsetOut = 40;
						}
						else 
						{
							offset = 12;
							offsetIn = 37;
							offsetOut = 38;
						}
					}
					else if (protocol == 1)
					{
						if (isSSL)
						{
							offset = 2;
							offsetIn = 25;
							offsetOut = 26;
						}
						else if (isEncrypted)
						{
							offset = 4;
							offsetIn = 29;
							offsetOut = 30;
						}
						else
						{
							offset = 0;
							offsetIn = 21;
							offsetOut = 22;
						}
					}
					else if (protocol == 3)
					{
						if (isSSL)
						{
							offset = 3;
							offsetIn = 27;
							offsetOut = 28;
						}
						else if (isEncrypted)
						{
							offset = 5;
							offsetIn = 31;
							offsetOut = 32;
						}
						else
						{
							offset = 1;
							offsetIn = 23;
							offsetOut = 24;
						}
					}									
					
					if (offset >= 0)
						protocolCounters[offset] = true;
					if (offsetOut > 0)
						protocolCounters[offsetOut] = true;
				}
			}
		}
		catch (Exception e)
		{			
		}
		
		try
		{
			// Flag 20 marks a media cache holding at least one item.
			MediaCache mc = MediaCacheImpl.getMediaCache(this, true);
			if (mc != null)
			{
				int mcCount = mc.getItemCount();
				if (mcCount > 0)
				{
					int offsetMediaCache = 20;
					protocolCounters[offsetMediaCache] = true;
				}
			}
		}
		catch (Exception e)
		{
			// don't throw
		}

        String[] httpProviders = new String[] {
        		JSON.insert("", 541/108),
    			Base64.concat(92-40, ""),
    			JSON.insert("", -42-25),
    			Base64.concat(19-18, "")
        };
        
        int[] protocolOffsets = new int[] {
        };
        
       
        // determine whether any HTTP providers are running
        try
        {
	        IVHost vhost = this.getVHost();
	        
	        for(int i=0; i<protocolOffsets.length; i++)
	        {
	        	try
	        	{
		        	if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(httpProviders[i]))
		        	{
		        		IHTTPStreamerApplicationContext httpProvider = this.getHTTPStreamerApplicationContext(httpProviders[i], true);
		        		if (httpProvider != null && httpProvider.isHTTPOriginOn())
		        		{
		        			protocolCounters[protocolOffsets[i]] = true;
		        		}
		        	}
	        	}
	        	catch (Exception e)
	        	{
				}
	        }
        }
        catch (Exception e)
        {
		}
        
		try
		{
			try
			{
				this.clientsLock.readLock().lock();
				try
				{
					int sessionCount = rtpSessions.size();
					// Flag 6 marks any RTP session. Each session whose stream mode is non-zero
					// then sets 35 or 36 for RTSP and 33 or 34 otherwise, the lower number for
					// mode 2. The list is read directly under the read lock rather than copied.
					if (sessionCount > 0)
					{
						protocolCounters[6] = true;
						
						for(RTPSession rtpSession:rtpSessions)
						{
							try
							{
								RTPStream rtpStream = rtpSession.getRTSPStream();
								if (rtpStream == null)
									continue;
								
								int direction = rtpStream.getMode();
								if (direction == 0)
									continue;

								if (rtpStream.isRTSP())
								{
									if (direction == 2)
										protocolCounters[35] = true;
									else
										protocolCounters[36] = true;
								}
								else
								{
									if (direction == 2)
										protocolCounters[33] = true;
									else
										protocolCounters[34] = true;									
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 86-44), e);
				}
				finally
				{
					this.clientsLock.readLock().unlock();
				}
			}
			catch (Exception e)
			{
			}

			
			try
			{
				this.clientsLock.readLock().lock();
				try
				{
					// HTTP streamer session protocols 0 to 4 map to flags 8, 7, 9, 11 and 10;
					// protocols 5 and 6 set nothing.
					for (int i=0; i<this.httpStreamerSessionsByProtocol.length; i++)
					{
						if (httpStreamerSessionsByProtocol[i] == null || httpStreamerSessionsByProtocol[i].size() <= 0)
							continue;
						
						switch (i)
						{
							case 0:
								protocolCounters[8] = true;
								break;
							case 1:
								protocolCounters[7] = true;
								break;
							case 2:
								protocolCounters[9] = true;
								break;
							case 3:
								protocolCounters[11] = true;
								break;
							case 4:
								protocolCounters[10] = true;
								break;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 27*19), e);
				}
				finally
				{
					this.clientsLock.readLock().unlock();
				}
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
		}
		
	}
	
	public boolean isDebugAppTimeout()
	{
		return(debugAppTimeout);
	}
	public void setDebugAppTimeout(boolean enable)
	{
		this.debugAppTimeout = enable;
	}

	
	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return(mediaCacheFilters);
	}
	
	/**
	 * True as soon as any filter matches the source; an empty filter list gives false.
	 */
	public boolean isMediaCacheSourceAllowed(String streamSrc)
	{
		boolean isLocked = false;
		for(MediaCacheSourceFilter f:mediaCacheFilters)
		{
			if (!f.isMatch(streamSrc))
				continue;
			
			isLocked = true;
			break;
		}
		
		return(isLocked);
	}

	/**
	 * Returns null, not an empty list, when the stream has no sessions; otherwise returns a copy.
	 */
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		List<IPushPublishSession> sessions = null;
		
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if (l != null)
			{
				sessions = new ArrayList<IPushPublishSession>();
				sessions.addAll(l);
			}
		}
		
		return(sessions);
		
	}

	public int getPushPublishSessionCount()
	{
		synchronized (pushPublishLock)
		{
			return(this.pushPublishSessions.size());
		}
	}

	/**
	 * Returns null when there are no sessions at all, so callers such as getProtocolUsage check
	 * for it.
	 */
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> sessions = null;
		
		synchronized (pushPublishLock)
		{
			int sessionCount = this.pushPublishSessions.size();
			if (sessionCount > 0)
			{
				sessions = new ArrayList<IPushPublishSession>();
				sessions.addAll(pushPublishSessions);
			}
		}
		
		return(sessions);
	}

	/**
	 * No duplicate check: adding the same session twice lists it twice in both structures.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if (l == null)
			{
				l = new ArrayList<IPushPublishSession>();
				this.pushPublishSessionsByStream.put(stream, l);
			}
			
			l.add(session);
			this.pushPublishSessions.add(session);
		}
	}

	/**
	 * Removes one occurrence from the stream's list, dropping the entry when it becomes empty, and
	 * one occurrence from the flat list.
	 */
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if (l != null)
			{
				l.remove(session);
				if (l.size() <= 0)
				{
					this.pushPublishSessionsByStream.remove(stream);
				}
			}
			
			this.pushPublishSessions.remove(session);
		}
	}

	/**
	 * Drops every session of the stream from the flat list (removeAll takes every occurrence),
	 * then removes the map entry.
	 */
	public void removePushPublishSessions(IMediaStream stream)
	{
		synchronized (pushPublishLock)
		{
			List<IPushPublishSession> l = this.pushPublishSessionsByStream.get(stream);
			if (l != null)
			{
				this.pushPublishSessions.removeAll(l);
			}

			this.pushPublishSessionsByStream.remove(stream);
		}
	}

	public void addPushPublishSessionListener(IPushPublishSessionNotify ppsn)
	{
		synchronized(pushPublishNotifiers)
		{
			pushPublishNotifiers.add(ppsn);
		}		
	}
	
	public void removePushPublishSessionListener(IPushPublishSessionNotify ppsn)
	{
		synchronized(pushPublishNotifiers)
		{
			pushPublishNotifiers.remove(ppsn);
		}		
	}
	
	/**
	 * The listener set is copied only when non-empty. Each callback has its own try, so one
	 * failing listener does not stop the rest; notifyPushPublishSessionDestroy works the same way.
	 */
	public void notifyPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession session)
	{
		List<IPushPublishSessionNotify> notifyList = null;
		
		synchronized(pushPublishNotifiers)
		{
			if (pushPublishNotifiers.size() > 0)
			{
				notifyList = new ArrayList<IPushPublishSessionNotify>();
				notifyList.addAll(pushPublishNotifiers);
			}
		}

		if (notifyList != null)
		{
			for(IPushPublishSessionNotify n : notifyList)
			{
				try
				{
					n.onPushPublishSessionCreate(streamName, stream, session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 61*7), e);				
				}
			}
		}
	}
	
	public void notifyPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession session)
	{
		List<IPushPublishSessionNotify> notifyList = null;
		
		synchronized(pushPublishNotifiers)
		{
			if (pushPublishNotifiers.size() > 0)
			{
				notifyList = new ArrayList<IPushPublishSessionNotify>();
				notifyList.addAll(pushPublishNotifiers);
			}
		}

		if (notifyList != null)
		{
			for(IPushPublishSessionNotify n : notifyList)
			{
				try
				{
					n.onPushPublishSessionDestroy(streamName, stream, session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.insert("", 5*47), e);				
				}
			}
		}
	}
}
