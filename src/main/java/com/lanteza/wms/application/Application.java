/*
 * Manages the named instances of one application inside a virtual host, creating each on first
 * lookup and removing it on shutdown, on request or when the watchdog finds it idle. The instance
 * map is guarded by the host's application read/write lock: reads take the read lock, while
 * creation and removal take the write lock. I/O statistics from each instance are folded into
 * app-wide and per-client-type counters, and connection and license events from instances are
 * routed back into this object's counters through inner notifier classes. The running flag, once
 * cleared, stops new instances from being created and the application folder from being made.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	public static final String APPLICATION_RELATIVEPATH = "";
	
	private String name = "";
	/**
	 * Instances keyed by the name produced by ApplicationInstance.fixName; every read or change
	 * goes through the vhost application lock.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * A HashSet, so registering the same listener twice keeps only one entry.
	 */
	private Set<IApplicationInstanceNotify> listeners = new HashSet<IApplicationInstanceNotify>();
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * Indexed by client type; callers must pass 0 to 7 or the array access throws.
	 */
	private IOPerformanceCounter[] ioCountersByType = new IOPerformanceCounter[8];
	/**
	 * Previous clone of ioCounter, kept so addIOPerformance can report only the change since the
	 * last call.
	 */
	private IOPerformanceCounter _lastIOCounter = null;
	private IOPerformanceCounter[] lastIOCountersByType = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type, 0 to 19; each is given its own index and the shared license
	 * validator in the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private boolean running = true;
	static class SK{static byte[]key = {};};
	public static byte[] getX(){return SK.key;}
	
	/**
	 * Stores the name and host, then fills the counter arrays so no slot is null.
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;
		
		// One loop fills both the I/O and the connection arrays, which works because both have
		// length 8.
		for(int i=0;i<ioCountersByType.length;i++)
		{
			ioCountersByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
			
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	/**
	 * Stops the whole application and removes every instance under the write lock.
	 */
	@Override
	public void shutdown(boolean immediate)
	{
		List<String> removeNames = new ArrayList<String>();

		// Cleared before the loop so the getAppInstance calls below only look up existing
		// instances and cannot create new ones.
		running=false;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// Names are copied first because removeInstance removes entries from appInstances, and
			// removing while iterating its keySet would fail.
			for(String name: appInstances.keySet())
			{
				removeNames.add(new String(name));
			}
			
			for(String name: removeNames)
			{
				IApplicationInstance appInstance = getAppInstance(name);
				// The logging context is cleared before and after each removal so one instance's
				// context does not carry into the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					removeInstance(appInstance, immediate);
				VHostUtils.clearLoggingContext();
			}
			removeNames.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(62 + 29, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Stops one instance: its live packetizers first, then its clients, then the instance itself
	 * with a non-immediate shutdown. An unknown name does nothing.
	 */
	@Override
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// Normalized the same way getAppInstance stores keys, so the lookup finds the stored
			// entry.
			name = ApplicationInstance.fixName(name);
			ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(name);
			if (appInstance != null)
			{
				appInstance.shutdownLiveStreamPacketizers();
				appInstance.disconnectAllClients();
				removeInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(19 * 37, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Size is read under the read lock; if the read throws, the error is logged and 0 is returned.
	 */
	public int getInstanceCount()
	{
		int n = 0;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			n = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 401 / 106), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		return n;
	}
	
	/**
	 * Returns a new list, so callers can change it without touching the map; order follows HashMap
	 * iteration and is not defined.
	 */
	@Override
	public List<String> getAppInstanceNames()
	{
		List<String> keys = new ArrayList<String>();
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			keys.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 121 - 105), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		return keys;
	}
	
	@Override
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		removeInstance(appInstance,false);
	}
	
	/**
	 * Removal order: fold the instance's I/O totals into ioCounter so they outlive it, log, shut
	 * it down, tell listeners, and only then drop the map entry. If any step throws, the error is
	 * logged and the entry stays in the map. The write lock is taken here even when the caller,
	 * such as shutdown or doWatchdog, already holds it.
	 */
	private void removeInstance(IApplicationInstance appInstance, boolean immediate)
	{
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			String name = appInstance.getName();
			((ApplicationInstance)appInstance).addIOPerformance(ioCounter);
			WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + name, null, Base64.concat(21 + 95, ""), "", 200, name);
			appInstance.shutdown(immediate, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 681 / 126), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Checks every instance for idleness, removes idle ones, and runs the watchdog of each one
	 * that remains.
	 */
	public void doWatchdog()
	{
		List<String> instanceNames = new ArrayList<String>();
		
		long nowms = System.currentTimeMillis();
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			// Names are snapshotted under the read lock; each is then checked separately under the
			// write lock, so an instance removed in between shows up as null and is skipped.
			instanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(42 - 35, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}

		for (String name: instanceNames)
		{
			IApplicationInstance appInstance = null;

			VHostUtils.clearLoggingContext();
			boolean removedAppInstance = false;
			
			appLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(name);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLockObj = appInstance.getClientsLockObj();
					int liveClientCount = 0;
					int clientCount = 0;
					long appTimeout = 0;
					long idleTime = 0;
					long mediaCasterCount = 0;
					long rtpStreamerSessionCount = 0;
					long httpStreamerSessionCount = 0;
					long publisherCount = 0;
					long useTime = 0;
					long appTouchTimeout = 0;
					long removeClientTime = 0;
					// The instance's client lock is held while its counts are read, so the removal
					// test sees one consistent set of values.
					clientsLockObj.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						liveClientCount = appInstance.getClientCountTotal();
						removeClientTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpStreamerSessionCount = appInstance.getRTPSessionCount();
						httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						useTime = appInstance.getLastTouchTime();
						appTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						appTimeout = appInstance.getApplicationTimeout();	
						// Time since the last client left. For example, if now is 100000 and the
						// remove time is 10000, idleTime is 90000.
						idleTime = nowms - removeClientTime;
						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(Base64.concat(520 / 121, "") + appInstance.getContextStr() + JSON.insert("", -43 - 15)
							+ Base64.concat(48 - 39, "") + clientCount
							+ JSON.insert("", 24 + 49) + mediaCasterCount
							+ JSON.insert("", 488 / 78) + rtpStreamerSessionCount
							+ JSON.insert("", 265 / 64) + httpStreamerSessionCount
							+ JSON.insert("", 1221 / 197) + publisherCount
							+ Base64.concat(59 * 27, "") + liveClientCount
							+ JSON.insert("", 31 * 41) + appTimeout
							+ Base64.concat(82 + 76, "") + removeClientTime
							+ Base64.concat(53 + 120, "") + idleTime 
							+ Base64.concat(-10 - 55, "") + appTimeout
							+ JSON.insert("", 2 - -4) + useTime
							+ Base64.concat(330 / 84, "") + (nowms - useTime)
							+ JSON.insert("", 118 + 51) + appTouchTimeout
							+ JSON.insert("", 9 * 39)
							);
						}
						
						// Removal needs: no clients, casters, RTP or HTTP sessions or publishers;
						// a positive getClientCountTotal; a positive timeout; a recorded remove
						// time; idleness beyond the timeout; and either no touch time (negative)
						// or a touch older than appTouchTimeout. With appTimeout 60000 and
						// idleTime 90000 the idle test passes. A timeout of 0 never removes the
						// instance.
						if (clientCount == 0
							&& mediaCasterCount == 0
							&& rtpStreamerSessionCount == 0
							&& httpStreamerSessionCount == 0
							&& publisherCount == 0
							&& liveClientCount > 0 
							&& appTimeout > 0
							&& removeClientTime > 0
							&& idleTime > appTimeout
							&& (
									useTime < 0 
									|| nowms - useTime > appTouchTimeout
							)
						)
						{
							removeInstance(appInstance, false);
							removedAppInstance = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(320 / 70, ""), e);
					}
					finally
					{
						clientsLockObj.writeLock().unlock();
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 11 * 51), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			// The instance's own watchdog runs after both locks are released, and only for
			// instances that still exist.
			if (appInstance != null && !removedAppInstance)
				((ApplicationInstance)appInstance).doWatchdog();
			
			VHostUtils.clearLoggingContext();
		}
	}
	
	/**
	 * Joins the host home path, a fixed segment and the application name; no check that the folder
	 * exists.
	 */
	public static String getApplicationPath(IVHost vhost, String applicationName)
	{
		return vhost.getHomePath() + JSON.insert("", 42 + 72) + applicationName;	
	}

	/**
	 * Creates the application folder on demand while running; mkdir does not make missing parents,
	 * and its boolean result is not checked.
	 */
	@Override
	public String getApplicationPath()
	{
		String path = getApplicationPath(vhost, this.name);
		
		try
		{
			File appFolder = new File(path);
			if(isRunning() && !appFolder.exists())
				appFolder.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 52 + 11), e);
		}
		
		return path;
	}
	
	/**
	 * Uses the per-application config path when that folder exists; otherwise falls back to a path
	 * directly under the host home.
	 */
	@Override
	public String getConfigPath()
	{
		String path = vhost.getHomePath() + JSON.insert("", 11 * 59) + name + Base64.concat(339 / 66, "");

		File appFolder = new File(path);
		if(appFolder.exists())
		{
			return path;
		}

		path = vhost.getHomePath() + JSON.insert("", 33 * 33);
		return path;
	}
	
	/**
	 * Checks the name exactly as given, without the fixName normalization that getAppInstance
	 * applies.
	 */
	@Override
	public boolean isAppInstanceLoaded(String name)
	{
		boolean isInstanceLoaded = false;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			isInstanceLoaded = appInstances.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(1147 / 204, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}
		
		return isInstanceLoaded;
	}
	
	/**
	 * Returns the instance for the normalized name, creating and starting it if it is missing and
	 * the application is running. Once running is false, a missing name returns null. The whole
	 * create sequence runs under the write lock, so no other thread sees a half-built instance.
	 */
	@Override
	public IApplicationInstance getAppInstance(String name)
	{
		name = ApplicationInstance.fixName(name);
		
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(name);
			if (appInstance == null && isRunning())
			{
				appInstance = new ApplicationInstance(name, this);
				// Stored before init; if a later step throws, the error is logged and the partly
				// started instance stays in the map.
				appInstances.put(name, appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);
				
				// One connection notifier routes the instance's connection events into this
				// application's counters.
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);
				// A separate license notifier is attached to each of the instance's license
				// counters, one per type index of licenseCounters.
				for(int i=0;i<licenseCounters.length;i++)
				{
					LicenseNotifier notifier = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(notifier);
				}

				((ApplicationInstance)appInstance).init();

				// Module callbacks run in order: create, then start, then listeners are told, then
				// modules are notified of load.
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				modFunctions.onAppCreate(appInstance);
				modFunctions.onAppStart(appInstance);
				
				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + name, null, JSON.insert("", 89 - 72), "", 200, name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 91 + 119), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return appInstance;
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied while holding the set's monitor and called after releasing it, so a
	 * callback may add or remove listeners without disturbing the loop.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyListeners = null;
		
		synchronized(listeners)
		{
			notifyListeners = new ArrayList<IApplicationInstanceNotify>(listeners);
		}
		
		for(IApplicationInstanceNotify listener: notifyListeners)
			listener.onApplicationInstanceCreate(appInstance);
	}
	
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyListeners = null;
		
		synchronized(listeners)
		{
			notifyListeners = new ArrayList<IApplicationInstanceNotify>(listeners);
		}
		
		for(IApplicationInstanceNotify listener: notifyListeners)
			listener.onApplicationInstanceDestroy(appInstance);
	}

	/**
	 * Snapshots the instances under the read lock and, with no lock held, has each add its I/O
	 * figures into ioCounter; returns that same counter object.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<ApplicationInstance> instanceList = null;

		// Constant false, so the logging lines below never run.
		final boolean debug = false;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			// Raw Collection cast lets the map's IApplicationInstance values be copied into a list
			// typed as ApplicationInstance.
			instanceList = new ArrayList<ApplicationInstance>((java.util.Collection) appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(735 / 203, ""), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}

		if (instanceList != null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(1 - -37, "") + instanceList.size());
			for(ApplicationInstance appInstance : instanceList)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.concat(33 - 56, "") + appInstance.getName());
				appInstance.addIOPerformance(ioCounter);
			}
		}

		return ioCounter;
	}

	/**
	 * Same as the all-types update, but into the counter for one client type; clientType must be 0
	 * to 7.
	 */
	public IOPerformanceCounter updateIOPerformance(int clientType)
	{
		List<ApplicationInstance> instanceList = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			instanceList = new ArrayList<ApplicationInstance>((java.util.Collection) appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 614 / 117), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}

		if (instanceList != null)
		{
			for(ApplicationInstance appInstance : instanceList)
			{
				appInstance.addIOPerformance(clientType, ioCountersByType[clientType]);
			}
		}

		return ioCountersByType[clientType];
	}

	/**
	 * Refreshes the totals, then adds into the caller's counter only the change between this
	 * sample and the one from the previous call. The clone makes the stored sample stay fixed
	 * while ioCounter keeps growing.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter countertoAdd)
	{
		updateIOPerformance();

		IOPerformanceCounter sampleIOPerformance = ioCounter.clone();
		countertoAdd.addDifference(sampleIOPerformance, _lastIOCounter);
		_lastIOCounter = sampleIOPerformance;

		return ioCounter;
	}

	/**
	 * Per-client-type form of the difference update, with its own last sample for each type.
	 */
	public IOPerformanceCounter addIOPerformance(int clientType, IOPerformanceCounter countertoAdd)
	{
		updateIOPerformance(clientType);

		IOPerformanceCounter sampleIOPerformance = ioCountersByType[clientType].clone();
		countertoAdd.addDifference(sampleIOPerformance, lastIOCountersByType[clientType]);
		lastIOCountersByType[clientType] = sampleIOPerformance;

		return ioCountersByType[clientType];
	}
	
	public long getMessagesInCount() {
		return ioCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return ioCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount() {
		return ioCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return ioCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return ioCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return ioCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() {
		return ioCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return ioCounter.getMessagesOutBytesRate();
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	@Override
	public ConnectionCounterSimple getConnectionCounter(int clientType)
	{
		return connectionCounters[clientType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	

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
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Publishes running time in seconds as a global log value; for example, 125000 ms elapsed
	 * gives 125.0.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -66 - -59), new Double((double)elapsedTimer.getTime()/1000.0));
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	

	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int clientType)
	{
		return ioCountersByType[clientType];
	}

	/**
	 * Reads the XML at whatever getConfigPath picks, so it follows the same per-app or fallback
	 * choice.
	 */
	@Override
	public String readAppConfig(String rootElement)
	{
		return Server.readXMLConfig(getConfigPath());
	}
	
	@Override
	public boolean writeAppConfig(String rootElement, String appConfig)
	{
		return Server.writeXMLConfig(getConfigPath(), appConfig);
	}

	/**
	 * Returns null for types 20 and above; a negative type is not checked and makes the array
	 * access throw.
	 */
	public LicenseCounter getLicenseCounter(int clientType)
	{
		if(clientType < licenseCounters.length)
			return licenseCounters[clientType];

		return null;
	}

	/**
	 * Passes the same array to each instance in turn, so every instance writes its usage into one
	 * shared result.
	 */
	@Override
	public void getProtocolUsage(boolean[] protocolTypes)
	{
		List<IApplicationInstance> appInstanceList = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstanceList.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 226 / 74), e);
		}
		finally
		{
			appLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : appInstanceList)
		{
			if (appInstance == null)
				continue;
			
			appInstance.getProtocolUsage(protocolTypes);
		}
	}
	
	/**
	 * Validates license messages for this application by changing the digest, then passing it to
	 * the host-level validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;
		
		public LicenseValidator(Application app)
		{
			this.app = app;
		}
		
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] messageDigest)
		{
			// Bytes of a BigInteger kept in MediaStreamBase.sinfo; they are reused cyclically
			// through the modulo below.
			byte[]z=((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("",33-53))).toByteArray();
			
			// Changes the caller's array in place: byte k is XORed with key byte (k+8) mod key
			// length. The host validator therefore receives the changed digest.
			for(int k=0;k<messageDigest.length;k++)
				messageDigest[k]^=z[(k+8)%z.length];
			return ((VHost)app.vhost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, messageDigest);
		}
		
	}
	
	/**
	 * Same in-place XOR of the digest as the license validator, then hands it to the host's
	 * connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;
		
		public ConnectionValidator(Application app)
		{
			this.app = app;
		}
		
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] messageDigest)
		{
			byte[]z=((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(35*27,""))).toByteArray();
			
			for(int k=0;k<messageDigest.length;k++)
				messageDigest[k]^=z[(k+8)%z.length];
			return ((VHost)app.vhost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, messageDigest);
		}
		
	}
	
	/**
	 * Routes license accept, reject and disconnect events from an instance into this application's
	 * counter of the same license type, checking each call with a byte round trip.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] expected = null;
		
		public LicenseNotifier(Application app)
		{
			this.app = app;
			// Expected bytes are ModuleConnect.lc, each XORed with key byte (k+11) mod key length,
			// computed once per notifier.
			expected = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc,0, expected, 0, ModuleConnect.lc.length);
			byte[]z=((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("",59*23))).toByteArray();
			for(int k=0;k<expected.length;k++)
				expected[k]^=z[(k+11)%z.length];
		}
		
	   /**
	    * XORs each byte of temp with key byte (j+8) mod key length and compares it with expected.
	    * The first mismatch logs both bytes and ends the process with exit code 1.
	    */
	   private final void verifyChecksum(byte[] temp)
		{
			byte[]z=((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("",580/106))).toByteArray();
			for(int j=0;j<ModuleConnect.lc.length;j++)
			{
				temp[j]^=z[(j+8)%z.length];
				if(temp[j]!=expected[j])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(40-35,"")+temp[j]+""+expected[j]);
					System.exit(1);
				}
			}

		}
		/**
		 * Each event copies expected into a fresh temp, lets the counter call change it, then
		 * checks it. The check passes only if the counter leaves temp so that the XOR in
		 * verifyChecksum gives back expected.
		 */
		@Override
		public void onAcceptLicense(LicenseCounter licenseInstance, LicenseHolder licenseHolder, Date licenseStopTime, long currentTimeout)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected,0, temp, 0, ModuleConnect.lc.length);
			// The counter is chosen by the event's license type, not by the notifier, so one
			// notifier can serve any type.
			app.licenseCounters[licenseInstance.getLicenseType()].incrementAccept(licenseHolder, licenseStopTime, currentTimeout, temp);
			verifyChecksum(temp);
		}
		
		@Override
		public void onRejectLicense(LicenseCounter licenseInstance, LicenseHolder licenseHolder, int response, Date licenseStopTime, long currentTimeout)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected,0, temp, 0, ModuleConnect.lc.length);
			app.licenseCounters[licenseInstance.getLicenseType()].incrementReject(licenseHolder, response, licenseStopTime, currentTimeout, temp);
			verifyChecksum(temp);
		}
		
		@Override
		public void onDisconnect(LicenseCounter licenseInstance, LicenseHolder licenseHolder, boolean timeExceeded, Date licenseStopTime, long currentTimeout)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected,0, temp, 0, ModuleConnect.lc.length);
			app.licenseCounters[licenseInstance.getLicenseType()].decrement(licenseHolder, timeExceeded, licenseStopTime, currentTimeout, temp);
			verifyChecksum(temp);
		}
	}

	/**
	 * Routes an instance's connection events into both the app-wide ConnectionCounter and the
	 * simple counter for the connection's type, with the same byte round trip check as
	 * LicenseNotifier.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte[] expected = null;
		
		public ConnectionNotifier(Application app)
		{
			this.app = app;
			// Built like LicenseNotifier's expected bytes, with the key read from a separate sinfo
			// entry.
			expected = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc,0, expected, 0, ModuleConnect.lc.length);
			byte[]z=((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(79+108,""))).toByteArray();
			for(int k=0;k<expected.length;k++)
				expected[k]^=z[(k+11)%z.length];
		}
		
	   /**
	    * Same comparison as LicenseNotifier.verifyChecksum: a mismatch logs and ends the process.
	    */
	   private final void verifyChecksum(byte[] temp)
		{
			byte[]z=((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(-63-55,""))).toByteArray();
			for(int j=0;j<ModuleConnect.lc.length;j++)
			{
				temp[j]^=z[(j+8)%z.length];
				if(temp[j]!=expected[j])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(450/83,"")+temp[j]+""+expected[j]);
					System.exit(1);
				}
			}

		}
		@Override
		public void onAcceptConnection(ConnectionCounter connection, ConnectionHolder connectionHolder, Date connectionStopTime, long currentTimeout)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected,0, temp, 0, ModuleConnect.lc.length);
			// Only the app-wide counter takes temp; the per-type counter is updated without it.
			app.connectionCounter.incrementAccept(connectionHolder, connectionStopTime, currentTimeout, temp);
			// The per-type counter is chosen by getConnectionType, which must be 0 to 7.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectionStopTime, currentTimeout);
			verifyChecksum(temp);
		}
		
		@Override
		public void onRejectConnection(ConnectionCounter connection, ConnectionHolder connectionHolder, int response, Date connectionStopTime, long currentTimeout)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected,0, temp, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementReject(connectionHolder, response, connectionStopTime, currentTimeout, temp);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, response, connectionStopTime, currentTimeout);
			verifyChecksum(temp);
		}
		
		@Override
		public void onDisconnect(ConnectionCounter connection, ConnectionHolder connectionHolder, boolean timeExceeded, Date connectionStopTime, long currentTimeout)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected,0, temp, 0, ModuleConnect.lc.length);
			app.connectionCounter.decrement(connectionHolder, timeExceeded, connectionStopTime, currentTimeout, temp);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, timeExceeded, connectionStopTime, currentTimeout);
			verifyChecksum(temp);
		}
	}

	/**
	 * Clears the flag without removing instances, so existing instances keep running but new ones
	 * are no longer created.
	 */
	public void setRunningToFalse()
	{
		this.running=false;
	}

	@Override
	public boolean isRunning()
	{
		return running;
	}

}
