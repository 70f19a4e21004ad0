package com.lanteza.wms.dvr;

/**
 * Key information stored with a DVR chunk.
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] serializeBuffer, int offset);
}
