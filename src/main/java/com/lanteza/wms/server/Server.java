package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: reads its configuration, starts the VHosts of the VHost list with their host ports and the command
 * interface, and shuts all of it down on stop.
 */
public class Server implements IServer
{
	/**
	 * Single server per JVM, created lazily by getInstance.
	 */
	private static Server instance = null;

	public static ILogNotify logNotifier = null;

	public boolean debugWOWZProtocol = false;

	/**
	 * Usage counts of one licensed feature, handed over (and reset) when read.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * Two running totals per licence type; index must be 0 or 1.
		 */
		private long[] counts = new long[2];

		public synchronized void add(int index, long value)
		{
			counts[index] += value;
		}

		public synchronized long[] getAndClear(byte[] key)
		{
			// The array is swapped under the lock, so the caller gets the totals since the last
			// read and a later add lands in the fresh array. Nothing is lost or counted twice.
			long[] ret = counts;
			counts = new long[ret.length];
			return ret;
		}
	}

	/**
	 * Which protocols were used, by connection type, handed over (and reset) when read.
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * connectionType must be 0..7 and index 0..1, or setUsed throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private boolean[][] used = new boolean[8][2];

		public synchronized void setUsed(int connectionType, int index)
		{
			used[connectionType][index] = true;
		}

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			boolean[][] ret = used;
			used = new boolean[ret.length][ret[0].length];
			return ret;
		}
	}

	// licence validators: there is no licence key on this server, so every licensed use is refused
	class LicenseValidator implements ILicenseValidator
	{
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] xorKey)
		{
			return false;
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] xorKey)
		{
			return false;
		}
	}

	class VHostItemListener implements IVHostItemNotify
	{
		@Override
		public void onVHostItemCreate(VHostItem vhostItem)
		{
		}

		@Override
		public void onVHostItemUpdate(VHostItem vhostItem)
		{
		}

		@Override
		public void onVHostItemDestroy(VHostItem vhostItem)
		{
			// Only destroy acts: a running VHost is stopped when its item goes away. Create and
			// update leave running VHosts as they are.
			if (isVHostRunning(vhostItem.getName()))
				stopVHost(vhostItem.getName());
		}
	}

	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Slots 0..7 are filled in the constructor; getIoPerformanceCounter(int) and
	 * getConnectionCounter(int) throw for any other index.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * One counter and tracker per licence type 0..19; getLicenseCounter and getLicenseTracker
	 * throw beyond that.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private ServerTuningHandler tuningHandler = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();

	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private int coreHandlerPoolSize = 0;
	private int coreTransportPoolSize = 0;

	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private InetSocketAddress commandInterfaceAddress = null;
	private Map<String, IOPerformanceCounter> lastVHostCounters = new HashMap<String, IOPerformanceCounter>();
	private Map<String, List<Object[]>> vhostAcceptors = new HashMap<String, List<Object[]>>();

	private String defaultStreamPrefix = "mp4";
	private String[] userAgents = null;
	private boolean restServerEnabled = false;
	private com.lanteza.wms.rest.restserver.RESTServer restServer = null;
	private boolean acceptWOWZConnections = false;
	private boolean initiateWOWZConnections = false;

	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;

	private ServerWatchdog watchdog = null;
	private Thread shutdownHook = null;
	private long startTime = System.currentTimeMillis();
	private boolean running = false;
	/**
	 * Replaced on each start, so waitForStop after a restart waits for the next stop.
	 */
	private CountDownLatch stopped = new CountDownLatch(1);

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	protected Server()
	{
		// Every slot is filled here, so the indexed getters never return null for a valid index.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Starts the server: configuration, listeners, thread pools, VHosts, command interface and watchdog.
	 */
	public synchronized void start()
	{
		// A second start while running does nothing.
		if (running)
			return;
		stopped = new CountDownLatch(1);
		startTime = System.currentTimeMillis();

		// Created before the config file is read, so its suggested thread counts are there for any
		// pool size the config leaves unset.
		tuningHandler = new ServerTuningHandler();
		tuningHandler.init(this);

		String serverXML = Bootstrap.getServerXMLURL();
		if (serverXML != null)
			ServerUtils.loadConfigFile(this, serverXML);
		// Listeners get create, then config-loaded once the config file is read; init (event 2)
		// comes only after everything has started.
		notifyServer(0);
		notifyServer(1);

		ByteBuffer.setUseDirectBuffers(false);
		udpPortSharingManager.init(this);
		// A pool size of zero or less, whether unset or set so by the config, falls back to the
		// tuning handler's suggestion.
		if (coreHandlerPoolSize <= 0)
			coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		if (coreTransportPoolSize <= 0)
			coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
		// The pools must exist before startCommandInterface, whose acceptor runs on the transport
		// pool's executor.
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(coreTransportPoolSize);

		VHostSingleton.setServer(this);
		// The listener is added before the list is loaded, so a VHost item destroyed during any
		// later load or reload stops its VHost.
		vhostList.addVHostItemListener(new VHostItemListener());
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);
		IStatsManager statsManager = StatsManager.getInstance();
		statsManager.startManager(this);
		if (statsManager.getStatsDatabaseManager() instanceof StatsDatabaseManager)
			((StatsDatabaseManager)statsManager.getStatsDatabaseManager()).setStorageRoot(Bootstrap.getServerHome(2));

		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();
		if (restServerEnabled)
			startRESTServer();

		if (jmxRemoteConfig.isEnabled())
		{
			try
			{
				adminAgent = new AdminAgent(this, vhostList);
				adminAgent.start(jmxRemoteConfig);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.start: JMX admin agent: " + e.toString(), e);
			}
		}

		watchdog = new ServerWatchdog(this, 500);
		watchdog.setDaemon(true);
		watchdog.start();

		// Stops the server on JVM exit; stopServer makes this a no-op if stop already ran.
		shutdownHook = new Thread("ServerShutdown")
		{
			@Override
			public void run()
			{
				stopServer();
			}
		};
		try
		{
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
		}

		// Becomes true only after every step above returned; an exception thrown earlier leaves
		// the server marked not running.
		running = true;
		notifyServer(2);
		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + vhostList.getVHostNames().size() + " vhost(s)");
	}

	/**
	 * Stops the VHosts, the command interface and the watchdog; returns when all is shut down.
	 */
	public void stopServer()
	{
		// Only the flag change is locked. A concurrent second caller returns at once, before
		// shutdown finishes; use waitForStop to block until it does.
		synchronized (this)
		{
			if (!running)
				return;
			running = false;
		}
		notifyServer(3);

		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}
		StatsManager.getInstance().stopManager();
		// Iterates a copy so stopVHost is free to change the singleton's name list.
		for (String vhostName : new ArrayList<String>((List<String>)VHostSingleton.getVHostNames()))
			stopVHost(vhostName);
		if (restServer != null)
		{
			try
			{
				restServer.stop();
			}
			catch (Exception e)
			{
			}
			restServer = null;
		}
		if (adminAgent != null)
		{
			try
			{
				adminAgent.shutdown();
			}
			catch (Exception e)
			{
			}
			adminAgent = null;
		}
		if (watchdog != null)
		{
			watchdog.halt();
			watchdog = null;
		}
		// The pools are terminated only after the VHosts and the command interface that run on
		// them have been stopped.
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		handlerThreadPool = null;
		transportThreadPool = null;
		udpPortSharingManager.shutdown();

		notifyServer(4);
		try
		{
			// The hook is not removed from inside itself: Runtime.removeShutdownHook throws
			// IllegalStateException once shutdown is under way.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
		}
		shutdownHook = null;
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
		// Waiters are released last, after the shutdown-complete listeners have run.
		stopped.countDown();
	}

	// the REST admin API: its start keeps retrying while the port is taken, so it runs on a thread of its own
	private void startRESTServer()
	{
		restServer = new com.lanteza.wms.rest.restserver.RESTServer(Bootstrap.getServerHome(1) + File.separator);
		Thread thread = new Thread("RESTServer")
		{
			@Override
			public void run()
			{
				try
				{
					restServer.start();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.startRESTServer: " + e.toString(), e);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isRunning()
	{
		return running;
	}

	// waits for the server to stop, up to timeout millis (0: no limit); true if it stopped
	public boolean waitForStop(long timeout) throws InterruptedException
	{
		if (timeout <= 0)
		{
			stopped.await();
			return true;
		}
		return stopped.await(timeout, TimeUnit.MILLISECONDS);
	}

	private final void notifyServer(int event)
	{
		List<IServerNotify> listeners;
		synchronized (serverListeners)
		{
			// Works on a snapshot, so a listener may add listeners; an exception from one is
			// logged and the others are still notified.
			listeners = new ArrayList<IServerNotify>(serverListeners);
		}
		for (IServerNotify listener : listeners)
		{
			try
			{
				switch (event)
				{
					case 0:
						listener.onServerCreate(this);
						break;
					case 1:
						// Config-loaded goes only to listeners that implement IServerNotify2.
						if (listener instanceof IServerNotify2)
							((IServerNotify2)listener).onServerConfigLoaded(this);
						break;
					case 2:
						listener.onServerInit(this);
						break;
					case 3:
						listener.onServerShutdownStart(this);
						break;
					case 4:
						listener.onServerShutdownComplete(this);
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServer: " + e.toString(), e);
			}
		}
	}

	private final void startCommandInterface()
	{
		// With no host port, or a port of zero or less, no command interface is started.
		if (commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() <= 0)
			return;
		try
		{
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.register(new CommandInterfaceRequestDecoder());
			codec.register(new CommandInterfaceRequestEncoder());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));

			HostPort hostPort = commandInterfaceHostPort;
			// A null address binds the wildcard address, which covers all local interfaces.
			commandInterfaceAddress = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			commandInterfaceAcceptor = new SocketAcceptor(1, transportThreadPool.getExecutor());
			commandInterfaceAcceptor.bind(commandInterfaceAddress, new CommandInterface(this), config);
			WMSLoggerFactory.getLogger(Server.class).info("Command interface listening on " + commandInterfaceAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface[" + commandInterfaceHostPort + "]: " + e.toString(), e);
		}
	}

	@Override
	public synchronized void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// An unknown VHost name or one already running is a no-op.
		if (vhostItem == null || isVHostRunning(vhostName))
			return;

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		List<Object[]> acceptors = new ArrayList<Object[]>();
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setReuseAddress(true);
				// MANUAL keeps MINA from adding its own executor. Decoding runs on the transport
				// threads, and the executor filter after the codec hands decoded messages to the
				// VHost's handler pool.
				config.setThreadModel(ThreadModel.MANUAL);
				hostPort.configureSocketAcceptor(config);
				config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				config.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(vhost.getHandlerThreadPool().getExecutor())));

				IoHandlerAdapter handler = new ServerHandlerThreaded(new ServerHandler(vhostName, hostPort.getSSLConfig() != null, hostPort, this));
				// At least one I/O processor, even if the host port gives zero or less.
				SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), vhost.getTransportThreadPool().getExecutor());
				InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
				acceptor.bind(address, handler, config);
				vhost.addAcceptor(hostPort, acceptor, handler);
				if (hostPort.getHttpProviders() != null)
					for (IHTTPProvider provider : hostPort.getHttpProviders())
						provider.onBind(vhost, hostPort);
				// The bound address is kept so stopVHost unbinds exactly what was bound.
				acceptors.add(new Object[] {acceptor, address});
				WMSLoggerFactory.getLogger(Server.class).info("VHost " + vhostName + " listening on " + address);
			}
			catch (Exception e)
			{
				// A failed bind is logged and skipped; the other host ports still bind and the
				// VHost still counts as started.
				WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vhostName + "]: bind " + hostPort + ": " + e.toString(), e);
			}
		}
		vhostAcceptors.put(vhostName, acceptors);
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	@Override
	public synchronized void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// Removed rather than read, so a second stop finds no acceptors to unbind.
		List<Object[]> acceptors = vhostAcceptors.remove(vhostName);
		if (acceptors != null)
		{
			for (Object[] acceptorInfo : acceptors)
			{
				try
				{
					((IoAcceptor)acceptorInfo[0]).unbind((InetSocketAddress)acceptorInfo[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost[" + vhostName + "]: " + e.toString(), e);
				}
			}
		}
		if (vhost != null)
			VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	// adds what each VHost moved since the last run to the server's counter
	public void doWatchdog()
	{
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;
			// Cloned so the stored base stays fixed while the VHost keeps counting.
			IOPerformanceCounter now = vhost.getIoPerformanceCounter().clone();
			IOPerformanceCounter base = lastVHostCounters.get(vhostName);
			ioPerformanceCounter.addDifference(now, base);
			lastVHostCounters.put(vhostName, now);
		}
	}

	public void updateLoggingDuration()
	{
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
				vhost.updateLoggingDuration();
		}
	}

	// config files of applications and streams: read and written as text
	public static String readXMLConfig(String path)
	{
		File file = new File(path);
		// A missing file gives null, and so does a read error, which is logged.
		if (!file.exists())
			return null;
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				return out.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			File file = new File(path);
			// Parent directories are created as needed and an existing file is overwritten; any
			// failure is logged and returns false.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try
			{
				out.write(xml.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	// licence key check: there is no key material on this server, so no key is accepted
	public static boolean decodeSS(String key)
	{
		return false;
	}

	// licence info text: the data bytes xor the key text
	public static String fS(byte[] data, String key)
	{
		// Null data, a null key or an empty key give "".
		if (data == null || key == null || key.length() == 0)
			return "";
		byte[] k = key.getBytes();
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte)(data[i] ^ k[i % k.length]);
		return new String(out);
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public Object getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public Object getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public long getConnectionsMaximum()
	{
		return 0;
	}

	public long getPublishersMaximum()
	{
		return 0;
	}

	public boolean isHTTPOriginAvailable()
	{
		return false;
	}

	public boolean isRESTAPIAvailable()
	{
		return false;
	}

	public boolean isTranscoderWatermark()
	{
		return false;
	}

	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	public long getTranscoderLicenseInUse()
	{
		synchronized (liveStreamTranscoders)
		{
			// Counts registered transcoders; the set keeps one entry however often the same
			// transcoder registers.
			return liveStreamTranscoders.size();
		}
	}

	public boolean isDVRAvailable()
	{
		return false;
	}

	public boolean isDVRInUse()
	{
		return false;
	}

	public boolean isDRMAvailable()
	{
		return false;
	}

	public boolean isDRMInUse()
	{
		return false;
	}

	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	public double getTimeRunningSeconds()
	{
		// Example: started 90,500 ms ago gives 90.5 seconds.
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	@Override
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	// true if the context's logging was loaded before; marks it loaded
	@Override
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add is false when the name is already there, so the first call for a context
			// returns false and every later one true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int i)
	{
		return ioPerformanceCounters[i];
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@Override
	public ConnectionCounterSimple getConnectionCounter(int i)
	{
		return connectionCounters[i];
	}

	@Override
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	@Override
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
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
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	@Override
	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	@Override
	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	@Override
	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	@Override
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	@Override
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	@Override
	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	@Override
	public ServerTuningHandler getTuningHandler()
	{
		// Created lazily for callers that need it before start; start replaces it with a new,
		// initialised handler.
		if (tuningHandler == null)
			tuningHandler = new ServerTuningHandler();
		return tuningHandler;
	}

	@Override
	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	@Override
	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	@Override
	public String[] getUserAgents()
	{
		return userAgents;
	}

	@Override
	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	@Override
	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	@Override
	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}
}
