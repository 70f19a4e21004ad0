package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import java.util.ArrayList;
import java.util.List;

// The frames gathered for one MP4 fragment before it is written
public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public int size = 0;
	/**
	 * Starts at -1, so a caller can tell that no start time has been set yet.
	 */
	public long startTime = -1;
	public long duration = 0;
}
