/*
 * Serves captions from a companion caption file of a VOD asset as CEA-608 sets, AMF data sets and
 * WebVTT data sets. init takes the converter class names and caption settings from the timed-text
 * properties and creates one converter per output form. indexTimedText accepts any media reader:
 * it loads the file into the shared timedText field, then pre-builds per-language AMF renditions
 * in convertedAMF. Window queries are served from convertedAMF when a language is cached, and
 * otherwise by converting that window's generic captions on each call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Logger category for the error and timing messages written by indexTimedText.
	 */
	final static Class<VODCaptionProviderWebVTT> providerClass = VODCaptionProviderWebVTT.class;
		
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language id, filled by convertToAMF at the end of indexing;
	 * getTimedTextAMF slices from it when the language key exists.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
    @Override
    public void init(String instanceName, VODTimedTextProviderItem vodTimedTextProviderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
    {
    	// Base setup runs before any setting field is overridden below.
    	super.init(instanceName, vodTimedTextProviderItem, mediaReader, ctx);

		mediaReaderType = JSON.insert("", 49 * 15);

    	// Without an application instance every setting, including the converter class names,
    	// keeps its current value.
    	if (ctx != null && ctx.appInstance != null)
        {
    		WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
        	contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
    		// Each lookup passes the current field value as its default, so an absent key changes
    		// nothing.
    		undefinedLanguageId = props.getPropertyStr(Base64.concat(11 - -46, ""), undefinedLanguageId);
    		// When both keys of a pair are set, the second lookup overrides the first, since its
    		// default is the first one's result.
    		converterCea608Class = props.getPropertyStr(Base64.concat(127 - 32, ""), converterCea608Class);
    		converterCea608Class = props.getPropertyStr(Base64.concat(3 + 123, ""), converterCea608Class);
    		converterAMFClass = props.getPropertyStr(Base64.concat(62 - -28, ""), converterAMFClass);
    		converterAMFClass = props.getPropertyStr(Base64.concat(15 * 43, ""), converterAMFClass);
    		converterWebVTTClass = props.getPropertyStr(JSON.insert("", -45 - 6), converterWebVTTClass);
    		converterWebVTTClass = props.getPropertyStr(JSON.insert("", 57 * 63), converterWebVTTClass);
    		captionPathNamingRule = props.getPropertyStr(Base64.concat(47 * 43, ""), captionPathNamingRule);
    		captionFileNamingRule = props.getPropertyStr(JSON.insert("", 57 * 61), captionFileNamingRule);
    		// Look-back subtracted from the window start in getCEA608Data, in timecode units.
    		maximumCaptionDuration = props.getPropertyInt(JSON.insert("", 50 + 61), maximumCaptionDuration);
    		captionCharSet = props.getPropertyStr(Base64.concat(41 * 23, ""), captionCharSet);
    		debugCaptionFileDetermination = props.getPropertyBoolean(JSON.insert("", 110 - 10), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.insert("", 57 * 31), debugCaptionFileDetermination);
    		debugIndexingTime = props.getPropertyBoolean(Base64.concat(43 + 103, ""), debugIndexingTime);
        }    	
    	
    	// A null converter makes the matching getter return null.
    	converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
    	converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
    	converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
    }

	@Override
	public synchronized void indexTimedText()
	{
        // Indexing runs for any media reader type.
        Date dtStart = new Date();

		// A null reader means no companion file was found; indexing stops, and neither timing nor
		// conversion happens.
		ITimedTextReader timedTextReader = getCompanionCaptionFile();
        if (timedTextReader == null)
        	return;
        
        try
        {
        	// The reader is opened only if needed and is always closed in finally.
        	if (!timedTextReader.isOpen())
        		timedTextReader.open();
        	
        	timedText = timedTextReader.getTimedText();
        }
        catch(Exception e)
        {
            // On failure the exception is logged, and timedText keeps whatever it held before;
            // convertToAMF below still runs on that value.
            WMSLoggerFactory.getLogger(providerClass).error(String.format(Base64.concat(103 - 46, ""), Base64.concat(4 - 34, ""), e.getMessage()), e);
        }
        finally
        {
        	timedTextReader.close();
        }
        
        // The measured span covers only finding and reading the file, because conversion follows
        // afterwards.
        if (debugIndexingTime)
        {
            Date dtEnd = new Date();
            
            WMSLoggerFactory.getLogger(providerClass).info(String.format(Base64.concat(613 / 99, ""), JSON.insert("", -21 - 54), contextStr, (dtEnd.getTime()-dtStart.getTime())));	            
        }

        // Conversion runs after the reader is closed and outside the try, so it is not timed and
        // any exception it throws is not caught here. It does nothing when timedText is null.
        convertToAMF();
	}

    @Override
    public TimedTextCEA608Set getCEA608Data(String languageId, long startTimecode, long endTimecode)
    {
    	if (converterCea608 == null)
    		return null;

    	// The start is moved back by maximumCaptionDuration and clamped at 0. With
    	// maximumCaptionDuration 4000, a start of 9000 fetches from 5000 and a start of 2000
    	// fetches from 0.
    	List timedTextGenericList = getGenericCaptions(languageId, Math.max(0, startTimecode - maximumCaptionDuration), endTimecode);
    	List<TimedTextCEA608> filteredCea608List = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, timedTextGenericList);
    	List<TimedTextCEA608> cea608List = new ArrayList<TimedTextCEA608>();
    	// Keeps only items starting inside startTimecode..endTimecode inclusive, discarding those
    	// that came from the look-back.
    	for(TimedTextCEA608 cea608Item : filteredCea608List)
    		if (cea608Item.getStartTime() >= startTimecode && cea608Item.getStartTime() <= endTimecode)
    			cea608List.add(cea608Item);
    	TimedTextCEA608Set cea608Set = new TimedTextCEA608Set(cea608List);
    	
		return cea608Set;    	
    }

    /**
     * Skips languages lacking a rendition, having a caption count of zero or less, or having an
     * empty caption list. Those languages get no key and are later converted per request.
     */
    private final void convertToAMF()
    {
    	if (converterAmf == null)
    		return;
    	if (timedText == null)
    		return;
    	
    	for(String languageId : timedText.getLanguageKeys())
    	{
    		TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
    		if (languageRendition == null || languageRendition.getNumberCaptions() <= 0)
    			continue;
    		
    		List timedTextGenericList = languageRendition.getTimedText();
    		if (timedTextGenericList == null || timedTextGenericList.isEmpty())
    			continue;
    		
    		List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextGenericList);
    		TimedTextLanguageRenditionAMF renditionAmf = new TimedTextLanguageRenditionAMF(languageId);
    		renditionAmf.addTimedText(amfList);
    		convertedAMF.put(languageId, renditionAmf);
    	}
    }

    @Override
    public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId) 
    {
    	if (convertedAMF == null)
    		return null;
    	return convertedAMF.get(languageId);
    }
    
	/**
	 * A cached language is served from its stored rendition without the converter; null comes back
	 * only when the language is uncached and no converter exists.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode)
	{
		if (!convertedAMF.containsKey(languageId))
		{
			if (converterAmf == null)
	    		return null;
	    	
	    	List timedTextGenericList = getGenericCaptions(languageId, startTimecode, endTimecode);
	    	List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextGenericList);
			TimedTextAMFDataSet amfDataSet = new TimedTextAMFDataSet(amfList);
			
			return amfDataSet;
		}
		else
		{
			TimedTextLanguageRenditionAMF languageRenditionAMF = convertedAMF.get(languageId);
			List timedTextAMFList = languageRenditionAMF.getTimedText(startTimecode, endTimecode);
			TimedTextAMFDataSet amfDataSet = new TimedTextAMFDataSet(timedTextAMFList);
			return amfDataSet;
		}
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode)
	{
		// The on-demand path runs while convertedWebVTT is empty, for every language.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
	    		return null;
	    	
	    	List timedTextGenericList = getGenericCaptions(languageId, startTimecode, endTimecode);
	    	List webVTTList = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, timedTextGenericList);
			TimedTextWebVTTDataSet webVTTDataSet = new TimedTextWebVTTDataSet(webVTTList);
			
			return webVTTDataSet;
		}
		else
		{
			TimedTextLanguageRenditionWebVTT languageRenditionWebVTT = convertedWebVTT.get(languageId);
			List timedTextWebVTTList = languageRenditionWebVTT.getTimedText(startTimecode, endTimecode);
			TimedTextWebVTTDataSet timedTextWebVTTDataSet = new TimedTextWebVTTDataSet(timedTextWebVTTList);
			return timedTextWebVTTDataSet;
		}
	}
	
	/**
	 * An unsupported extension on the requested filename gives false at once; otherwise the result
	 * depends only on finding a companion caption file.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		if (ctx != null && ctx.captionRequest != null)
		{
			String captionPath = ctx.captionRequest.getFilename();	
			if (captionPath != null)
			{
				String extension = getFileExtension(captionPath);
				if (extension != null && !supportsFileExtension(extension))
					return false;
			}
		}

		ITimedTextReader timedTextReader = getCompanionCaptionFile();
		if(timedTextReader == null)
			return false;
		
		return true;
	}

	@Override
	public String toString()
	{
		// Builds a description listing the supported language ids and file extensions.
		return String.format(Base64.concat(14 - -56, ""), JSON.insert("", 53 - 11), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
