/*
 * Reads an SCC caption file through a random-access reader into a timed-text representation with
 * one undefined-language rendition. init opens the file stream; hasValidContents checks the size
 * and looks for a marker at the start of a line in the first 1000 bytes; getTimedText parses the
 * file on its first call. Header lines go to parseHeader and other non-blank lines to
 * parseCaptionLine, which splits each into a clock value and hex command words for the CEA-608
 * converter. The converter's collected captions are added to the rendition at the end.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	/**
	 * The converter keeps state across lines, so one instance serves the whole file and is flushed
	 * after the last line.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	/**
	 * Applied to every command parseCommands builds, so it must be set before the file is read.
	 */
	private short captionType = 0;

	@Override
	public void init(IApplicationInstance instance, IMediaStream stream, String source, String fileName, String extension)
	{
		super.init(instance, stream, source, fileName, extension);
		if(instance != null)
		{
			WMSProperties props = appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(Base64.concat(9 * 45, ""), undefinedLanguageId);
			
			debugParsing = props.getPropertyBoolean(JSON.insert("", 766 / 252), debugParsing);
		}
		
		fileStream = RandomAccessReaderFactory.createInstance(appInstance,
				randomAccessReaderClass, basePath, mediaName, mediaExtension,
				this.stream);
		// Instance context followed by the extension, or only the extension when there is no
		// instance.
		contextStr = (instance == null ? "" : instance.getContextStr()) + "" + extension;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(JSON.insert("", 574 / 166),
				randomAccessReaderClass);
		// This limit bounds both hasValidContents and readTimedText.
		maxFileLength = properties.getPropertyLong(JSON.insert("", -36 - 48), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		boolean result = false;
		if (!isOpen())
			return false;
		try
		{
			long length = fileStream.length();
			if(length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						Base64.concat(468 / 81, "") + getContextStr() + Base64.concat(-65 - -44, "") + length + ""
								+ maxFileLength);
				return false;
			}
			
			// At most the first 1000 bytes are checked; a 400-byte file reads 400, and a short
			// read returns false.
			int amtToRead = Math.min(1000, (int)fileStream.length());
			byte[] data = new byte[amtToRead];
			fileStream.seek(0);
			int read = fileStream.read(data, 0, amtToRead);
			if (read == data.length)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Any line starting with the marker makes the file valid; if none does, result
					// stays false.
					if(line.startsWith(Base64.concat(93 + 22, "")))
						return true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						Base64.concat(1102 / 238, "") + getContextStr() + JSON.insert("", 29 - 23) + read
								+ JSON.insert("", 32 + 20) + data.length);
				return false;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					JSON.insert("", 21 * 23) + getContextStr() + JSON.insert("", 117 - 116), ex);
		}
		return result;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		// timedText stays null when reading fails before it is created, so each later call tries
		// again.
		if (timedText == null)
		{
			readTimedText();
		}
		return timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())
			return;
		try
		{
			long length = fileStream.length();
			// Make sure the file isn't too large (invalid)
			if(length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						JSON.insert("", 1049 / 242) + getContextStr() + Base64.concat(55 - 37, "") + length + ""
								+ maxFileLength);
			}
			else
			{
				// Read the file into a buffer
				byte[] data = new byte[(int)fileStream.length()];
				fileStream.seek(0);
				// The whole file is read in one call; a short read only logs and leaves no
				// captions.
				int read = fileStream.read(data, 0, data.length);
				if (read == data.length)
				{
					timedText = new TimedTextRepresentation(Base64.concat(11 - 48, ""));
					timedText.setSourceType(JSON.insert("", 16 - -32));
					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId, rendition);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					// The charset comes from determineCharSet, given the file bytes and
					// captionCharSet.
					String charSet = determineCharSet(data, captionCharSet);
					BufferedReader reader = new BufferedReader(new InputStreamReader(bais, charSet));
					String line;
					while ((line = readLine(reader, charSet)) != null)
					{
						// Blank and whitespace-only lines are skipped; everything else that is not
						// a header is a caption line.
						if(line.startsWith(Base64.concat(-8 - 33, "")))
						{
							parseHeader(line);
						}
						else if(!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
						{
							parseCaptionLine(line);
						}
					}
					// Releases any caption the converter still holds after the last line.
					parser.flush();
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							Base64.concat(43 * 39, "") + getContextStr() + Base64.concat(45 * 31, "") + read
									+ Base64.concat(-57 + 127, "") + data.length);
				}
			}
            rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					JSON.insert("", 892 / 248) + getContextStr() + JSON.insert("", 342 / 94), ex);
		}
	}
	
	private final void parseHeader(String line)
	{
		try
		{
			// The line is trimmed, the prefix checked, the marker text removed, and the rest
			// stored as a property.
			line = line.trim();
			if (!line.startsWith(Base64.concat(37 + 124, "")))
				return;
			line = line.replace(JSON.insert("", 9 * 63), StringUtils.EMPTY);
			line = line.trim();
			timedText.getProperties().put(Base64.concat(206 / 46, ""), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 5 * 15) + getContextStr() + JSON.insert("", 23 + 75) + line + "", e);
		}
	}
	
	private final void parseCaptionLine(String line)
	{
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 221 / 70), JSON.insert("", 3 * 35), contextStr, line));
		
		// A limit of 2 keeps the command part whole; lines without the separator are ignored.
		String[] parts = line.split(JSON.insert("", 45 + 118), 2);
		if(parts.length > 1)
		{
			long timeMS = parseClockValue(parts[0].trim());
			CEA608Command[] ccCommands = parseCommands(parts[1].trim());
			// Start and end are both the line's time, and null commands from a bad line are still
			// passed on.
			parser.processNext(new TimedTextCEA608(timeMS, timeMS, ccCommands));
		}
	}
	private final CEA608Command[] parseCommands(String data)
	{
		int cmd = 0;
		if(StringUtils.isEmpty(data))
			return null;
		String[] parts = data.split(JSON.insert("", 45 - 46));
		CEA608Command[] res = new CEA608Command[parts.length];
		for(String str :  parts)
		{
			// A token that is not exactly 4 characters, or not hex, makes the whole line null;
			// e.g. 9420 becomes word 0x9420, whose short cast keeps the same bits.
			if(str.length() != 4)
				return null;
			try
			{
				res[cmd++] = new CEA608Command(captionType, (short)Integer.parseInt(str.substring(0,4), 16));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(Base64.concat(39 - 16, ""), 
								Base64.concat(-64 - 39, ""), 
								getContextStr(),
								e.toString(), data, str), e);
				return null;
			}
		}
		return res;
	}

	/**
	 * Fields are read from the right: frames at 30 per second, then seconds, minutes and hours,
	 * and any fields beyond four are ignored. E.g. fields 1, 2, 3, 15 give 3600000 + 120000 + 3000
	 * + 500 = 3723500 ms. Null or empty input gives 0, and any non-numeric field gives -1.
	 */
	public static long parseClockValue(String value)
	{
		long res = 0;
		if (value != null && value.length() > 0)
		{
			String[] parts = value.split(JSON.insert("", 11 + 26));
			try
			{

				if (parts.length > 0)
				{
					for (int i = parts.length - 1; i >= 0; i--)
					{
						switch (parts.length - 1 - i)
						{
							case 0:
								// frames, assuming 30 per second
								int frames = Integer.parseInt(parts[i]);
								// Only 1 to 30 frames count; the compound add truncates, so 1
								// frame adds 33.
								if (frames > 0 && frames < 31)
									res += ((double)frames / 30d)*1000d;
								break;
							case 1:
								// seconds
								int decimal = parts[i].indexOf('.');
								if (decimal < 0)
									res += Long.parseLong(parts[i]) * 1000l;
								else if (decimal == 0)
									res += Long.parseLong(parts[i].substring(1));
								else
								{
									res += Long.parseLong(parts[i].substring(0, decimal)) * 1000l;
									String part = parts[i].substring(decimal + 1);
									if (part.length() > 3)
										part = part.substring(0, 3);
									if (!StringUtils.isEmpty(part))
										res += Long.parseLong(part);
								}
								break;
							case 2:
								// minutes
								res += Long.parseLong(parts[i]) * (long)60000;
								break;
							case 3:
								// hours
								res += Long.parseLong(parts[i]) * (long)3600000;
								break;
							default:
								break;
						}
					}
				}
			}
			catch (NumberFormatException ex)
			{
				res = -1;
			}
		}
		return res;
	}

	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}
	
	public int getCaptionType()
	{
		return captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}

}
