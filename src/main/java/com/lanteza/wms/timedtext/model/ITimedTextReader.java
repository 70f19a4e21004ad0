package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

/**
 * Reads a caption file (SRT, WebVTT, SCC, TTML ...) into a timed text representation.
 */
public interface ITimedTextReader
{
	/**
	 * Sets the stream and file location this reader uses. The path, existence and contents calls
	 * all refer to that file.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public boolean exists();
	public void open();
	public void close();
	public boolean isOpen();
	public boolean hasValidContents();
	public TimedTextRepresentation getTimedText();
	public String getPath();
	public String getMediaExtension();
}
