package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/*
 * Listener for shared objects of an application instance.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);

	public void onSharedObjectDestroy(ISharedObject sharedObject);

	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);

	/**
	 * SharedObject reports a disconnect only when the client was attached.
	 */
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
