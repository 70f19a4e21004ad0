/*
 * Turns an incoming VP8 RTP video stream into whole frames. Each RTP packet passes SSRC and
 * padding checks and updates the sequence tracker and the 32-bit timestamp. Its VP8 payload
 * descriptor is then parsed, and the payload is appended as a fragment to the frame being built. A
 * frame goes to sendPacket when the marker bit is set or when a packet with a new timestamp
 * arrives. Sequence gaps start a resync state that drops packets until a marker packet is seen.
 * RTCP packets feed rtcpHandler, whose time sync converts RTP timestamps into timecodes for frame
 * output and for getAdjTimecode.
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	/**
	 * Supplies the sequence number compared against lastSequenceNumber to detect loss and
	 * reordering.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled. It is null between frames, created lazily by ensurePacket, and reset
	 * after each send and during resync.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] frameBuffer = null;
	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted packet, -1 until one is accepted; while it is -1,
	 * getAdjTimecode returns -1.
	 */
	private long syncTimestamp = -1;
	/**
	 * Sequence number of the last accepted packet or resync point; -1 means none yet, which lets
	 * the first packet count as in order.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, every packet is dropped until one carries the marker bit, so output restarts at
	 * a frame boundary.
	 */
	private boolean resyncing = false;
	private int resyncPacketCount = 0;

	private boolean unusedFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedBuffer = null;

	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();

	/**
	 * Holds the RTP timestamp through a RolloverLong sized for the 32-bit field; get() is compared
	 * with lastTimestamp to find frame boundaries.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean codecConfigReceived = false;

	private long unusedTimecode = -1;
	/**
	 * Timestamp of the frame being collected; a packet with a different value flushes
	 * currentPacket first.
	 */
	private long lastTimestamp = -1;

	private RTPPacket unusedPacket = null;

	/**
	 * Counts consecutive packets that did not follow the baseline sequence number; above 30,
	 * resync starts.
	 */
	private int lostPacketCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	/**
	 * Cleared once a key frame's dimensions have been turned into a codec config, so that config
	 * is built only once.
	 */
	private boolean needCodecDimensions = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(33 - -54, ""));
	}

	/**
	 * Accepts only video tracks whose lowercased sample type starts with the prefix string; a null
	 * sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(JSON.insert("", 95 - 47)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 11 * 27) + track.getTrackId() + "" + length + JSON.insert("", 59 - -12) + DebugUtils.formatBytesShort(data, offset, debugLength) + "");
		}

		int port = track.getRTCPInPortNum();
		// Packets that fail the SSRC check never reach the RTCP handler that drives time sync.
		if (!checkRTCPSSRC(address, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}

	/**
	 * Creates the frame container on the first payload packet of a frame, stamped with that
	 * packet's RTP timestamp. Later packets of the same frame reuse it, so the frame keeps the
	 * first packet's timecode.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9); // video
			currentPacket.setCodec(8); // VP8
			currentPacket.setFrameType(2); // inter frame until a key frame is seen
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name (a fixed string when track is null) and the current
	 * time, formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String out = "";
		Date timestamp = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.concat(37 * 17, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		out += (track == null) ? JSON.insert("", 213 / 43) : track.getStream().getStreamName();
		out += Base64.concat(51 * 49, "") + df.format(timestamp) + Base64.concat(213 / 37, "");
		return out;
	}

	/**
	 * Latches to true once the track reports a codec config, so later calls skip the track query.
	 */
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(address, track, data, offset, length);

		if (debugLog)
		{
			int debugLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(955 / 139, "") + track.getTrackId() + "" + length + Base64.concat(62 - -35, "") + DebugUtils.formatBytesShort(data, offset, debugLength) + "");
		}

		int port = track.getRTPInPortNum();
		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);
		if (!checkRTPSSRC(address, track, data, offset, length))
			return;

		// Trims RTP padding; every later bounds check uses this reduced length.
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, length);
		// Reads the 4-byte RTP timestamp at header offset 4.
		long ts = BufferUtils.byteArrayToLong(data, offset + 4, 4);

		timestamp.set(ts);
		setVideoCodecId(track, 8);

		try
		{
			// Skips the fixed 12-byte RTP header and any extension; dataOffset is relative to
			// offset.
			int dataOffset = skipRTPExtensions(data, offset, length, 12);
			// The marker bit is the top bit of header byte 1, and here it closes the current
			// frame.
			boolean isMarkerSet = ((data[offset + 1] >> 7) & 0x01) == 1;

			if (timestamp.get() != lastTimestamp)
			{
				// A new timestamp starts a new frame, flush the pending one
				if (currentPacket != null)
					sendPacket(track, currentPacket, false);
				currentPacket = null;
				
				lastTimestamp = timestamp.get();
			}

			// In resync, every packet is discarded. The marker packet records its timestamp and
			// sequence number as the new baseline, so the next packet starts a fresh frame checked
			// against it.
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
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(57 * 33, "") + resyncPacketCount);
				}

				return;
			}

			long sequenceNumber = sequence.longValue();

			// Example: after 100, packet 101 is in order, while 103 or 99 falls into the else
			// branch.
			if (lastSequenceNumber == -1 || (lastSequenceNumber + 1L == sequenceNumber))
			{
				// Keep Lost Packet Count under control
				lostPacketCount = 0;
			}
			else
			{
				lostPacketCount++;
				// The 31st consecutive non-contiguous packet forces a resync, whatever the
				// direction of the gap.
				if (lostPacketCount > 30)
				{
					// log when we start recovery
					boolean logRecovering = true;
					if (logRecovering)
					{
						resyncing = true;
						resyncPacketCount = 0;

						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(985 / 158, "") + sequenceNumber + Base64.concat(127 / 32, "") + lastSequenceNumber + JSON.insert("", 116 - 83) + lostPacketCount);
						}
					}
				}
				else if (sequenceNumber <= lastSequenceNumber)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(595 / 176, "") + sequenceNumber + Base64.concat(19 - -11, "") + lastSequenceNumber + JSON.insert("", 109 + 92) + lostPacketCount);
					}

					// A duplicate or late packet, such as 99 after 100, is dropped without moving
					// the baseline, so lostPacketCount keeps growing.
					return;
				}
				else
				{
					// A forward gap, such as 103 after 100, means lost packets, so the partial
					// frame is abandoned and resync waits for the next marker.
					resyncing = true;
					resyncPacketCount = 0;

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(666 / 135, "") + sequenceNumber + Base64.concat(628 / 95, "") + lastSequenceNumber + JSON.insert("", 54 - 21) + lostPacketCount);
					}
				}

				// Resync drops the partial frame and moves the baseline to the current packet.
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

			// No bytes after the RTP header means no VP8 data.
			if (dataOffset >= length)
				return;

			boolean partitionStart = false;
			boolean keyFrame = false;
			int partitionNum = 0;

			// First descriptor byte: bit 7 flags an extension byte, bit 5 the non-discardable
			// flag, bit 4 partition start, and bits 0-2 the partition index.
			int b = data[offset + dataOffset++];
			boolean hasExtendedHeader = ((b >> 7) & 1) == 1;
			boolean nonDiscardablePacketFlag = ((b >> 5) & 1) == 1;
			partitionStart = ((b >> 4) & 1) == 1;
			partitionNum = (b & 7);

			boolean hasPictureId = false;
			int pictureIdBytes = 0;
			boolean hasTl0PicIdx = false;
			boolean hasTemporalLayerReferenceIdx = false;
			boolean hasKeyIdx = false;
			int temporalLayerIdx = 0;
			int keyIdx = 0;

			// The extension byte flags which optional fields follow; every read below is guarded
			// so it cannot run past length.
			if (hasExtendedHeader)
			{
				if (dataOffset >= length)
					return;
				b = data[offset + dataOffset++];

				hasPictureId = ((b >> 7) & 1) == 1;
				hasTl0PicIdx = ((b >> 6) & 1) == 1;
				hasTemporalLayerReferenceIdx = ((b >> 5) & 1) == 1;
				hasKeyIdx = ((b >> 4) & 1) == 1;
			}

			// The picture ID is 7 bits, or 15 when the first byte's high bit is set. For example,
			// 0x81 0x23 gives (0x01<<8)|0x23 = 0x123.
			if (hasPictureId)
			{
				if (dataOffset >= length)
					return;
				b = data[offset + dataOffset++];
				int pictureId = b & 0x7F;
				boolean hasSecondByte = ((b >> 7) & 1) == 1;
				if (hasSecondByte)
				{
					if (dataOffset >= length)
						return;
					b = data[offset + dataOffset++];
					pictureId = (pictureId << 8) | (b & 0xFF);
				}
			}

			if (hasTl0PicIdx)
			{
				if (dataOffset >= length)
					return;
				// The TL0PICIDX byte is only skipped over.
				b = data[offset + dataOffset++];
			}

			// The temporal-layer and key-index flags share one byte, consumed once if either is
			// set; the temporal layer index is its top two bits.
			if (hasTemporalLayerReferenceIdx || hasKeyIdx)
			{
				if (dataOffset >= length)
					return;
				b = data[offset + dataOffset++];
				if (hasTemporalLayerReferenceIdx)
				{
					temporalLayerIdx = (b >> 6) & 3;
				}
				if (hasKeyIdx)
				{
					keyIdx = ((b >> 8) & 7);
				}
			}

			// Nothing left after the descriptor means no frame data, so no packet is created.
			if (dataOffset >= length)
				return;

			ensurePacket(timestamp.get());

			// Only the first packet of partition 0 carries the VP8 frame header, and a clear low
			// bit in its first byte marks a key frame.
			if (partitionStart && partitionNum == 0)
			{
				keyFrame = (data[offset+dataOffset] & 0x01) == 0;
				if (keyFrame)
				{
					currentPacket.setFrameType(1); // key frame
					if (needCodecDimensions)
					{
						// Frame dimensions follow the key frame start code
						if(dataOffset + 10 < length)
						{
							// Width and height are 14-bit little-endian fields at payload bytes
							// 6-7 and 8-9, with the top two bits masked. For example, 0x80 0x02
							// gives 0x0280 = 640; the guard above keeps byte 9 in range.
							int width = ((data[offset+dataOffset+7]&0x3F)<<8) | (data[offset+dataOffset+6]&0xFF);
							int height = ((data[offset+dataOffset+9]&0x3F)<<8) | (data[offset+dataOffset+8]&0xFF);
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(8);
							codecInfo.setVideoWidth(width);
							codecInfo.setVideoHeight(height);
							codecInfo.setDisplayWidth(width);
							codecInfo.setDisplayHeight(height);
							// Packs the dimensions into a WebM track codec config stored on the
							// track, where getCodecConfig reads it.
							byte[] codecConfig = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 0);
							track.setCodecConfig(codecConfig);
							
							needCodecDimensions = false;
						}
					}
				}
			}

			// Everything after the descriptor is appended as this packet's share of the frame.
			PacketFragment fragment = new PacketFragment(data, offset + dataOffset, length - dataOffset);
			currentPacket.addFragment(fragment);

			// The marker bit sends the frame at once instead of waiting for a new timestamp.
			if (isMarkerSet)
			{
				if (currentPacket != null)
					sendPacket(track, currentPacket, false);
				currentPacket = null;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.concat(9 * 63, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode provider for RTCP events and attaches the handler
		// to the application instance.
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
	 * was accepted or RTCP time sync is not ready.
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
