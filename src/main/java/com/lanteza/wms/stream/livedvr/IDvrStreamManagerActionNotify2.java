package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * Adds an init callback that also receives the stream name.
 */
public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}
