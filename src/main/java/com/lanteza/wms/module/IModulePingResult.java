package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

/**
 * Receives the outcome of a ping for a client; gotResult reports whether an answer arrived.
 */
public interface IModulePingResult
{
	public void onResult(IClient client, long resultId, int resultType, boolean gotResult);
}
