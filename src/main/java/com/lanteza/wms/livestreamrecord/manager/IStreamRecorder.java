package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

/**
 * A recording of a stream managed by the live stream record manager.
 */
public interface IStreamRecorder
{
	/**
	 * Moves the recording to a new stream that was published under the same stream name.
	 */
	public void switchRecorder(IMediaStream newMediaStream);
	public int getRecorderState();
	public String getRecorderStateString();
	public StreamRecorderParameters getRecorderParams();
	public String getStreamName();
	public boolean isStartOnKeyFrame();
	public boolean isRecordData();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isSplitOnTcDiscontinuity();
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public String getSegmentationType();
	public String getFileFormat();
	public String getVersioningOption();
	public long getSegmentSize();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public long getCurrentSize();
	public long getCurrentDuration();
	/**
	 * The current segment number, which the file version delegate can put into the file name.
	 */
	public int getSegmentNumber();
	public DateTime getStartTime();
	public DateTime getEndTime();
	public String getErrorString();
	public CrontabEvent getSegmentSchedule();
	/**
	 * When true, the file version delegate appends a number rather than reusing the name of an
	 * existing file.
	 */
	public boolean isVersionFile();
	public boolean isAppendFile();
}
