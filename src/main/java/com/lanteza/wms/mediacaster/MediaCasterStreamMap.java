/*
 * Keeps the live media caster items of one application instance, keyed by an id string built from
 * a source stream name and its packetizer and repeater names, plus a table that maps each player's
 * source key to the id it currently plays. Callers acquire or release items through this map.
 * getOrCreateItem makes an item on first use and replaces any item flagged invalid. Player
 * registration moves a player between items when its parent stream's id changes. doWatchdog and
 * release drop items from the map. Every read and write goes through the application instance's
 * clients lock, and item shutdown and watchdog work run after that lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * MediaCasterStreamMap
 * -This is the map of MediaCasterStreamItems for the current IApplicationInstance
 * -These MediaCasterStreamItem objects are created from MediaCasterItems
 */

public class MediaCasterStreamMap
{
	/**
	 * Owning application instance; its clients lock and its virtual host's stream type and media
	 * caster lists are used by this map.
	 */
	private IApplicationInstance			applicationInstance				= null;
	/**
	 * Items keyed by their media caster id string; an entry may be replaced by a new item under
	 * the same key once the old one is invalid.
	 */
	private Map<String, MediaCasterStreamItem>		mediaCasterStreams					= new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Player source key (see getStreamSrcKey) to the media caster id that player is registered
	 * with; only keys above zero are ever stored.
	 */
	private Map<Long, String>				srcToMediaCasterNames			= new HashMap<Long, String>();
	private WMSReadWriteLock				lock										= null;
	private MediaCasterStreamManager		streamManager						= new MediaCasterStreamManager(this);

	/**
	 * Counter for item unique ids, raised only under the write lock, so the first item created
	 * gets 1, the next 2, and so on.
	 */
	private long								lastItemId							= 0;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		// The lock is shared with client handling rather than owned here, so holding it also
		// blocks work that takes the clients lock.
		lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasterStreams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(830/148, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	/*
	 * This method returns the MediaCasterStream objects in the MediaCasterStreamMap
	 * 
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		// Stays null when the map is empty, so callers get null rather than an empty list.
		List<MediaCasterStreamItem> list = null;
		lock.readLock().lock();
		try
		{
			if (mediaCasterStreams.size() > 0)
			{
				list = new ArrayList<MediaCasterStreamItem>();
				list.addAll(mediaCasterStreams.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 1523/223), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}

	/*
	 * This method sends commands to all MediaCasters to handle their watchdog items
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> list = null;
		lock.readLock().lock();
		try
		{
			// Copy the values under the read lock so each item's watchdog can run without holding
			// the shared lock.
			list = new ArrayList<MediaCasterStreamItem>(mediaCasterStreams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 88-83), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> deletedList = new ArrayList<MediaCasterStreamItem>();
		if (list != null)
		{
			// The optional validator is told when a validation pass starts and stops, bracketing
			// all per-item watchdog calls of this pass.
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);

			for (MediaCasterStreamItem mediaCasterStreamItem : list)
			{
				// An item whose watchdog returns true is collected for removal after the loop.
				if (mediaCasterStreamItem.doWatchdog())
					deletedList.add(mediaCasterStreamItem);
			}

			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}

		if (deletedList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : deletedList)
				{
					String mediaCasterId = item.getMediaCasterId();

					MediaCasterStreamItem curItem = mediaCasterStreams.get(mediaCasterId);
					// Remove only when the entry is still the same item by unique id; while the
					// lock was free, getOrCreateItem may have put a new item under the same id,
					// and that one must stay.
					if (curItem != null && curItem.getUniqueId() == item.getUniqueId())
					{
						mediaCasterStreams.remove(mediaCasterId);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(-24-63, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/*
	 * Clear all of the MediaCasters and all of their objects
	 */
	public void shutdown(boolean force)
	{
		List<MediaCasterStreamItem> items = null;
		// Snapshot and clear both maps in one write-locked step, so later lookups see an empty map
		// while the old items are shut down.
		lock.writeLock().lock();
		try
		{
			items = new ArrayList<MediaCasterStreamItem>();
			items.addAll(mediaCasterStreams.values());
			mediaCasterStreams.clear();
			srcToMediaCasterNames.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 43-15), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (items != null)
		{
			// Each item shuts down outside the lock and in its own try block, so one failing item
			// does not stop the rest.
			for (MediaCasterStreamItem item : items)
			{
				try
				{
					item.shutdown(force);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(41- -10, ""), e);
				}
			}
		}
	}

