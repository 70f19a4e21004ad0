/*
 * Serves captions from a companion caption file next to H.264 media as CEA608, AMF and WebVTT
 * data. init must run first: it calls the base init, reads settings from the application's
 * timed-text properties and builds the three converters through their factories. indexTimedText
 * then opens the reader returned by getCompanionCaptionFile, stores its result in the shared
 * timedText field and fills the per-language AMF cache from it. getCEA608Data converts the
 * captions that getGenericCaptions returns on every call, and getTimedTextAMF answers from the AMF
 * cache once a language has been stored there.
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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Logger category for this provider's error and indexing-time messages.
	 */
	final static Class<VODCaptionProviderSCC> providerClass = VODCaptionProviderSCC.class;
	
	// Converter for producing CEA608 caption data
	protected ITimedTextCEA608Converter converterCea608 = null;
	
	/**
	 * Set by init from its factory; when null, convertAllToAMF stores nothing, so getTimedTextAMF
	 * returns null for every language.
	 */
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * AMF renditions keyed by language ID, filled only by convertAllToAMF during indexing; a later
	 * put for the same language replaces the earlier rendition.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	/**
	 * Set by init from its factory; getTimedTextWebVTT returns null when this is null and the
	 * cache below is empty.
	 */
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Per-language WebVTT renditions; while this map is empty, getTimedTextWebVTT converts on
	 * every call instead of looking up.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
 
	/**
	 * Creates a VODCaptionProviderSCC and selects its default CEA608 converter class.
	 */
	public VODCaptionProviderSCC()
	{
		// init reads no property for the CEA608 converter class, so the factory receives the value
		// set here unless the field is changed before init.
		this.converterCea608Class = JSON.insert("",26-(-62));
	}

	@SuppressWarnings("deprecation")
	public void init(String uniqueMediaIdentifier, VODTimedTextProviderItem ctx, IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext)
	{
		// The base init runs first so that ctx and the other inherited fields are set before the
		// property reads below use them.
		super.init(uniqueMediaIdentifier, ctx, mediaReader, mediaReaderContext);
		
		mediaReaderType = JSON.insert("",-20-16);
		
		// Configure based on centralized conf properties
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties properties = this.ctx.appInstance.getTimedTextProperties();
			
			contextStr = mediaReaderContext.appInstance.getContextStr() + "" + mediaReaderContext.mediaName;
			
			// Each read passes the field's current value as the default, so a missing property
			// leaves that value in place.
			undefinedLanguageId = properties.getPropertyStr(Base64.concat(38-(-28),""), undefinedLanguageId);

			// Two keys feed the same field, and the second read takes the first result as its
			// default, so the second key wins when both are set; the same holds for the paired
			// reads below.
			converterAMFClass = properties.getPropertyStr(JSON.insert("",326/68), converterAMFClass);
			converterAMFClass = properties.getPropertyStr(JSON.insert("",37*59), converterAMFClass);

			converterWebVTTClass = properties.getPropertyStr(Base64.concat(61-(-16),""), converterWebVTTClass);
			converterWebVTTClass = properties.getPropertyStr(JSON.insert("",57*45), converterWebVTTClass);

			captionPathNamingRule = properties.getPropertyStr(Base64.concat(179/56,""), captionPathNamingRule);
			captionFileNamingRule = properties.getPropertyStr(Base64.concat(37+80,""), captionFileNamingRule);
			maximumCaptionDuration = properties.getPropertyInt(Base64.concat(73+10,""), maximumCaptionDuration);
			
			debugCaptionFileDetermination = properties.getPropertyBoolean(JSON.insert("",94+-63), debugCaptionFileDetermination);
			debugCaptionFileDetermination = properties.getPropertyBoolean(JSON.insert("",1181/201), debugCaptionFileDetermination);
			
			captionCharSet = properties.getPropertyStr(Base64.concat(-3-51,""), captionCharSet);
		
			debugIndexingTime = properties.getPropertyBoolean(JSON.insert("",1371/204), debugIndexingTime);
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
		if (this.mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();

			ITimedTextReader timedTextReader = getCompanionCaptionFile();
			
			// With no companion caption file there is nothing to index, and the timing log below
			// is skipped as well.
			if (timedTextReader == null)
				return;
			
			try
			{
				// Opens the reader only when needed, so a reader that is already open is used as
				// it is.
				if (timedTextReader.isOpen() == false)
					timedTextReader.open();
				
				this.timedText = timedTextReader.getTimedText();
				
				// Prepare the AMF cache
				if (this.timedText != null)
				{
					// Because the AMF cache is built inside the try, a conversion exception is
					// logged like a read failure and the reader is still closed.
					convertAllToAMF();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(providerClass).error(String.format(Base64.concat(802/122,""),JSON.insert("",744/207),e.getMessage()),e);
			}
			finally
			{
				// The reader is closed whether reading succeeded or threw.
				if (timedTextReader != null)
					timedTextReader.close();
			}
			
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				// Logs elapsed milliseconds between the two Date values; for example, a start of
				// 1000 and an end of 1250 log 250.
				WMSLoggerFactory.getLogger(providerClass).info(String.format(JSON.insert("",794/191),Base64.concat(191/43,""),contextStr,endTime.getTime()-startTime.getTime()));
			}
		}
	}
	
	/**
	 * Converts the captions in the requested range on every call, with no caching; the range is
	 * passed to getGenericCaptions unchanged.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageID, long startTime, long endTime)
	{
		// No CEA608 converter was created
		if (this.converterCea608 == null)
			return null;
		
		List wordList = getGenericCaptions(languageID, startTime, endTime);
		
		List<TimedTextCEA608> cea608List = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageID, wordList);

		return new TimedTextCEA608Set(cea608List); 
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
			{
				continue;
			}

			List timedText = rendition.getTimedText();
			if (timedText == null || timedText.isEmpty())
				continue;

			// The converter receives the whole timedText as context along with this language's
			// caption list.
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
	 * one is converted on the fly from getGenericCaptions, and that result is not stored.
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
	 * file lookup; with no request, no filename or no extension, the result depends only on
	 * whether a companion caption file is found.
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
		return String.format(Base64.concat(3*39,""), Base64.concat(533/107,""), StringUtils.toStringList(getSupportedLanguageIDs()),StringUtils.toStringList(getFileExtensions()));
	}
}
