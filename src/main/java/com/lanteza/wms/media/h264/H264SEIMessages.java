package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

// the SEI messages (7.3.2.3) of one length prefixed H.264 frame
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	private static int readInt(byte[] buf, int offset, int len)
	{
		int v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (buf[offset + i] & 0xff);
		return v;
	}

	// messages of an FLV video packet (5 byte tag header before the NAL units)
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return null;
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buf, int offset, int len, int nalUnitLen)
	{
		if (buf == null || nalUnitLen < 1 || nalUnitLen > 4)
			return null;
		H264SEIMessages result = new H264SEIMessages();
		int pos = 0;
		int seiUnit = 0;
		while (pos + nalUnitLen < len)
		{
			int nalSize = readInt(buf, offset + pos, nalUnitLen);
			if (nalSize <= 0 || pos + nalUnitLen + nalSize > len)
				break;
			int start = offset + pos + nalUnitLen;
			if ((buf[start] & 0x1f) == H264Utils.NAL_TYPE_SEI)
			{
				byte[] rbsp = H264Utils.nalUnescape(buf, start, nalSize);
				extractSEIMessagesFromSEIUnit(result, seiUnit, rbsp, 0, rbsp.length);
				seiUnit++;
			}
			pos += nalUnitLen + nalSize;
		}
		return result;
	}

	// parses the messages of one unescaped SEI NAL unit (header byte included)
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] buf, int offset, int len)
	{
		int pos = offset + 1;
		int end = offset + len;
		while (pos < end)
		{
			if ((buf[pos] & 0xff) == 0x80 && pos == end - 1) // rbsp trailing bits
				break;
			int type = 0;
			while (pos < end && (buf[pos] & 0xff) == 0xff)
			{
				type += 255;
				pos++;
			}
			if (pos >= end)
				break;
			type += buf[pos++] & 0xff;
			int size = 0;
			while (pos < end && (buf[pos] & 0xff) == 0xff)
			{
				size += 255;
				pos++;
			}
			if (pos >= end)
				break;
			size += buf[pos++] & 0xff;
			if (pos + size > end)
				break;
			H264SEIMessage message = new H264SEIMessage(type, buf, pos, size);
			message.setSEIUnitID(seiUnitID);
			messages.addMessage(message);
			pos += size;
		}
	}

	// the frame with its SEI NAL units replaced by one holding these messages (put before the first slice)
	public PacketFragmentList injectSEIMessages(byte[] buf, int offset, int len, int nalUnitLen)
	{
		byte[] sei = buildSEINALUnit();
		byte[] seiLen = new byte[nalUnitLen];
		for (int i = 0; i < nalUnitLen; i++)
			seiLen[i] = (byte)((sei.length >> (8 * (nalUnitLen - 1 - i))) & 0xff);
		PacketFragmentList result = new PacketFragmentList();
		boolean inserted = messages.isEmpty();
		int pos = 0;
		while (pos + nalUnitLen < len)
		{
			int nalSize = readInt(buf, offset + pos, nalUnitLen);
			if (nalSize <= 0 || pos + nalUnitLen + nalSize > len)
				break;
			int nalType = buf[offset + pos + nalUnitLen] & 0x1f;
			if (nalType != H264Utils.NAL_TYPE_SEI)
			{
				if (!inserted && nalType >= H264Utils.NAL_TYPE_SLICE && nalType <= H264Utils.NAL_TYPE_IDR)
				{
					result.addPacketFragment(new PacketFragment(seiLen, 0, seiLen.length));
					result.addPacketFragment(new PacketFragment(sei, 0, sei.length));
					inserted = true;
				}
				result.addPacketFragment(new PacketFragment(buf, offset + pos, nalUnitLen + nalSize));
			}
			pos += nalUnitLen + nalSize;
		}
		if (!inserted)
		{
			result.addPacketFragment(new PacketFragment(seiLen, 0, seiLen.length));
			result.addPacketFragment(new PacketFragment(sei, 0, sei.length));
		}
		return result;
	}

	// rewrites the packet's data (5 byte FLV video tag header kept)
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= 5)
			return;
		byte[] body = injectSEIMessages(data, 5, size - 5, nalUnitLen).toByteArray(true);
		byte[] newData = new byte[5 + body.length];
		System.arraycopy(data, 0, newData, 0, 5);
		System.arraycopy(body, 0, newData, 5, body.length);
		packet.setDataBuffer(newData);
		modified = false;
	}

	private byte[] buildSEINALUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int type = message.getPayloadType();
			while (type >= 255)
			{
				rbsp.write(0xff);
				type -= 255;
			}
			rbsp.write(type);
			int size = message.getPayloadLen();
			while (size >= 255)
			{
				rbsp.write(0xff);
				size -= 255;
			}
			rbsp.write(size);
			rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		rbsp.write(0x80);
		byte[] raw = rbsp.toByteArray();
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		byte[] nal = new byte[escaped.length + 1];
		nal[0] = H264Utils.NAL_TYPE_SEI;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public void removeMessage(int index)
	{
		messages.remove(index);
		modified = true;
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
}
