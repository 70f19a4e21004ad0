package com.lanteza.wms.pushpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoAkamai;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.server.LicensingException;

import org.junit.Test;

/**
 * Push publishers as the push publish module creates them for its profiles.
 */
public class PushPublishTest
{
	@Test(expected = LicensingException.class)
	public void rtmpPublisherIsRefusedByLicenceCheck() throws Exception
	{
		new PushPublishRTMP();
	}

	@Test(expected = LicensingException.class)
	public void hlsPublisherIsRefusedByLicenceCheck() throws Exception
	{
		new PushPublishHTTPCupertinoAkamai();
	}

	@Test
	public void rtpPublisherSessionIsOfRTPType()
	{
		PushPublishRTP publisher = new PushPublishRTP();
		IPushPublishSession session = publisher.createPushPublishSession();
		// the module's RTSP describe handling picks RTP push sessions by this type
		assertEquals(2, session.getType());
		assertEquals(2, publisher.getPushPublishType());
		assertSame(publisher, session.getPushPublishImpl());
	}
}
