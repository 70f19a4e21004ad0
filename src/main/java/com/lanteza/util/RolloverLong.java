package com.lanteza.util;

/*
 * Extends an n bit counter that wraps around (e.g. 32 bit RTP or 33 bit MPEG-TS timestamps) into a continuous
 * 64 bit value: each new n bit value is placed in the wrap period nearest to the previous value.
 */
public class RolloverLong
{
	private final long mask;
	private long value = 0;
	private long highBits = 0;
	private boolean initialized = false;

	public RolloverLong(int bits)
	{
		// Java shifts a long by only the low 6 bits of the count, so 1L << 64 would be 1. 64 or
		// more bits therefore take the full mask.
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	public long get()
	{
		return value;
	}

	/*
	 * Takes the next n bit value.
	 */
	public void set(long lowValue)
	{
		lowValue &= mask;
		if (!initialized)
		{
			// The first value has no previous value to be near, so it is joined to highBits as is.
			value = highBits | lowValue;
			initialized = true;
			return;
		}
		long candidate = (value & ~mask) | lowValue;
		long half = (mask >>> 1) + 1;
		long diff = candidate - value;
		// For 32 bits, a previous value of 0xFFFFFFF0 followed by 0x10 gives a diff below -2^31,
		// so the result becomes 0x100000010 rather than jumping back.
		if (diff > half)
			candidate -= mask + 1;
		else if (diff < -half)
			candidate += mask + 1;
		value = candidate;
	}

	/*
	 * Sets the bits above the n bit counter.
	 */
	public void setHighBits(long highBits)
	{
		this.highBits = highBits & ~mask;
		// Keeps the current low bits.
		value = this.highBits | (value & mask);
	}

	/*
	 * Sets the full 64 bit value.
	 */
	public void setAbs(long value)
	{
		// highBits is left unchanged.
		this.value = value;
		this.initialized = true;
	}
}
