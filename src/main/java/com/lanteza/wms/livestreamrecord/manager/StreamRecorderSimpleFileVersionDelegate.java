package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * Simple file naming of managed recordings: the base file name with a version number.
 */
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	/**
	 * Builds the name from the recorder's base file path, using the same rule as the inherited
	 * model delegate.
	 */
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath());
	}
}
