package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

public class BufferUtilsFlvTest
{
	@Test
	public void flvTagHeaderIsReadBigEndian()
	{
		byte[] tag = new byte[11 + 258 + 4];
		tag[0] = 9;										// video
		tag[1] = 0x00; tag[2] = 0x01; tag[3] = 0x02;	// data size 258
		tag[4] = 0x01; tag[5] = 0x02; tag[6] = 0x03;	// timestamp 0x010203
		tag[11] = 0x17;
		AMFPacket packet = FLVUtils.readChunk(new ByteArrayInputStream(tag));
		assertEquals(9, packet.getType());
		assertEquals(258, packet.getSize());
		assertEquals(0x010203, packet.getTimecode());
		assertEquals(0x17, packet.getData()[0]);
	}

	@Test
	public void extendedTimestampIsTheHighByte()
	{
		byte[] tag = new byte[11 + 1 + 4];
		tag[0] = 8;										// audio
		tag[3] = 1;										// data size 1
		tag[4] = 0x01; tag[5] = 0x02; tag[6] = 0x03;	// timestamp 0x010203
		tag[7] = 0x04;									// extended timestamp
		assertEquals(0x04010203L, FLVUtils.readChunk(new ByteArrayInputStream(tag)).getTimecode());
		assertEquals(0x04010203L, FLVUtils.readChunk((DataInput)new DataInputStream(new ByteArrayInputStream(tag))).getTimecode());
	}
}
