package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;

/*
 * One received RTMP message (command, data or control), assembled from its chunks.
 */
public class RequestFunction
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private int headerSize = 0;
	private int wmsNumber = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	// chunk stream id the message came on
	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void addData(byte[] buf, int offset, int len)
	{
		data.write(buf, offset, len);
		// Appending data drops the cached parse, so getMessage re-reads all bytes collected so
		// far.
		message = null;
	}

	public byte[] getData()
	{
		// This returns a new copy on each call. Use getDataLength when only the size is needed.
		return data.toByteArray();
	}

	public int getDataLength()
	{
		return data.size();
	}

	// not all bytes of the message are here yet
	public boolean isPartial()
	{
		// With size 0 a message is never partial.
		return data.size() < size;
	}

	// the message body as AMF values; AMF3 commands and data (17, 15) start with a format byte
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			byte[] bytes = getData();
			// The format byte is skipped only when it is 0. Example: a type 17 body 00 02 ... is
			// parsed from index 1.
			int offset = (type == 17 || type == 15) && bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
			message = new AMFDataList(bytes, offset, bytes.length - offset);
		}
		return message;
	}
}
