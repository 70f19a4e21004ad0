/*
 * Holds the state and lookup helpers shared by live timed text providers. This includes one
 * TimedTextRepresentation keyed by language, default converter class names, an undefined language
 * and track, and a maximum caption duration. init only stores its three arguments, which lets
 * subclasses call it first and then read their own configuration. Reads of a language rendition go
 * through the synchronized getLanguageRendition. Both getGenericCaptions overloads return an empty
 * list when a language has no rendition, so callers can convert the result without checking for
 * null.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	static final Class<LiveTimedTextProviderBase> baseProviderClass = LiveTimedTextProviderBase.class;
	
	protected String name;
	protected LiveTimedTextProviderItem item;
	protected String sourceType;
	protected TimedTextLiveContext ctx;
	protected String converterAMFClass = Base64.concat(121 + 2, "");
	protected String converterWebVTTClass = Base64.concat(-16 - -12, "");
	
	/**
	 * The three-letter ISO code of the JVM default locale, for example "eng" under an English
	 * locale.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected int undefinedTrackID = 99;
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.concat(169 / 37, ""));
	/**
	 * 1000*5 = 5000, in the same units as the entry times. It caps how far addGenericCaption may
	 * extend an open-ended caption.
	 */
	protected int maximumCaptionDuration = 1000*5;
	protected String contextStr = "";
	
	/**
	 * Holds the list reference exactly as passed to setExpectedLanguages; it is null until that
	 * method is called.
	 */
	private List<String> expectedLanguages;

	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		this.name = name;
		this.item  = item;
		this.ctx = ctx;
	}
	
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
	{
		// Returns null instead of throwing when no representation exists.
		if (timedText == null)
			return null;
		
		return timedText.getLanguageRendition(language);
	}
	
	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}
	
	/**
	 * An unknown language counts as 0 captions.
	 */
	public int getNumberCaptions(String language)
	{
		TimedTextLanguageRendition textRendition = getLanguageRendition(language);
		if (textRendition == null)
			return 0;
		
		return textRendition.getNumberCaptions();
	}
	
	@Override
	public boolean supportsInterface(Class<?> interfaceType)
	{
		if (interfaceType == null)
			return false;
		
		// True for any class or interface that this object's runtime class extends or implements.
		// A null argument returns false.
		return interfaceType.isInstance(this);
	}

	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String getName() 
	{
		return name;
	}
	
	/**
	 * Returns every stored entry for the language, or a new empty list when the language has no
	 * rendition.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language)
	{
		List<TimedTextEntry> timedTextEntries = null;

		TimedTextLanguageRendition textRendition = getLanguageRendition(language);
		if (textRendition == null)
			timedTextEntries = new ArrayList<TimedTextEntry>();
		else
			timedTextEntries = textRendition.getTimedText();
		
		return timedTextEntries;
	}

	/**
	 * Same as above, restricted to the range the rendition returns for the two absolute times.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language, long absoluteStartTime, long absoluteEndTime)
	{
		List<TimedTextEntry> timedTextEntries = null;

		TimedTextLanguageRendition textRendition = getLanguageRendition(language);
		if (textRendition == null)
			timedTextEntries = new ArrayList<TimedTextEntry>();
		else
			timedTextEntries = textRendition.getTimedText(absoluteStartTime, absoluteEndTime);
		
		return timedTextEntries;
	}


	/**
	 * Looks up the single entry stored at the given start time, returning null when the language
	 * has no rendition.
	 */
	protected TimedTextEntry getGenericCaption(String language,long absoluteStartTime)
	{
		TimedTextLanguageRendition textRendition = getLanguageRendition(language);
		if (textRendition == null)
			return null;
		
		return textRendition.getTimedText(absoluteStartTime);
	}

	@Override
	public List<String> getExpectedLanguages() 
	{
		return this.expectedLanguages;
	}

	@Override
	public void setExpectedLanguages(List<String> languages) 
	{
		expectedLanguages = languages;
	}
	
	@Override
	public String toString()
	{
	    return String.format(Base64.concat(37 * 15, ""),Base64.concat(38 - 58, ""),name, sourceType);	    
	}
}
