/*
 * Receives caption data events from an ingested live stream, stores the text per language and
 * re-sends each caption to the stream as a text data event. onIngestDataPacket parses each AMF
 * data packet and dispatches it by its event name: info events either record the language for each
 * caption index or carry encoded caption bytes, and caption events carry text arrays. Encoded
 * bytes go through one lazily created CEA-608 decoder whose listener feeds decoded captions back
 * into the same store-and-send path. Stored captions are later filtered by time and handed to the
 * AMF or WebVTT converters created in init.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> selfClass = LiveCaptionProviderOnCaption.class;
	
	/**
	 * Event names matched against the first string of each ingested data packet; init can replace
	 * both from the timed text properties.
	 */
	protected String onCaptionString = Base64.concat(1280 / 199, "");
	protected String onCaptionInfoString = Base64.concat(-65 - 37, "");

	/**
	 * Both are created in init by their factories and may be null, in which case the matching
	 * getter returns null.
	 */
	protected ITimedTextAMFConverter converterAmf = null;
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * When true, addGenericCaption closes the previous open-ended caption of a language as each
	 * new caption arrives; nothing shown here changes it.
	 */
	protected boolean adjustCaptionEndTimes = true;
	protected boolean debugIngestCaption = false;
	
	/**
	 * Shared between processCaptionInfo, which fills it, and processCaptionList, which reads it,
	 * so caption index i gets the language of the info entry at index i; entries are overwritten
	 * but never removed.
	 */
	private Map<Integer, String> languageByIndex = new HashMap<Integer, String>();
	/**
	 * Created on the first encoded caption and then reused, so decoder state carries across
	 * packets.
	 */
	private CEA608LiveAMFDecoder decoder = null;
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	/**
	 * Defaults to the JVM locale's three-letter language code unless a property overrides it.
	 */
	private String defaultLanguage = Locale.getDefault().getISO3Language();
	private int	maximumTrackId = 99;
	private int idleTimeToFlushDecoder = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	
	@Override
	public void init(String name, LiveTimedTextProviderItem defaultItem, TimedTextLiveContext ctx)
	{
		super.init(name, defaultItem, ctx);

		// Properties are read only with an application instance; otherwise every field keeps its
		// default and only the converters below are created.
		if(ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			// build context string for debugging and error logging
			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null) {
				contextStr += "" + ctx.streamName;
			}

			// initialize data members with properties
			undefinedLanguageId = props.getPropertyStr(Base64.concat(47 - -48, ""), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(JSON.insert("", -11 - 1), undefinedTrackID);
			converterAMFClass = props.getPropertyStr(JSON.insert("", 45 - -60), converterAMFClass);
			// Each getPropertyStr call uses the current value as its default, so when both keys
			// are set the second key wins.
			converterAMFClass = props.getPropertyStr(JSON.insert("", 868 / 182), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(JSON.insert("", 56 - 52), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.insert("", 591 / 122), converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt(JSON.insert("", 932 / 200), maximumCaptionDuration);

			// initialize live-specific properties
			onCaptionInfoString = props.getPropertyStr(JSON.insert("", -22 - 42), onCaptionInfoString);
			onCaptionString = props.getPropertyStr(Base64.concat(621 / 185, ""), onCaptionString);
			defaultLanguage= props.getPropertyStr(Base64.concat(35 + 96, ""), defaultLanguage);
			maximumTrackId= props.getPropertyInt(Base64.concat(1617 / 234, ""), maximumTrackId);
			maximumWarnMessages = props.getPropertyInt(Base64.concat(-5 - 12, ""), maximumWarnMessages);
			enableField1 = props.getPropertyBoolean(Base64.concat(723 / 232, ""), enableField1);
			enableField2 = props.getPropertyBoolean(JSON.insert("", 1104 / 212), enableField2);
			idleTimeToFlushDecoder = props.getPropertyInt(JSON.insert("", 17 * 17), idleTimeToFlushDecoder);
			
			debugIngestCaption = props.getPropertyBoolean(JSON.insert("", 75 + 14), debugIngestCaption);
			debugIngestCaption = props.getPropertyBoolean(JSON.insert("", 1158 / 197), debugIngestCaption);
			
			verboseLogging = props.getPropertyBoolean(Base64.concat(102 - 69, ""), verboseLogging);
			log608AsSCC = props.getPropertyBoolean(JSON.insert("", 9 * 39), log608AsSCC);
			log608AsRaw = props.getPropertyBoolean(JSON.insert("", 1167 / 207), log608AsRaw);

			// log properties together with the application context
			String contextStr2 = String.format(Base64.concat(39 - 49, ""), JSON.insert("", 49 - -10), ctx.appInstance.getContextStr());

			// Each line logs one setting with the application context so the effective
			// configuration appears once per stream.
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.concat(9 + 97, ""), contextStr2, JSON.insert("", 13 * 51), defaultLanguage));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", 3 * 51), contextStr2, JSON.insert("", 32 - 3), maximumTrackId));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", 43 * 43), contextStr2, JSON.insert("", 11 * 57), maximumWarnMessages));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", 55 - 21), contextStr2, JSON.insert("", -4 + 82), enableField1));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.concat(22 - 11, ""), contextStr2, Base64.concat(1390 / 205, ""), enableField2));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", 2 + 105), contextStr2, JSON.insert("", 55 * 13), idleTimeToFlushDecoder));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", 91 + 99), contextStr2, Base64.concat(29 - 4, ""), verboseLogging));
		}

		// initialize conversion classes
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		// The factories receive the class names left by the defaults or by the properties above.
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	/**
	 * Looks up or creates the rendition for the language, then adds the caption to it.
	 */
	@Override
	public void addGenericCaption(String language, TimedTextEntry caption) {
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(language);
		if (rendition == null) {
			rendition = new TimedTextLanguageRendition(language);
			timedText.addLanguageRendition(language, rendition);	
		}
		
		if (adjustCaptionEndTimes) {
			TimedTextEntry lastEntry = rendition.getLastTimedText();
			if (lastEntry != null) {
				long lastEntryStartTime = lastEntry.getStartTime();
				// An entry whose end does not exceed its start is still open. With start 1000, a
				// maximum duration of 4000 and a new caption starting at 3000, the end becomes
				// min(5000, 2999) = 2999.
				if (lastEntry.getEndTime() <= lastEntryStartTime) {
					long newEndTime = lastEntryStartTime+maximumCaptionDuration;
					newEndTime = Math.min(newEndTime, caption.getStartTime()-1);
					
					// A closed copy is added with the same start time as the open entry.
					rendition.addTimedText(new TimedTextEntry(lastEntryStartTime, newEndTime, lastEntry.getText()));
				}
			}
		}

		rendition.addTimedText(caption);
	}
	
	/**
	 * Removes from every language each caption that has ended before timeCode and returns at once
	 * if there is no timed text or no language.
	 */
	@Override
	public void purgeCaptions(long timeCode) {
		if (this.timedText == null) return;

		List<String> languageKeys = this.timedText.getLanguageKeys();
		if (languageKeys == null || languageKeys.isEmpty()) return;

		for (String languageKey : languageKeys) {
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageKey);
			// Only entries in the range 0 to timeCode-1 are examined. With timeCode 5000, an entry
			// 1000–2999 is removed while one 4000–6000 stays because it ends later.
			List<TimedTextEntry> entries = rendition.getTimedText(0, timeCode-1);
			if (entries == null || entries.isEmpty()) continue;

			for (TimedTextEntry entry : entries) {
				if (entry.getEndTime() < timeCode) {
					rendition.removeTimedText(entry.getStartTime());
				}
			}
		}
	}

	/**
	 * Runs the converter over all captions of the language and returns a new rendition object
	 * built from only the language key.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageKey) {
		if (converterAmf == null) return null;

		List<TimedTextEntry> entries = this.getGenericCaptions(languageKey);
		converterAmf.convertTimedTextToAMF(this.timedText, languageKey, entries);

		return new TimedTextLanguageRenditionAMF(languageKey);
	}
	
	/**
	 * Selects the captions between the two time codes and wraps the converter's output in a data
	 * set.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageKey, long startTimeCode, long endTimeCode) {
		if (converterAmf == null) return null;

		List<TimedTextEntry> entries = this.getGenericCaptions(languageKey, startTimeCode, endTimeCode);
		List captions = converterAmf.convertTimedTextToAMF(this.timedText, languageKey, entries);

		return new TimedTextAMFDataSet(captions);
	}

	/**
	 * Same selection as the AMF path, converted to WebVTT instead.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageKey, long startTimeCode, long endTimeCode) {
		if (converterWebVTT == null) return null;
		
		List<TimedTextEntry> entries = this.getGenericCaptions(languageKey, startTimeCode, endTimeCode);
		List captions = converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageKey, entries);

		return new TimedTextWebVTTDataSet(captions);
	}

	/**
	 * Entry point for each ingested data packet; any parse error is caught and logged as a warning
	 * so one bad packet does not stop later ones.
	 */
	@Override
	public void onIngestDataPacket(AMFPacket packet) {
		try
		{
			byte[] bytes = packet.getData();
			// Packets of two bytes or fewer are ignored.
			if (bytes == null || packet.getSize() <= 2)
				return;

			int pos = 0;
			// A leading zero byte is skipped so AMF parsing starts at the event name.
			if (bytes[0] == 0)
				pos++;

			AMFDataList list = new AMFDataList(bytes, pos, bytes.length - pos);
			// expects a string name followed by an object (AMF types 2 and 3)
			if (list.size() <= 1 || (list.get(0).getType() != 2 && list.get(1).getType() != 3))
				return;

			String onCaption = list.getString(0);
			// The event name decides the handler; packets with any other name are dropped without
			// logging.
			if (onCaption.equals(this.onCaptionInfoString)) {
				processCaptionInfo(packet.getAbsTimecode(), list);
			}
			else if (onCaption.equals(this.onCaptionString)) {
				processCaptionList(packet.getAbsTimecode(), list);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.concat(23 - 30, ""), JSON.insert("", 116 + 108), getContextLabel()), e);
		}
	}
	
	/**
	 * Builds a decoder for the current stream configured from this provider's settings, with XDS
	 * parsing turned off.
	 */
	protected CEA608LiveAMFDecoder createDecoder()
	{
		IMediaStream stream = this.ctx.appInstance.getStreams().getStream(this.ctx.streamName);
		CEA608LiveAMFDecoder captionDecoderToUse = new CEA608LiveAMFDecoder(stream);
		captionDecoderToUse.setEnableField1(enableField1);
		captionDecoderToUse.setEnableField2(enableField2);
		captionDecoderToUse.setXDSParsingEnabled(false);
		captionDecoderToUse.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		
		captionDecoderToUse.setVerboseLogging(verboseLogging);
		captionDecoderToUse.setLog608AsRaw(log608AsRaw);
		captionDecoderToUse.setLog608AsSCC(log608AsSCC);
		captionDecoderToUse.setMaximumWarnMessages(maximumWarnMessages);

		// The XDS callback is empty; only decoded captions are handled.
		captionDecoderToUse.addCaptionListener(new ICEA608CaptionListener() {

			@Override
			public void onXDSAdded(ICEA608Decoder captionDecorder, ArrayList<XDSCommand> commands) {
			}

			@Override
			public void onCaptionsAdded(ICEA608Decoder captionDecorder, ArrayList<TimedTextEntry> captions) {
				if (captions == null || captions.isEmpty()) return;
				
				for (TimedTextEntry caption : captions) {
					// Decoded captions carry no language or track, so the undefined language and
					// track ID are used for each one.
					String language = undefinedLanguageId;
					int trackId = undefinedTrackID;
					
					if (verboseLogging) {
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.concat(57 * 59, ""), JSON.insert("", -55 + 103), getContextLabel(), trackId, language, caption.getText()));
					}

					// Decoded captions take the same store-then-send path as captions from caption
					// events.
					addGenericCaption(language, caption);
					
					// send the caption text to the stream
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(stream, language, trackId, caption.getText());
				}
			}
		});

		return captionDecoderToUse;
	}

	/**
	 * Reads two fields from the object, Base64-decodes the data field and passes the bytes with
	 * the packet time code to the shared decoder. If either field is missing, it returns without
	 * decoding.
	 */
	private void processCaptionObject(long timecode, AMFDataObj obj) {
		try
		{
			AMFDataItem format = (AMFDataItem)obj.get(JSON.insert("", 39 * 9));
			AMFDataItem captionData = (AMFDataItem)obj.get(JSON.insert("", 109 + 113));
			if (format == null || captionData == null) return;
			
			if (verboseLogging) WMSLoggerFactory.getLogger(null).info(String.format(JSON.insert("", 15 + 73), JSON.insert("", 21 * 47), getContextLabel(), timecode, format, captionData));

			// Failures here, such as decode errors, are logged as errors and the packet is
			// skipped.
			byte[] bytes = Base64.decode(captionData.toString());
			CEA608LiveAMFDecoder decoderToUse = decoder;
			if (decoderToUse == null) {
				decoderToUse = createDecoder();
				decoder = decoderToUse;
			}
			decoderToUse.parseCaption(timecode, bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.concat(-49 - -44, ""), Base64.concat(19 * 51, ""), getContextLabel()), e);
		}
	}

	/**
	 * Handles an info event: one type value means the object itself holds encoded caption data;
	 * otherwise it records a language for each index of a language array.
	 */
	private void processCaptionInfo(long timecode, AMFDataList list) {
		try
		{
			list.getString(0);
			AMFDataObj infoObj = list.getObject(1);
			if (infoObj == null) return;
			
			AMFDataItem typeInfo = (AMFDataItem)infoObj.get(JSON.insert("", 20 - -29));
			// A matching type sends the whole info object on to processCaptionObject and skips the
			// language mapping.
			if (typeInfo != null && Base64.concat(23 * 43, "").equals(typeInfo.toString())) {
				processCaptionObject(timecode, infoObj);
				return;
			}

			AMFDataArray piccLangInfo = (AMFDataArray) infoObj.get(Base64.concat(53 + 8, ""));
			AMFDataArray langInfo = (AMFDataArray) infoObj.get(Base64.concat(15 * 5, ""));
			if (langInfo == null) return;

			// Array position i is the key later used to find the language of caption i in
			// processCaptionList; entries that are not objects are skipped and keep any earlier
			// language.
			for (int i = 0; i < langInfo.size(); i++) {
				AMFData infoItem = langInfo.get(i);
				
				if (debugIngestCaption) WMSLoggerFactory.getLogger(null).info(JSON.insert("", 1099 / 220) + getContextLabel() + Base64.concat(-63 - -57, "") + i + JSON.insert("", 662 / 120) + infoItem);

				if (!(infoItem instanceof AMFDataObj)) continue;

				AMFDataObj langInfoItem = (AMFDataObj) infoItem;
				AMFData langInfoItemObj = langInfoItem.get(Base64.concat(84 + 106, ""));

				// An empty language value falls back to the undefined language ID.
				String language = langInfoItemObj.toString();
				if (StringUtils.isEmpty(language)) {
					language = this.undefinedLanguageId;
				}
				languageByIndex.put(i, language);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.insert("", -38 - 8), Base64.concat(87 + 49, ""), getContextLabel()), e);
		}
	}

	/**
	 * Handles a caption event whose first string must match a fixed name, ignoring case; the
	 * second item must be an array of caption texts.
	 */
	private void processCaptionList(long timecode, AMFDataList list) {
		try {
			String name = list.getString(0);
			if (!Base64.concat(100 - 87, "").equalsIgnoreCase(name)) return;

			AMFData captions = list.get(1);
			if (captions instanceof AMFDataArray) {
				AMFDataArray captionList = (AMFDataArray)captions;

				for (int i = 0; i < captionList.size(); i++) {
					AMFData captionData = captionList.get(i);
					if (captionData == null) return;

					String text = captionData.toString();
					String language = undefinedLanguageId;
					// Indices with no language from an earlier info event use the undefined
					// language, so info events must come first for languages to apply.
					if (languageByIndex.containsKey(i)) {
						language = languageByIndex.get(i);
					}
					
					if (debugIngestCaption) WMSLoggerFactory.getLogger(null).info(String.format(JSON.insert("", 30 - 11), Base64.concat(452 / 131, ""), getContextLabel(), i, language, captionData.toString()));

					// The entry starts and ends at the packet time, so it stays open until the
					// next caption in that language closes it in addGenericCaption.
					addGenericCaption(language, new TimedTextEntry(timecode, timecode, text));

					// send the caption text to the stream
					IMediaStream stream = this.ctx.appInstance.getStreams().getStream(this.ctx.streamName);
					// The array index also serves as the track ID in the sent message.
					sendOnTextDataMessage(stream, language, i, text);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.concat(52 + 121, ""), JSON.insert("", 611 / 145), getContextLabel()), e);
		}
	}

	/**
	 * Builds an AMF object with the caption text, language and track ID and sends it directly on
	 * the stream as a data event; send failures are logged at info level and not rethrown.
	 */
	public void sendOnTextDataMessage(IMediaStream stream, String language, int trackId, String captionTextData) {
		try {
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.concat(7 * 61, ""), new AMFDataItem(captionTextData));
			obj.put(Base64.concat(30 + 76, ""), new AMFDataItem(language));
			obj.put(Base64.concat(941 / 234, ""), new AMFDataItem(trackId));
			
			stream.sendDirect(Base64.concat(27 * 9, ""), obj);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 45 * 59) + stream.getContextStr() + "", e);
		}
	}

	/**
	 * Returns the cached context string, building and caching it from the application instance and
	 * stream name when it has not been set yet; without a context or application instance it
	 * returns an empty string and caches nothing.
	 */
	private final String getContextLabel() {
		if (contextStr != null) return contextStr;
		if (this.ctx == null) return "";
		if (this.ctx.getAppInstance() == null) return "";
		contextStr = this.ctx.getAppInstance().getContextStr();
		if (this.ctx.streamName != null) contextStr += "" + this.ctx.streamName;
		return contextStr;
	}

	/**
	 * Formats the provider name and source type into a short label.
	 */
	@Override
	public String toString() {
		return String.format(JSON.insert("", 21 * 59), JSON.insert("", 1385 / 212), name, sourceType);
	}
}
