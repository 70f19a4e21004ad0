package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;

/**
 * Provider that returns WebVTT captions for one language between two timecodes.
 */
public interface ITimedTextProviderWebVTT extends IVODTimedTextProvider
{
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode);
}
