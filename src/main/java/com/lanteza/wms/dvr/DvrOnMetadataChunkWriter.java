/*
 * Writes one custom UUID atom carrying an AMF packet's raw data into an MP4 fragment buffer. It
 * uses the atom start and stop helpers from MP4FragmentWriter. getFragmentSize gives the byte
 * count for a packet, and writeAtomUUIDMetadataInfo fills a caller's buffer at a given offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";

	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.insert("", 5 * 33));
	
	public DvrOnMetadataChunkWriter()
	{
		super();
	}
	
	public static int getFragmentSize(AMFPacket amfPacket)
	{
		// A fixed 40 bytes plus the packet's data length. For example, 100 data bytes give 140,
		// and a null packet or null data gives 40.
		int size = 8;
		
		size += 32;
		
		if (amfPacket != null && amfPacket.getData() != null)
		{
			size += amfPacket.getData().length;
		}
		
		return size;
	}

	/**
	 * Returns the offset just past the written data. The body is the GUID bytes, a single byte 1,
	 * three zero bytes, a four-byte data size and the data. stopAtom gets offset0, the position
	 * after startAtom, along with the end offset.
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] data, int offset, MP4FragmentWriterContext context, AMFPacket amfPacket)
	{
		offset = startAtom(data, offset, context);

		int offset0 = offset;
		
		// write the guid value
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, data, offset, METADATA_INFO_GUID_BYTES.length);
		offset += METADATA_INFO_GUID_BYTES.length;
		
		// write 1
		data[offset] = 1;
		offset += 1;
		
		// write 0
		BufferUtils.intToByteArray(0, data, offset, 3);
		offset += 3;
		
		int size = 0;
		byte[] metaData = null;

		// A null packet or null data writes a size of 0 and no payload, so the atom still has its
		// full fixed layout.
		if (amfPacket != null)
		{
			metaData = amfPacket.getData();
			if (metaData != null)
				size = metaData.length;
		}
		
		// write metadata size
		BufferUtils.intToByteArray(size, data, offset, 4);
		offset += 4;

		// write metadata
		if (size > 0 && metaData != null)
		{
			System.arraycopy(metaData, 0, data, offset, size);
			offset += size;
		}

		stopAtom(data, offset, context, Base64.concat(31 * 45, ""), offset0);
		
		return offset;
	}

}
