package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import java.nio.charset.StandardCharsets;

// HDS helpers: FLV tags for fragment payloads, bootstrap string sizes
public class SanJoseUtilities
{
	// bytes of a null terminated UTF-8 string in a bootstrap box
	public static int getABSTStringLength(String str)
	{
		// The +1 is the terminating zero, so null counts as an empty string of 1 byte.
		return (str == null ? 0 : str.getBytes(StandardCharsets.UTF_8).length) + 1;
	}

	// the packet as an FLV tag: 11 byte header, data, 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;
		// The size is capped at the data array length so the copy below cannot overrun.
		int size = Math.min(packet.getSize(), packet.getData().length);
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + size + 4];
		block[0] = (byte)holder.getType();
		block[1] = (byte)(size >> 16);
		block[2] = (byte)(size >> 8);
		block[3] = (byte)size;
		// FLV timestamps hold the lower 24 bits first and the upper 8 bits in byte 7: 0x01020304
		// gives 02 03 04 01. Bytes 8 to 10, the stream id, stay zero.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		System.arraycopy(packet.getData(), 0, block, 11, size);
		// The trailing previous tag size counts the 11 byte header plus the data.
		int tagSize = 11 + size;
		int pos = 11 + size;
		block[pos] = (byte)(tagSize >> 24);
		block[pos + 1] = (byte)(tagSize >> 16);
		block[pos + 2] = (byte)(tagSize >> 8);
		block[pos + 3] = (byte)tagSize;
		return block;
	}
}
