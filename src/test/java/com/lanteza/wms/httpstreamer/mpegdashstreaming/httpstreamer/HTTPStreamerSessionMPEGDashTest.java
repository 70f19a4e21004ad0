package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.stream.MediaStreamMap;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

// MPEG-DASH sessions: the live indexes they make for manifest and chunk requests
public class HTTPStreamerSessionMPEGDashTest
{
	@Test
	public void liveIndexThatFailsToOpenIsNotReturned()
	{
		Map<String, Object> app = new HashMap<String, Object>();
		IApplicationInstance appInstance = HTTPStreamerTestKit.fake(IApplicationInstance.class, app);
		app.put("getStreams", new MediaStreamMap(appInstance));
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("getAppInstance", appInstance);
		IHTTPStreamerApplicationContext appContext = HTTPStreamerTestKit.fake(IHTTPStreamerApplicationContext.class, context);

		// the manifest handler asks for a live index without a session, which opening the index needs
		assertNull(HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, "myStream", "", "myStream"));
	}
}
