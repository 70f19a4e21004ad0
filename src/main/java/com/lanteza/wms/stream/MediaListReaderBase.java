package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Base of readers that read a media list (a set of renditions) from a file.
 */
public abstract class MediaListReaderBase
{
	/**
	 * Monitor for subclasses that guard their reader state.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpSession = null;
	protected String basePath = null;
	protected String appendToStreamName = null;
	protected String mediaName = null;
	protected String mediaExtension = null;

	/**
	 * Stores the context and takes the media extension from mediaName.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String appendToStreamName, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.appendToStreamName = appendToStreamName;
		this.mediaName = mediaName;
		this.httpSession = httpSession;
		// The last dot counts, so "a.b.smil" gives extension "smil".
		int idx = mediaName == null ? -1 : mediaName.lastIndexOf('.');
		// No dot or a null name gives null; a trailing dot gives an empty extension.
		this.mediaExtension = idx >= 0 ? mediaName.substring(idx + 1) : null;
	}

	/**
	 * The arguments may differ from the ones given to init.
	 */
	public abstract void open(String extension, String mediaName);

	public abstract void close();

	public abstract boolean isOpen();

	public abstract void setProperties(WMSProperties props);

	public abstract String getPath();

	public abstract MediaList getMediaList();
}
