package com.lanteza.wms.dvr;

/**
 * init hands the delegate the store it serves.
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
}
