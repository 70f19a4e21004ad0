package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	// a file transcoding session for an HTTP session; none where the transcoder is not licensed (the licence check
	// throws LicensingException, or the exception of building its hidden message)
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		try
		{
			// The constructor also initialises the transcoder and takes an encoder, so a failure
			// in either step also yields null here.
			return new TranscoderVODSession(appInstance, httpSession, new LiveStreamTranscoder());
		}
		catch (Exception e)
		{
			// The failure is logged at debug level only, so callers must expect a null session.
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).debug(e.getMessage());
			return null;
		}
	}
}
