package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

// A Smooth Streaming fragment being gathered: frames plus id, media info and encryption data
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	/**
	 * Public fields set directly by the code that gathers the fragment. The media info and
	 * PlayReady references start out null.
	 */
	public long fragmentId = 0;
	public long durationAccum = 0;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
