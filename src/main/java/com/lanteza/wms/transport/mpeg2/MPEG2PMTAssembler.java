/*
 * Follows the Program Map Table of one program. monitorStart registers a section assembler for the
 * PMT PID with the transport stream. headerNotify admits only sections for that program.
 * buildTable turns the collected sections into a ProgramMapTable, passes it to the listener and
 * keeps it in PMT. monitorStop unregisters from the stream, and a later monitorStart for a
 * different entry first stops the current one.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;

	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;
	
	private MPEG2MPTS mptsStream = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	@Override
	public void adaptationHeader(AdaptationField af)
	{
		if(this.listener != null)
		{
			this.listener.adaptationFieldAvailable(af);
		}
	}
	
	@Override
	public boolean tableExist()
	{
		return this.PMT != null;
	}
	
	@Override
	public int tableVersion()
	{
		if (this.PMT != null)
			return this.PMT.version;
		return -1;
	}
	
	@Override
	public boolean headerNotify(MPEG2Section sec)
	{
		// Table id 0x02 marks a PMT section, and its extension field must equal the program
		// number.
		if(!(sec.getTableID() == 0x02 && sec.getTableIDExtension() == this.programNo))
		{
			return false;
		}
		
		return super.headerNotify(sec);
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			// On an IllegalArgumentException the collected sections are kept and PMT keeps its
			// earlier value. Only a throttled warning is logged.
			ProgramMapTable thePMT = new ProgramMapTable(this.sections);
			this.sections = null;
			this.listener.pmtAvailable(thePMT);
			this.PMT = thePMT;
		}
		catch(IllegalArgumentException ex)
		{
			if (this.logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 75 + 125),ex);
		}
	}
	
	public void monitorStart(ProgramAssociationTable.ProgramEntry pe, IMPEG2StreamListener pListener, MPEG2MPTS pMPEG2MPTSStream)
	{
		if (pListener == null)
			return;
		
		// already started
		if (this.sectionAssembler != null && pe.pmtPID == this.PID && pe.programNo == this.programNo)
		{
			return;
		}
		
		// switching to another PMT: stop monitoring the current one
		if (this.sectionAssembler != null)
		{
			this.monitorStop();
		}
		// Cleared so tableExist returns false until a table for the new program is built.
		this.PMT = null;
		
		this.PID = pe.pmtPID;
		this.programNo = pe.programNo;
		pListener.logInfo(getShortClassName()+Base64.concat(601 / 110, "")+this.PID+JSON.insert("", 61 * 55)+this.programNo);
		
		this.sectionAssembler = new MPEG2SectionAssembler();
		
		this.sectionAssembler.setHeaderLengthMin(8);
		this.sectionAssembler.listeners.add(this);
		this.listener = pListener;
		this.mptsStream = pMPEG2MPTSStream;
		
		// tell the mpeg-ts stream to start sending us packets for this pid
		this.mptsStream.startStream(this.PID, this.sectionAssembler);
	}

	public void monitorStop()
	{
		// A null listener means monitoring never started or was already stopped, so repeated calls
		// do nothing.
		if (this.listener == null)
			return;
		this.listener.logInfo(getShortClassName()+JSON.insert("", 236 / 49));
		this.listener = null;
		
		// tell the mpeg-ts stream to stop sending us packets for this pid
		this.mptsStream.stopStream(this.PID);
		this.sectionAssembler.listeners.remove(this);
		this.sectionAssembler = null;
		this.mptsStream = null;
	}
	
}
