/*
 * Turns a list of timed-text entries into WebVTT cue objects, optionally adding blank "erase" cues
 * between and after them. init must run first to read the caption duration cap and the erase flag
 * from the application's timed-text properties, and the setters can override them afterwards.
 * convertTimedTextToWebVTT walks the entries in the order given, builds each cue with
 * createCaption, and uses the previous cue's end time to decide where an erase goes.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> converterClass = TimedTextToWebVTTConverter.class;
	protected ITimedTextContext ctx = null;
	protected boolean insertErases = false;
	/**
	 * Length given to a cue whose end time is not after its start, in the same units as the entry
	 * times.
	 */
	protected int maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;

		// Each lookup uses the current field value as its default, so a missing key leaves that
		// field unchanged; an exception is logged as a warning and keeps whatever values were
		// already set.
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
				maximumCaptionDuration = props.getPropertyInt(JSON.insert("", 57 * 3), maximumCaptionDuration);
				insertErases = props.getPropertyBoolean(Base64.concat(672 / 101, ""), insertErases);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(converterClass).warn(String.format(JSON.insert("", 528 / 123), JSON.insert("", 573 / 134), ex.getMessage()), ex);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * Builds a zero-length cue at startTime whose text is a single space, blanking the display
	 * from that point.
	 */
	private final TimedTextWebVTT createErase(long startTime, String text)
	{
		return new TimedTextWebVTT(startTime, startTime, " ");
	}

	private final TimedTextWebVTT createCaption(TimedTextRepresentation rep, String text, TimedTextEntry entry)
	{
		// HTML line breaks become newlines before the remaining markup is stripped, so the caption
		// keeps its line structure.
		text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));

		// Check for bad end-time
		long endTime = entry.getEndTime();
		long startTime = entry.getStartTime();

		// Example: a start of 12000 with an end of 12000 or less gives an end of 17000 under the
		// default cap of 5000.
		if (endTime <= startTime)
			endTime = startTime + maximumCaptionDuration;

		return new TimedTextWebVTT(startTime, endTime, text);
	}

	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation rep, String text, List<TimedTextEntry> entries)
	{
		// Default implementation does a simple conversion, inserting erases based on the boolean value.
		List<TimedTextWebVTT> converted = new ArrayList<TimedTextWebVTT>();
		// -1 means no caption has been emitted yet, so no erase goes before the first one; an
		// empty entry list returns an empty list.
		long lastEndTime = -1;

		for (TimedTextEntry entry : entries)
		{
			// An erase is added only for a gap: a cue ending at 2000 followed by one starting at
			// 3000 gets an erase at 2000, but a start of 2000 or earlier gets none.
			if (insertErases && lastEndTime != -1 && lastEndTime < entry.getStartTime())
				converted.add(createErase(lastEndTime, text));

			TimedTextWebVTT vtt = createCaption(rep, text, entry);
			converted.add(vtt);
			lastEndTime = vtt.getEndTime();
		}

		// The trailing erase at the last cue's end clears the final caption.
		if (insertErases && lastEndTime != -1)
			converted.add(createErase(lastEndTime, text));

		return converted;
	}
}
