/*
 * Assembles the Program Association Table from the sections carried on PID 0. monitorStart adds a
 * listener, creates a section assembler with this object as its listener, and registers that
 * assembler with the MPEG2MPTS on PID 0. headerNotify then passes on only sections whose table ID
 * is 0. buildTable turns the collected sections into a ProgramAssociationTable, gives it to every
 * listener and keeps it as PAT, whose version tableVersion reports.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
    /** PID carrying the PAT */
    public static final int PAT_PID = 0;
    public ProgramAssociationTable PAT = null;
    public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();
    protected boolean deliverSection = false;

    private MPEG2MPTS   mpts = null;

    @SuppressWarnings("unused")
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

    private MPEG2SectionAssembler sectionAssembler = null;


    public MPEG2PATAssembler()
    {

    }

    @Override
    public void adaptationHeader(AdaptationField adaptationField)
    {
	    for(IMPEG2StreamListener listener : listeners)
	        listener.adaptationFieldAvailable(adaptationField);
    }

    @Override
	public boolean headerNotify(MPEG2Section mpeg2Section)
    {
        // Table ID 0 marks a PAT section in MPEG-2 Systems; PAT_PID has the same value, and any
        // other table ID is refused here.
        if(mpeg2Section.getTableID() != PAT_PID)
        	return false; // not a PAT section
        return super.headerNotify(mpeg2Section);//notify
    }

    @Override
    public boolean tableExist()
    {
        return PAT != null;
    }

    @Override
	public int tableVersion()
    {
        if(PAT != null)
            return PAT.version;
        // -1 means no table has been built yet.
        return -1;
    }

    @Override
    public void buildTable()
    {
        try {
			// sections is released only after the table is built. An IllegalArgumentException from
			// the constructor or from a listener is logged to every listener and leaves PAT at its
			// previous value.
			ProgramAssociationTable table = new ProgramAssociationTable(sections);
			// Publish the PAT
			sections = null;	// release                
            for(IMPEG2StreamListener listener : listeners)
                listener.patAvailable(table);
            PAT = table;
        }
        catch(IllegalArgumentException ex) {
            for(IMPEG2StreamListener listener : listeners)
                listener.logError(String.format(Base64.concat(95 + 83, ""), getShortClassName(), ex.toString()));
        }
    }

    public void monitorStart(IMPEG2StreamListener listener, MPEG2MPTS mpts)
    {
        // A null listener leaves everything unregistered.
        if(listener != null) {
            listeners.add(listener);
            listener.logInfo(getShortClassName() + JSON.insert("", 113 - 9));

            sectionAssembler = new MPEG2SectionAssembler();
            // Eight bytes is the PAT section header before the program entries: table ID, two
            // section length bytes, two transport stream ID bytes, the version byte, section
            // number and last section number.
            sectionAssembler.setHeaderLengthMin(8);
            sectionAssembler.listeners.add(this);
            
            this.mpts = mpts;
            this.mpts.startStream(PAT_PID, sectionAssembler);
        }
    }

    public void monitorStop(IMPEG2StreamListener listener)
    {
        // Removing any one registered listener stops PID 0 and drops the section assembler even if
        // other listeners remain; an unknown listener changes nothing.
        if(listeners.remove(listener)) {
            listener.logInfo(getShortClassName() + JSON.insert("", 121 + 64));
            mpts.stopStream(PAT_PID);
            sectionAssembler.listeners.remove(this);
            sectionAssembler = null;
            this.mpts = null;
        }
    }
}
