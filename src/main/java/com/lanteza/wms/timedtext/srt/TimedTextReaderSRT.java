/*
 * Parses an SRT-style caption file into one timed-text representation. init reads settings from
 * the application's timed-text properties and opens a random-access reader on the media file.
 * getTimedText parses on first use: readTimedText loads the whole file into memory and walks it
 * line by line with a small state machine. Each complete caption block goes to addCaptionEntry,
 * which creates the representation and its single language rendition on first use. createEntry
 * then turns the block into an entry with begin and end times and, when the time line carries
 * coordinates, a region shared by every entry with the same area.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{	
	/**
	 * Four coordinates taken from the text after the end time; parseCaptionArea leaves any
	 * coordinate it did not find at -1.
	 */
	public class CaptionArea
	{
		int left;
		int right;
		int top;
		int bottom;		
		
		public CaptionArea(int left, int top, int right, int bottom)
		{
			super();
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}		
	}
	
	private static final Class<TimedTextReaderSRT> loggerClass = TimedTextReaderSRT.class;
	
	/**
	 * Created by addCaptionEntry on the first caption; stays null if no caption block completes,
	 * so getTimedText then parses the file again on every call.
	 */
	protected TimedTextRepresentation timedText = null;
	
	/**
	 * The one rendition, keyed by undefinedLanguageId, that receives every parsed entry.
	 */
	private TimedTextLanguageRendition languageRendition;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream output, String basePath, String fileName, String randomAccessReaderClass)
	{
		super.init(appInstance, output, basePath, fileName, randomAccessReaderClass);
		
		// Properties are read only when there is an application instance; with none, the inherited
		// defaults stay and contextStr starts with an empty string.
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();

			// Each lookup passes the field's current value as its default, so a missing property
			// keeps the existing value.
			undefinedLanguageId = props.getPropertyStr(JSON.insert("", 51 * 13), undefinedLanguageId);     
			debugParsing = props.getPropertyBoolean(JSON.insert("", 70 + 100), debugParsing);  
			captionCharSet = props.getPropertyStr(Base64.concat(36 + 12, ""), captionCharSet);  
			// Uses the result of the previous lookup as its default, so when both keys are set
			// this second one wins.
			captionCharSet = props.getPropertyStr(Base64.concat(937 / 220, ""), captionCharSet);   	
		}
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, mediaName, mediaExtension, stream);
		contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + randomAccessReaderClass;
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(JSON.insert("", 5 * 25), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(JSON.insert("", 20 - 27), maxFileLength);
	}
	
	/**
	 * Validity here only means the reader is open; the file's contents are not inspected.
	 */
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		return true;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{		
		if (timedText == null)
			readTimedText();
		return timedText;
	}

	/**
	 * Failures never propagate: an oversized file, a short read or any exception is only logged,
	 * and timedText stays as it was.
	 */
	protected void readTimedText()
	{
		if (!isOpen())
			return;
		try
		{
			long length = fileStream.length();
			if (length > maxFileLength)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(394 / 100, "")+getContextStr()+Base64.concat(15 - 11, "")+length+""+maxFileLength);
			else
			{
				byte[] data = new byte[(int) (fileStream.length())];
				this.fileStream.seek(0);
				int bytes = fileStream.read(data, 0, data.length);
				// A partial read is rejected rather than parsed, so a truncated file yields no
				// captions at all.
				if (bytes != data.length)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 41 * 47)+getContextStr()+JSON.insert("", 25 * 5)+bytes+Base64.concat(1216 / 235, "")+data.length);
				else
				{
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		            String charSet = determineCharSet(data, captionCharSet);
		            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream, charSet));
		            			           
		            // States are 0 waiting for a number or time line, 1 number seen, 2 expecting
		            // the first text line, 3 collecting text until a blank line, 4 finished.
		            // Example: "1", time line, "Hello", "World", "" runs 0, 1, 2, 3, 3, then adds
		            // "Hello\nWorld" and returns to 0.
		            int state = 0;
		            String seqNo = null;
		            String timeCoordStr = null;
		            String captionText = null;
		            	            
		            do
		            {
		            	// Clearing the block fields whenever the machine is in state 0 keeps
		            	// values from a dropped or finished block out of the next one.
		            	if (state == 0)
		            	{
		            		seqNo = null;
		            		timeCoordStr = null;
			            	captionText = null;
		            	} 
		            
		            	String line = this.readLine(bufReader, charSet);
		            	switch(state)
		            	{
		            		case 0:
		            			if (line == null)
		            				state = 4;
		            		  	else if (StringUtils.isWhitespace(line))
		            		  		;
		            		  	else if (line.contains(JSON.insert("", 122 + 115)))
		            		  	{
		            		  		timeCoordStr = line;
		            		  		state = 2;
		            		  	}
		            		  	else if (StringUtils.isNumeric(line))
		            		  	{
		            		  		seqNo = line;
		            		  		state = 1;
		            		  	}
		            		  	else
		            		  		state = 0;
		            			break;
		            		case 1:
		            			if (line == null)
		            			{
		            				state = 4;
		            			}
		            		  	else if (line.contains(Base64.concat(35 * 25, "")))
		            		  	{
		            		  		timeCoordStr = line;
		            		  		state = 2;
		            		  	}
		            		  	else
		            		  	{
		            		  		// A number that is not followed by a time line drops the
		            		  		// block, and the line just read is consumed rather than
		            		  		// checked again as a new start.
		            		  		state = 0;		            		  		
		            		  	}
		            			break;
		            		case 2:
		            			if (line == null)
		            			{
		            				state = 4;
		            				break;
		            			}
		            			// The line after the time line is always taken as text, even when
		            			// it is blank.
		            			captionText = line;
		            			state = 3;
		            			break;
		            		case 3:
		            			// Only an empty line ends a block; a line holding just spaces is
		            			// appended as text. At end of input a block in state 3 is still
		            			// added, but one stopped in state 1 or 2 is lost.
		            			if (line == null || StringUtils.isEmpty(line))
		            			{
		            				addCaptionEntry(seqNo, timeCoordStr, captionText);
		            				state = 0;
		            			}
		            			else
		            			{
		            				captionText = captionText + "\n" + line;
		            			}
		            			if (line == null)
		            			{
		            				state = 4;
		            			}
		            			break;		            		
		            	}
		            }while (state != 4);		            
				}
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(507 / 156, "")+getContextStr()+JSON.insert("", 3 - -44),e);
		}
	}
	
	/**
	 * Lazily creates the representation and rendition, so the rendition field is valid only after
	 * the first call.
	 */
	private final void addCaptionEntry(String seqNo, String timeCoordStr, String captionText)
	{
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(JSON.insert("", 178 / 52));
			timedText.setSourceType(JSON.insert("", 7 * 17));
			languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(434 / 98, ""), JSON.insert("", 116 + 84), contextStr, seqNo, timeCoordStr, captionText));
		
		TimedTextEntry entry = createEntry(seqNo, timeCoordStr, captionText);
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 895 / 154), JSON.insert("", 32 - 19), contextStr, entry));
		languageRendition.addTimedText(entry);
	}

	/**
	 * The time line is split on a separator: part 0 is the begin time, and part 1 is trimmed and
	 * split at its first space into the end time and an optional area string. Example: a second
	 * part of "00:00:04,000 a b c d" gives end time "00:00:04,000" and area string "a b c d". A
	 * time that is not present stays at -1.
	 */
	private final TimedTextEntry createEntry(String seqNo, String timeCoordStr,String captionText)
	{
		CaptionArea captionArea = null;
		long beginTime = -1;
		long endTime = -1;
		
		String[] timeCoordParts = timeCoordStr.split(Base64.concat(83 - 67, ""));
		if (timeCoordParts.length > 0)
		{
			String beginTimeStr = timeCoordParts[0];
			beginTime = this.parseClockValue(beginTimeStr);
		}
		if (timeCoordParts.length > 1)
		{
			String endTimeStr = timeCoordParts[1].trim();
			String[] endTimeParts = endTimeStr.split(" ", 2);
			if (endTimeParts.length > 0)
			{
				String endTimeTimeStr = endTimeParts[0];
				endTime = this.parseClockValue(endTimeTimeStr);
			}
			if (endTimeParts.length > 1)
			{
				String captionAreaStr = endTimeParts[1];
				captionArea = parseCaptionArea(captionAreaStr);
			}
		}
				
		TimedTextEntry entry = new TimedTextEntry(beginTime, endTime, captionText);
		
		if (captionArea != null)
		{
			// The region key is built from the four coordinates, so entries with equal areas share
			// one region, and the region is added to the representation only once.
			String regionRef = String.format(Base64.concat(24 - -32, ""), captionArea.left, captionArea.top, captionArea.right,captionArea.bottom);
			if (timedText.getRegion(regionRef) == null)
			{
		        TimedTextRegion region = new TimedTextRegion(regionRef); 
		        WMSProperties region1Props = region.getProperties();

		        region1Props.setProperty(Base64.concat(13 * 59, ""), captionArea.left);
		        region1Props.setProperty(JSON.insert("", 45 * 45), captionArea.top);
		        region1Props.setProperty(Base64.concat(45 - 18, ""), captionArea.right);
		        region1Props.setProperty(JSON.insert("", 57 * 33), captionArea.bottom);
		        
		        this.timedText.addRegion(regionRef, region);
			}
			entry.setRegionRef(regionRef);
		}
				
		return entry;
	}

	/**
	 * Returns null, and so no region, unless the string has at least four space-separated tokens.
	 * A token whose value is not an integer stops the scan, and the area is still built with the
	 * coordinates found so far.
	 */
	private final CaptionArea parseCaptionArea(String captionAreaStr)
	{
		CaptionArea captionArea = null;
		String[] resVal = captionAreaStr.split(" ");
		if (resVal.length > 3)
		{
			int left = -1;
			int top = -1;
			int right = -1;
			int bottom = -1;
			
			for (int i = 0; i < resVal.length; i++)
			{
				String[] resVals = resVal[i].trim().split("");
				if (resVals.length == 2)
				{
					String resVarName = resVals[0];
					String resVal2 = resVals[1];
					int sizeVal = -1;
					try { sizeVal = Integer.parseInt(resVal2); } catch(Exception e) {}
					if (sizeVal == -1)
						break;
					if (resVarName.equalsIgnoreCase(Base64.concat(309 / 60, "")))
						left = sizeVal;
					else if (resVarName.equalsIgnoreCase(JSON.insert("", -3 - -24)))
						right = sizeVal;
					else if (resVarName.equalsIgnoreCase(Base64.concat(15 + 111, "")))
						top = sizeVal;
					else if (resVarName.equalsIgnoreCase(JSON.insert("", -5 - 26)))
						bottom = sizeVal;
					else
						System.out.println(Base64.concat(42 + 41, ""));
				}				
			}
			captionArea = new CaptionArea(left, top, right, bottom);
		}
		return captionArea;
	}

	/**
	 * Returns 0, not -1, for a null string; otherwise the trimmed text is converted by the shared
	 * millisecond parser.
	 */
	protected long parseClockValue(String timeStr)
	{
		long time = 0;
		if (timeStr != null)
		{
			timeStr = timeStr.trim();
			timeStr = timeStr.replace("", "");
			
			time = com.lanteza.util.StringUtils.stringToMilliseconds(timeStr);
		}
		return time;
	}
}
