package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;
import java.util.Map;

/**
 * Writes a recorded stream's packets to a media file.
 */
@SuppressWarnings("rawtypes")
public interface IMediaWriter
{
	public void setParent(IMediaStream parent);

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	/**
	 * The lists run in parallel by type: buffers[i] goes with timecodes[i].
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataIndexes, boolean isMetadataUpdate, boolean isBroadcastComplete);

	/**
	 * Extra metadata entries to write with the file.
	 */
	public Map getExtraMetadata();

	public void setExtraMetadata(Map extraMetadata);

	public boolean isVersionFile();

	public void setVersionFile(boolean versionFile);

	public void putMetaData(String key, AMFData value);

	/**
	 * When true, writing waits for the first video key frame.
	 */
	public boolean isWaitForVideoKeyFrame();

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	/**
	 * The duration of the media written so far.
	 */
	public long getDuration();
}
