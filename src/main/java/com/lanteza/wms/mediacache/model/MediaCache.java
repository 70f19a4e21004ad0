/*
 * Keeps a registry of cache items keyed by media name, built on demand from registered sources and
 * backed by disk stores. acquireReader and releaseReader hand out readers; when several threads
 * ask for a missing item, one creates it while the rest wait on a null placeholder in the map.
 * Writes and read-aheads run on two fixed-size pools that init builds and shutdown drops, and the
 * submit methods silently skip work while those pools are absent. gc, driven by doWork, evicts
 * inactive items, oldest release first, and deletes their store files; flushItemFromCache only
 * marks an item for that pass. init reads the configured sizes, limits, mapper class and
 * properties, so it must follow their setters.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
	// properties
	private int gcFrequency = 10 * 1000;
	/**
	 * Read once by init when the pools are built, so changing a size after init leaves the running
	 * pools unchanged.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * Byte limit handed to the write tracker in init; 200 * 1024 * 1024 is 209,715,200 bytes, and
	 * setting it after init does not touch the existing tracker.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024;
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;
	/**
	 * Class name normalized by setContextMapperClassStr, where blank becomes null;
	 * createContextMapper instantiates it reflectively during init.
	 */
	private String contextMapperClassStr = null;

	// configuration objects
	private WMSProperties properties = new WMSProperties();
	/**
	 * sources resolves a media name to the source that can create or load its item; stores owns
	 * the disk-backed store items.
	 */
	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();
	/**
	 * Both pools are null before init and after shutdown; the references are read and replaced
	 * only under poolLock.
	 */
	private ThreadPoolExecutor writerPool = null;
	private ThreadPoolExecutor readAheadPool = null;

	// active objects
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
	
	// locks
	private Object cacheItemsLock = new Object();
	/**
	 * Held for a whole gc or clearAll pass so the two never interleave their eviction work.
	 */
	private Object gcLock = new Object();
	/**
	 * Guards the stores collection for add, list, next-item lookup and snapshotting.
	 */
	private Object storesLock = new Object();
	/**
	 * Guards only the pool references; tasks are executed after the lock is released.
	 */
	private Object poolLock = new Object();

	// counts
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();

	// synchronization
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	/**
	 * Both trackers are created in init, so their getters return null before init runs.
	 */
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;

	/**
	 * Each listener list is its own monitor; the notify methods copy it under that monitor and
	 * call listeners outside it, so a callback may add or remove listeners without deadlocking.
	 */
	private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();
	private IMediaCacheContextMapper contextMapper = null;
	
	/**
	 * Names marked by flushItemFromCache, guarded by the set itself; gc treats their release time
	 * as 0 and removes a name once that item's store file has been deleted.
	 */
	private Set<String> flushedItemNames = new HashSet<String>();
	
	/**
	 * These three flags keep their defaults or setter values unless init finds matching
	 * properties, which then override them.
	 */
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean debugLog = false;
	
	/**
	 * Static, so the count is shared by every MediaCache instance; this class only reads it
	 * through getOpenFileCount.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();
	
	public MediaCache()
	{
		
	}

	/**
	 * Builds the mapper, the two pools and the two pending-request trackers, then overlays the
	 * name-handling flags from properties.
	 */
	public void init()
	{
		// Runs first so a mapper is in place before any media name is resolved through
		// getMediaNameFromContext.
		createContextMapper();

		synchronized(poolLock)
		{
			// Core size equals max size and the queue is unbounded, so execute never rejects work
			// and the pool never grows past the configured size; the 3000 ms keep-alive does not
			// shrink core threads.
			writerPool = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			readAheadPool = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		// Each tracker takes its byte limit as configured at this moment and inherits the current
		// debug flag.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(JSON.insert("", 63 - -18));
		
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(JSON.insert("", 37 * 49));
		
		// The current field value is passed as the default, so a missing property keeps the
		// default or the value set earlier.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.concat(-29 - 2, ""), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(Base64.concat(55 - 53, ""), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.insert("", 59 * 25), urlEscapeStreamNameAll);
	}

	/**
	 * Any failure in loading, instantiating or initializing the class is logged and swallowed;
	 * because the instance is assigned before its init call, a mapper whose init throws stays
	 * assigned.
	 */
	private final void createContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class<IMediaCacheContextMapper> clazz = (Class<IMediaCacheContextMapper>) Class.forName(contextMapperClassStr);
				if (clazz != null)
				{
					contextMapper = clazz.newInstance();
					contextMapper.init(this);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 60 - 2), e);
			}
		}
	}

	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}
	
	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}

	/**
	 * Shutdown order is: notify listeners of each source's destruction, shut down the stores,
	 * notify listeners of each store's destruction, then stop the pools.
	 */
	public void shutdown()
	{
		for(String sourceName : getSourceNames())
			notifySourceDestroy(getSource(sourceName));

		try
		{
			stores.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 41 - -33), e);
		}

		for(MediaCacheStore store : getStores())
			notifyStoreDestroy(store);

		synchronized(poolLock)
		{
			try
			{
				// shutdown lets queued writer and read-ahead tasks finish but accepts no new ones;
				// nulling the references afterwards makes later submit calls no-ops.
				if (writerPool != null)
					writerPool.shutdown();
				if (readAheadPool != null)
					readAheadPool.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(-18 - -11, ""), e);
			}

			writerPool = null;
			readAheadPool = null;
		}
	}

	/**
	 * Copies the pool reference under poolLock and calls execute outside it; before init or after
	 * shutdown the writer is built and then dropped without a write.
	 */
	public void submitWrite(IMediaCacheItem cacheItem, MediaCacheBlockPtr ptr)
	{
		MediaCacheWriter writer = new MediaCacheWriter(cacheItem, ptr);

		ThreadPoolExecutor localWriteFactory = null;
		synchronized(poolLock)
		{
			localWriteFactory = writerPool;
		}

		if (writer != null && localWriteFactory != null)
			localWriteFactory.execute(writer);
	}

	/**
	 * Same pattern as submitWrite: the read-ahead task is discarded when the pool is null.
	 */
	public void submitReadAhead(IMediaCacheItem cacheItem)
	{
		MediaCacheReadAhead readAhead = new MediaCacheReadAhead(cacheItem);

		ThreadPoolExecutor localReadAheadFactory = null;
		synchronized(poolLock)
		{
			localReadAheadFactory = readAheadPool;
		}

		if (readAhead != null && localReadAheadFactory != null)
			localReadAheadFactory.execute(readAhead);
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The name-handling flags are read from properties only in init, so this must be called before
	 * init to affect them.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getOpenFileCount()
	{
		return openFileCount.get();
	}

	public int getItemCount()
	{
		synchronized(cacheItemsLock)
		{
			return cacheItems.size();
		}
	}

	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> result = new ArrayList<String>();

		synchronized(cacheItemsLock)
		{
			result.addAll(cacheItems.keySet());
		}

		return result;
	}

	@NoMBean
	public boolean cacheItemExists(String mediaName)
	{
		boolean result = false;

		synchronized(cacheItemsLock)
		{
			if (cacheItems.get(mediaName) != null)
				result = true;
		}

		return result;
	}

	/**
	 * Looks up the source by media name, unlike getSource, which looks it up by source name; an
	 * exception is logged and null is returned.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource result = null;

		try
		{
			result = sources.getSource(mediaName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 18 - -37) + mediaName + JSON.insert("", 74 + 15), e);
		}

		return result;
	}

	/**
	 * Called only from acquireReader after it has put a null placeholder, this replaces the
	 * placeholder with the new item, or removes it when no source matches or the source returns
	 * null. If the lookup or creation throws, the map update is skipped and the exception is
	 * logged.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem result = null;

		try
		{
			IMediaCacheSource source = sources.getSource(mediaName);
			if (source == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.concat(700 / 201, "") + mediaName + JSON.insert("", 24 - -12));
			else
				result = source.newCacheItem(mediaName);

			synchronized(cacheItemsLock)
			{
				if (result != null)
					cacheItems.put(mediaName, result);
				else
					cacheItems.remove(mediaName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 25 + 98), e);
		}

		return result;
	}

	/**
	 * Three paths: the item exists and a reader is taken at once; the name is absent and this
	 * thread becomes the creator; or a placeholder exists and this thread waits for another
	 * thread's creation to finish.
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader result = null;

		IMediaCacheItem cacheItem = null;
		boolean createNewItem = false;
		synchronized(cacheItemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
			if (cacheItem != null)
				result = ((MediaCacheItemBase) cacheItem).acquireReader();
			else if (!cacheItems.containsKey(mediaName))
			{
				// a null entry marks an item that is being created by another thread
				createNewItem = true;
				cacheItems.put(mediaName, null);
			}
		}

		if (cacheItem == null)
		{
			// Waiter path. It polls under cacheItemsLock every 250 ms or wakes on notifyAll, and
			// stops once the item appears (taking a reader) or the placeholder has been removed
			// (returning null).
			if (!createNewItem)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -61 - -53) + mediaName + JSON.insert("", -23 - 23));
				boolean doWait = true;
				boolean found = false;
				int waitCount = 0;
				while (doWait)
				{
					synchronized(cacheItemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							cacheItem = cacheItems.get(mediaName);
							if (cacheItem == null)
							{
								try
								{
									// wait releases cacheItemsLock, which lets the creating thread
									// replace or remove the placeholder.
									cacheItemsLock.wait(250);
								}
								catch(Exception e)
								{
								}
								waitCount++;
							}
							else
							{
								found = true;
								doWait = false;
								result = ((MediaCacheItemBase) cacheItem).acquireReader();
							}
						}
						else
							doWait = false;
					}
				}

				if (found)
					WMSLoggerFactory.getLogger(null).info(Base64.concat(55 * 9, "") + mediaName + "" + waitCount + JSON.insert("", 30 + 85) + result);
				else
					WMSLoggerFactory.getLogger(null).info(JSON.insert("", -49 - 27) + mediaName + "" + waitCount + Base64.concat(53 * 13, ""));
			}
			else
			{
				// Creator path. Creation runs outside cacheItemsLock, so sources may block without
				// stalling other map users.
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(-14 + 52, "") + mediaName + JSON.insert("", 40 + 106));
				cacheItem = createCacheItem(mediaName);
				synchronized(cacheItemsLock)
				{
					// The map is re-read rather than trusting createCacheItem's return, since the
					// entry decides what waiters will see.
					cacheItem = cacheItems.get(mediaName);
					if (cacheItem != null)
						result = ((MediaCacheItemBase) cacheItem).acquireReader();
					// Wakes every waiter at once instead of leaving them to their 250 ms timeout.
					cacheItemsLock.notifyAll();
				}
			}
		}

		// The reader is opened outside the lock, after it has been acquired from the item.
		if (result != null)
			result.open();

		return result;
	}

	@NoMBean
	public boolean releaseReader(IMediaCacheReader reader)
	{
		boolean result = false;
		IMediaCacheItem cacheItem = null;
		synchronized(cacheItemsLock)
		{
			cacheItem = reader.getMediaCacheItem();
		}

		if (cacheItem != null)
		{
			((MediaCacheItemBase) cacheItem).closeReader(reader);
			synchronized(cacheItemsLock)
			{
				result = ((MediaCacheItemBase) cacheItem).releaseReader(reader);
			}
		}

		return result;
	}

	@NoMBean
	public IMediaCacheItem getCacheItem(String mediaName)
	{
		synchronized(cacheItemsLock)
		{
			return cacheItems.get(mediaName);
		}
	}

	/**
	 * Listeners are notified after storesLock is released.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}
		notifyStoreCreate(store);
	}

	/**
	 * The source is given this cache before it becomes visible, and registration holds
	 * cacheItemsLock so it cannot overlap item creation or loading.
	 */
	public void addSource(String sourceName, IMediaCacheSource source)
	{
		synchronized(cacheItemsLock)
		{
			source.setMediaCache(this);
			sources.addSource(sourceName, source);
		}
		notifySourceCreate(source);
	}

	@NoMBean
	public IMediaCacheSource getSource(String sourceName)
	{
		IMediaCacheSource result = null;
		synchronized(cacheItemsLock)
		{
			result = sources.getSourceByName(sourceName);
		}
		return result;
	}

	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> result = null;
		synchronized(cacheItemsLock)
		{
			result = sources.getSourceNames();
		}
		return result;
	}

	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> result = null;
		synchronized(storesLock)
		{
			result = stores.getStores();
		}
		return result;
	}

	/**
	 * Asks stores for the store matching the offset, then that store for its next item; returns
	 * null when no store matches.
	 */
	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long startOffset)
	{
		IMediaCacheStoreItem result = null;
		synchronized(storesLock)
		{
			MediaCacheStore store = stores.getNextStore(startOffset);
			if (store != null)
				result = store.getNextItem(startOffset);
		}
		return result;
	}

	/**
	 * Deletes every file each store traverses. Items in cacheItems are left as they are, and
	 * cacheItemsLock is held for the whole traversal so no item can be created meanwhile.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> setStores = null;

		synchronized(storesLock)
		{
			setStores = stores.getStores();
		}

		synchronized(cacheItemsLock)
		{
			for(MediaCacheStore store : setStores)
			{
				class FileDeleter implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;

					public FileDeleter(MediaCacheStore store)
					{
						this.store = store;
					}

					/**
					 * A failure on one file is swallowed so traversal continues with the next.
					 */
					public void onFile(File file)
					{
						try
						{
							if (file.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.concat(382 / 81, "") + file.getAbsolutePath());
								file.delete();
							}
						}
						catch(Exception e1)
						{
						}
					}
				}

				FileDeleter deleter = new FileDeleter(store);
				store.traverseFiles(deleter);
			}
		}		
	}

	public void loadStores()
	{
		loadStores(false);
	}

	/**
	 * Rebuilds cache items from what each store holds; any store item that cannot be turned into a
	 * registered item is deleted from its store.
	 */
	public void loadStores(boolean forceLoad)
	{
		List<MediaCacheStore> setStores = null;
		synchronized(storesLock)
		{
			setStores = stores.getStores();
		}

		synchronized(cacheItemsLock)
		{
			for(MediaCacheStore store : setStores)
			{
				class ItemLoader implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean forceLoad = true;

					public ItemLoader(MediaCacheStore store, boolean forceLoad)
					{
						this.store = store;
						this.forceLoad = forceLoad;
					}

					public void onItem(IMediaCacheStoreItem storeItem)
					{
						// Only a successful load clears this, so every skip path falls through to
						// deletion.
						boolean doDelete = true;

						Properties props = storeItem.getProperties();
						if (props == null)
							WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 70 + 124));
						else
						{
							String mediaName = props.getProperty(Base64.concat(16 + 80, ""));
							if (mediaName == null)
								WMSLoggerFactory.getLogger(null).warn(Base64.concat(58 + 17, ""));
							else
							{
								long mediaStartTime = -1;
								long mediaEndTime = -1;
								// With forceLoad the start and end times stay at -1 and are not
								// read from properties.
								if (!forceLoad)
								{
									String mediaStartTimeStr = props.getProperty(JSON.insert("", 625 / 187));
									if (mediaStartTimeStr != null)
									{
										try
										{
											mediaStartTime = Long.parseLong(mediaStartTimeStr);
										}
										catch(Exception e)
										{
											// An unparsable value falls back to -1, the same as a
											// missing one.
											mediaStartTime = -1;
										}
									}

									String mediaEndTimeStr = props.getProperty(JSON.insert("", 2 - -59));
									if (mediaEndTimeStr != null)
									{
										try
										{
											mediaEndTime = Long.parseLong(mediaEndTimeStr);
										}
										catch(Exception e)
										{
											mediaEndTime = -1;
										}
									}
								}

								// A name already in the map, including a placeholder, wins, and
								// the duplicate store item is deleted.
								if (cacheItems.containsKey(mediaName))
									WMSLoggerFactory.getLogger(null).warn(Base64.concat(988 / 250, "") + mediaName + JSON.insert("", 9 * 9));
								else
								{
									IMediaCacheSource source = sources.getSource(mediaName);
									if (source == null)
										WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 71 + 10) + mediaName + Base64.concat(-48 - -23, ""));
									else
									{
										IMediaCacheItem cacheItem = source.loadCacheItem(mediaName, storeItem, mediaStartTime, mediaEndTime);
										if (cacheItem == null)
											WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 78 - 29) + mediaName + JSON.insert("", 1429 / 219));
										else
										{
											cacheItem.lock();
											cacheItem.unlock();

											WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 45 + 30) + mediaName + JSON.insert("", 35 * 7));

											// The item is registered and its length is recorded
											// against the store, so the store accounts for the
											// space of every loaded item.
											cacheItems.put(mediaName, cacheItem);

											long itemLen = cacheItem.length();
											store.putItem(storeItem, itemLen);

											doDelete = false;
										}
									}
								}
							}
						}

						if (doDelete)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.concat(125 - 28, "") + storeItem);
							store.deleteItem(storeItem);
						}

					}

				}

				ItemLoader itemLoader = new ItemLoader(store, forceLoad);
				store.traverseItems(itemLoader);
			}
		}
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	/**
	 * The periodic work consists only of a gc pass.
	 */
	public void doWork()
	{
		gc();
	}

	/**
	 * Closes and removes every item, active or not, deleting its store file; it holds gcLock only,
	 * so it never overlaps a gc pass.
	 */
	public void clearAll()
	{
		List<String> setNames = cacheItemNames();

		MediaCacheStore store = null;
		synchronized(gcLock)
		{
			for(String mediaName : setNames)
			{
				IMediaCacheItem cacheItem = cacheItems.get(mediaName);

				// The entry is null for a placeholder or for an item removed after the name
				// snapshot was taken.
				if (cacheItem == null)
					continue;

				String cacheItemName = cacheItem.getMediaName();
				IMediaCacheStoreItem storeItem = cacheItem.getStoreItem();
				if (storeItem != null)
					store = storeItem.getStore();
				cacheItem.close();
				cacheItems.remove(cacheItemName);

				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 67 + 77) + cacheItemName + Base64.concat(51 * 29, "") + (storeItem == null ? 0 : storeItem.length()));
				if (storeItem != null && store != null)
				{
					long itemLen = storeItem.length();
					store.deleteItem(storeItem);
					store.removeItem(storeItem);
				}
			}
		}
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	/**
	 * Like the pool sizes, this only affects the tracker created by a later init.
	 */
	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public void addStoreListener(IMediaCacheStoreNotify mediaCacheStoreListener)
	{
		synchronized(storeListeners)
		{
			storeListeners.add(mediaCacheStoreListener);
		}
	}

	public boolean removeStoreListener(IMediaCacheStoreNotify mediaCacheStoreListener)
	{
		boolean result = false;
		synchronized(storeListeners)
		{
			result = storeListeners.remove(mediaCacheStoreListener);
		}
		return result;
	}

	/**
	 * The four notify methods share this copy-then-call pattern; a listener that throws stops the
	 * remaining listeners for that event.
	 */
	private final void notifyStoreCreate(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> localListeners = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeListeners)
		{
			localListeners.addAll(storeListeners);
		}

		for(IMediaCacheStoreNotify listener : localListeners)
			listener.onMediaCacheStoreCreate(store);
	}

	private final void notifyStoreDestroy(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> localListeners = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeListeners)
		{
			localListeners.addAll(storeListeners);
		}

		for(IMediaCacheStoreNotify listener : localListeners)
			listener.onMediaCacheStoreDestory(store);
	}

	public void addSourceListener(IMediaCacheSourceNotify mediaCacheSourceListener)
	{
		synchronized(sourceListeners)
		{
			sourceListeners.add(mediaCacheSourceListener);
		}
	}

	public boolean removeSourceListener(IMediaCacheSourceNotify mediaCacheSourceListener)
	{
		boolean result = false;
		synchronized(sourceListeners)
		{
			result = sourceListeners.remove(mediaCacheSourceListener);
		}
		return result;
	}

	private final void notifySourceCreate(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> localListeners = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceListeners)
		{
			localListeners.addAll(sourceListeners);
		}

		for(IMediaCacheSourceNotify listener : localListeners)
			listener.onMediaCacheSourceCreate(source);
	}

	private final void notifySourceDestroy(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> localListeners = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceListeners)
		{
			localListeners.addAll(sourceListeners);
		}

		for(IMediaCacheSourceNotify listener : localListeners)
			listener.onMediaCacheSourceDestory(source);
	}

	/**
	 * Resolves the play alias, strips the stream extension, then flushes the resulting name; a
	 * null name returns false. appInstance is cast to ApplicationInstance, so any other
	 * implementation throws ClassCastException.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName)
	{
		boolean result = false;
		
    	final String baseStreamExt = MediaStream.BASE_STREAM_EXT;
		String streamQuery = "";

		String inputName = streamName;
		if (inputName != null)
		{
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(inputName);
	        if (streamName != null)
	        {
	        	String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, baseStreamExt);
	        	streamName = streamParts[0];
	        	String streamExt = streamParts[1];
	
				int streamQueryIdx = streamName.indexOf(JSON.insert("", 61 * 27));
				boolean hasQuery = streamQueryIdx >= 0;
				int streamQuerySepIdx = streamName.indexOf(streamQuery);
				if (!hasQuery && streamQuerySepIdx >= 0)
				{
					streamQuery = streamName.substring(streamQuerySepIdx + 1);
					streamName = streamName.substring(0, streamQuerySepIdx);
				}
								
				result = flushItemFromCache(streamName);
	        }
		}
		
		return result;
	}

	/**
	 * Only marks an item currently held in the map (not a placeholder) for eviction; the item is
	 * evicted on the next gc pass, and true means it was marked.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean result = false;
		IMediaCacheItem cacheItem = null;
		synchronized(cacheItemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}

		if (cacheItem != null)
		{
			synchronized(flushedItemNames)
			{
				flushedItemNames.add(mediaName);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * One eviction pass: it orders inactive items by last release time and closes those past their
	 * time limits or needed to free space, then asks active items without store space to obtain
	 * it.
	 */
	public void gc()
	{
		WMSLogger logger = null;
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);
		
		if (logger != null)
			logger.info(JSON.insert("", 522 / 104));

		// Works from a snapshot of names, so items added during the pass wait for the next one.
		List<String> setNames = cacheItemNames();

		Set<String> localFlushedItemNames = null;
		// The flushed set is copied so its monitor is not held for the rest of the pass.
		synchronized(flushedItemNames)
		{
			if (flushedItemNames.size() > 0)
			{
				localFlushedItemNames = new HashSet<String>();
				localFlushedItemNames.addAll(flushedItemNames);
			}
		}
		
		// Per-item state of flushed names is logged only when debug logging is on.
		if (logger != null && localFlushedItemNames != null)
		{
			for(String mediaName : localFlushedItemNames)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(cacheItemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}

				MediaCacheItemInfo info = null;
				if (cacheItem != null)
					info = cacheItem.getInfo();
				
				String cacheViewInfo = JSON.insert("", 59 - 57) + mediaName;
				cacheViewInfo += Base64.concat(-38 - -34, "") + (cacheItem != null);
				if (info != null)
				{
					cacheViewInfo += JSON.insert("", 27 * 29) + info.isActive();
					cacheViewInfo += Base64.concat(1360 / 208, "") + info.isInStore();
					cacheViewInfo += JSON.insert("", 79 + 118) + info.getLength();
					cacheViewInfo += Base64.concat(302 / 88, "") + info.getLastRelease();
					cacheViewInfo += JSON.insert("", 57 * 57) + info.getReaderSize();
					cacheViewInfo += Base64.concat(40 + 3, "") + info.getPendingWriteCount();
					cacheViewInfo += Base64.concat(-66 - 26, "") + info.getPendingReadAheadCount();
				}
				
				logger.info(Base64.concat(52 - 44, "") + cacheViewInfo);
			}
		}
		
		long allocdBytesFreed = 0;
		int releaseCount = 0;
		synchronized(gcLock)
		{
			// TreeMap keys ascend, so items released longest ago are considered first, and items
			// sharing one release stamp are grouped under that key.
			SortedMap<Long, List<IMediaCacheItem>> itemsByLastRelease = new TreeMap<Long, List<IMediaCacheItem>>();

			long itemsNotInStoreBytes = 0;
			List<String> itemsToClearing = new ArrayList<String>();
			for(String mediaName : setNames)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(cacheItemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}

				if (cacheItem == null)
					continue;

				MediaCacheItemInfo info = cacheItem.getInfo();
				// Active items are never evicted here; the lengths of active items without a store
				// item add up to the byte target that drives eviction below.
				if (info.isActive())
				{
					if (!info.isInStore())
					{
						itemsNotInStoreBytes += info.getLength();
						itemsToClearing.add(mediaName);
					}
					continue;
				}

				long lastRelease = info.getLastRelease();

				if (localFlushedItemNames != null)
				{
					if (localFlushedItemNames.contains(cacheItem.getMediaName()))
					{
						// Key 0 places flushed items first and sends them straight to clearNow,
						// whatever their time-to-live settings.
						lastRelease = 0;
					}
				}
				
				Long key = new Long(lastRelease);
				List<IMediaCacheItem> itemsCacheStamp = itemsByLastRelease.get(key);
				if (itemsCacheStamp == null)
				{
					itemsCacheStamp = new ArrayList<IMediaCacheItem>();
					itemsByLastRelease.put(key, itemsCacheStamp);
				}

				itemsCacheStamp.add(cacheItem);
			}

			long now = System.currentTimeMillis();
			for(Long longKey : itemsByLastRelease.keySet())
			{
				List<IMediaCacheItem> itemsCacheStamp = itemsByLastRelease.get(longKey);
				long oldestUnreferencedTime = (long) longKey;
				for(IMediaCacheItem cacheItem : itemsCacheStamp)
				{
					WMSReadWriteLock syncLock = cacheItem.getSyncLock(); 

					String mediaName = cacheItem.getMediaName();

					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore store = null;

					boolean clearNow = false;
					// cacheItemsLock is taken before the item's write lock, so no reader can be
					// acquired while the item is rechecked and closed.
					synchronized(cacheItemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							syncLock.writeLock().lock();
							try
							{
								MediaCacheItemInfo info = cacheItem.getInfo();
								long minTimeToLive = info.getMinTimeToLive();
								long maxTimeToLive = info.getMaxTimeToLive();
								String clearMessage = Base64.concat(35 * 5, "");
								// Activity is rechecked because the item may have gained a reader
								// since the first loop.
								if (info.isActive())
									clearMessage += Base64.concat(45 * 15, "");
								else if (oldestUnreferencedTime <= 0)
								{
									clearNow = true;
								}
								else
								{
									long lastRelease = info.getLastRelease();
									// Example: with minTimeToLive 10000 and 5000 ms elapsed, the
									// item is kept. With 20000 ms elapsed and maxTimeToLive 15000,
									// it is cleared. A maxTimeToLive of 0 means no age limit, so
									// the item is cleared only while freed bytes, say 30 MB, are
									// still below the 50 MB target.
									if ((now - lastRelease) < minTimeToLive)
										clearMessage = JSON.insert("", 5 - -15);
									else if ((maxTimeToLive != 0 && (now - lastRelease) >= maxTimeToLive) || allocdBytesFreed < itemsNotInStoreBytes)
										clearNow = true;
									else
										clearMessage = Base64.concat(106 - 29, "") + (now - lastRelease) + "" + maxTimeToLive + JSON.insert("", 37 - -6) + allocdBytesFreed + "" + itemsNotInStoreBytes + "";
								}

								if (clearNow)
								{
									storeItem = cacheItem.getStoreItem();
									if (storeItem != null)
										store = storeItem.getStore();
									
									cacheItem.close();

									WMSLoggerFactory.getLogger(null).info(Base64.concat(53 * 35, "") + releaseCount + Base64.concat(55 * 55, "") + mediaName + (storeItem == null ? Base64.concat(768 / 133, "") : JSON.insert("", 21 * 11) + storeItem.getMediaPath() + JSON.insert("", 594 / 107) + storeItem.length()));
									releaseCount++;
								}
								else if (logger != null)
								{
									logger.info(JSON.insert("", 3 * 37) + releaseCount + JSON.insert("", 23 * 31) + mediaName + (storeItem == null ? JSON.insert("", 63 * 37) : Base64.concat(37 * 27, "") + storeItem.getMediaPath() + JSON.insert("", -16 - -26) + storeItem.length()));
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.concat(20 + 12, ""), e);
							}
							finally
							{
								syncLock.writeLock().unlock();
							}
						}
						if (clearNow)
							cacheItems.remove(mediaName);
					}

					// Store deletion happens outside both locks; allocdBytesFreed grows only here,
					// so items without a store item do nothing to meet the byte target.
					if (storeItem != null && store != null)
					{
						long itemLen = storeItem.length();
						store.deleteItem(storeItem);
						store.removeItem(storeItem);
						allocdBytesFreed += itemLen;
						
						boolean isFlushedItem = false;
						synchronized(flushedItemNames)
						{
							// A flushed name leaves the set only when a store item was deleted, so
							// a flushed item with no store item stays marked.
							isFlushedItem = flushedItemNames.remove(mediaName);
						}
						
						if (logger != null && isFlushedItem)
						{
							logger.info(JSON.insert("", 45 + 73) + mediaName);
						}
						
					}
				}
			}

			// After space has been freed, each active item found without store space is asked for
			// its store item with true.
			for(String mediaName : itemsToClearing)
			{
				IMediaCacheItem cacheItem = null;

				synchronized(cacheItemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}

				if (cacheItem == null)
					continue;

				cacheItem.getStoreItem(true);
			}
		}

		if (logger != null)
			logger.info(Base64.concat(-64 - -62, ""));
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}

	/**
	 * Trims the name, and treats an empty result like null, so createContextMapper then loads
	 * nothing.
	 */
	public void setContextMapperClassStr(String className)
	{
		if (className != null)
		{
			className = className.trim();
			if (className.length() <= 0)
				className = null;
		}
		this.contextMapperClassStr = className;
	}

	/**
	 * Sets the mapper directly; if a class name is also set, a later init replaces this instance.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}
	
	/**
	 * Appends defaultExtension when no extension marker is found, or when a query marker exists
	 * and the extension marker comes before it; otherwise the name is returned unchanged.
	 */
	private final String addExtension(String name, String defaultExtension)
	{
		int queryIdx = name.lastIndexOf("");
		int extIdx = name.lastIndexOf("");
		boolean addExt = false;
		if (extIdx < 0)
			addExt = true;
		else if (queryIdx >= 0 && extIdx < queryIdx)
			addExt = true;
		if (addExt)
			name += "" + defaultExtension;		
		return name;
	}

	/**
	 * A mapper, when present, decides the name entirely. Otherwise an extension may be added, and
	 * then full URL encoding takes precedence over replacing spaces alone.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String rootPath, String mediaName, String defaultExtension)
	{
		String result = mediaName;
		
		if (contextMapper != null)
		{
			result = contextMapper.getMediaNameFromContext(appInstance, stream, rootPath, mediaName, defaultExtension);
		}
		else
		{
			if (addFileExtensionIfNeeded)
				result = addExtension(result, defaultExtension);
			
			if (urlEscapeStreamNameAll)
				result = HTTPStreamerUtils.urlEncode(result);
			else if (urlEscapeStreamNameSpaces)
				result = result.replace(" ", JSON.insert("", 13 + 6));
		}
		
		return result;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	/**
	 * Like the read-ahead size, this is read only by init, so it must be set before the pools
	 * exist.
	 */
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}
	
	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}
	
	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}
	
	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}
	
	public void setURLEscapeStreamNameSpaces(boolean escapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = escapeStreamNameSpaces;
	}
	
	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}
	
	public void setURLEscapeStreamNameAll(boolean escapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = escapeStreamNameAll;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
