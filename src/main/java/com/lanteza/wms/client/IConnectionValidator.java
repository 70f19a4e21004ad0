package com.lanteza.wms.client;

public interface IConnectionValidator
{
	/**
	 * Returns whether the holder's connection is allowed by this counter.
	 */
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] xorKey);
}
