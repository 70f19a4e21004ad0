package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

// handles the transport packets of one PID
public interface IMPEG2PacketProcessor
{
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;

	/**
	 * true: adaptation fields are read and reported. false: they are skipped.
	 */
	public void notifyAdaptationHeaders(boolean enable);
}
