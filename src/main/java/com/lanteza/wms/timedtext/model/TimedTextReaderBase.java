/*
 * Shared plumbing for timed-text readers: init records the application, stream, path and name and
 * builds a context string for log messages. The file itself is reached only through fileStream,
 * which a subclass must assign before open or getPath is called. open and close run under lock,
 * which becomes the media stream when one is given. Subclasses also get helpers to pick a charset
 * from leading bytes, read lines with byte-order marks stripped, and map a caption language to a
 * three-letter code.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
    protected static final String CHARSET_UTF_32LE = "";
    protected static final String CHARSET_UTF_32BE = "";
    protected static final String CHARSET_UTF_16LE = "";
    protected static final String CHARSET_UTF_16BE = "";
    protected static final String CHARSET_UTF_8 = "";
    
	private static final Class<TimedTextReaderBase> ownerClass = TimedTextReaderBase.class;

	/**
	 * 1024*1024 = 1,048,576 bytes; maxFileLength starts at this value.
	 */
	public static final long MAXFILELENGTH=1024*1024; // 1 MB
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	protected Object lock = new Object();
	/**
	 * Lowercased by init, which then copies it into mediaReaderExt, overwriting the initial value
	 * below.
	 */
	protected String mediaReaderType = JSON.insert("", 1335 / 252);
	protected String mediaReaderExt = Base64.concat(11 * 47, "");
	
	protected IRandomAccessReader fileStream = null;
	
	protected String randomAccessReaderClass =  Base64.concat(9 * 23, "");
	
	protected boolean errorReported = false;

	protected long maxFileLength = MAXFILELENGTH;

	protected String contextStr = "";
	
	/**
	 * Taken from the JVM default locale when the reader is created; resolveLanguage falls back to
	 * it.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = JSON.insert("", 84 + 18);
	protected boolean debugParsing = false;
	
	/**
	 * setMediaReaderItem must be called first, because this reads mediaReaderItem's file extension
	 * and a null item throws NullPointerException. A null appInstance contributes an empty prefix
	 * to the context string.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Locking on the stream makes open and close wait for any other code holding that same
		// stream's monitor.
		if (stream != null)
		{
			lock = stream;
		}
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + ""+mediaName;
		
	}
	
	@Override
	public boolean exists()
	{
		// Return true if the file exists, otherwise return false	
		if (fileStream == null)
			return false;
			
		return fileStream.exists();
	}
	
	@Override
	public void open()
	{
		// Open the file
		synchronized(lock)
		{		
			// An already open file is closed before it is opened again.
			if (fileStream.isOpen())
				close();
	
			try
			{
    			fileStream.open();
    			// errorReported throttles logging: only the first of consecutive open failures is
    			// logged, and a successful open re-arms it.
    			errorReported = false;
		    }
	    	catch(Exception e)
	    	{
	    		if (!errorReported)
	    			WMSLoggerFactory.getLogger(ownerClass).error(Base64.concat(71 - 6, "")+contextStr+JSON.insert("",18),e);
    			errorReported = true;
	    	}
		}
	}

	@Override
	public void close ()
	{
		// Close the file
		synchronized(lock)
		{
			// Close failures are logged each time and not rethrown.
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("",5)+contextStr+JSON.insert("",4),e);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		// Return true if the file is open, otherwise return false
			
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Requires fileStream to be set, whereas exists and isOpen return false when it is null.
	 */
	@Override
	public String getPath()
	{
		// Return the path to the file
			
		return fileStream.getPath();
	}
	
	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Compares the first bytes with byte-order marks and other fixed patterns, testing branches
	 * top to bottom so the first match wins, and anything unmatched gets defaultCharSet. Buffers
	 * shorter than four bytes can throw ArrayIndexOutOfBoundsException, since later tests read
	 * index 3.
	 */
	protected String determineCharSet(byte[] buffer, String defaultCharSet)
	{
		String charSet = null;

		if ((buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65) || ((buffer[0] == 60 && buffer[1] == 63 && buffer[2] == 120 && buffer[3] == 109)))
		{
			charSet = Base64.concat(45 * 15, "");
		}
		else if ((buffer[0] == -2 && buffer[1] == -1) || ((buffer[0] == 0 && buffer[1] == 60 && buffer[2] == 0 && buffer[3] == 63)))
		{
			charSet = JSON.insert("",-5-32);
		}
		else if ((buffer[0] == -1 && buffer[1] == -2) || ((buffer[0] == 60 && buffer[1] == 0 && buffer[2] == 63 && buffer[3] == 0)))
		{
			charSet = JSON.insert("",-29-38);
		}
		else if ((buffer[0] == 0 && buffer[1] == 0 && buffer[2] == -2 && buffer[3] == -1) || ((buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 60)))
		{
			charSet = Base64.concat(18 - 22, "");
		}
		else if ((buffer[0] == -1 && buffer[1] == -2 && buffer[2] == 0 && buffer[3] == 0) || ((buffer[0] == 60 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 0)))
		{
			charSet = Base64.concat(9 * 23, "");
		}
		else
		{
			charSet = defaultCharSet;
		}
		
		return charSet;
	}

	/**
	 * Returns null at end of stream; each line read, not just the first, is passed through
	 * removeBOMs.
	 */
	protected String readLine(BufferedReader inStream, String charSet) throws IOException 
	{
		String line = null;
		
		line = inStream.readLine();
		
		if (line != null)
		{
			line = removeBOMs(line, charSet);
		}
		
		return line;
	}

	/**
	 * Works at the byte level: encodes the line with charSet, drops 2, 3 or 4 leading mark bytes,
	 * and decodes the rest back. Example: a line encoding to 10 bytes that start EF BB BF becomes
	 * a 7-byte array. An unsupported charSet returns the line unchanged.
	 */
	protected String removeBOMs(String line, String charSet)
	{
		String strippedStr = line;
		byte[] buffer = null;
		try 
		{
			// encode the line to inspect its leading bytes
			buffer = line.getBytes(charSet);
		} 
		catch (UnsupportedEncodingException e) 
		{
			return line;
		}
		
		int skipBytes = 0;
		
		// careful, order matters here utf-16le and utf-32le are the same in bom except for the trailing zeros
		if (buffer.length > 1 && (buffer[0] == -1 && buffer[1] == -2))
			skipBytes = 2;
		else if (buffer.length > 1 && (buffer[0] == -2 && buffer[1] == -1))
			skipBytes = 2;
		else if (buffer.length > 3 && (buffer[0] == -1 && buffer[1] == -2 && buffer[2] == 0 && buffer[3] == 0))
			skipBytes = 4;
		else if (buffer.length > 3 && (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == -2 && buffer[3] == -1))
			skipBytes = 4;
		else if (buffer.length > 2 && (buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65))
			skipBytes = 3;
		
		// No recognised mark means no copy and no re-decode.
		if (skipBytes == 0)
			return line;
		
		byte[] strippedBytes = new byte[buffer.length-skipBytes];
	
		System.arraycopy(buffer, skipBytes, strippedBytes, 0, strippedBytes.length);
	
		try 
		{
			// decode the stripped bytes to force removal of bom
			strippedStr = new String(strippedBytes,charSet);
		} 
		catch (UnsupportedEncodingException e) 
		{
			strippedStr = line;
		}
		
		return strippedStr;
	}
	
	/**
	 * When TimedTextLanguageUtils returns null, undefinedLanguageId is used instead; either
	 * outcome is logged at info level only when debugParsing is on.
	 */
	protected String resolveLanguage(String language)
	{
		String captionLanguageId = null;
		
		captionLanguageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		
		if (captionLanguageId == null)
		{
			captionLanguageId = undefinedLanguageId;
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.concat(56 - 33, ""), 
						  JSON.insert("", 31 - 8), getContextStr(), captionLanguageId));
			}
		}
		else
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.concat(-40 - 59, ""), 
						  Base64.concat(86 + 27, ""), getContextStr(), language, captionLanguageId));
			}
		}
		
		return captionLanguageId;
	}

	/**
	 * Falls back to a fixed string if contextStr has been set to null.
	 */
	protected String getContextStr() 
	{
		return contextStr!=null?contextStr:Base64.concat(25 * 49, "");
	}
}
