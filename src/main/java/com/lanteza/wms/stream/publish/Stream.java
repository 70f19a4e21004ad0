package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A server-side published stream that plays a playlist of items (media files or live streams) one after another.
 * Item start: -1 live stream, -2 live stream if published else file, 0 or more: file from that position (ms);
 * length: -1 to the end, else milliseconds.
 */
public class Stream implements Runnable
{
	/**
	 * Milliseconds the worker thread sleeps between provider play() calls.
	 */
	public static final long PLAY_INTERVAL = 50;

	private String name = null;
	private Publisher publisher = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * -1 means no item has been selected yet.
	 */
	private int currentIndex = -1;
	/**
	 * Set under lock by play(). The worker consumes it by closing the current provider and opening
	 * currentIndex.
	 */
	private boolean switchPending = false;
	private boolean repeat = true;
	private boolean unpublishOnEnd = false;
	private int timeOffsetBetweenItems = 0;
	private boolean sendOnMetadata = true;
	private double vodSpeed = 1.0;
	private boolean published = false;
	private long timeOffset = 0;

	private IPublishingProvider provider = null;
	private Thread thread = null;
	private volatile boolean running = false;
	private Object lock = new Object();

	public static Stream createInstance(IVHost vhost, String appName, String appInstanceName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, appName, appInstanceName);
		return publisher == null ? null : new Stream(publisher, name);
	}

	public static Stream createInstance(IApplicationInstance appInstance, String name)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		return publisher == null ? null : new Stream(publisher, name);
	}

	protected Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
	}

	/**
	 * Adds an item to the playlist; with reset the playlist is cleared first and the new item plays now.
	 */
	public void play(String itemName, int start, int length, boolean reset)
	{
		synchronized (lock)
		{
			if (reset)
				playlist.clear();
			// The index is the list size before the add, so it always equals the item's position.
			// After a reset it is 0.
			PlaylistItem item = new PlaylistItem(itemName, start, length, playlist.size());
			playlist.add(item);
			// While running, a call without reset only appends, and the item waits its turn.
			// Otherwise the new item is switched to at once.
			if (reset || currentIndex < 0 || !running)
			{
				currentIndex = item.getIndex();
				switchPending = true;
			}
		}
		// Called outside the lock. start() takes the lock itself and does nothing while a worker
		// thread exists.
		start();
	}

	private void start()
	{
		synchronized (lock)
		{
			// There is only ever one worker. The finally block in run() clears thread, so a later
			// play() can start a new one.
			if (thread != null)
				return;
			running = true;
			thread = new Thread(this, "Stream-" + name);
			// Daemon, so an unclosed Stream does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run()
	{
		try
		{
			while (running)
			{
				IPublishingProvider current = null;
				synchronized (lock)
				{
					if (switchPending)
					{
						closeProvider();
						switchPending = false;
						openProvider(currentIndex);
					}
					// The provider is taken under the lock but played outside it, so play() and
					// close() are not blocked during a send.
					current = provider;
				}

				if (current != null && !current.play(publisher))
				{
					synchronized (lock)
					{
						// If a switch was requested, or the provider changed while play() ran,
						// this end is ignored and the pending switch wins.
						if (current == provider && !switchPending)
						{
							closeProvider();
							// The next item's timecodes continue after the last written one plus
							// the gap. Example: max timecode 60000 and a gap of 500 give 60500.
							timeOffset = publisher.getMaxTimecode() + timeOffsetBetweenItems;
							if (currentIndex + 1 < playlist.size())
							{
								currentIndex++;
								openProvider(currentIndex);
							}
							else if (repeat && playlist.size() > 0)
							{
								// Repeat wraps to the first item, and only when the playlist is
								// not empty.
								currentIndex = 0;
								openProvider(currentIndex);
							}
							else
							{
								// Unpublishes at the end only when asked to. Otherwise the stream
								// stays published with nothing playing.
								if (unpublishOnEnd && published)
								{
									publisher.unpublish();
									published = false;
								}
								running = false;
							}
						}
					}
				}
				// No sleep once stopped, so the thread exits at once.
				if (running)
					Thread.sleep(PLAY_INTERVAL);
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Stream.class).error("Stream.run: " + name, e);
		}
		finally
		{
			// Runs on every exit, including interrupt and errors. It closes the provider and
			// clears thread so play() can start again.
			synchronized (lock)
			{
				closeProvider();
				thread = null;
				running = false;
			}
		}
	}

	private void openProvider(int index)
	{
		if (index < 0 || index >= playlist.size())
			return;
		PlaylistItem item = playlist.get(index);

		if (!published)
		{
			// Published on the first open and kept published across items and repeats.
			publisher.publish(name);
			published = true;
		}

		boolean live = item.getStart() == -1;
		// Start -2 is live only if a stream with that name exists in the application now.
		// Otherwise it falls through to file playback without a seek.
		if (item.getStart() == -2)
		{
			MediaStreamMap streams = publisher.getAppInstance().getStreams();
			live = streams != null && streams.getStream(item.getName()) != null;
		}

		if (live)
			provider = new PublishingProviderLive(publisher, timeOffset, item.getName());
		else
		{
			PublishingProviderMediaReader fileProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			fileProvider.setSpeed(vodSpeed);
			// A start of 0 or less means no seek, so -2 items played as files begin at their
			// start.
			if (item.getStart() > 0)
				fileProvider.seek(item.getStart());
			provider = fileProvider;
		}
		provider.setSendOnMetadata(sendOnMetadata);
		// A length of 0 or less leaves the provider's own duration, which plays to the end.
		if (item.getLength() > 0)
			provider.setDuration(item.getLength());
		provider.setRealTimeStartTime(System.currentTimeMillis());
		WMSLoggerFactory.getLogger(Stream.class).info("Stream.play: " + name + ": " + item);
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}

	public void close()
	{
		// This only clears the flag and unpublishes. The worker sees the flag on its next pass and
		// closes the provider itself.
		running = false;
		synchronized (lock)
		{
			if (published)
			{
				publisher.unpublish();
				published = false;
			}
		}
	}

	public void closeAndWait()
	{
		Thread t = null;
		synchronized (lock)
		{
			t = thread;
		}
		running = false;
		// The join is skipped when called from the worker itself, which could not join itself. It
		// waits at most 5000 ms.
		if (t != null && t != Thread.currentThread())
		{
			try
			{
				t.join(5000);
			}
			catch (InterruptedException e)
			{
			}
		}
		// close() comes after the join, so normally the provider is closed before unpublishing.
		close();
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public PlaylistItem getCurrentItem()
	{
		synchronized (lock)
		{
			return currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}
}
