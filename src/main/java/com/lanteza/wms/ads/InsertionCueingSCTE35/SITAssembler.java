/*
 * Watches one PID of an MPEG2MPTS stream for splice information sections. monitorStart creates an
 * MPEG2SectionAssembler, registers this object as its listener and starts the stream into it.
 * headerNotify accepts only table ID 0xFC, and sectionNotify parses each good section into a
 * SpliceInformationTable and hands it to the stream listener. monitorStop undoes this wiring and
 * must only follow monitorStart, because it dereferences the stored stream and assembler.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{

	private MPEG2SectionAssembler		sectionAssembler	= null;
	private int							streamPid			= -1;
	private MPEG2MPTS					mpts				= null;
	protected boolean					deliverSection		= false;

	public IMPEG2StreamListener			listener			= null;

	public SpliceInformationTable		sit					= null;

	@Override
	public void adaptationHeader(AdaptationField header)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(header);
	}

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Answers false for any table ID other than 0xFC, which is the same ID that the
		// SpliceInformationTable constructor demands.
		return section.getTableID() == SpliceInformationTable.SIT_TABLE_ID;
	}

	@Override
	public void sectionNotify(MPEG2Section section, boolean isJunk)
	{
		if (!isJunk)
		{
			try
			{
				// The listener is checked before parsing, so with no listener the section is never
				// decoded. A parse failure is caught and reported through logError, so it does not
				// propagate into the assembler.
				if (listener != null)
				{
					listener.sitAvailable(new SpliceInformationTable(section));
				}
			}
			catch (Exception e)
			{
				if (listener != null)
					listener.logError(Base64.concat(-40 - 57, ""), e);
			}
		}
		else
		{
			// Junk sections are logged only at info level, and only when the listener's
			// logThrottleDoLog allows it.
			if (listener != null && listener.logThrottleDoLog())
				listener.logInfo(Base64.concat(93 + 70, ""));
		}
	}

	public void monitorStart(int pid, IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		sectionAssembler = new MPEG2SectionAssembler();
		sectionAssembler.setHeaderLengthMin(3);
		sectionAssembler.listeners.add(this);
		this.listener = listener;
		this.mpts = mpts;
		this.streamPid = pid;
		this.mpts.startStream(pid, sectionAssembler);
	}

	public void monitorStop()
	{
		// The listener is cleared first, so a section callback that arrives while the stream is
		// stopping finds it null and does nothing.
		this.listener = null;
		this.mpts.stopStream(streamPid);
		this.sectionAssembler.listeners.remove(this);
		this.sectionAssembler = null;
		this.mpts = null;
	}
}
