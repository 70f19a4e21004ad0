package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.transcoder.util.TranscoderVODUtils;

import org.junit.Test;

// The transcoder's Java side runs without the native engine; with no licence key it refuses to transcode.
public class LiveStreamTranscoderLicenceTest
{
	@Test
	public void transcoderWithoutLicenceIsRefused()
	{
		try
		{
			new LiveStreamTranscoder();
			fail("transcoder created without a licence");
		}
		catch (Exception e)
		{
			// refused: a LicensingException, or the exception of building its hidden message; an Error (no native
			// engine) fails the test
		}
		// file transcoding for an HTTP session: no session where the transcoder is refused
		assertNull(TranscoderVODUtils.createTranscoderVODSession(null, null));
	}

	@Test
	public void encoderFrameBuffersAreFreeAgainWhenEveryEncoderIsDone()
	{
		TranscoderSessionVideo video = new TranscoderSessionVideo();
		video.setEncoderTotalFrames(2);
		assertEquals(0, video.getEncoderNextFrame());
		video.addEncoderFrameCounter(0, 2);
		video.incEncoderSentFrames();
		assertEquals(1, video.getEncoderNextFrame());
		video.addEncoderFrameCounter(1, 2);
		video.incEncoderSentFrames();
		assertEquals(-1, video.getEncoderNextFrame());

		video.markEncoderFrameDone(0);
		assertEquals(-1, video.getEncoderNextFrame());
		video.markEncoderFrameDone(0);
		assertEquals(2, video.getEncoderNextFrame());

		video.markEncoderAllFramesDone();
		video.incEncoderSentFrames();
		video.incEncoderSentFrames();
		assertEquals(-1, video.getEncoderNextFrame());
		video.markEncoderAllFramesDone();
		assertEquals(4, video.getEncoderNextFrame());
	}
}
