package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.media.ts.TransportStreamUtils;

public class MPEG2TableAssemblyTest
{
	private static class Listener implements IMPEG2StreamListener
	{
		ProgramAssociationTable pat = null;
		ProgramMapTable pmt = null;

		public void patAvailable(ProgramAssociationTable pat)
		{
			this.pat = pat;
		}

		public void pmtAvailable(ProgramMapTable pmt)
		{
			this.pmt = pmt;
		}

		public void sitAvailable(SpliceInformationTable sit)
		{
		}

		public void adaptationFieldAvailable(AdaptationField adaptationField)
		{
		}

		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader header)
		{
		}

		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader header)
		{
		}

		public boolean logThrottleDoLog()
		{
			return false;
		}

		public void logFatal(String logMsg)
		{
		}

		public void logError(String logMsg)
		{
		}

		public void logError(String logMsg, Exception e)
		{
		}

		public void logWarn(String logMsg)
		{
		}

		public void logInfo(String logMsg)
		{
		}

		public void logDebug(String logMsg)
		{
		}
	}

	// PAT and PMT packets as the transport stream packetizer writes them, read back by the incoming stream parser
	@Test
	public void assemblesProgramTablesFromTransportPackets() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamPAT();

		byte[] block = new byte[2 * 188];
		TransportStreamUtils.fillPAT(block, 0, 0);
		TransportStreamUtils.fillPMT(block, 188, 0, false, 256, 257, TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10, 2));

		mpts.processNewBuffer(block, 0, 188);
		assertNotNull(listener.pat);
		ProgramAssociationTable.ProgramEntry program = listener.pat.programs.get(1);
		assertEquals(TransportStreamUtils.PMT_PID, program.pmtPID);

		// the PMT is only looked at once its PID is monitored
		mpts.processNewBuffer(block, 188, 188);
		assertNull(listener.pmt);
		mpts.startStreamPMT(program);
		mpts.processNewBuffer(block, 188, 188);
		assertNotNull(listener.pmt);
		assertEquals(256, listener.pmt.PCR_PID);
		assertEquals(0x1b, listener.pmt.streams.get(256).streamType);
		assertEquals(0x0f, listener.pmt.streams.get(257).streamType);
	}

	// switching the assembler to another program whose PMT has the same version delivers that program's PMT
	@Test
	public void deliversPMTOfProgramSwitchedTo() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		byte[] block = new byte[3 * 188];
		// the same PMT moved to program 2 on PID 0x1001
		TransportStreamUtils.fillPMT(block, 376, 0, false, 256, 257, TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10, 2));
		block[377] = 0x50;
		block[378] = 0x01;
		block[385] = 0x02;
		int end = 381 + 3 + (block[383] & 0xFF) - 4;
		int crc = TransportStreamUtils.crc32(block, 381, end - 381);
		for (int i = 0; i < 4; i++)
			block[end + i] = (byte)(crc >> (24 - 8 * i));

		MPEG2PMTAssembler assembler = monitorFirstProgram(listener, mpts, block);
		assertEquals(1, listener.pmt.programNo);

		assembler.monitorStart(listener.pat.new ProgramEntry(new byte[] {0x00, 0x02, (byte)0xF0, 0x01}), listener, mpts);
		mpts.processNewBuffer(block, 376, 188);
		assertEquals(2, listener.pmt.programNo);
	}

	// monitoring a program again after stopping it delivers its PMT again
	@Test
	public void deliversPMTAfterRestart() throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		byte[] block = new byte[2 * 188];
		MPEG2PMTAssembler assembler = monitorFirstProgram(listener, mpts, block);

		assembler.monitorStop();
		listener.pmt = null;
		assembler.monitorStart(listener.pat.programs.get(1), listener, mpts);
		mpts.processNewBuffer(block, 188, 188);
		assertNotNull(listener.pmt);
	}

	// the parser reads the PAT and PMT of program 1 from the block's first two packets, with an assembler monitoring that PMT
	private static MPEG2PMTAssembler monitorFirstProgram(Listener listener, MPEG2MPTS mpts, byte[] block) throws Exception
	{
		mpts.listen(listener);
		mpts.startStreamPAT();
		TransportStreamUtils.fillPAT(block, 0, 0);
		TransportStreamUtils.fillPMT(block, 188, 0, false, 256, 257, TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10, 2));
		mpts.processNewBuffer(block, 0, 188);
		MPEG2PMTAssembler assembler = new MPEG2PMTAssembler();
		assembler.monitorStart(listener.pat.programs.get(1), listener, mpts);
		mpts.processNewBuffer(block, 188, 188);
		return assembler;
	}
}
