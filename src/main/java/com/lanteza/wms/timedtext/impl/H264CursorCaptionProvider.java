package com.lanteza.wms.timedtext.impl;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264CursorPosition;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

/**
 * A media cursor whose data track is the captions of one language from a timed text provider: each caption
 * is a data sample at its start time (milliseconds), merged in time order with the video and audio samples,
 * and is sent as an onTextData message.
 */
public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	protected ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguage = null;
	protected TimedTextLanguageRenditionAMF rendition = null;
	protected long captionSample = 0;
	protected long captionCount = 0;
	protected boolean captionCurrent = false;

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrak, QTAtomtrak audioTrak)
	{
		this(captionProvider, captionLanguage, videoTrak, audioTrak, 2);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrak, QTAtomtrak audioTrak, int cursorType)
	{
		super(videoTrak, audioTrak, null, cursorType);
		this.captionProvider = captionProvider;
		this.captionLanguage = captionLanguage;
		// A null provider or an unknown language leaves rendition null and captionCount 0, so the
		// data track is empty.
		this.rendition = captionProvider == null ? null : captionProvider.getLanguageRenditionAMF(captionLanguage);
		this.captionCount = rendition == null ? 0 : rendition.getNumberCaptions();
		// Selects the first sample now, so the cursor is positioned before the first move.
		selectCurrent();
	}

	/**
	 * Captions stop once the base cursor reports data end, the rendition is missing, or every
	 * sample has been consumed.
	 */
	private boolean captionActive()
	{
		return !dataAtEnd && rendition != null && captionSample < captionCount;
	}

	@Override
	protected void selectCurrent()
	{
		super.selectCurrent();
		captionCurrent = false;
		if (captionActive())
		{
			long t = rendition.sampleToTimecode(captionSample);
			// On equal times the caption goes first, ahead of the media sample. With no media
			// sample left, the remaining captions still come out.
			if (current == null || t <= current.getTimeMillis())
				captionCurrent = true;
		}
	}

	@Override
	public boolean containsData()
	{
		return captionCount > 0;
	}

	@Override
	public boolean isAtEnd()
	{
		// Not at end while a caption is current, even if the media tracks are exhausted.
		return !captionCurrent && super.isAtEnd();
	}

	@Override
	public boolean isAtDataEnd()
	{
		return !captionActive();
	}

	@Override
	public int getCurrentType()
	{
		return captionCurrent ? TYPE_DATA : super.getCurrentType();
	}

	@Override
	public void moveNextSample()
	{
		if (captionCurrent)
		{
			// Advancing re-selects, which may hand the position back to the media tracks.
			captionSample++;
			selectCurrent();
		}
		else
			super.moveNextSample();
	}

	@Override
	public void movePrevSample()
	{
		if (captionCurrent)
		{
			// Clamped at 0. Stepping back from the first caption re-selects without moving.
			if (captionSample > 0)
				captionSample--;
			selectCurrent();
		}
		else
			super.movePrevSample();
	}

	@Override
	public long getSample()
	{
		return captionCurrent ? captionSample : super.getSample();
	}

	@Override
	public long getTimeMillis()
	{
		return captionCurrent ? rendition.sampleToTimecode(captionSample) : super.getTimeMillis();
	}

	@Override
	public long getFileLoc()
	{
		// Captions have no file data, so the location is 0.
		return captionCurrent ? 0 : super.getFileLoc();
	}

	@Override
	public long getSize()
	{
		return captionCurrent ? rendition.sampleToSize(captionSample) : super.getSize();
	}

	@Override
	public int getCTTSMillis()
	{
		return captionCurrent ? 0 : super.getCTTSMillis();
	}

	@Override
	public long getSampleDesc()
	{
		return captionCurrent ? 1 : super.getSampleDesc();
	}

	@Override
	public boolean isKeyFrame()
	{
		return !captionCurrent && super.isKeyFrame();
	}

	@Override
	public void setCurrentPosition(H264CursorPosition pos)
	{
		// Restored first, so the caption index is already in place when the base position is
		// applied.
		if (pos != null)
			captionSample = pos.dataSample;
		super.setCurrentPosition(pos);
	}

	@Override
	public long getDataSample()
	{
		return captionSample;
	}

	@Override
	public void setDataSample(long sample)
	{
		captionSample = sample;
		selectCurrent();
	}

	@Override
	public long getDataSampleCount()
	{
		return captionCount;
	}

	@Override
	public boolean getDataSampleValid(long sample)
	{
		return sample >= 0 && sample < captionCount;
	}

	@Override
	public long dataTimecodeToSample(long timecode)
	{
		return rendition == null ? -1 : rendition.timecodeToSample(timecode);
	}

	@Override
	public long dataSampleToTimecode(long sample)
	{
		return rendition == null ? -1 : rendition.sampleToTimecode(sample);
	}

	@Override
	public long dataTimecodeToTimeMillis(long timecode)
	{
		// Caption timecodes are already milliseconds, so both conversions return the value
		// unchanged.
		return timecode;
	}

	@Override
	public long dataTimeMillisToTimecode(long millis)
	{
		return millis;
	}

	/**
	 * The onTextData message of a caption sample: its text, track index and language.
	 */
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] dataBuffer, int offset, int size)
	{
		if (rendition == null)
			return null;
		// The caption is looked up by its sample's start time. If none is found there, there is no
		// message.
		TimedTextAMF caption = rendition.getTimedText(rendition.sampleToTimecode(sample));
		if (caption == null)
			return null;
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put("type", new AMFDataItem(caption.getTextType()));
		dataObj.put("trackid", new AMFDataItem(rendition.getTrackIndex()));
		dataObj.put("language", new AMFDataItem(captionLanguage));
		dataObj.put("text", new AMFDataItem(caption.getText()));
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onTextData"));
		list.add(dataObj);
		return list.serialize(0);
	}
}
