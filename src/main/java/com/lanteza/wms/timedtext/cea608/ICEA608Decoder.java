package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decodes the CEA-608 captions carried by a stream and tells its listeners.
 */
public interface ICEA608Decoder
{
	public IMediaStream getStream();
	/**
	 * A listener must implement both the caption callback and the XDS callback.
	 */
	public void addCaptionListener(ICEA608CaptionListener listener);
	public void removeCaptionListener(ICEA608CaptionListener listener);
}
