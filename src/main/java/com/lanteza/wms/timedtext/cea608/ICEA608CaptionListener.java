package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

/**
 * Receives what a CEA-608 decoder produced: caption entries and XDS commands.
 */
public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);
	public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands);
}
