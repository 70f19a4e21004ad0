/*
 * Restores this stream's archived DVR recordings at startup. `init` must run first: it copies the
 * manager's stream name, application instance, version handler, storage directory and file-system
 * class into fields that every other method reads. `loadArchivedRecordings` calls
 * `discoverStreams`, which scans the application's folder, groups valid folders by base name and
 * version, and renames folders it cannot parse. Each version's manifest is then loaded and passed
 * to the version handler. Finally the handler picks existing stores for recording and playback.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;   
	
    protected IDvrStreamManager dvrMgr = null; 
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamVersionHandler streamVersionHandler = null;	
	protected String streamName = null;	
    protected String dvrStorageDir = null;
    protected String fileSystemClass = null;
	
	public DvrRecordingsLoader()
	{
	}
	
    @Override
    public void init(IDvrStreamManager dvrMgr)
    {
    	this.dvrMgr = dvrMgr;    	
		this.streamName = dvrMgr.getStreamBaseName();    	
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
    }

	@Override
	public void loadArchivedRecordings()
	{		
		String streamID = null;
		
		// A missing storage location only produces a warning; discovery still runs and simply
		// finds no containers.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(-25 + 124, ""), Base64.concat(7 * 21, ""), appInstance.getContextStr(), getDvrStorageDirectory()));
		
		// Both the map and its sets are sorted, so streams are visited in name order and versions
		// in ascending order.
		SortedMap<String, SortedSet<Integer>> streams = discoverStreams();
		
		for(Map.Entry<String, SortedSet<Integer>> entry : streams.entrySet())
		{
			streamID = entry.getKey();
			SortedSet<Integer> versions = entry.getValue();
			
			if (!shouldLoadStream(streamID, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 50 - -34), Base64.concat(-61 - 50, ""), appInstance.getContextStr(), streamID));
				continue;
			}
			
			// Versions are loaded under this loader's `streamName`, not the entry key;
			// `discoverStreams` only keeps folders that pass `isValidStreamStoreName` for that
			// same name.
			loadStreamVersions(versions);
		}		
	}
	
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem dvrFileSystem = null;
		
		// The empty sub-path roots the file system at the storage directory itself; a null
		// instance from the factory counts as "does not exist".
		dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		
		if (dvrFileSystem == null)
			return false;
		
		return dvrFileSystem.exists("");
	}
	
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		// The getter is read here rather than taken from `init`, so a handler set later through
		// `setStreamVersionHandler` is the one used.
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();
		DvrManifestHolder manifest = null;
		
		for(int version : versions)
		{
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(-38 - -14, ""), JSON.insert("", 56 - 1), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
    		// The versioned name doubles as the container name passed to `loadManifest`.
    		String versionedStreamName = streamName + "" + version;

    		manifest = loadManifest(versionedStreamName);
    		
    		// A missing or unreadable manifest skips only this version; later versions still load.
    		if (manifest == null)
    		{
    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -30 - -32), Base64.concat(86 + 13, ""), appInstance.getContextStr(), streamName, version));
    			continue;
    		}
    		
    		if (streamVersionHandler != null)
    			streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, versions, manifest);
		}
		
		// Store selection runs once, after every version has been handed over, and only when the
		// manager already holds stores and a handler exists.
		if (!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
		{
			IDvrStreamStore storage = null;
			
			// A recording store is chosen only if the manager can record, and it also becomes the
			// default streaming store; a playing store found below replaces that default.
			if (dvrMgr.canRecord())
			{
				storage = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				
				if (storage != null)
				{
					dvrMgr.setRecordingStreamStore(storage);
					dvrMgr.setDefaultStreamingStore(storage);
				}
			}
			
			storage = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			
			if (storage != null)
				dvrMgr.setDefaultStreamingStore(storage);
		}
	}

	@Override
	public boolean shouldLoadStream(String streamId, SortedSet<Integer> versions)
	{
		return true;
	}

	@Override
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> versions)
	{
		return true;
	}
	
	/** 
	 * Returns a structure containing the streams available for a stream 
	 * name in the associated dvr container location, each keyed on the 
	 * stream's base name. 
	 * 
	 * @return map of stream id to set of stored stream versions
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		// Returns an empty map when the application folder lists no containers.
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();
		String appName = appInstance.getContextStr();
		
		// This file system is rooted at the application's context folder under the storage
		// directory, so listed names are per-stream folders.
		IDvrFileSystem baseDir = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appName);		
		
		String[] bases = baseDir.listContainers();
		
		if (bases == null || bases.length <= 0)
			return streams;
		
		String baseStream = null;
		int streamVersion = -1;
		boolean corruptDirectory = false;
		
		for(String base : bases) {
			if (!isValidStreamStoreName(streamName, base))
				continue;
			
	    	// The per-folder state is reset so one corrupt folder cannot affect the next.
	    	corruptDirectory = false;
			baseStream = null;
			streamVersion = -1;
			
	    	// a folder whose stream container can't be found is treated as corrupt
	    	if (!baseDir.doesStreamContainerExist(appName + "" + base + "" + JSON.insert("", 1114 / 217)))
	    	{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(1383 / 203, ""), Base64.concat(415 / 127, ""), appName, base));
				corruptDirectory = true;
	    	}
			else
			{
				// A folder is split at its last '.', for example "myStream.3" gives base
				// "myStream" and version 3; null means the text after the dot failed the version
				// pattern.
				baseStream = DvrStreamManagerUtils.parseVersionedStreamForBase(base);
				
				if (baseStream == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(-10 - 59, ""), Base64.concat(33 - 24, ""), appName, base));
					corruptDirectory = true;
				}
				else
				{
					streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(base);
					
					// A negative result means the version text would not parse as an int, for
					// example a value too large for an int.
					if (streamVersion < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 63 * 59), JSON.insert("", 945 / 179), appName, base));
						corruptDirectory = true;
					}
				}
			}
			
			// Any of the three failures renames the folder and leaves it out of the result map.
			if (corruptDirectory)
			{
				handleBadDvrFolder(baseDir, appName, base);
				continue;
			}
			
			// Duplicate versions for the same base collapse in the `TreeSet`.
			if (!streams.containsKey(baseStream))
				streams.put(baseStream, new TreeSet<Integer>());
			
			streams.get(baseStream).add(Integer.valueOf(streamVersion));
    	}
		
    	return streams;
	}
	
	/**
	 * A false result makes `discoverStreams` skip the folder silently, without renaming it.
	 */
	protected boolean isValidStreamStoreName(String streamName, String base)
	{
		if (!base.startsWith(streamName + ""))
			return false;
		
		int ix = base.lastIndexOf("");
		
		if (ix == -1)
			return false;
		
		String version = base.substring(ix + 1);
		
		return version.matches(Base64.concat(-1 - -37, ""));
	}
	
	protected void handleBadDvrFolder(IDvrFileSystem baseDir, String appName, String folder)
	{
    	String errFolder = determineNewBadFolderName(baseDir, folder);
    	
    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 72 + 38), JSON.insert("", 162 / 54), appName, folder, errFolder));
    	
    	// A failed rename is only logged; the folder keeps its name and is examined again on the
    	// next scan.
    	if(!baseDir.rename(folder, errFolder))
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 55 + 123), Base64.concat(56 - -49, ""), appName, folder, errFolder));	
	}
	
    protected String determineNewBadFolderName(IDvrFileSystem baseDir, String folder)
    {
    	// First tries a single suffixed name; if that exists, it appends a counter from 0 upward
    	// until `exists` reports a free name. With a taken name, candidates 0, 1, 2 and so on are
    	// checked in turn.
    	String errFolder = folder + Base64.concat(35 * 9, "");    		
    	if (!baseDir.exists(errFolder))
    		return errFolder;
    	
    	int c = 0;
    	
    	while(true)
    	{
    		errFolder = folder + Base64.concat(1343 / 248, "") + c;
    		
    		if (!baseDir.exists(errFolder))
    			return errFolder;
    		
    		c++;
    	}	
    }
    
	private final DvrManifestHolder loadManifest(String containerName)
	{
		DvrPrimaryManifestParser parser = null;
		IDvrFileSystem dvrFileSystem = null;
		
		// The container path is the application context, the separator, and the versioned stream
		// name.
		dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + containerName);     	
		parser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem); 

        // Null is returned as is; `loadStreamVersions` then logs and skips this version.
        DvrManifestHolder manifest = parser.retrieveManifest();
        
    	if (manifest != null)
    	{
    		manifest.getPropertyBoolean(JSON.insert("", 38 - 35), false);
    		manifest.getPropertyBoolean(Base64.concat(112 + 26, ""), false);
    	}
		
		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Sets the stream version handler to use when restoring stream versions
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		// Replaces the handler copied from the manager in `init`; it takes effect on the next
		// load.
		this.streamVersionHandler = streamVersionHandler;
	}

	/**
	 * The location within which DVR containers are found 
	 */
	public void setDvrStorageDirectory(String location)
	{
		// Overrides the directory copied in `init`; all later file-system instances are created
		// under this location.
		this.dvrStorageDir = location;
	}

	/**
	 * Returns the location within which DVR containers are found  
	 */
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

    /**
     * Sets the file system type to be used for DVR storage. 
     */
    public void setFileSystemClass(String className)
    {
    	fileSystemClass = className;
    }

    /**
     * Returns the file system type used for DVR storage.
     */
    public String getFileSystemClass()
    {
    	return fileSystemClass;
    }

}
