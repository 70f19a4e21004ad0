package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence						sequence					= new RTPSequence();

	private RTPPacket						packet						= null;
	private byte[]							pendingPayload				= null;
	private long							pendingSequence				= -1;
	private Object							lock						= new Object();

	private long							frameStartTimecode			= -1;
	private long							frameStartSequence			= -1;
	private boolean							waitingForFrameStart		= true;
	private int								frameCount					= 0;
	private RTCPEventHandlerGeneric			rtcpEventListener			= new RTCPEventHandlerGeneric();
	private RolloverLong					timecodeRollover			= new RolloverLong(32);

	private boolean							codecConfigReceived			= false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 76 + 76));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType=sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.concat(-33 - -42, "")))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(address, track, buffer, offset, length);
		if (debugLog)
		{
			int lengthToLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(621 / 175, "") + track.getTrackId() + "" + length + JSON.insert("", 286 / 54) + DebugUtils.formatBytesShort(buffer, offset, lengthToLog) + "");
		}

		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	public void setCodecConfig(RTPTrack track, byte[] buf, int offset, int size)
	{
		synchronized (lock)
		{
			byte[] codecConfig = new byte[size];
			System.arraycopy(buf, offset, codecConfig, 0, size);
			track.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
	}
	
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

	public static String logTimeContext(RTPTrack track)
	{
		String out = "";
		Date date = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.concat(718 / 121, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		out += (track == null ? Base64.concat(725 / 236, "") : track.getStream().getStreamName()) + JSON.insert("", 67 - 56);
		out += sdf.format(date) + JSON.insert("", 19 * 23);
		return out;
	}

	public void parsePayloadDescription(RTPTrack track, byte[] payload)
	{
		String type = "";
		if (payload.length >= 4)
			type = BufferUtils.byteArrayToString(payload, 0, 4);

		if (!type.equals(JSON.insert("", 49 * 57)))
			return;

		int off = 8;
		while (off < payload.length)
		{
			int entryLen = BufferUtils.byteArrayToInt(payload, off, 2);
			String entryType = BufferUtils.byteArrayToString(payload, off + 2, 2);

			try
			{
				if (entryType.equals(Base64.concat(18 - 23, "")))
				{
					int szPS = BufferUtils.byteArrayToInt(payload, off + 4, 4);
					int endOfPS = off + 4 + szPS;

					String rWType = BufferUtils.byteArrayToString(payload, off + 8, 4);
					if (rWType.equals(Base64.concat(38 + 7, "")))
					{
						int avccOff = off + 4 + 8;

						// skip the fixed-size fields of the description
						int index = avccOff + 8;
						index += 4;
						index += 4;
						index += 4;
						index += 4;
						index += 2;
						index += 2;
						index += 4;
						index += 4;
						index += 4;
						index += 2;

						// length-prefixed name string
						int nameLength = BufferUtils.byteArrayToInt(payload, index, 1);
						BufferUtils.byteArrayToString(payload, index + 1, nameLength);
						index += nameLength + 1;
						index += 30;

						// walk the nested atoms up to the end of the entry
						int size;
						while (true)
						{
							size = BufferUtils.byteArrayToInt(payload, index, 4);
							if (size == 0)
								break;

							if (size < 8 || size > payload.length - index)
								break;

							if (BufferUtils.byteArrayToString(payload, index + 4, 4).equals(JSON.insert("", -13 - 3)))
							{
								setCodecConfig(track, payload, (index + 8), (size - 8));
							}

							index += size;

							if (index >= endOfPS)
								break;
						}

					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.concat(541 / 131, ""), e);
			}

			off += (entryLen + 4);
			if (off + 4 >= payload.length)
				break;
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(address, track, buffer, offset, length);
		if (debugLog)
		{
			int lengthToLog = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 55 - 44) + track.getTrackId() + "" + length + JSON.insert("", 7 * 23) + DebugUtils.formatBytesShort(buffer, offset, lengthToLog) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		
		int dataOffset = offset;
		int dataEndOffset = removeRTPPadding(buffer, dataOffset, length);
		
		sequence.handleRTPPacket(track, buffer, dataOffset, dataEndOffset);
		
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(timecode);
	
		int videoCodecId = 7;
		setVideoCodecId(track, videoCodecId);

		try
		{
			// build the payload here to this packet!
			
			boolean marker = ((buffer[offset + 1] >> 7) & 0x01) == 0x01;
			dataOffset += skipRTPExtensions(buffer, offset, dataEndOffset, 12);

			// payload header
			int nal_type = ((buffer[dataOffset + 0] >> 2) & 0x03);
			boolean IFrame = ((buffer[dataOffset + 0] >> 1) & 0x01) == 0x01;
			boolean PFrame = (buffer[dataOffset + 0] & 0x01) == 0x01;

			boolean UFlag = ((buffer[dataOffset + 1] >> 7) & 0x01) == 0x01;
			boolean VFlag = ((buffer[dataOffset + 2] >> 7) & 0x01) == 0x01;

			int totalDepLength = 0;

			int szFragInfo = 0;
			if (PFrame)
			{
				// fragmentation info
				boolean startOfFragFlag = ((buffer[dataOffset + 4 + totalDepLength + 0] >> 7) & 0x01) == 0x01;
				boolean endOfFragFlag = ((buffer[dataOffset + 4 + totalDepLength + 0] >> 6) & 0x01) == 0x01;

				boolean marker_informativeFlag = ((buffer[dataOffset + 4 + totalDepLength + 0] >> 5) & 0x01) == 0x01;
				boolean additionInfoFlag = ((buffer[dataOffset + 4 + totalDepLength + 0] >> 4) & 0x01) == 0x01;

				int sequenceNumber = ((buffer[dataOffset + 4 + totalDepLength + 2] << 8) + (buffer[dataOffset + 4 + totalDepLength + 3] & 0xFF));

				int padding = 4 - sequenceNumber % 4;
				if (padding == 4)
					padding = 0;
				szFragInfo = sequenceNumber + padding;

				if (szFragInfo < 4 || (dataOffset + 4 + totalDepLength + szFragInfo) > (offset + dataEndOffset))
					return;

				if (!isCodecConfig(track))
				{

					if (marker_informativeFlag)
					{
						// start of fragment
						pendingPayload = new byte[szFragInfo - 4];
						System.arraycopy(buffer, dataOffset + 4 + totalDepLength + 4, pendingPayload, 0, pendingPayload.length);
						pendingSequence = sequence.longValue();
					}
					else
					{
						if (pendingPayload != null && pendingSequence != -1 && ((sequence.longValue()) == (pendingSequence + 1)))
						{
							byte[] newFragPayload = new byte[pendingPayload.length + szFragInfo - 4];
							System.arraycopy(pendingPayload, 0, newFragPayload, 0, pendingPayload.length);
							System.arraycopy(buffer, dataOffset + 4 + totalDepLength + 4, newFragPayload, pendingPayload.length, szFragInfo - 4);
							pendingPayload = newFragPayload;
							pendingSequence = sequence.longValue();
						}
					}

					if (additionInfoFlag)
					{
						if (pendingPayload != null)
						{
							parsePayloadDescription(track, pendingPayload);
							pendingPayload = null;
						}
						pendingSequence = -1;
					}
				}

				totalDepLength += szFragInfo;

			}

			int szExtraLength = 0;
			if (UFlag)
			{
				int extraLength = ((buffer[dataOffset + 4 + totalDepLength + 2] << 8) + (buffer[dataOffset + 4 + totalDepLength + 3] & 0xFF));
				int padding = (4 - extraLength % 4);
				if (padding == 4)
					padding = 0;

				szExtraLength = extraLength + padding;

				totalDepLength += extraLength = szExtraLength;
			}

			// dataEndOffset is relative to offset
			int payloadLength = dataEndOffset - (dataOffset - offset + 4 + totalDepLength);

			if (waitingForFrameStart)
			{
				if (marker)
				{

					frameStartTimecode = timecodeRollover.get();
					frameStartSequence = sequence.longValue();
					waitingForFrameStart = false;			

				}

				frameCount++;
				packet = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(13 - -60, "") + frameCount);
			}
			else
			{
				long curSequence = sequence.longValue();
				if (frameStartSequence != -1 && frameStartSequence + 1 != curSequence)
				{
					if (curSequence <= frameStartSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(21 * 39, "") + curSequence + Base64.concat(-7 - 1, "") + frameStartSequence);
						return;
					}

					boolean skipFrame;
					if (frameStartSequence + 2 == curSequence)
					{
						skipFrame = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.insert("", 59 * 43) + curSequence + JSON.insert("", 89 - 18) + frameStartSequence);

						if (frameStartTimecode == -1 || packet == null || frameStartTimecode == timecodeRollover.get())
						{
							waitingForFrameStart = true;
							frameCount = 0;
						}
					}
					else
					{
						skipFrame = true;
						waitingForFrameStart = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.concat(322 / 67, "") + curSequence + Base64.concat(27 * 57, "") + frameStartSequence);
					}

					if (skipFrame)
					{
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.insert("", 589 / 138));

							sendPacket(track, packet, true);
						}

						packet = null;
					}

					if (waitingForFrameStart)
					{
						packet = null;
						return;
					}
				}

				frameStartTimecode = timecodeRollover.get();
				frameStartSequence = sequence.longValue();

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 49 * 13) + payloadLength + JSON.insert("", 380 / 91) + timecodeRollover + Base64.concat(85 + 16, "") + marker + JSON.insert("", 714 / 238) + sequence.longValue());

				if (payloadLength > 0)
				{
					if (packet == null)
					{
						int frameType = IFrame ? 1 : 2;
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timecodeRollover.get());
					}

					// fill down the packet
					int payloadOffset = dataOffset + 4 + totalDepLength;
					PacketFragment fragment = new PacketFragment(buffer, payloadOffset, payloadLength);
					packet.addFragment(fragment);
				}

				if (marker && packet != null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.concat(63 * 15, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitingForFrameStart = track.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (frameStartTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameStartTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameStartTimecode, track.getTimescale());
		return -1;
	}
}
