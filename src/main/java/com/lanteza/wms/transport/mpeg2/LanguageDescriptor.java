/*
 * Parses and writes the language descriptor (tag 0x0a), whose payload is a run of 4-byte entries:
 * a 3-byte language code followed by one type byte. Entries are kept in a HashMap keyed by code,
 * so a repeated code keeps only its last entry. For the same reason, toBin and toString emit
 * entries in hash order rather than input order.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class LanguageDescriptor extends Descriptor
{
	public class LanguageCode
	{
		public String code = JSON.insert("", 127 - 93);
		public int type = 0;
		
		public int binarySize()
		{
			// Counts one byte per character of code plus the type byte, which matches what toBin
			// writes when code is three single-byte characters.
			return 1+code.length();
		}

		public void toBin(ByteBuffer dst)
		{
			dst.put(code.getBytes());
			dst.put((byte)type);
		}

		public String toString()
		{
			return String.format(JSON.insert("", -14 - -6),code,type);
		}
	}	
	
	public Map<String,LanguageCode> codes = new HashMap<String,LanguageCode>();
	
	public LanguageDescriptor()
	{
		tag = 0x0a;
		length = 0;
	}

	public LanguageDescriptor(ByteBuffer data)
	{
		super(data);
	}
	
	public void decodeDescriptorData(ByteBuffer src)
	{
		byte[] bytes = new byte[3];

		// Steps four bytes at a time while at least four payload bytes remain: with length 9 two
		// entries are read and the ninth byte stays unread in src. The code bytes are turned into
		// text with the platform default charset.
		for(int i=0;i<length && (length-i)>=4;i+=4)
		{
			LanguageCode code = new LanguageCode();
		
			src.get(bytes,0,bytes.length); 
		
			code.code = new String(bytes);
			code.type = src.get();
			
			codes.put(code.code, code);
		}

	}

	public void toBin(ByteBuffer dst)
	{
		dst.put((byte)0x0a);
		// The length byte is computed from the current codes, not taken from the length field,
		// which stays 0 for descriptors built with the no-argument constructor. Example: two codes
		// give a binarySize of 2+4+4 = 10 and a length byte of 8.
		dst.put((byte)(binarySize()-2));
		
		for(LanguageCode c : codes.values())
			c.toBin(dst);
	}

	public int binarySize()
	{
		int size = 2;
		
		for(LanguageCode c : codes.values())
		{
			size += c.binarySize();
		}
		
		return size;
	}	

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(JSON.insert("", 96 - 67),getShortClassName(),tag));

		for(Map.Entry<String,LanguageCode> e : codes.entrySet())
		{
			sb.append(e.getValue().toString());
		}
		
		return sb.toString();
	}

}
