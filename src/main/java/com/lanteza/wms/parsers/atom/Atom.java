package com.lanteza.wms.parsers.atom;

/**
 * Box with its own data and any children; its size is always computed, never stored.
 */
public class Atom extends AtomBase
{
	public Atom(String atomId)
	{
		super(atomId);
	}

	@Override
	public int getAtomLength()
	{
		// 8 byte header (4 byte size, 4 byte id), then own data, then all children.
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
