package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The recording thread: writes the stream's new packets (recorder.work()) until told to quit, then closes (workStop()).
 */
public class LiveStreamRecorderWorker extends Thread
{
	/**
	 * Pause between work() calls, in milliseconds.
	 */
	public static final long WORK_INTERVAL = 50;

	private ILiveStreamRecord recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		// An interrupt ends the loop quietly and any other exception is logged. Either way,
		// workStop() still runs in finally.
		try
		{
			while (!quit)
			{
				recorder.work();
				// Checked again so that a quit during work() ends the loop without one more sleep.
				if (quit)
					break;
				Thread.sleep(WORK_INTERVAL);
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run", e);
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			finally
			{
				// Set even if workStop() throws, so running() does not stay true.
				running = false;
			}
		}
	}

	public void quit()
	{
		// The loop sees the flag after the current work() call or a sleep of up to 50 ms.
		quit = true;
	}

	// true until the thread has stopped (after quit() and the final workStop())
	public boolean running()
	{
		return running;
	}
}
