/*
 * Reassembles Vorbis audio from RTP. Each packet is SSRC-checked, stripped of padding, sequenced
 * and timestamped. Its payload after the first byte is appended to an audio packet, which is sent
 * when the marker bit is set. Lost or out-of-order packets start a resync state that drops input
 * until a marker packet arrives; startup can begin in that state when the track waits for the
 * first end. RTCP packets feed rtcpHandler, whose time sync getAdjTimecode uses to turn the last
 * accepted RTP timestamp into a timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Audio packet being assembled; null between packets and cleared whenever resync runs.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] frameBuffer = null;
	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted packet, -1 until one is accepted.
	 */
	private long syncTimestamp = -1;
	/**
	 * Baseline for detecting gaps; -1 lets the first packet pass as in order.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, packets are dropped until one has the marker bit.
	 */
	private boolean resyncing = false;
	private int resyncPacketCount = 0;

	private boolean unusedFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedBuffer = null;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	private boolean codecConfigReceived = false;

	private long unusedTimecode = -1;
	private long lastTimestamp = -1;

	private RTPPacket unusedPacket = null;

	/**
	 * Consecutive non-contiguous packets; above 30, resync starts.
	 */
	private int lostPacketCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 41 * 7));
	}

	/**
	 * Accepts only audio tracks whose lowercased sample type starts with the prefix string; a null
	 * sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(Base64.concat(19 + 6, "")))
				{
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * This method is called "directly" whenever the RTCP packet arrives on the server for the media track.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(address, track, data, offset, length);

		if (debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 42 - -9) + track.getTrackId() + "" + length + Base64.concat(526 / 108, "") + DebugUtils.formatBytesShort(data, offset, debugLength) + "");
		}

		// RTCP from an unexpected SSRC is ignored before it reaches the time-sync handler.
		if (!checkRTCPSSRC(address, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}

	/**
	 * Starts an audio packet stamped with the timestamp of its first payload packet; it lives
	 * until the marker bit sends it or resync clears it.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8); // audio
			currentPacket.setCodec(9); // Vorbis
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String out = "";
		Date timestamp = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.concat(466 / 129, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		out += (track == null) ? Base64.concat(59 * 41, "") : track.getStream().getStreamName();
		out += Base64.concat(305 / 66, "") + df.format(timestamp) + JSON.insert("", 107 + 25);
		return out;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(address, track, data, offset, length);

		if (debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(17 + 51, "") + track.getTrackId() + "" + length + JSON.insert("", 28 + 88) + DebugUtils.formatBytesShort(data, offset, debugLength) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);

		if (!checkRTPSSRC(address, track, data, offset, length))
			return;

		// Trims RTP padding so the bounds checks below use the payload end.
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, length);
		long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4);

		timestamp.set(ts);
		setVideoCodecId(track, 8);

		try
		{
			// Skips the 12-byte RTP header and any extension; dataOffset is relative to offset.
			int dataOffset = skipRTPExtensions(data, offset, length, 12);
			boolean isMarkerSet = ((data[offset + 1] >> 7) & 0x01) == 1;

			// The marker packet ends resync and becomes the baseline, so the next packet begins a
			// new audio packet.
			if (resyncing)
			{
				if (isMarkerSet)
				{
					syncTimestamp = timestamp.get();
					lastSequenceNumber = sequence.longValue();
					resyncing = false;
				}

				resyncPacketCount++;
				currentPacket = null;

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.insert("", 73 + 6) + resyncPacketCount);
				}

				return;
			}

			long sequenceNumber = sequence.longValue();

			// Example: after 100, packet 101 is in order; any other number takes the else branch.
			if (lastSequenceNumber == -1 || (lastSequenceNumber + 1L == sequenceNumber))
			{
				// Keep Lost Packet Count under control
				lostPacketCount = 0;
			}
			else
			{
				lostPacketCount++;
				// The 31st consecutive non-contiguous packet forces a resync.
				if (lostPacketCount > 30)
				{
					resyncing = true;
					resyncPacketCount = 0;

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.insert("", 55 * 41) + sequenceNumber + Base64.concat(14 - -24, "") + lastSequenceNumber + Base64.concat(3 * 23, "") + lostPacketCount);
					}
				}
				else if (sequenceNumber <= lastSequenceNumber)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(31 - 30, "") + sequenceNumber + Base64.concat(1407 / 209, "") + lastSequenceNumber + JSON.insert("", 29 * 63) + lostPacketCount);
					}

					// A duplicate or stale sequence number, such as 99 after 100, is dropped
					// without moving the baseline.
					return;
				}
				else
				{
					// A forward gap, such as 103 after 100, means loss, so the partial packet is
					// abandoned until the next marker.
					resyncing = true;
					resyncPacketCount = 0;

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.insert("", 228 / 44) + sequenceNumber + Base64.concat(41 * 23, "") + lastSequenceNumber + Base64.concat(46 - -25, "") + lostPacketCount);
					}
				}

				// Resync clears the partial packet and moves the baseline to the current packet.
				if (resyncing)
				{
					currentPacket = null;
					lastSequenceNumber = sequence.longValue();
					return;
				}
			}

			// The accepted packet becomes the baseline for the sync timestamp and the next
			// sequence check.
			syncTimestamp = timestamp.get();
			lastSequenceNumber = sequence.longValue();
			lostPacketCount = 0;

			if (dataOffset >= length)
				return;

			// Skip the payload header byte
			int b = data[offset + dataOffset++];

			// A packet holding only the payload header byte carries no audio data.
			if (dataOffset >= length)
				return;

			ensurePacket(timestamp.get());

			// The rest of the payload after the header byte is appended to the current audio
			// packet.
			PacketFragment fragment = new PacketFragment(data, offset + dataOffset, length - dataOffset);
			currentPacket.addFragment(fragment);

			// Here only the marker bit sends a packet; a gap before it triggers resync, which
			// discards the partial data.
			if (isMarkerSet)
			{
				if (currentPacket != null)
					sendPacket(track, currentPacket, false);
				currentPacket = null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.insert("", 37 * 3), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Tracks set to wait for the first end start in resync, dropping packets until the first
		// marker packet sets the baseline.
		resyncing = track.isWaitForFirstEnd();
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the last accepted RTP timestamp with the track timescale; returns -1 when nothing
	 * was accepted or time sync is not ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;
		if (syncTimestamp != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimestamp))
				timecode = rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
		}
		return timecode;
	}
}
