/*
 * Parses compound RTCP packets for an RTP track, keeps the mapping from RTP timestamps to
 * wall-clock milliseconds, and answers with receiver reports. handleRTCPPacket walks each
 * sub-packet. Sender reports give an NTP time and an RTP timestamp that become the sync point when
 * the AV sync method is 1. SDES chunks are decoded into name/value maps and handed to registered
 * listeners. Depacketizers call isTimeSyncReady before convertTimeSyncTimecode; readiness comes
 * from a sender report, from sync methods 2 or 3, or from a wait timeout that switches to method
 * 3. Sync state is guarded by the instance monitor.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * Wall-clock milliseconds of the sync point; -1 means no sync yet and is what isTimeSyncReady
	 * tests.
	 */
	private long syncTime = -1;
	private long syncTimecode = -1;
	/**
	 * syncTimecode expressed in milliseconds, computed lazily by convertTimeSyncTimecode; -1
	 * forces it to be recomputed.
	 */
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Time of the first not-ready check, used to time out waiting for a sender report.
	 */
	private long syncWaitStart = -1;
	/**
	 * Smallest RTP timecode passed to isTimeSyncReady so far, or -1 before the first call.
	 */
	private long minTimecode = -1;
	private long lastReceivedTime = -1;
	private long lastReportTime = -1;
	/**
	 * Set by the first handleRTCPPacket call; its being null triggers the one-time report
	 * configuration.
	 */
	private RTPTrack currentTrack = null;	
	
	/**
	 * Extends the 32-bit RTP timestamp of sender reports across wraparound.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private boolean logFirstResponse = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	
	private IRTPDePacketizer dePacketizer = null;

	private boolean warnedZeroTimescale = true;
	
	private long ssrc = 0;
	
	class RTCPTests
	{
		long firstValue = 0;
		long secondValue = 0;

		public RTCPTests(long firstValue, long secondValue)
		{
			this.firstValue = firstValue;
			this.secondValue = secondValue;
		}
	}
	
	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		// Random SSRC for this receiver; 4 bytes of it are written into each report.
		Random rand = new Random(System.currentTimeMillis());
		ssrc = rand.nextLong();
	}
	
	/**
	 * Builds a 32-byte RTCP receiver report. The bare form is the 8-byte header plus SSRC, with
	 * count 0 and length word 1, meaning (1+1)*4 = 8 bytes. If the report handler fills a block at
	 * offset 8, the header becomes count 1 with length word 7, meaning (7+1)*4 = 32 bytes.
	 */
	private final void sendReceiverReport(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length, long ssrcFromRTCP)
	{
		try
		{
			long sr = 0;
			// These 4 bytes of the incoming packet are read only for the first-response log line.
			if (length >= 8)
				sr = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			
        	RTPPort rtcpPort = track.getRTCPPort();

        	// Version = 2, packet type 201 (receiver report)
        	byte[] response = new byte[32];
			
			response[0] = (byte) 0x80;
			response[1] = (byte) 0xC9;
			response[2] = (byte) 0x00; // length
			response[3] = (byte) 0x01; // length

			BufferUtils.longToByteArray(ssrc, response, 4, 4);			
			int responseLength = 8;
			
			boolean haveReport = false;
			// With reports disabled, or no handler, only the 8-byte header-only report goes out.
			if(!receiverReportDisabled && this.dePacketizer != null)
			{
				RTPReceiverReportHandler rrHandler = dePacketizer.getReceiverReportHandler();
				if(rrHandler != null)
					haveReport = rrHandler.fillInRTCP(response, 8, ssrcFromRTCP);				
			}
			if(haveReport)
			{
				response[0] = (byte) 0x81;
				response[1] = (byte) 0xC9;
				response[2] = (byte) 0x00; // length
				response[3] = (byte) 0x07; // length
				responseLength += 24;
			}
			
			if(logFirstResponse)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.insert("", -28 - 7) + sr + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + sourceAddress + "");
				logFirstResponse = false;
			}
			
			// Without an RTCP port nothing is sent, though the first-response log has already been
			// written.
			if (rtcpPort != null)
				rtcpPort.sendResponse(response, 0, responseLength, sourceAddress);
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.concat(53 * 21, ""), e);
        }
	}

	public synchronized void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		long ssrcFromRTCP = -1;
		// One-time setup. Reports are on unless the RTP port is multicast, and the depacketizer's
		// properties may override both flags.
		if (currentTrack == null)
		{
			currentTrack = track;

			sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if(this.dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.concat(707 / 117, ""), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(Base64.concat(63 - 27, ""), receiverReportDisabled);				
			}
		}

		try
		{
			track.getRTPStream().touch();

			int headerLength = 0;
			do
			{
				// A sub-packet header needs 4 bytes, so a shorter remainder ends the walk.
				if ((length - headerLength) < 4)
					break;
				// parse header
				int reportCount = data[offset+headerLength+0] & 0x1F;
				int type = data[offset+headerLength+1] & 0xFF;
				// The RTCP length field is the size in 32-bit words minus one. A field of 6 gives
				// (6+1)*4 = 28 bytes, the step to the next sub-packet.
				int rtcpLen = ((data[offset+headerLength+2] & 0xFF) << 8) + (data[offset+headerLength+3] & 0xFF);
				rtcpLen += 1;
				rtcpLen = rtcpLen << 2;
				
				synchronized (track.getRTPStream())
				{
					if (type == RTCPPACKETTYPE_SR)
					{
						// Sender Report
						byte[] ntp = new byte[9];
						ntp[0] = 0;
						// The 64-bit NTP timestamp is copied behind a leading zero byte so
						// BigInteger reads it as unsigned. Dividing by 2^32 gives seconds, so
						// seconds 1 with fraction 0x80000000 becomes 1.5 s, or 1500 ms.
						System.arraycopy(data, offset+headerLength+8, ntp, 1, 8);
						
						ssrcFromRTCP = BufferUtils.byteArrayToLong(data, offset+headerLength+8+4, 4);
						BigInteger ntpi = new BigInteger(ntp);
						BigDecimal ntpd = new BigDecimal(ntpi);
						BigDecimal ntpsdiv = new BigDecimal(4.294967296E09);
						ntpd = ntpd.divide(ntpsdiv);
						long syncTime = Math.round(ntpd.doubleValue() * 1000.0);
						
						// RTP timestamp of the sender report, extended through the rollover
						// counter.
						long rtpts = BufferUtils.byteArrayToLong(data, offset+headerLength+16, 4);
						rtpTimestamp.set(rtpts);

						// Only sync method 1 takes its sync point from sender reports.
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, syncTime, rtpTimestamp.get());
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.concat(13 * 7, "") + track.getTrackId() + JSON.insert("", 16 - -35) + syncTime + Base64.concat(-34 - -19, "") + rtpTimestamp.get());

					}
					else if (type == RTCPPACKETTYPE_SDES)
					{
						int sourceCount = data[offset+headerLength+0] & 0x1F;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.concat(61 * 19, "") + sourceCount);
						// Chunks start after the 4-byte sub-packet header, and each chunk begins
						// with a 4-byte SSRC.
						int chunkPtr = 4;
						
						for (int i=0; i<sourceCount; i++)
						{
							long ssrc = BufferUtils.byteArrayToLong(data, offset+headerLength+chunkPtr, 4);
							chunkPtr += 4;
							
							Map<String, String> sdesItems = new HashMap<String, String>();
							Map<Integer, Integer> sdesItemMatches = new HashMap<Integer, Integer>();
							
							
							while (true)
							{
								int itemType = BufferUtils.byteArrayToInt(data, offset+headerLength+chunkPtr, 1);
								chunkPtr += 1;
								
								// 0 means we reached the end of this list
								if (itemType == 0)
								{
									// round up to next 4
									if ((chunkPtr % 4) != 0)
										chunkPtr += (4-(chunkPtr % 4));
									break;
								}
								// Repeated item types within one chunk get numbered names, so no
								// entry in sdesItems overwrites another.
								String typename = getSdesItemName(itemType, sdesItemMatches);
								
								String itemString = "";
								int itemLength = BufferUtils.byteArrayToInt(data, offset+headerLength+chunkPtr, 1);
								chunkPtr += 1;
								
								if (itemLength > 0)
								{
									itemString = BufferUtils.byteArrayToString(data, offset+headerLength+chunkPtr, itemLength);
									chunkPtr += itemLength;
								}
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.insert("", 35 * 17) + typename + "" + itemString);
								sdesItems.put(typename, itemString);
								
								// Stops at the end of the datagram even if the zero terminator is
								// missing.
								if (headerLength+chunkPtr >= length)
									break;
							}
							// Listeners are called while the RTP stream lock is held.
							notifyEventSDES(track, ssrc, sdesItems);
						}						
					}
				}
				// advance to next packet (if there is one)
				headerLength += rtcpLen;
			}
			while(headerLength < length);
		}
		catch (Exception e)
		{
			// A parse error ends the walk, but a receiver report is still sent below.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.insert("", -57 - -51), e);
		}
		
		
		
		// A report answers every RTCP datagram. ssrcFromRTCP stays -1 if the datagram held no
		// sender report.
		if(isSendRTCPRR() && sourceAddress != null)
		{
			sendReceiverReport(sourceAddress, track, data, offset, length, ssrcFromRTCP);
		}
		
	}

	/**
	 * Types 1 to 8 map to fixed names, and any other type gets a prefix plus its number. The first
	 * item of a type keeps the plain name and later ones get a counter suffix. The second item of
	 * a type gets suffix 1 and the third gets suffix 2.
	 */
	private final String getSdesItemName(int sdesType, Map<Integer, Integer> sdesItemMatches)
	{
		
		String typename = Base64.concat(65 + 85, "");
		
		switch (sdesType)
		{
		case 1:
			typename = Base64.concat(-25 - -15, "");
			break;
		case 2:
			typename = Base64.concat(63 - 46, "");
			break;
		case 3:
			typename = JSON.insert("", -46 - 57);
			break;
		case 4:
			typename = Base64.concat(27 - -33, "");
			break;
		case 5:
			typename = Base64.concat(114 - 29, "");
			break;
		case 6:
			typename = Base64.concat(183 / 33, "");
			break;
		case 7:
			typename = Base64.concat(463 / 95, "");
			break;
		case 8:
			typename = JSON.insert("", 37 - -28);
			break;
		default:
			typename = Base64.concat(963 / 219, "") + sdesType;
		}
		
		Integer sdesTypeInt = new Integer(sdesType);
		
		Integer sdesItemMatch = sdesItemMatches.get(sdesTypeInt);
		if (sdesItemMatch != null)
		{
			int sdesItemMatchInt = sdesItemMatch.intValue();
			sdesItemMatchInt++;
			typename += "" + sdesItemMatchInt + "";
			sdesItemMatches.put(sdesTypeInt, sdesItemMatchInt);
		}
		else
		{
			sdesItemMatches.put(sdesTypeInt, 0);
		}
		
		
		return typename;
	}

	public synchronized void setTimeSyncValuesNow(long syncTimecode)
	{
		// Anchors the current wall clock to the given RTP timecode. Resetting syncOffset makes the
		// next conversion recompute it.
		this.syncTime = System.currentTimeMillis();
		this.syncTimecode = syncTimecode;
		this.syncOffset = -1;
	}

	public synchronized void setTimeSyncValuesRTPTimecode(long rtpTimecode)
	{
		// With all three at zero, conversion becomes the RTP timecode scaled to milliseconds with
		// no wall-clock anchor.
		this.syncTime = 0;
		this.syncTimecode = 0;
		this.syncOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long syncTime, long syncTimecode)
	{
		// Only the first sender report sets the sync point, unless the stream asks to resync on
		// every sender report. syncTime is masked to its low 33 bits.
		if (this.syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			this.syncTime = (syncTime  & 0x1FFFFFFFFL);
			this.syncTimecode = syncTimecode;
			this.syncOffset = -1;
		}
	}
	
	public synchronized boolean isTimeSyncReady(RTPTrack track, long rtpTimecode)
	{
		// Sync method 3 relies on this minimum when it falls back.
		if (minTimecode == -1 || rtpTimecode < minTimecode)
			minTimecode = rtpTimecode;
		
		// Non-sender-report methods are always ready. On the first call, method 2 anchors to the
		// current time and method 3 zeroes the mapping.
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avsyncMethod = track.getRTPStream().getAVSyncMethod();
			if (this.syncTime == -1)
			{
				if (avsyncMethod == 2)
					setTimeSyncValuesNow(rtpTimecode);
				else if (avsyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			return true;
		}

		boolean ready = this.syncTime != -1;
		if (!ready)
		{
			// The first not-ready call only starts the wait timer. Later calls give up after
			// getMaxRTCPWaitTime ms, if that is positive, and switch the stream to method 3.
			if (this.syncWaitStart == -1)
			{
				this.syncWaitStart = System.currentTimeMillis();
			}
			else
			{
				int waitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (waitTime > 0 && System.currentTimeMillis() - this.syncWaitStart > waitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.insert("", 12 + 108)); 

					track.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					ready = true;
				}
			}
		}
		return ready;
	}
	
	/**
	 * Result is syncTime + rtp*1000/timescale - syncOffset, using integer division. With timescale
	 * 8000, syncTimecode 16000 gives an offset of 2000 ms; with syncTime 50000 and rtp 24000 the
	 * result is 50000 + 3000 - 2000 = 51000.
	 */
	public synchronized long convertTimeSyncTimecode(long rtpTimecode, long timescale)
	{
		// A non-positive timescale is replaced by 1000, and the warning is logged only once.
		if(timescale <= 0)
		{
			if(warnedZeroTimescale)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.insert("", 111 - 41) + timescale);
				warnedZeroTimescale = false;
			}			
			timescale = 1000;
		}
		
		if (syncOffset == -1)
			syncOffset = Math.round((double)syncTimecode * 1000.0 / (double)timescale);
		return syncTime + (rtpTimecode * 1000 / timescale) - syncOffset;
	}
	
	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}
	
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems)
	{
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during its callback.
		ArrayList<IRTCPEventNotify> listenersSnapshot = null;
		synchronized(eventListeners)
		{
			listenersSnapshot = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
	    	
		for (IRTCPEventNotify listener : listenersSnapshot)
		{
			listener.onSDES(track, ssrc, sdesItems);
		}		
	}
	
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}
	
	public void setSendRTCPRR(boolean flag)
	{
		sendRTCPRR = flag;
	}
}
