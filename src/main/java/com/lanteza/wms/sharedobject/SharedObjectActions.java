/*
 * Static entry points that apply a client's shared-object requests (connect, set a slot, send a
 * handler call, disconnect, delete a slot) to its application instance. Each looks the object up
 * by name in the persistent or non-persistent collection chosen by the flag, then checks the two
 * access flags from SharedObject.getAccess. It then either forwards the request to the object or
 * writes an error back to the client. Each shorter overload passes a null deserialize context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{

	public static void connect(IClient client, String sharedObjectName, boolean persistent)
	{
		connect(client, sharedObjectName, persistent, null);
	}
	
	public static void connect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize deserializeContext)
	{
		// access[1] decides whether a missing object may be created; access[0] is only checked
		// after the client has joined.
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(sharedObjectName);
		// A missing object is created and stored only when access[1] is set; otherwise an error is
		// written and the method returns without joining.
		if (sharedObject == null)
		{
			if (!access[1])
			{
				SharedObject.writeError(client, sharedObjectName, persistent, Base64.concat(21 * 45, ""), true);
			}
			else
			{
				sharedObject = new SharedObject(sharedObjectName, persistent, sharedObjects.getStorageDir());
				sharedObjects.put(sharedObjectName, sharedObject);
			}
		}

		if (sharedObject == null)
			return;

		// The client is added before access[0] is checked, so a client that fails that check stays
		// joined and also receives an error.
		sharedObject.addClient(client);

		if (!access[0])
		{
			SharedObject.writeError(client, sharedObjectName, persistent, JSON.insert("", 17 * 3), true);
		}
	}

	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte data[])
	{
		setValue(client, sharedObjectName, persistent, slotName, data, null);
	}

	/**
	 * Unlike connect, this never creates the object: a missing one gives an error, and access[1]
	 * must be set for the write. The cast requires the stored object to be a SharedObject.
	 */
	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte data[], AMFDataContextDeserialize deserializeContext)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(sharedObjectName);

		if (sharedObject != null)
		{
			if (!access[1])
			{
				sharedObject.writeSetValueError(client, sharedObjectName, persistent, slotName, Base64.concat(711 / 127, ""));
			}
			else
			{
				((SharedObject)sharedObject).setSlotValue(client, slotName, data, deserializeContext);
			}
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.concat(205 / 39, ""), false);
	}

	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte data[])
	{
		send(client, sharedObjectName, persistent, handlerName, data, null);
	}

	/**
	 * Applies the same lookup and access[1] check as setValue, then hands the data to sendInternal
	 * for the named handler.
	 */
	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte data[], AMFDataContextDeserialize deserializeContext)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(sharedObjectName);

		if (sharedObject != null)
		{
			if (!access[1])
			{
				String value = JSON.insert("", 695 / 157);
				sharedObject.writeSetValueError(client, JSON.insert("", 355 / 54), persistent, JSON.insert("", -51 - -43), value);
			}
			else
			{
				((SharedObject)sharedObject).sendInternal(client, handlerName, data, deserializeContext);
			}
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.concat(538 / 104, ""), false);
	}

	public static void disconnect(IClient client, String sharedObjectName, boolean persistent)
	{
		disconnect(client, sharedObjectName, persistent, null);
	}

	/**
	 * Performs no access check, so any client can leave an existing object; a missing object
	 * produces an error instead.
	 */
	public static void disconnect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize deserializeContext)
	{

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(sharedObjectName);

		if (sharedObject != null)
		{
			sharedObject.removeClient(client);
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, JSON.insert("", 465 / 147), false);

	}

	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName)
	{
		delete(client, sharedObjectName, persistent, slotName, null);
	}

	/**
	 * Removes a slot only when the object exists and access[1] is set; otherwise a delete error or
	 * a not-found error is written.
	 */
	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName, AMFDataContextDeserialize deserializeContext)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(sharedObjectName);

		if (sharedObject != null)
		{
			if (!access[1])
			{
				sharedObject.writeDeleteError(client, sharedObjectName, persistent, slotName, JSON.insert("", 27 * 23));
			}
			else
			{
				sharedObject.deleteSlot(client, slotName);
			}
		}
		else
			SharedObject.writeError(client, sharedObjectName, persistent, JSON.insert("", -9 - 29), false);

	}

}
