package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity {
	// XOR-decodes the given characters with a mask derived from the running key
	public static String indexOf(int key,String text)
	{

		char[] chars = text.toCharArray();
		int length = chars.length;
		char[] buffer = chars;
		int position = 0;
		int base = 1 << 7;
		int current;
		char ch;
		int mask = (base-1) ^ 0x20;
		while(position!=length)
		{
			current = position;
			ch = buffer[position++];
			char decoded = (char) (ch ^ (key & mask) );
			key++;
			buffer[current] = decoded;
		}
		return String.valueOf(buffer,0,length).intern();
	}

	public interface Warning extends Payload {} 
	public interface Error extends Payload {}
}
