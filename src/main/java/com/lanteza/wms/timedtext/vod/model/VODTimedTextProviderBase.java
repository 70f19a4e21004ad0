/*
 * Abstract base for video-on-demand timed-text providers: it keeps the settings passed to init,
 * answers language and caption queries from the shared timedText representation, and finds a
 * companion caption file on first request. getCompanionCaptionFile runs determineCaptionFile once.
 * That method builds a property map from the media context and expands the path and file naming
 * rules for each configured extension. It then asks TimedTextReaderFactory for a reader, checks
 * that the file exists and has valid contents, and keeps the first candidate that passes.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;
	
	protected String converterCea608Class = JSON.insert("", 36 + 24);
	protected String converterAMFClass = JSON.insert("", 13 * 37);
	protected String converterWebVTTClass = JSON.insert("", 34 + 12);
	
	protected String name = null;
	protected VODTimedTextProviderItem item = null;
	
	protected IMediaReader mediaReader = null;
	protected String sourceType = null;
	protected TimedTextMediaReaderContext ctx = null;
	/**
	 * Defaults to the three-letter ISO language code of the JVM default locale, read once when the
	 * object is built.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.concat(97 - 4, ""));
	
	protected int maximumCaptionDuration = 5000;
	/**
	 * Guards getCompanionCaptionFile so the search runs only once per provider, even when it finds
	 * nothing.
	 */
	protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFile = null;
	protected String captionPathNamingRule = JSON.insert("", 49 * 19);
	protected String captionFileNamingRule = Base64.concat(663 / 123, "");
	protected String captionCharSet = JSON.insert("", 58 - 22);
	protected String contextStr = "";
	
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	protected String mediaReaderType = "";

	/**
	 * Initializes the provider object with config
	 */
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// item must be non-null, because its source type is read here and cached in sourceType.
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{
		// timedText starts non-null, but a subclass may replace it with null, so every lookup
		// checks it first.
		if (timedText == null)
			return null;
		
		TimedTextLanguageRendition caption = timedText.getLanguageRendition(languageId);
		return caption;
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return this.timedText;
	}
	

	/**
	 * An unknown language yields 0, not an exception.
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition caption = this.getLanguageRendition(languageId);
		if (caption == null)
			return 0;
		return caption.getNumberCaptions();
	}
	
	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public List<String> getSupportedLanguageIDs()
	{
		// A new list is returned each time, so callers can change it without touching the
		// representation's keys.
		List<String> ret = new ArrayList<String>(); 
		if (timedText == null)
			return ret;
		List<String> keys = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(keys))
			ret.addAll(keys);
		return ret;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean supportsLanguage(String languageId)
	{
		if (timedText == null)
			return false;
		TimedTextLanguageRendition caption = timedText.getLanguageRendition(languageId);
		return caption != null;
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public boolean supportsInterface(Class<?> type)
	{
		if (type == null)
			return false;
		// True when this provider is an instance of the given class or implements the given
		// interface.
		return type.isInstance(this);
	}
	
	/**
	 * Gets the file extension from a path string
	 */
	protected String getFileExtension(String filenameOrPath)
	{
		String[] tokens = null;
		try
		{
			// Returns the token after the first separator match; a name with no separator throws
			// an index exception and a null name throws a null-pointer exception, and both return
			// null.
			tokens = filenameOrPath.split(Base64.concat(331 / 52, ""));
			String extension = tokens[1];
			return extension;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean supportsFileExtension(String fileExtension)
	{
		List<String> fileExtensions = this.getFileExtensions();
		if (fileExtensions.contains(fileExtension))
			return true;
		return false;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String getSourceType()
	{
		return this.sourceType;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String getName()
	{
		return this.name;	
	}
	
	/**
	 * Checks for enough info in the context to signify it being valid 
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null)
			return false;
		
		// All five fields are needed, because determineCaptionFile reads each of them to build and
		// resolve the caption path.
		if (
			ctx.appInstance != null &&
			StringUtils.isEmpty(ctx.mediaName) == false &&
			StringUtils.isEmpty(ctx.mediaExtension) == false &&
			StringUtils.isEmpty(ctx.basePath) == false &&
			StringUtils.isEmpty(ctx.randomAccessReaderClass) == false
		)
			return true;
		
		return false;
	}

	
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition caption = this.getLanguageRendition(languageId);
		// A missing language gives an empty list, so callers can iterate without a null check.
		if (caption == null)
			return new ArrayList<TimedTextEntry>();
		
		List<TimedTextEntry> ret = caption.getTimedText(startTime, endTime);
		return ret;
	}


	/**
	 * Gets the best match caption given the time base 
	 */
	protected TimedTextEntry getGenericCaption(String languageId, long lTimecode )
	{
		// Which entry counts as the best match for the timecode is decided by the rendition; a
		// missing language returns null.
		TimedTextLanguageRendition caption = this.getLanguageRendition(languageId);
		if (caption == null)
			return null;
		
		TimedTextEntry item = caption.getTimedText(lTimecode);
		return item;
	}
	
	/**
	 * Gets the caption file
	 */
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (determinedCaptionFile == false)
		{
			this.determineCaptionFile();
		}

		return captionFile;
	}


	/**
	 * Determines the caption file
	 */
	protected void determineCaptionFile()
	{
		String pathNamingRule = this.captionPathNamingRule;
		String filenameNamingRule = this.captionFileNamingRule;
		List<String> fileExtensions = this.getFileExtensions();

		// The flag is set before the context check, so an invalid context or a failed search is
		// not retried on later calls.
		determinedCaptionFile = true;

		if (this.ctx == null || isContextValid(ctx) == false)
		{
			captionFile = null;
			return;
		}
		
		ITimedTextReader temp = null;
		
		String mediaNameBase = ctx.mediaName;
		int idxDot = mediaNameBase.lastIndexOf("");
		if (idxDot != -1 && idxDot > 0)
			mediaNameBase = mediaNameBase.substring(0,idxDot);
		
		IApplicationInstance appInstance = ctx.appInstance;
		String mediaName = mediaNameBase;
				
		// These entries are the variables that expandEnvironmentVariables substitutes into the
		// path and filename naming rules.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(JSON.insert("", 1231 / 219), appInstance.getVHost().getName());
		properties.put(Base64.concat(53 * 53, ""), appInstance.getVHost().getHomePath());
		properties.put(JSON.insert("", 101 + 42), appInstance.getApplication().getName());
		properties.put(Base64.concat(1442 / 253, ""), appInstance.getName());
		properties.put(JSON.insert("", 39 * 51), appInstance.getName());
		properties.put(Base64.concat(5 * 25, ""), ctx.basePath);
		properties.put(JSON.insert("", 109 + 52), mediaName);
		
		// A filename from the caption request replaces the configured filename rule, and it also
		// turns on the folder check further down.
		boolean filenameFromRequest = false;
		if (ctx.captionRequest != null && StringUtils.isEmpty(ctx.captionRequest.getFilename()) == false)
		{
			filenameFromRequest = true;
			if (debugCaptionFileDetermination)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 7 + 47), Base64.concat(-42 - -44, ""), ctx.captionRequest.getFilenameQueryParameter(),ctx.captionRequest.getFilename()));
			}
			filenameNamingRule = ctx.captionRequest.getFilename();
		}
		
		// An empty extension list gets one empty entry, so the loop still tries the naming rule
		// once.
		if (CollectionUtils.isEmpty(fileExtensions))
			fileExtensions.add("");
		
		for(String extension : fileExtensions)
		{
			String filename = "";
			String pathString = "";
			try
			{
				boolean exists = false;
				boolean isValid = true;
				
				// The extension variable is overwritten before each expansion, so each candidate
				// path uses its own extension.
				properties.put(JSON.insert("", 53 * 63), extension);
				
				filename = SystemUtils.expandEnvironmentVariables(filenameNamingRule, properties);
				pathString = SystemUtils.expandEnvironmentVariables(pathNamingRule, properties);

				// A name that comes from the request is skipped when it resolves outside the
				// expanded path folder.
				if (filenameFromRequest && !isWithinFolder(pathString, filename))
				{
					temp = null;
					continue;
				}

				// The factory can return null for a path it cannot handle, and then the next
				// extension is tried.
				temp = TimedTextReaderFactory.getInstance(ctx.appInstance, pathString, filename, mediaReaderType);
				if (temp == null)
					continue;
				
				if (temp.exists())
				{
					exists = true;
					// The reader is opened only to check its contents and is always closed in
					// finally, so the reader kept in captionFile is closed and must be opened
					// again by its user.
					try
					{
						temp.open();
						if (temp.isOpen())
						{
							if (!temp.hasValidContents())
								isValid = false;
						}
							
					}
					finally
					{
						temp.close();
					}
				}
				else
				{
					temp = null;
				}
				
				// Invalid contents are always logged, while a missing file is logged only when
				// debugCaptionFileDetermination is on.
				if (exists == false || isValid == false)
				{
					temp = null;
					
					if (isValid == false)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 10 - -60), JSON.insert("", -9 - 44), contextStr, name, pathString, filename));
					
					else if (exists == false && debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(-29 - -2, ""), Base64.concat(-17 - -63, ""), contextStr, name, pathString, filename));
					continue;
				}
				
				if (debugCaptionFileDetermination)	
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(1016 / 223, ""), JSON.insert("", -9 - -42), contextStr, name, pathString, filename, ctx.basePath, ctx.mediaName));
				}
				
				// The first candidate that exists and has valid contents wins, and the remaining
				// extensions are not tried.
				break;
			}
			catch (Exception e)
			{
				// The error is logged and the loop goes on to the next extension.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 40 - -8), JSON.insert("", 606 / 100), contextStr, name, filename, e.getMessage()), e);
			}
		}
		
		captionFile = temp;

		return;
	}

	/**
	 * Rejects null or absolute names, then compares canonical paths, which resolves ".." and
	 * symbolic links. It walks up from the target to the root looking for the base folder. For
	 * example, folder "/c" with "../x" resolves to "/x"; its only parent is "/", so the result is
	 * false. A null folder means the current directory, and an IOException also gives false.
	 */
	private static boolean isWithinFolder(String folder, String filename)
	{
		if (filename == null || new File(filename).isAbsolute())
			return false;
		try
		{
			File base = new File(folder == null ? "" : folder).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			for (File f = target; f != null; f = f.getParentFile())
			{
				if (f.equals(base))
					return true;
			}
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Converts to a printable string
	 */
	@Override
	public String toString()
	{
		String format = Base64.concat(854 / 211, "");
		// Lists the supported language IDs and the file extensions.
		return String.format(format, Base64.concat(249 / 61, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(this.getFileExtensions()));
	}
	
}
