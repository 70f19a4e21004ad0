/*
 * Decodes CEA-608 caption bytes carried in H.264 SEI messages of a live stream and feeds them to
 * the inherited parser. The constructor registers this object as the stream's SEI listener. Each
 * video packet's caption SEI messages are queued by presentation time in a sorted map. Every
 * queued entry whose time is at or below the packet's decode time is then removed and decoded into
 * commands. After each packet, the parser is flushed if no caption has arrived within the idle
 * period, and any finished captions or XDS data go to the notify methods.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	private static final Class<CEA608LiveSEIMessageDecoder> loggerClass = CEA608LiveSEIMessageDecoder.class;

	/**
	 * Keys are presentation times in ascending order, so flushing can stop at the first key past
	 * the current DTS; messages that share a PTS share one H264SEIMessages entry.
	 */
	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();

	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		stream.addVideoH264SEIListener(this);
	}

	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages h264SEIMessages)
	{
		// Only FLV video codec id 7 (AVC) is handled; other packets return without touching the
		// queue or the idle check.
		if(FLVUtils.getVideoCodec(packet) != 7)
			return;
		try
		{
			long dts = packet.getAbsTimecode();
			long pts = dts;
			// Capture the presentation timestamp so we can use it to order pending messages.
			byte[] vdata = packet.getData();
			// Bytes 2 to 4 of an FLV AVC video body hold the composition time offset, so PTS is
			// DTS plus that offset; e.g. DTS 1000 with offset 66 gives PTS 1066, and bodies under
			// 5 bytes keep PTS equal to DTS.
			if (vdata.length >= 5)
				pts += BufferUtils.byteArrayToLong(vdata, 2, 3);

			if (h264SEIMessages.getMessageCount() > 0)
			{
				for (int i = 0; i < h264SEIMessages.getMessageCount(); i++)
				{
					H264SEIMessage sei = h264SEIMessages.getMessage(i);
					if (CEA608SEIMessageUtils.isCEA608Caption(sei))
					{
						// Recorded so the idle check below can measure time since the last
						// caption-bearing packet.
						lastCaptionDTS = dts;
						addPendingMessage(pts, sei);
					}
				}
			}
			// Process any pending CEA-608 messages thus far. 
			flushPendingMessages(dts);

			long currentTime = packet.getAbsTimecode();
			// E.g. with an idle time of 1000 and the last caption at DTS 5000, every packet at
			// 6000 or later flushes the parser until a new caption arrives.
			if (lastCaptionDTS + idleTimeToFlushDecoder <= currentTime)
				parser.flush();

			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());
			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed so one bad packet does not end delivery of later
			// packets.
			WMSLoggerFactory.getLogger(loggerClass).error(
					Base64.concat(305 / 91, "")+e.toString(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Add a message to the pending queue. We wait until the next H264 access unit occurs 
	 * to process the payloads for the CEA-608 payloads. 
	 */
	private final void addPendingMessage(long timecode, H264SEIMessage sei)
	{
		H264SEIMessages sets = pendingMessages.get(timecode);
		if (sets==null) 
		{
			sets = new H264SEIMessages();
			pendingMessages.put(timecode, sets);
		}
		sets.addMessage(sei);
	}

	/**
	 * Flush any pending SEI messages. Their expected PTS is <= the passed in DTS. 
	 */
	private final void flushPendingMessages(long dts)
	{
		if (pendingMessages.isEmpty())
			return;

		Set<Long> keys = pendingMessages.keySet();
		ArrayList<Long> keysToClear = new ArrayList<Long>();
		// Copy the keys to prevent CME
		for (Long key : keys) 
		{
			// Keys ascend, so the first key above dts ends the scan; e.g. keys 900, 1033 and 1100
			// with dts 1033 collect only 900 and 1033.
			if (key>dts) 
				break;
			keysToClear.add(key);
		}
		for (Long key : keysToClear) 
		{
			if (key>dts) 
				break;
			H264SEIMessages pendingMessages2 = pendingMessages.remove(key);
			if (pendingMessages2.isEmpty())
				continue;

			// Each message is decoded with its queue key, the PTS, as its timecode.
			for (int k=0, len=pendingMessages2.getMessageCount(); k<len; k++)
				decodeMessage(key, pendingMessages2.getMessage(k));
		}
	}

	/**
	 * Decode the payloads for CEA-608 data from H.264 SEI messages and add them to the parser. 
	 */
	private final void decodeMessage(long timecode, H264SEIMessage sei)
	{
		boolean decodeEnabled = true;
		try
		{
			int v;

			byte payloadBuffer[] = sei.getPayloadBuffer();
			int payloadBufferLen = payloadBuffer.length;
			int offset = sei.getPayloadOffset();

			if (log608AsRaw)
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(
								Base64.concat(-2 + 6, ""), 
								stream.getContextStr(), 
								DebugUtils.formatBytesInSingleRow(payloadBuffer, offset, payloadBufferLen)));

			// The 7 skipped header bytes plus the 3 bytes read next must fit in the payload;
			// shorter payloads are dropped without logging.
			if (offset + 3 + 7 > payloadBufferLen)
				return;
			boolean cc_count_zero = true;
			int cc_count = 0;
			
			// The first byte read after the 7 skipped bytes is discarded; the second holds bit
			// 0x40, which gates decoding, and in its low 5 bits the triplet count, 0 to 31.
			offset += 7;
			// skip cc_data only read process_cc_data_flag, cc_count
			v = payloadBuffer[offset++];
			v = payloadBuffer[offset++];
			cc_count_zero = (v & 0x40) > 0;
			cc_count = (v & 0x1f); 

			if (cc_count_zero)
			{
				// skip the byte following cc_count
				v = payloadBuffer[offset++];
				
				// Each triplet takes 3 bytes, so cc_count 2 needs 6 more bytes; a truncated
				// payload is dropped whole rather than decoded in part.
				if (offset + (3 * cc_count) > payloadBufferLen)
					return;
				
				ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
				
				for (int i = 0; i < cc_count; i++)
				{
					v = payloadBuffer[offset++];
					// In each triplet's first byte, bit 0x04 marks it valid and the low two bits
					// give its type; invalid triplets still skip their 2 data bytes to keep the
					// offset aligned.
					boolean cc_valid = (v & 0x04) > 0;
					short cc_type = (short)(v & 0x03);
					
					if (cc_valid)
					{
						// The two data bytes form one 16-bit word, high byte first; masking the
						// second with 0x00ff stops a negative byte from sign-extending over the
						// high byte, e.g. 0x94 and 0xAD give 0x94AD.
						short c1 = (short)(0xff00 & (payloadBuffer[offset++] << 8));
						short c2 = (short)(0x00ff & payloadBuffer[offset++]);
						commands.add(new CEA608Command(cc_type, (short)(c1 | c2)));
					}
					else
						offset += 2;
				}
				
				if (decodeEnabled)
				{
					if (commands.isEmpty())
						return;

					// Start and end times are both the PTS; display duration is left to the
					// parser.
					TimedTextCEA608 cea608 = new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[commands.size()]));
					if (log608AsSCC && cea608.hasParseableCommands())
						WMSLoggerFactory.getLogger(loggerClass).info(
								String.format(
										Base64.concat(54 - 58, ""), 
										stream.getContextStr(), 
										cea608.getSCCRepresentation()));
					// Captions are not returned here; they surface later through hasPendingCaption
					// in onVideoH264Packet.
					parser.processNext(cea608);
				}
				else if (maximumWarnMessages<=0 || numLogMessages < maximumWarnMessages)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(
									JSON.insert("", -57 - -62), 
									Base64.concat(8 + 43, ""),
									stream.getContextStr(), 
									DebugUtils.formatBytes(payloadBuffer,sei.getPayloadOffset(), sei.getPayloadLen(), false)));
					numLogMessages++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					Base64.concat(67 - 30, "")+e.toString(), e);
			e.printStackTrace();
		}
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
}
