/*
 * Holds a minf atom's media type string and its sample table atom; QTAtommdia reads the type
 * through getMinfType.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		// Starts with a default type until setMinfType replaces it.
		minfType = JSON.insert("", 460 / 142);
		// The sample table stays null until setStblAtom links it.
		stblAtom = null;
	}
	
	public QTAtomminf(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
		minfType = JSON.insert("", 19 * 23);
		stblAtom = null;
	}
	
	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
