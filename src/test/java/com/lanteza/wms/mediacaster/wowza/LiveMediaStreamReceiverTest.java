package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The live stream receiver's reconnector: a reconnect that fails lets the next reconnect start.
 */
public class LiveMediaStreamReceiverTest
{
	@Test
	public void failedReconnectClearsRunningFlag()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.isReconnectorRunning = true;

		// no application instance yet, so the reconnect fails while it sets up its connection
		receiver.new Reconnector(receiver).run();

		assertFalse(receiver.isReconnectorRunning());
	}
}
