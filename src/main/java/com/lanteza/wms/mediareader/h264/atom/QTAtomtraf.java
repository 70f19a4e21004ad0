package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	/**
	 * Built from a box that was already read as a generic QTAtom.
	 */
	public QTAtomtraf(QTAtom src)
	{
		super(src);
	}
}
