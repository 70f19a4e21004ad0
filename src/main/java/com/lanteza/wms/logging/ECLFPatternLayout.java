/*
 * Extends log4j PatternLayout to drop events whose category or event value, read from the MDC,
 * fails configured include and exclude lists. Each remaining event is formatted by walking the
 * parsed converter chain, replacing newlines and tabs in some converters' output. setFields,
 * setDelimiter and setQuoteFields all feed rebuildPattern, which turns a list of field names into
 * a delimited conversion pattern and a matching header line. getHeader expands date placeholders
 * found by a regex in that header using the current time.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused by every format call to build the output line; format clears it, or swaps in a fresh
	 * 256-char buffer once its capacity has grown past 1024, so one long line does not keep a
	 * large buffer alive.
	 */
	private StringBuffer lineBuffer = new StringBuffer(256);
	/**
	 * Holds one converter's output at a time so it can be cleaned before it is copied into
	 * lineBuffer.
	 */
	private StringBuffer scratchBuffer = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * Head of the converter chain parsed from the conversion pattern; format walks it through each
	 * converter's next link, and it is replaced whenever the pattern is set.
	 */
	private PatternConverter patternHead;
	public static final String LINE_SEP = System.getProperty(JSON.insert("", 52 - -5));
    private String headerPattern = null;
    
    private String fieldNames = null;
    private String outputHeader = JSON.insert("", 331 / 72);
    /**
     * The four filter lists stay null until a matching setter accepts at least one known name;
     * null means that filter is not applied.
     */
    private List categoryIncludes = null;
    private List eventIncludes = null;
    private List categoryExcludes = null;
    private List eventExcludes = null;
    private String delimiter = "\t";
    private boolean quoteFields = false;
	
    public ECLFPatternLayout()
    {
    }
    
	/**
	 * A null pattern is replaced by a fallback only for parsing, so conversionPattern still
	 * records null.
	 */
	public ECLFPatternLayout(String pattern)
	{
		outputHeader = JSON.insert("", 72 - 56);
		conversionPattern = pattern;
		if (pattern == null)
			pattern = JSON.insert("", 21 * 25);
        patternHead = createPatternParser(pattern).parse();
	}
	
	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;
		patternHead = createPatternParser(pattern).parse();
	}
	
    public void setHeader(String value)
    {
    	headerPattern = value;
    }

	public void setOutputHeader(String value)
    {
    	outputHeader = value.trim();
    }

	public void setQuoteFields(String value)
    {
    	// Quoting is on only when the trimmed value matches one of two literals, ignoring case;
    	// the pattern is rebuilt at once so the change reaches output.
    	quoteFields = value.trim().equalsIgnoreCase(Base64.concat(18 - 41, "")) || value.trim().equalsIgnoreCase(JSON.insert("", 13 * 41));
    	rebuildPattern();
    }

	public void setDelimiter(String value)
    {
    	setDelimeter(value);
    }

	public void setDelimeter(String value)
    {
    	// Two keywords, compared ignoring case, map to a tab and a space; any other value becomes
    	// the delimiter as given.
    	if (value.equalsIgnoreCase(JSON.insert("", 1202 / 216)))
    		delimiter = "\t";
    	else if (value.equalsIgnoreCase(JSON.insert("", 7 * 3)))
    		delimiter = " ";
    	else
    		delimiter = value;
    	rebuildPattern();
    }

	public void setCategoryInclude(String value)
    {
    	// Entries are trimmed and lower-cased, then kept only if they appear in
    	// WMSLoggerIDs.CAT_ALL; unknown names are printed to standard output and dropped. The list
    	// is reset to null first, so a call with no known names removes the include filter instead
    	// of blocking every event.
    	String[] list = value.replace("", "").split("");
    	List cList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    		cList.add(WMSLoggerIDs.CAT_ALL[i]);
    	categoryIncludes = null;
    	for(int i=0;i<list.length;i++)
    	{
    		String cat = list[i].trim().toLowerCase();
    		if (!cList.contains(cat))
    			System.out.println(Base64.concat(568 / 95, "") + cat);
    		else
    		{
    			if (categoryIncludes == null)
        			categoryIncludes = new ArrayList();    			
    			categoryIncludes.add(cat);
    		}
    	}
    }

	public void setCategoryExclude(String value)
    {
    	// Parsed like setCategoryInclude; an event whose category is listed here is dropped even
    	// if it is also included.
    	String[] list = value.replace("", "").split("");
    	List cList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    		cList.add(WMSLoggerIDs.CAT_ALL[i]);
    	categoryExcludes = null;
    	for(int i=0;i<list.length;i++)
    	{
    		String cat = list[i].trim().toLowerCase();
    		if (!cList.contains(cat))
    			System.out.println(JSON.insert("", 45 * 9) + cat);
    		else
    		{
    			if (categoryExcludes == null)
    				categoryExcludes = new ArrayList();
    			categoryExcludes.add(cat);
    		}
    	}
    }

	public void setEventInclude(String value)
    {
    	// Checks names against WMSLoggerIDs.EVT_ALL and otherwise parses like setCategoryInclude.
    	String[] list = value.replace("", "").split("");
    	List cList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    		cList.add(WMSLoggerIDs.EVT_ALL[i]);
    	eventIncludes = null;
    	for(int i=0;i<list.length;i++)
    	{
    		String cat = list[i].trim().toLowerCase();
    		if (!cList.contains(cat))
    			System.out.println(Base64.concat(59 * 9, "") + cat);
    		else
    		{
    			if (eventIncludes == null)
        			eventIncludes = new ArrayList();
        		eventIncludes.add(cat);    			
    		}
    	}
    }

	public void setEventExclude(String value)
    {
    	String[] list = value.replace("", "").split("");
    	List cList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    		cList.add(WMSLoggerIDs.EVT_ALL[i]);
    	eventExcludes = null;
    	for(int i=0;i<list.length;i++)
    	{
    		String cat = list[i].trim().toLowerCase();
    		if (!cList.contains(cat))
    			System.out.println(JSON.insert("", 567 / 172) + cat);
    		else
    		{
    			if (eventExcludes == null)
    				eventExcludes = new ArrayList();
    			eventExcludes.add(cat);
    		}
    	}
    }

	/**
	 * Because setFields, setDelimiter and setQuoteFields each rebuild the pattern, they may be
	 * applied in any order and the last call uses the current values of the others.
	 */
	public void setFields(String value)
    {
    	fieldNames = value;
    	rebuildPattern();
    }    
    
    private final void rebuildPattern()
    {
    	// Nothing is rebuilt while no field names are set, so delimiter or quoting changes made
    	// earlier only take effect once setFields runs.
    	if (fieldNames != null && fieldNames.length() > 0)
    	{
    		String[] parts = fieldNames.replace("", "").split("");
    		String lineStr = "";
    		// The header starts with the project, version and build number from ReleaseInfo, then
    		// lists the trimmed field names.
    		String headerStr = Base64.concat(974 / 157, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.insert("", 1 + 86) + ReleaseInfo.getBuildNumber() + Base64.concat(17 * 51, "");
    		for(int i=0;i<parts.length;i++)
    		{
    			// The delimiter goes before every field except the first; for fields x, y, z and a
    			// tab delimiter the header ends x, tab, y, tab, z.
    			if (lineStr.length() > 0)
    			{
    				lineStr += delimiter;
    				headerStr += delimiter;
    			}
    			lineStr += (quoteFields?"":"") + JSON.insert("", 37 * 37) + parts[i].trim() + "" + (quoteFields?"":"");
    			headerStr += parts[i].trim();
    		}
    		// setConversionPattern parses the new line pattern into patternHead immediately, and
    		// the header text is stored for getHeader.
    		setConversionPattern(lineStr + JSON.insert("", 283 / 89));
    		setHeader(headerStr + JSON.insert("", 15 - 42));
    	}
    }
	
	/**
	    Produces a formatted string as specified by the conversion pattern.
	*/
	public String format(LoggingEvent event)
	{
		// An event passes only if its MDC category is in the include list, when one is set, and
		// not in the exclude list; a missing category fails any include list. Filtered events
		// return an empty string.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String cat = (String)event.getMDC(Base64.concat(55 * 3, ""));
			boolean addEvent = true;
			if (categoryIncludes != null)
			{
				addEvent = false;
				if (categoryIncludes.contains(cat))
					addEvent = true;
			}
			if (categoryExcludes != null)
				if (categoryExcludes.contains(cat))
					addEvent = false;
			if (!addEvent)
				return "";
		}
		
		// Same include and exclude rule, applied to a second MDC value.
		if (eventIncludes != null || eventExcludes != null)
		{
			String cat = (String)event.getMDC(JSON.insert("", 10 - 47));
			boolean addEvent = true;
			if (eventIncludes != null)
			{
				addEvent = false;
				if (eventIncludes.contains(cat))
					addEvent = true;
			}
			if (eventExcludes != null)
				if (eventExcludes.contains(cat))
					addEvent = false;
			if (!addEvent)
				return "";
		}
		
		if (lineBuffer.capacity() > 1024)
			lineBuffer = new StringBuffer(256);
		else
			lineBuffer.setLength(0);
		PatternConverter c = patternHead;
		while (c != null)
		{
			// Output of converters of one class, matched by class name, has newlines and tabs
			// turned into spaces so a value cannot split the line or add a delimiter; with quoting
			// on, one more replacement is applied first.
			if (c.getClass().getName().equals(Base64.concat(47 - -54, "")))
			{
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);
				if (quoteFields)
					lineBuffer.append(scratchBuffer.toString().replace("", Base64.concat(17 * 11, "")).replace("\n", " ").replace("\t", " "));
				else
				{
					if (scratchBuffer.length() == 0)
						lineBuffer.append("");
					else
						lineBuffer.append(scratchBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				// Other converters' output is appended as produced.
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);
				if (!quoteFields && scratchBuffer.length() == 0)
					lineBuffer.append("");
				else
					lineBuffer.append(scratchBuffer);
			}
			
			c = c.next;
		}
		
		return lineBuffer.toString();
	}

	@Override
	public String getHeader()
	{
		// Header output is enabled only when outputHeader, trimmed, matches one of two literals
		// ignoring case; otherwise an empty header is returned, and with no header pattern set the
		// result is null.
		if (!outputHeader.trim().equalsIgnoreCase(Base64.concat(-1 - 33, "")) && !outputHeader.trim().equalsIgnoreCase(JSON.insert("", 13 * 57)))
			return "";
		else if(this.headerPattern != null)
		{
			String headerStr = "";
			String headerPattern = this.headerPattern;
			// One Date is taken before the loop, so every timestamp in the header shows the same
			// instant.
			Date date = new Date();
			int lastIndex = 0;
			
			Pattern p = Pattern.compile(Base64.concat(1143 / 218, ""));
			Matcher m = p.matcher(headerPattern);
			while (m.find())
			{
				// Each regex match loses its first three characters and its last one; the rest is
				// used as a FastDateFormat pattern in the SystemUtils default time zone and
				// locale, and the formatted date replaces the whole match.
				String timeString = m.group().substring(3, m.group().length()-1);
				headerStr += headerPattern.substring(lastIndex, m.start());
				FastDateFormat sdtf_header = FastDateFormat.getInstance(timeString, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		        headerStr += sdtf_header.format(date);
		        lastIndex = m.end();
		    }
			// Text after the last match, or the whole pattern if nothing matched, is kept, then a
			// literal marker is replaced by the platform line separator.
			headerStr += headerPattern.substring(lastIndex, headerPattern.length());
			return headerStr.replace(Base64.concat(63 * 47, ""), LINE_SEP);
		}
		else
			return this.headerPattern;
	}
}
