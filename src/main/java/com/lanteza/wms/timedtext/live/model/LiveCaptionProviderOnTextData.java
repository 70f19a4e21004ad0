/*
 * Turns caption text arriving in AMF data packets into timed text entries for each language and
 * serves those entries to AMF and WebVTT converters. init reads the application's timed text
 * properties, when the context supplies an application instance, to override inherited defaults
 * and the packet identifier, then builds both converters through their factories.
 * onIngestDataPacket parses each packet, and when its first item matches the identifier it builds
 * a zero-length entry at the packet's absolute timecode. addGenericCaption stores that entry after
 * giving the language's previous open-ended entry an end time. purgeCaptions and the get methods
 * read and trim the representation inherited from the base class.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnTextData> captionProviderClass = LiveCaptionProviderOnTextData.class;
	
	/**
	 * Compared, ignoring case, with the first AMF item of each ingested packet; init replaces it
	 * when the matching property is set.
	 */
	protected String amfIDString = JSON.insert("", 7 + 92);
	protected ITimedTextAMFConverter converterAmf = null;
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Not changed anywhere in this class; while true, addGenericCaption gives the previous
	 * open-ended caption an end time.
	 */
	protected boolean adjustCaptionEndTimes = true;

    private boolean debugLogging=false;

	
	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		// Runs first so that name, item and ctx are stored before the configuration is read;
		// getLogContext later depends on ctx.
		super.init(name, item, ctx);
		IApplicationInstance appInstance = null;
		
		if (ctx != null)
			appInstance = ctx.appInstance;
		
		if (appInstance != null)
		{
			WMSProperties props = appInstance.getTimedTextProperties();
			contextStr = appInstance.getContextStr();
			
			// Each lookup passes the current field value as its default, so a missing property
			// keeps the value from the base class.
			undefinedLanguageId = props.getPropertyStr(Base64.concat(30 - -38, ""), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.concat(27 * 51, ""), undefinedTrackID);		
			
			converterAMFClass = props.getPropertyStr(JSON.insert("", 9 * 53),converterAMFClass);
			// Two keys feed the same field: the second lookup wins when its key is present, and
			// otherwise the first result stands. The WebVTT class and the debug flag below follow
			// the same pattern.
			converterAMFClass = props.getPropertyStr(JSON.insert("", -22 - 45),converterAMFClass);
	
			converterWebVTTClass = props.getPropertyStr(Base64.concat(29 * 29, ""),converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.insert("", -3 - -56),converterWebVTTClass);
	
			maximumCaptionDuration = props.getPropertyInt(JSON.insert("", -15 - 6), maximumCaptionDuration);			
            debugLogging=props.getPropertyBoolean(JSON.insert("", 68 - 10),debugLogging);
            debugLogging=props.getPropertyBoolean(Base64.concat(-52 - -39, ""),debugLogging);
			amfIDString = props.getPropertyStr(Base64.concat(484 / 85, ""), amfIDString);
			
		}
		
		// Runs even without a context or application instance, in which case the converters are
		// built from the base-class default class names.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public void addGenericCaption(String language, TimedTextEntry textEntry)
	{
		TimedTextLanguageRendition textRendition = timedText.getLanguageRendition(language);
		if (textRendition == null)
		{
			textRendition = new TimedTextLanguageRendition(language);
			timedText.addLanguageRendition(language, textRendition);
		}
		
		// give the previous open-ended caption an end time before the new one starts
		if (adjustCaptionEndTimes)
		{
			TimedTextEntry prevTimedTextEntry = textRendition.getLastTimedText();
			if (prevTimedTextEntry != null)
			{
				long startTime = prevTimedTextEntry.getStartTime();
				long endTime = prevTimedTextEntry.getEndTime();
				// An end time at or before the start time marks an open-ended entry;
				// onIngestDataPacket always creates entries this way.
				if (endTime <= startTime)
				{
					// Caps the duration and stops one unit before the new caption starts. Example:
					// previous entry 1000–1000, maximumCaptionDuration 5000, new start 3000 gives
					// min(6000, 2999) = 2999; a new start of 10000 gives 6000.
					endTime = Math.min(startTime + maximumCaptionDuration, textEntry.getStartTime()-1);
					// Adds a new entry with the same start time and text, carrying the computed
					// end time.
					textRendition.addTimedText(new TimedTextEntry(startTime, endTime, prevTimedTextEntry.getText()));
				}
			}
		}
		
		textRendition.addTimedText(textEntry);
	}
	
	@Override
	public void purgeCaptions(long terminateTime)
	{
		if (timedText == null)
			return;
		
		List<String> languageKeys = timedText.getLanguageKeys();
		if (languageKeys == null || languageKeys.isEmpty())
			return;
		
		for(String languageKey : languageKeys)
		{
			TimedTextLanguageRendition textRendition = timedText.getLanguageRendition(languageKey);
			// Fetches entries from 0 to terminateTime-1 and then removes only those that end
			// before terminateTime. With terminateTime 5000, an entry 1000–2999 is removed, while
			// an entry 4000–6000 stays.
			List<TimedTextEntry> captions = textRendition.getTimedText(0,terminateTime-1);
			if (captions != null && !captions.isEmpty())
			{
				for(TimedTextEntry entry : captions)
				{
					long endTime = entry.getEndTime();
					if (endTime < terminateTime)
						textRendition.removeTimedText(entry.getStartTime());
					
				}
			}
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (converterAmf == null)
			return null;
		
		// Converts every stored caption for the language, with no time range applied.
		List<TimedTextEntry> timedTextEntries = getGenericCaptions(language);
		converterAmf.convertTimedTextToAMF(timedText, language, timedTextEntries);
		
		return new TimedTextLanguageRenditionAMF(language);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language,long startTime, long endTime)
	{
		if (converterAmf == null)
			return null;
		
		// A language with no rendition yields an empty list from the base class, so the converter
		// still receives a non-null list.
		List<TimedTextEntry> timedTextEntries = getGenericCaptions(language, startTime, endTime);
		List timedTextFrameAMF = converterAmf.convertTimedTextToAMF(timedText, language, timedTextEntries);
		return new TimedTextAMFDataSet(timedTextFrameAMF);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language,long startTime, long EndTime)
	{
		if (converterWebVTT == null)
			return null;
		
		List<TimedTextEntry> timedTextEntries = getGenericCaptions(language, startTime, EndTime);
		List timedTextFrameWebVTT = converterWebVTT.convertTimedTextToWebVTT(timedText, language, timedTextEntries);

		return new TimedTextWebVTTDataSet(timedTextFrameWebVTT);
	}
	
	@Override
	public void onIngestDataPacket(AMFPacket dataPacket)
	{
		byte[] data = dataPacket.getData();
		// Packets of two bytes or fewer are ignored. The size comes from getSize, but parsing
		// below uses the length of the array.
		if (data == null || dataPacket.getSize() <= 2)
			return;
		int startOffset = 0;
		
		// skip a leading zero byte before the AMF data
		if (data[0] == 0)
			startOffset++;
		
		// Parses from the offset through the end of the array.
		AMFDataList dataList = new AMFDataList(data, startOffset, data.length-startOffset);
	
		// AMF type 2 is a string, type 3 an object
		if (dataList.size() > 1 && (dataList.get(0).getType() == 2 || dataList.get(1).getType() == 3))
		{
			String id = dataList.getString(0);
			if (id.equalsIgnoreCase(amfIDString))
			{
				AMFDataObj dataObj = dataList.getObject(1);
				// A packet whose object lacks the text item adds nothing.
				AMFDataItem textItem = (AMFDataItem) dataObj.get(Base64.concat(1223 / 233, ""));
				if (textItem != null)
				{
					String text = textItem.toString();	
					// Falls back to undefinedLanguageId when the object carries no language item.
					String language = undefinedLanguageId;
					AMFDataItem languageItem = (AMFDataItem) dataObj.get(JSON.insert("", -62 - -3));
					if (languageItem != null)
						language = languageItem.toString();

					if(debugLogging)
                        WMSLoggerFactory.getLogger(null).info(Base64.concat(693 / 153, "")+getLogContext()+JSON.insert("", 27 - 49)+textItem.toString());

					// Start and end are both the packet's timecode, so the entry stays open-ended
					// until the next caption in the same language closes it in addGenericCaption.
					TimedTextEntry textEntry = new TimedTextEntry(dataPacket.getAbsTimecode(), dataPacket.getAbsTimecode(), text);
					addGenericCaption(language, textEntry);
				}
			}
		}
	}

    /**
     * Returns an empty string when there is no context or application instance, so the debug log
     * line never fails on missing context.
     */
    private final String getLogContext()
    {
        if(ctx==null)
            return "";

        if(ctx.getAppInstance()==null)
            return "";

        return ctx.getAppInstance().getContextStr();
    }
	
	@Override
	public String toString()
	{
	    return String.format(JSON.insert("", -12 - 59),JSON.insert("", 57 - 40),name, sourceType);
	}
}
