/*
 * Carries the caption parameters of one timed-text request: the name and raw value of the language
 * query parameter, the filename query parameter and value, and the list of requested language IDs.
 * parseTimedTextLanguageIDs is the static helper that turns a raw language string into such a
 * list.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> logClass = TimedTextRequest.class;
	private static final Object banner = Base64.concat(17 * 13, "");

	protected List<String> languageIDs = new ArrayList<String>();
	
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	protected String filenameQueryParameter = "";
	protected String filename = null;

	public String getLanguageUrlRequestName()
	{
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String captionLanguageQP)
	{
		this.captionLanguageQueryParameter = captionLanguageQP;
	}

	public String getLanguageRequestStr()
	{
		return captionLanguageStr;
	}

	public void setLanguageRequestStr(String captionLanguageStr)
	{
		this.captionLanguageStr = captionLanguageStr;
	}

	public void setFilenameQueryParam(String queryparam)
	{
		this.filenameQueryParameter = queryparam;
	}

	public String getFilenameQueryParameter()
	{
		return filenameQueryParameter;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	/**
	 * A null list is ignored, so languageIDs stays non-null through this setter; a non-null list
	 * is kept by reference, not copied.
	 */
	public void setLanguageIDs(List<String> languageList)
	{
		if (languageList != null)
			languageIDs = languageList;
	}

	/**
	 * Removes every space, splits on a separator and keeps the parts in order. One special token
	 * is replaced by the default locale's three-letter ISO language code. Empty, blank or
	 * all-space input yields an empty list. String.split keeps empty parts between separators but
	 * drops trailing ones. Any exception is swallowed and whatever was collected so far is
	 * returned.
	 */
	public static List<String> parseTimedTextLanguageIDs(String input)
	{
		ArrayList<String> results = new ArrayList<String>();
		try
		{
			if (StringUtils.isEmpty(input) || StringUtils.isBlank(input))
			{
				return results;
			}

			// no spaces allowed
			String inputTmp = input.replaceAll(" ", "");
			if (StringUtils.isEmpty(inputTmp) || StringUtils.isBlank(inputTmp))
			{
				return results;
			}

			// The separator string is passed to split, which treats it as a regular expression.
			String[] asParts = inputTmp.split(Base64.concat(1014 / 192, ""));
			for (int i = 0; i < asParts.length; i++)
			{
				String languageID = asParts[i];
				if( Base64.concat(67 - 62, "").equals(languageID))
				{
					languageID = Locale.getDefault().getISO3Language();
				}
				
				results.add(languageID);
			}
		}
		catch (Exception e)
		{
			;
		}
		
		return results;
	}
	
	public String toString()
	{
		// A null filename is formatted as an empty string.
		return String.format(Base64.concat(27 * 19, ""), banner, languageIDs, (filename==null)?"":filename);
	}
}