	/*
	 * This method builds the MediaCaster id string from the player's parent stream
	 */
	final private String getPlayerIdString(IMediaStreamPlay stream, MediaCasterItem mediaCasterDef)
	{
		// The id comes from the player's parent stream name, packetizer and repeater, so players
		// of the same source and settings share one item.
		IMediaStream baseStream = stream.getParent();
		return MediaCasterItem.getIdString(baseStream.getName(), baseStream.getLiveStreamPacketizer(), baseStream.getLiveStreamRepeater());
	}

	final private String buildIdString(String srcName, String streamingId, String streamingName, MediaCasterItem mediaCasterDef)
	{
		String idString = MediaCasterItem.getIdString(srcName, streamingId, streamingName);
		return idString;
	}

	public List<String> getMediaCasterNames()
	{
		List<String> mediaCasterIds = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			mediaCasterIds.addAll(mediaCasterStreams.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(636/119, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterIds;
	}

	/**
	 * Looks up or creates an item under the write lock, so two callers asking for the same id at
	 * once get the same item. If creation throws, the error is logged and null may be returned.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String idString, String streamExt, MediaCasterItem mediaCasterDef, String streamingId, String streamingName)
	{
		MediaCasterStreamItem item = null;
		lock.writeLock().lock();
		try
		{
			item = mediaCasterStreams.get(idString);
			// An invalid entry is treated as absent, so a fresh item with a new unique id takes
			// its key.
			if (item != null && !item.isValid())
				item = null;

			if (item == null)
			{
				lastItemId++;
				item = new MediaCasterStreamItem(lastItemId);
				// The item is initialised before it is put in the map, so other threads never see
				// an uninitialised item.
				item.init(idString, streamExt, mediaCasterDef, this, streamingId, streamingName);
				mediaCasterStreams.put(idString, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 444/129), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return item;
	}

	public MediaCasterStreamItem getMediaCaster(String srcName)
	{
		return getMediaCaster(srcName, null, null);
	}

	public MediaCasterStreamItem getMediaCaster(String srcName, String streamingId, String streamingName)
	{
		// Builds the id from the name as given, without the extension handling done in acquire,
		// and only looks it up: nothing is created or checked out, and an invalid entry is still
		// returned.
		String idString = MediaCasterItem.getIdString(srcName, streamingId, streamingName);

		MediaCasterStreamItem mediaCasterItem = null;
		lock.readLock().lock();
		try
		{
			mediaCasterItem = mediaCasterStreams.get(idString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(813/147, "") + idString + Base64.concat(-57-58, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterItem;
	}

	/*
	 * This method is called to get a MediaCaster and check it out
	 */
	public MediaCasterStreamItem acquire(String srcName, String streamingId, String streamingName)
	{
		// The String cast selects the overload that resolves a definition by name; with a null
		// name, that overload uses the application's stream type.
		return acquire(srcName, streamingId, streamingName, (String)null);
	}

	public MediaCasterStreamItem acquire(String srcName)
	{
		return acquire(srcName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String srcName, MediaCasterItem mediaCasterDef)
	{
		// No packetizer or repeater names are given, so the id depends on the source name alone.
		return acquire(srcName, null, null, mediaCasterDef);
	}

	public MediaCasterStreamItem acquire(String srcName, String streamingId, String streamingName, MediaCasterItem mediaCasterDef)
	{
		String srcName2 = srcName;
		// The returned array holds the base name and the extension; the extension is stored on a
		// newly created item, and the base name goes into the id.
		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(srcName2, MediaStream.BASE_STREAM_EXT);
		srcName2 = streamNameSplit[0];
		String ext = streamNameSplit[1];

		boolean isWild = srcName2.indexOf(JSON.insert("", 37*9)) >= 0;
		int idx = srcName2.indexOf("");
		if (!isWild && idx >= 0)
		{
			@SuppressWarnings("unused")
			String idExt = srcName2.substring(idx + 1);
			srcName2 = srcName2.substring(0, idx);
		}

		String idString = buildIdString(srcName2, streamingId, streamingName, mediaCasterDef);
		// The item is checked out only after getOrCreateItem has released the write lock.
		MediaCasterStreamItem mediaCaster = getOrCreateItem(idString, ext, mediaCasterDef, streamingId, streamingName);
		if (mediaCaster != null)
			mediaCaster.acquire();

		return mediaCaster;
	}

	/*
	 * This method gets or creates a MediaCasterStreamItem and calls acquireAndRelease on it
	 */
	public MediaCasterStreamItem acquireAndRelease(String srcName, String streamingId, String streamingName, MediaCasterItem mediaCasterDef)
	{
		String srcName2 = srcName;
		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(srcName2, MediaStream.BASE_STREAM_EXT);
		srcName2 = streamNameSplit[0];
		String ext = streamNameSplit[1];

		boolean isWild = srcName2.indexOf(Base64.concat(114-55, "")) >= 0;
		int idx = srcName2.indexOf("");
		if (!isWild && idx >= 0)
		{
			@SuppressWarnings("unused")
			String idExt = srcName2.substring(idx + 1);
			srcName2 = srcName2.substring(0, idx);
		}

		String idString = buildIdString(srcName2, streamingId, streamingName, mediaCasterDef);
		MediaCasterStreamItem mediaCaster = getOrCreateItem(idString, ext, mediaCasterDef, streamingId, streamingName);
		if (mediaCaster != null)
			mediaCaster.acquireAndRelease();

		return mediaCaster;
	}

	/*
	 * This method is called when the mediaCasterName is specified for the live stream
	 */
	public MediaCasterStreamItem acquire(String srcName, String mediaCasterName)
	{
		return acquire(srcName, null, null, mediaCasterName);
	}

	public MediaCasterStreamItem acquire(String srcName, String streamingId, String streamingName, String mediaCasterName)
	{
		MediaCasterStreamItem mediaCaster = null;

		String srcName2 = srcName;
		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(srcName2, MediaStream.BASE_STREAM_EXT);
		srcName2 = streamNameSplit[0];
		String ext = streamNameSplit[1];

		boolean isWild = srcName2.indexOf(Base64.concat(37- -45, "")) >= 0;
		int idx = srcName2.indexOf("");
		if (!isWild && idx >= 0)
		{
			@SuppressWarnings("unused")
			String idExt = srcName2.substring(idx + 1);
			srcName2 = srcName2.substring(0, idx);
		}

		IVHost vhost = applicationInstance.getVHost();
		// A null name falls back to the application's configured stream type.
		if (mediaCasterName == null)
			mediaCasterName = applicationInstance.getStreamType();

		// The chain is stream type, then a property on it naming the media caster id, then the
		// virtual host's media caster definition; if any step is missing, the error is logged and
		// null is returned.
		StreamItem streamTypeItem = vhost.getStreamTypes().getStreamDef(mediaCasterName);
		if (streamTypeItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", -61-38) + mediaCasterName);
		}
		else
		{
			String mediaCasterId = null;
			WMSProperties props = streamTypeItem.getProperties();
			if (props != null)
				mediaCasterId = props.getPropertyStr(JSON.insert("", -42-29), mediaCasterId);

			if (mediaCasterId == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(42 - -3, "") + mediaCasterName);
			}
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(22 - -8, "") + mediaCasterId);
				}
				else
				{
					String idString = buildIdString(srcName2, streamingId, streamingName, mediaCasterDef);
					mediaCaster = getOrCreateItem(idString, ext, mediaCasterDef, streamingId, streamingName);
					if (mediaCaster != null)
						mediaCaster.acquire();
				}
			}
		}

