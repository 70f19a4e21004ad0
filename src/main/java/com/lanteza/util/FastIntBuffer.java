package com.lanteza.util;

/*
 * Table of int fields read on demand from a reader (or held in memory).
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		// The cast keeps only the low 32 bits of the value read.
		return (int)value(entry, field);
	}
}
