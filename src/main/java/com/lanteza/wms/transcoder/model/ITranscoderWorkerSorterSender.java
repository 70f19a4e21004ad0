package com.lanteza.wms.transcoder.model;

/**
 * Takes packets into the worker's packet sorter.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
}
