package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records a live stream into a DVR store.
 */
public interface ILiveStreamDvrRecorder
{
	/**
	 * The recorder definition is passed in here. The numeric id is set separately through
	 * setDvrRecorderId.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);

	public IDvrStreamManager startRecording();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getStream();

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public String getContextStr();

	public IDvrStreamManager getDvrManager();

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public void shutdown();

	public boolean isActive();

	public void touch(long tc);

	public int getDvrRecorderId();

	public void setDvrRecorderId(int id);

	public LicenseHolder getLicenseHolder();

	public String getRecordingName();

	public void setRecordingName(String recordingName);

	public boolean isRecording();

	public boolean isRecordingPaused();

	/**
	 * Stop, pause and resume each return a boolean, which callers should check.
	 */
	public boolean stopRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();
}
