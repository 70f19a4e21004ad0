package com.lanteza.util;

import java.util.List;

/*
 * Reads a list of packet fragments as one stream of bytes, up to a given size.
 */
public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments;
	private int size;
	private int count = 0;
	private int index = 0;
	private int fragmentPos = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int size)
	{
		this.fragments = fragments;
		this.size = size;
	}

	/*
	 * Bytes read so far.
	 */
	public int count()
	{
		return count;
	}

	public int remaining()
	{
		return size - count;
	}

	public void get(byte[] buf)
	{
		get(buf, 0, buf.length);
	}

	public void get(byte[] buf, int offset, int len)
	{
		copy(buf, offset, len);
	}

	public void skip(int len)
	{
		// A null target only advances the position.
		copy(null, 0, len);
	}

	private void copy(byte[] buf, int offset, int len)
	{
		// The check comes before the loop, so a read that is too long moves nothing.
		if (len > remaining())
			throw new IndexOutOfBoundsException("read past end: " + len + " > " + remaining());
		while (len > 0)
		{
			IPacketFragment fragment = fragments.get(index);
			int avail = fragment.getLen() - fragmentPos;
			// Zero length fragments are stepped over.
			if (avail <= 0)
			{
				index++;
				fragmentPos = 0;
				continue;
			}
			int n = Math.min(avail, len);
			if (buf != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset() + fragmentPos, buf, offset, n);
			offset += n;
			len -= n;
			fragmentPos += n;
			count += n;
		}
	}

	/*
	 * Cuts the fragment list down to its first len bytes.
	 */
	public static void trim(List<IPacketFragment> fragments, int len)
	{
		int pos = 0;
		int i = 0;
		while (i < fragments.size())
		{
			IPacketFragment fragment = fragments.get(i);
			if (pos >= len)
			{
				fragments.remove(i);
				continue;
			}
			// The fragment object is shortened in place, so other holders of it see the shorter
			// length. For example, lengths 5, 5, 5 trimmed to 7 become 5 and 2.
			if (pos + fragment.getLen() > len)
				fragment.setLen(len - pos);
			pos += fragment.getLen();
			i++;
		}
	}
}
