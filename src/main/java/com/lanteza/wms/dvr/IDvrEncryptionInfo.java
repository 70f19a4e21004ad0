package com.lanteza.wms.dvr;

/**
 * Key information stored with a DVR chunk.
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();

	/**
	 * Writes the serialized form into the buffer at offset; returns the offset after it.
	 */
	public default int serialize(byte[] serializeBuffer, int offset)
	{
		// The buffer needs data.length bytes free after offset; otherwise System.arraycopy throws
		// IndexOutOfBoundsException.
		byte[] data = serialize();
		System.arraycopy(data, 0, serializeBuffer, offset, data.length);
		return offset + data.length;
	}
}
