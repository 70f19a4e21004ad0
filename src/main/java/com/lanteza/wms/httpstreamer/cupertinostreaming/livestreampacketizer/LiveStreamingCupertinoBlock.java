package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// One block of MPEG-TS bytes in an HLS chunk (a window onto a buffer)
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	/**
	 * Covers len bytes of buffer starting at offset. The chunker passes whole arrays with offset
	 * 0.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
