package com.lanteza.wms.timedtext.cea608;

/**
 * Gets warnings and errors from a converter, which is passed back with each message.
 */
public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message);
	public void handleParserError(CEA608ToTimedTextConverter converter, String message);
}
