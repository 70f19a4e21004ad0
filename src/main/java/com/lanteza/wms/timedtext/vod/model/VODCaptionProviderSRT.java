/*
 * Serves captions from a companion caption file next to H.264 media as CEA608, AMF and WebVTT
 * data. init must run first: after the base init it reads all three converter class names and
 * other settings from the application's timed-text properties, then builds the converters through
 * their factories. indexTimedText reads the file into the shared timedText field, closes the
 * reader and then fills the per-language AMF cache. getCEA608Data widens its lookup window by
 * maximumCaptionDuration so that captions which began earlier are still converted, then keeps only
 * entries that start inside the requested range.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Logger category for this provider's error and indexing-time messages.
	 */
	final static Class<VODCaptionProviderSRT> providerClass = VODCaptionProviderSRT.class;
	
	// Converter for producing CEA608 caption data
	protected ITimedTextCEA608Converter converterCea608 = null;
	
	/**
	 * Set by init from its factory; when null, convertAllToAMF stores nothing, so getTimedTextAMF
	 * returns null for every language.
	 */
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * AMF renditions keyed by language ID, filled only by convertAllToAMF after indexing; a later
	 * put for the same language replaces the earlier rendition.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>();

	/**
	 * Set by init from its factory; getTimedTextWebVTT returns null when this is null and the
	 * cache below is empty.
	 */
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Per-language WebVTT renditions; while this map is empty, getTimedTextWebVTT converts on
	 * every call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	@SuppressWarnings("deprecation")
	public void init(String uniqueMediaIdentifier, VODTimedTextProviderItem ctx, IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext)
	{
		// The base init runs first so that ctx and the inherited fields exist before the settings
		// below are read into them.
		super.init(uniqueMediaIdentifier, ctx, mediaReader, mediaReaderContext);
		
		// Assigned after super.init, so it replaces any value the base init set.
		mediaReaderType = Base64.concat(42+59,"");
		
		// Configure based on centralized conf properties
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties properties = this.ctx.appInstance.getTimedTextProperties();
			
			contextStr = mediaReaderContext.appInstance.getContextStr() + "" + mediaReaderContext.mediaName;
			
			// Each read passes the field's current value as the default, so a missing property
			// leaves that value in place.
			undefinedLanguageId = properties.getPropertyStr(Base64.concat(316/55,""), undefinedLanguageId);
			
			// The CEA608 converter class can be configured here, under two keys; the second read
			// takes the first result as its default, so the second key wins when both are set, and
			// the paired reads below work the same way.
			converterCea608Class = properties.getPropertyStr(JSON.insert("",54-(-64)), converterCea608Class);
			converterCea608Class = properties.getPropertyStr(JSON.insert("",57*35), converterCea608Class);
			
			converterAMFClass = properties.getPropertyStr(JSON.insert("",15*19), converterAMFClass);
			converterAMFClass = properties.getPropertyStr(JSON.insert("",16-(-45)), converterAMFClass);
			
			converterWebVTTClass = properties.getPropertyStr(Base64.concat(21+76,""), converterWebVTTClass);
			converterWebVTTClass = properties.getPropertyStr(JSON.insert("",122-53), converterWebVTTClass);
			
			captionPathNamingRule = properties.getPropertyStr(JSON.insert("",121-98), captionPathNamingRule);
			captionFileNamingRule = properties.getPropertyStr(Base64.concat(126+92,""), captionFileNamingRule);
			maximumCaptionDuration = properties.getPropertyInt(JSON.insert("",794/213), maximumCaptionDuration);
			
			captionCharSet = properties.getPropertyStr(Base64.concat(15*49,""), captionCharSet);
			
			debugCaptionFileDetermination = properties.getPropertyBoolean(JSON.insert("",122+102), debugCaptionFileDetermination);
			debugCaptionFileDetermination = properties.getPropertyBoolean(JSON.insert("",-26-(8)), debugCaptionFileDetermination);
			debugIndexingTime = properties.getPropertyBoolean(Base64.concat(990/142,""), debugIndexingTime);
		}

		// Each factory receives the class name resolved above; a null converter turns off that
		// format in the matching get method.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mediaReaderContext, this.converterCea608Class);
		
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(mediaReaderContext, this.converterAMFClass);
		
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(mediaReaderContext, this.converterWebVTTClass);
	}
	
	/**
	 * Synchronized so that concurrent calls do not interleave their writes to timedText and
	 * convertedAMF.
	 */
	public synchronized void indexTimedText()
	{
		// Indexing runs only for H.264 readers; for any other reader, timedText and the AMF cache
		// stay as they were.
		if (mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();
			ITimedTextReader timedTextReader = getCompanionCaptionFile();

			// With no companion caption file, the method returns before the timing log and before
			// AMF conversion.
			if (timedTextReader == null)
				return;
			
			try
			{
				if (timedTextReader.isOpen() == false)
					timedTextReader.open();
				
				// Only reading happens inside the try; AMF conversion runs later, after the reader
				// has been closed.
				this.timedText = timedTextReader.getTimedText();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(providerClass).error(String.format(Base64.concat(21*19,""),Base64.concat(761/146,""),e.getMessage()),e);
			}
			finally
			{
				// The reader is closed whether reading succeeded or threw.
				if (timedTextReader != null)
					timedTextReader.close();
			}
			
			// The logged time covers reading only, because AMF conversion comes after this block;
			// conversion also runs after a failed read, using whatever timedText held before, and
			// it stores nothing if that is null.
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				WMSLoggerFactory.getLogger(providerClass).info(String.format(Base64.concat(117+23,""),Base64.concat(-43-39,""),contextStr,endTime.getTime()-startTime.getTime()));
			}
			
			// Prepare the AMF cache
			convertAllToAMF();
		}
	}

	/**
	 * Converts the captions on every call, with no caching, over a window that is wider than the
	 * requested one and then filtered back down.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageID, long startTime, long endTime)
	{
		// No CEA608 converter was created
		if (this.converterCea608 == null)
			return null;
		
		// Moves the start back by maximumCaptionDuration and clamps it at zero; for example, a
		// start of 10000 with a duration of 5000 gives 5000, and a start of 3000 gives max(0,
		// -2000) = 0.
		long adjustedStartTime = Math.max(0, startTime - this.maximumCaptionDuration);
		
		// The wider window lets the converter see captions that began before startTime but may
		// still be showing.
		List wordList = getGenericCaptions(languageID, adjustedStartTime, endTime);
		
		List<TimedTextCEA608> cea608List = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageID, wordList);
		
		List<TimedTextCEA608> filteredCea608List = new ArrayList<TimedTextCEA608>();
		// Keeps only converted entries whose start falls within the requested range, so entries
		// produced from the earlier part of the window are dropped.
		for(TimedTextCEA608 cea608 : cea608List)
		{
			// Both bounds are inclusive; with a range of 5000 to 8000, entries starting at 5000 or
			// 8000 are kept, and one starting at 4999 is dropped.
			if (cea608.getStartTime() >= startTime && cea608.getStartTime() <= endTime)
				filteredCea608List.add(cea608);
		}

		return new TimedTextCEA608Set(filteredCea608List); 
	}
	
	/**
	 * Converts each language in timedText that has at least one caption into an AMF rendition
	 * stored in convertedAMF; languages with no rendition, zero captions or an empty list are
	 * skipped and stay uncached.
	 */
	private final void convertAllToAMF()
	{
		// No AMF converter was created
		if (this.converterAmf == null)
			return;
		
		if (this.timedText == null)
			return;
		
		for (String langId : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(langId);
			if (rendition == null || rendition.getNumberCaptions() <= 0)
				continue;

			List timedText = rendition.getTimedText();
			if (timedText == null || timedText.isEmpty())
				continue;

			List amf = this.converterAmf.convertTimedTextToAMF(this.timedText, langId, timedText);
			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(langId);
			amfRendition.addTimedText(amf);
			this.convertedAMF.put(langId, amfRendition);
		}
	}
	
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// The map is created at declaration, so this check fails only if the field has been set to
		// null.
		if (this.convertedAMF == null)
			return null;
		
		return this.convertedAMF.get(languageId);
	}

	/**
	 * A cached language is answered by cutting the range from its stored rendition; an uncached
	 * one is converted on the fly from getGenericCaptions, with no widened window, and that result
	 * is not stored.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String languageID, long startTime, long endTime)
	{
		// Attempt to generate on the fly
		if (!this.convertedAMF.containsKey(languageID))
		{
			// No AMF converter was created
			if (this.converterAmf == null)
				return null;

			List wordList = getGenericCaptions(languageID, startTime, endTime);

			List amfList = this.converterAmf.convertTimedTextToAMF(this.timedText, languageID, wordList);
	
			return new TimedTextAMFDataSet(amfList);
		}
		// Lookup from cache
		else
		{
			List amfList = this.convertedAMF.get(languageID).getTimedText(startTime, endTime);

			return new TimedTextAMFDataSet(amfList);
		}
	}
	
	/**
	 * The branch depends on whether the whole map is empty, not on the requested language, so once
	 * any language is cached, every language ID takes the lookup branch.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageID, long startTime, long endTime)
	{
		// Attempt to generate on the fly
		if (this.convertedWebVTT.isEmpty())
		{
			// No WebVTT converter was created
			if (this.converterWebVTT == null)
				return null;

			List wordList = getGenericCaptions(languageID, startTime, endTime);

			List wordList2 = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageID, wordList);
	
			return new TimedTextWebVTTDataSet(wordList2);
		}
		// Lookup from cache
		else
		{
			List wordList = this.convertedWebVTT.get(languageID).getTimedText(startTime, endTime);

			return new TimedTextWebVTTDataSet(wordList);
		}
	}
	
	/**
	 * A request whose filename has an unsupported extension rules this provider out before any
	 * file lookup; otherwise the result depends only on whether a companion caption file is found.
	 */
	public boolean canProvideTimedText()
	{
		if (this.ctx != null && this.ctx.captionRequest != null)
		{
			String filenameStr = this.ctx.captionRequest.getFilename();
			if (filenameStr != null)
			{
				String requestFileExt = getFileExtension(filenameStr);
				if (requestFileExt != null && supportsFileExtension(requestFileExt) == false)
					return false;
			}
		}
		
		return (getCompanionCaptionFile() != null);
	}

	public String toString()
	{
		// Formats the provider label with its supported language IDs and file extensions rendered
		// as lists.
		return String.format(JSON.insert("",213/48),JSON.insert("",59*53),StringUtils.toStringList(getSupportedLanguageIDs()),StringUtils.toStringList(getFileExtensions()));
	}
}
