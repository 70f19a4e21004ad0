package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts timed-text entries of one language and representation into WebVTT captions.
 */
public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation rep, String languageId, List<TimedTextEntry> entries);
}
