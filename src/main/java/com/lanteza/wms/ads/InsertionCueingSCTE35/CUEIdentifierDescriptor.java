/*
 * Models a descriptor with tag 0x8A whose only payload is one cue stream type byte. An instance is
 * built empty by the no-argument constructor, or from a buffer through the Descriptor superclass
 * constructor, with decodeDescriptorData reading the payload byte. toBin and binarySize describe
 * the same fixed three-byte form, and toString labels the five known types.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{

	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE				= 0x00;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS						= 0x01;
	public static final int CUE_STREAM_TYPE_SEGMENTATION						= 0x02;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING						= 0x03;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION					= 0x04;

	public int	cueStreamType;

	public CUEIdentifierDescriptor()
	{
		tag = 0x8A;
		length = 1;
		// -1 marks the type as unset; toBin casts it to a byte, so an unset descriptor is written
		// with the value 0xFF.
		cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer data)
	{
		super(data);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		// Masking gives an unsigned value from 0 to 255, so the byte 0x80 becomes 128 rather than
		// -128.
		cueStreamType = data.get() & 0xff;
	}

	@Override
	public void toBin(ByteBuffer buff)
	{
		// Tag and length are written as constants rather than from the fields, so the output is
		// always 0x8A, 0x01 and the value, which matches binarySize.
		buff.put((byte) 0x8A);
		buff.put((byte) 1);
		buff.put((byte) cueStreamType);
	}

	@Override
	public int binarySize()
	{
		return(3);
	}

	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		buff.append(String.format(Base64.concat(41 * 15, ""), getShortClassName(), tag));
		switch (cueStreamType)
		{
		case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
			buff.append(JSON.insert("", -60 - 38));
			break;
		case CUE_STREAM_TYPE_ALL_COMMANDS:
			buff.append(JSON.insert("", 3 * 29));
			break;
		case CUE_STREAM_TYPE_SEGMENTATION:
			buff.append(JSON.insert("", -32 - -4));
			break;
		case CUE_STREAM_TYPE_TIERED_SPLICING:
			buff.append(Base64.concat(27 - 26, ""));
			break;
		case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
			buff.append(JSON.insert("", 55 - -57));
			break;
		default:
			// Types other than 0 to 4, including the unset -1, land here; values up to 0x7f and
			// values above it use two different format texts.
			if (cueStreamType <= 0x7f)
			{
				buff.append(String.format(Base64.concat(42 - 43, ""), cueStreamType));
			}
			else
			{
				buff.append(String.format(JSON.insert("", 323 / 100), cueStreamType));
			}
			break;
		}

		return(buff.toString());
	}
}
