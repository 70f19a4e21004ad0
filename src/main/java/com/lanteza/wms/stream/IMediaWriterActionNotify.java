package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	/**
	 * Called once the recorded file is complete.
	 */
	public void onWriteComplete(IMediaStream stream, File file);
	/**
	 * The listener may change the metadata map before it is written.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData);
}
