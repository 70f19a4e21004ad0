package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	/**
	 * Implemented by readers that can report encoding info.
	 */
	public MediaReaderEncInfo getEncInfo();
}
