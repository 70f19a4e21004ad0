/*
 * Reorders incoming RTP packets by extended sequence number and releases them to a wrapped
 * depacketizer on a paced schedule. handleRTPPacket converts each packet's RTP timestamp to
 * milliseconds and stores the packet in a sorted map keyed by sequence. On the first packet it
 * records a wall-clock and timecode baseline and starts a daemon sender thread. That thread
 * estimates the current playout timecode from the baseline plus elapsed wall time, and hands off
 * the lowest-sequence packet once its timecode plus bufferDelay has passed; a packet too far from
 * the estimate instead resets the baseline and prunes outliers. The packet map, locked on itself,
 * and the baseline fields are shared between the receiving thread and the sender; the other
 * interface calls pass straight to the depacketizer given to setDePacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Added to every raw RTP timestamp before conversion in handleRTPPacket; it is static, so it
	 * shifts all instances at once.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long tsOffset)
	{
		System.out.println(Base64.concat(-13 - -55,"")+tsOffset);
		debugTSOffset = tsOffset;
	}

	/**
	 * One buffered packet, holding the caller's array, offset and length as given, plus its
	 * converted millisecond timecode and extended sequence number.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Last sequence delivered by this thread; -1 means nothing has been delivered yet, so the
		 * first packet is never reported as a gap.
		 */
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long systemTime = System.currentTimeMillis();
					// Playout clock estimate, e.g. baseTimecode 10000 ms and 250 ms elapsed since
					// lastSystemTime gives 10250.
					long estTimeCode = baseTimecode + (systemTime - lastSystemTime);
					
					boolean timestampReset = false;
					String resetTrackId = null;
					while(true)
					{
						PacketItem packetItem = null;
						
						synchronized(packetMap)
						{
							if (packetMap.size() == 0)
								break;
							
							Long firstKey = packetMap.firstKey();
							PacketItem p = packetMap.get(firstKey);
							
							// With the defaults bufferDelay 500 and maxDrift 2000, a head packet
							// at 20000 ms against an estimate of 10250 gives a diff of 10250,
							// above 2500, so the baseline is reset instead of sending.
							long timecodeDiff = Math.abs((p.adjTimecode + bufferDelay) - estTimeCode);
							
							if (timecodeDiff > (maxDrift + bufferDelay))
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 708 / 213)+streamPrefix+""+p.rtpTrack.getTrackId()+Base64.concat(679 / 112, "")+timecodeDiff);
								
								lastSystemTime = System.currentTimeMillis();
								// Rebasing to the head packet's deadline makes it due on a later
								// pass, since release needs the deadline to fall strictly below
								// the estimate.
								baseTimecode = p.adjTimecode + bufferDelay;
								
								timestampReset = true;
								resetTrackId = p.rtpTrack.getTrackId();
								
								break;
							}
							else if ((p.adjTimecode + bufferDelay) < estTimeCode)
							{
								packetItem = p;
								packetMap.remove(firstKey);
							}
						}
						
						if (packetItem == null)
							break;
						
						// Delivery happens outside the map lock, so handleRTPPacket can keep
						// queuing while the wrapped depacketizer runs under the stream's own lock.
						packetItem.rtpTrack.getRTPStream().touch();
						synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
						{
							packetHandler.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
							
							if (checkSequence)
							{
								// Example: lastSeq 41 followed by seq 43 logs a warning; the
								// sequence is then tracked from 43.
								if (lastSeq != -1 && packetItem.seq != (lastSeq+1))
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.concat(-61 - 14,"")+streamPrefix+""+packetItem.rtpTrack.getTrackId()+JSON.insert("", 5 - 14)+lastSeq+Base64.concat(52 + 22, "")+packetItem.seq);
								}
								lastSeq = packetItem.seq;
							}
						}
						
						// Quit is checked after every delivered packet so a large backlog does not
						// delay stopping.
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					
					if (timestampReset)
					{
						int packetMapRemoveCount = 0;
						List<Long> removeList = new ArrayList<Long>();
						synchronized(packetMap)
						{
							// Keys are copied under the lock so the loop below can run without
							// holding it for the whole scan.
							removeList.addAll(packetMap.keySet());
						}
						
						// Recomputed against the new baseline; systemTime was taken before
						// lastSystemTime was reset, so the elapsed term is zero or negative here.
						estTimeCode = baseTimecode + (systemTime - lastSystemTime);
						
						for(Long key : removeList)
						{
							PacketItem p = packetMap.get(key);
							if (p != null)
							{
								long timecodeDiff = Math.abs((p.adjTimecode + bufferDelay) - estTimeCode);
								// Uses >= where the first check used >, so a packet exactly at the
								// threshold is pruned here.
								if (timecodeDiff >= (maxDrift + bufferDelay))
								{
									synchronized(packetMap)
									{
										packetMap.remove(key);
										packetMapRemoveCount++;
									}
								}
							}
						}
						
						if (packetMapRemoveCount > 0)
						{
							int packetMapSize = 0;
							synchronized(packetMap)
							{
								packetMapSize = packetMap.size();
							}
							
							WMSLoggerFactory.getLogger(null).warn(JSON.insert("", -8 + 109)+streamPrefix+""+resetTrackId+Base64.concat(4 - 47, "")+packetMapRemoveCount+Base64.concat(61 * 17, "")+packetMapSize);
						}
					}
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
					// Packets are released at the granularity of sleepInterval milliseconds.
					sleep(sleepInterval);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", -29 - -22)+streamPrefix+JSON.insert("", 59 * 27), e);
				}
			}
		}
	}
	
	private IRTPDePacketizer packetHandler = null;
	private RTPSequence rtpSequence = new RTPSequence();
	private PacketSender packetSender = null;
	
	/**
	 * Keyed by extended sequence number, so a packet repeating a sequence replaces the earlier
	 * entry.
	 */
	private SortedMap<Long,PacketItem> packetMap = new TreeMap<Long,PacketItem>();
	/**
	 * Both stay -1 until the first packet arrives, which is also what triggers starting the sender
	 * thread.
	 */
	private long lastSystemTime = -1;
	private long baseTimecode = -1;
	private int bufferDelay = 500;
	private int sleepInterval = 10;
	private int maxDrift = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();

	private String streamPrefix = "";
	private boolean prefixPending = true;
	
	public WMSProperties getProperties()
	{
		return packetHandler.getProperties();
	}
	
	/**
	 * Returns the timecode span from the lowest to the highest sequence in the buffer, in ms, or
	 * -1 when empty; it is negative if timestamps run backwards against sequence order.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1L;
		
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem pi1 = packetMap.get(packetMap.firstKey());
				PacketItem pi2 = packetMap.get(packetMap.lastKey());
				duration = pi2.adjTimecode - pi1.adjTimecode;
			}
		}
		
		return duration;
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer packetHandler)
	{
		this.packetHandler = packetHandler;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return packetHandler.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		 packetHandler.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The sequence tracker is updated first so that longValue() below refers to this packet.
		rtpSequence.handleRTPPacket(rtpTrack, bytes, offset, len);
	
		int timecodeIndex = 4;
		// Reads the 4-byte RTP timestamp at header offset 4.
		long timecode = BufferUtils.byteArrayToLong(bytes, offset+timecodeIndex, 4);
		timecode += debugTSOffset;
		long timescale = rtpTrack.getTimescale();
		// Example: timestamp 180000 with timescale 90000 gives round(1000 × 2.0) = 2000 ms.
		long adjTimecode = Math.round(1000.0 * (double)timecode / (double)timescale);		
		
		// The log prefix is retried on every packet until both the stream and its application
		// instance are available.
		if (prefixPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamPrefix = appInstance.getContextStr()+""+rtpStream.getStreamName();
					prefixPending = false;
				}
			}
		}
		
		if (lastSystemTime == -1)
		{
			lastSystemTime = System.currentTimeMillis();
			baseTimecode = adjTimecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(JSON.insert("", 1565 / 236));
			packetSender.start();
		}
		
		PacketItem p = new PacketItem();
		p.socketAddr = socketAddr;
		p.rtpTrack = rtpTrack;
		p.bytes = bytes;
		p.offset = offset;
		p.len = len;
		p.adjTimecode = adjTimecode;
		p.seq = rtpSequence.longValue();
				
		synchronized(packetMap)
		{
			packetMap.put(new Long(rtpSequence.longValue()), p);
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		// Tuning values come from the properties merged by setProperties, so that call must come
		// before init for them to take effect.
		packetHandler.init(rtpContext, depacketizerItem);
		
		bufferDelay = properties.getPropertyInt(JSON.insert("", 73 - 68), bufferDelay);
		sleepInterval = properties.getPropertyInt(JSON.insert("", 45 * 43), sleepInterval);
		maxDrift = properties.getPropertyInt(Base64.concat(35 * 15, ""), maxDrift);
		checkSequence = properties.getPropertyBoolean(JSON.insert("", 17 * 11), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(Base64.concat(48 + 7, "")+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 22 + 100)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 379 / 60)+checkSequence);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		packetHandler.setProperties(properties);
		// Merged into the local copy used by init; getProperties still returns the wrapped
		// depacketizer's properties.
		this.properties.putAll(properties);
	}

 	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		packetHandler.shutdown(rtpTrack);
		
		// quit only sets a flag; the thread stops at its next check, and packets left in the map
		// are not passed on.
		if (packetSender != null)
			packetSender.quit();
		
		packetSender = null;
	}
	
	@Override
	public void startup(RTPTrack rtpTrack) 
	{
		packetHandler.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return packetHandler.getReceiverReportHandler();
	}
}
