package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	/**
	 * Create gets no stream; every later callback also gets the stream the reader serves.
	 */
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
