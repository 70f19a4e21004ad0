package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider of timed text for on demand media. The format interfaces (WebVTT, AMF, CEA-608) extend this one
 * and are shared with live providers, so the members only file based providers need have neutral defaults.
 */
public interface IVODTimedTextProvider
{
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
	public TimedTextRepresentation getTimedTextRepresentation();
	public int getNumberCaptions(String languageId);
	public boolean supportsInterface(Class<?> type);
	public String getSourceType();
	public String getName();

	/**
	 * Empty by default, for providers that need no setup from a media reader.
	 */
	public default void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
	}

	public default void indexTimedText()
	{
	}

	/**
	 * True once a representation exists. Providers reading the media file can override this with a
	 * check of the file itself.
	 */
	public default boolean canProvideTimedText()
	{
		return getTimedTextRepresentation() != null;
	}

	/**
	 * Always a new list, so callers may modify it. It is empty when there is no representation or
	 * it has no language keys.
	 */
	public default List<String> getSupportedLanguageIDs()
	{
		List<String> ret = new ArrayList<String>();
		TimedTextRepresentation rep = getTimedTextRepresentation();
		if (rep != null && rep.getLanguageKeys() != null)
			ret.addAll(rep.getLanguageKeys());
		return ret;
	}

	public default boolean supportsLanguage(String languageId)
	{
		return getLanguageRendition(languageId) != null;
	}

	/**
	 * Empty by default, so supportsFileExtension is false for every extension unless this is
	 * overridden. The match is exact.
	 */
	public default List<String> getFileExtensions()
	{
		return new ArrayList<String>();
	}

	public default boolean supportsFileExtension(String fileExtension)
	{
		return getFileExtensions().contains(fileExtension);
	}
}
