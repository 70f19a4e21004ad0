package com.lanteza.wms.mediareader.webm;

public class WebMReaderContext
{
	/**
	 * The default listener ignores every call, so parsing works without setting one.
	 */
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
