package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/*
 * Data queued for a client's worker.
 */
public class RequestData
{
	private ByteBuffer byteBuffer;
	private int delay;
	private int minBytes;
	private List sharedObjects;

	/**
	 * The buffer and list are stored as given, without copying, so later changes by the caller
	 * show through.
	 */
	public RequestData(ByteBuffer byteBuffer, int delay, int minBytes, List sharedObjects)
	{
		this.byteBuffer = byteBuffer;
		this.delay = delay;
		this.minBytes = minBytes;
		this.sharedObjects = sharedObjects;
	}

	public ByteBuffer getByteBuffer()
	{
		return byteBuffer;
	}

	public int getDelay()
	{
		return delay;
	}

	public int getMinBytes()
	{
		return minBytes;
	}

	public List getSharedObjects()
	{
		return sharedObjects;
	}
}
