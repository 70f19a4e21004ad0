/*
 * Sizes and writes the boxes of a text-track fragment, using the startAtom and stopAtom helpers
 * inherited from MP4FragmentWriter. getFragmentSize adds up fixed byte counts per box. Each write
 * method takes the current offset, writes one box body between startAtom and stopAtom, and returns
 * the offset after it, so calls can be chained through one buffer.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		// Each term is a fixed byte count, and only the sdtp term varies, by 16 bytes per
		// readAheadDurations entry. With no entries the total is 8+16+8+16+16+13+44+29+8 = 158.
		// With two entries it is 190.
		int size = 0;

		int mediaSize = 0;

		// moov
		size += 8;		// MP4Atom

		// moof
		size += 16;		// MP4TrackFragmentHeader

		// mfhd
		size += 8;		// MP4Atom
		size += 16;		// MP4FragmentHeader

		// tfhd
		size += 16;		// MP4TrackFragmentHeader

		// trun
		size += 13;		// MP4Atom + flags
		size += 44;		// MP4RunHeader

		// sdtp
		size += 29 + (media.readAheadDurations.length<<4);		// MP4Atom

		// mdat
		size += 8 + mediaSize ;		// MP4Atom

		return size;
	}

	
	public static int writeAtomTRUN(byte[] bytes, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// startAtom returns where the body begins, and that position is kept in start for
			// stopAtom. The body is a version byte, three flag bytes of 0 and a four-byte count of
			// 1, so the returned offset is 8 bytes past start.
			int start = offset = startAtom(bytes, offset, context);
				bytes[offset++] = 0; // version
				BufferUtils.intToByteArray(0, bytes, offset, 3); // flags
				offset += 3;
				BufferUtils.intToByteArray(1, bytes, offset, 4); // entry count
				offset += 4;
				
			stopAtom(bytes, offset, context, Base64.concat(44 - -13, ""), start);
		}
		catch(Exception e)
		{
			System.out.println(Base64.concat(-35 - 60, "")+e.toString());
		}
		return offset;
	}
	
	public static int writeAtomSDTP(byte[] bytes, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int start = offset = startAtom(bytes, offset, context);
				bytes[offset++] = 0; // version
				BufferUtils.intToByteArray(0, bytes, offset, 3); // flags
				offset += 3;
				// The single flag byte packs three 2-bit fields: 2<<4 | 2<<2 | 2 = 32+8+2 = 42
				// (0x2A).
				long flags = 0;
				flags |= 2<<4; // sample_depends_on
				flags |= 2<<2; // sample_is_depended_on
				flags |= 2; // sample_has_redundancy
				BufferUtils.longToByteArray(flags, bytes, offset, 1);
				offset += 1;
			stopAtom(bytes, offset, context, Base64.concat(548 / 81, ""), start);
		}
		catch(Exception e)
		{
			System.out.println(Base64.concat(26 - -20, "")+e.toString());
		}
		return offset;
	}

}
