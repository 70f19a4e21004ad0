package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// One block of bytes in an HDS chunk (a window onto a buffer)
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	/**
	 * The block covers len bytes of buffer starting at offset.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
