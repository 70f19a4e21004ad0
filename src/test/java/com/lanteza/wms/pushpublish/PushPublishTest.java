package com.lanteza.wms.pushpublish;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.pushpublish.model.IPushPublishCrossSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;

import org.junit.Test;

/**
 * The VHost's push publish context keeps data that outlives one push session (an HLS push's playlist)
 * only while that data says its session is still valid.
 */
public class PushPublishTest
{
	/**
	 * Validity is fixed when the session is built.
	 */
	static class CrossSession implements IPushPublishCrossSession
	{
		boolean valid;

		CrossSession(boolean valid)
		{
			this.valid = valid;
		}

		public boolean isSessionValid()
		{
			return valid;
		}
	}

	@Test
	public void watchdogDropsCrossSessionsNoLongerValid()
	{
		PushPublishContext context = new PushPublishContext(null);
		context.putCrossSession("app/live/stream1", new CrossSession(true));
		context.putCrossSession("app/live/stream2", new CrossSession(false));

		// One watchdog pass drops every entry whose isSessionValid is false and keeps the rest.
		context.doWatchdog();

		assertNotNull(context.getCrossSession("app/live/stream1"));
		assertNull(context.getCrossSession("app/live/stream2"));
	}
}
