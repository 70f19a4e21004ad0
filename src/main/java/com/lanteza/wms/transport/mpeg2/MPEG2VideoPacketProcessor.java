package com.lanteza.wms.transport.mpeg2;

// hands the PES payload of a video PID to the stream listener
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int sampleLength, MPEG2PESPacket.PESHeader pesHdr)
	{
		// The packet passed is the one the processor is on when the PES data is handed over.
		listener.videoAvailable(this.currentPacket, sampleLength, pesHdr);
	}
}
