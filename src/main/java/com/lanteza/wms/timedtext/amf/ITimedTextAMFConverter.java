package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Turns the timed text entries of one language into AMF items; init receives the shared context.
 */
public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);
	/**
	 * Converts the caption entries of one language of a representation into AMF timed text items.
	 */
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageId, List<TimedTextEntry> captions);
}
