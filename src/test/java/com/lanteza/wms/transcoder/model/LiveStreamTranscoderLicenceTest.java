package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	// a transcoder that records its initialisation and shutdown
	public static class RecordingTranscoder extends LiveStreamTranscoder
	{
		IApplicationInstance initAppInstance = null;
		boolean shutdown = false;

		public RecordingTranscoder() throws Exception
		{
		}

		@Override
		public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
		{
			initAppInstance = appInstance;
		}

		@Override
		public void shutdown(IMediaStream stream)
		{
			shutdown = true;
		}
	}

	// an instance whose constructor does not run: the test begins behind the licence check (and the native engine)
	@SuppressWarnings("unchecked")
	private static <T> T behindLicence(Class<T> type)
	{
		try
		{
			Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			Object unsafe = theUnsafe.get(null);
			return (T)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Test
	public void vodSessionInitialisesItsTranscoderAndGivesTheVHostEncoderBack() throws Exception
	{
		final List<TranscoderVODEncoder> taken = new ArrayList<TranscoderVODEncoder>();
		final List<TranscoderVODEncoder> given = new ArrayList<TranscoderVODEncoder>();
		final Field encoderContext = TranscoderVODEncoder.class.getDeclaredField("context");
		encoderContext.setAccessible(true);
		TranscoderVODContext context = new TranscoderVODContext(null)
		{
			@Override
			public TranscoderVODEncoder getEncoder()
			{
				taken.add(behindLicence(TranscoderVODEncoder.class));
				try { encoderContext.set(taken.get(0), this); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
				return taken.get(0);
			}

			@Override
			public void releaseEncoder(TranscoderVODEncoder encoder)
			{
				given.add(encoder);
			}
		};
		IVHost vhost = HTTPStreamerTestKit.fake(IVHost.class, Collections.<String, Object>singletonMap("getTranscoderVODContext", context));
		IApplicationInstance appInstance = HTTPStreamerTestKit.fake(IApplicationInstance.class, Collections.<String, Object>singletonMap("getVHost", vhost));
		IHTTPStreamerSession httpSession = HTTPStreamerTestKit.fake(IHTTPStreamerSession.class, Collections.<String, Object>emptyMap());

		// the licence check refuses first: no session, no encoder taken
		assertNull(TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession));
		assertTrue(taken.isEmpty());

		RecordingTranscoder transcoder = behindLicence(RecordingTranscoder.class);
		TranscoderVODSession session = new TranscoderVODSession(appInstance, httpSession, transcoder);
		assertSame(appInstance, transcoder.initAppInstance);
		assertEquals(1, taken.size());
		assertTrue(given.isEmpty());

		session.shutdown(httpSession.getStream());
		assertTrue(transcoder.shutdown);
		assertEquals(taken, given);
		session.shutdown(httpSession.getStream());
		assertEquals(1, given.size());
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
