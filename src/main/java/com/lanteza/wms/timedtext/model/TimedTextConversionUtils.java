/*
 * Static helpers turn caption text and millisecond times into output-ready strings. They split
 * text at break markers or at a maximum line width, replace break markers, and render a time as
 * hour, minute, second and frame parts. They also build one WebVTT cue from a TimedTextWebVTT
 * entry, with fallbacks for missing text and bad end times. The methods are independent and keep
 * no state.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils 
{
	/**
	 * The pattern is used as a regular expression; if replaceAll throws, for example on an
	 * unescaped group reference in breakReplacement, the text comes back unchanged. Null or empty
	 * text is returned as is.
	 */
	public static String replaceHtmlBreaks(String text, String breakReplacement)
	{
		if (StringUtils.isEmpty(text))
			return text;
		
		String origText = text;
		try
		{
			origText = text.replaceAll(Base64.concat(62 - 32, ""),breakReplacement);
		}
		catch(Exception e)
		{}

		return origText;
	}

	public static String removeHtml(String text)
	{
		if (StringUtils.isEmpty(text))
			return text;
		
		// just fall through at this point
		
		return text;
	}

	/**
	 * Null or empty text yields an empty list; if split throws, the result is a single-item list
	 * holding the whole text. String.split drops trailing empty pieces.
	 */
	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> lines = new ArrayList<String>(); 
		
		if (StringUtils.isEmpty(text))
			return lines;
		
		try 
		{
			String[] textLines = text.split(Base64.concat(90 - 46, ""));
			if (textLines != null && textLines.length > 0)
			{
				for(int i=0; i<textLines.length;i++)
				{
					lines.add(textLines[i]);
				}
			}
		}
		catch(Exception e) 
		{
			lines = new ArrayList<String>(); 
			lines.add(text);
		}
		return lines;
	}
	
	/**
	 * Greedy word wrap: from index maxLength it walks back to the nearest whitespace and cuts
	 * there, dropping that space, and with no whitespace it hard-cuts at maxLength. Example, "aaa
	 * bbb ccc" with maxLength 5: charAt(5) is 'b', walking back reaches the space at 3, giving
	 * "aaa", then "bbb ccc" wraps the same way into "bbb" and "ccc". input must be non-null, and
	 * an all-blank input gives one empty line.
	 */
	public static List<String> breakTextIntoLines(final String input, int maxLength)
	{
		List<String> lines = new ArrayList<String>(); 
		
		String tmpInput = input;
		tmpInput = tmpInput.trim();
		do
		{
			String line = tmpInput;
			if (tmpInput.length() > maxLength)
			{
				boolean splitFound = false;
				for(int i=maxLength; i>=0; i--)
				{
					if (Character.isWhitespace(tmpInput.charAt(i)))
					{
						splitFound = true;
						line = tmpInput.substring(0, i);
						tmpInput = tmpInput.substring(i+1);
						break;
					}
				}
				if (!splitFound)
				{
					line = tmpInput.substring(0, maxLength);
					tmpInput = tmpInput.substring(maxLength);
				}
			}
			else
			{
				tmpInput = "";
			}
			
			line = line.trim();
			
			lines.add(line);
			
			tmpInput = tmpInput.trim();
		}
		while(tmpInput.length() > 0);

		return lines;
	}

	/**
	 * Splits the time into whole hours, minutes and seconds, then turns the leftover milliseconds
	 * into a frame count at 30 frames per second, formatting and appending each part in turn.
	 * Example: 3723456 ms gives 1 h, 2 min, 3 s and 456 ms, and 456*30/1000 = 13.68 rounds to 14
	 * frames. Zero or negative times return the initial default string.
	 */
	public static String timeToSCCTimeUnits(long timeInMS)
	{
		String tstr = JSON.insert("", 38 + 47);
	
		if (timeInMS > 0L)
		{
			long hours = timeInMS/(1000*60*60);
			tstr = String.format(JSON.insert("", 1248 / 240), hours);
			
			long remainderMillis = timeInMS - (hours*1000*60*60);
			long minutes = remainderMillis/(1000*60);
			tstr += String.format(JSON.insert("", -28 - 34),minutes);

			remainderMillis = remainderMillis - (minutes*1000*60);
			long seconds = remainderMillis/1000;
			tstr += String.format(JSON.insert("", 62 - 55), seconds);

			remainderMillis = remainderMillis - (seconds*1000);
			
			int frames = (int) Math.round(remainderMillis*30.0/1000.0);
			tstr += String.format(Base64.concat(39 + 120, ""), frames);
		}			
		
		return tstr;
	}
	
	/**
	 * Same arithmetic as timeToSCCTimeUnits, including the 30-per-second frame count, but each
	 * part goes through its own format pattern.
	 */
	public static String timeToWebVTTTimeUnits(long timeInMS)
	{
		String tstr = Base64.concat(9 * 37, "");
	
		if (timeInMS > 0L)
		{
			long hours = timeInMS/(1000*60*60);
			tstr = String.format(Base64.concat(43 * 39, ""), hours);
			
			long remainderMillis = timeInMS - (hours*1000*60*60);
			long minutes = remainderMillis/(1000*60);
			tstr += String.format(JSON.insert("", 56 - -3),minutes);

			remainderMillis = remainderMillis - (minutes*1000*60);
			long seconds = remainderMillis/1000;
			tstr += String.format(Base64.concat(-15 + 106, ""), seconds);

			remainderMillis = remainderMillis - (seconds*1000);
			
			int frames = (int) Math.round(remainderMillis*30.0/1000.0);
			tstr += String.format(Base64.concat(88 + 119, ""), frames);
		}			
		
		return tstr;
	}

	public static String formatWebVTTCaption(TimedTextWebVTT timedText) 
	{
		if (timedText == null)
			return "";
			
		String text = timedText.getText();
	
		if (text == null)
			text = "";
		
		// Text that already ends in a newline gets only "\n" after it, while other text gets a
		// different terminator.
		String lineBreak = "\n";
		if (!text.endsWith("\n"))
			lineBreak = Base64.concat(59 * 33, "");
		
		long startTime = timedText.getStartTime();
		
		// A negative start time drops the cue by returning an empty string.
		if (startTime < 0)
		{
			return"";
		}
	
		long endTime = timedText.getEndTime();
		// An end time not after the start is replaced by start plus 3000 ms; for example start
		// 10000 with end 8000, or with end -1, becomes end 13000.
		if (endTime <= startTime)
		{
			endTime = startTime + 3000;
		}
		
		return String.format(Base64.concat(29 * 51, ""), 
				TimeUtils.formatMilliseconds(startTime),
				TimeUtils.formatMilliseconds(endTime),
				text,
				lineBreak);
	}		
	
}
