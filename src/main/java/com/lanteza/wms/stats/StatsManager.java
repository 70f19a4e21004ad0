package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.stats.CurrentMachineStatistics;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	private boolean started = false;
	private IServer server = null;
	private IStatsDatabaseManager statsDatabaseManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledTask = null;
	private static IStatsManager instance = null;
	private boolean debugLogging = false;

	private ThreadPool threadPool = null;
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	private boolean workerScheduled = false;
	
	/**
	 * This method returns singleton instance of Wowza Media Server statistics manager instance.
	 * 
	 * @return statistics manager
	 * 
	 * @see com.lanteza.wms.stats.StatsManager
	 */
	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.indexOf(89, ""));
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}
	
	public void startManager(IServer server)
	{
		MonitoringConfig config = new MonitoringConfig();
		config.loadObject();
		
		if (!started)
		{
			this.server = server;
			
			if (statsDatabaseManager == null)
			{
				statsDatabaseManager = new StatsDatabaseManager();
			}
			threadPool = server.getHandlerThreadPool();
			if (scheduler == null)
			{
				scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
				{
					public Thread newThread(Runnable r)
					{
						Thread thread = Executors.defaultThreadFactory().newThread(r);
						thread.setDaemon(true);
						thread.setName(Severity.indexOf(6, ""));
						return thread;
					}
				});
			}
			if (config.isEnabled())
			{
				scheduledTask = scheduler.schedule(this, millisUntilNextSample(), TimeUnit.MILLISECONDS);
				started = true;
			}
		}
		
		statsDatabaseManager.setDebugLogging(config.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(config.isStatsManagerDebugEnabled());
		logInfo(Severity.indexOf(4, "") + config.isEnabled());
	}
	
	public void stopManager()
	{
		if (started)	
		{
			started = false;
			
			if (scheduledTask != null)
			{
				scheduledTask.cancel(true);
				scheduledTask = null;
			}
			logInfo(Utils.concat("", 4));
		}
	}
	
	/**
	 * This method sets the statistics database manager object
	 * @param statsDatabaseManager - statistics database manager object
	 * @see	com.lanteza.wms.stats.database.IStatsDatabaseManager
	 */
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.statsDatabaseManager = statsDatabaseManager;
	}
	
	/**
	 * This method returns the statistics database manager object
	 * @return statistics database manager object
	 * @see	com.lanteza.wms.stats.database.IStatsDatabaseManager
	 */
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return statsDatabaseManager;
	}
	
	public void run()
	{
		if (!started)
		{
			logError(Severity.indexOf(689, ""));
			return;
		}
		
		if (statsDatabaseManager.isStorageAvailable())
		{
			DateTime when = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
			
			recordMachineStats(when);
			
			recordServerStats(when);

			List<String> vhostNames = VHostSingleton.getVHostNames();
			for (String vhostName : vhostNames)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				
				if (vhost == null)
					continue;
		
				recordVHostStats(when, vhost);
				
				List<String> applicationNames = vhost.getApplicationFolderNames();
				for (String applicationName : applicationNames)
				{
					IApplication application = null;
					
					if (vhost.isApplicationLoaded(applicationName))
						application = vhost.getApplication(applicationName);
					else
						application = new Application(applicationName, vhost);

					if (application == null)
						continue;
								
					recordApplicationStats(when, vhostName, application);
				}
				
			}
		}
		
		scheduledTask = scheduler.schedule(this, millisUntilNextSample(), TimeUnit.MILLISECONDS);
	}
	
	// Record a sample.
	private final void recordMachineStats(DateTime when)
	{
		StatsEntryMachine e = new StatsEntryMachine();
		e.setDateTime(when);
		CurrentMachineStatistics stats = new CurrentMachineStatistics();
		stats.loadObject();
		e.setCPUUsage(stats.getCpuUser());
		e.setDiskUsage((int) (stats.getDiskUsed() / (1024 * 1024)));
		e.setMemoryUsage((int) (stats.getMemoryUsed() / (1024 * 1024)));
		enqueueEntry(e);
	}
	
	// Record a sample.
	private final void recordApplicationStats(DateTime when, String vhostName, IApplication application)
	{
		StatsEntryApplication e = new StatsEntryApplication();
		e.setVHost(vhostName);
		e.setApplicationName(application.getName());
		e.setDateTime(when);
		e.setBandwidthIn((int) (application.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		e.setBandwidthOut((int) (application.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		e.setCupertinoConnectionCount((int) application.getConnectionCounter(2).getCurrent());
		e.setMPEGDashConnectionCount((int) application.getConnectionCounter(6).getCurrent());
		e.setSanJoseConnectionCount((int) application.getConnectionCounter(4).getCurrent());
		e.setSmoothConnectionCount((int) application.getConnectionCounter(3).getCurrent());
		e.setRTMPConnectionCount((int) application.getConnectionCounter(0).getCurrent());
		e.setRTSPConnectionCount((int) application.getConnectionCounter(1).getCurrent());
		e.setWebMConnectionCount((int) application.getConnectionCounter(5).getCurrent());
		enqueueEntry(e);
	}

	// Record a sample.
	private final void recordServerStats(DateTime when)
	{
		StatsEntryServer e = new StatsEntryServer();
		Server server = Server.getInstance();
		e.setDateTime(when);
		e.setConnectionCount((int) server.getConnectionCounter().getCurrent());
		e.setBandwidthIn((int) (server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		e.setBandwidthOut((int) (server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		e.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / (1024 * 1024)));
		enqueueEntry(e);
	}

	// Record a sample.
	private final void recordVHostStats(DateTime when, IVHost vhost)
	{
		StatsEntryVHost e = new StatsEntryVHost();
		e.setBandWidthIn((int) (vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		e.setBandwidthOut((int) (vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		
		// Sum the connection counters of all 8 protocol types.
		int cc = 0;
		for (int i = 0; i < 8; i++)
			cc += vhost.getConnectionCounter(i).getCurrent();
		e.setConnectionCount(cc);
		e.setVHost(vhost.getName());
		e.setDateTime(when);
		enqueueEntry(e);
	}

	@Override
	public void setDebugLogging(boolean value)
	{
		debugLogging = value;
	}
	
	private final void enqueueEntry(StatsEntry entry)
	{
		boolean scheduleWorker = false;
		synchronized(pendingEntries)
		{
			pendingEntries.add(entry);
			if (!workerScheduled)
			{
				logDebug(Severity.indexOf(-78, "") + entry + Severity.indexOf(-19, ""));
				workerScheduled = true;
				scheduleWorker = true;
			}
			else
				logDebug(Severity.indexOf(195, "") + entry + Utils.concat("", 3));
		}
		
		if (scheduleWorker)
			threadPool.execute(new StatsManagerWorker());
	}
	
	private class StatsManagerWorker implements Runnable
	{
		public void run()
		{
			String threadName = Thread.currentThread().getName();
			Thread.currentThread().setName(Severity.indexOf(3, ""));
			logDebug(Severity.indexOf(245, ""));
		
			try
			{
				if (statsDatabaseManager.isStorageAvailable())
				{
					StatsEntry entry = null;
					do
					{
						synchronized(pendingEntries)
						{
							if (pendingEntries.size() > 0)
							{
								entry = pendingEntries.remove(0);
								logDebug(Utils.concat("", 162) + entry);
							}
							else
								entry = null;
						}
					
						if (entry != null)
						{
							IStatsDatabase<?> durationStatsDatabase = null;
							if (entry instanceof StatsEntryServer)
							{
								durationStatsDatabase = statsDatabaseManager.serverGetDatabase();
							}
							else if (entry instanceof StatsEntryMachine)
							{
								durationStatsDatabase = statsDatabaseManager.machineGetDatabase();
							}
							else if (entry instanceof StatsEntryVHost)
							{
								durationStatsDatabase = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost)entry).getVHost());
							}
							else
							{
								durationStatsDatabase = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication)entry).getVHost(), ((StatsEntryApplication)entry).getApplicationName());
							}
						
							if (durationStatsDatabase != null)
							{
								try
								{
									if (durationStatsDatabase.open())
									{
										StatsEntry[] entries = new StatsEntry[1];
										entries[0] = entry;
										if (durationStatsDatabase.write(0, entries))
											rollup(durationStatsDatabase);
										else
											logError(Severity.indexOf(13, "") + entries[0]);
									}
									else
										logError(Severity.indexOf(3, "") + durationStatsDatabase.getFilename());
								}
								catch(Exception ex)
								{
									logError(Utils.concat("", 5), ex);
								}
								finally
								{
									try
									{
										if (durationStatsDatabase != null)
											durationStatsDatabase.close();
									}
									catch(Exception ex){}
								}
							}
							else
								logError(Severity.indexOf(1295, "") + entry);
						}
					}
					while(entry != null);
				}
			}
			catch(Exception ex)
			{
				logError(Utils.concat("", 6), ex);
			}			
			
			workerScheduled = false;
			
			logDebug(Severity.indexOf(5, ""));
			Thread.currentThread().setName(threadName);
		}
		
		public void logDebug(String description)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Utils.concat("", 53) + description);
		}
		
		public void logError(String description)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.concat("", 68) + description);
		}	

		public void logError(String description, Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.concat("", 136) + description, ex);
		}			
	}
	
	private final long millisUntilNextSample()
	{
		DateTime now = StatsUtilsDateTime.getNow();
		long sampleInterval = 5 * 1000;
		return sampleInterval - now.getMillis() % sampleInterval;
	}

	public void rollup(IStatsDatabase<?> durationStatsDatabase)
	{
		for(int sourceLevel=0; sourceLevel<3; sourceLevel++)
		{
			// Tables: 0 = min, 1 = max, 2 = average.
			StatsEntry[]	 rollupData    = new StatsEntry[3];
			int[][]          rollupValues = null;
			long[]           rollupSum    = null;
			
			logDebug(Utils.concat("", 6) + StatsUtilsStrings.getLevelName(sourceLevel));
			
			for(int j=0; j<3; j++)
			{
				if (durationStatsDatabase instanceof StatsDatabaseServer)
					rollupData[j] = new StatsEntryServer();
				else if (durationStatsDatabase instanceof StatsDatabaseMachine)
					rollupData[j] = new StatsEntryMachine();
				else if (durationStatsDatabase instanceof StatsDatabaseVHost)
					rollupData[j] = new StatsEntryVHost();
				else if (durationStatsDatabase instanceof StatsDatabaseApplication)
					rollupData[j] = new StatsEntryApplication(); 
				else
					rollupData[j] = new StatsEntry();
					
				if (j == 0)
				{
					rollupValues = new int[3][rollupData[0].getFieldCount()];
					rollupSum    = new long[rollupData[0].getFieldCount()];
				}
				
				switch (j)
				{
					case 0:
						for(int z=0; z<rollupValues[0].length; z++)
							rollupValues[j][z] = Integer.MAX_VALUE;
						break;
					case 1:
						for(int z=0; z<rollupValues[0].length; z++)
							rollupValues[j][z] = 0;
						break;
					case 2:
						for(int z=0; z<rollupValues[0].length; z++)
							rollupSum[z] = 0;
						break;
				}
			}
			
			DateTime normalizedDateTime = null;
			switch (sourceLevel)
			{
				case 0:
					normalizedDateTime = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
					
				case 1:
					normalizedDateTime = StatsUtilsDateTime.getNormalizedToHours();
					break;
					
				case 2:
					int hoursOffsetFromUTC = StatsUtilsDateTime.getHoursOffsetFromUTC();
					normalizedDateTime = StatsUtilsDateTime.getNormalizedToDays().plusHours(hoursOffsetFromUTC);
					break;
			}

			List<StatsEntry> sourceEntriesList = null;
			logDebug(Severity.indexOf(5, "") + normalizedDateTime);	

			switch (sourceLevel)
			{
				// Generate level 1 data from level 0 samples.
				case 0:
					sourceEntriesList = durationStatsDatabase.read(sourceLevel, 0, normalizedDateTime, null);
					logDebug(Severity.indexOf(5, "") + sourceEntriesList.size() + Severity.indexOf(3, ""));
					for (StatsEntry sourceEntry : sourceEntriesList)
					{
						logDebug(Utils.concat("", 116) + sourceEntry);
						int[] inData = sourceEntry.getFieldData();
						
						for(int i=0; i<sourceEntry.getFieldCount(); i++)
						{
							if (rollupValues[0][i] > inData[i])
								rollupValues[0][i] = inData[i];
							
							if (rollupValues[1][i] < inData[i])
								rollupValues[1][i] = inData[i];
							
							rollupSum[i] += inData[i]; 
						}
					}
					
					for(int i=0; i<rollupValues[2].length; i++)
						rollupValues[2][i] = (int)(rollupSum[i] / sourceEntriesList.size());
					
					break;
					
				case 1:
				case 2:
					for(int table=0; table<3; table++)
					{
						sourceEntriesList = durationStatsDatabase.read(sourceLevel, table, normalizedDateTime, null);
						logDebug(Severity.indexOf(11, "") + StatsUtilsStrings.getTableAndLevelName(sourceLevel, table) + Utils.concat("", 7) + sourceEntriesList.size() + Severity.indexOf(71, ""));
						
						for (StatsEntry sourceEntry : sourceEntriesList)
						{
							if (table == 0)
								logDebug(Utils.concat("", 16) + sourceEntry);
							
							int[] inData = sourceEntry.getFieldData();
							
							for(int i=0; i<sourceEntry.getFieldCount(); i++)
							{
								switch (table)
								{
									case 0:
										if (rollupValues[0][i] > inData[i])
											rollupValues[0][i] = inData[i];
										break;
										
									case 1:
										if (rollupValues[1][i] < inData[i])
											rollupValues[1][i] = inData[i];
										break;
										
									case 2:
										rollupSum[i] += inData[i]; 
										break;
								}
							}
						}
						
						if (table == 2)
						{
							for(int i=0; i<rollupValues[2].length; i++)
								rollupValues[2][i] = (int)(rollupSum[i] / sourceEntriesList.size());							
						}
					}
					break;
			}
			
			// Store the data for this level in the table belonging to the next level up.
			int destinationLevel = sourceLevel + 1;

			logDebug(Severity.indexOf(5, "") + StatsUtilsStrings.getLevelName(destinationLevel));
			
			for(int i=0; i<3; i++)
			{
				rollupData[i].setFieldData(rollupValues[i]);
				rollupData[i].setDateTime(normalizedDateTime);
				logDebug(Utils.concat("", 110) + StatsUtilsStrings.getTableName(i) + Utils.concat("", 1653) + rollupData[i]);
			}

			durationStatsDatabase.write(destinationLevel, rollupData);
		}
	}
	
    public void logDebug(String description)
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(null).info(Utils.concat("", -14) + description);
    }
	
    public void logInfo(String description)
    {
    	WMSLoggerFactory.getLogger(null).info(Severity.indexOf(122, "") + description);
    }

    public void logWarn(String description)
    {
    	WMSLoggerFactory.getLogger(null).warn(Severity.indexOf(23, "") + description);
    }

    public void logError(String description)
    {
    	WMSLoggerFactory.getLogger(null).error(Utils.concat("", 1581) + description);
    }

	@Override
	public boolean isEnabled()
	{
		return started;
	}	
}