		return mediaCaster;
	}

	/*
	 * This method is used to release a currently checked out MediaCaster
	 */
	public void release(MediaCasterStreamItem mediaCaster)
	{
		// Only the item's own release is called; the map is not touched and the item stays listed
		// even when nothing holds it.
		mediaCaster.release();
	}

	/*
	 * This method releases a MediaCaster and optionally removes and shuts it down when its lock count reaches zero
	 */
	public void release(MediaCasterStreamItem mediaCaster, boolean deleteIfNoLockCount)
	{
		boolean toShutdown = false;
		lock.writeLock().lock();
		try
		{
			// Release and the zero-count check run under one write lock, so no acquire through
			// this map can come between them.
			mediaCaster.release();

			if (deleteIfNoLockCount && mediaCaster.getLockCount() == 0)
			{
				// The item is marked invalid before removal, so getOrCreateItem would replace it
				// instead of reusing it.
				mediaCaster.setValid(false);
				mediaCasterStreams.remove(mediaCaster.getMediaCasterId());
				toShutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(9*7, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Shutdown runs after the lock is released, like every other item shutdown in this class.
		if (toShutdown)
			mediaCaster.shutdown(false);
	}

	public void remove(MediaCasterStreamItem mediaCaster)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterStreams.remove(mediaCaster.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 35-32), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/*
	 * This method returns the MediaCaster idString
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Keys of zero or below, such as the -1 from getStreamSrcKey for a player without a parent
		// stream, are never looked up and give null.
		if (streamSrc <= 0)
			return null;

		String mediaCasterId = null;
		lock.readLock().lock();
		try
		{
			mediaCasterId = srcToMediaCasterNames.get(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(111+46, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterId;
	}

	/*
	 * This method registers that a IMediaStreamPlay is playing this MediaCaster
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		// Non-positive keys are not stored, so players without a resolvable parent stream are
		// never tracked.
		if (streamSrc <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			srcToMediaCasterNames.put(new Long(streamSrc), mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.concat(895/177, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			srcToMediaCasterNames.remove(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.insert("", 23*43), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/*
	 * This method returns an identifying token for the stream
	 * - made from the parent stream's src plus the client id shifted into the upper 32 bits
	 */
	final private long getStreamSrcKey(IMediaStreamPlay stream)
	{
		// Stays -1 when there is no stream or parent, and callers then skip the source-key table.
		long uniqueIdProxy = -1;
		if (stream != null)
		{
			IMediaStream baseStream = stream.getParent();
			if (baseStream != null)
			{
				uniqueIdProxy = baseStream.getSrc();

				IClient client = baseStream.getClient();
				// The client id goes into the upper 32 bits, added to the source value. For
				// example, src 7 and client id 3 give 3·2³² + 7 = 12884901895, so players of
				// different clients with the same src get different keys.
				if (client != null)
					uniqueIdProxy += ((long) client.getClientId()) << 32;
			}
		}
		return uniqueIdProxy;
	}

	/*
	 * This method checks if two MediaCaster ids are the same
	 */
	final private boolean isSameMediaCaster(String mediaCaster1, String mediaCaster2)
	{
		// A null id never matches, so a player with no recorded media caster always goes through
		// registration.
		if (mediaCaster1 == null)
			return false;
		if (mediaCaster2 == null)
			return false;
		return mediaCaster1.equals(mediaCaster2);
	}

	/*
	 * This method registers players with the MediaCasterStreamItem
	 */
	public void registerPlayer(IMediaStreamPlay stream, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = getStreamSrcKey(stream);
		// The id recorded when this player was last registered, or null if none was.
		String prevMediaCasterId = streamSrcToMediaCaster(streamSrc);
		String currentMediaCasterId = getPlayerIdString(stream, mediaCasterDef);

		IMediaStream baseStream = stream.getParent();
		String streamExt = baseStream.getExt();
		String streamingId = baseStream.getLiveStreamPacketizer();
		String streamingName = baseStream.getLiveStreamRepeater();

		// Nothing happens when the player is already registered under the same id, so repeated
		// calls do not register it twice.
		if (!isSameMediaCaster(prevMediaCasterId, currentMediaCasterId))
		{
			MediaCasterStreamItem mediaCaster = null;
			if (prevMediaCasterId != null)
			{
				// The previous item is looked up with getOrCreateItem, so if it is no longer in
				// the map a new item is created for the old id just to unregister from.
				mediaCaster = getOrCreateItem(prevMediaCasterId, streamExt, mediaCasterDef, streamingId, streamingName);
				if (mediaCaster != null)
					mediaCaster.unregisterPlayer(stream);
			}

			mediaCaster = getOrCreateItem(currentMediaCasterId, streamExt, mediaCasterDef, streamingId, streamingName);
			if (mediaCaster != null)
				mediaCaster.registerPlayer(stream);

			// The new id is recorded only after the player is registered with its new item.
			addStreamSrcToMediaCaster(streamSrc, currentMediaCasterId);
		}
	}

	/*
	 * This method unregisters players with the MediaCasterStreamItem
	 */
	public void unregisterPlayer(IMediaStreamPlay stream, MediaCasterItem mediaCasterDef)
	{
		long streamSrc = getStreamSrcKey(stream);
		String currentMediaCasterId = getPlayerIdString(stream, mediaCasterDef);

		IMediaStream baseStream = stream.getParent();
		String streamExt = baseStream.getExt();
		String streamingId = baseStream.getLiveStreamPacketizer();
		String streamingName = baseStream.getLiveStreamRepeater();

		// getOrCreateItem is used, so if no item exists for the player's current id, one is
		// created here even though the player is being removed.
		MediaCasterStreamItem mediaCaster = getOrCreateItem(currentMediaCasterId, streamExt, mediaCasterDef, streamingId, streamingName);

		if (mediaCaster != null)
			mediaCaster.unregisterPlayer(stream);

		// The source-key entry is cleared whether or not an item was found, so a later
		// registerPlayer for this player starts fresh.
		clearStreamSrcToMediaCaster(streamSrc);
	}

}
