package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import java.util.Map;
import org.joda.time.DateTime;

/**
 * Records a live stream to files (one file, or segments split by size, duration or schedule).
 */
public interface ILiveStreamRecord
{
	/**
	 * The second form also passes the managed stream recorder.
	 */
	public void init(IApplicationInstance appInstance);
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public void startRecording(IMediaStream stream, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData);
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData, int splitOnType);
	/**
	 * Each starts a segmented recording; the method fixes the split rule: duration, a schedule
	 * string, or size.
	 */
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData, String segmentSchedule);
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentSize);
	public void stopRecording();
	/**
	 * Called from LiveStreamRecordCronEventWorker on the VHost thread pool for each scheduled
	 * split.
	 */
	public void splitRecordingNow();
	/**
	 * Called by LiveStreamRecordActionNotifier when the recorded stream publishes or unpublishes.
	 */
	public void onPublish();
	public void onUnPublish();
	/**
	 * Called by LiveStreamRecorderWorker until it quits, with a 50 ms pause between calls.
	 * workStop runs once afterwards, even after an exception or interrupt.
	 */
	public void work();
	public void workStop();
	public CrontabEvent getSegmentSchedule();
	public DateTime getStartTime();
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate);
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
	public Object getWriteLock();
	public String getBaseFilePath();
	public String getCurrentFile();
	public String getErrorString();
	public String getFilePath();
	public String getStreamName();
	public boolean isAppendFile();
	public boolean isMoveFirstVideoFrameToZero();
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isSplitOnTcDiscontinuity();
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public int getRecorderState();
	public int getSegmentNumber();
	public int getSplitType();
	public long getCurrentDuration();
	public long getCurrentSize();
	public long getSegmentDuration();
	public void setSegmentDuration(long segmentDuration);
	public long getSegmentSize();
	public void setSegmentSize(long segmentSize);
	public void setDebug(boolean debug);
}
