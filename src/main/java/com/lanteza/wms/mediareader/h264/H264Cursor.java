package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// walks the video (9), audio (8) and data (0x12) tracks of an MP4 file together in time order
public class H264Cursor
{
	/**
	 * These are the RTMP message type ids for audio, video and AMF0 data; getCurrentType returns
	 * them and the writers switch on them directly.
	 */
	public static final int TYPE_AUDIO = 0x08;
	public static final int TYPE_VIDEO = 0x09;
	public static final int TYPE_DATA = 0x12;

	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;
	public QTMediaCursor vCursor = null;
	public QTMediaCursor aCursor = null;
	public QTMediaCursor dCursor = null;

	protected int cursorType = 2;
	protected boolean dataAtEnd = false;
	protected QTMediaCursor current = null;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		this.videoTrackAtom = videoTrak;
		this.audioTrackAtom = audioTrak;
		this.dataTrackAtom = dataTrak;
		// A null track leaves its cursor null, and every per-track accessor below then returns a
		// default value instead of failing.
		if (videoTrak != null)
			vCursor = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			aCursor = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			dCursor = new QTMediaCursor(dataTrak);
		// Picks the first sample right away, so isAtEnd and the getters are valid straight after
		// construction; with no usable track current stays null.
		selectCurrent();
	}

	/**
	 * Null or exhausted cursors are never chosen, so a track drops out of the interleave once it
	 * runs out.
	 */
	private static boolean active(QTMediaCursor c)
	{
		return c != null && !c.isAtEnd();
	}

	// the track whose next sample comes first (data before audio before video at equal times)
	protected void selectCurrent()
	{
		QTMediaCursor best = null;
		// Any active cursor beats Long.MAX_VALUE; if none is active, current ends up null and
		// isAtEnd turns true.
		long bestTime = Long.MAX_VALUE;
		// Order matters: the strict less-than below keeps the earlier cursor at equal times, so
		// data wins over audio and audio over video. dataAtEnd hides the data cursor without
		// moving its position.
		QTMediaCursor[] order = { dataAtEnd ? null : dCursor, aCursor, vCursor };
		for (QTMediaCursor c : order)
		{
			if (!active(c))
				continue;
			long t = c.getTimeMillis();
			if (t < bestTime)
			{
				best = c;
				bestTime = t;
			}
		}
		current = best;
	}

	public void close()
	{
		vCursor = null;
		aCursor = null;
		dCursor = null;
		current = null;
	}

	public boolean containsVideo()
	{
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	/**
	 * Also true when there is no data track at all or it has run out, not only after setDataAtEnd.
	 */
	public boolean isAtDataEnd()
	{
		return dataAtEnd || !active(dCursor);
	}

	public void setDataAtEnd()
	{
		dataAtEnd = true;
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = false;
		selectCurrent();
	}

	/**
	 * Audio and video have no end flag of their own; these only reselect after their cursors were
	 * moved, so the earliest sample becomes current again.
	 */
	public void resetAudioAtEnd()
	{
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		selectCurrent();
	}

	public int getCurrentType()
	{
		// 0 means no sample is left. Cursors are compared by identity, and anything that is
		// neither the video nor the audio cursor counts as data.
		if (current == null)
			return 0;
		if (current == vCursor)
			return TYPE_VIDEO;
		if (current == aCursor)
			return TYPE_AUDIO;
		return TYPE_DATA;
	}

	/**
	 * Only the current track advances; reselecting afterwards interleaves the tracks by time.
	 * Example: with video next at 40 ms and audio at 23 ms, the audio sample is current and is
	 * stepped first.
	 */
	public void moveNextSample()
	{
		if (current != null)
			current.moveNextSample();
		selectCurrent();
	}

	public void movePrevSample()
	{
		// After stepping back, the earliest remaining sample is chosen, which may belong to
		// another track.
		if (current != null)
			current.movePrevSample();
		selectCurrent();
	}

	public long getSample()
	{
		// At the end the getters return -1 for the sample, 0 for time, file position and size, and
		// 1 for the sample description.
		return current == null ? -1 : current.getSample();
	}

	public long getTimeMillis()
	{
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getFileLoc()
	{
		return current == null ? 0 : current.getFileLoc();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public int getCTTSMillis()
	{
		return current == null ? 0 : (int)current.getCTTSMillis();
	}

	public long getSampleDesc()
	{
		return current == null ? 1 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		// False at the end, so callers never see a key frame without a sample.
		return current != null && current.isKeyFrame(current.getSample());
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Includes dataAtEnd, so restoring a snapshot also restores whether the data track is
		// excluded.
		return new H264CursorPosition(getVideoSample(), getAudioSample(), getDataSample(), dataAtEnd);
	}

	/**
	 * A null position is ignored. Sample numbers are cast to int, so values beyond
	 * Integer.MAX_VALUE wrap.
	 */
	public void setCurrentPosition(H264CursorPosition pos)
	{
		if (pos == null)
			return;
		if (vCursor != null)
			vCursor.moveToSample((int)pos.videoSample);
		if (aCursor != null)
			aCursor.moveToSample((int)pos.audioSample);
		if (dCursor != null)
			dCursor.moveToSample((int)pos.dataSample);
		dataAtEnd = pos.dataAtEnd;
		selectCurrent();
	}

	private static long sampleOf(QTMediaCursor c)
	{
		return c == null ? 0 : c.getSample();
	}

	private static long countOf(QTMediaCursor c)
	{
		return c == null ? 0 : c.getSampleCount();
	}

	public long getVideoSample()
	{
		return sampleOf(vCursor);
	}

	public long getAudioSample()
	{
		return sampleOf(aCursor);
	}

	public long getDataSample()
	{
		return sampleOf(dCursor);
	}

	/**
	 * Each setter reselects, so moving any one cursor can change which track is current.
	 */
	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vCursor.moveToSample((int)sample);
		selectCurrent();
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aCursor.moveToSample((int)sample);
		selectCurrent();
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dCursor.moveToSample((int)sample);
		selectCurrent();
	}

	public long getVideoSampleCount()
	{
		return countOf(vCursor);
	}

	public long getAudioSampleCount()
	{
		return countOf(aCursor);
	}

	public long getDataSampleCount()
	{
		return countOf(dCursor);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isValidSample(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isValidSample(sample);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalSize();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	/**
	 * Without a video track the requested sample comes back unchanged.
	 */
	public long videoFindKeySample(long sample, int mode)
	{
		return vCursor == null ? sample : vCursor.findKeySample(sample, mode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	/**
	 * Without the track these conversions return their input, so millis and timecode are treated
	 * as the same unit.
	 */
	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? timecode : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? timecode : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? timecode : dCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return vCursor == null ? millis : vCursor.timeMillisToTimecode(millis);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return aCursor == null ? millis : aCursor.timeMillisToTimecode(millis);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return dCursor == null ? millis : dCursor.timeMillisToTimecode(millis);
	}
}
