/*
 * Turns a rendition's parsed timed-text entries into a list of AMF captions and optionally inserts
 * erase commands where the captions stop. init must run first: it stores the context and reads the
 * track type, default track index, maximum caption duration and erase setting from the
 * application's timed-text properties. convertTimedTextToAMF then goes through the entries in the
 * order given and builds each AMF item through the two private creators.
 */
package com.lanteza.wms.timedtext.amf;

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

public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
	private final static Class<TimedTextToAMFConverter> loggerClass = TimedTextToAMFConverter.class;
	
	protected ITimedTextContext ctx;
	protected String textTrackType = Base64.concat(14 - 17, "");
	protected int defaultTrackIndex = 99;
	protected boolean insertErases = true;
	/**
	 * In milliseconds if the caption times are; it gives the length of captions whose end time is
	 * not after their start.
	 */
	protected int maximumCaptionDuration = 5_000;

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		// Properties read before an exception keep their new values; the others keep the defaults
		// set in the fields above.
		try
		{
			WMSProperties timedtextProperties = this.ctx.getAppInstance().getTimedTextProperties();
			textTrackType = timedtextProperties.getPropertyStr(JSON.insert("", 61 * 3), textTrackType);
			defaultTrackIndex = timedtextProperties.getPropertyInt(Base64.concat(2 - 36, ""), defaultTrackIndex);
			maximumCaptionDuration = timedtextProperties.getPropertyInt(JSON.insert("", 45 + 106), maximumCaptionDuration);
			insertErases = timedtextProperties.getPropertyBoolean(JSON.insert("", 481 / 142), insertErases);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(41 * 19, ""), Base64.concat(-29 - 25, ""), e.getMessage()), e);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maxCaptionDuration)
	{
		this.maximumCaptionDuration = maxCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	@Override
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageId, List<TimedTextEntry> captions)
	{
		List<TimedTextAMF> amfList = new ArrayList<>();

		// -1 means no caption has been emitted yet, so no erase is inserted before the first one
		// and none at the end of an empty input.
		long lastEndTime = -1;
		TimedTextAMF amf;
		for (TimedTextEntry caption : captions)
		{
			// Check for missing erase entries
			if (insertErases)
			{
				// An erase is inserted only when there is a real gap. Captions 0–2000 and
				// 3000–4000 give: caption, erase at 2000, caption, erase at 4000. If the second
				// caption starts at 2000, no erase goes between them.
				if (lastEndTime != -1 && lastEndTime < caption.getStartTime())
				{
					TimedTextAMF eraseCaption = createEraseEntry(lastEndTime, languageId);
					amfList.add(eraseCaption);
				}
			}

			// Add the caption
			amf = createCaptionEntry(representation, languageId, caption);
			amfList.add(amf);
			// This uses the end time after createCaptionEntry has adjusted it, so the erase
			// positions follow the extended end times.
			lastEndTime = amf.getEndTime();
		}

		// Add the last erase caption
		if (insertErases)
		{
			if (lastEndTime != -1)
			{
				TimedTextAMF eraseCaption = createEraseEntry(lastEndTime, languageId);
				amfList.add(eraseCaption);
			}
		}

		return amfList;
	}

	private final TimedTextAMF createEraseEntry(long startTime, String languageId)
	{
		// A single space and a start equal to the end make a zero-length clear command at the
		// given time.
		return new TimedTextAMF(startTime, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
	}

	private final TimedTextAMF createCaptionEntry(TimedTextRepresentation representation, String languageId, TimedTextEntry caption)
	{
		String text = caption.getText();
		// HTML line breaks become newlines before the rest of the markup is removed.
		text = TimedTextConversionUtils.replaceHtmlBreaks(text, "\n");
		text = TimedTextConversionUtils.removeHtml(text);

		long endTime = caption.getEndTime();
		long startTime = caption.getStartTime();
		// A missing or inverted end time is replaced. For example, start 10000 and end 0 with the
		// default 5000 give an end of 15000.
		if (endTime <= startTime)
		{
			endTime = startTime + maximumCaptionDuration;
		}

		return new TimedTextAMF(startTime, endTime, text, textTrackType, languageId);
	}
}
