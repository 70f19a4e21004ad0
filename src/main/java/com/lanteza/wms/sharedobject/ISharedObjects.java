package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.util.List;

/*
 * The shared objects of an application instance (persistent or not).
 */
public interface ISharedObjects
{
	public int size();

	public ISharedObject get(String name);

	public ISharedObject getOrCreate(String name);

	public List<String> getObjectNames();

	public void put(String name, ISharedObject so);

	public void remove(String name);

	public boolean exists(String name);

	public boolean isPersistent();

	public void removeClient(IClient client);

	/**
	 * SharedObject.flush writes persistent objects only and returns at once for the others.
	 */
	public void flush();

	public void addSharedObjectListener(ISharedObjectNotify notify);

	public void removeSharedObjectListener(ISharedObjectNotify notify);

	public String getStorageDir();

	public void setStorageDir(String path);

	public void load();
}
