/*
 * Base for live stream packetizers: incoming packets, stream starts and resets become queued
 * events that are replayed in order on the virtual host's handler thread pool. Each event is
 * passed to the subclass's internal handler, one at a time. A single runner drains the queue and
 * resubmits itself to the pool after each batch. The packetizer also registers as an idle client,
 * and throttled onIdle calls check whether the stream has stopped updating; if so, they ask the
 * application's streams to remove it. init must run before any event is queued, because queuing
 * reaches the thread pool through the application instance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * Event type codes stored in PacketizerEventHolder and dispatched by run; MAXEVENTSPERRUN is
	 * the default batch limit before the runner resubmits itself.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;

	/**
	 * One queued unit of work; packet stays null for start and reset events, which carry only the
	 * stream.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds allowed without a touch before checkTimeout requests removal, once updates have
	 * begun.
	 */
	protected int streamTimeout = 12000;
	/**
	 * Computed once at construction from the 12000 default, so it starts at 24000 and stays there
	 * even when init reads a different stream timeout, unless its own property is set.
	 */
	protected int streamStartupTimeout = streamTimeout * 2;
	/**
	 * Batch limit per run; run tests it after processing, so a run handles up to this count plus
	 * one event, e.g. 21 with the default of 20.
	 */
	protected int maxEventsPerRun = MAXEVENTSPERRUN; 

	/**
	 * Both stay -1 until set: lastStreamUpdate by touch, and lastStreamStartTime by the first
	 * checkTimeout that finds no update yet.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between timeout checks triggered from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Held around reads and writes of isActive, lastStreamUpdate, lastStreamStartTime and both
	 * timeout values.
	 */
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();
	
	// repeater settings
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	// event queuing
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment an event is queued with no runner until run finds the queue empty;
	 * while it is true, addPacketizerEvent starts no second runner, so events are handled by one
	 * thread at a time.
	 */
	protected boolean isRunning = false;
	/**
	 * Guards the events list and isRunning.
	 */
	protected Object runnerLock = new Object();
	
	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	/**
	 * Queue limit, where zero or less disables it; an event arriving while the queue already holds
	 * more than this is dropped.
	 */
	protected int maxEventCount = 10000; 
	/**
	 * Count of consecutive drops, reset to 0 whenever an event is accepted.
	 */
	protected int maxEventCountErrors = 0;
	
	/**
	 * Diagnostics reported in the overflow warning: when the runner last took an event, how many
	 * events it has started, and whether a handler call is in progress.
	 */
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	/**
	 * Swapped atomically by getAndSetStartStream.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
	protected ILiveTimedTextProvider liveTimedTextProvider = null;
	/**
	 * Caption defaults used by initLiveCaptionIngestor unless a media list rendition overrides
	 * them; the language default is the JVM locale's three-letter ISO code.
	 */
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = Base64.concat(9 - 28, "");
	protected boolean captionUseStreamNameGroups = true;

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * Copies the item's properties first and the application's packetizer properties second, then
	 * reads the timeouts, check interval, batch limit and queue limit, keeping current values when
	 * a property is absent. Registering with the idle workers is what makes onIdle, and so timeout
	 * checking, run.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
				
		// packetizer's properties
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		// packetizer's application properties
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		this.streamTimeout = properties.getPropertyInt(JSON.insert("", -21 - -38), this.streamTimeout);
		this.streamStartupTimeout = properties.getPropertyInt(JSON.insert("", 17 * 37), this.streamStartupTimeout);
		this.checkTimeoutInterval = properties.getPropertyInt(Base64.concat(690 / 131, ""), this.checkTimeoutInterval);
		this.maxEventsPerRun = properties.getPropertyInt(Base64.concat(192 / 33, ""), this.maxEventsPerRun);
		this.maxEventCount = properties.getPropertyInt(Base64.concat(25 * 25, ""), this.maxEventCount);
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Each iteration first runs the event taken on the previous iteration, outside the lock. Then,
	 * under the lock, it stops when the queue is empty, yields when the batch limit is exceeded,
	 * or takes the next event. A handler exception is logged and the loop goes on.
	 */
	@Override
	public void run()
	{
		int evtProcCnt = 0;
		boolean yieldThread = false;
		PacketizerEventHolder eventHolder = null;
		while (true)
		{
			if (eventHolder != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				
				try
				{
					switch(eventHolder.eventType)
					{
						case EVENT_PACKET:
							this.internalHandlePacket(eventHolder.stream, eventHolder.packet);
							break;
						case EVENT_STARTSTREAM:
							this.internalStartStream(eventHolder.stream);
							break;
						case EVENT_RESETSTREAM:
							this.internalResetStream(eventHolder.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.insert("", 35 * 57),e);					
				}
				
				inProcessEvent = false;
				evtProcCnt++;
			}
			
			long ts = System.currentTimeMillis();
			
			synchronized(this.runnerLock)
			{
				if (this.events.size() > 0)
				{
					// The limit is tested only while events remain, so isRunning stays true on a
					// yield and the resubmitted runner takes the rest without another runner
					// starting.
					if (evtProcCnt > this.maxEventsPerRun)
					{
						yieldThread = true;
						break;
					}
					
					lastEventProcessTC = ts;
					
					// grab an event and perform it outside of a lock
					eventHolder = this.events.remove(0);
				}
				else
				{
					// Cleared under the same lock addPacketizerEvent uses, so an event added after
					// this point starts a fresh runner.
					this.isRunning = false;			// turn runner off
					break;
				}
			}
		}
		
		if (yieldThread)
			// re-run because more events in the queue
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	/**
	 * Queues an event and starts a runner if none is active, submitting to the pool outside the
	 * lock. With maxEventCount 10000, an event is accepted while the queue holds up to 10000
	 * entries, so it can reach 10001; past that, each event is dropped.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder eventHolder)
	{
		boolean startThread = false;
		boolean eventFullError = false;
		
		int eventSize = 0;

		synchronized(this.runnerLock)
		{
			eventSize = events.size();
			
			if (this.maxEventCount > 0 && eventSize > this.maxEventCount)
			{
				eventFullError = true;			// log event overflow error
			}
			else
			{
				this.events.add(eventHolder);
				this.maxEventCountErrors = 0;
			}
			
			if (!isRunning)
			{
				isRunning = true;
				startThread = true;
			}
		}

		if (startThread)
		{
			// Start the event runner thread if it isn't currently running
			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
		
		if (eventFullError)
		{
			// Warns on the 1st, 251st, 501st and so on consecutive drop (counts 0, 250, 500),
			// reporting queue size and the runner diagnostics.
			long errCnt = maxEventCountErrors;
			if (errCnt % 250 == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.insert("", 30 + 12)+errCnt+JSON.insert("", 1353 / 194)+eventSize+JSON.insert("", 37 * 19)+lastEventProcessTC+JSON.insert("", 51 * 51)+eventProcessCount+Base64.concat(523 / 84, "")+inProcessEvent);
			maxEventCountErrors++;
		}
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		this.addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	/**
	 * Replaces the start stream and returns the previous one in one atomic step, so two concurrent
	 * callers never both receive the same previous value.
	 */
	@Override
	public IMediaStream getAndSetStartStream(IMediaStream newStream)
	{
		return this.startStream.getAndSet(newStream);
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		this.addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		this.addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * Without an application instance the result is the stream name, or empty when that is null;
	 * otherwise the application name, instance name and stream name are joined with no separator.
	 */
	public String getContextStr()
	{
		String contextStr = streamName == null ? "" : streamName;		
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return contextStr;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	@Override
	public void onIdle(long currentTimeMillis)
	{
		// Checks on the first idle callback and then at most once per checkTimeoutInterval; with
		// 250 ms, calls at 1000, 1100 and 1260 check at 1000 and 1260.
		if (lastCheckTime == -1 || currentTimeMillis - lastCheckTime >= checkTimeoutInterval)
		{
			this.lastCheckTime = currentTimeMillis;
			checkTimeout(currentTimeMillis);
		}
	}

	/**
	 * Marks the packetizer inactive and stops idle callbacks, so no further timeout checks run;
	 * queued events are not touched.
	 */
	@Override
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return this.isActive;
		}
	}

	/**
	 * Latest stream activity, which checkTimeout measures against; once it is set, the startup
	 * timeout no longer applies.
	 */
	@Override
	public void touch(long touchTimestamp)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = touchTimestamp;
		}
	}
	
	/**
	 * Repeater and repeater-edge packetizers never time out. Before any touch, the first check
	 * records a start time and later checks compare against streamStartupTimeout; a start at 1000
	 * with 24000 times out on a check after 25000. After a touch, the limit is streamTimeout
	 * measured from that touch. Removal is requested outside the lock.
	 */
	protected void checkTimeout(long currentTimeMillis)
	{
		if (this.isRepeater)
			return;																// repeaters disable timeouts
		
		if (isRepeaterEdge)
			return;	
		
		boolean doTimeout = false;
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currentTimeMillis;				// Set the stream start time so we can calculate timeout relative to that
				else
				{
					// Check to see if we've timed out since we got started relative to the initial stream start
					if (currentTimeMillis - lastStreamStartTime > streamStartupTimeout)
					{
						doTimeout = true;
					}
				}
			}
			else
			{
				// Has too much time elapsed since the last update?
				if (currentTimeMillis - lastStreamUpdate > streamTimeout)
				{
					doTimeout = true;
				}
			}
		}
		
		if (doTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return this.streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = timeout; 
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return this.streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = timeout; 
		}
	}
	
	/**
	 * Leaves the supplied list untouched here, as does the San Jose variant, and
	 * getRepeaterLastSeqence reports -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems, long lastSequence)
	{
		// repeater items are not supported by default
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItems, long lastSequence)
	{
		// repeater items are not supported by default
	}
	
	@Override
	public long getRepeaterLastSeqence()
	{
		// repeater items are not supported by default
		return -1;
	}
	
	@Override
	public int getLiveStreamPacketizerId()
	{
		return this.id;
	}
	
	@Override
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	@Override
	public boolean isRepeaterEdge()
	{
		return this.isRepeaterEdge;
	}

	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	@Override
	public boolean isPacketizeAudio()
	{
		return this.packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return this.packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	@Override
	public boolean isPacketizeData()
	{
		return this.packetizeData;
	}

	@Override
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount()
	{
		return this.maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}
	
	/**
	 * Null until initLiveCaptionIngestor finds both a provider item and at least one expected
	 * language.
	 */
	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	/**
	 * Starts from the packetizer defaults, lets a matching media list rendition override the
	 * ingest type and languages, then looks up a provider item. A provider is created and given
	 * the expected languages only when an item is found and the parsed language list is non-empty;
	 * otherwise a warning is logged and no provider is set.
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		String markerConfiguredCaptionIngestType = captionIngestType;
		String markerConfiguredCaptionLanguages = captionDefaultLanguages;

		if (captionUseStreamNameGroups)
		{
			// Use the media list rendition (streamNameGroup) information to check for overrides 
			MediaListRendition mediaListRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if (mediaListRendition != null)
			{
				WMSProperties renditionProperties = mediaListRendition.getProperties();
				// The languages are replaced only inside this branch, so a rendition without
				// properties keeps the default languages as well as the default ingest type.
				if (renditionProperties != null)
				{
					// Get the caption ingest type from the multi-rendition (streamNameGroup) media list rendition
					markerConfiguredCaptionIngestType = renditionProperties.getPropertyStr(Base64.concat(37 * 45, ""), markerConfiguredCaptionIngestType);
					// Use the media list language as the caption providers expected language 
					markerConfiguredCaptionLanguages = mediaListRendition.getLanguage();
				}
			}
		}
		
		// Determine the most appropriate caption stream provider to use based on the current configuration/overrides
		LiveTimedTextProviderItem liveTimedTextProviderItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, markerConfiguredCaptionIngestType, captionUseStreamNameGroups);
		if (liveTimedTextProviderItem != null)
		{
			// Create a possibly empty language list from comma separated language codes
			ArrayList<String> captionLanguages = MediaListRendition.parseCommaSeparatedLanguages(markerConfiguredCaptionLanguages);
			if (captionLanguages == null || captionLanguages.isEmpty())
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.concat(19 + 35, ""),
						JSON.insert("", 58 + 116), appInstance.getContextStr(), markerConfiguredCaptionIngestType));
			}
			else
			{
				// Create the caption stream provider
				liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance( 
						new TimedTextLiveContext(appInstance, streamName), 
						liveTimedTextProviderItem);
				// Set the expected caption languages
				liveTimedTextProvider.setExpectedLanguages(captionLanguages);

			}
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.insert("", 835 / 180),
					JSON.insert("", 43 - 12), appInstance.getContextStr(), markerConfiguredCaptionIngestType ));
		}
	}
}
