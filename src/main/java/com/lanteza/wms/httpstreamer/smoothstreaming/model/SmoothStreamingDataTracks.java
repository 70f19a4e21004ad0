package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// The data (text) tracks a Smooth Streaming live stream carries
public class SmoothStreamingDataTracks
{
	/**
	 * The lock is shared with the caller.
	 */
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public List<SmoothStreamingDataTrack> getTracks()
	{
		synchronized (this.lock)
		{
			// A copy taken under the lock, so callers can iterate without holding it. The track
			// objects themselves are shared.
			return new ArrayList<SmoothStreamingDataTrack>(this.tracks);
		}
	}
}
