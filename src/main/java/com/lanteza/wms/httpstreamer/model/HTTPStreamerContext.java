/*
 * Owns the session collection for a virtual host and drives its timeout checks from the host's
 * idle notifications. Each check is handed to the handler thread pool, and at most one runs at a
 * time. init registers for idle callbacks and shutdown unregisters. A random GUID is kept as well:
 * hashed together with the application, instance and stream names, it yields a 16-byte key per
 * stream, so regenerating the GUID changes every key derived afterwards.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	class HTTPStreamerIdleWorker implements Runnable
	{
		/**
		 * Read and written only under idleLock. It is true from the moment a check is scheduled
		 * until run finishes.
		 */
		boolean running = false;
		long checkTime = -1;
		
		@Override
		public void run()
		{
	    	try
	    	{
	    		sessions.checkTimeout(checkTime);
	    	}
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.insert("", 21 * 15), e);
	        }
	    	
	    	synchronized(idleLock)
	    	{
	    		// Cleared even when checkTimeout throws, so a later idle tick can schedule another
	    		// check.
	    		running = false;
	    	}
		}
	}
	
	
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleInterval = 500;
	private long lastIdleTime = -1;
    private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
    private Object idleLock = new Object();
    private String guid = null;
    
    @NoMBean
    public void doWatchdog()
    {
    	HTTPStreamerSessions s = sessions;
    	if (s != null)
    	{
    		s.doWatchdog();
    	}
    }

	
	public HTTPStreamerContext(IVHost vHost)
	{
		super();
		this.vHost = vHost;
		
		sessions = new HTTPStreamerSessions(vHost);
		this.guid = UUID.randomUUID().toString();
	}
		
	public void regenerateGuid()
	{
		synchronized(guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized(guid)
		{
			return guid;
		}
	}
	
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte[] encKey = null;
		
		byte[] guidHash = MD5DigestUtils.generateHashBytes(""+getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName);
		// Takes the first 16 bytes of the hash, and returns null when hashing yields null.
		if (guidHash != null)
		{
			encKey = new byte[16];
			System.arraycopy(guidHash, 0, encKey, 0, encKey.length);
		}
		
		return encKey;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	@Override
	public void onIdle(long time)
	{
		// Example: with the 500 interval, a call at 1000 schedules a check and a call at 1300 is
		// skipped. A call at 1500 schedules again only if the previous worker has finished.
		// lastIdleTime moves only when a check is actually scheduled.
		if (lastIdleTime == -1 || (time - lastIdleTime) >= idleInterval)
		{
			boolean runIt = false;
			synchronized(idleLock)
			{
				if (!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.checkTime = time;
					runIt = true;
				}
			}
		
			if (runIt)
			{
				lastIdleTime = time;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}
	
	
	public void init()
	{
        vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
        vHost.getIdleWorkers().unregisterIdleClient(this);
	}

}
