/*
 * Root container with a fixed id and no payload; its length is the sum of its children's lengths,
 * with no header of its own.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.concat(29 - -6, ""));
	}

	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataLen()
	{
		return 0;
	}

    @Override
    public int getAtomLength()
    {
    	return super.getChildrenAtomLength();
    }
}
