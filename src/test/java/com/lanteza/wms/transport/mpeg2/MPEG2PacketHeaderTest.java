package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class MPEG2PacketHeaderTest
{
	// one transport packet on PID 0x100 with the given header flags byte and payload, filled up with 0xFF
	private static MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet(int control, int... payload)
	{
		byte[] block = new byte[188];
		Arrays.fill(block, (byte)0xFF);
		block[0] = 0x47;
		block[1] = 0x41;
		block[2] = 0x00;
		block[3] = (byte)control;
		for (int i = 0; i < payload.length; i++)
			block[4 + i] = (byte)payload[i];
		return new MPEG2MPTS().new MPEG2MPTSBuffer(block, 0, block.length).readPacket();
	}

	// adaptation field with a splice point and a seamless splice carrying splice type 2 and DTS_next_AU 0x123456789
	@Test
	public void readsSeamlessSpliceDTS()
	{
		AdaptationField field = packet(0x20, 9, 0x05, 0x03, 6, 0x20, 0x29, 0x8D, 0x15, 0xCF, 0x13).adaptationFieldRead();
		assertEquals(2, field.spliceType);
		assertEquals(0x123456789L, field.dtsNextAU);
	}

	// video PES header whose extension holds a P-STD buffer (scale 1024, size 0x102) and a 2 byte second extension
	@Test
	public void readsPSTDBufferAndSecondExtension()
	{
		int[] pes = {0x00, 0x00, 0x01, 0xE0, 0x00, 0x00, 0x80, 0x01, 6, 0x11, 0x61, 0x02, 0x82, 0xAA, 0xBB};
		MPEG2PESPacketProcessor processor = new MPEG2PESPacketProcessor()
		{
			public void handlePESData(int sampleLength, MPEG2PESPacket.PESHeader pesHdr)
			{
			}
		};
		processor.currentPacket = packet(0x10, pes);
		MPEG2PESPacket.PESHeader header = processor.processPESHeader();
		assertEquals(0x102 * 1024, header.PSTDBufferSize);
		assertEquals(0xBB, header.PESExt2Data[1] & 0xFF);

		byte[] bytes = new byte[pes.length];
		for (int i = 0; i < pes.length; i++)
			bytes[i] = (byte)pes[i];
		header = new MPEG2PESPacket().new PESHeader(ByteBuffer.wrap(bytes));
		assertEquals(0x102 * 1024, header.PSTDBufferSize);
		assertEquals(0xBB, header.PESExt2Data[1] & 0xFF);
	}

	// adaptation field with two bytes of private data and no splice point
	@Test
	public void readsPrivateDataWithoutSplicePoint()
	{
		AdaptationField field = packet(0x20, 4, 0x02, 2, 0xAB, 0xCD).adaptationFieldRead();
		assertEquals(2, field.privateDataLength);
		assertEquals(0xCD, field.privateData[1] & 0xFF);
	}

	// adaptation field extension carrying the piecewise rate 0x3F1234
	@Test
	public void readsPiecewiseRate()
	{
		AdaptationField field = packet(0x20, 6, 0x01, 4, 0x40, 0xFF, 0x12, 0x34).adaptationFieldRead();
		assertEquals(0x3F1234, field.piecewiseRate);
	}

	// the packet after a splice point counts down to -1
	@Test
	public void readsNegativeSpliceCountdown()
	{
		assertEquals(-1, packet(0x20, 2, 0x04, 0xFF).adaptationFieldRead().splicCountdown);
	}
}
