package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * File naming of managed recordings from a file template: the tags for the stream name, the base file name, the
 * recording start time, the segment time and the segment number are replaced; a versioned name that exists
 * already gets a number appended.
 */
public class StreamRecorderFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	public static final String DEFAULT_TEMPLATE = LiveStreamRecordFileVersionDelegate.BASE_NAME_TAG + "_" + LiveStreamRecordFileVersionDelegate.START_TIME_TAG + "_" + LiveStreamRecordFileVersionDelegate.SEGMENT_NUMBER_TAG;

	/**
	 * Zone and milliseconds make names from different runs and segments differ; the format has no
	 * path separators.
	 */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss.SSS-ZZ");

	private String fileTemplate = DEFAULT_TEMPLATE;

	public String getFilename(IStreamRecorder recorder)
	{
		File base = new File(recorder.getBaseFilePath());
		String baseName = base.getName();
		String ext = "";
		// Splits at the last dot, so "a.tar.gz" gives the base "a.tar" and the extension ".gz". A
		// name without a dot gets no extension.
		int idx = baseName.lastIndexOf('.');
		if (idx >= 0)
		{
			ext = baseName.substring(idx);
			baseName = baseName.substring(0, idx);
		}

		// When the recording has no start time yet, the current time stands in for it.
		DateTime startTime = recorder.getStartTime() == null ? new DateTime() : recorder.getStartTime();
		String name = fileTemplate;
		name = name.replace(LiveStreamRecordFileVersionDelegate.STREAM_NAME_TAG, String.valueOf(recorder.getStreamName()));
		name = name.replace(LiveStreamRecordFileVersionDelegate.BASE_NAME_TAG, baseName);
		name = name.replace(LiveStreamRecordFileVersionDelegate.START_TIME_TAG, startTime.toString(TIME_FORMAT));
		// The segment time is always the moment the name is made.
		name = name.replace(LiveStreamRecordFileVersionDelegate.SEGMENT_TIME_TAG, new DateTime().toString(TIME_FORMAT));
		name = name.replace(LiveStreamRecordFileVersionDelegate.SEGMENT_NUMBER_TAG, Integer.toString(recorder.getSegmentNumber()));

		File file = new File(base.getParentFile(), name + ext);
		if (recorder.isVersionFile())
		{
			// If "x.mp4" exists, the name becomes "x_0.mp4", then "x_1.mp4", until a name is free.
			// Unversioned names are returned even when the file exists.
			for (int n = 0; file.exists(); n++)
				file = new File(base.getParentFile(), name + "_" + n + ext);
		}
		return file.getPath();
	}

	public void setFileTemplate(String template)
	{
		// null restores the default template.
		this.fileTemplate = template == null ? DEFAULT_TEMPLATE : template;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}
}
