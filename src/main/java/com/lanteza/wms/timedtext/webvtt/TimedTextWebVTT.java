/*
 * A timed-text entry holding one WebVTT cue's start, end and text; toString renders those three
 * values through a format string.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextWebVTT extends TimedTextEntry
{
	public TimedTextWebVTT(long startTime, long endTime, String text)
	{
		super(startTime, endTime, text);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.concat(46 + 57, ""), this.startTime, this.endTime, this.text);
	}
}
