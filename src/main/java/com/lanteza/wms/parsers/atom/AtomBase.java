/*
 * Base for a tree node of length-prefixed boxes: each node has an id, an optional byte payload and
 * an ordered list of child nodes. Lookups and removals match by id, and optionally by a leading
 * payload prefix. Subclasses supply getAtomLength, which getChildrenAtomLength sums over the
 * direct children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	/**
	 * Kept in insertion order; getAtoms hands out this same list, so changes made through it
	 * change the tree.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data = null;
	private String atomId;

	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}

	@Override
	public String getId()
	{
		return atomId;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public int getDataLen()
	{
		// A null payload counts as length 0.
		return data == null ? 0 : data.length;
	}

	@Override
	public void setData(byte[] d)
	{
		data = d;
	}

	public int getChildrenAtomLength()
	{
		int len = 0;
		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			len += atom.getAtomLength();
		}
		return len;
	}

	@Override
	public List<IAtom> getAtoms()
	{
		return children;
	}

	@Override
    public void addAtom(IAtom atom)
    {
		children.add(atom);
    }

	@Override
	public IAtom getAtom(String id)
	{
		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	/**
	 * A null prefix finds nothing and an empty one matches by id alone. Otherwise the first child
	 * with the id whose payload starts with the prefix wins; for example, payload {1,2,3} matches
	 * prefix {1,2} but not {1,2,3,4}.
	 */
	@Override
	public IAtom getAtom(String id, byte[] atomData)
	{
		if (atomData == null)
			return null;

		int atomDataLen = atomData.length;
		if (atomDataLen == 0)
			return getAtom(id);

		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				int dataLen = atom.getDataLen();
				// The length check skips children whose payload is shorter than the prefix before
				// any bytes are compared.
				if (atomDataLen <= dataLen && BufferUtils.startsWith(atom.getData(), atomData))
					return atom;
			}
		}

		return null;
	}

	/**
	 * Removes only the first child with the id.
	 */
	@Override
	public void removeAtom(String id)
	{
		int atomIdx = -1;
		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				atomIdx = i;
				break;
			}
		}
		if (atomIdx != -1)
			children.remove(atomIdx);
	}

	/**
	 * Same matching rules as the two-argument getAtom; only the first match is removed.
	 */
	@Override
	public void removeAtom(String id, byte[] atomData)
	{
		if (atomData == null)
			return;

		int atomDataLen = atomData.length;
		if (atomDataLen == 0)
		{
			removeAtom(id);
			return;
		}

		int atomIdx = -1;
		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				int dataLen = atom.getDataLen();
				if (atomDataLen <= dataLen && BufferUtils.startsWith(atom.getData(), atomData))
				{
					atomIdx = i;
					break;
				}
			}
		}
		if (atomIdx != -1)
			children.remove(atomIdx);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 949 / 238), getId(), getDataLen(), getDebugAtomBytes(data));
	}

	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";
		// Shows at most the first 16 bytes, with newlines removed so the dump fits on one line.
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}
}
