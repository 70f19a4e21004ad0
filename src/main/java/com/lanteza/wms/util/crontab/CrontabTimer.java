package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/*
 * One timer thread for all crontab events: a CrontabRunnable checks the events at the start of each minute
 * and reschedules itself for the next minute.
 */
public class CrontabTimer
{
	/**
	 * Each CrontabRunnable is given this list. Copy-on-write lets it be read while add and remove
	 * change it.
	 */
	private static final List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;
	private static boolean scheduled = false;

	public CrontabTimer()
	{
		init();
	}

	private static synchronized void init()
	{
		if (executor != null)
			return;
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "CrontabTimer");
				// A daemon thread, so the timer never keeps the JVM alive by itself.
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static synchronized boolean add(CrontabEvent event)
	{
		init();
		if (!events.contains(event))
			events.add(event);
		if (!scheduled)
		{
			// Only the first add schedules a run; remove never clears the flag. Later runs depend
			// on reschedule.
			scheduled = true;
			long now = System.currentTimeMillis();
			// Delay to the next minute boundary: at now = 125000 ms, 60000 - 5000 = 55000, so the
			// run fires at 180000. Exactly on a boundary waits a full 60000.
			reschedule(60000 - now % 60000);
		}
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
	}

	/*
	 * Runs the event check again after millis.
	 */
	public static synchronized void reschedule(long millis)
	{
		init();
		executor.schedule(new CrontabRunnable(events), millis, TimeUnit.MILLISECONDS);
	}
}
