package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.*;

import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import org.junit.Test;

public class SpliceInformationTableTest
{
	private static MPEG2Section section(int cmdType, byte[] cmd) throws Exception
	{
		return section(cmdType, cmd, false, new byte[0]);
	}

	// tail: the alignment stuffing and E_CRC_32 that come before the CRC
	private static MPEG2Section section(int cmdType, byte[] cmd, boolean encrypted, byte[] tail) throws Exception
	{
		int sectionLength = 1 + 1 + 4 + 1 + 3 + 1 + cmd.length + 2 + tail.length + 4;
		byte[] b = new byte[3 + sectionLength];
		int i = 0;
		b[i++] = (byte)0xFC;
		b[i++] = (byte)(0x30 | (sectionLength >> 8));
		b[i++] = (byte)sectionLength;
		b[i++] = 0;				// protocol_version
		b[i++] = (byte)(encrypted ? 0x80 : 0);	// encrypted_packet, pts_adjustment bit 32
		i += 4;					// pts_adjustment
		b[i++] = (byte)0xFF;	// cw_index
		b[i++] = (byte)0xFF;	// tier, splice_command_length
		b[i++] = (byte)(0xF0 | (cmd.length >> 8));
		b[i++] = (byte)cmd.length;
		b[i++] = (byte)cmdType;
		System.arraycopy(cmd, 0, b, i, cmd.length);
		System.arraycopy(tail, 0, b, i + cmd.length + 2, tail.length);
		// descriptor_loop_length 0 and CRC left as zeros
		MPEG2Section section = new MPEG2Section();
		assertEquals(b.length, section.write(b));
		return section;
	}

	@Test
	public void spliceInsertOutOfNetworkWithDuration() throws Exception
	{
		byte[] cmd = {
			0x48, 0, 0, (byte)0x8F,									// splice_event_id
			0x7F,													// not cancelled
			(byte)0xEF,												// out of network, program splice, duration, not immediate
			(byte)0xFF, 0, 0, 0, 5,									// splice_time: pts 0x100000005
			(byte)0xFE, 0, 0x52, (byte)0xCC, (byte)0xF5,			// break_duration: auto return, 0x52CCF5
			0, 1, 2, 3};											// unique_program_id, avail_num, avails_expected
		SpliceInformationTable sit = new SpliceInformationTable(section(SpliceCommand.SPLICE_COMMAND_INSERT, cmd));
		assertEquals(0, sit.protocolVersion);
		assertFalse(sit.encryptedPacket);
		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x4800008FL, event.spliceEventId);
		assertTrue(event.outOfNetwork);
		assertFalse(event.spliceImmediate);
		assertEquals(0x100000005L, event.spliceTime.ptsTime);
		assertTrue(event.autoReturn);
		assertEquals(0x52CCF5L, event.breakDuration);
		assertEquals(1, event.uniqueProgramId);
		assertEquals(2, event.availNum);
		assertEquals(3, event.availsExpected);
	}

	@Test
	public void timeSignalAndCancelledInsert() throws Exception
	{
		SpliceInformationTable sit = new SpliceInformationTable(section(SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL, new byte[]{(byte)0xFE, 0, 0, 0x10, 0}));
		assertEquals(0x1000L, ((SpliceTimeSignalCommand)sit.command).time.ptsTime);

		// a cancelled event carries nothing after its id
		sit = new SpliceInformationTable(section(SpliceCommand.SPLICE_COMMAND_INSERT, new byte[]{0, 0, 0, 9, (byte)0xFF}));
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(9, event.spliceEventId);
		assertTrue(event.cancel);
		assertNull(event.spliceTime);
	}

	@Test
	public void encryptedCRCAfterAlignmentStuffing() throws Exception
	{
		byte[] tail = {(byte)0xFF, (byte)0xFF, 0x12, 0x34, 0x56, 0x78};	// two stuffing bytes, E_CRC_32
		SpliceInformationTable sit = new SpliceInformationTable(section(SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL, new byte[]{(byte)0xFE, 0, 0, 0x10, 0}, true, tail));
		assertTrue(sit.encryptedPacket);
		assertEquals(0x12345678, sit.encryptedCRC);
	}
}
