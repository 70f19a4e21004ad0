/*
 * Caches key-server answers per position id and fetches them either on demand or in the
 * background. getKey looks in the cache first; on a miss it asks the key server chosen by resource
 * type and stores only good keys. preFetchKey queues a request, and runIfNeeded hands this
 * runnable to the thread pool, whose run drains the queue one item at a time. resourceList,
 * fetchQueue, isRunning and active are all guarded by the one lock. init must come before any
 * fetch, because module and threadPool start as null.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment runIfNeeded schedules a run until run exits, and cleared only inside
	 * run under the lock, so at most one run is queued or executing at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Pending requests in arrival order; preFetchKey rejects duplicates using
	 * VerimatrixResource.equals.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Idle time in milliseconds after which trim evicts a cached entry; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}

	/**
	 * Returns the cached or freshly fetched resource, or null when the server is unavailable, the
	 * key is not good, or the request throws. The server call runs outside the lock, so two
	 * callers missing on the same id may both query the server, and the later put wins.
	 */
	public VerimatrixResource getKey(String assetId, long position, String streamName, int resourceType)
	{
        VerimatrixKeyResponse keyResponse = null;

		VerimatrixResource resource = null;
		String posId = VerimatrixResource.getPositionId(assetId, position, streamName, resourceType);

		if (resource == null)
		{
			synchronized (lock)
			{
				resource = resourceList.get(posId);
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.concat(25 - -16, "") + posId);
		}
		
		if (resource == null)
		{
			try
			{
				// When the module reports this type's server as unavailable, nothing is requested
				// and the result stays null.
				if (module.isServerAvailable(resourceType))
				{
					keyResponse = null;		
					
					// Smooth and Cupertino each have their own server settings, and any other type
					// value falls through to the MPEG-DASH settings; the per-type request timeout
					// is used here.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					    keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, assetId, streamName, position, resourceType);
					else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
                        keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, assetId, streamName, position, resourceType);
                    else
                        keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, assetId, streamName, position, resourceType);                        
					
					if (keyResponse.isGoodKey())
					{
						resource = new VerimatrixResource(assetId, position, streamName, resourceType);
						resource.keyBytes = keyResponse.key;
						resource.url = keyResponse.location;
						resource.locationBase = keyResponse.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						
						// Key id and license URLs are copied only for Smooth resources.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.keyId = keyResponse.keyId;
							resource.licenseUrl = keyResponse.laurl;
							resource.lauUrl = keyResponse.lauurl;
						}
							
						synchronized (lock)
						{
							resourceList.put(posId, resource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.concat(517 / 148, ""), e);
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.concat(1057 / 185, "") + posId + JSON.insert("", 74 + 115) + BufferUtils.encodeHexString(resource.keyBytes));
		}

		if (resource == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.insert("", 53 - 51) + posId);
		}
		
		return resource;
	}

	public void preFetchKey(String assetId, long position, String streamName, int resourceType)
	{
		VerimatrixResource req = new VerimatrixResource(assetId, position, streamName, resourceType);
		preFetchKey(req);
	}

	/**
	 * If the id is already cached, the entry's access time is refreshed so trim keeps it;
	 * otherwise the request is queued once. runIfNeeded is called in both cases but only starts
	 * work when the queue is non-empty. The nested synchronized in runIfNeeded is fine because
	 * Java monitors are reentrant.
	 */
	public void preFetchKey(VerimatrixResource req)
	{
		String posId = req.getPositionId();
		long accessTime = System.currentTimeMillis();
		synchronized (lock)
		{
			VerimatrixResource resource = resourceList.get(posId);
			if (resource != null)
				resource.lastAccessTime = accessTime;
			else if (!fetchQueue.contains(req))
				fetchQueue.add(req);
			runIfNeeded();
		}
	}
	
	/**
	 * Empties only the cache; queued requests stay and will still be fetched.
	 */
	public void clearCache()
	{
		synchronized (lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * isRunning is set before execute inside the same lock, so concurrent callers cannot schedule
	 * a second run.
	 */
	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			return fetchQueue.size() > 0;
		}
	}

	public void deactivate()
	{
		synchronized (lock)
		{
			active = false;
		}
	}

	/**
	 * Copies the values under the lock, then checks each entry against one captured clock time,
	 * taking the lock again for each entry so other callers are not blocked for the whole scan.
	 * Returns early once the runner is deactivated. Example with the default 600000: an entry last
	 * accessed 600001 ms before expireTime is removed, while one at exactly 600000 is kept.
	 */
	public void trim()
	{
		List<VerimatrixResource> list = new ArrayList<VerimatrixResource>();
		
		synchronized (lock)
		{
			if (!active)
				return;
			
			list.addAll(resourceList.values());
		}
		
		long expireTime = System.currentTimeMillis();
		Iterator<VerimatrixResource> it = list.iterator();
		while(it.hasNext())
		{
			VerimatrixResource r = it.next();
			String posId = r.getPositionId();
			
			boolean removedFlag = false;
			
			synchronized (lock)
			{
				if ((expireTime - r.lastAccessTime) > trimTimeout)
				{
					resourceList.remove(posId);
					removedFlag = true;
				}

				if (!active)
					return;

			}
			
			if (removedFlag && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.concat(25 * 15, "") + posId);
		}
	}

	/**
	 * The first pass has no workItem, so it goes straight to the locked block and takes the queue
	 * head. Each later pass fetches the item taken before, then either takes the next item or
	 * clears isRunning and exits. Checking the queue and clearing isRunning in one locked block
	 * means a preFetchKey after the exit sees isRunning false and schedules a new run.
	 */
	@Override
	public void run()
	{
        VerimatrixKeyResponse keyResponse = null;

        VerimatrixResource workItem = null;
		do
		{
			try
			{
				if (workItem != null)
				{
					if (module.isServerAvailable(workItem.resourceType))
					{
						keyResponse = null;		
						
						// Background fetches use module.pingTimeout rather than the per-type
						// request timeout used by getKey.
						if (workItem.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
                            keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, workItem.assetId, workItem.streamName, workItem.position, workItem.resourceType);
                        else if (workItem.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
                            keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, workItem.assetId, workItem.streamName, workItem.position, workItem.resourceType);
                        else
                            keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, workItem.assetId, workItem.streamName, workItem.position, workItem.resourceType);                            

						
						if (keyResponse.isGoodKey())
						{
							// The queued request object itself becomes the cached entry.
							String positionId = workItem.getPositionId();
							workItem.keyBytes = keyResponse.key;
							workItem.url = keyResponse.location;
							workItem.locationBase = keyResponse.locationBase;
							workItem.lastAccessTime = System.currentTimeMillis();
	
							synchronized (lock)
							{
								resourceList.put(positionId, workItem);
							}
						}
					}
					// If an exception skips this line, the locked block below still replaces or
					// drops the item, so a failing request is not retried.
					workItem = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.insert("", 130 / 42), e);
			}
			synchronized (lock)
			{
				if (!active || fetchQueue.size() <= 0)
				{
					isRunning = false;
					break;
				}
				workItem = fetchQueue.remove(0);
			}
		}
		while (true);
	}
}
