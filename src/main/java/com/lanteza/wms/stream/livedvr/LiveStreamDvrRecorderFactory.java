/*
 * Builds a DVR recorder by loading the class named in the recorder description and instantiating
 * it reflectively. It then runs the recorder through a create notification, init and an init
 * notification on the stream's application instance.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/*
 * Creates dvr recorder instances
 * 
 */

public class LiveStreamDvrRecorderFactory
{
	/** 
	 * createInstance
	 * Creates dvr recorder instances
	 * 
	 * @return ILiveStreamDvrRecorder dvr recorder instance
	 * @param stream the associated live stream instance
	 * @param dvrRecorderItem the dvr recorder description
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String dvrRecorderName = dvrRecorderItem.getName();
			String baseClassName = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

        	Class<?> baseClass = Class.forName(baseClassName);
	        if(baseClass == null)
	        	WMSLoggerFactory.getLogger(null).warn(Base64.concat(1 + 6, "")+baseClassName);	       
	        else
	        {
		        // newInstance needs a public no-argument constructor, and the cast throws
		        // ClassCastException if the class does not implement ILiveStreamDvrRecorder; the
		        // catch below logs either failure.
		        dvrRecorder = (ILiveStreamDvrRecorder)(baseClass.newInstance());	
		        if(dvrRecorder == null)
		        	WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 833 / 211)+baseClassName);	       	
		        else
		        {
			        // The create notification fires before init, so listeners see the recorder
			        // before it has its stream or settings; the init notification follows once
			        // init returns.
			        appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);	        	
			        dvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);
			        appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		        }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 43 * 3),e);
		}
		
		// A failure before construction yields null, but a failure in init or either notification
		// is only logged, and the constructed recorder is still returned.
		return dvrRecorder;
	}
}
