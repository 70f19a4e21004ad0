package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * Callbacks for a DVR stream manager's create, init and destroy.
 */
public interface IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);

	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);

	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
