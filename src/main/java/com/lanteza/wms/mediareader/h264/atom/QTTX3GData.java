package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// 3GPP timed text sample entry (tx3g)
public class QTTX3GData
{
	/**
	 * Values are stored exactly as read; colors keep their raw 32-bit value.
	 */
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	// top, left, bottom, right
	public int[] textBox = new int[4];
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	/**
	 * Keyed by font id, so a repeated id keeps the last entry read.
	 */
	public Map<Integer, QTTX3GFont> fonts = new HashMap<Integer, QTTX3GFont>();
}
