/*
 * Background thread that waits until the source stream is ready and then starts RTP output for the
 * PushPublishRTP that created it. The constructor captures the application instance, the source
 * stream and the wait timeout. run polls every 100 ms; after the timeout it stops requiring tracks
 * whose codec id is -1. When ready, it starts the session through RTPUtils.startRTPPull and hands
 * it to setRTPPushPublishSession. Otherwise it logs a warning and exits without a session.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";

	IMediaStream srcStream;
	RTPDestination destination;
	IApplicationInstance appInstance;
	PushPublishRTP pushPublish;
	long rtpStreamWaitTimeout = 5000L;
	public PushPublishRTPRunner(PushPublishRTP pushPublish,RTPDestination destination)
	{
		appInstance=pushPublish.getAppInstance();
		// When the publisher holds no stream object, the stream is looked up by source name.
		IMediaStream srcStream = pushPublish.getSrcStream();
		if (srcStream == null)
		{
			srcStream = appInstance.getStreams().getStream(pushPublish.getSrcStreamName());

		}
		this.destination=destination;
		this.srcStream = srcStream;
		this.pushPublish=pushPublish;
		// Copied once, so later changes on the publisher do not affect this run.
		this.rtpStreamWaitTimeout = this.pushPublish.getRtpStreamWaitTimeout();
	}
	public void run()
	{
		// At first both audio and video must be ready.
		boolean waitForAudio = true;
		boolean waitForVideo = true;
		boolean timeout = false;

		long startTime = System.currentTimeMillis();
		boolean allready = false;

		while (true)
		{
			long currentTime = System.currentTimeMillis();

			allready = srcStream.isPublishStreamReady(waitForAudio, waitForVideo);

			// Example: with a 5000 ms timeout, a poll at 5100 ms elapsed sets timeout to true.
			timeout = currentTime - startTime > this.rtpStreamWaitTimeout;
			// After the wait timeout, stop waiting for tracks the source does not publish
			if (timeout)
			{
				if (srcStream.getPublishAudioCodecId() == -1)
				{
					waitForAudio = false;
				}
				if (srcStream.getPublishVideoCodecId() == -1)
				{
					waitForVideo = false;
				}

				// If both tracks are dropped, the earlier readiness result stands.
				if (waitForAudio || waitForVideo)
				{
					allready = srcStream.isPublishStreamReady(waitForAudio, waitForVideo);
				}
			}

			if (allready)
			{
				// The application instance is taken from the stream's container, not from the
				// field.
				IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();

				RTPPushPublishSession rtpPushPublishSession = RTPUtils.startRTPPull(appInstance, srcStream.getName(), destination);
				pushPublish.setRTPPushPublishSession(rtpPushPublishSession);

				
				return;
			}

			// Readiness is checked before the timeout exit, so the single post-timeout check still
			// starts the session if it succeeds.
			if (timeout)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("",106 - 49) + srcStream.getName() + JSON.insert("",-51 - -43) + waitForVideo + Base64.concat(333,"") + waitForAudio + "");
				break;
			}

			try
			{
				// Interruption is logged, and the loop keeps polling.
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(61 - 13,""), e);
			}
		}
	}

}
