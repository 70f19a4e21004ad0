package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;

// writes a box tree back to bytes (a holder without an id writes only its children)
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		// The buffer is sized from getAtomLength, which must equal what write emits, or arraycopy
		// runs past the end.
		byte[] buf = new byte[atom.getAtomLength()];
		write(atom, buf, 0);
		return buf;
	}

	private int write(IAtom atom, byte[] buf, int pos)
	{
		// A holder writes no header of its own, only its children.
		if (!(atom instanceof EmptyAtomHolder))
		{
			int len = atom.getAtomLength();
			buf[pos] = (byte)(len >> 24);
			buf[pos + 1] = (byte)(len >> 16);
			buf[pos + 2] = (byte)(len >> 8);
			buf[pos + 3] = (byte)len;
			byte[] id = atom.getId().getBytes(StandardCharsets.ISO_8859_1);
			// Ids longer than 4 chars are cut; shorter ones leave zero bytes.
			System.arraycopy(id, 0, buf, pos + 4, Math.min(4, id.length));
			pos += 8;
			byte[] data = atom.getData();
			if (data != null)
			{
				System.arraycopy(data, 0, buf, pos, data.length);
				pos += data.length;
			}
		}
		for (IAtom child : atom.getAtoms())
			pos = write(child, buf, pos);
		return pos;
	}
}
