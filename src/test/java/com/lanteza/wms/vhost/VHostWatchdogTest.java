package com.lanteza.wms.vhost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VHostWatchdogTest
{
	// a watchdog call that always throws still waits out the interval, and halt ends the thread
	@Test
	public void failingWatchdogPausesAndHalts() throws Exception
	{
		VHost vhost = new VHost("watchdog")
		{
			public void doWatchdog()
			{
				throw new IllegalStateException();
			}
		};
		VHostWatchdog watchdog = new VHostWatchdog(vhost, 100);
		watchdog.setDaemon(true);
		watchdog.start();
		Thread.sleep(250);
		watchdog.halt();
		watchdog.join(1000);
		assertFalse(watchdog.isAlive());
		assertTrue(watchdog.getRunCount() <= 5);
	}
}
