/*
 * Static helpers that measure stored media and write media packets to an output stream. The length
 * and bitrate methods get a media reader for the stream's extension, open it against the
 * application's storage path, read the duration in milliseconds and the size, and close it; the
 * name-based variants first build a disconnected placeholder stream. directOutput and packetOutput
 * write one packet through a WOWZ session when the output reports protocol 4, and as chunk headers
 * plus chunked payload otherwise. Both keep per-channel state in the caller's AMFObj between
 * calls. loadConfigFile parses an XML file into StreamItem entries held by a StreamList.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Returns the duration of the stream's stored file in seconds, or 0.0 when no reader matches
	 * the extension. The reader is created, initialised and closed within this call. Example: a
	 * reader duration of 95500 ms yields 95.5.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double streamLength = 0.0;

		IApplicationInstance appInst = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInst, appInst.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String filePath = appInst.getStreamStoragePath();
				mediaReader.init(appInst, stream, stream.getExt(), filePath, stream.getName());
				streamLength = mediaReader.getDuration();
				streamLength = streamLength / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the application instance and stream name, and the method
			// still returns the length set so far, normally 0.0.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("", 103 - 16) + appInst + "" + streamName + JSON.insert("", 55 * 41), e);
		}

		return streamLength;
	}
	
	/**
	 * Returns the average bitrate as reader length times 8 divided by the duration in seconds. It
	 * is 0.0 when there is no reader, the duration is zero or an exception occurs. Example: a
	 * length of 1,250,000 and a duration of 10000 ms give 10.0 s and a result of 1,000,000.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double streamLength = 0.0;
        long streamSize = 0;
        double streamBitrate = 0.0;
        
		IApplicationInstance appInst = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInst, appInst.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String filePath = appInst.getStreamStoragePath();
				mediaReader.init(appInst, stream, stream.getExt(), filePath, stream.getName());
				streamLength = mediaReader.getDuration() / 1000.0;
				streamSize = mediaReader.getLength();
				// A zero duration skips the division, so the result stays 0.0 instead of becoming
				// infinity or NaN.
				if (streamLength!=0)
					streamBitrate=(streamSize * 8.0 / streamLength);
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("", -29 - 58) + appInst + "" + streamName + JSON.insert("", 52 - -24), e);
		}

		return streamBitrate;
	}

	/**
	 * Gives the same result as the stream-based overload but works from a name alone. The name is
	 * split into base name and extension, with MediaStream.BASE_STREAM_EXT as the default. A
	 * disconnected stream is set up only so the reader has a stream to initialise against.
	 */
	public static double getStreamLength(IApplicationInstance appInst, String streamName)
	{
		double streamLength = 0.0;
		// decodeStreamExtension returns the base name at index 0 and the extension at index 1;
		// both replace the caller's values for the rest of the method.
		String[] decodedName = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String streamExt = decodedName[1];
		streamName = decodedName[0];
		String nameSuffix = "";
		// Unless the name contains a looked-up marker, anything after the split point moves into
		// nameSuffix, which setName receives apart from the base name.
		boolean hasMarker = (streamName.indexOf(JSON.insert("", 487 / 141)) >= 0);
		if (!hasMarker)
		{
			int splitIndex = streamName.indexOf("");
			if (splitIndex >= 0)
			{
				nameSuffix = streamName.substring(splitIndex + 1);
				streamName = streamName.substring(0, splitIndex);
			}
		}

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInst, appInst.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInst.getStreams();
				// The placeholder stream is initialised with id 0 and empty properties before
				// setName gives it the base name, extension and suffix.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, nameSuffix, 0.0, -1.0, 1);
				mediaReader.init(appInst, stream, streamExt, appInst.getStreamStoragePath(), streamName);
				streamLength = mediaReader.getDuration();
				streamLength = streamLength / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.concat(275 / 67, "") + appInst + "" + streamName + Base64.concat(29 * 59, ""), e);
		}

		return streamLength;
	}
	
	/**
	 * Bitrate counterpart of the name-based getStreamLength. It uses the same name decoding and
	 * placeholder stream, then the same length-times-8-over-seconds calculation as the
	 * stream-based getStreamBitrate.
	 */
	public static double getStreamBitrate(IApplicationInstance appInst, String streamName)
	{
		double streamLength = 0.0;
        long streamSize = 0;
        double streamBitrate = 0.0;
        
		String[] decodedName = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String streamExt = decodedName[1];
		streamName = decodedName[0];
		String nameSuffix = "";
		boolean hasMarker = (streamName.indexOf(Base64.concat(-49 - 44, "")) >= 0);
		if (!hasMarker)
		{
			int splitIndex = streamName.indexOf("");
			if (splitIndex >= 0)
			{
				nameSuffix = streamName.substring(splitIndex + 1);
				streamName = streamName.substring(0, splitIndex);
			}
		}

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInst, appInst.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInst.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, nameSuffix, 0.0, -1.0, 1);
				mediaReader.init(appInst, stream, streamExt, appInst.getStreamStoragePath(), streamName);
				streamLength = mediaReader.getDuration() / 1000.0;
				streamSize = mediaReader.getLength();
				if (streamLength!=0)
					streamBitrate=(streamSize * 8.0 / streamLength);
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.concat(58 - 20, "") + appInst + "" + streamName + Base64.concat(9 + 43, ""), e);
		}

		return streamBitrate;
	}

	/**
	 * Writes one packet whose type, length and absolute timecode come from packetHeader[0], [1]
	 * and [2], and returns the bytes written, headers included. The timecode is always sent as
	 * absolute. aobj carries the channel id, the first-packet flag and the last source id between
	 * calls, so calls for one channel must use the same AMFObj. tmpBuffer is scratch space of at
	 * least 12 bytes and is overwritten.
	 */
	static public int directOutput(byte[] buf, int[] packetHeader, boolean isNew, int src, OutputStream out, AMFObj aobj, byte[] tmpBuffer, int chunkSize)
	{
		int writeLength = 0;

		try
		{
			// Masking with 0xFFFFFFFFL reads the int as unsigned, so a header value of -1 becomes
			// 4294967295 instead of a negative timecode.
			long absTimecode = packetHeader[2] & 0xFFFFFFFFL;
			int length = packetHeader[1];
			int type = packetHeader[0];

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = aobj.getId();
			boolean isFirst = aobj.isNew();
			// The timecode is flagged as absolute when the channel has not sent before or the
			// caller marks the packet as new. The channel flag is cleared right after, so later
			// calls depend on isNew alone.
			boolean isTimecodeAbs = isFirst | isNew;
			boolean hasExtendedTimestamp = false;
			aobj.setNew(false);

			// Protocol 4 outputs are framed by the WOWZ session: start marker, header object, raw
			// payload, then stop marker, with no chunking. The byte counts the session returns are
			// added to writeLength.
			if (protocol == 4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				
				WOWZHeader headerObj = new WOWZHeader();
				headerObj.cid = cid;
				headerObj.timecode = absTimecode;
				headerObj.isTimecodeAbs = isTimecodeAbs;
				headerObj.size = length;
				headerObj.type = type;
				headerObj.src = src;
				headerObj.updateFlags();
				
				aobj.setSize(length);
				aobj.setType(type);
				aobj.setTimecode(absTimecode);
				aobj.setLastSentAbsTimecode(isFirst);
				aobj.setSrc(src);

				writeLength += session.sendStart(out);
				writeLength += session.writeHeader(out, headerObj);

				if (length > 0)
				{
					out.write(buf, 0, length);
					writeLength += length;
				}

				writeLength += session.sendStop(out);
			}
			else
			{

				// Otherwise a chunk header is built in tmpBuffer. Byte 0 holds the channel id,
				// bytes 1 to 3 a big-endian 24-bit timecode, bytes 4 to 6 the big-endian payload
				// length and byte 7 the type. Bytes 8 to 11 optionally hold the source id in
				// little-endian order.
				int headerLength = 0;
				tmpBuffer[0] = (byte) (cid & 0xFF);
				// Timecodes of 0xFFFFFF or more do not fit in three bytes. The field is filled
				// with 0xFF and the full 32-bit value follows the header as an extended timestamp.
				// Example: 0x01000000 writes FF FF FF in the header, then 01 00 00 00.
				if (absTimecode >= 0x0FFFFFFL)
				{
					tmpBuffer[1] = (byte) 0xFF;
					tmpBuffer[2] = (byte) 0xFF;
					tmpBuffer[3] = (byte) 0xFF;
					hasExtendedTimestamp = true;
				}
				else
				{
					tmpBuffer[1] = (byte) ((absTimecode >> 16) & 0xFF);
					tmpBuffer[2] = (byte) ((absTimecode >> 8) & 0xFF);
					tmpBuffer[3] = (byte) (absTimecode & 0xFF);

				}
				tmpBuffer[4] = (byte) ((length >> 16) & 0xFF);
				tmpBuffer[5] = (byte) ((length >> 8) & 0xFF);
				tmpBuffer[6] = (byte) (length & 0xFF);
				tmpBuffer[7] = (byte) type;
				headerLength += 8;

				aobj.setSize(length);
				aobj.setType(type);
				aobj.setTimecode(absTimecode);

				// The 4-byte source id is added only for an absolute timecode or when the source
				// changed since the channel's last packet. aobj remembers the new source, so
				// repeat packets from it get the shorter 8-byte header.
				if (isTimecodeAbs || aobj.getSrc() != src)
				{
					tmpBuffer[8] = (byte) (src & 0xFF);
					tmpBuffer[9] = (byte) ((src >> 8) & 0xFF);
					tmpBuffer[10] = (byte) ((src >> 16) & 0xFF);
					tmpBuffer[11] = (byte) ((src >> 24) & 0xFF);
					headerLength += 4;
					aobj.setSrc(src);
				}

				// Channel ids of 64 and up do not fit in the 6 low bits of the first byte, so a
				// two-byte form is used: a first byte with zero id bits, then cid minus 64.
				// Example: cid 70 gives a second byte of 6. tmpBuffer[0] is skipped, so the count
				// is headerLength plus 1.
				if (cid >= 0x40)
				{
					byte[] tmpBuffer2 = new byte[2];
					if (headerLength < 12)
						tmpBuffer2[0] = (byte) (0x40);
					tmpBuffer2[1] = (byte) ((cid - 0x40) & 0xFF);
					out.write(tmpBuffer2, 0, 2); // first byte of the header
					out.write(tmpBuffer, 1, headerLength - 1); // rest of the header
					writeLength += headerLength + 1;
				}
				else
				{
					// With 8 header bytes, the 0x40 bits mark the form without a source id; a
					// 12-byte header keeps those bits clear. Example: cid 3 with an 8-byte header
					// starts with 0x43.
					if (headerLength < 12)
						tmpBuffer[0] |= 0x40;
					out.write(tmpBuffer, 0, headerLength);
					writeLength += headerLength;
				}

				if (hasExtendedTimestamp)
				{
					tmpBuffer[0] = (byte) ((absTimecode >> 24) & 0xFF);
					tmpBuffer[1] = (byte) ((absTimecode >> 16) & 0xFF);
					tmpBuffer[2] = (byte) ((absTimecode >> 8) & 0xFF);
					tmpBuffer[3] = (byte) (absTimecode & 0xFF);
					out.write(tmpBuffer, 0, 4);
					writeLength += 4;
				}

				// The payload is cut into pieces of at most chunkSize bytes. Each piece after the
				// first is preceded by a one- or two-byte continuation header with the 0xC0 bits
				// set, plus the extended timestamp again when it is used. Example: 300 bytes with
				// chunkSize 128 go out as 128, 128 and 44 with two continuation headers. chunkSize
				// must be positive, because a piece of zero bytes never advances sentLength.
				if (length > 0)
				{
					int lengthOut;
					int sentLength = 0;
					int totalLength = length;
					do
					{
						if (sentLength > 0)
						{
							if (cid >= 0x40)
							{
								tmpBuffer[0] = (byte) 0xC0;
								tmpBuffer[1] = (byte) ((cid - 0x40) & 0xFF);
								out.write(tmpBuffer, 0, 2); // first byte of the header
								writeLength += 2;
							}
							else
							{
								tmpBuffer[0] = (byte) ((cid & 0xFF) | 0xC0);
								out.write(tmpBuffer, 0, 1);
								writeLength += 1;
							}

							if (hasExtendedTimestamp)
							{
								tmpBuffer[0] = (byte) ((absTimecode >> 24) & 0xFF);
								tmpBuffer[1] = (byte) ((absTimecode >> 16) & 0xFF);
								tmpBuffer[2] = (byte) ((absTimecode >> 8) & 0xFF);
								tmpBuffer[3] = (byte) (absTimecode & 0xFF);
								out.write(tmpBuffer, 0, 4);
								writeLength += 4;
							}
						}

						lengthOut = chunkSize;
						if (lengthOut > (totalLength - sentLength))
							lengthOut = totalLength - sentLength;
						out.write(buf, sentLength, lengthOut);
						writeLength += lengthOut;
						sentLength += lengthOut;

					}
					while (sentLength != totalLength);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including an IOException from out, is logged and the bytes counted so
			// far are returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("", 50 - 35), e);
		}

		return writeLength;
	}

	/**
	 * Convenience overload that writes through the output's reference-writing interface when the
	 * output offers one.
	 */
	static public int packetOutput(OutputStream out, IMediaStream mediaStream, AMFPacket packet, long absTimecode, AMFObj aobj, byte[] tmpBuffer, int chunkSize)
	{
		return packetOutput(out, mediaStream, packet, absTimecode, aobj, tmpBuffer, chunkSize, true);
	}

	/**
	 * Writes an AMFPacket for mediaStream on the channel held by aobj and returns the byte count.
	 * Unlike directOutput, the timecode is sent relative to the channel's last absolute timecode
	 * stored in aobj. When useOutputWriteBuffer is set and out implements
	 * IFasterByteArrayWriteReference, every write goes through that interface instead of
	 * out.write.
	 */
	static public int packetOutput(OutputStream out, IMediaStream mediaStream, AMFPacket packet, long timecode, AMFObj aobj,
			byte[] tmpBuffer, int chunkSize, boolean useOutputWriteBuffer)
	{
		int writeLength = 0;

		try
		{
			byte[] buf = packet.getData();

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = aobj.getId();
			int src = mediaStream.getSrc();
			// A packet with null data is sent as an empty payload of length 0.
			int length = (buf != null ? buf.length : 0);
			int type = packet.getType();

			boolean isFirst = aobj.isNew();

			IFasterByteArrayWriteReference outputWriteBuffer = null; 
			if (useOutputWriteBuffer)
			{
				if (out instanceof IFasterByteArrayWriteReference)
				{
					outputWriteBuffer = (IFasterByteArrayWriteReference) out;
				}
			}
			
			// A timecode earlier than the last one sent on the channel is treated like a first
			// packet, so the full value is sent instead of a negative delta. Example: with a last
			// value of 1000, a timecode of 1040 sends 40, while 900 sends 900 as absolute and adds
			// the source id.
			if (isFirst == false)
			{
				isFirst = timecode < aobj.getAbsTimecode();
			}

			long relativeTimecode = isFirst ? timecode : (timecode - aobj.getAbsTimecode());
			// The new absolute timecode is stored before any writing, so the next call computes
			// its delta from this packet even if this write fails.
			aobj.setAbsTimecodeLong(timecode);

			boolean isTimecodeAbs = isFirst;
			boolean hasExtendedTimestamp = false;
			// Only the low 24 bits of the relative timecode go into the header, and a value of
			// exactly 0xFFFFFF is replaced by 0.
			long timecode24 = (relativeTimecode & 0xFFFFFFL);
			if (timecode24 == 0xFFFFFF)
			{
				timecode24 = 0;
			}

			aobj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				
				WOWZHeader headerObj = new WOWZHeader();
				headerObj.cid = cid;
				headerObj.timecode = relativeTimecode;
				headerObj.isTimecodeAbs = isTimecodeAbs;
				headerObj.size = length;
				headerObj.type = type;
				headerObj.src = src;
				headerObj.updateFlags();
				
				aobj.setSize(length);
				aobj.setType(type);
				// aobj records 0 as the timecode for an absolute packet and the delta otherwise.
				aobj.setTimecode(isFirst ? 0 : relativeTimecode);
				aobj.setLastSentAbsTimecode(isFirst);
				aobj.setSrc(src);

				writeLength += session.sendStart(out);
				writeLength += session.writeHeader(out, headerObj);

				if (length > 0)
				{
					if (outputWriteBuffer != null)
						outputWriteBuffer.write(buf, 0, length, true);
					else
						out.write(buf, 0, length);
					writeLength += length;
				}

				writeLength += session.sendStop(out);
			}
			else
			{

				int headerLength = 0;
				tmpBuffer[0] = (byte) (cid & 0xFF);

				if (timecode24 >= 0x0FFFFFFL)
				{
					tmpBuffer[1] = (byte) 0xFF;
					tmpBuffer[2] = (byte) 0xFF;
					tmpBuffer[3] = (byte) 0xFF;
					hasExtendedTimestamp = true;
				}
				else
				{
					tmpBuffer[1] = (byte) ((timecode24 >> 16) & 0xFF);
					tmpBuffer[2] = (byte) ((timecode24 >> 8) & 0xFF);
					tmpBuffer[3] = (byte) (timecode24 & 0xFF);
				}

				tmpBuffer[4] = (byte) ((length >> 16) & 0xFF);
				tmpBuffer[5] = (byte) ((length >> 8) & 0xFF);
				tmpBuffer[6] = (byte) (length & 0xFF);
				tmpBuffer[7] = (byte) type;
				headerLength += 8;

				aobj.setSize(length);
				aobj.setType(type);
				aobj.setTimecode(isFirst ? 0 : relativeTimecode);

				if (isTimecodeAbs || aobj.getSrc() != src)
				{
					tmpBuffer[8] = (byte) (src & 0xFF);
					tmpBuffer[9] = (byte) ((src >> 8) & 0xFF);
					tmpBuffer[10] = (byte) ((src >> 16) & 0xFF);
					tmpBuffer[11] = (byte) ((src >> 24) & 0xFF);
					headerLength += 4;
					aobj.setSrc(src);
				}

				aobj.setLastSentAbsTimecode(isFirst);

				// write message header
				if (cid >= 0x40)
				{
					// write at least 2 bytes of header because this is greater than 63 CHANNEL
					int extendedHeaderSize = (cid - 0x40) > 0xFF ? 3 : 2;
					// The three-byte form is used when cid minus 64 exceeds 255, and it appends
					// the high byte of that value after the low byte. Example: cid 400 gives 336,
					// so the bytes after the first are 0x50 and 0x01.
					byte[] tmpBuffer2 = new byte[extendedHeaderSize];
					if (headerLength < 12)
						tmpBuffer2[0] = (byte) (0x40 + (extendedHeaderSize - 2)); // 0x40 flags the shorter header form
					tmpBuffer2[1] = (byte) ((cid - 0x40) & 0xFF);
					if (extendedHeaderSize == 3)
						tmpBuffer2[2] = (byte) (((cid - 0x40) >> 8) & 0xFF);
					// On the reference path the header bytes are copied into fresh arrays instead
					// of passing tmpBuffer, which later header and continuation writes overwrite.
					if (outputWriteBuffer != null)
					{
						outputWriteBuffer.write(tmpBuffer2, 0, extendedHeaderSize, true); // first byte of the header
						byte[] tmpBuffer3 = new byte[headerLength - 1];
						System.arraycopy(tmpBuffer, 1, tmpBuffer3, 0, headerLength - 1);
						outputWriteBuffer.write(tmpBuffer3, 0, tmpBuffer3.length, true); // rest of the header
					}
					else
					{
						out.write(tmpBuffer2, 0, extendedHeaderSize); // first byte of the header
						out.write(tmpBuffer, 1, headerLength - 1); // rest of the header
					}
					
					// -1 because tmpBuffer[0] was being replaced for the channel
					writeLength += headerLength + extendedHeaderSize - 1;
				}
				else
				{
					if (headerLength < 12)
						tmpBuffer[0] |= 0x40;
					if (outputWriteBuffer != null)
					{
						byte[] tmpBuffer2 = new byte[headerLength];
						System.arraycopy(tmpBuffer, 0, tmpBuffer2, 0, headerLength);
						outputWriteBuffer.write(tmpBuffer2, 0, tmpBuffer2.length, true);
					}
					else
					{
						out.write(tmpBuffer, 0, headerLength);
					}
					writeLength += headerLength;
				}

				if (hasExtendedTimestamp)
				{
					tmpBuffer[0] = (byte) ((relativeTimecode >> 24) & 0xFF);
					tmpBuffer[1] = (byte) ((relativeTimecode >> 16) & 0xFF);
					tmpBuffer[2] = (byte) ((relativeTimecode >> 8) & 0xFF);
					tmpBuffer[3] = (byte) (relativeTimecode & 0xFF);
					if (outputWriteBuffer != null)
					{
						byte[] tmpBuffer2 = new byte[4];
						System.arraycopy(tmpBuffer, 0, tmpBuffer2, 0, 4);
						outputWriteBuffer.write(tmpBuffer2, 0, tmpBuffer2.length, true);
					}
					else
						out.write(tmpBuffer, 0, 4);
					writeLength = 4;
				}

				if (length > 0)
				{
					// A payload that fits in one chunk is written in a single call with no
					// continuation headers.
					if (length <= chunkSize)
					{
						if (outputWriteBuffer != null)
							outputWriteBuffer.write(buf, 0, length, true);
						else
							out.write(buf, 0, length);
						writeLength += length;
					}
					else
					{
						int lengthOut;
						int sentLength = 0;
						// buf.length equals length here because length was taken from buf.
						int totalLength = buf.length;
						do
						{
							if (sentLength > 0)
							{
								if (cid >= 0x40)
								{
									// write at least 2 bytes of header because this is greater than 63 CHANNEL
									int extendedHeaderSize = (cid - 0x40) > 0xFF ? 3 : 2;
									// Continuation headers carry only the channel, with 0xC0 plus
									// the same 0 or 1 size marker that the first header used for
									// large channel ids.
									tmpBuffer[0] = (byte) (0xC0 + (extendedHeaderSize - 2));
									tmpBuffer[1] = (byte) ((cid - 0x40) & 0xFF);
									if (extendedHeaderSize == 3)
										tmpBuffer[2] = (byte) (((cid - 0x40) >> 8) & 0xFF);
									if (outputWriteBuffer != null)
									{
										byte[] tmpBuffer2 = new byte[extendedHeaderSize]; 
										System.arraycopy(tmpBuffer, 0, tmpBuffer2, 0, extendedHeaderSize);
										outputWriteBuffer.write(tmpBuffer2, 0, tmpBuffer2.length, true);
									}
									else
										out.write(tmpBuffer, 0, extendedHeaderSize);
									writeLength += extendedHeaderSize;
								}
								else
								{
									tmpBuffer[0] = (byte) ((cid & 0xFF) | 0xC0);
									if (outputWriteBuffer != null)
									{
										byte[] tmpBuffer2 = new byte[1];
										System.arraycopy(tmpBuffer, 0, tmpBuffer2, 0, 1);
										outputWriteBuffer.write(tmpBuffer2, 0, tmpBuffer2.length, true);
									}
									else
										out.write(tmpBuffer, 0, 1);
									writeLength += 1;
								}

								if (hasExtendedTimestamp)
								{
									tmpBuffer[0] = (byte) ((relativeTimecode >> 24) & 0xFF);
									tmpBuffer[1] = (byte) ((relativeTimecode >> 16) & 0xFF);
									tmpBuffer[2] = (byte) ((relativeTimecode >> 8) & 0xFF);
									tmpBuffer[3] = (byte) (relativeTimecode & 0xFF);
									if (outputWriteBuffer != null)
									{
										byte[] tmpBuffer2 = new byte[4];
										System.arraycopy(tmpBuffer, 0, tmpBuffer2, 0, 4);
										outputWriteBuffer.write(tmpBuffer2, 0, tmpBuffer2.length, true);
									}
									else
										out.write(tmpBuffer, 0, 4);
									writeLength = 4;
								}
							}

							// Each piece is the smaller of chunkSize and the bytes still unsent,
							// and the loop ends when sentLength reaches the full buffer.
							lengthOut = chunkSize;
							if (lengthOut > (totalLength - sentLength))
								lengthOut = totalLength - sentLength;
							if (outputWriteBuffer != null)
								outputWriteBuffer.write(buf, sentLength, lengthOut, true);
							else
								out.write(buf, sentLength, lengthOut);
							writeLength += lengthOut;
							sentLength += lengthOut;

						}
						while (sentLength != totalLength);
					}
				}
			}

		}
		catch (Exception e)
		{
			// Errors are logged and the partial byte count is returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.concat(106 - 42, ""), e);
		}

		return writeLength;
	}
	
	/**
	 * Reads an XML file of stream definitions into streamList. It returns true once a document has
	 * been parsed, even when the node query finds nothing. Each matching node must contain three
	 * child elements, and a node missing any of them is skipped. A missing file returns false
	 * without logging; other errors are logged and also return false.
	 */
	static public boolean loadConfigFile(StreamList streamList, String configFile)
	{
		boolean result = false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(JSON.insert("", 65 + 30) + configFile);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// With the external DTD not loaded, a document that declares one still parses without
			// fetching it.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			// A name starting with a looked-up prefix is shortened by the length of a looked-up
			// string, and the rest is opened as a classpath resource relative to VHost. Any other
			// name goes to the parser as a URI string.
			if (configFile.startsWith(JSON.insert("", 33 - 56)))
			{
				String resourcePath = configFile.substring(JSON.insert("", 56 - 9).length());
				InputStream is = VHost.class.getResourceAsStream(resourcePath);
				doc = builder.parse(is);
			}
			else
			{
				doc = builder.parse(configFile);
			}

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			String navigateXpath = JSON.insert("", -32 - -26);
			String xpathPropertyList = Base64.concat(-29 - -34, "");

			if (doc != null)
			{
				Element propertyMapEl = doc.getDocumentElement();
				XMLUtils.getVersion(propertyMapEl);

				XPathExpression navigateExpr = xpath.compile(navigateXpath);
				XPathExpression plistExpr = xpath.compile(xpathPropertyList);

				// The first expression selects the stream nodes under the root element. The second
				// is evaluated later against each stream node to find that node's properties.
				NodeList streamList2 = (NodeList) navigateExpr.evaluate(propertyMapEl, XPathConstants.NODESET);

				if (streamList2 != null)
				{

					for (int i = 0; i < streamList2.getLength(); i++)
					{
						Node streamNode = streamList2.item(i);
						Element streamNodeEl = (Element) streamNode;

						Node streamKeyNode = XMLUtils.getNodeByTagName(streamNodeEl, JSON.insert("", 105 + 117));
						Node streamParamNode = XMLUtils.getNodeByTagName(streamNodeEl, JSON.insert("", 829 / 214));
						Node streamOptionNode = XMLUtils.getNodeByTagName(streamNodeEl, JSON.insert("", -31 - 22));
						if (streamKeyNode == null || streamParamNode == null || streamOptionNode == null)
							continue;

						String streamKey = XMLUtils.getNodeValue(streamKeyNode);
						String streamParam = XMLUtils.getNodeValue(streamParamNode);
						String streamOption = XMLUtils.getNodeValue(streamOptionNode);
						// An option equal to a looked-up value, ignoring case, is stored as null.
						if (streamOption.compareToIgnoreCase(Base64.concat(17 * 63, "")) == 0)
							streamOption = null;
						
						StreamItem streamItem = new StreamItem(streamKey, streamParam, streamOption);
						// The item is registered under its key before its optional description and
						// properties are filled in, so the later steps modify the registered
						// object.
						streamList.getStreamDefs().put(streamKey,streamItem);

						Element streamDescriptionNode = (Element) XMLUtils.getNodeByTagName(streamNodeEl, Base64.concat(3 * 17, ""));
						if (streamDescriptionNode != null)
							streamItem.setDescription(XMLUtils.getNodeValue(streamDescriptionNode));
						
						WMSProperties props = streamItem.getProperties();
						// Properties are loaded in place into the item's own WMSProperties object.
						NodeList propList = (NodeList) plistExpr.evaluate(streamNode, XPathConstants.NODESET);
						if (propList != null)
							XMLUtils.loadConfigProperies(propList, props);
							
						WMSLogger moduleLogger = WMSLoggerFactory.getLogger(StreamUtils.class);
						moduleLogger.debug(streamItem.toString());
					}
				}
				else
				{
					WMSLogger moduleLogger = WMSLoggerFactory.getLogger(StreamUtils.class);
					moduleLogger.error(JSON.insert("", 19 + 36) + configFile + Base64.concat(89 + 74, "") + navigateXpath + Base64.concat(544 / 82, ""));
				}
				// result is set only after a document was obtained, so a parse that throws leaves
				// it false.
				result = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
		}
		catch (Exception e)
		{
			WMSLogger moduleLogger = WMSLoggerFactory.getLogger(StreamUtils.class);
			moduleLogger.error(Base64.concat(1288 / 217, "") + configFile + Base64.concat(17 * 13, ""), e);
		}

		return result;
	}
}
