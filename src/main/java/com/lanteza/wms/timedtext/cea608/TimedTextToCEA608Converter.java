/*
 * Turns a list of timed text entries into CEA-608 caption command sequences, one TimedTextCEA608
 * per entry plus zero-length clear entries. init reads color, line width and character set from
 * the application's timed-text properties, and these fields, together with channel, then drive
 * every conversion. For each entry the text is split and wrapped into lines, and countCommandBytes
 * sizes a command array. buildCommands then fills that array with ENM, RCL and a preamble, then a
 * position code and a BAS code per line, then the character bytes packed two per command, and
 * finally EDM and EOC. countCommandBytes must apply the same padding rules as buildCommands, or
 * the array is sized wrongly.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;

	public static final int DEFAULT_COLOR = 0;

	/**
	 * channel selects the entry in every per-channel control-code table and the first index of
	 * COL0_HIBYTE, and color selects the first index of COL0_LOWBYTE, so both must stay inside
	 * those tables' bounds.
	 */
	protected int channel = 0;
	/**
	 * Maximum line width passed to breakTextIntoLines when each phrase is wrapped.
	 */
	protected int charsPerLine = 31;
	protected int color = DEFAULT_COLOR;
	/**
	 * Character set id passed to every encodeChar call; init may replace it from the application's
	 * timed-text properties.
	 */
	protected String characterSet = JSON.insert("", 1150 / 242);

	protected ITimedTextContext timedTextReaderContext = null;
	
	public TimedTextToCEA608Converter()
    {
    	
    }

	@Override
    public void init(ITimedTextContext timedTextReaderContext)
    {
    	this.timedTextReaderContext = timedTextReaderContext;
    	
		// Properties are read only when both the context and its application instance exist. Any
		// exception is logged as a warning, so fields read before the failure keep their new
		// values and the rest keep their defaults.
		try
		{
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance()!= null)
			{
				WMSProperties timedTextReaderProperties = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				color = timedTextReaderProperties.getPropertyInt(Base64.concat(47 * 25, ""), color);
				charsPerLine = timedTextReaderProperties.getPropertyInt(Base64.concat(12 - -4, ""), charsPerLine);
				characterSet = timedTextReaderProperties.getPropertyStr(Base64.concat(68 + 26, ""), characterSet);
			}
		}	
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(74 + 118, ""), JSON.insert("", 1169 / 195), ex.getMessage()), ex);
		}
    }

	public int getChannel()
    {
		return channel;
    }

	public void setChannel(int channel)
    {
		this.channel = channel;
    }

	public int getCharsPerLine()
    {
		return charsPerLine;
    }

	public void setCharsPerLine(int charsPerLine)
    {
		this.charsPerLine = charsPerLine;
    }

	public int getColor()
    {
		return color;
    }

	public void setColor(int color)
    {
		this.color = color;
    }

	public String getCharacterSet()
    {
		return characterSet;
    }

	public void setCharacterSet(String characterSet)
    {
		this.characterSet = characterSet;
    }
	

	// interface method
	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedTextRepresentation, String mediaFilePathName, List<TimedTextEntry> timedTextList)
	{
		List<TimedTextCEA608> timedTextCEA608List = new ArrayList<TimedTextCEA608>();
		
		// Null or empty input yields an empty list with no trailing clear entry.
		if (timedTextList == null || timedTextList.isEmpty())
			return timedTextCEA608List;
		
		long currentStartTime = -1;
		
		for(TimedTextEntry timedTextEntry: timedTextList)
		{
			// currentStartTime holds the previous entry's end time (-1 before the first entry), so
			// a clear goes in only when that end falls before the next start. Entries 0–2000 and
			// 3000–5000 give: entry, clear at 2000, entry, then the final clear at 5000.
			// Back-to-back or overlapping entries get no clear between them.
			if (currentStartTime != -1 && currentStartTime < timedTextEntry.getStartTime())
				timedTextCEA608List.add(this.createClearCommand(currentStartTime));
			
			// The conversion context is looked up again for each entry and may be null.
			TimedTextCEA608 timedTextCEA608 = this.convertEntry(getConversionContext(timedTextReaderContext), timedTextEntry);
			timedTextCEA608List.add(timedTextCEA608);

			currentStartTime = timedTextEntry.getEndTime();
		}
		
		// add final clear command
		timedTextCEA608List.add(this.createClearCommand(currentStartTime));
		
		return timedTextCEA608List;
	}
	
	private final CEACaptionConversionContext getConversionContext(ITimedTextContext timedTextReaderContext)
	{
	    // Walks from the context to the application instance to the vhost, and returns null as
	    // soon as any link is missing.
	    if (timedTextReaderContext == null)
	        return null;
	    
	    IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
	    if (appInstance == null)
	        return null;
	    
	    IVHost VHost = appInstance.getVHost();
	    if (VHost == null)
	        return null;
	    
	    return VHost.getCEACaptionConversionContext();
	}


	private final TimedTextCEA608 convertEntry(CEACaptionConversionContext context, TimedTextEntry timedTextEntry)
	{
		// Text is split on HTML breaks first; then each phrase has its markup stripped and is
		// wrapped to charsPerLine.
		List<String> lines = this.breakIntoLines(timedTextEntry.getText());
		
		// Commands are always built for field 0 with the converter's current character set and
		// channel.
		CEA608Command[] commands = buildCommands(context, lines, characterSet, channel, (short)0);

		if (ArrayUtils.isEmpty(commands))
			return null;
		
		return new TimedTextCEA608(timedTextEntry.getStartTime(), timedTextEntry.getEndTime(), commands);
	}
		
	private final List<String> breakIntoLines(String text)
	{
		List<String> lines = new ArrayList<String>();
		
		for(String phrase:TimedTextConversionUtils.breakOnHtmlBreaks(text))
		{
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(phrase), charsPerLine));
		}
		
		return lines;
	}

	private final TimedTextCEA608 createClearCommand(long startTime)
	{
		// A clear is a zero-length entry holding ENM then EDM for the current channel, on field 0.
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
	
		return new TimedTextCEA608(startTime, startTime, commands);
	}
	
	private final CEA608Command[] buildCommands(CEACaptionConversionContext context, List<String> lines, String charSetId, int channel, short fieldNum)
	{
		int FIXED_COMMAND_COUNT = 3;
		int LINE_COMMAND_COUNT = 2;
		int FINAL_COMMAND_COUNT = 2;
		int byteCount = countCommandBytes(context, lines, charSetId, channel);

		// Array length is 3 leading commands, 2 per line, one per packed byte pair, and 2 closing
		// commands. For 2 lines totalling 10 padded bytes that is 3 + 4 + 5 + 2 = 14.
		// countCommandBytes already rounds each line up to an even count, so byteCount / 2 loses
		// nothing.
		CEA608Command[] commands = new CEA608Command[FIXED_COMMAND_COUNT + (LINE_COMMAND_COUNT * lines.size()) + (byteCount / 2) + FINAL_COMMAND_COUNT];

		int commandNum = 0;
		commands[commandNum++] = new CEA608Command(fieldNum, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[commandNum++] = new CEA608Command(fieldNum, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		// The third leading command ORs the index-0 entry of COL0_HIBYTE for the channel with the
		// index-0 entry of COL0_LOWBYTE for the color.
		commands[commandNum++] = new CEA608Command(fieldNum, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));
		
		// Lines are bottom-aligned in 15 slots. With 2 lines the offset is 13, so they use indexes
		// 13 and 14. More than 15 lines clamp the offset to 0, and only the first 15 lines are
		// written.
		int lineOffset = (15 - lines.size());
		if (lineOffset < 0) 
			lineOffset = 0;
		
		for (int lineN=0; lineN < Math.min(lines.size(), 15); lineN++)
		{
			
			// Each line starts with a position/color code taken from the COL0 tables at its slot,
			// followed by the first BAS code.
			int mCommand = (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][lineOffset + lineN] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][lineOffset + lineN]);
			commands[commandNum++] = new CEA608Command(fieldNum, (short) (mCommand & 0xFFFF));	// set column and color
			commands[commandNum++] = new CEA608Command(fieldNum, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			
			String line = lines.get(lineN);
			int byteN = 0;
			
			for(int iChar = 0; iChar < line.length(); iChar++)
			{
				// get bytes to encode current element
				byte[] cea608Bytes = encodeChar(context, line, iChar, charSetId, channel);				
				
				for(int iByte = 0; iByte < cea608Bytes.length; iByte++)
				{
					// encode bytes
					if ((cea608Bytes[iByte] & 0xFF) < 0x20 && (byteN % 2) > 0)
					{
						commands[commandNum].command = (short) ((int)commands[commandNum].command | 0x80);
						byteN++;
						commandNum++;
					}
					// Even positions start a new command with the byte shifted into the high half;
					// odd positions OR the byte into the low half and advance. Bytes 0x41 and 0x42
					// give 0x4142 in one command.
					if ((byteN % 2) <= 0)
					{
						commands[commandNum] = new CEA608Command((short)0,(short)cea608Bytes[iByte]);
						byteN++;
						commands[commandNum].command = (short) ((int)commands[commandNum].command << 8);
					}
					else
					{
						commands[commandNum].command = (short)((int)commands[commandNum].command | (cea608Bytes[iByte]));
						byteN++;
						commandNum++;
					}
				}
			}
			
			// A line with an odd byte count is padded with 0x80 so the next line starts on a new
			// command; a lone 0x41 ends as 0x4180.
			if ((byteN % 2) > 0)
			{
				commands[commandNum].command = (short) ((int)commands[commandNum].command | 0x80);
				commandNum++;
			}
			
		}
		
		// Every sequence ends with EDM then EOC for the channel.
		commands[commandNum++] = new CEA608Command(fieldNum, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[commandNum++] = new CEA608Command(fieldNum, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);	// end of caption

		return commands;
	}

	/*
	Return the CEA-608 formatted bytes for UTF8 char
	*/
	private final byte[] encodeChar(CEACaptionConversionContext context, String line, int iChar, String charSetId, int channel)
	{	
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, line, iChar, charSetId, channel);
	}

	/*
	Count number of bytes used to encode lines
	*/
	private final int countCommandBytes(CEACaptionConversionContext context, List<String> lines, String charSetId, int channel)
	{

		// Mirrors the pairing in buildCommands without writing anything. An extra byte is counted
		// whenever a control byte (below 0x20) would fall in an odd position, and each line is
		// rounded up to an even count, so the total is always even.
		int byteN = 0;
		int byteN2;
		
		for(String line:lines)
		{
			byteN2 = 0;
			
			for(int iChar=0; iChar < line.length(); iChar++)
			{
				// get bytes to encode current element
				byte[] cea608Bytes = encodeChar(context, line, iChar, charSetId, channel);
				
				for(int iByte=0; iByte < cea608Bytes.length; iByte++)
				{
					
					// encode bytes
					if ((cea608Bytes[iByte] & 0xFF) < 0x20 && (byteN2 % 2) > 0)
						byteN2++;
					
					byteN2++;
				}
			}
			
			if (byteN2 % 2 > 0)
				byteN2++;
			
			byteN += byteN2;
		}
			
		return byteN; 
	}
}
