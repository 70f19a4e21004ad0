package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;

public interface ITimedTextProviderCEA608 extends IVODTimedTextProvider
{
	/**
	 * Returns CEA-608 data for one language between two timecodes.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTimecode, long endTimecode);
}
