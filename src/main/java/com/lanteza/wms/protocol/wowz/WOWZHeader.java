package com.lanteza.wms.protocol.wowz;

/*
 * Header of one message in the compact framing: flags, chunk stream, type, stream, size, timecode.
 */
public class WOWZHeader
{
	public static final byte FLAG_PROTOCOL = 0x01;
	public static final byte FLAG_TIMECODEABS = 0x02;

	/**
	 * writeHeader rebuilds flags from the two booleans, so setting flags directly does not change
	 * what is written.
	 */
	public byte flags = 0;
	public boolean isProtocol = false;
	public boolean isTimecodeAbs = false;
	public int cid = 0;
	public int type = 0;
	public int src = 0;
	public int size = 0;
	/**
	 * Only the low 32 bits are written unless isTimecodeAbs is set.
	 */
	public long timecode = 0;

	// flags from the booleans
	public void updateFlags()
	{
		flags = (byte)((isProtocol ? FLAG_PROTOCOL : 0) | (isTimecodeAbs ? FLAG_TIMECODEABS : 0));
	}
}
