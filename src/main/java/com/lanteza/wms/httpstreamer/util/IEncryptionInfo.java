package com.lanteza.wms.httpstreamer.util;

/**
 * Gives the encryption key and IV as raw byte arrays.
 */
public interface IEncryptionInfo
{
	public byte[] getEncIVBytes();
	public byte[] getEncKeyBytes();
}
