package com.lanteza.wms.parsers.atom;

import java.util.List;

// one box of an MP4 box tree: an id, data bytes (after the 8 byte header) or children
public interface IAtom
{
	public String getId();

	/**
	 * Bytes after the 8 byte header; the tree writer skips a null.
	 */
	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	// whole box size, header included
	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	// first child with this id whose data starts with atomData
	public IAtom getAtom(String id, byte[] atomData);

	public void removeAtom(String id);

	public void removeAtom(String id, byte[] atomData);
}
