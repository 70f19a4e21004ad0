/*
 * Models an MPEG-2 transport descriptor as a one-byte tag, a one-byte length and a raw payload,
 * and decodes descriptors from a ByteBuffer. decodeDescriptor peeks at the tag to choose a
 * subclass, hands it the buffer in its constructor, then calls decodeDescriptorData, which
 * subclasses override to parse their own payload. toBin and binarySize serialise a descriptor
 * back, and getDescriptorName and toString produce readable labels for logging.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor
{
	/**
	 * Tag values matched against a descriptor's first byte in decodeDescriptor and
	 * getDescriptorName; only some of them have a dedicated decoding subclass.
	 */
	public final static  int DESCRIPTOR_TAG_VIDEO 				= 0x02;
	public final static  int DESCRIPTOR_TAG_AUDIO  				= 0x03;
	public final static  int DESCRIPTOR_TAG_HIERARCHY 			= 0x04;
	public final static  int DESCRIPTOR_TAG_REGISTRATION   		= 0x05;
	public final static  int DESCRIPTOR_TAG_DATA_STREAM_ALIGN 	= 0x06;
	public final static  int DESCRIPTOR_TAG_TGT_BACKGRD_GRID 	= 0x07;
	public final static  int DESCRIPTOR_TAG_VIDEO_WINDOWS 		= 0x08;
	public final static  int DESCRIPTOR_TAG_CA 					= 0x09;			// Conditional Access Descriptor
	public final static  int DESCRIPTOR_TAG_ISO_639_LANG 		= 0x0a;
	public final static  int DESCRIPTOR_TAG_SYSTEM_CLOCK 		= 0x0b;
	public final static  int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL 	= 0x0c;
	public final static  int DESCRIPTOR_TAG_COPYRIGHT 			= 0x0d;
	public final static  int DESCRIPTOR_TAG_MAX_BITRATE 		= 0x0e;
	public final static  int DESCRIPTOR_TAG_PRIVATE_DATA 		= 0x0f;
	public final static  int DESCRIPTOR_TAG_SMOOTHING_BUF  		= 0x10;
	public final static  int DESCRIPTOR_TAG_STD  				= 0x11;					// STD descriptor
	public final static  int DESCRIPTOR_TAG_IBP  				= 0x12;
	public final static  int DESCRIPTOR_TAG_MP4_VIDEO  			= 0x1b;
	public final static  int DESCRIPTOR_TAG_MP4_AUDIO  			= 0x1c;
	public final static  int DESCRIPTOR_TAG_IOD  				= 0x1d;					// IOD descriptor
	public final static  int DESCRIPTOR_TAG_SL  				= 0x1e;					// SL descriptor
	public final static  int DESCRIPTOR_TAG_FMC  				= 0x1f;					// FMC descriptor
	public final static  int DESCRIPTOR_TAG_EXT_ES_ID  			= 0x20;					// ExtensionES ID
	public final static  int DESCRIPTOR_TAG_MUXCODE  			= 0x21;
	public final static  int DESCRIPTOR_TAG_FMX_BUFSIZE  		= 0x22;					// FMXBufferSize descriptor
	public final static  int DESCRIPTOR_TAG_MULTIPLE_BUF  		= 0x23;
	public final static  int DESCRIPTOR_TAG_FLEX_MUX_TIMING  	= 0x24;					// FlexMuxTiming descriptor
	
	public final static  int DESCRIPTOR_TAG_STREAM_IDENTIFIER  = 0x52;
	public final static  int DESCRIPTOR_TAG_AC3  				= 0x6a;
	public final static  int DESCRIPTOR_TAG_ENHANCED_AC3  		= 0x7a;
	public final static  int DESCRIPTOR_TAG_CUE_IDENTIFIER  	= 0x8a;
	
	/**
	 * tag and length hold unsigned byte values 0 to 255, and length counts payload bytes only, not
	 * the two header bytes.
	 */
	public int tag = 0;
	public int length = 0;
	public byte[] data = null;

	public Descriptor()
	{
	}

	/**
	 * Reads the two header bytes and leaves the buffer at the start of the payload, which
	 * decodeDescriptorData reads later.
	 */
	public Descriptor(ByteBuffer src)
	{
		tag = src.get() & 0xff;
		length = src.get() & 0xff;
	}
	
	public void decodeDescriptorData(ByteBuffer src)
	{
		// Copies exactly length bytes; a buffer with fewer bytes remaining throws
		// BufferUnderflowException.
		data = new byte[length];
		src.get(data,0,length); 
	}
	
	/**
	 * length is written as stored, not derived from data, so keep it equal to data.length when
	 * building a descriptor by hand; with null data only the two header bytes are written.
	 */
	public void toBin(ByteBuffer dst)
	{
		dst.put((byte)(tag & 0xff));
		dst.put((byte)(length & 0xff));

		if(data != null)
		{
			for(int i=0;i<data.length;i++)
			{
				dst.put(data[i]);
			}
		}
	}

	public int binarySize()
	{
		return (2+length);		// 2-byte header (tag and length) plus the payload
	}

	public static Descriptor decodeDescriptor(ByteBuffer src)
	{
		Descriptor descriptor = null;
		
		try
		{
			// mark and reset peek at the tag without consuming it, so each constructor below
			// receives the buffer positioned at the tag byte.
			src.mark();
			int d = src.get() & 0xff;
			src.reset();
	
			switch(d)
			{

			case Descriptor.DESCRIPTOR_TAG_VIDEO:
				descriptor = new VideoStreamDescriptor(src);
				break;

			case Descriptor.DESCRIPTOR_TAG_REGISTRATION:
				descriptor = new RegistrationDescriptor(src);
				break;

			case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
				descriptor = new StreamIdentifierDescriptor(src);
				break;
			case DESCRIPTOR_TAG_ISO_639_LANG:
				descriptor = new LanguageDescriptor(src);
				break;
			case DESCRIPTOR_TAG_CUE_IDENTIFIER:
				descriptor = new CUEIdentifierDescriptor(src);
				break;
		
			default:
				// Unknown tags fall back to the base class, which keeps the payload as raw bytes.
				descriptor = new Descriptor(src);					// newer descriptors which have not been implemented yet
				break;
			}
			
			descriptor.decodeDescriptorData(src);
	
			// move the input pointer past any remaining data that was skipped
			if(src.remaining()!=0)
			{
				// This discards everything after the payload, so src must hold only this
				// descriptor: a 10-byte buffer holding a 4-byte descriptor loses the other 6
				// bytes.
				byte[] bytes = new byte[src.remaining()];
			
				src.get(bytes,0,bytes.length);
			}
		}
		catch(Exception e)
		{
			// Errors such as a length larger than the bytes remaining end up here; the result is
			// then null if the constructor failed, or a partly decoded descriptor if decoding the
			// payload failed.
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 548 / 149)+e);
		}
		
		return descriptor;
	}
	
	/**
	 * Returns the last segment after splitting the runtime class name, so subclasses report their
	 * own name rather than the base class name.
	 */
	public String getShortClassName()
	{
		String[] parts = this.getClass().getName().split(JSON.insert("", -49 - 58));
		return parts[parts.length-1];
	}
	
	/**
	 * Maps a tag to a display name and appends a fixed string plus the tag's decimal value, so any
	 * tag can still be identified by its number. The AC-3 tags have names here even though
	 * decodeDescriptor parses them with the base class.
	 */
	public static String getDescriptorName(int tag)
	{
		String name;
		switch(tag)
		{
		case DESCRIPTOR_TAG_VIDEO:
			name = Base64.concat(34 - -31, "");
			break;
		case DESCRIPTOR_TAG_AC3:
			name = JSON.insert("", 118 - 62);
			break;
		case DESCRIPTOR_TAG_ENHANCED_AC3:
			name = Base64.concat(33 * 35, "");
			break;
		case DESCRIPTOR_TAG_AUDIO:
			name = JSON.insert("", 49 * 29);
			break;
		case DESCRIPTOR_TAG_HIERARCHY:
			name = Base64.concat(824 / 168, "");
			break;
		case DESCRIPTOR_TAG_REGISTRATION:
			name = Base64.concat(1004 / 162, "");
			break;
		case DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
			name = Base64.concat(74 + 56, "");
			break;
		case DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
			name = Base64.concat(1085 / 169, "");
			break;
		case DESCRIPTOR_TAG_VIDEO_WINDOWS:
			name = Base64.concat(47 * 61, "");
			break;
		case DESCRIPTOR_TAG_CA:
			name = Base64.concat(125 - 101, "");
			break;
		case DESCRIPTOR_TAG_ISO_639_LANG:
			name = Base64.concat(29 * 27, "");
			break;
		case DESCRIPTOR_TAG_SYSTEM_CLOCK:
			name = JSON.insert("", 119 - 69);
			break;
		case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
			name = JSON.insert("", 307 / 85);
			break;
		case DESCRIPTOR_TAG_COPYRIGHT:
			name = JSON.insert("", 53 - -19);
			break;
		case DESCRIPTOR_TAG_MAX_BITRATE:
			name = JSON.insert("", -50 - -61);
			break;
		case DESCRIPTOR_TAG_PRIVATE_DATA:
			name = JSON.insert("", -57 - -32);
			break;
		case DESCRIPTOR_TAG_SMOOTHING_BUF:
			name = Base64.concat(19 * 27, "");
			break;
		case DESCRIPTOR_TAG_STD:
			name = JSON.insert("", 37 * 35);
			break;
		case DESCRIPTOR_TAG_IBP:
			name = JSON.insert("", 14 - 3);
			break;
		case DESCRIPTOR_TAG_MP4_VIDEO:
			name = JSON.insert("", 22 - 56);
			break;
		case DESCRIPTOR_TAG_MP4_AUDIO:
			name = Base64.concat(-1 - -62, "");
			break;
		case DESCRIPTOR_TAG_IOD:
			name = JSON.insert("", 19 * 5);
			break;
		case DESCRIPTOR_TAG_SL:
			name = JSON.insert("", 33 * 17);
			break;
		case DESCRIPTOR_TAG_FMC:
			name = JSON.insert("", 358 / 99);
			break;
		case DESCRIPTOR_TAG_EXT_ES_ID:
			name = Base64.concat(683 / 109, "");
			break;
		case DESCRIPTOR_TAG_MUXCODE:
			name = JSON.insert("", -6 - -8);
			break;
		case DESCRIPTOR_TAG_FMX_BUFSIZE:
			name = JSON.insert("", 43 * 29);
			break;
		case DESCRIPTOR_TAG_MULTIPLE_BUF:
			name = JSON.insert("", 149 / 49);
			break;
		case DESCRIPTOR_TAG_FLEX_MUX_TIMING:
			name = Base64.concat(273 / 81, "");
			break;
			
		case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
			name = Base64.concat(13 - 2, "");
			break;
		case DESCRIPTOR_TAG_CUE_IDENTIFIER:
			name = Base64.concat(275 / 62, "");
			break;
			
		default:
			// Every tag not listed above shares this one fallback name.
			name = JSON.insert("", 125 + 25);
		}
	
		return name+Base64.concat(21 * 25, "")+tag+"";
	}
	
	public String toString()
	{
		// Reports the short class name, tag and payload length, not the payload bytes.
		return String.format(JSON.insert("", 797 / 130),getShortClassName(),tag,length);
	}

}
