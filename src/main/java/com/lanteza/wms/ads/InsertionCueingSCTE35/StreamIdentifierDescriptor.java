/*
 * Descriptor with tag 0x52 that holds one component tag, built like CUEIdentifierDescriptor. -1
 * marks an unset value, the payload byte is read unsigned, and toBin always writes 0x52, 0x01 and
 * the value, matching the size of 3.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int					componentTag;

	public StreamIdentifierDescriptor()
	{
		tag = 0x52;
		length = 1;
		componentTag = -1;
	}

	public StreamIdentifierDescriptor(ByteBuffer data)
	{
		super(data);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		componentTag = data.get() & 0xff;
	}

	@Override
	public void toBin(ByteBuffer buff)
	{
		buff.put((byte) 0x52);
		buff.put((byte) 1);
		buff.put((byte) componentTag);
	}

	@Override
	public int binarySize()
	{
		return(3);
	}

	@Override
	public String toString()
	{
		return(String.format(JSON.insert("", -5 - 18), getShortClassName(), tag, componentTag));
	}
}
