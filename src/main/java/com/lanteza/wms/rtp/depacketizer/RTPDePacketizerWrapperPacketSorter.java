/*
 * Reorders incoming RTP packets by sequence number before passing them to a wrapped de-packetizer.
 * handleRTPPacket files each packet in two lock-guarded collections, one in arrival order and one
 * keyed by sequence number, and the first such packet starts a daemon PacketSender thread. Every
 * flushTime milliseconds that thread releases packets that arrived more than bufferTime ago,
 * lowest sequence first. It also records gaps as lost so that late arrivals are dropped, and
 * forwards the released packets outside the lock. RTCP and lifecycle calls go straight to the
 * wrapped instance, and shutdown asks the thread to stop.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;

	/**
	 * One buffered packet; data is the caller's array, kept by reference along with its offset and
	 * length.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber;
		SocketAddress address;
		RTPTrack track;
		byte[] data;
		int offset;
		int length;
		long arrivalTime;

		SortedRTPPacket()
		{
			this.sequenceNumber = 0;
			this.address = null;
			this.track = null;
			this.data = null;
			this.offset = 0;
			this.length = 0;
			this.arrivalTime = 0;
		}
	}
	
	/**
	 * A sequence number declared lost, and when; lostTime drives expiry after lostPacketTimeout.
	 */
	class LostPacket
	{
		int sequenceNumber;
		long lostTime;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}

	class PacketSender extends Thread
	{
		private boolean m_running = true;
		private boolean m_requestStop = false;
		/**
		 * Next expected sequence number, or -1 before the first packet is released.
		 */
		private int m_lastSeq = -1;

		public synchronized void quit()
		{
			m_requestStop = true;
		}

		public void run()
		{
			List<String> logMessages = new ArrayList<String>();
			List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>();

			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long arrivalTimeThreshold = now - bufferTime;
					long lostPacketThreshold = now - lostPacketTimeout;
					
					synchronized(lock)
					{
						SortedMap sortedMapSubset = null;
						// Searching from the expected number upward keeps order across
						// wrap-around; if nothing is at or above it, the numbers have wrapped and
						// the whole map is used.
						if (m_lastSeq < 0)
							sortedMapSubset = sortedPackets;
						else
						{
							sortedMapSubset = sortedPackets.tailMap(m_lastSeq);
							if (sortedMapSubset.size() <= 0)
								sortedMapSubset = sortedPackets;
						}
						
						if (lostQueue.size() > 0)
						{
							// Lost entries older than lostPacketTimeout are forgotten, so that
							// number is accepted again when the counter comes round.
							while (lostQueue.size() > 0 && lostQueue.peek().lostTime <= lostPacketThreshold)
							{
								LostPacket lostPacket = lostQueue.remove();
								lostPackets.remove(new Integer(lostPacket.sequenceNumber));
							}							
						}
						
						// Release is paced by the oldest arrival, but the packet released is the
						// lowest remaining sequence number, which may be a different packet.
						while (packetQueue.size() > 0 && (packetQueue.peek()).arrivalTime <= arrivalTimeThreshold)
						{
							if (sortedMapSubset.size() <= 0)
								break;

							SortedRTPPacket sortedRTPPckt = (SortedRTPPacket) sortedMapSubset.remove(sortedMapSubset.firstKey());
							packetQueue.remove(sortedRTPPckt);
							sendList.add(sortedRTPPckt);

							if (m_lastSeq == -1)
								m_lastSeq = sortedRTPPckt.sequenceNumber;
							else
							{
								if (m_lastSeq != sortedRTPPckt.sequenceNumber)
								{
									if (logPacketLoss)
										logMessages.add(Base64.concat(1275 / 252, "") + streamName + "" + sortedRTPPckt.track.getTrackId() + JSON.insert("", 89 + 68) + m_lastSeq + JSON.insert("", 50 + 101) + sortedRTPPckt.sequenceNumber);
									
									// remember every skipped sequence number so late arrivals are dropped
									int lostSeq = m_lastSeq;
									int i = 0;
									// Records each missing number from the expected one up to the
									// one that arrived, capped at maxLostPackets + 1 entries:
									// expecting 100 and getting 103 records 100, 101 and 102.
									do
									{
										LostPacket lostPacket = new LostPacket(lostSeq,now);
										lostPackets.put(new Integer(lostSeq),lostPacket);
										lostQueue.add(lostPacket);
										lostSeq = (lostSeq+1) % 65536;
									}
									while (lostSeq != sortedRTPPckt.sequenceNumber && ++i <= maxLostPackets);
								}
							}

							m_lastSeq = (sortedRTPPckt.sequenceNumber + 1) % 65536;
							// After 65535 the expected number wraps to 0, so the subset is rebuilt
							// from the start of the map.
							if (m_lastSeq == 0)
								sortedMapSubset = sortedPackets.tailMap(m_lastSeq);
						}					
					}
										
					// Forwarding happens outside the lock, so the receiving thread is not blocked
					// while the wrapped de-packetizer works.
					if (sendList.size() > 0)
					{
						// take each packet off the list before it is handed on, so one that fails is not sent again
						while (sendList.size() > 0)
						{
							SortedRTPPacket p = sendList.remove(0);
							dePacketizer.handleRTPPacket(p.address, p.track, p.data, p.offset, p.length);
						}
					}
					if (logMessages.size() > 0)
					{
						for (String msg : logMessages)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						logMessages.clear();
					}
	
					// Stop is checked both before and after sleeping, so quit takes effect within
					// about one flushTime.
					synchronized (this)
					{
						if (m_requestStop)
						{
							m_running = false;
							return;
						}
					}
	
					sleep(flushTime);
	
					synchronized (this)
					{
						if (m_requestStop)
						{
							m_running = false;
							return;
						}
					}
				}
				catch (Exception ex)
				{
					// A failure in a cycle is logged and the loop goes on, so one bad packet does
					// not end the thread.
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 95 - 45)+streamName+Base64.concat(-33 - -45, ""),ex);
				}
			}
		}
	}

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * Set in init to three times bufferTime unless a property overrides it.
	 */
	private int lostPacketTimeout = -1;
	private int maxLostPackets = 30;
	private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;
	private String streamName = "";
	private boolean needsStreamName = true;

	private PacketSender sender = null;

	/**
	 * Guards the four collections below, which both the receiving thread and PacketSender change.
	 */
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> sortedPackets = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPackets = new TreeMap<Integer, LostPacket>();

	/**
	 * Cleared after the first unsorted-packet warning, so that warning is logged once per
	 * instance.
	 */
	private boolean loggedNonSortedWarning = true;
	
	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return this.dePacketizer.canHandle(rtpTrack);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);

		bufferTime = properties.getPropertyInt(JSON.insert("", 1370 / 242), bufferTime);
		flushTime = properties.getPropertyInt(Base64.concat(89 - 44, ""), flushTime);
		logPacketLoss = properties.getPropertyBoolean(Base64.concat(29 - 59, ""), logPacketLoss);

		// Derived from the bufferTime read just above, and an explicit property can still override
		// it; the defaults give 500 * 3 = 1500 ms.
		lostPacketTimeout = bufferTime * 3;
		lostPacketTimeout = properties.getPropertyInt(JSON.insert("", 29 + 13), lostPacketTimeout);
		maxLostPackets = properties.getPropertyInt(Base64.concat(13 + 96, ""), maxLostPackets);
		
		WMSLoggerFactory.getLogger(null).info(JSON.insert("", -49 - 9)+bufferTime);
		WMSLoggerFactory.getLogger(null).info(Base64.concat(63 * 55, "")+flushTime);
		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 118 + 55)+logPacketLoss);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);

		// The thread is only asked to stop; it ends after its current cycle, and packets left in
		// the buffers are not forwarded afterwards.
		if (sender != null)
			sender.quit();
		sender = null;
	}

	public void handleRTCPPacket(SocketAddress remoteSocket, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(remoteSocket, rtpTrack, data, offset, len);
	}

	public void handleRTPPacket(SocketAddress remoteSocket, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		long now = System.currentTimeMillis();

		// packets starting with byte 0x47 are passed through unsorted
		if (data[offset] == 0x47)
		{
			dePacketizer.handleRTPPacket(remoteSocket, rtpTrack, data, offset, len);
			if(loggedNonSortedWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 63 * 19) + streamName + "" + rtpTrack.getTrackId() + Base64.concat(46 - -11, "")); 
				loggedNonSortedWarning = false;
			}
			return;
		}
	
		// The sender thread is created inside this block on the first sorted packet, because
		// needsStreamName starts true.
		if(needsStreamName)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					needsStreamName = false;
				}			
			}
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(Base64.concat(53 * 17, ""));
				sender.start();
			}
		}

		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		// The 16-bit RTP sequence number sits at bytes 2 and 3 of the header.
		int seq = BufferUtils.byteArrayToInt(data, offset + 2, 2);
		sortedPacket.sequenceNumber = seq;
		sortedPacket.address = remoteSocket;
		sortedPacket.track = rtpTrack;
		sortedPacket.data = data;
		sortedPacket.offset = offset;
		sortedPacket.length = len;
		sortedPacket.arrivalTime = now;

		Integer sequence = new Integer(seq);
		synchronized(lock)
		{
			// A packet whose number was already declared lost arrived too late and is discarded;
			// removing the entry also lets a later reuse of that number through.
			Object found = lostPackets.remove(sequence);
			if (found == null)
			{			
				packetQueue.add(sortedPacket);
				sortedPackets.put(sequence, sortedPacket);
			}
		}
	}
}
