package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

/**
 * Callbacks run without the receiver's lock held, on a snapshot of listeners.
 */
public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> params);

	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> params);

	/**
	 * Fires on the first frame and again whenever the format changes.
	 */
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);

	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}
