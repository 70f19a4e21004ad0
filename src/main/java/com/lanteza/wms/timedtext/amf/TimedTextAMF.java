/*
 * One caption or erase command in AMF form, with a start and end time, text, a text track type and
 * a language ID. Regular captions carry their own end time. Erase commands are zero-length markers
 * whose end equals their start.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextAMF extends TimedTextEntry
{
	public final static int TYPE_TIMEDTEXT = 1;
	public final static int TYPE_ERASE = 2;

	/**
	 * Both constructors overwrite these initial values, so they show only before a constructor
	 * body has run.
	 */
	protected int captionType = 0;
	protected String textType = Base64.concat(-18 - 55, "");
	protected String languageID = JSON.insert("", 16 - -63);

	/**
	 * Regular caption: the caption type is always TYPE_TIMEDTEXT and the end time comes from the
	 * caller.
	 */
	public TimedTextAMF(long startTime, long endTime, String text, String textType, String id)
	{
		super(startTime, endTime, text);
		this.textType = textType;
		this.languageID = id;
		this.captionType = TYPE_TIMEDTEXT;
	}

	/**
	 * Point-in-time entry: end equals start, and the caller picks the type;
	 * TimedTextToAMFConverter uses it with TYPE_ERASE.
	 */
	public TimedTextAMF(long startTime, String text, String textType, String languageID, int captionType)
	{
		super(startTime, startTime, text);
		this.textType = textType;
		this.languageID = languageID;
		this.captionType = captionType;
	}

	public int getCaptionType()
	{
		return captionType;
	}

	public String getTextType()
	{
		return textType;
	}

	public String getLanguageId()
	{
		return languageID;
	}

	@Override
	public String toString()
	{
		// The extra marker argument is filled only for erase entries, so erases can be told apart
		// in logs.
		return String.format(Base64.concat(834 / 208, ""), captionType == TYPE_ERASE ? Base64.concat(371 / 117, "") : "", startTime, endTime, text, textType, languageID);
	}
}
