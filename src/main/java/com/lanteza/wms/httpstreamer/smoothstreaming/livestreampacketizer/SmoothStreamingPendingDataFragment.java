package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// A data (text) track fragment being gathered
public class SmoothStreamingPendingDataFragment extends SmoothStreamingPendingFragment
{
	/**
	 * Text payload of the data track fragment; null until set.
	 */
	public String dataPayload = null;
}
