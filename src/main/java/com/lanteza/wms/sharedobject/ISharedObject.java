package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

/*
 * A shared object: named slots kept in sync with its connected clients.
 */
public interface ISharedObject
{
	public String getName();

	public boolean isPersistent();

	public int getVersion();

	public AMFData getProperty(String name);

	public void setProperty(String name, AMFData value);

	public List<String> getPropertyNames();

	/**
	 * SharedObject ignores client here and queues a remove event for every attached client, the
	 * caller included.
	 */
	public void deleteSlot(IClient client, String name);

	public void addClient(IClient client);

	public void removeClient(IClient client);

	/**
	 * In SharedObject this is removeClient: detach, flush when the last client leaves, then
	 * notify.
	 */
	public void disconnect(IClient client);

	public List<SharedObjectClient> getClients();

	public void flush();

	public void writeSetValueError(IClient client, String sharedObjectName, boolean persistent, String slotName, String code);

	public void writeDeleteError(IClient client, String sharedObjectName, boolean persistent, String slotName, String code);
}
