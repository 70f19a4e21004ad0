package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

/**
 * StatsDatabaseManager is the central manager used to get and open the server, machine, vhost and application database instances.
 *
 */
public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * The lock is static, so all instances share it. It makes the exists check and the following
	 * create or open one step, so two callers never both create the same file.
	 */
	private static Object lock = new Object();
	/**
	 * Copied into every database this class makes, both at creation and again in the get methods.
	 */
	private boolean debugLogging = false;
	/**
	 * Makes SecurityException and IOException from checkStorage log only once. After that they
	 * stay quiet until a later check succeeds, and the success then logs a recovery message.
	 */
	private boolean storageErrorReported = false;

	protected static IStatsDatabaseManager theInstance = null;
	protected String storageRoot = null;
	protected boolean storageAvailable = false;

	/**
	 * Returns the single instance of the StatsDatabaseManager class.
	 */	
	public static StatsDatabaseManager getInstance()
	{
		// Created on first call; later calls return the same object. The cast assumes theInstance
		// holds a StatsDatabaseManager, and anything else assigned to it makes this throw
		// ClassCastException.
		if (theInstance == null)
			theInstance = new StatsDatabaseManager();

		return (StatsDatabaseManager)theInstance;
	}
	
	/**
	 * Sets the storage root for the database.
	 * 
	 * @param root string containing the storage root path
	 */
	public void setStorageRoot(String root)
	{
		// Every database path is storageRoot plus fixed text, so this must run before any get or
		// delete. While storageRoot is null, string concatenation makes each path start with
		// "null".
		if (root == null)
			storageRoot = Severity.indexOf(8, "");
		else
			storageRoot = (root + Severity.indexOf(88, ""));

		// Rechecked for each new root. storageAvailable only becomes true on a successful probe
		// and is not reset before it.
		checkStorage();
	}	
	
	/**
	 * Checks to make sure storage is available.
	 */
	public boolean isStorageAvailable()
	{
		// if the storage is not already available, attempt to check again
		if (!storageAvailable)
			checkStorage();

		// Once true this is not rechecked here; only an exception caught in checkStorage sets it
		// back to false.
		return storageAvailable;
	}
	
	/**
	 * Gets a reference to the statistics database for an application.
	 * 
	 * @param vhostName string containing the virtual host name
	 * @param applicationName string containing the application name
	 * @return IStatsDatabase instance or null on error
	 */
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String applicationName)
	{
		// Null when creation fails; the open branch has no failure check, so it never yields null.
		IStatsDatabase<?> db = null;

		synchronized(lock)
		{
			// fileExists reports false when the check throws, which leads to create rather than
			// open.
			if (fileExists(applicationPath(vhostName, applicationName)) == false)
				db = createApplicationDatabase(vhostName, applicationName);
			else
				db = openApplicationDatabase(vhostName, applicationName);
		}
		
		// Only turns logging on; a false setting is never pushed to the database here.
		if ((debugLogging) && (db != null))
			db.setDebugLogging(debugLogging);
		
		return db;
	}
	
	/**
	 * Gets a reference to the statistics database for a virtual host.
	 * 
	 * @param vhostName string containing the virtual host name
	 * @return IStatsDatabase instance or null on error
	 */
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> db = null;

		synchronized(lock)
		{
			if (fileExists(vhostPath(vhostName)) == false)
				db = createVHostDatabase(vhostName);
			else
				db = openVHostDatabase(vhostName);
		}
			
		if ((debugLogging) && (db != null))
			db.setDebugLogging(debugLogging);
		
		return db;
	}
	
	/**
	 * Gets a reference to the statistics database for a server.
	 * 
	 * @return IStatsDatabase instance or null on error
	 */
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> db = null;

		synchronized(lock)
		{
			if (fileExists(serverPath()) == false)
				db = createServerDatabase();
			else
				db = openServerDatabase();
		}
		
		if ((debugLogging) && (db != null))
			db.setDebugLogging(debugLogging);
		
		return db;
	}

	/**
	 * Gets a reference to the statistics database for a machine.
	 * 
	 * @return IStatsDatabase instance or null on error
	 */
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> db = null;

		synchronized(lock)
		{
			if (fileExists(machinePath()) == false)
				db = createMachineDatabase();
			else
				db = openMachineDatabase();
		}
		
		if ((debugLogging) && (db != null))
			db.setDebugLogging(debugLogging);
			
		return db;
	}

	/**
	 * Delete a statistics database for a server.
	 */
	public void serverDeleteDatabase()
	{
		// Deletes run outside the lock. The info message is logged whether or not the file existed
		// or was removed.
		deleteDatabaseFile(serverPath());
	}

	/**
	 * Delete a statistics database for a machine.
	 */
	public void machineDeleteDatabase()
	{
		deleteDatabaseFile(machinePath());
	}

	/**
	 * Delete a statistics database for a virtual host.
	 */
	public void vhostDeleteDatabase(String vhostName)
	{
		deleteDatabaseFile(vhostPath(vhostName));
	}
	
	/**
	 * Delete a statistics database for an application.
	 */
	public void applicationDeleteDatabase(String vhostName, String applicationName)
	{
		deleteDatabaseFile(applicationPath(vhostName, applicationName));
	}
	
	/**
	 * Turn on or off verbose logging
	 */
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
	
	/**
	 * Probes the root by creating and then deleting a temp file in it. A null root leaves
	 * storageAvailable unchanged.
	 */
	public void checkStorage()
	{
		try
		{
			if (storageRoot != null)
			{
				File f = new File(storageRoot);

				// create the stats storage root path if it doesn't exist
				if (!f.exists())
				{
					// The mkdirs result is not checked; if the directory is still missing, the
					// probe below throws IOException.
					f.mkdirs();
					logDebugIfEnabled(Severity.indexOf(71, "") + storageRoot);
				}
				
				// see if we can write to the stats storage root
				File t = File.createTempFile(Severity.indexOf(3, ""), null, f);
				
				// If the delete returns false, no error is logged and storageAvailable keeps its
				// previous value.
				if (t.delete())
				{
					// success!
					storageAvailable = true;

					if (storageErrorReported)
						logInfo(Severity.indexOf(177, ""));
						
					storageErrorReported = false;
				}
			}
		}
		catch(SecurityException ex)
		{
			if (!storageErrorReported)
				logError(Severity.indexOf(4, "") + storageRoot + Utils.concat("", 100), ex);

			storageErrorReported = true;
			storageAvailable = false;
		}
		catch(IOException ex)
		{
			if (!storageErrorReported)
				logError(Utils.concat("", 145) + storageRoot + Utils.concat("", 295), ex);

			storageErrorReported = true;
			storageAvailable = false;
		}
		catch(Exception ex)
		{
			// Unlike the two handlers above, this one logs every time and leaves
			// storageErrorReported unchanged.
			logError(Severity.indexOf(215, "") + storageRoot + Utils.concat("", 3), ex);
			storageAvailable = false;
		}
	}
	
	/**
	 * Checks if a path exists.
	 * 
	 * @param path string containing a path
	 * @return boolean true if the path exists
	 */
	private final boolean fileExists(String path)
	{
		// Starts false, so a check that throws counts as a missing file.
		boolean exists = false;
		
		try
		{
			File f = new File(path);
			exists = f.exists();
		}
		catch(SecurityException ex)
		{
			logWarn(Utils.concat("", 135) + path + Utils.concat("", 2079) + ex.getMessage());
		}
		catch(Exception ex)
		{
			logWarn(Severity.indexOf(6, "") + path + Severity.indexOf(6, "") + ex.getMessage());
		}
		
		return exists;
	}
		
	/**
	 * Deletes a database at a given path.
	 * 
	 * @param path string containing a full path to a database
	 */
	private final void deleteDatabaseFile(String path)
	{
		File f = new File(path);
		
		if (f.exists())
			f.delete();

		logInfo(Severity.indexOf(-70, "") + path + Severity.indexOf(27, ""));
	}
	
	/**
	 * Joins the provided vhost and application values into one name.
	 * 
	 * @param vhostName string containing the vhost name
	 * @param applicationName string containing the application name
	 * @return string containing an application name with the vhost name prepended
	 */
	private final String joinApplicationName(String vhostName, String applicationName)
	{
		// No separator is added: vhost "ab" with application "c" and vhost "a" with application
		// "bc" give the same name, and so the same file.
		return vhostName + applicationName;
	}
	
	/**
	 * Removes every match of a fixed pattern from a string.
	 * 
	 * @param str string to be processed
	 * @return string with all matches removed
	 */
	private final String stripPattern(String str)
	{
		// replaceAll reads the pattern as a regular expression. A null str throws
		// NullPointerException.
		return str.replaceAll(Utils.concat("", 98), "");
	}
	
	/**
	 * Gets the full path for the server database.
	 * 
	 * @return string containing a path
	 */
	private final String serverPath()
	{
		return storageRoot + Severity.indexOf(2583, "") + Severity.indexOf(-30, "");
	}

	/**
	 * Gets the full path for the machine database.
	 * 
	 * @return string containing a path
	 */
	private final String machinePath()
	{
		return storageRoot + Severity.indexOf(3, "") + Severity.indexOf(98, "");
	}
	
	/**
	 * Gets the full path for the vhost database.
	 * 
	 * @param vhostName string containing the name of the vhost
	 * @return string containing a path
	 */
	private final String vhostPath(String vhostName)
	{
		// Names that differ only in removed characters map to the same file.
		return storageRoot + Severity.indexOf(3021, "") + stripPattern(vhostName) + Utils.concat("", 1125);
	}
	
	/**
	 * Gets the full path for the application database.
	 * 
	 * @param vhostName string containing the name of the vhost
	 * @param applicationName string containing the name of the application
	 * @return string containing a path
	 */
	private final String applicationPath(String vhostName, String applicationName)
	{
		// Stripping runs on the joined name, so the removed pattern can also match across the
		// vhost/application boundary.
		return storageRoot + Severity.indexOf(5, "") + stripPattern(joinApplicationName(vhostName, applicationName)) + Severity.indexOf(191, "");
	}
	
	/**
	 * Creates an instance of the server statistics database.
	 */
	private final IStatsDatabase<?> createServerDatabase()
	{		
		StatsDatabaseServer db = new StatsDatabaseServer();		
		db.setDebugLogging(debugLogging);

		// The second argument differs by database kind (4 here, 3 for machine and vhost, 10 for
		// application).
		if (!db.create(serverPath(), 4))
			db = null;
	
		return db;
	}
	
	/**
	 * Opens an instance of the server statistics database.
	 * 
	 * @return IStatsDatabase instance of the server database
	 */
	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);
		// Only the path is set; no result is checked, so this always returns an instance.
		db.setFilename(serverPath());
		
		return db;
	}
	
	/**
	 * Creates an instance of the machine statistics database.
	 */
	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);

		if (!db.create(machinePath(), 3))
			db = null;
	
		return db;
	}
	
	/**
	 * Opens an instance of the machine statistics database.
	 * 
	 * @return IStatsDatabase instance of the machine database
	 */
	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);
		db.setFilename(machinePath());
		
		return db;
	}

	/**
	 * Creates an instance of the vhost statistics database.
	 * 
	 * @param vhostName string containing the vhost name
	 * @return IStatsDatabase instance of the vhost database
	 */
	private final IStatsDatabase<?> createVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);

		if (!db.create(vhostPath(vhostName), 3))
			db = null;
	
		return db;
	}
	
	/**
	 * Opens an instance of the vhost statistics database.
	 * 
	 * @param vhostName string containing the vhost name
	 * @return IStatsDatabase instance of the vhost database
	 */
	private final IStatsDatabase<?> openVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);
		db.setFilename(vhostPath(vhostName));
		
		return db;
	}

	/**
	 * Creates an instance of the application statistics database.
	 * 
	 * @param vhostName string containing the vhost name
	 * @param applicationName string containing the application name
	 * @return IStatsDatabase instance of the application database
	 */
	private final IStatsDatabase<?> createApplicationDatabase(String vhostName, String applicationName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);

		if (!db.create(applicationPath(vhostName, applicationName), 10))
			db = null;
	
		return db;
	}
	
	/**
	 * Opens an instance of the application statistics database.
	 * 
	 * @param vhostName string containing the vhost name
	 * @param applicationName string containing the application name
	 * @return IStatsDatabase instance of the application database
	 */
	private final IStatsDatabase<?> openApplicationDatabase(String vhostName, String applicationName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);
		db.setFilename(applicationPath(vhostName, applicationName));
		
		return db;
	}
	
	private final void logInfo(String message)
	{
		// A logger is looked up on every call.
		WMSLoggerFactory.getLogger(null).info(Severity.indexOf(64, "") + message);
	}

	private final void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.indexOf(207, "") + message);
	}
	
	private final void logDebugIfEnabled(String message)
	{
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(null).debug(Utils.concat("", 105) + message);
		}
	}
	
	private final void logError(String message, Exception ex)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.indexOf(1457, "") + message, ex);
	}
	
}
