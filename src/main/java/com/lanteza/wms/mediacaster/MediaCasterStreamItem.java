package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One pulled stream of an application instance: holds the media caster that feeds it, counts the locks
 * (acquire/release) and players on it and shuts the caster down once it is no longer used.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private IMediaCaster mediaCaster = null;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private boolean valid = true;
	private long lastUsed = System.currentTimeMillis();
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private IApplicationInstance getAppInstance()
	{
		return streamMap == null ? null : streamMap.getApplicationInstance();
	}

	// starts the media caster when none runs yet
	private IMediaCaster startMediaCaster()
	{
		IMediaCaster caster = null;
		boolean created = false;
		synchronized(lock)
		{
			// A shut-down item (valid false) never gets a new caster. If the factory returns null,
			// the field stays null and the next call tries again.
			if (mediaCaster == null && valid && mediaCasterDef != null)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, getAppInstance(), mediaCasterId, streamExt);
				created = mediaCaster != null;
			}
			caster = mediaCaster;
			// Every start counts as use, which pushes back the keep-alive expiry checked in
			// doWatchdog.
			lastUsed = System.currentTimeMillis();
		}
		if (created && getAppInstance() instanceof ApplicationInstance)
			((ApplicationInstance)getAppInstance()).notifyMediaCasterCreate(caster);
		return caster;
	}

	public void acquire()
	{
		synchronized(lock)
		{
			// The count rises under the lock before the caster starts, so a watchdog run in
			// between already sees the item as held.
			lockCount++;
		}
		startMediaCaster();
	}

	// starts the caster without holding it: it stays until the watchdog finds it unused
	public void acquireAndRelease()
	{
		// No lock is taken here, so the caster stays only while players or keep-alive time keep
		// it.
		startMediaCaster();
	}

	public void release()
	{
		synchronized(lock)
		{
			// Extra releases are ignored, so the count never drops below zero.
			if (lockCount > 0)
				lockCount--;
			lastUsed = System.currentTimeMillis();
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized(lock)
		{
			// A player is stored once however often it registers, but the caster is told on every
			// call.
			if (!players.contains(player))
				players.add(player);
		}
		IMediaCaster caster = startMediaCaster();
		if (caster != null)
		{
			caster.registerPlayer(player);
			if (getAppInstance() instanceof ApplicationInstance)
				((ApplicationInstance)getAppInstance()).notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	/**
	 * The caster is read under the lock but called outside it, so a concurrent shutdown may
	 * already have stopped it.
	 */
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			players.remove(player);
			lastUsed = System.currentTimeMillis();
			caster = mediaCaster;
		}
		if (caster != null)
		{
			caster.unregisterPlayer(player);
			if (getAppInstance() instanceof ApplicationInstance)
				((ApplicationInstance)getAppInstance()).notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	/**
	 * Runs the caster's watchdog; returns true when the item is unused past its keep alive time
	 * and has been shut down (the map then drops it).
	 */
	public boolean doWatchdog()
	{
		IMediaCaster caster = null;
		boolean unused = false;
		synchronized(lock)
		{
			caster = mediaCaster;
			long keepAlive = mediaCasterDef == null ? 0 : mediaCasterDef.getKeepAliveTime();
			// An item is unused with no locks, no players and more than keepAlive ms since last
			// use. With keepAlive 10000 and last use at t=0, it expires at the first run after
			// t=10000. Without a definition keepAlive is 0, so it expires on the first idle run.
			unused = !valid || (lockCount <= 0 && players.size() <= 0 && System.currentTimeMillis() - lastUsed > keepAlive);
		}
		if (unused)
		{
			// Runs outside the lock because it calls into the caster and notifies the application.
			shutdown(false);
			return true;
		}
		if (caster != null)
		{
			try
			{
				caster.doWatchdog();
			}
			catch(Exception e)
			{
				// A failing caster watchdog is only logged; the item stays in the map.
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("doWatchdog: " + mediaCasterId, e);
			}
		}
		return false;
	}

	public void reset()
	{
		IMediaCaster caster = getMediaCaster();
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean force)
	{
		IMediaCaster caster = null;
		synchronized(lock)
		{
			// valid goes false first, so a concurrent startMediaCaster cannot create a replacement
			// caster.
			valid = false;
			caster = mediaCaster;
			mediaCaster = null;
			players.clear();
		}
		if (caster != null)
		{
			caster.shutdown(force);
			if (getAppInstance() instanceof ApplicationInstance)
				((ApplicationInstance)getAppInstance()).notifyMediaCasterDestroy(caster);
		}
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public boolean isValid()
	{
		// Read without the lock, unlike the counters.
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public MediaCasterStreamMap getStreamMap()
	{
		return streamMap;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
}
