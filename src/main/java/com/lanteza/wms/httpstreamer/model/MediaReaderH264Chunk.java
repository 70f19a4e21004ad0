package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

// What an HTTP streamer asks a file reader for (time span, samples, tracks) and the packets it gets back
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	public long endTimecode = 0;
	public long lastTimecode = 0;
	/**
	 * -1 means unset, so fill bounds the read by time instead of by sample number.
	 */
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;
	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;
	public long chunkDurationTarget = 0;
	public long bitrate = 0;
	/**
	 * Cleared when the reader has no cursor or no header buffer; packets then stays empty.
	 */
	public boolean successful = true;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
