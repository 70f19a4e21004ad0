package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import java.util.Map;

/**
 * The VHost's managed stream recordings, by application instance and stream name.
 */
public interface ILiveStreamRecordManager
{
	/**
	 * Called once with the VHost whose recordings this manager keeps.
	 */
	public void init(IVHost vhost);

	/**
	 * Starts a recording of the named stream with the given parameters; the stream need not be
	 * published yet.
	 */
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams);

	public void stopRecording(IApplicationInstance appInstance, String streamName);

	public void splitRecording(IApplicationInstance appInstance, String streamName);

	/**
	 * Returns null when no recording of that stream name is kept for the application instance.
	 */
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
}
