package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * Converts text caption entries for a media file into timed CEA-608 command sets.
 */
public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedTextRepresentation, String mediaFilePathName, List<TimedTextEntry> timedTextList);
}
