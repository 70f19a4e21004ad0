/*
 * Keeps a name-to-shared-object registry behind a read/write lock so callers can look up, create,
 * add or remove entries; a failure inside any locked step is logged and not thrown. Bulk
 * operations first copy the values under the read lock and then call each object outside it, so
 * object code never runs while the lock is held. Listeners live in a separately synchronized list
 * and are notified from a snapshot after a put or a remove that found an entry. When persistence
 * is on, load walks the storage directory and registers one object per matching file;
 * setStorageDir must come first, because a null directory makes the File constructor throw.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Callback for the directory walk in load: it turns each qualifying file path into an object
	 * name relative to the storage directory and registers a new SharedObject under it unless that
	 * name is already present.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// The base path is normalized through File so that its length can be used to cut that
			// prefix off each file path handed to onFile.
			basePath = (new File(this.owner.getStorageDir())).getPath();
			basePathLength = this.basePath.length();
		}

		public void onFile(File f)
		{
			// Directories and other entries that are not regular files are skipped.
			if (!f.isFile())
				return;

			String filePath = f.getPath();
			String ext = Base64.concat(833/130, "");
			if (!filePath.endsWith(ext))
				return;

			try
			{
				// basePathLength + 1 skips the storage directory and the separator after it, so a
				// file in a subdirectory keeps that subdirectory in its name; for example, with a
				// base of length 8 and a file path of length 21, the 12 characters from index 9 to
				// 20 remain.
				String objName = filePath.substring(basePathLength + 1).replace("", "");
				// Drops the last four characters, so a 12-character remainder becomes an
				// 8-character name.
				objName = objName.substring(0, objName.length() - 4);
				// Names already registered are left alone, so a second call to load does not
				// replace live objects.
				if (!owner.exists(objName))
				{
					try
					{
						ISharedObject so = new SharedObject(objName, owner.persistent, owner.getStorageDir());
						// put also notifies create listeners, so objects restored from disk are
						// announced in the same way as newly added ones.
						owner.put(objName, so);
						((SharedObject) so).setParent(owner);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.insert("", 931/207), e);
					}
				}
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.concat(743/242, ""), e2);
			}
		}
	}

	/**
	 * Plain HashMap keyed by name, so every access to it goes through lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by synchronizing on the list itself, not by lock.
	 */
	private List listeners = new ArrayList();

	private String storageDir = null;
	/**
	 * Guards objects only; getLock also returns it, so code outside this class can take the same
	 * lock.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects()
	{
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return this.lock;
	}

	public int size()
	{		
		int size=0;
		this.lock.readLock().lock();
		try
		{
			size = this.objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 1055/160), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return size;
	}

	public ISharedObject get(String name)
	{
		ISharedObject so = null;
		this.lock.readLock().lock();
		try
		{
			so = (ISharedObject) this.objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 53+68), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return so;
	}

	/**
	 * The lookup and the insert happen under one write lock, so two threads asking for the same
	 * new name get the same object. Unlike put, this does not notify create listeners, and it
	 * returns null if construction throws, because the exception is only logged.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject so = null;
		this.lock.writeLock().lock();
		try
		{
			so = (ISharedObject) this.objects.get(name);
			if(so == null)
			{
				so = new SharedObject(name, this.persistent, this.storageDir);
				this.objects.put(name, so);
				((SharedObject)so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 14-(-32)), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return so;
	}

	public List<String> getObjectNames()
	{
		List<String> objectNames = new ArrayList<String>();
		this.lock.readLock().lock();
		try
		{
			// Keys are copied under the read lock, so later puts and removes do not change the
			// returned list.
			objectNames.addAll(this.objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.concat(-12-43, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return objectNames;
	}


	/**
	 * Replaces any entry with the same name without a destroy notification for the old one.
	 * Setting the parent and notifying listeners happen after the lock is released, so listeners
	 * may call back into this registry.
	 */
	public void put(String name, ISharedObject so)
	{
		this.lock.writeLock().lock();
		try
		{
			this.objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.concat(912/145, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		((SharedObject)so).setParent(this);
		notifySharedObjectCreate(so);
	}

	/**
	 * Removes without notifying listeners and returns the removed object, or null if the name was
	 * absent.
	 */
	public ISharedObject removeInternal(String name)
	{	
		ISharedObject so = null;
		this.lock.writeLock().lock();
		try
		{
			so = (ISharedObject) this.objects.get(name);
			this.objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 40-38), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return so;
	}
	
	public void remove(String name)
	{	
		ISharedObject so = removeInternal(name);
		// Destroy listeners fire only when an entry was actually removed.
		if (so != null)
			notifySharedObjectDestroy(so);
	}

	public boolean exists(String name)
	{
		boolean exist = false;
		this.lock.readLock().lock();
		try
		{
			exist = this.objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.concat(323/77, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return exist;
	}

	public boolean exists(ISharedObject so)
	{
		boolean exist = false;
		this.lock.readLock().lock();
		try
		{
			// containsValue scans every entry, so this check is linear in size.
			exist = this.objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 19*27), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return exist;
	}


	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Values are copied under the read lock, so the loops below can call into each object without
	 * holding the lock and without failing if the map changes meanwhile.
	 */
	private final List<ISharedObject> copyObjects()
	{
		List<ISharedObject> objectsList = new ArrayList<ISharedObject>();
		this.lock.readLock().lock ();
		try
		{
			objectsList.addAll(this.objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.insert("", 11*49), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return objectsList;
	}

	public void removeClient(IClient client)
	{
		List<ISharedObject> objectsList = copyObjects();
		Iterator<ISharedObject> items = objectsList.iterator();
		while(items.hasNext())
			items.next().removeClient(client);
	}


	public void flush()
	{
		List<ISharedObject> objectsList = copyObjects();
		Iterator<ISharedObject> items = objectsList.iterator();
		while(items.hasNext())
			items.next().flush();		
	}


	public void getClientUpdates(IClient client)
	{
		List<ISharedObject> objectsList = copyObjects();
		Iterator<ISharedObject> items = objectsList.iterator();
		// A registered object that is not a SharedObject throws ClassCastException here, and the
		// objects after it are not visited.
		while(items.hasNext())
			((SharedObject)items.next()).getClientUpdates(client);
	}


	public void disconnect(IClient client)
	{
		List<ISharedObject> objectsList = copyObjects();
		Iterator<ISharedObject> items = objectsList.iterator();
		while(items.hasNext())
			items.next().disconnect(client);
	}

	public void addSharedObjectListener(ISharedObjectNotify notify)
	{
		synchronized(this.listeners)
		{
			this.listeners.add(notify);
		}
	}
	
	public void removeSharedObjectListener(ISharedObjectNotify notify)
	{
		synchronized(this.listeners)
		{
			this.listeners.remove(notify);
		}
	}
	
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList notifyList = null;
		synchronized(this.listeners)
		{
			// Listeners are copied under the monitor and called outside it, so a listener can add
			// or remove listeners during its callback.
			notifyList = new ArrayList(this.listeners);
		}
		Iterator iterator = notifyList.iterator();
		while(iterator.hasNext())
		{
			((ISharedObjectNotify)iterator.next()).onSharedObjectCreate(so);
		}
	}
	
	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList notifyList = null;
		synchronized(this.listeners)
		{
			notifyList = new ArrayList(this.listeners);
		}
		Iterator iterator = notifyList.iterator();
		while(iterator.hasNext())
		{
			((ISharedObjectNotify)iterator.next()).onSharedObjectDestroy(so);
		}
	}
	
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList notifyList = null;
		synchronized(this.listeners)
		{
			notifyList = new ArrayList(this.listeners);
		}

		Iterator iterator = notifyList.iterator();
		while(iterator.hasNext())
		{
			((ISharedObjectNotify)iterator.next()).onSharedObjectConnect(so, client);
		}		
	}
	
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList notifyList = null;
		synchronized(this.listeners)
		{
			notifyList = new ArrayList(this.listeners);
		}

		Iterator iterator = notifyList.iterator();
		while(iterator.hasNext())
		{
			((ISharedObjectNotify)iterator.next()).onSharedObjectDisconnect(so, client);
		}
	}


	public String getStorageDir()
	{
		return this.storageDir;
	}

	public void setStorageDir(String path)
	{
		this.storageDir = path;
	}

	public void load()
	{
		// Without persistence nothing is restored from disk.
		if (!this.persistent)
			return;

		FileProcessor fp = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(this.storageDir), fp);
	}
}
