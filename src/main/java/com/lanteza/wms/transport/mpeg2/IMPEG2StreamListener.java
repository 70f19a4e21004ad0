package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

// receives the tables and elementary stream data of a transport stream
public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);

	public void pmtAvailable(ProgramMapTable pmt);

	public void sitAvailable(SpliceInformationTable sit);

	public void adaptationFieldAvailable(AdaptationField adaptationField);

	/**
	 * payloadLen is the PES data length passed on. The packet is the one the processor is
	 * currently on.
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader header);

	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader header);

	/**
	 * The other log methods take the text already built.
	 */
	public boolean logThrottleDoLog();

	public void logFatal(String logMsg);

	public void logError(String logMsg);

	public void logError(String logMsg, Exception e);

	public void logWarn(String logMsg);

	public void logInfo(String logMsg);

	public void logDebug(String logMsg);
}
