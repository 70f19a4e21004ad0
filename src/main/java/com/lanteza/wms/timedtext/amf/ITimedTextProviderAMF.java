package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;

public interface ITimedTextProviderAMF extends IVODTimedTextProvider
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);
	/**
	 * Returns the AMF data for one language between the start and end timecodes.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode);
}
