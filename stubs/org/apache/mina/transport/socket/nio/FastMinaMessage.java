// Stand-in for a class of a patched MINA build: a response body (list of buffers) carried as the extra of a write.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private List<ByteBuffer> bodyList;
	private int size;

	public FastMinaMessage(List<ByteBuffer> bodyList, int size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public List<ByteBuffer> getBodyList()
	{
		return bodyList;
	}

	public int getSize()
	{
		return size;
	}
}
