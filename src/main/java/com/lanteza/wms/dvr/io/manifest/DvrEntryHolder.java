/*
 * Plain mutable carrier for one entry of a container manifest: DvrManifestContainerParser fills it
 * from element attributes, and DvrManifestReader reads its fields to build a typed manifest entry
 * chosen by type.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder {
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public int index;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	public String encBase64;
	
	/**
	 * Parameter order differs from field order, with index first, so callers must pass arguments
	 * positionally in exactly this order.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;	
	}

	@Override
	public String toString() {
		// Formats every field into one string, which DvrManifestReader uses when it logs an entry
		// with an unknown type.
		return String.format(Base64.concat(-59 - 46, ""), 
				index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}

}
