package com.lanteza.wms.livestreamrecord.manager;

/**
 * Names the next file of a managed recording when files are versioned or segmented.
 */
public interface IStreamRecorderFileVersionDelegate
{
	/**
	 * Returns the path of the next file to write for the given recorder.
	 */
	public String getFilename(IStreamRecorder recorder);
}
