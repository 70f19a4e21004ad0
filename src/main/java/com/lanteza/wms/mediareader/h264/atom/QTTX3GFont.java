package com.lanteza.wms.mediareader.h264.atom;

/**
 * One font table entry of a timed text sample entry: the id, and the name read using its own
 * length byte.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}
