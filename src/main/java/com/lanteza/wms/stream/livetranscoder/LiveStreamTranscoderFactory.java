/*
 * Builds a live stream transcoder by loading the class named in a transcoder item, creating it
 * through its no-argument constructor and initialising it against the stream and the stream's
 * application instance. The application instance is notified twice: once between creation and
 * init, and once after init, so listeners see the object before and after it is configured.
 * Failures are logged rather than thrown, and the caller gets whatever instance existed when the
 * failure happened.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transItem)
	{
		// Callers that give no transcoder type get type 1.
		return createInstance(stream, transItem, 1);
	}

	@SuppressWarnings("unchecked")
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transItem, int transcoderType)
	{

		ILiveStreamTranscoder liveStreamTranscoder = null;
		
		try
		{
			String streamName = stream.getName();
			String transcoderName = transItem.getName();
			String transcoderClass = transItem.getBaseClass();

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// The item's base class must be a fully qualified class name that implements
			// ILiveStreamTranscoder and has a public no-argument constructor; otherwise loading,
			// instantiation or the cast fails and the exception is caught below.
			Class<ILiveStreamTranscoder> transcoderClassDef = (Class<ILiveStreamTranscoder>) Class.forName(transcoderClass);
			if (transcoderClassDef == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 13 * 19) + transcoderClass);
				return null;
			}
			liveStreamTranscoder = transcoderClassDef.newInstance();
			if (liveStreamTranscoder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.concat(-20 - 4, "") + transcoderClass);
				return null;
			}
			// The type is set before the create notification and before init, so both already see
			// it.
			liveStreamTranscoder.setTranscoderType(transcoderType);
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			liveStreamTranscoder.init(streamName, stream, transcoderName, appInstance, transItem);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);

		}
		catch (Exception e)
		{
			// Licensing failures get their own message, with the stream's context string
			// substituted into the text, so the log shows which stream hit the licence limit.
			if (e instanceof LicensingException)
			{
				String licenseText = ModuleConnect.getN(171);
				licenseText = RTMPRequestAdapter.fN(licenseText);
				licenseText = licenseText.replace(Base64.concat(838 / 133, ""), stream.getContextStr());
				WMSLoggerFactory.getLogger(null).error(licenseText, e);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 59 * 49), e);
			}
		}
		// Null if the failure came before instantiation; if init or a notification threw, the
		// created instance is still returned.
		return liveStreamTranscoder;
	}
}
