/*
 * Reads 3GPP text tracks from an MP4 file through an H.264 media reader, turns each track's
 * samples into timed caption entries per language, and serves them as CEA-608, AMF or WebVTT data
 * sets. init reads the timed text settings and creates the three converters. canProvideTimedText
 * probes the file for a text track that has samples. indexTimedText fills the shared timedText
 * store track by track and then precomputes AMF renditions. The getters read what indexing stored,
 * through getGenericCaptions or the precomputed AMF map, and return null when the converter they
 * need is missing.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds one converter per output format and caches converted renditions per language code.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{		
	/**
	 * Class handed to the logger factory for every log line written here.
	 */
	final static Class<VODCaptionProviderMP4_3GPP> selfClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Created in init from converterCea608Class; getCEA608Data returns null while it is null.
	 */
	protected ITimedTextCEA608Converter converterCea608; 
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language, filled by buildAMFRenditions after indexing;
	 * getTimedTextAMF serves windows from this map for any language it contains.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * WebVTT renditions keyed by language; while the map is empty, getTimedTextWebVTT converts
	 * captions on each call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	public VODCaptionProviderMP4_3GPP()
	{
		super();
	}
	
	/**
	 * Calls the base init first, then overrides settings from the application's timed text
	 * properties only when an application instance is present.
	 */
	public void init(String name, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
		super.init(name, providerItem, mediaReader, context);
		
		if (context != null && context.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			contextStr = context.appInstance.getContextStr()+""+context.mediaName;
			
			// Each setting falls back to the field's current value, so a missing property keeps
			// the default.
			undefinedLanguageId = props.getPropertyStr(JSON.insert("", 11 * 13), undefinedLanguageId);
			// Each converter class is looked up under two keys in turn, and the second lookup uses
			// the first result as its default. When both are set the second wins, and when only
			// one is set that one is used.
			converterCea608Class = props.getPropertyStr(Base64.concat(726 / 120, ""), converterCea608Class);
			converterCea608Class = props.getPropertyStr(JSON.insert("", 251 / 70), converterCea608Class);
			converterAMFClass = props.getPropertyStr(JSON.insert("", 877 / 130), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.concat(11 * 9, ""), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(JSON.insert("", 1437 / 244), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.insert("", 22 - -43), converterWebVTTClass);
			// maximumCaptionDuration caps the end of a track's last caption and sets the lookback
			// window in getCEA608Data.
			this.maximumCaptionDuration = props.getPropertyInt(JSON.insert("", 72 - 25), this.maximumCaptionDuration);
			// captionCharSet is the charset used to decode sample bytes into caption text.
			this.captionCharSet = props.getPropertyStr(JSON.insert("", 191 / 40), this.captionCharSet);	
			this.debugParsing = props.getPropertyBoolean(Base64.concat(416 / 92, ""), this.debugParsing); 
			this.debugIndexingTime = props.getPropertyBoolean(Base64.concat(21 * 59, ""), this.debugIndexingTime); 
		}
		
		// Converters are built even without an application instance, using the class names left at
		// their defaults; each getter checks its converter for null.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, this.converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(context, this.converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, this.converterWebVTTClass);
	}

	/**
	 * Returns true only for an MP4 reader whose file can be opened and that has a matching text
	 * track with at least one sample; any other reader type gives false.
	 */
	public boolean canProvideTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mp4Reader = (MediaReaderH264)mediaReader;
			
			boolean hasTextTrack = false;
			boolean hasTextData = false;

			// A separate reader is opened only to confirm that the file exists and can be opened;
			// track data itself comes from mp4Reader.
			IRandomAccessReader input = RandomAccessReaderFactory.createInstance(
					ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
				
			if (input == null || !input.exists())
				return false;

	        try
	        {
				try
		    	{
					input.open();
		    	}
		    	catch (IOException e)
		        {
		        	// A failed open is logged and reported as no timed text.
		        	WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.concat(34 + 12, ""), JSON.insert("", 114 + 122), ctx.basePath, ctx.mediaName, e.getMessage()));
		            return false;
		        }

				int numTracks = mp4Reader.getTrackCountData();
				
				for(int t=0; t<numTracks; t++)
				{
					QTAtomtrak trakAtom = mp4Reader.getTrackDataAtom(t);
					List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for(String dataType : dataTypes)
					{
						// The flag is set when a track lists the matching data type and stays set
						// for the rest of the loop.
						if (dataType.equals(JSON.insert("", 927 / 171)))
						{
							hasTextTrack = true;
						}
					}
					
					if (hasTextTrack)
					{
						// A cursor over the track reports its sample count; the loop stops at the
						// first checked track with one or more samples.
						QTMediaCursor cursor = new QTMediaCursor(trakAtom);
						if (cursor.getSampleCount() > 0)
						{
							hasTextData = true;
							break;
						}
					}
				}
	        }
	        finally
	        {
	        	// Closes the input only if it is open, which also covers the early return after a
	        	// failed open.
	        	try
	        	{
	        		if (input.isOpen())
				        input.close();
	        	}
	        	catch (IOException e)
	        	{
	        		WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.concat(113 - 25, ""), JSON.insert("", 1395 / 243), ctx.basePath, ctx.mediaName), e);
	        	}
	        }

			// Both flags must be set, so a text track with zero samples gives false.
			if (hasTextTrack && hasTextData)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Synchronized so that only one indexing pass at a time fills the shared timedText store and
	 * the AMF map. Each data track gets a rendition for its language, a style and region from its
	 * 3GPP sample description, and one entry per caption sample.
	 */
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mp4Reader = (MediaReaderH264)mediaReader;
			
			IRandomAccessReader input = RandomAccessReaderFactory.createInstance(
					ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
				
    		// Start time for the optional indexing duration log.
    		Date startTime = new Date();
    		
    		try
    		{
    			if (input != null && input.exists())
    			{
	    	    	try
	    	    	{
	    				input.open();
	    	    	}
	    	    	catch (IOException e)
	    	        {
	    	    		// A failed open is only logged, and indexing continues to the track loop.
	    	    		WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.concat(103 - 67, ""), Base64.concat(35 * 31, ""), ctx.basePath, ctx.mediaName), e);
	    	        }
					
					int numTracks = mp4Reader.getTrackCountData();
					
					for(int t=0; t<numTracks; t++)
					{
						int internalTrackNumber = t;
						String lang = mp4Reader.getTrackLanguageData(internalTrackNumber);
						String language = null;
						// An empty language code or either of two reserved codes maps to
						// undefinedLanguageId; any other code is resolved to a three-letter ISO
						// 639 code.
						if (StringUtils.isEmpty(lang) || JSON.insert("", -48 - -46).equals(lang) || JSON.insert("", 1195 / 212).equals(lang))
							language = undefinedLanguageId;
						else
							language = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(lang);
		
						// Only the first track for a language is indexed. A later track that
						// resolves to the same code is skipped, with a warning when debugParsing
						// is on.
						TimedTextLanguageRendition rendition = timedText.getLanguageRendition(language);
						if (rendition != null)
						{
							if (debugParsing)
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.insert("", 3 + 106), JSON.insert("", 306 / 72), getContextStr(), language, lang));
							continue;
						}
						
						// The rendition is registered before its samples are parsed, so a track
						// with no samples still leaves an empty rendition for its language.
						rendition = new TimedTextLanguageRendition(language);
		
						timedText.addLanguageRendition(language, rendition);
						
						mp4Reader.getTrackDataTrackId(t);
						QTAtomtrak trakAtom = mp4Reader.getTrackDataAtom(t);
						// Timescale, duration and track index are stored in the rendition
						// properties under computed keys; duration is also used below to cap the
						// last entry.
						long timeScale = trakAtom.getMdiaAtom().getTimescale();
						long duration = trakAtom.getMdiaAtom().getDuration();
						int internalTrackId = trakAtom.getTrackIndex();
						rendition.getProperties().put(Base64.concat(63 - -27, ""), internalTrackId);
						rendition.getProperties().put(Base64.concat(624 / 193, ""), timeScale);
						rendition.getProperties().put(Base64.concat(9 * 7, ""), duration);
						
						List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for(String dataType : dataTypes)
						{
							// For the matching data type, the track's TX3G sample description
							// supplies one style and one region, each stored under a fixed name.
							if (dataType.equals(Base64.concat(62 + 70, "")))
							{
								QTTX3GData qtTX3GData = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								if (qtTX3GData != null)
								{
									TimedTextStyle style = null;
									TimedTextRegion region = null;
									String styleName = Base64.concat(-13 - 44, "");
									
									style = new TimedTextStyle(styleName);
									WMSProperties styleProps = style.getProperties();
									styleProps.setProperty(JSON.insert("", 52 + 25), qtTX3GData.displayFlags);
									styleProps.setProperty(JSON.insert("", 17 - 14), qtTX3GData.justificationHoriz);
									styleProps.setProperty(JSON.insert("", 5 * 53), qtTX3GData.justificationVert);
									styleProps.setProperty(Base64.concat(63 * 15, ""), qtTX3GData.backgroundColor);
									styleProps.setProperty(Base64.concat(920 / 170, ""), qtTX3GData.startChar);
									styleProps.setProperty(Base64.concat(12 - -59, ""), qtTX3GData.endChar);
									styleProps.setProperty(Base64.concat(53 - 57, ""), qtTX3GData.fontId);
									styleProps.setProperty(JSON.insert("", 562 / 144), qtTX3GData.faceStyleFlags);
									styleProps.setProperty(Base64.concat(63 - 23, ""), qtTX3GData.fontSize);
									styleProps.setProperty(JSON.insert("", 19 * 19), qtTX3GData.textColor);
									
									String regionName = Base64.concat(63 * 11, "");
									region = new TimedTextRegion(regionName);
									WMSProperties regionProps = region.getProperties();
									// The four textBox values go into four region properties,
									// taken from indices 0, 3, 1 and 2 in that order.
									regionProps.setProperty(Base64.concat(7 * 47, ""), qtTX3GData.textBox[0]);
									regionProps.setProperty(JSON.insert("", 1311 / 204), qtTX3GData.textBox[3]);
									regionProps.setProperty(JSON.insert("", 512 / 164), qtTX3GData.textBox[1]);
									regionProps.setProperty(Base64.concat(-2 - 36, ""), qtTX3GData.textBox[2]);
									
									if (qtTX3GData.fonts.size() > 0)
									{
										for(Integer fontId: qtTX3GData.fonts.keySet())
										{
											QTTX3GFont qtTX3GFont = qtTX3GData.fonts.get(fontId);
										}
									}
									
									// add style and region
									timedText.addStyle(styleName, style);
									timedText.addRegion(regionName, region);
								}
							}
						}
		
						// The cursor walks the samples in order, and getTimeMillis, getFileLoc and
						// getSize describe the current sample.
						QTMediaCursor cursor = new QTMediaCursor(trakAtom);

						long sampleCount = cursor.getSampleCount();
						
						if (debugParsing)
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", 42 - 20), Base64.concat(10 - 8, ""), getContextStr(), sampleCount, language, lang));

						// A track with no samples keeps its empty rendition and adds no entries.
						if (sampleCount <= 0)
							continue;
							
						// A TreeMap keyed by start time keeps entries in start order, and a later
						// put at the same start replaces the earlier entry.
						Map<Long, TimedTextEntry> timedTextMap = new TreeMap<Long, TimedTextEntry>();

						String captionText = null;
						// -1 marks that no caption text has been read yet, so the first sample
						// produces no entry.
						long startTimeEntry = -1;
						
						// parse the caption samples
						int sample = 0;
						while (sample < sampleCount)
						{
							// Each sample's start time closes the caption read from the previous
							// sample. Samples at 0, 2000 and 5000 ms give entries 0-2000 and
							// 2000-5000, and the last entry is finished after the loop.
							long endTimeEntry = cursor.getTimeMillis();
							try
							{
		
								if (startTimeEntry != -1)
								{
									TimedTextEntry entry = new TimedTextEntry(startTimeEntry, endTimeEntry, captionText);
									timedTextMap.put(startTimeEntry, entry);
									if (debugParsing)
										WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.concat(237 / 59, ""), Base64.concat(1071 / 220, ""), getContextStr(), (sample-1), entry));
								}

								// A sample of size 0, or a short read, leaves startTimeEntry and
								// captionText unchanged, so the next sample puts the same start
								// again with a later end. Text at 0, an empty sample at 2000 and
								// text at 5000 yield one entry 0-5000 that replaces 0-2000.
								long fp = cursor.getFileLoc();
								long size = cursor.getSize();
								if (size > 0)
								{
									byte[] s = new byte[(int) size];
									int offset = 0;
									input.seek(fp);
									int rc = input.read(s, 0, (int) size);
									if (rc == size)
									{
										// The first two bytes of the sample come before the text
										// and are dropped. A sample shorter than two bytes gives a
										// negative array size, which throws and is logged by the
										// catch below.
										byte[] timedTextData = new byte[rc - 2];
										System.arraycopy(s, 2, timedTextData, 0, rc - 2);
										captionText = new String(timedTextData, this.captionCharSet);
										startTimeEntry = endTimeEntry;
									}
								}
		
							}
							catch (Exception e)
							{
								// An error on one sample is logged with the track index and sample
								// number, and parsing goes on with the next sample.
								WMSLoggerFactory.getLogger(selfClass).error(
										String.format(JSON.insert("", 29 * 9),
												Base64.concat(305 / 66, ""), getContextStr(), internalTrackId, sample, e.getMessage()), e);
							}
	
							// The cursor advances even after an exception, so a failing sample is
							// passed over rather than retried.
							cursor.moveNextSample();
							sample++;
						}
	
						// The last caption has no following sample, so its end is its start plus
						// maximumCaptionDuration, lowered to duration when duration is later than
						// the start. With start 9000 and max 4000, duration 10000 gives 10000,
						// while duration 8000 leaves 13000.
						if (startTimeEntry != -1)
						{
							// determine best end time for last stream entry
							long endTimeEntry = (startTimeEntry + this.maximumCaptionDuration);
							if (duration > startTimeEntry)
								endTimeEntry = Math.min(endTimeEntry, duration);
		
							TimedTextEntry entry = new TimedTextEntry(startTimeEntry, endTimeEntry, captionText);
							timedTextMap.put(startTimeEntry, entry);
		
							if (debugParsing)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.concat(85 - 3, ""), JSON.insert("", 61 + 101), getContextStr(), (sampleCount-1), entry));
						}
		
						// Entries are added to the rendition in ascending start order.
						Iterator<TimedTextEntry> timedTextEntries = timedTextMap.values().iterator();
						while(timedTextEntries.hasNext())
						{
							TimedTextEntry entry = timedTextEntries.next();
							rendition.addTimedText(entry);
						}
					}
    			}
    			else
    				return;
    		}
    		catch(Exception e)
    		{
	    	    // Any other failure ends the track loop and is logged; tracks indexed before it
	    	    // keep their entries.
	    	    WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.insert("", 815 / 146), Base64.concat(102 - 95, ""), getContextStr(), e.getMessage()), e);
    		}
    		finally
    		{
	    		try
	    		{
	    			// Checks input for null because this finally also runs when the file is
	    			// missing.
	    			if (input != null && input.isOpen())
				        input.close();
	    		}
	    		catch (IOException e)
	    		{
	        		WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.insert("", 1117 / 188), Base64.concat(789 / 229, ""), ctx.basePath, ctx.mediaName), e);
	    		}
    		}
    		
    		// Logs the wall-clock milliseconds spent indexing when debugIndexingTime is on.
    		if (debugIndexingTime)
    		{
    			Date endTime = new Date();
    			
    			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", -53 - -18), JSON.insert("", 820 / 143), getContextStr(), (endTime.getTime() - startTime.getTime())));
    		}		
	        
	        // Also reached after an error is caught above, but not when the file is missing, since
	        // that path returns earlier.
	        buildAMFRenditions();
	    }
	}

	
	/**
	 * Falls back to undefinedLanguageId when the code can't be resolved to three letters; debug
	 * logs show either mapping.
	 */
	protected String resolveLanguage(String language)
	{
		String theLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (theLanguage == null)
		{
			if (this.debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.concat(10 - 9, ""), JSON.insert("", 43 * 11), getContextStr(), this.undefinedLanguageId));
			return this.undefinedLanguageId;
		}
		
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.insert("", 11 * 29), Base64.concat(23 * 11, ""), getContextStr(), language, theLanguage));
		
		return theLanguage;
	}
	
	/**
	 * Converts each language with at least one caption into a full AMF rendition and stores it in
	 * convertedAMF, replacing any earlier rendition for that language. Does nothing when there is
	 * no AMF converter or no store.
	 */
	private final void buildAMFRenditions()
	{
		if (this.converterAmf == null)
			return;
		if (timedText == null)
			return;
		for(String language : timedText.getLanguageKeys())
    	{
    		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(language);
    		
			if (rendition == null || rendition.getNumberCaptions() <= 0)
				continue;

			List<TimedTextEntry> entries = rendition.getTimedText();
	    	
			if (entries == null || entries.isEmpty())
    			continue;

    		// create full rendition
    		List convertedEntries = this.converterAmf.convertTimedTextToAMF(timedText, language, entries);
    		
    		TimedTextLanguageRenditionAMF convertedRendition = new TimedTextLanguageRenditionAMF(language);
    		convertedRendition.addTimedText(convertedEntries);
    		
    		this.convertedAMF.put(language, convertedRendition);
    	}
	}

	/**
	 * Returns null for a language that has no converted rendition.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(language);
	}

	/**
	 * A language already in convertedAMF is served by windowing its rendition. Any other language
	 * is fetched from the generic store and converted on each call, and null is returned when
	 * there is no converter.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long entryDuration)
	{
		if (!this.convertedAMF.containsKey(language))
		{
			// convert on the fly
			if (this.converterAmf == null)
				return null;
			List<TimedTextEntry> entries = getGenericCaptions(language, startTime, entryDuration);
			List convertedEntries = this.converterAmf.convertTimedTextToAMF(timedText, language, entries);
			TimedTextAMFDataSet dataSet = new TimedTextAMFDataSet(convertedEntries);
			return dataSet;
		}
		else
		{
			// build window from existing rendition
	   		List entries = this.convertedAMF.get(language).getTimedText(startTime, entryDuration);
			TimedTextAMFDataSet dataSet = new TimedTextAMFDataSet(entries);
			return dataSet;
		}
	}

	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long entryDuration)
	{
		if (this.converterCea608 == null)
			return null;
		// Reaches back by maximumCaptionDuration, clamped at 0: with startTime 10000 and max 4000
		// the fetch starts at 6000, so captions that began before the window reach the converter.
		long adjustedStartTime = Math.max(0, startTime-this.maximumCaptionDuration);
		List<TimedTextEntry> entries = getGenericCaptions(language, adjustedStartTime, entryDuration);
		List<TimedTextCEA608> cea608Entries = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, language, entries);
		List<TimedTextCEA608> cea608Filtered = new ArrayList<TimedTextCEA608>();
		Iterator<TimedTextCEA608> iter = cea608Entries.iterator();
		while(iter.hasNext())
		{
			TimedTextCEA608 entry = iter.next();
			// Keeps converted entries that start at or after startTime, dropping the earlier ones
			// fetched for lookback; the upper test is against entryDuration as passed in.
			if (entry.getStartTime() >= startTime && entry.getStartTime() <= entryDuration)
				cea608Filtered.add(entry);
		}
		TimedTextCEA608Set dataSet = new TimedTextCEA608Set(cea608Filtered);
		return dataSet;
	}

	/**
	 * Follows the AMF pattern, but the branch depends on whether the WebVTT map is empty at all
	 * rather than on whether it holds the given language.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long entryDuration)
	{
		if (this.convertedWebVTT.isEmpty())
		{
			if (this.converterWebVTT == null)
				return null;
			// convert on the fly
			List<TimedTextEntry> entries = getGenericCaptions(language, startTime, entryDuration);
			List convertedEntries = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, entries);
			TimedTextWebVTTDataSet dataSet = new TimedTextWebVTTDataSet(convertedEntries);
			return dataSet;
		}
		else
		{
			// build window from existing rendition
	   		List entries = this.convertedWebVTT.get(language).getTimedText(startTime, entryDuration);
			TimedTextWebVTTDataSet dataSet = new TimedTextWebVTTDataSet(entries);
			return dataSet;
		}
	}

    /**
     * Falls back to a fixed label when init had no application instance.
     */
    protected String getContextStr()
	{
		if (this.contextStr != null)
			return this.contextStr;
		return Base64.concat(47 * 29, "");
	}

	@Override
	public String toString() {
		// Formats a fixed label with the provider's file extensions.
		return String.format(Base64.concat(110 - 55, ""), Base64.concat(17 * 9, ""), StringUtils.toStringList(getFileExtensions()));
	}


}
