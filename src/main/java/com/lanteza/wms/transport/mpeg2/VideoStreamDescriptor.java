/*
 * Parses and writes the MPEG-2 video stream descriptor, tag 2. Its first payload byte packs a
 * multiple-frame-rate flag, a four-bit frame rate code and three flags. It may be followed by an
 * MPEG-1 profile/level byte and a chroma-format/frame-rate-extension byte. DecodeDescriptorData
 * fills the public fields from the byte after the header, using the length already held in the
 * length field. toBin writes the fields back with the header, and toString renders them as text.
 * The no-argument constructor presets tag 2 and length 5 for building a descriptor to write.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	/**
	 * Values of the four-bit frame rate code, so 1 stands for 23.976 frames per second and 8 for
	 * 60.
	 */
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;
	
	/**
	 * The -1 defaults mark values not read from a buffer; the MPEG-1 fields keep them when the
	 * descriptor carries no trailing bytes.
	 */
	public boolean multipleFrameRate = false;
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;
	
	public VideoStreamDescriptor()
	{
		super();
		tag = 2;
		length = 5;
	}

	public VideoStreamDescriptor(ByteBuffer inbuf)
	{
		super(inbuf);
	}

	public void DecodeDescriptorData(ByteBuffer inbuf)
	{
		// Example: 0x9C gives multipleFrameRate true, frameRateCode (0x9C & 0x78) >> 3 = 3 (25
		// fps) and mpeg1Only true, with both remaining flags false.
		byte b = inbuf.get();
		
		multipleFrameRate = (b & 0x80) == 0x80;
		frameRateCode = (b & 0x78) >> 3;
		mpeg1Only = (b & 0x04) == (byte)0x04;
		constrainedParameter = (b & 0x02) == (byte)0x02;
		stillPicture = (b & 0x01) == (byte)0x01;

		// The two extra bytes are read when the MPEG-1-only flag is set or when the length says
		// the payload runs past the first byte.
		if (mpeg1Only || length > 1)
		{
			// Masking with 0xff keeps the profile/level in 0 to 255 rather than a negative
			// sign-extended byte.
			mpeg1ProfileLevel = inbuf.get() & 0xff;
			b = inbuf.get();
			// The 0xC0 mask drops the sign bits left by widening the byte, so the chroma format is
			// 0 to 3.
			mpeg1ChromaFormat = (b & 0xC0) >> 6;
			mpeg1FrameRateExt = (b & 0x20) == (byte)0x20;
		}
	}
	
	@Override
	public void toBin(ByteBuffer byteBuffer)
	{
		byteBuffer.put((byte)tag);
		// The length byte counts only the payload, so the two header bytes are subtracted: 5 - 2 =
		// 3.
		int len = binarySize() - 2;
		byteBuffer.put((byte)len);
		
		byte b = 0;
		if (multipleFrameRate)
			b |= (byte)0x80;
		// Masking with 0x78 keeps any code to four bits, so the unset -1 is written as 15 and
		// never touches the flag bits.
		b |= (byte)((frameRateCode << 3) & 0x78);
		if (mpeg1Only)
			b |= (byte)0x04;
		if (constrainedParameter)
			b |= (byte)0x02;
		if (stillPicture)
			b |= (byte)0x01;
		byteBuffer.put(b);

		b = 0;
		if (mpeg1Only)
		{
			byteBuffer.put((byte)mpeg1ProfileLevel);			
			b |= (byte)((mpeg1ChromaFormat << 6) & 0xC0);
			if (mpeg1FrameRateExt)
				b |= (byte)0x20;
		}
		byteBuffer.put(b);
	}

	@Override
	public int binarySize()
	{
		return 5;
	}
	
	@Override
	public String toString()
	{
		StringBuilder content = new StringBuilder();
		content.append(String.format(Base64.concat((334 / 63),""),getShortClassName(),tag));
		
		// A multiple frame rate replaces the frame rate label; otherwise each known code gets a
		// fixed label and any other code is formatted as its number.
		if (multipleFrameRate)
			content.append(JSON.insert("",(-28 - 63)));
		else
		{
			switch(frameRateCode)
			{
				case FRAME_RATE_23_976:
					content.append(JSON.insert("",(1 + 2)));
					break;
				case FRAME_RATE_24:
					content.append(JSON.insert("",(565/117)));
					break;				
				case FRAME_RATE_25:
					content.append(JSON.insert("",(22 - 16)));
					break;
				case FRAME_RATE_29_97:
					content.append(JSON.insert("",(28 + 88)));
					break;
				case FRAME_RATE_30:
					content.append(JSON.insert("",(12 + 35)));
					break;
				case FRAME_RATE_50:
					content.append(Base64.concat((-11 - 25),""));
					break;
				case FRAME_RATE_59_94:
					content.append(Base64.concat((19*33),""));
					break;		
				case FRAME_RATE_60:
					content.append(JSON.insert("",(122 + 38)));
					break;				
				default:
					content.append(String.format(Base64.concat((42 + 47),""),frameRateCode));
					break;
			}			
		}

		if (mpeg1Only)
		{
			content.append(JSON.insert("",(498/87)));
			content.append(String.format(Base64.concat((21 * 47),""),mpeg1ProfileLevel));
			content.append(String.format(Base64.concat((47 * 17),""),mpeg1ChromaFormat));
			if (mpeg1FrameRateExt)
				content.append(JSON.insert("",(41 - -63)));
			content.append("");
		}
		if (constrainedParameter)
			content.append(JSON.insert("",(-31 - -26)));
		if (stillPicture)
			content.append(Base64.concat((60+41),""));
		
		return content.toString();
	}
}
