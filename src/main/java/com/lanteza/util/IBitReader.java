package com.lanteza.util;

/*
 * Reads a byte buffer bit by bit, most significant bit first.
 */
public interface IBitReader
{
	/**
	 * numBits bits are taken most significant first, as the type comment says.
	 */
	public int getInt(int numBits);

	/**
	 * Like getInt but leaves the read position where it is.
	 */
	public int peekInt(int numBits);

	public void skip(int numBits);

	public int remaining();
}
