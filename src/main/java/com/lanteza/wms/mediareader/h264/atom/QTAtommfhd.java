package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	/**
	 * Built from a box that was already read as a generic QTAtom.
	 */
	public QTAtommfhd(QTAtom src)
	{
		super(src);
	}
}
