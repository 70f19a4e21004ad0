package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * The class implements both request-validator interfaces itself, so its
 * httpStreamerRequestValidator and rtspRequestValidator fields can default to this instance until
 * a caller installs replacements.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = "";

	public static final String AUTHENTICATION_XML = "";
	public static final String STREAMS_XML = "";
	public static final String MEDIAREADERS_XML = "";
	public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
	public static final String CEACAPTIONCONVERSION_XML = "";

	public static final String HTTPSTREAMERS_XML = "";

	public static final String LIVESTREAMPACKETIZERS_XML = "";

	public static final String LIVESTREAMTRANSCODERS_XML = "";

	public static final String DVR_XML = "";

	public static final String VHOST_XML = "";
	   
	public static final String MEDIACASTERS_XML = "";

	public static final String RTP_XML = "";
	public static final String STARTUPSTREAMS_XML = "";
	public static final String TIMEDTEXTPROVIDERS_XML = "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = "";
	public static final String HOSTPORTTEMPLATES_XML = "";
	public static final String PUSHPUBLISHPROFILES_XML = "";

	/**
	 * Default for netConnectionIdleFrequency; the field below starts at this value and changes
	 * only through its setter.
	 */
	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Default for unidentifiedSessionTimeout, in milliseconds, because closeUnidentifiedSessions
	 * compares it with differences of System.currentTimeMillis(); 30000 means a session may stay
	 * unidentified for 30 seconds.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;	

	/**
	 * Read and written only while holding applicationLock; keys are ids issued by
	 * randomIdGenerator in getClient and returned to it in removeClient.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();						// map of clients indexed by client id
	/**
	 * Raw map from application name to Application, guarded by applicationLock; entries are added
	 * only in getApplication and removed only in unloadApplication.
	 */
	private Map applicationMap = new HashMap();						// map of loaded applications indexed by application name
	private ClientID clientIdGenerator = new ClientID(100);
	private NetConnectionID netConnectionIdGenerator = new NetConnectionID(100);	// generates the ids assigned to net connections in this VHost
	private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);		// generates the ids assigned to media casters in this VHost

	/**
	 * Milliseconds: checkClientTimeout kills a client whose last touch is more than this far in
	 * the past, so 90000 allows 90 seconds of inactivity.
	 */
	private int clientTimeout = 90000;					// client times out after this time
	private int clientIdleFrequency = 250;
	/**
	 * Computed once when the object is built from the initial clientIdleFrequency, 250*4 = 1000;
	 * later calls to setClientIdleFrequency do not change it.
	 */
	private int rtpIdleFrequency = clientIdleFrequency*4;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512*1024 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	/**
	 * This and the next two values are copied into idleWorkers once, in init; setting them after
	 * init does not reach workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	/**
	 * -1 means no check has run yet, which makes the first closeUnidentifiedSessions call check at
	 * once instead of waiting half a timeout.
	 */
	private long lastUnidentifiedSessionCheck = -1;
	private int coreTransportPoolSize = 0;					// size of transport thread pool. if 0 use default Server pool
	private int coreHandlerPoolSize = 0;					// size of handler thread pool. if 0 use default Server pool
	private int fileIOPoolSize = 20;						// number of threads in the file IO scheduler

	/**
	 * Created and started in init and halted in shutdown; it stays null before init.
	 */
	private VHostWatchdog watchDogThread = null;

	private HostPortList hostPortList = new HostPortList();

	private HostPort adminInterfaceHostPort = null;							// host/port for admin interface
	private int netConnectionProcessorCount = 2;					// number of netconnection processors
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig(); 	// host/port settings for net connections
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();	// settings for media casters
	private MediaCasterList mediaCasterList = new MediaCasterList();		// media casters list
	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Each value is a two-entry map built by addAcceptor holding the acceptor and its handler; all
	 * access except closeHostPort's lookup synchronizes on this map.
	 */
	private Map acceptors = new HashMap();					// maps each HostPort to its acceptor and handler
	private StreamList streamTypes = new StreamList();					// used to manage StreamTypes
	private MediaReaderList mediaReaders = new MediaReaderList();			// used to manage MediaReaderTypes
	private MediaWriterList mediaWriters = new MediaWriterList();

	private String homePath = null;
	/**
	 * Besides configured values, initProvider stores the optional provider's object and class
	 * here, and invokeProviderMethod reads them back.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	/**
	 * Both pools stay null unless their core size is above zero at init time;
	 * getTransportThreadPool and getHandlerThreadPool then fall back to the Server's shared pools.
	 */
	private ThreadPool transportThreadPool = null;			// transport thread pool for this VHost
	private ThreadPool handlerThreadPool = null;			// handler thread pool for this VHost

	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-id counters, each filled in the constructor; updateIOPerformance(int) and
	 * getIoPerformanceCounter(int) index into this array.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, one per license type index 0 to 19, each created with its own index and
	 * wired to licenseValidator in the constructor; getLicenseCounter returns null for a type of
	 * 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * One simple counter per connection type; ConnectionNotifier indexes it with
	 * ConnectionHolder.getConnectionType(), so types must lie in 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private IServer server = null;

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Zero disables the limit: ConnectionValidator enforces it only when it is greater than zero.
	 */
	private int connectionLimit = 0;

	public Map mp3TagMap = new HashMap();

	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * Guards clientMap and applicationMap. Several methods call getApplication,
	 * isApplicationLoaded, killClient or unloadApplication while already holding the write lock,
	 * and those calls lock again, so the code depends on this lock letting the holding thread
	 * re-enter both read and write sides.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Holds the live transport sessions; killClient, killRTSPSession and closeUnidentifiedSessions
	 * scan it, and the getScheduled* methods report its write and read totals.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
    /**
     * Class name and loaded class used by getOutputStream; setByteArrayOutputStreamBaseClassPath
     * keeps both in step, and the class stays null when loading fails.
     */
    private String outputStreamClassPath = "";
    private Class outputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Taken from the Server in the constructor; getClient draws new client ids from it and
	 * removeClient releases them.
	 */
	private RandomIdGenerator randomIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager(); 
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Guarded by synchronizing on the map itself; adapters put here during config loading are
	 * initialised once by initHTTPStreamerAdapters at the end of loadConfigFiles.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled by addStartupStream, which synchronizes on this list, and walked in order by
	 * startStartupStreamsInternal and stopStartupStreams.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Milliseconds slept between consecutive startup streams; zero means no pause. init overwrites
	 * it from a property, using this value as the fallback.
	 */
	private int startupStreamsDelayTime = 0;
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private boolean startStartupStreams = true;
	/**
	 * Defaults to this VHost, so validateHTTPStreamerRequest below is the active check until
	 * setHTTPStreamerRequestValidator installs another.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	/**
	 * Maximum character length allowed separately for the file name and for the stream path of an
	 * HTTP streamer request; 2049 characters is rejected.
	 */
	private int httpStreamerMaxPathLen = 2048;	
	private int rtspMaxPathLen = 2048;
	/**
	 * Defaults to this VHost, so validateRTSPRequest below is the active check until
	 * setRTSPRequestValidator installs another.
	 */
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Attached to every VHost license counter in the constructor; it applies this VHost's own caps
	 * and then asks the Server's validator, allowing a license only when both agree.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder client, byte[] xorkey)
		{
			// Mixes the caller's key array in place, byte by byte, with the bytes of a value taken
			// from the shared MediaStreamBase.sinfo table; the index (z+2) modulo the table
			// value's length wraps around, so with a 5-byte value position 4 pairs with byte 1.
			byte[] xorkey2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(43 * 49, ""))).toByteArray();
			for(int z=0; z<xorkey.length; z++)
				xorkey[z] ^= xorkey2[(z+2)%xorkey2.length];
			
			boolean eventSuceeded = true;
		
			// The current count comes from this VHost's counter for the same license type, not
			// from the counter passed in, so the cap below is per VHost.
			int licenseType = licenseCounter.getLicenseType();
			long currentConnections = vhost.getLicenseCounter(licenseType).getCurrent();

			switch(licenseType)
			{
				// Type 1 is the same index getLiveStreamTranscoderSessionCount reads. A cap of
				// zero or less means unlimited; with a cap of 4 and 4 current sessions, the fifth
				// request is refused.
				case 1:
					int maximumConcurrentTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (maximumConcurrentTranscodes > 0 && currentConnections>=maximumConcurrentTranscodes)
						eventSuceeded = false;
					break;
			}
			
			// The Server validator runs first and always, even when the local cap already failed,
			// because the left operand of && is evaluated before eventSuceeded is tested; the
			// mixed key array is passed on to it.
			return ((Server)vhost.server).getLicenseValidator().validateLicense(licenseCounter, client, xorkey) && eventSuceeded;
		}
	}

	/**
	 * Attached to VHost-level connection checks; it always asks the Server's connection validator
	 * and then overrides the answer with false when this VHost's own connection limit is reached.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		@Override
		public boolean validateConnection(ConnectionCounter licenseCounter, ConnectionHolder client, byte[] xorkey)
		{
			// Same in-place mixing of the caller's key as in LicenseValidator, using a different
			// entry of MediaStreamBase.sinfo and the same (z+2) wrap-around index.
			byte[] xorkey2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(38 - -53, ""))).toByteArray();
			for(int z=0; z<xorkey.length; z++)
				xorkey[z] ^= xorkey2[(z+2)%xorkey2.length];
			
			// The Server's answer is computed before the local limit so the server-side validation
			// runs for every connection, including ones refused below.
			boolean rc = ((Server)vhost.server).getConnectionValidator().validateConnection(licenseCounter, client, xorkey);

			// With a limit of 100 and 100 current connections the new one is refused; a limit of
			// zero or less skips this check and the Server's answer stands.
			int connectionLimit = vhost.getConnectionLimit();
			if (connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				// Telling the admin server is best effort: any exception is swallowed so the
				// refusal below is still returned.
				try
				{
					IClient iclient = client.getClient();
					if (iclient != null)
					{
						AdminServerNotifier.sendConnectionLicenseLimit(iclient, JSON.insert("", -1 - -9));
					}
				}
				catch(Exception e) {}
				return false;
			}
			
			return rc;
		}
	}


	/**
	 * Registered on each of an application's license counters by getApplication; it mirrors
	 * accept, reject and disconnect events into this VHost's counter of the same license type and
	 * checks the key bytes the counter hands back.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] licenseKeyBytes = null;
		
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			
			// Copies ModuleConnect.xorKey so the shared array is never changed, then mixes the
			// copy with bytes from a sinfo entry using index (z+11) modulo that entry's length;
			// the result is the reference that verifyLicenseKey compares against.
			this.licenseKeyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(ModuleConnect.xorKey,0, licenseKeyBytes,0, ModuleConnect.xorKey.length);
			byte[] buf = ((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(59 + 101, ""))).toByteArray();
			for(int z=0; z<licenseKeyBytes.length; z++)
				licenseKeyBytes[z] ^= buf[(z+11)%buf.length];
		}

		/**
		 * Mixes keyBytes in place with bytes from another sinfo entry at index (z+8) modulo its
		 * length, then compares each position with licenseKeyBytes; at the first differing byte it
		 * logs both values and ends the whole process with System.exit(0).
		 */
		private final void verifyLicenseKey(byte[] keyBytes)
		{
			byte[] buf = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 1252 / 216))).toByteArray();
			for(int z=0; z<ModuleConnect.xorKey.length; z++)
			{
				keyBytes[z] ^= buf[(z+8)%buf.length];
				if (keyBytes[z] != licenseKeyBytes[z])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 53 * 45)+keyBytes[z]+""+licenseKeyBytes[z]);
					System.exit(0);
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date sessionStartTime, long uniqueTimeStamp)
		{
			// Each event gets a fresh copy of licenseKeyBytes, so the counter call and the check
			// that follows never work on the reference array itself.
			byte[] keyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(licenseKeyBytes,0, keyBytes,0, ModuleConnect.xorKey.length);
			// The event goes to this VHost's counter for the event counter's license type;
			// verifyLicenseKey then checks what the counter left in keyBytes.
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, sessionStartTime, uniqueTimeStamp, keyBytes);
			verifyLicenseKey(keyBytes);
		}
		
		@Override
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date sessionStartTime, long uniqueTimeStamp)
		{
			byte[] keyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(licenseKeyBytes,0, keyBytes,0, ModuleConnect.xorKey.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, reason, sessionStartTime, uniqueTimeStamp, keyBytes);
			verifyLicenseKey(keyBytes);
		}

		@Override
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isNormalShutdown, Date sessionStartTime, long uniqueTimeStamp)
		{
			byte[] keyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(licenseKeyBytes,0, keyBytes,0, ModuleConnect.xorKey.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder,isNormalShutdown,sessionStartTime,uniqueTimeStamp,keyBytes);
			verifyLicenseKey(keyBytes);
		}
	}
	
	/**
	 * Registered on each application's connection counter by getApplication; it mirrors events
	 * into both the VHost-wide connectionCounter and the per-type connectionCounters entry, then
	 * checks the key bytes as LicenseNotifier does.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] licenseKeyBytes = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			
			// Builds the reference bytes from a copy of ModuleConnect.xorKey mixed with a sinfo
			// entry at index (z+11), leaving the shared key untouched.
			this.licenseKeyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(ModuleConnect.xorKey,0, licenseKeyBytes,0, ModuleConnect.xorKey.length);
			byte[] buf = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 7 * 57))).toByteArray();
			for(int z=0; z<licenseKeyBytes.length; z++)
				licenseKeyBytes[z] ^= buf[(z+11)%buf.length];
		}

		/**
		 * Mixes keyBytes with another sinfo entry at index (z+8) and compares byte by byte with
		 * licenseKeyBytes; on the first mismatch it logs both bytes and terminates the process
		 * with System.exit(0).
		 */
		private final void verifyConnectionKey(byte[] keyBytes)
		{
			byte[] buf = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 78 + 34))).toByteArray();
			for(int z=0; z<ModuleConnect.xorKey.length; z++)
			{
				keyBytes[z] ^= buf[(z+8)%buf.length];
				if (keyBytes[z] != licenseKeyBytes[z])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 57 * 31)+keyBytes[z]+""+licenseKeyBytes[z]);
					System.exit(0);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder licenseHolder, Date sessionStartTime, long uniqueTimeStamp)
		{
			// A fresh copy per event keeps licenseKeyBytes unchanged between events.
			byte[] keyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(licenseKeyBytes,0, keyBytes,0, ModuleConnect.xorKey.length);
			// The aggregate counter receives the key copy; the per-type counter on the next line
			// does not, and its index must be a connection type in 0 to 7.
			vhost.connectionCounter.incrementAccept(licenseHolder, sessionStartTime, uniqueTimeStamp, keyBytes);
			connectionCounters[licenseHolder.getConnectionType()].incrementAccept(licenseHolder, sessionStartTime, uniqueTimeStamp);
			verifyConnectionKey(keyBytes);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder licenseHolder, int reason, Date sessionStartTime, long uniqueTimeStamp)
		{
			byte[] keyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(licenseKeyBytes,0, keyBytes,0, ModuleConnect.xorKey.length);
			vhost.connectionCounter.incrementReject(licenseHolder, reason, sessionStartTime, uniqueTimeStamp, keyBytes);
			connectionCounters[licenseHolder.getConnectionType()].incrementReject(licenseHolder, reason, sessionStartTime, uniqueTimeStamp);
			verifyConnectionKey(keyBytes);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder licenseHolder, boolean isNormalShutdown, Date sessionStartTime, long uniqueTimeStamp)
		{
			byte[] keyBytes = new byte[ModuleConnect.xorKey.length];
			System.arraycopy(licenseKeyBytes,0, keyBytes,0, ModuleConnect.xorKey.length);
			vhost.connectionCounter.decrement(licenseHolder, isNormalShutdown, sessionStartTime, uniqueTimeStamp, keyBytes);
			connectionCounters[licenseHolder.getConnectionType()].decrement(licenseHolder, isNormalShutdown, sessionStartTime, uniqueTimeStamp);
			verifyConnectionKey(keyBytes);
		}
	}	

	/**
	 * Needs Server.getInstance() to be ready, because client ids come from the Server's generator;
	 * everything else the constructor builds is local to this VHost.
	 */
	public VHost(String name)
	{
		this.name = name;

		// Both connection helpers are handed this VHost at construction, before init has loaded
		// any configuration.
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		
		idleWorkers = new IdleWorkersUtil();
		
		this.randomIdGenerator = Server.getInstance().getClientIdGenerator();

	    // Loads the stream class once; if Class.forName fails the error is logged and
	    // getOutputStream returns null until another path is set.
	    this.setByteArrayOutputStreamBaseClassPath(Base64.concat(22 - 29, ""));
	    
		// One loop fills both eight-entry arrays, which works only while ioPerformanceCounters and
		// connectionCounters have the same length.
		for(int i=0; i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter is built with its own index as its license type and validated
		// through licenseValidator.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Runs last so the optional provider is given a VHost whose counters and connection
		// helpers already exist.
		initProvider();
	}

    // loads the optional provider class by reflection and keeps it in the properties
    private final void initProvider()
    {
    	try
    	{
    		// The provider is optional: Class.forName throws when the class is absent, and the
    		// catch below ignores that and every other failure, leaving no provider entries in
    		// properties.
    		Class pClass = Class.forName(Base64.concat(1399 / 227, ""));
    		if (pClass == null)
    			return;
    		Object pObj = pClass.newInstance();
    		if (pObj == null)
    			return;
    		// The provider is initialised through a public method taking an IVHost, invoked with
    		// this VHost.
    		Method pMethod = pClass.getMethod(Base64.concat(452 / 139, ""),new Class[] {IVHost.class});
    		if (pMethod == null)
    			return;
    		pMethod.invoke(pObj, new Object[] { this });
    		// Object and class are stored only after the init call returns, so
    		// invokeProviderMethod finds them only for a provider that initialised without
    		// throwing.
    		properties.put(JSON.insert("", 111 + 84), pObj);
    		properties.put(JSON.insert("", -63 - 11), pClass);
    	}
    	catch(Exception e) {}
	}
    
    /**
     * Invokes a public no-argument method by name on the stored provider; it does nothing when no
     * provider was stored, and any reflection or invocation error is ignored.
     */
    private final void invokeProviderMethod(String methodName)
    {
    	try
    	{
    		Class pClass = (Class)properties.get(Base64.concat(3 * 45, ""));
    		if (pClass == null)
    			return;
    		Object pObj = properties.get(JSON.insert("", 27 - 6));
    		if (pObj == null)
    			return;
    		Method pMethod = pClass.getMethod(methodName,(Class[])null);
    		if (pMethod == null)
    			return;
    		pMethod.invoke(pObj,(Object[])null);
    	}
    	catch(Exception e) {}
	}

    /**
     * Called at the end of init; this and the next two wrappers each call one provider method
     * through invokeProviderMethod.
     */
    public void initWinMedia()
    {
    	invokeProviderMethod(JSON.insert("", 27 + 121));
    }

    public void startWinMedia()
    {
    	invokeProviderMethod(Base64.concat(1 - 2, ""));
    }

    public void stopWinMedia()
    {
    	invokeProviderMethod(Base64.concat(12 - 6, ""));
    }

	/**
	 * Must be called before any license or connection validation, since both validator classes
	 * cast this field to Server and call its validators.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}
	
	@Override
	@NoMBean
	public void init(String homePath)
	{
		// resolveHomePath returns its argument unchanged, so the home path is used exactly as
		// passed.
		this.homePath = resolveHomePath(homePath);

		// Config loading runs before the pool sizes, idle settings and properties are read below,
		// so anything the loaders change on this VHost is seen by the rest of init.
		loadConfigFiles();			// load config files

		// Logging is set up after the config files, so messages logged while loading go to
		// whatever logging was active before.
		initLogging();				// init the logging for this VHost

		// create the thread that provides the watchdog function
		watchDogThread = new VHostWatchdog(this,500);
		// The watchdog is a daemon thread, so it does not keep the JVM alive on its own; shutdown
		// stops it explicitly.
		watchDogThread.setName(JSON.insert("", 280 / 70));
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		// The file IO scheduler is started with fileIOPoolSize threads, 20 unless configuration
		// changed it.
		this.ioScheduler.init(fileIOPoolSize);

		// A pool is created only for a positive size; with size 0 the getters return the Server's
		// shared pools instead.
		if (coreTransportPoolSize>0)
		{
			// init transport thread pool
			transportThreadPool = new ThreadPool(this, Base64.concat(3 + 110, "")+name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		// init handler thread pool
		if (coreHandlerPoolSize>0)
		{
			handlerThreadPool = new ThreadPool(this, JSON.insert("", 516 / 116)+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// The idle workers take their count, poll frequency and minimum wait from the current
		// settings once and are then started.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		this.udpTransportManager.init(this);

		this.rtpContext.init();
		this.httpStreamerContext.init();
		
		this.liveStreamRecordManager.init(this);
		
		// The startup stream delay may come from a property; when it is absent the existing value,
		// 0 by default, is kept.
		this.startupStreamsDelayTime = properties.getPropertyInt(Base64.concat(61 * 13, ""), this.startupStreamsDelayTime);
		
		// The provider's init method runs last, after every context is ready.
		initWinMedia();
	}

	/**
	 * Returns false whenever the server is configured from a URL. Otherwise it compares File
	 * objects, which compare abstract path names and not resolved locations, so a relative and an
	 * absolute path to the same folder count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig() == true)
			return false;
		String configPath = Bootstrap.getServerHome(1);
		return new File(this.homePath).equals(new File(configPath));
	}
	
	private final void initLogging()
	{
		// When the home path is the server's own config path, no per-VHost logging is set up here.
		if (isHomePathAppPath())
			return;
		
		// A logging config file under the home path wins; only when it is missing and a config URL
		// exists is logging initialised from the URL, with this VHost's name encoded into the
		// parameters.
		String configFileName = this.homePath+File.separatorChar+Base64.concat(25 * 23, "")+File.separatorChar+Base64.concat(23 + 34, "");
        if (new File(configFileName).exists())
        	WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configFileName), this);
        else
        {
			if (Bootstrap.getConfigURL() != null)
			{
				String configURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL()
															, JSON.insert("", 26 + 57)+URLUtils.encodeValue(getName())
															+ JSON.insert("", 37 * 53)+URLUtils.encodeValue(Base64.concat(-15 - 29, "")));
	        	WMSLoggerFactory.initializeLogging(configURL, this);
			}
        }
	}

	/**
	 * Shuts down this VHost: its contexts, clients, applications and thread pools.
	 */
	@Override
	public void shutdown()
	{
		// One list is reused as a snapshot, first of client ids and then of application names.
		List clientIDs = new ArrayList();

		// The RTP, HTTP streamer and VOD transcoder contexts and the idle workers are stopped
		// before clients are killed and applications unloaded.
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();
		idleWorkers.halt();

        WMSReadWriteLock appLock = getApplicationLock();
        
        // The write lock is held across all client kills and application unloads; killClient and
        // unloadApplication take it again inside, relying on re-entry by the same thread.
        appLock.writeLock().lock();
        try
        {
			// Iterating a copy of the keys is needed because killClient removes each entry from
			// clientMap while the loop runs.
			clientIDs.addAll(clientMap.keySet());
			for(Iterator i=clientIDs.iterator(); i.hasNext(); )
		    {
		    	int clientid = ((Integer) i.next()).intValue();
		    	killClient(clientid);
		    }
			clientIDs.clear();

			// Application names are copied for the same reason: unloadApplication removes each
			// entry from applicationMap.
			clientIDs.addAll(applicationMap.keySet());
			for(Iterator i=clientIDs.iterator(); i.hasNext(); )
			{
				String appname = new String((String)i.next());
				IApplication app = getApplication(appname);
				// The logging context is cleared before and after each unload so context left by
				// one application does not tag the next one's messages.
				VHostUtils.clearLoggingContext();
				if (app != null)
					unloadApplication(app, true);
				VHostUtils.clearLoggingContext();
			}
			clientIDs.clear();
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 88 + 114),e);
		} 
		finally
		{
			appLock.writeLock().unlock();
		}
		
		// signal the watchdog thread to shut down
		watchDogThread.halt();

		// clear the thread pools
		if (transportThreadPool != null)
		{
			// After the locked section the watchdog thread is halted, then each own pool is
			// terminated and nulled; pools borrowed from the Server are left running.
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		// After shutdown the scheduler field is null, so getIOScheduler returns null from then on.
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	@Override
	public void shutdownApplication(String applicationName)
	{
		shutdownApplication(applicationName, false);
	}

	/**
	 * Any failure while resolving or deleting the folder is logged and not rethrown, so callers
	 * continue their shutdown.
	 */
	private final void deleteApplicationFolder(String applicationName)
	{
    	try
    	{
			String appFolderPath = Application.getApplicationPath(this,applicationName );
			if (appFolderPath != null)
			{
				File file = new File(appFolderPath);
				if (file.exists())
				{
					// recurse delete application folder
					FileUtils.deleteFolder(file);
				}
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(56 - 54, "")+applicationName+JSON.insert("", 187 / 31),e);
    	}
	}
	
	/**
	 * With deleteFolder true the folder is deleted even when the application is not loaded. For a
	 * loaded application it is marked not running, its folder removed if asked, each instance shut
	 * down and the application unloaded, all under the write lock.
	 */
	@Override
	public void shutdownApplication(String applicationName, boolean deleteFolder)
	{
        WMSReadWriteLock appLock = getApplicationLock();
        
        appLock.writeLock().lock();
        try
        {
			Application app = (Application)applicationMap.get(applicationName);
			if (app == null)
			{
				if (deleteFolder)
		    		deleteApplicationFolder(applicationName);
				
				return;
			}

			// Marking the application as not running comes first, before its folder or instances
			// are touched.
			app.setRunningToFalse();
	    		
			if (deleteFolder)
				deleteApplicationFolder(applicationName);

			// shutdown all instances loaded for the named application
			for(String appInstanceName : app.getAppInstanceNames())
				app.shutdownAppInstance(appInstanceName);
			
			// unload the application
			unloadApplication(app, false);
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(102 + 44, ""),e);
		} 
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	@Override
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Null names are replaced by default names. The result is true only when getApplication finds
	 * or creates the application and getAppInstance returns an instance; a missing application
	 * folder gives false.
	 */
	@Override
	public boolean startApplicationInstance(String appName, String appInstanceName)
	{
		boolean rc = false;

        WMSReadWriteLock appLock = getApplicationLock();
        
        appLock.writeLock().lock();
        try
        {
			if (appName == null)
				appName = JSON.insert("", 109 + 119);
			
			if (appInstanceName == null)
				appInstanceName = JSON.insert("", 661 / 132);
			
			IApplication app = getApplication(appName);
			if (app != null)
			{
				if (app.getAppInstance(appInstanceName) != null)
					rc = true;
			}
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 13 + 43),e);
		} 
		finally
		{
			appLock.writeLock().unlock();
		}
		return rc;
	}

	@Override
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}
	
	/**
	 * Same lookup as startApplicationInstance, but it also calls touch on the instance it finds;
	 * true means an instance was found and touched.
	 */
	@Override
	public boolean touchApplicationInstance(String appName, String appInstanceName)
	{
		boolean rc = false;

        WMSReadWriteLock appLock = getApplicationLock();
        
        appLock.writeLock().lock();
        try
        {
			if (appName == null)
				appName = JSON.insert("", 36 - 39);
			
			if (appInstanceName == null)
				appInstanceName = Base64.concat(62 + 8, "");
			
			IApplication app = getApplication(appName);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					rc = true;
				}
			}
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 401 / 71),e);
		} 
		finally
		{
			appLock.writeLock().unlock();
		}
		return rc;
	}

	/**
	 * Collects the names of subfolders of the applications folder, skipping names with a reserved
	 * prefix, then appends names reported by the config URL; a name present both locally and at
	 * the URL appears twice in the result.
	 */
	@Override
	public List getApplicationFolderNames()
	{
		List l = new ArrayList();

		// The applications folder path is the home path plus a fixed suffix.
		String applicationsFolderPath = getHomePath()+JSON.insert("", 46 + 94);
		File applicationsFolder = new File(applicationsFolderPath); 
		if (applicationsFolder.exists())
		{
			File[] files = applicationsFolder.listFiles();
			for(int i=0; i<files.length; i++)
			{
				File appDir = files[i];

				if (appDir.getName().startsWith(""))
					continue;

				if (appDir.exists() && appDir.isDirectory())
					l.add(appDir.getName());
			}
		}

		// The remote names are added only when the server has a config URL, with this VHost's name
		// encoded into the request.
		if (Bootstrap.getConfigURL() != null)
		{
			String configURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),Base64.concat(7 * 35, "")+URLUtils.encodeValue(getName())
								+JSON.insert("", 25 * 41)+URLUtils.encodeValue(Base64.concat(113 - 74, "")));

			l.addAll(VHostUtils.getApplicationFolders(configURL));
		}
		return l;
	}

	/**
	 * Returns a snapshot of loaded application names taken under the read lock; applications that
	 * exist on disk but are not loaded are not included.
	 */
	@Override
	public List getApplicationNames()
	{
		List l = new ArrayList();
        WMSReadWriteLock appLock = getApplicationLock();
       
        appLock.readLock().lock();
        try
        {
        	l.addAll(applicationMap.keySet());
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", -61 - -55),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}
		return l;
	}

	/**
	 * Tears down all the application resources
	 * @param app the application to unload
	 * @param throwExceptionOnAppError passed to the application's shutdown
	 */
	private final void unloadApplication(IApplication app, boolean throwExceptionOnAppError)
	{
		((Application)app).setRunningToFalse();
		
		((Application)app).addIOPerformance(ioPerformanceCounter);
		
		// shutdown application and all instances 
        app.shutdown(throwExceptionOnAppError);

        // The application's IO counters are folded into the VHost totals and the application is
        // shut down before its map entry is removed; callers such as shutdown already hold the
        // write lock, and this acquisition re-enters it.
        WMSReadWriteLock appLock = getApplicationLock();

        appLock.writeLock().lock();
        try
        {
			String applicationName = app.getName();
			// Removing the entry lets a later getApplication call create a fresh Application for
			// the same name.
			applicationMap.remove(applicationName);
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 893 / 218),e);
		} 
		finally
		{
			appLock.writeLock().unlock();
		}
		// Listeners are told about the destroyed application after this method releases its own
		// hold on the lock.
		notifyApplicationDestroy(app);
	}

	private final String resolveHomePath(String homePath)
	{
		return homePath;
	}

	@Override
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	/**
	 * Loads each config file from the home path, then the config URL, then the built-in default.
	 */
	private final void loadConfigFiles()
	{
		// Null when the server has no config URL; each file's URL step is then skipped and only
		// the local file and the built-in default are tried.
		String configHostPath = Bootstrap.getConfigURL();
		// Every config file name below is appended to this prefix under the home path.
		String fileName = this.homePath+JSON.insert("", 113 + 29);
		
		// Every URL request below sends this prefix joined to the file's own name as a parameter,
		// beside the encoded VHost name.
		String defaultConfigHost = JSON.insert("", -19 - -44);
		
		// Each config file follows the same three steps, each tried only if the previous one
		// failed: the local file under the home path, then the config URL, then a built-in
		// default. A final error is logged only when all three fail.
		String streamsXMLFile = fileName+JSON.insert("", -33 - 23);
		boolean loadedStreamsXML = false;
        // The local file is tried only when it exists on disk, so a missing file falls straight
        // through to the URL step.
        if (!loadedStreamsXML && new File(streamsXMLFile).exists())
		{
        	loadedStreamsXML = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamsXMLFile));
        	if (loadedStreamsXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 724 / 211));
		}
        if (!loadedStreamsXML && configHostPath != null)
		{
        	loadedStreamsXML = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", 63 - 42)+URLUtils.encodeValue(getName())
        					 																	+Base64.concat(57 * 35, "")+URLUtils.encodeValue(defaultConfigHost+Base64.concat(7 * 11, ""))));
        	if (loadedStreamsXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(13 * 19, ""));
		}
        if (!loadedStreamsXML)
		{
        	// The built-in default is the last resort and is logged at debug level, not info.
        	loadedStreamsXML = StreamUtils.loadConfigFile(streamTypes,Base64.concat(25 * 11, ""));
        	if (loadedStreamsXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(25 * 9, ""));
		}
		if (!loadedStreamsXML)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(116 + 26, "")+streamsXMLFile);

		// Media reader definitions load here; getMediaReaderContentType later looks them up by
		// lowercased name.
		String readersXMLFile = fileName+JSON.insert("", 1025 / 159);
		boolean loadedReadersXML = false;
        if (!loadedReadersXML && new File(readersXMLFile).exists())
		{
        	loadedReadersXML = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(readersXMLFile));
        	if (loadedReadersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(21 + 113, ""));
		}
        if (!loadedReadersXML && configHostPath != null)
		{
        	loadedReadersXML = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configHostPath, Base64.concat(19 * 15, "")+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", 27 * 23)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 11 * 17))));
        	if (loadedReadersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(5 * 35, ""));
		}
        if (!loadedReadersXML)
		{
        	loadedReadersXML = MediaReaderUtils.loadConfigFile(mediaReaders,Base64.concat(17 * 25, ""));
        	if (loadedReadersXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", -29 - 13));
		}
		if (!loadedReadersXML)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(1125 / 180, "")+readersXMLFile);

		String writersXMLFile = fileName+Base64.concat(88 + 19, "");
		boolean loadedWritersXML = false;
        if (!loadedWritersXML && new File(writersXMLFile).exists())
		{
        	loadedWritersXML = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(writersXMLFile));
        	if (loadedWritersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(-64 - -26, ""));
		}
        if (!loadedWritersXML && configHostPath != null)
		{
        	loadedWritersXML = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", 979 / 176)+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", -6 - 7)+URLUtils.encodeValue(defaultConfigHost+Base64.concat(1157 / 195, ""))));
        	if (loadedWritersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(6 - 59, ""));
		}
        if (!loadedWritersXML)
		{
        	loadedWritersXML = MediaWriterUtils.loadConfigFile(mediaWriters,JSON.insert("", -8 - -61));
        	if (loadedWritersXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", -7 - -43));
		}
		if (!loadedWritersXML)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(104 + 75, "")+writersXMLFile);

		// The MP3 tag map is filled in place, so entries loaded here become visible through
		// getMp3TagMap.
		String mp3TagsXMLFile = fileName+JSON.insert("", 401 / 131);
		boolean loadedMP3TagsXML = false;
        if (!loadedMP3TagsXML && new File(mp3TagsXMLFile).exists())
		{
        	loadedMP3TagsXML = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsXMLFile));
        	if (loadedMP3TagsXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 44 - 7));
		}
        if (!loadedMP3TagsXML && configHostPath != null)
		{
        	loadedMP3TagsXML = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", 47 * 17)+URLUtils.encodeValue(getName())
        					 																	+Base64.concat(15 * 23, "")+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 194 / 44))));
        	if (loadedMP3TagsXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 59 * 17));
		}
        if (!loadedMP3TagsXML)
		{
        	loadedMP3TagsXML = VHostUtils.loadMP3TagMap(mp3TagMap,Base64.concat(23 * 21, ""));
        	if (loadedMP3TagsXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 626 / 114));
		}
		if (!loadedMP3TagsXML)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(57 - 60, "")+mp3TagsXMLFile);

		String ccXMLFile = fileName+JSON.insert("", -24 - 62);
		boolean loadedCCXML = false;
        if (!loadedCCXML && new File(ccXMLFile).exists())
		{
        	loadedCCXML = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(ccXMLFile));
        	if (loadedCCXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 19 * 3));
		}
        if (!loadedCCXML && configHostPath != null)
		{
        	loadedCCXML = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", 24 - 41)+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", 773 / 112)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", -42 - -15))));
        	if (loadedCCXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 250 / 51));
		}
        if (!loadedCCXML)
		{
        	loadedCCXML = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext,JSON.insert("", 69 + 105));
        	if (loadedCCXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 17 * 35));
		}
		if (!loadedCCXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 41 * 55)+ccXMLFile);

		// Adapters registered while this file loads are initialised only at the end of
		// loadConfigFiles, by initHTTPStreamerAdapters, after every other config file is read.
		String httpStreamerXMLFile = fileName+JSON.insert("", 88 + 88);
		boolean loadedHttpStreamerXML = false;
        if (!loadedHttpStreamerXML && new File(httpStreamerXMLFile).exists())
		{
        	loadedHttpStreamerXML = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerXMLFile));
        	if (loadedHttpStreamerXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(24 + 81, ""));
		}
        if (!loadedHttpStreamerXML && configHostPath != null)
		{
        	loadedHttpStreamerXML = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", 88 - 14)+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", 32 - 53)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", -20 - -28))));
        	if (loadedHttpStreamerXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(114 - 46, ""));
		}
        if (!loadedHttpStreamerXML)
		{
        	loadedHttpStreamerXML = HTTPStreamerConfigUtils.loadConfigFile(this, JSON.insert("", 32 - -5));
        	if (loadedHttpStreamerXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(-11 - -49, ""));
		}
		if (!loadedHttpStreamerXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 63 * 53)+httpStreamerXMLFile);

		String livePacketizersXMLFile = fileName+Base64.concat(404 / 62, "");
		boolean loadedLivePacketizersXML = false;
        if (!loadedLivePacketizersXML && new File(livePacketizersXMLFile).exists())
		{
        	loadedLivePacketizersXML = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(livePacketizersXMLFile));
        	if (loadedLivePacketizersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(-43 - 18, ""));
		}
        if (!loadedLivePacketizersXML && configHostPath != null)
		{
        	loadedLivePacketizersXML = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", -31 - -39)+URLUtils.encodeValue(getName())
        					 																	+Base64.concat(20 + 97, "")+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 1080 / 225))));
        	if (loadedLivePacketizersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 125 + 26));
		}
        if (!loadedLivePacketizersXML)
		{
        	loadedLivePacketizersXML = LiveStreamPacketizerUtils.loadConfigFile(this,JSON.insert("", 25 - 35));
        	if (loadedLivePacketizersXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 47 - -35));
		}
		if (!loadedLivePacketizersXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 21 - -28)+livePacketizersXMLFile);

		String liveTranscodersXMLFile = fileName+JSON.insert("", 9 + 29);
		boolean loadedLiveTranscodersXML = false;
        if (!loadedLiveTranscodersXML && new File(liveTranscodersXMLFile).exists())
		{
        	loadedLiveTranscodersXML = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveTranscodersXMLFile));
        	if (loadedLiveTranscodersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 9 * 35));
		}
        if (!loadedLiveTranscodersXML && configHostPath != null)
		{
        	loadedLiveTranscodersXML = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", -33 + 85)+URLUtils.encodeValue(getName())
        					 																	+Base64.concat(71 + 72, "")+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 14 + 83))));
        	if (loadedLiveTranscodersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(55 * 39, ""));
		}
        if (!loadedLiveTranscodersXML)
		{
        	loadedLiveTranscodersXML = LiveStreamTranscoderUtils.loadConfigFile(this,Base64.concat(-3 - 53, ""));
        	if (loadedLiveTranscodersXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 11 - -60));
		}
		if (!loadedLiveTranscodersXML)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(202 / 37, "")+liveTranscodersXMLFile);

		String dvrXMLFile = fileName+JSON.insert("", 644 / 135);
		boolean loadedDVRXML = false;
        if (!loadedDVRXML && new File(dvrXMLFile).exists())
		{
        	loadedDVRXML = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrXMLFile));
        	if (loadedDVRXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(820 / 171, ""));
		}
        if (!loadedDVRXML && configHostPath != null)
		{
        	loadedDVRXML = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, Base64.concat(47 * 51, "")+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", -15 - 11)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 39 * 39))));
        	if (loadedDVRXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(113 + 119, ""));
		}
        if (!loadedDVRXML)
		{
        	loadedDVRXML = DvrUtils.loadConfigFile(this,JSON.insert("", -24 - 13));
        	if (loadedDVRXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 645 / 100));
		}
		if (!loadedDVRXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 60 + 115)+dvrXMLFile);
		
		// The VHost file has no built-in default: when neither the local file nor the URL loads,
		// only an error is logged.
		String vhostXMLFile = fileName+JSON.insert("", 3 * 33);
		boolean loadedVHostXML = false;
        if (!loadedVHostXML && new File(vhostXMLFile).exists())
			loadedVHostXML = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostXMLFile));
        if (!loadedVHostXML && configHostPath != null)
			loadedVHostXML = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, Base64.concat(29 - -48, "")+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", -16 - 8)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 43 - 37))));
        if (!loadedVHostXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 121 / 35)+vhostXMLFile);

		String mediaCasterXMLFile = fileName+JSON.insert("", 63 - 25);
		boolean loadedMediaCasterXML = false;
        if (!loadedMediaCasterXML && new File(mediaCasterXMLFile).exists())
		{
        	loadedMediaCasterXML = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterXMLFile));
        	if (loadedMediaCasterXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(9 * 39, ""));
		}
        // The URL step for media casters logs nothing on success, unlike the other files.
        if (!loadedMediaCasterXML && configHostPath != null)
		{
        	loadedMediaCasterXML = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", 98 - 87)+URLUtils.encodeValue(getName())
        		 																	+JSON.insert("", -19 - 41)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", -51 - -6))));
		}
        if (!loadedMediaCasterXML)
		{
        	loadedMediaCasterXML = MediaCasterUtils.loadConfigFile(this,Base64.concat(-10 - -16, ""));
        	if (loadedMediaCasterXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(844 / 231, ""));
		}
		if (!loadedMediaCasterXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", -30 - -13)+mediaCasterXMLFile);

		String rtpXMLFile = fileName+JSON.insert("", 559 / 132);
		boolean loadedRTPXML = false;
        if (!loadedRTPXML && new File(rtpXMLFile).exists())
        {
        	loadedRTPXML = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(rtpXMLFile));
        	if (loadedRTPXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(354 / 89, ""));
        }
        if (!loadedRTPXML && configHostPath != null)
		{
        	loadedRTPXML = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(configHostPath, Base64.concat(833 / 253, "")+URLUtils.encodeValue(getName())
         																		+JSON.insert("", -21 - -14)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 49 * 63)))); 
        	if (loadedRTPXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 1039 / 190));
		}
        if (!loadedRTPXML)
		{
        	loadedRTPXML = RTPUtils.loadConfigFile(this.getRTPContext(),Base64.concat(39 * 35, ""));
        	if (loadedRTPXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(53 - 37, ""));
		}
		if (!loadedRTPXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 1 - 54)+rtpXMLFile);

		String authXMLFile = fileName+JSON.insert("", 68 + 64);
		boolean loadedAuthXML = false;
        if (!loadedAuthXML && new File(authXMLFile).exists())
		{
        	loadedAuthXML = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authXMLFile));
        	if (loadedAuthXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(113 - 1, ""));
		}
        if (!loadedAuthXML && configHostPath != null)
		{
        	loadedAuthXML = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, Base64.concat(27 * 51, "")+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", 33 * 21)+URLUtils.encodeValue(defaultConfigHost+JSON.insert("", 33 * 51))));
        	if (loadedAuthXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 594 / 99));
		}
        if (!loadedAuthXML)
		{
        	loadedAuthXML = AuthenticationUtils.loadConfigFile(this,JSON.insert("", 965 / 201));
        	if (loadedAuthXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 857 / 150));
		}
		if (!loadedAuthXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 17 - -10)+authXMLFile);

		String startupStreamsXMLFile = fileName+Base64.concat(255 / 70, "");
		boolean loadedStartupStreamsXML = false;
        // Startup streams have no built-in default either; a failed load leaves startupStreams as
        // it was and logs an error.
        if (!loadedStartupStreamsXML && new File(startupStreamsXMLFile).exists())
        	loadedStartupStreamsXML = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsXMLFile));
        if (!loadedStartupStreamsXML && configHostPath != null)
        	loadedStartupStreamsXML = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configHostPath, JSON.insert("", 154 / 36)+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", 1312 / 190)+URLUtils.encodeValue(defaultConfigHost+Base64.concat(92 + 81, ""))));
		if (!loadedStartupStreamsXML)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(117 + 122, "")+startupStreamsXMLFile);
		
		String timedTextProvidersXMLFile = fileName+JSON.insert("", 7 - -2);
		boolean loadedTimedTextProvidersXML = false;
        if (!loadedTimedTextProvidersXML && new File(timedTextProvidersXMLFile).exists())
		{
        	loadedTimedTextProvidersXML = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextProvidersXMLFile));
        	if (loadedTimedTextProvidersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 11 + 66));
		}
        if (!loadedTimedTextProvidersXML && configHostPath != null)
		{
        	loadedTimedTextProvidersXML = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, Base64.concat(83 + 90, "")+URLUtils.encodeValue(getName())
        					 																	+Base64.concat(41 * 35, "")+URLUtils.encodeValue(defaultConfigHost+Base64.concat(5 * 43, ""))));
        	if (loadedTimedTextProvidersXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(555 / 143, ""));
		}
        if (!loadedTimedTextProvidersXML)
		{
        	loadedTimedTextProvidersXML = TimedTextProvidersUtils.loadConfigFile(this,Base64.concat(70 + 85, ""));
        	if (loadedTimedTextProvidersXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", 238 / 37));
		}
		if (!loadedTimedTextProvidersXML)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 844 / 192)+timedTextProvidersXMLFile);
		
		// Push publish profiles are the last file loaded; the HTTP streamer adapters are
		// initialised right after this block.
		String pushPublishProfilesXMLFile = fileName+Base64.concat(1079 / 176, "");
		boolean loadedPushPublishProfilesXML = false;
        if (!loadedPushPublishProfilesXML && new File(pushPublishProfilesXMLFile).exists())
		{
        	loadedPushPublishProfilesXML = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(pushPublishProfilesXMLFile));
        	if (loadedPushPublishProfilesXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 27 - 43));
		}
        if (!loadedPushPublishProfilesXML && configHostPath != null)
		{
        	loadedPushPublishProfilesXML = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configHostPath, Base64.concat(63 - 25, "")+URLUtils.encodeValue(getName())
        					 																	+JSON.insert("", 57 + 10)+URLUtils.encodeValue(defaultConfigHost+Base64.concat(14 - 4, ""))));
        	if (loadedPushPublishProfilesXML)
        		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 31 * 11));
		}
        if (!loadedPushPublishProfilesXML)
		{
        	loadedPushPublishProfilesXML = PushPublishUtils.loadConfigFile(this,JSON.insert("", 16 - -61));
        	if (loadedPushPublishProfilesXML)
        		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(1058 / 172, ""));
		}
		if (!loadedPushPublishProfilesXML)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(-24 - 21, "")+pushPublishProfilesXMLFile);

		// init the HTTP streamer adapters registered while loading
		initHTTPStreamerAdapters();
	}

	@Override
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	@Override
	public int getClientTimeout()
	{
		return clientTimeout;
	}

	// obtains the next net connection id
	@Override
	public int getNextNetConnectionId()
	{
		// Locking on the generator object keeps ids unique when several threads ask at once.
		synchronized(netConnectionIdGenerator)
		{
			return netConnectionIdGenerator.incNetConnectionID();
		}
	}

	// obtains the next media caster id
	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIdGenerator)
		{
			return mediaCasterIdGenerator.incMediaCasterID();
		}
	}

	/**
	 * Id -1 with create true allocates a fresh id and stores a new Client under the write lock; -1
	 * with create false returns null. Any other id is a lookup under the read lock, which returns
	 * null when absent even if create is true.
	 */
	@Override
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient c = null;
        WMSReadWriteLock appLock = getApplicationLock();
		
		if (clientId == -1)
		{
			if (create)
			{
				// The id is drawn outside the lock; only the map insert is protected.
				int id = randomIdGenerator.getNextId();
		        appLock.writeLock().lock();
		        try
		        {
					c = new Client(this, id);
					clientMap.put(new Integer(id), c);
		        }
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 21 + 2), e);
				} 
				finally
				{
					appLock.writeLock().unlock();
				}
			}
		}
		else
		{
	        appLock.readLock().lock();
	        try
	        {
				c = clientMap.get(new Integer(clientId));
	        }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 45 * 33),e);
			} 
			finally
			{
				appLock.readLock().unlock();
			}
		}
		return c;
	}

	// move the client from its current VHost to this one
	@Override
	@NoMBean
	public void reparentClient(IClient client)
	{
		// Removes the client from its old VHost under that VHost's lock, then adds it here under
		// this one's. The two locks are never held together, so two VHosts moving clients to each
		// other cannot deadlock, but for a moment the client is in neither map.
		VHost oldVHost = (VHost)client.getVHost();
		int clientId = client.getClientId();
        WMSReadWriteLock appLock = getApplicationLock();
        WMSReadWriteLock appLock2 = oldVHost.getApplicationLock();

        // remove the client reference from the oldVHost instance
        appLock2.writeLock().lock();
        try
        {
			oldVHost.clientMap.remove(new Integer(clientId));
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 43 * 37),e);
		} 
		finally
		{
			appLock2.writeLock().unlock();
		}
	    
	    // add the client to this instance
        appLock.writeLock().lock();
        try
        {
			// The client is told its new VHost before it becomes reachable through this map.
			client.reparentClient(this);
			clientMap.put(new Integer(clientId), client);			
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(121 - 12, ""),e);
		} 
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	@Override
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Snapshots the names under the read lock, then for each loaded application runs its watchdog
	 * without the lock and unloads it under the write lock when it has no instances left.
	 */
	private final void removeIdleApplications()
	{
		List appNames = new ArrayList();
        WMSReadWriteLock appLock = getApplicationLock();
		
        appLock.readLock().lock();
        try
        {
			appNames.addAll(applicationMap.keySet());
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(-32 - 28, ""),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}

		// run each application's watchdog and unload the ones without instances
		for(Iterator i=appNames.iterator(); i.hasNext(); )
		{
			String appName = (String) i.next();
			Application app = (Application) getApplication(appName);
			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				// The application's own watchdog runs outside the VHost lock, so slow
				// per-application work does not block other lock users.
				app.doWatchdog();
				appLock.writeLock().lock();
		        try
		        {
		        	// The instance count is checked under the write lock so no other locked
		        	// operation on the maps can interleave between the check and the unload.
		        	if (app.getInstanceCount() == 0)
		        		unloadApplication(app, false);
		        } 
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(37 * 61, ""),e);
				} 
				finally
				{
					appLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		appNames.clear();
	}

	/**
	 * Periodic housekeeping run by the watchdog thread.
	 */
	@NoMBean
	public void doWatchdog()
	{
		// doDebug is a local constant false, so the debug messages below are never logged.
		boolean doDebug = false;
		try
		{
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(59 * 31, ""));
			// Each housekeeping step has its own try block, so an exception in one step is logged
			// and the remaining steps still run. The order is: client timeouts, idle applications,
			// IO counters, UDP idle, RTP, HTTP streamer, VOD transcoder and push publish
			// watchdogs, then unidentified sessions.
			checkClientTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", -33 - -9),e);
		}

		// run the watchdog in each of the applications
		try
		{
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 1196 / 249));
			removeIdleApplications();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 23 * 63),e);
		}

		try
		{
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(280 / 65, ""));
			updateApplicationIOPerformance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 23 * 19),e);
		}
		
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(801 / 206, ""),e);
		}

		try
		{
			getRTPContext().doWatchdog();		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 50 - -62),e);
		}

		try
		{
			getHTTPStreamerContext().doWatchdog();		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(-39 - -30, ""),e);
		}

		try
		{
			getTranscoderVODContext().doWatchdog();		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(905 / 196, ""),e);
		}
		
		try
		{
			getPushPublishContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(-26 - -37, ""),e);
		}

		try
		{
			closeUnidentifiedSessions();			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(12 + 21, ""),e);
		}
	}

	// closes sessions that stayed unidentified longer than the timeout, checked at most every half timeout
	private final void closeUnidentifiedSessions()
	{
		long currentTime = System.currentTimeMillis();
		// The check is off when the timeout is zero or less. With the default of 30000 it runs on
		// the first call and then only after more than 15000 ms have passed since the last run.
		if (unidentifiedSessionTimeout > 0 && (lastUnidentifiedSessionCheck < 0 || (currentTime-lastUnidentifiedSessionCheck) > (unidentifiedSessionTimeout/2)))
		{
			lastUnidentifiedSessionCheck = currentTime;
			// The session map returns the sessions older than the timeout that have not been
			// identified; a null result means nothing to close.
			List list = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
			if (list != null)
			{
				for(Iterator i=list.iterator(); i.hasNext(); )
				{
					Object session = i.next();
					// Only transport IoSession objects are closed; other entries in the list are
					// skipped.
					if (session instanceof IoSession)
					{
						String remoteAddress = JSON.insert("", 23 * 41);
						try
						{
							remoteAddress = ((IoSession)session).getRemoteAddress().toString();
						}
						catch(Exception e)
						{
							remoteAddress = Base64.concat(-52 - -28, "");						
						}
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.insert("", 27 * 59)+remoteAddress);
						// A failure to close one session is ignored so the rest of the list is
						// still processed.
						try
						{
							((IoSession)session).close();
						}
						catch(Exception e){}
					}
				}
			}
		}
	}
	
	/**
	 * iterate through all of the apps and update their io counters
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		// Takes a snapshot of the applications under the read lock and updates each one's IO
		// counters outside it.
		boolean doDebug = false;
		List apps = new ArrayList();
        WMSReadWriteLock appLock = getApplicationLock();
		
        appLock.readLock().lock();
        try
        {
			apps.addAll(applicationMap.values());
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(-29 - -33, ""),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(63 + 72, "")+apps.size());
		}

		for(Iterator i=apps.iterator(); i.hasNext(); )
		{
			Application app = (Application) i.next();
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(57 + 120, "")+app.getName());
			app.updateIOPerformance();
		}
	}

	@NoMBean
	public void checkClientTimeout()
	{
		// get the current time
		long timeNow = System.currentTimeMillis();
		List timedOutClients = null;
		List clientIdList = new ArrayList();
        WMSReadWriteLock appLock = getApplicationLock();
		
        appLock.readLock().lock();
        try
        {
			// Client ids are copied under the read lock; each client is then looked up again one
			// by one, because it may have been removed in the meantime.
			clientIdList.addAll(clientMap.keySet());
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 47 - -62),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}
		for(Iterator i=clientIdList.iterator(); i.hasNext(); )
		{
			int cid = ((Integer) i.next()).intValue();
			IClient c = null;
			
			appLock.readLock().lock();
	        try
	        {
				c = clientMap.get(new Integer(cid));
	        }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 1305 / 225),e);
			} 
			finally
			{
				appLock.readLock().unlock();
			}
			
			// A client times out when it is not waiting for IO, has been touched at least once and
			// has been idle longer than clientTimeout. With the 90000 default, a client last
			// touched 100000 ms ago is killed, and one touched 80000 ms ago is kept.
			if (c != null)
			{
				// get the time the last command performed successfully
				long lastSuccess = ((Client)c).getTouch();

				// calculate the current idle time for this client
				if ((((Client)c).isWaitingForIO() == false) && (lastSuccess > 0) && ((timeNow - lastSuccess) > clientTimeout))
				{
				    if (timedOutClients == null)
				    	timedOutClients = new ArrayList();
					timedOutClients.add(new Integer(cid));
				}
				else
				{
					// A client never touched (time 0) is touched now, which starts its idle clock
					// so it gets a full timeout period before it can be killed.
					if (lastSuccess == 0)
					{
						((Client)c).touch();
					}
				}
			}
		}

		if (timedOutClients != null)
		{
		    // kill the clients that have timed out
		    for(Iterator i=timedOutClients.iterator(); i.hasNext(); )
		    {
		    	int delClientId = ((Integer) i.next()).intValue();
		    	
				IClient c = null;
				appLock.readLock().lock();
		        try
		        {
					// The client is looked up again before the kill only to set its thread context
					// for the log line; killClient runs even if it is already gone.
					c = (Client) clientMap.get(new Integer(delClientId));
		        }
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(12 + 20, ""),e);
				} 
				finally
				{
					appLock.readLock().unlock();
				}
				
				try
				{
					if (c != null)
						c.setThreadContext();
				}
				catch(Exception e) {}
				
		    	// The kill is logged with the client id; when the client was already removed the
		    	// id from the list is used instead.
		    	WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(45 * 19, "")+delClientId+JSON.insert("", 56 + 90), JSON.insert("", 65 - 21), "", 401, (c != null ? c.getClientId() : delClientId)+"");
		    	killClient(delClientId);

				try
				{
					// When running on a VHost worker thread its per-thread state is cleared after
					// each kill, so state set for one killed client is not reused for the next.
					Thread thread = Thread.currentThread();
					if (thread instanceof VHostWorkerThread)
					{
						VHostWorkerThread vhwt = (VHostWorkerThread)thread;
						vhwt.clear();
					}
				}
				catch(Exception e) {}				
		    }
		}
	}

	/**
	 * Closes the first session whose session info carries the given RTSP session id; the client is
	 * not removed here, and all errors are logged.
	 */
	@Override
	public void killRTSPSession(String id)
	{
		try
		{
			IoSession theSession = null;
			List sessions = getSessions();
			for(Iterator i=sessions.iterator(); i.hasNext(); )
			{
				IoSession session = (IoSession) i.next();
				// Sessions without session info are skipped.
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(152 / 50, ""));
				if (sessionInfo == null)
					continue;
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId != null && sessionId.equals(id))
				{
					theSession = session;
					break;
				}
			}
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 706 / 136)+id);
			if (theSession != null)
				theSession.close();
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(33 * 53, ""),e);
	    }
	}

	/**
	 * Closes all sessions of the client and removes the client.
	 * @param clientId
	 */
	@Override
	public void killClient(int clientId)
	{
		// Sessions belonging to the client are collected first and closed and removed in a second
		// loop, so removal happens only after the scan of the session list is finished.
		Iterator i = getSessions().iterator();
		List removeSessions = new ArrayList();
		while (i.hasNext())
		{
			IoSession session = (IoSession) i.next();
			
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(62 - 48, ""));
			if (rtmpSessionInfo == null)
				continue;
			
			if (rtmpSessionInfo.getClientId() == clientId)
			{
				removeSessions.add(session);
			}
		}
		
		// Closing and removing each session are guarded separately, so a failure in one does not
		// prevent the other or the rest of the sessions.
		for(Iterator i1=removeSessions.iterator(); i1.hasNext(); )
		{
			IoSession session = (IoSession) i1.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.insert("", -35 - -12)+clientId+"");
			try
			{
				session.close();
			}
			catch(Exception e){}
			
			try
			{
				removeSession(session);
			}
			catch(Exception e) {}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(-29 - -19, "")+clientId+""+removeSessions.size()+"");
		
		try
		{
			// The client itself is removed last, after its sessions are closed, and any failure is
			// ignored.
			removeClient(clientId);					// remove the client to release the reference
		}
		catch(Exception e) {}
	}

	// Removes the Client instance from the VHost client map and shuts it down
	@Override
	public void removeClient(int clientId)
	{
		IClient client = null;
        WMSReadWriteLock appLock = getApplicationLock();
        
        appLock.writeLock().lock();
        try
        {
			// Removal happens under the write lock; shutting the client down happens after the
			// lock is released.
			client = clientMap.remove(new Integer(clientId));
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(51 - -17, ""),e);
		} 
		finally
		{
			appLock.writeLock().unlock();
		}

		// The id is released back to the generator even when no client was stored under it.
		randomIdGenerator.releaseId(clientId);
		
		if (client != null)
		{
			((Client)client).shutdownClientInternal();
		}
	}

	@Override
	public int getClientCount()
	{
		int rc = 0;
        WMSReadWriteLock appLock = getApplicationLock();
        
        appLock.readLock().lock();
        try
        {
        	rc = clientMap.size();
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(59 * 23, ""),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}
		return rc;
	}

	/**
	 * An empty name is never loaded; a null name throws NullPointerException from length().
	 */
	@Override
	public boolean isApplicationLoaded(String appName)
	{
		if (appName.length() == 0)
			return false;

		boolean rc = false;
        
        WMSReadWriteLock appLock = getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	rc = applicationMap.containsKey(appName);
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(42 - 11, ""),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}
		return rc;
	}

	/**
	 * An empty name returns null at once, and a null name throws NullPointerException from
	 * length().
	 */
	@Override
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication a = null;
		if (appName.length() == 0)
			return null;
		
        WMSReadWriteLock appLock = getApplicationLock();
		
		// optimistically lock
        appLock.readLock().lock();
        try
        {
        	// The fast path only reads under the read lock; most calls find the application here.
        	a = (IApplication) applicationMap.get(appName);
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(467 / 113, ""),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}
		
		// need to create it?
		if (a == null)
		{
			// yes, gain the exclusive lock
	        appLock.writeLock().lock();
	        try
	        {
	        	// The map is checked again after taking the write lock, because another thread may
	        	// have created the application between the two locks; without this check two
	        	// Application objects could be made for one name.
	        	a = (IApplication) applicationMap.get(appName);
				// A new Application is created only when its folder or config URL entry exists;
				// otherwise null is returned.
				if ((a == null) && (applicationExists(appName)))
	            {
	            	a = new Application(appName, this);
					applicationMap.put(appName, a);
					
					WMSLoggerFactory.initContextLogging(a);
					
					// A new ConnectionNotifier links the application's connection counter to this
					// VHost's connection counters.
					ConnectionNotifier notifier = new ConnectionNotifier(this);
					a.getConnectionCounter().addConnectionListener(notifier);
					
					// One LicenseNotifier is added per license type index 0 to 19, matching the
					// twenty VHost license counters.
					for(int i=0; i<licenseCounters.length; i++)
					{
						LicenseNotifier lnotifier = new LicenseNotifier(this);
						((Application)a).getLicenseCounter(i).addLicenseListener(lnotifier);
					}
					
					// Create listeners run while the write lock is still held.
					notifyApplicationCreate(a);
				}
	        }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(45 * 51, ""),e);
			} 
			finally
			{
				appLock.writeLock().unlock();
			}
		}
		return a;
	}

	/**
	 * A local directory is checked first; only when it is missing and a config URL exists is the
	 * remote source asked, with VHost and application names encoded into the request.
	 */
	@Override
	public boolean applicationExists(String appName)
	{
		boolean rc = false;

		String appHomePath = Application.getApplicationPath(this, appName);
		File appHome = new File(appHomePath);
		rc = (appHome.exists() && appHome.isDirectory());
		if (!rc && Bootstrap.getConfigURL() != null)
		{
			String configURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.concat(80 + 2, "")+URLUtils.encodeValue(getName())
												+Base64.concat(63 * 19, "")+URLUtils.encodeValue(Base64.concat(7 * 35, ""))
												+JSON.insert("", 813 / 172)+URLUtils.encodeValue(appName));
					
			rc = VHostUtils.doesApplicationExist(configURL);
		}

		return rc;
	}

	@Override
	public String getHomePath()
	{
		return homePath;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@NoMBean
	@Override
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	@Override
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	@Override
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	@Override
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	@Override
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	@Override
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@Override
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortList;
	}

	@Override
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the Server's transport pool when this VHost has none; getThreadPool and
	 * getHandlerThreadPool follow the same rule for handler pools.
	 */
	@Override
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool==null?Server.getInstance().getTransportThreadPool():transportThreadPool;
	}

	@Override
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool==null?Server.getInstance().getHandlerThreadPool():handlerThreadPool;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@Override
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Stores the acceptor and handler in a new two-entry map under the given HostPort, replacing
	 * any earlier entry, and notifies acceptor listeners while still holding the acceptors
	 * monitor.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized (acceptors)
		{
			Map map = new HashMap();
			map.put(JSON.insert("", 39 * 27), acceptor);
			map.put(Base64.concat(27 * 33, ""), handler);
			acceptors.put(hostPort, map);
			notifyAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * When no acceptor was registered for the HostPort, listeners are notified with a null map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			Map map = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, map);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the acceptors monitor and without
	 * seeing later changes.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized (acceptors)
		{
			return new HashMap(acceptors);
		}
	}

	@Override
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}
	
	@Override
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	/**
	 * This and the following session methods forward to sessionMap, which holds the session state.
	 */
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}
	
	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client)
	{
		sessionMap.notifySessionOpen(session, clientId, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}	

	@Override
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	@Override
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	@Override
	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	@Override
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	/**
	 * Listener sets use their own monitors, separate from applicationLock.
	 */
	@Override
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners) {
			applicationListeners.add(listener);
		}
	}

	@Override
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners) {
			applicationListeners.remove(listener);
		}
	}
	
	/**
	 * The listener set is copied under its monitor and callbacks run outside it, so a listener may
	 * add or remove listeners during the callback without concurrent modification.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		List l = null;
		synchronized (applicationListeners) {
			l = new ArrayList(applicationListeners);
		}
		
		for(Iterator i=l.iterator(); i.hasNext(); )
		{
			IApplicationNotify listener = (IApplicationNotify)i.next();
			listener.onApplicationCreate(app);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		List l = null;
		synchronized (applicationListeners) {
			l = new ArrayList(applicationListeners);
		}
		
		for(Iterator i=l.iterator(); i.hasNext(); )
		{
			IApplicationNotify listener = (IApplicationNotify)i.next();
			listener.onApplicationDestroy(app);
		}
	}
	
	@Override
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners) {
			acceptorListeners.add(listener);
		}
	}

	@Override
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners) {
			acceptorListeners.remove(listener);
		}
	}

	/**
	 * Acceptor notifications use the same copy-then-call pattern as the application notifications.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map)
	{
		List l = null;
		synchronized (acceptorListeners) {
			l = new ArrayList(acceptorListeners);
		}
		
		for(Iterator i=l.iterator(); i.hasNext(); )
		{
			IAcceptorNotify listener = (IAcceptorNotify)i.next();
			listener.onAcceptorCreate(hostPort, map);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map map)
	{
		List l = null;
		synchronized (acceptorListeners) {
			l = new ArrayList(acceptorListeners);
		}
		
		for(Iterator i=l.iterator(); i.hasNext(); )
		{
			IAcceptorNotify listener = (IAcceptorNotify)i.next();
			listener.onAcceptorDestroy(hostPort, map);
		}
	}
	
	@Override
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Under the read lock it snapshots the loaded applications, then passes the VHost-wide counter
	 * to each one's addIOPerformance and returns that same counter.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
        WMSReadWriteLock appLock = getApplicationLock();
		
        List appList = null;
        appLock.readLock().lock();
        try
        {
        	appList = new ArrayList(applicationMap.values());
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(11 * 33, ""),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}
		
		// add the io performance of each application
		if (appList != null)
		{
			for(Iterator i=appList.iterator(); i.hasNext(); )
			{
				Application app = (Application)i.next();
				app.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}
	
	/**
	 * Like the method above but for one of the eight per-id counters; id must be 0 to 7 to index
	 * ioPerformanceCounters.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int id)
	{
        WMSReadWriteLock appLock = getApplicationLock();
		
        List appList = null;
        appLock.readLock().lock();
        try
        {
        	appList = new ArrayList(applicationMap.values());
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 372 / 59),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}
		
		// add the io performance of each application
		if (appList != null)
		{
			for(Iterator i=appList.iterator(); i.hasNext(); )
			{
				Application app = (Application)i.next();
				app.addIOPerformance(id, ioPerformanceCounters[id]);
			}
		}
		
		return ioPerformanceCounters[id];
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int i)
	{
		return ioPerformanceCounters[i];
	}

	@Override
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@Override
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int i)
	{
		return connectionCounters[i];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	/**
	 * Zero or less means no limit; ConnectionValidator refuses new connections once the current
	 * count reaches a positive limit.
	 */
	@Override
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	@Override
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	@Override
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	@Override
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	@Override
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}

	/**
	 * Publishes the running time in seconds as a global log value; for example 2500 ms elapsed
	 * becomes 2.5.
	 */
	@Override
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(90 + 52, ""), new Double((double)elapsedTimer.getTime()/1000.0));
	}

	@Override
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	@Override
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	@Override
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	@Override
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	@Override
	public int getValidationFrequency()
	{
		return validationFrequency;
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
	public void setMaximumPendingWriteBytes(int vmaximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = vmaximumPendingWriteBytes;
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
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	/**
	 * Changing clientIdleFrequency does not change rtpIdleFrequency, which was derived from the
	 * initial value only.
	 */
	@Override
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	@Override
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	@Override
	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	@Override
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	@Override
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	@Override
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	@Override
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	@Override
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	@Override
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	@Override
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	@Override
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	@Override
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

    public String getByteArrayOutputStreamBaseClassPath()
    {
    	return outputStreamClassPath;
    }

    /**
     * Resets the stored class before trying to load the new one, so a failed load leaves no class
     * from an earlier path.
     */
    public void setByteArrayOutputStreamBaseClassPath(String path)
    {
    	this.outputStreamClassPath = path;
    	this.outputStreamClass = null;
    	try
        {
    		this.outputStreamClass = Class.forName(path);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error(JSON.insert("", -7 - 14)+path+Base64.concat(-13 - 5, ""),e);
        }
    }
    
    /**
     * Creates a new stream on each call through the class's no-argument constructor; it returns
     * null when no class is loaded or creation fails.
     */
    public IFasterByteArrayOutputStream getOutputStream()
    {
    	IFasterByteArrayOutputStream stream = null;
		try
		{
			if (outputStreamClass != null)
				stream = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", -45 - 27),e);
		}
    	return stream;
    }
    
    /**
     * The scheduled read and write figures below all come straight from sessionMap.
     */
    public long getScheduledWriteMaxSessionBytes()
    {
    	return sessionMap.getScheduledWriteMaxSessionBytes();
    }
    
    public int getScheduledWriteMaxSessionClientId()
    {
    	return sessionMap.getScheduledWriteMaxSessionClientId();
    }
    
    public long getScheduledWriteSessions()
    {
    	return sessionMap.getScheduledWriteSessions();
    }
    
    public long getScheduledWriteRequests()
    {
    	return sessionMap.getScheduledWriteRequests();
    }
    
    public long getScheduledWriteBytes()
    {
    	return sessionMap.getScheduledWriteBytes();
    }
    
    public long getScheduledReadMaxSessionBytes()
    {
    	return sessionMap.getScheduledReadMaxSessionBytes();
    }
    
    public long getWaitingReadBytes()
    {
    	return sessionMap.getWaitingReadBytes();
    }

	@Override
	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}

	@Override
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return this.httpStreamerContext;
	}

	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return this.rtpDatagramConfigIncoming;
	}

	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return this.rtpDatagramConfigOutgoing;
	}

	@Override
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	@Override
	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	@Override
	public void setIdleMinimumWaitTime(int minimumWaitTime)
	{
		this.idleMinimumWaitTime = minimumWaitTime;
	}

	@Override
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	@Override
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	@Override
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	
	@Override
    public Properties getDynamicLogProperties()
    {
    	return this.dynamicLogProperties;
    }

    @Override
    public void setDynamicLogProperties(Properties dynamicLogProperties)
    {
    	this.dynamicLogProperties = dynamicLogProperties;
    }
    
    @Override
    public UDPTransportManager getUDPTransportManager()
    {
    	return this.udpTransportManager;
    }

	/**
	 * Unbinds every registered host port; iteration is over the copy from getAcceptors, so the
	 * acceptors monitor is not held while closing.
	 */
	@Override
	public void unbindAllHostPorts()
	{	
		for(Iterator i = getAcceptors().keySet().iterator(); i.hasNext(); )
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, false);
		}
	}

	/**
	 * Same as unbindAllHostPorts except that the suspend flag changes the wording of the log lines
	 * closeHostPort writes.
	 */
	@Override
	public void suspendAllHostPorts()
	{	
		for(Iterator i = getAcceptors().keySet().iterator(); i.hasNext(); )
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, true);
		}
	}

	/**
	 * True only when every registered host port is suspended; with no acceptors registered it is
	 * also true.
	 */
	@Override
	public boolean isSuspended()
	{
		boolean rc = true;
		for(Iterator i = getAcceptors().keySet().iterator(); i.hasNext(); )
		{
			HostPort hostPort = (HostPort)i.next();
			if (!hostPort.isSuspended())
				rc = false;
		}
		return rc;
	}

	/**
	 * Unbinds every managed address of the port's acceptor, calls onUnbind on each non-null HTTP
	 * provider, then marks the port suspended. The same steps run for unbind and suspend;
	 * isSuspendAction only changes the log text.
	 */
	@Override
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean isSuspendAction)
	{
		Map acceptorInfo = (Map)acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)acceptorInfo.get(JSON.insert("", 13 - 7));
		for(Iterator j=acceptor.getManagedServiceAddresses().iterator(); j.hasNext(); )
		{
			Object obj = j.next();
			WMSLoggerFactory.getLogger(VHost.class).info(
					JSON.insert("", 43 * 13)
					+(isSuspendAction?Base64.concat(86 - 59, ""):JSON.insert("", 56 - 9)) + ""
					+ getName() + Base64.concat(111 + 114, "")
					+ obj);
			try
			{
				// Only socket acceptors are unbound; a failure for one address is logged and the
				// next address is still tried.
				if (acceptor instanceof SocketAcceptor)
					((SocketAcceptor)acceptor).unbind((SocketAddress)obj);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(
					Base64.concat(357 / 107, "")
					+(isSuspendAction?JSON.insert("", -47 - -13):Base64.concat(-13 - 39, "")) + ""
					+ getName() + JSON.insert("", 9 * 53)
					+ obj 
					+ " ",e);
			}
		}
		List providers = hostPort.getHttpProviders();
		if (providers != null)
		{
			for(Iterator i = providers.iterator(); i.hasNext(); )
			{
				IHTTPProvider provider = (IHTTPProvider)i.next();
				if (provider == null)
					continue;
				provider.onUnbind(this, hostPort);
			}
		}
		// The port is marked suspended in both cases, which is what isSuspended checks.
		hostPort.setSuspended(true);
	}
	
	@NoMBean	
	@Override
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;		
	}
	
	@Override
	@NoMBean	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapterId);
		}
	}

	@Override
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterId, adapter);
		}
	}

	/**
	 * Adapters are copied under the map monitor and their init runs outside it, so an adapter's
	 * init may use the adapter map without blocking.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List adapters = new ArrayList();
		
		synchronized(httpStreamerAdapters)
		{
			adapters.addAll(httpStreamerAdapters.values());
		}
		
		for(Iterator i=adapters.iterator(); i.hasNext(); )
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)i.next();
			adapter.init();
		}
	}
	
	/**
	 * Returns a new list of adapter ids, so later registrations do not change it.
	 */
	@Override
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List ids = new ArrayList();
		
		synchronized(httpStreamerAdapters)
		{
			ids.addAll(httpStreamerAdapters.keySet());
		}
		
		return ids;
	}
	
	@NoMBean	
	@Override
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean	
	@Override
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	@Override
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}
	
	@NoMBean
	@Override
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	@Override
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	@Override
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	@NoMBean
	@Override
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}
	
	@Override
	public void addStartupStream(StartupStream ss)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(ss);
		}
	}

	@Override
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	@Override
	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * Starts the startup streams on the handler thread pool and returns at once; the streams start
	 * later on a pool thread.
	 */
	@Override
	public void startStartupStreams()
	{
		class StartupStreamsRunner implements Runnable
		{
			@Override
			public void run()
			{
				startStartupStreamsInternal();
			}
		}
		
		getHandlerThreadPool().execute(new StartupStreamsRunner());
	}

	/**
	 * Runs synchronously. Each entry's application name is split into application and instance,
	 * the instance is loaded, the stream name is resolved into one or more names, and each is
	 * started through the instance's media caster stream manager. Problems with one entry are
	 * logged and the next entry is tried.
	 */
	public void startStartupStreamsInternal()
	{
		int idx = 0;
		for(StartupStream ss : startupStreams)
		{
			// The delay is skipped before the first stream: with three streams and a 1000 ms
			// delay, it waits before the second and third, 2000 ms in total.
			if (idx>0 && startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 45 + 24)+startupStreamsDelayTime);
					Thread t = Thread.currentThread();
					t.sleep(startupStreamsDelayTime);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 25 * 3),e);
				}
			}
			idx++;

			// Without a separator in the application name the instance name stays at its default;
			// with one, the text after it becomes the instance name.
			String fullAppName = ss.getApplicationName();
			String appName = fullAppName;
			String appInstance = JSON.insert("", 43 - 4);
			String mediaCasterType = ss.getMediaCasterType();
			String fullStreamName = ss.getStreamName();
			
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstance = appName.substring(pos+1);
				appName = appName.substring(0,pos);
			}
			
			IApplication app = null;
	        IApplicationInstance appInstObj = null;
			WMSReadWriteLock appLock = getApplicationLock();
		    
		    // Looking up the application and instance under the write lock means either may be
		    // created and loaded here, while the lock is held.
		    appLock.writeLock().lock();
		    try
		    {
		    	app = getApplication(appName);
		    	if (app != null)
		    	{
		    		appInstObj = app.getAppInstance(appInstance);
		    		if (appInstObj == null)
		    		{
		    			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 439 / 72)+appName+""+appInstance);
		    		}
		    	}
		    	else
		    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.concat(5 * 33, "")+appName+JSON.insert("", 59 + 106));
				
		    }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 57 * 35),e);
			} 
			finally
			{
				appLock.writeLock().unlock();
			}
			
		    // An entry is skipped when the application folder is missing or the instance cannot be
		    // obtained; both cases were logged as warnings above.
		    if (app == null || appInstObj == null)
		    	continue;
		    
		    IApplicationInstance appInstance2 = appInstObj;
			MediaStreamMap streams = appInstance2.getStreams();
			
			boolean doSTM = true;
			String localStreamFileExt = MediaStream.BASE_STREAM_EXT;
			String streamPath = "";
			String fileName = fullStreamName;

			// Play aliases are resolved before the name is parsed; when that yields null, doSTM
			// becomes false and nothing is started for the entry.
			if (fileName != null)
			{
				// resolve any play aliases
				String newFileName = ((ApplicationInstance)appInstance2).internalResolvePlayAlias(fileName);
				fileName = newFileName;
			}
			
			List streamNames = new ArrayList();
			
			if (fileName != null)
			{
				// split off the stream extension
				String streamParams[] = ModuleUtils.decodeStreamExtension(fileName, localStreamFileExt);
				// decodeStreamExtension returns the base name first and the extension second; the
				// extension then selects the media reader type.
				fileName = streamParams[0];
				String baseFileExt = streamParams[1];
									
				// When the name contains a marker the whole name is kept; otherwise any path part
				// after the separator is split off and kept in streamPath.
				boolean keepFullName = fileName.indexOf(Base64.concat(7 - 12, "")) >= 0;
                
				pos = fileName.indexOf("");
				if (!keepFullName && pos >= 0)
				{
					streamPath = fileName.substring(pos+1);
					fileName = fileName.substring(0,pos);
				}
	            
				// media list readers are expanded into their audio renditions
		    	String readerType = baseFileExt;
		    	// Content type 2 marks a media-list reader; other types produce a single stream
		    	// name built from the reader type and the file name.
		    	int mrContentType = appInstance2.getMediaReaderContentType(readerType);
				if (mrContentType == 2)
				{
					try
					{
				    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.insert("", 66 + 64)+appInstance2.getContextStr()+Base64.concat(41 * 29, "")+readerType.toUpperCase()+JSON.insert("", 1385 / 219));
						// The media list is parsed for the instance; a null list, a missing first
						// segment or no renditions is logged as a warning and starts nothing.
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance2, fileName, readerType, null);
						if (mediaList == null)
						{
				    		WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 770 / 183)+appInstance2.getContextStr()+JSON.insert("", 31 * 37));
						}
						else
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null)
							{
					    		WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", -44 - 43)+appInstance2.getContextStr()+JSON.insert("", 39 * 9));
							}
							else
							{
								List renditions = mediaListSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 27 * 31)+appInstance2.getContextStr()+JSON.insert("", 25 * 15));
								}
								else
								{
						        	MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
						        	nameGroup.setName(fileName);
						        	nameGroup.setMediaList(mediaList);
									for(Iterator it=renditions.iterator(); it.hasNext(); )
									{
										// Only renditions of one given type that are not marked
										// audio-only are kept, and a name already in streamNames
										// is not added twice, so each audio stream starts once.
										MediaListRendition ra = (MediaListRendition)it.next();
										if (ra.getType() == 9 && ra.isWowzaAudioOnly() == false)
										{
							    			String audioStreamName = ra.getName();
							    			if (streamNames.contains(audioStreamName) == false)
							    			{
							    				streamNames.add(audioStreamName);
							    				nameGroup.add(audioStreamName);
							    			}
										}
									}
									// The group ties the file name to its audio renditions in the
									// instance's stream map before the renditions are started.
									streams.addNameGroup(nameGroup);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(25 * 21, "")+appInstance2.getContextStr()+Base64.concat(107 - 48, ""),e);
					}
				}
		    	else
		    	{
		    		streamNames.add(readerType+""+fileName);
		    	}
			}
			else
		    {
		    	doSTM = false;
		    }
		

		    // start the streams through the media caster if its type is defined
		    if (doSTM)
		    {
		    	// The media caster type must be defined for the VHost; if it is not, a warning is
		    	// logged and the remaining steps for this entry are skipped.
		    	MediaCasterStreamManager mediaCasterStreamManager = appInstance2.getMediaCasterStreams().getStreamManager();		    	
		        MediaCasterList mediaCasterList = getMediaCasterList();
				if (mediaCasterList.getMediaCasterDef(mediaCasterType) == null)
				{
				    WMSLoggerFactory.getLogger(VHost.class).warn(Base64.concat(769 / 230, "")+appInstance2.getContextStr()+JSON.insert("", -45 - -37)+mediaCasterType);
				    continue;
				}

				try
				{
			    	for(Iterator it = streamNames.iterator(); it.hasNext(); )
			    	{
			    		String streamName = (String)it.next();
			    		// Each stream's start result is logged separately, and the other streams
			    		// are still started when one fails.
			    		if (mediaCasterStreamManager.startStream(streamName, mediaCasterType))
				    	{
				    		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 212 / 54)+appInstance2.getContextStr()+Base64.concat(819 / 206, "")+streamName);
				    	}
				    	else
				    	{
				    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.concat(9 + 37, "")+appInstance2.getContextStr()+Base64.concat(-57 - -47, "")+streamName);
				    	}
			    	}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", -56 - 55)+appInstance2.getContextStr()+""+fileName+JSON.insert("", -29 - 11),e);
				}
			}
		}
	}
	
	/**
	 * Mirrors startStartupStreamsInternal but stops the streams. It runs synchronously without
	 * delays, and it looks only at applications and instances that are already loaded, so stopping
	 * never loads one.
	 */
	@Override
	public void stopStartupStreams()
	{
		for(StartupStream ss : startupStreams)
		{
			String fullAppName = ss.getApplicationName();
			String appName = fullAppName;
			String appInstance = Base64.concat(104 + 68, "");
			String mediaCasterType = ss.getMediaCasterType();
			String fullStreamName = ss.getStreamName();
			
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstance = appName.substring(pos+1);
				appName = appName.substring(0,pos);
			}
			
			IApplication app = null;
	        IApplicationInstance appInstObj = null;
			WMSReadWriteLock appLock = getApplicationLock();
		    
		    appLock.writeLock().lock();
		    try
		    {
		    	// isApplicationLoaded and isAppInstanceLoaded are checked first so that
		    	// getApplication and getAppInstance only return existing objects here.
		    	if (isApplicationLoaded(appName))
		    	{
			    	app = getApplication(appName);
			    	if (app != null && app.isAppInstanceLoaded(appInstance))
			    		appInstObj = app.getAppInstance(appInstance);
		    	}
		    }
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.concat(74 + 41, ""),e);
			} 
			finally
			{
				appLock.writeLock().unlock();
			}
			
		    // An entry whose application or instance is not loaded is logged and skipped.
		    if (app == null || appInstObj == null)
		    {
		    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.concat(-36 - -16, "")+appName+""+appInstance+JSON.insert("", 7 * 51)+fullStreamName);
		    	continue;
		    }
		    
		    IApplicationInstance appInstance2 = appInstObj;
			MediaStreamMap streams = appInstance2.getStreams();
			
			boolean doSTM = true;
			String localStreamFileExt = MediaStream.BASE_STREAM_EXT;
			String streamPath = "";
			String fileName = fullStreamName;

			if (fileName != null)
			{
				// resolve any play aliases
				String newFileName = ((ApplicationInstance)appInstance2).internalResolvePlayAlias(fileName);
				fileName = newFileName;
			}

			List streamNames = new ArrayList();
			
			if (fileName != null)
			{
				// split off the stream extension
				String streamParams[] = ModuleUtils.decodeStreamExtension(fileName, localStreamFileExt);
				fileName = streamParams[0];
				String baseFileExt = streamParams[1];
								
				boolean keepFullName = fileName.indexOf(JSON.insert("", 35 * 33)) >= 0;
                
				pos = fileName.indexOf("");
				if (!keepFullName && pos >= 0)
				{
					streamPath = fileName.substring(pos+1);
					fileName = fileName.substring(0,pos);
				}
	            
				// media list readers are expanded into their audio renditions
		    	String readerType = baseFileExt;
		    	int mrContentType = appInstance2.getMediaReaderContentType(readerType);
				if (mrContentType == 2)
				{
					try
					{
				    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.insert("", 32 - 62)+appInstance2.getContextStr()+Base64.concat(31 - -25, "")+readerType.toUpperCase()+JSON.insert("", 104 + 87));
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance2, fileName, readerType, null);
						if (mediaList == null)
						{
				    		WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.concat(-27 - -12, "")+appInstance2.getContextStr()+JSON.insert("", 17 + 115));
						}
						else
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null)
							{
					    		WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 43 * 27)+appInstance2.getContextStr()+JSON.insert("", 39 - -26));
							}
							else
							{
								List renditions = mediaListSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 48 - -15)+appInstance2.getContextStr()+Base64.concat(55 - 39, ""));
								}
								else
								{
						        	MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
						        	nameGroup.setName(fileName);
						        	nameGroup.setMediaList(mediaList);
									for(Iterator it=renditions.iterator(); it.hasNext(); )
									{
										MediaListRendition ra = (MediaListRendition)it.next();
										if (ra.getType() == 9 && ra.isWowzaAudioOnly() == false)
										{
							    			String audioStreamName = ra.getName();
							    			if (streamNames.contains(audioStreamName) == false)
							    			{
							    				streamNames.add(audioStreamName);
							    				nameGroup.add(audioStreamName);
							    			}
										}
									}
									// The rendition group is removed from the instance's stream
									// map, undoing the addNameGroup call made at start time.
									streams.removeNameGroup(nameGroup);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.concat(53 * 61, "")+appInstance2.getContextStr()+JSON.insert("", 412 / 96),e);
					}
				}
		    	else
		    	{
		    		streamNames.add(readerType+""+fileName);
		    	}
			}
			else
			{
				doSTM = false;
			}
			
	    	// Unlike the start path, the media caster type is not checked; every resolved name is
	    	// passed to stopStream and its result logged.
	    	MediaCasterStreamManager mediaCasterStreamManager = appInstance2.getMediaCasterStreams().getStreamManager();		    	

	    	// stop the streams through the media caster
		    if (doSTM)
		    {
		    	for(Iterator it = streamNames.iterator(); it.hasNext(); )
		    	{
		    		String streamName = (String)it.next();
		    		if (mediaCasterStreamManager.stopStream(streamName))
			    	{
			    		WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", -28 - -7)+appName+""+appInstance+JSON.insert("", 570 / 183)+streamName);
			    	}
			    	else
			    	{
			    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.concat(-19 - 50, "")+appName+""+appInstance+JSON.insert("", -47 - -19)+streamName);
			    	}
		    	}
			}
		}
	}

	/**
	 * Lists every entry in the applications folder except names with the reserved prefix,
	 * including plain files, and does not ask the config URL.
	 */
	public List getApplicationNamesStatic()
	{
		List l = new ArrayList();

		String applicationsFolderPath = getHomePath()+Base64.concat(35 + 31, ""); 
		for(String name : new File(applicationsFolderPath).list())
		{
			if (name.startsWith(""))
				continue;
			l.add(name);
		}
		
		return l;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}

	/**
	 * The reader name is lowercased before the lookup; an unknown reader gives content type 1.
	 */
	@Override
	public int getMediaReaderContentType(String mediaReaderName)
	{
		int contentType = 1;
		
		MediaReaderItem item = mediaReaders.getMediaReaderDef(mediaReaderName.toLowerCase());
		if (item != null)
			contentType = item.getContentType();
		return contentType;
	}
	
	/**
	 * Returns null for a type of 20 or more, the size of licenseCounters.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Snapshots the applications under the read lock, marks usage[20] when the VHost media cache
	 * holds items, then lets each application set its own flags; the array must have at least 21
	 * entries.
	 */
	@Override
	public void getProtocolUsage(boolean[] usage)
	{
		List appList = new ArrayList();
		
        WMSReadWriteLock appLock = getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	appList.addAll(applicationMap.values());
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.insert("", 19 * 7),e);
		} 
		finally
		{
			appLock.readLock().unlock();
		}

		try
		{
			// Any error while reading the media cache is ignored, so the application flags are
			// still collected.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0)
				usage[20] = true;
		}
		catch(Exception e) {}
			
		for(Iterator i=appList.iterator(); i.hasNext(); )
		{	
			IApplication app = (IApplication)i.next();
			if (app == null)
				continue;
			app.getProtocolUsage(usage);
		}
	}

	@Override
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}
	
	/**
	 * With no header for the file name the request passes. Otherwise the name is split into file
	 * name and stream path, each must be at most rtspMaxPathLen characters (2048 by default), and
	 * the file name must pass isInvalidPath.
	 */
	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		String fileName = request.getHeader(JSON.insert("", 29 + 87));
		if (fileName != null)
		{
			String streamPath = "";
			int pos = fileName.indexOf("");
	        if (pos >= 0)
	        {
	    		streamPath = fileName.substring(pos+1);
	    		fileName = fileName.substring(0,pos);
	        }
			int fileNameLen = fileName.length();
			// With the default of 2048, a 2048-character file name passes and 2049 is refused.
			if (fileNameLen > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.concat(17 - -34, "")+fileNameLen+""+rtspMaxPathLen);
				return false;
			}
			int streamPathLen = streamPath.length();
			if (streamPathLen > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 50 - -59)+streamPath.length()+""+rtspMaxPathLen);
				return false;						
			}
			if (isInvalidPath(fileName))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 814 / 185));
				return false;						
			}
		}
		return true;
	}
	
	/**
	 * An empty or null path is always invalid. The path is URL-decoded before the substring tests,
	 * so encoded forms of forbidden sequences are caught as well.
	 */
	public static boolean isInvalidPath(String path)
	{
		if (StringUtils.isEmpty(path))
			return true;
		
		String dPath = HTTPStreamerUtils.urlDecode(path);
		return dPath.contains(JSON.insert("", 639 / 128)) || dPath.contains("") | dPath.contains("");
	}

	/**
	 * Same checks as validateRTSPRequest, but on the file name argument and against
	 * httpStreamerMaxPathLen; a null file name passes.
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String fileName)
	{
		if (fileName != null)
		{
			String streamPath = "";
			int pos = fileName.indexOf("");
	        if (pos >= 0)
	        {
	    		streamPath = fileName.substring(pos+1);
	    		fileName = fileName.substring(0,pos);
	        }
			int fileNameLen = fileName.length();
			if (fileNameLen > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 72 + 7)+fileNameLen+""+httpStreamerMaxPathLen);
				return false;
			}
			int streamPathLen = streamPath.length();
			if (streamPathLen > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.concat(33 + 102, "")+streamPath.length()+""+httpStreamerMaxPathLen);
				return false;						
			}
			if (isInvalidPath(fileName))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.insert("", 43 + 19));
				return false;						
			}
		}
		return true;
	}

	@Override
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	@Override
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	@Override
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	@Override
	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	@Override
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	@Override
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	@Override
	public int getRTSPMaxPathLen()
	{
		return this.rtspMaxPathLen;
	}

	@Override
	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * Reads the current count of license type 1, the same type whose concurrent count
	 * LicenseValidator caps with the transcoder maximum.
	 */
	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(1).getCurrent();
	}
	
	@Override
	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	/**
	 * Zero or less disables closeUnidentifiedSessions; a positive value also sets the check
	 * interval to half of it.
	 */
	@Override
	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	@Override
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	/**
	 * Read by startStartupStreamsInternal between streams; init may replace this value from a
	 * property.
	 */
	@Override
	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
}
