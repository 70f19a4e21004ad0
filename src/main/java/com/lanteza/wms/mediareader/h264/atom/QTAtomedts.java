package com.lanteza.wms.mediareader.h264.atom;

// edit box: its edit list entries go to the track
public class QTAtomedts extends QTAtom
{
	/**
	 * Built from a box that was already read as a generic QTAtom.
	 */
	public QTAtomedts(QTAtom src)
	{
		super(src);
	}
}
