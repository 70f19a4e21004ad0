package com.lanteza.wms.transport.mpeg2;

import java.util.ArrayList;
import java.util.List;

// puts together the PSI sections (ISO/IEC 13818-1 2.4.4) carried in the transport packets of one PID
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * The default of 3 bytes covers the table id and section length fields. Listeners that need
	 * more header bytes before deciding raise it.
	 */
	private int headerLengthMin = 3;
	private boolean adaptationHeaders = false;
	private MPEG2Section section = null;
	private boolean[] wanted = null;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = headerLengthMin;
	}

	@Override
	public void notifyAdaptationHeaders(boolean enable)
	{
		this.adaptationHeaders = enable;
	}

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet)
	{
		// When adaptation headers are off, the adaptation field is skipped so that the payload
		// read below starts after it.
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			if (adaptationHeaders)
			{
				AdaptationField field = packet.adaptationFieldRead();
				if (field != null)
				{
					for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
						listener.adaptationHeader(field);
				}
			}
			else
			{
				int len = packet.payloadRead();
				if (len > 0)
					packet.payloadSkip(len);
			}
		}
		// A packet with no payload bit set carries nothing more for sections.
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0)
			return;
		int len = packet.payloadAvailable();
		if (len <= 0)
			return;
		byte[] data = new byte[len];
		packet.payloadRead(data, 0, len);

		int pos = 0;
		if (packet.PUSI)
		{
			// With PUSI set, the first payload byte is the pointer field. For example, pointer 5
			// means bytes 1 to 5 end the old section and a new one starts at byte 6.
			int pointer = data[0] & 0xff;
			pos = 1;
			// the bytes before the pointer end the section under way
			if (section != null)
				feed(data, pos, Math.min(pointer, len - pos));
			// A section that is still incomplete at this point is dropped, never delivered.
			section = null;
			pos += pointer;
			// A 0xff byte where a section would start is stuffing and ends the sections of this
			// packet. Sections may follow each other back to back.
			while (pos < len && (data[pos] & 0xff) != 0xff)
			{
				section = new MPEG2Section();
				wanted = null;
				pos += feed(data, pos, len - pos);
				// A section still under way needs later packets, so the rest of this packet is
				// left for it.
				if (section != null)
					break;
			}
		}
		else if (section != null)
			feed(data, pos, len);
	}

	// writes bytes into the section under way; tells the listeners about its header and, once whole, the section
	private int feed(byte[] data, int offset, int len)
	{
		if (len <= 0)
			return 0;
		byte[] slice = new byte[len];
		System.arraycopy(data, offset, slice, 0, len);
		int used;
		try
		{
			// If write throws, the section is dropped and the whole slice counts as used, which
			// ends the loop in processMpeg2Packet.
			used = section.write(slice);
		}
		catch (Exception e)
		{
			section = null;
			return len;
		}
		int sectionLength = section.getSectionLength();
		// A negative section length means it is not known yet. The 3 bytes added are the table id
		// and length fields, so a length of 13 gives 16 bytes.
		int total = sectionLength < 0 ? -1 : sectionLength + 3;
		// headerNotify runs once per section, as soon as headerLengthMin bytes are in (or the
		// whole section, if that is shorter).
		if (wanted == null && total > 0 && section.bytesWritten() >= Math.min(headerLengthMin, total))
		{
			List<IMPEG2SectionListener> targets = new ArrayList<IMPEG2SectionListener>(listeners);
			wanted = new boolean[targets.size()];
			for (int i = 0; i < wanted.length; i++)
				wanted[i] = targets.get(i).headerNotify(section);
		}
		if (total > 0 && section.bytesWritten() >= total)
		{
			MPEG2Section done = section;
			boolean[] doneWanted = wanted;
			section = null;
			wanted = null;
			// wanted is indexed by position in the snapshot taken at header time. Listeners added
			// since then get notWanted true.
			List<IMPEG2SectionListener> targets = new ArrayList<IMPEG2SectionListener>(listeners);
			for (int i = 0; i < targets.size(); i++)
			{
				boolean want = doneWanted != null && i < doneWanted.length && doneWanted[i];
				// Each listener reads the section from its start.
				done.rewind();
				targets.get(i).sectionNotify(done, !want);
			}
		}
		return used;
	}
}
