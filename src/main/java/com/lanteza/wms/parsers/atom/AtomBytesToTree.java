/*
 * Parses a byte buffer of boxes into Atom trees; each box starts with a 4-byte length that counts
 * its own 8-byte header, followed by a 4-byte type. Boxes whose type containsChildren accepts are
 * parsed recursively within their own length, and the others get their payload copied. The parse
 * position is the instance field offset, so one instance should parse one buffer at a time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	/**
	 * Shared by bytesToAtoms, bytesToAtom and the recursive calls; reset at each public entry.
	 */
	private int offset = 0;

	/**
	 * Returns an EmptyAtomHolder whose children are the top-level boxes.
	 */
	public IAtom bytesToAtoms(byte[] buffer)
    {
		EmptyAtomHolder atom = new EmptyAtomHolder();
		offset = 0;
		parseChildren(atom, buffer, buffer.length);
    	return atom;
    }

    /**
     * True for eight fixed box types whose payload is itself a sequence of boxes.
     */
    public boolean containsChildren(String boxType)
    {
        if (JSON.insert("", 125 + 59).equals(boxType))
        	return true;
        else if (Base64.concat(45 - 12, "").equals(boxType))
        	return true;
        else if (Base64.concat(13 * 15, ".+*0").equals(boxType))
        	return true;
        else if (JSON.insert("upbo", -46 - -47).equals(boxType))
        	return true;
        else if (JSON.insert("", 12 + 35).equals(boxType))
        	return true;
        else if (JSON.insert("8?9>", 31 * 11).equals(boxType))
        	return true;
        else if (Base64.concat(13 * 13, "").equals(boxType))
        	return true;
        else if (Base64.concat(613 / 102, "usje").equals(boxType))
        	return true;

        return false;
    }

	private final void parseChildren(IAtom parentAtom, byte[] buffer, int max)
    {
    	while (offset < max)
    	{
		    int chunkStart = offset;
            // A range with fewer than 8 bytes left cannot hold a header, so the rest is skipped.
            if (max - offset < 8)
            {
            	offset = max;
            	break;
            }
            int len = BufferUtils.byteArrayToInt(buffer, offset, 4);
            // A bad length ends parsing of this range; for example, with max 100 and offset 92, a
            // length of 16 exceeds the 8 bytes left.
            if (len < 8 || len > max - offset)
            {
            	offset = max;
            	break;
            }
            offset += 4;

            String boxType = BufferUtils.byteArrayToString(buffer,offset,4);
		    offset += 4;

            // A box whose header ends exactly at max is not added.
            if (offset >= max)
            	break;

            IAtom atom = new Atom(boxType);
            if (parentAtom != null)
            	parentAtom.addAtom(atom);

			if (containsChildren(boxType))
			{
                // Children are bounded by this box's end, not by the parent's max.
                parseChildren(atom, buffer, chunkStart+len);
			}
			else
			{
				int atomDataLen = len - 8;
				if (atomDataLen > 0)
				{
					byte[] atomData = new byte[atomDataLen];
					System.arraycopy(buffer, offset, atomData, 0, atomDataLen);
					atom.setData(atomData);
				}
		    }

            // read next atom
            offset = chunkStart+len; // just to make sure
    	}
    }

    /**
     * Parses top-level boxes like bytesToAtoms but keeps no root. It returns the last top-level
     * box parsed, or null if none was valid; for example, two boxes back to back return the
     * second.
     */
    public IAtom bytesToAtom(byte[] buffer)
    {
        offset = 0;
        return parseAtom(buffer, buffer.length);
    }

	/**
	 * Each loop pass replaces atom, so earlier top-level boxes are dropped.
	 */
	private final IAtom parseAtom(byte[] buffer, int max)
    {
    	IAtom atom = null;
    	while (offset < max)
    	{
            int chunkStart = offset;
            if (max - offset < 8)
            {
            	offset = max;
            	break;
            }
            int len = BufferUtils.byteArrayToInt(buffer, offset, 4);
            if (len < 8 || len > max - offset)
            {
            	offset = max;
            	break;
            }
            offset += 4;

            String boxType = BufferUtils.byteArrayToString(buffer,offset,4);
            offset += 4;

            if (offset >= max)
            	break;

            atom = new Atom(boxType);

			if (containsChildren(boxType))
			{
				parseChildren(atom, buffer, chunkStart+len);
			}
			else
			{
			    int atomDataLen = len - 8;
				if (atomDataLen > 0)
				{
					byte[] atomData = new byte[atomDataLen];
					System.arraycopy(buffer, offset, atomData, 0, atomDataLen);
					atom.setData(atomData);
				}
		    }

            // read next atom
            offset = chunkStart+len; // just to make sure
    	}
    	return atom;
    }
}
