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
}
