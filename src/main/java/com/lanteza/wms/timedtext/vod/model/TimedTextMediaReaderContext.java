package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * The media file (and request) an on demand timed text provider reads captions for.
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	/**
	 * Public fields read directly by providers, and any of them may be null.
	 * randomAccessReaderClass, basePath, mediaName, mediaExtension and stream are what providers
	 * pass to RandomAccessReaderFactory to open the media file themselves.
	 */
	public IMediaReader mediaReader = null;
	public String randomAccessReaderClass = null;
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	/**
	 * May be null, and VODCaptionProviderMP4_3GPP then skips its property lookups.
	 */
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
