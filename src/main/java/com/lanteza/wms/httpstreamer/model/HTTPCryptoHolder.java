package com.lanteza.wms.httpstreamer.model;

// A media sample waiting for encryption: where it sits in the file and its bytes
public class HTTPCryptoHolder
{
	public long fileLoc = 0;
	public int size = 0;
	public byte[] data = null;
	public int offset = 0;
	public int len = 0;

	/**
	 * Stores the array reference as given. The sample is len bytes from offset; fileLoc and size
	 * describe it in the file.
	 */
	public HTTPCryptoHolder(long fileLoc, int size, byte[] data, int offset, int len)
	{
		this.fileLoc = fileLoc;
		this.size = size;
		this.data = data;
		this.offset = offset;
		this.len = len;
	}
}
