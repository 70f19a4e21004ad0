package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/*
 * One outgoing RTMP message: an AMF command or data message, a pre-serialized body, or raw bytes.
 * Written as RTMP chunks on the chunk stream of its AMFObj.
 */
public class ResponseFunction
{
	// stops ResponseFunctions.output after this one; the rest goes out next time
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	/**
	 * Chunk stream id used to find or create the AMFObj when none is given.
	 */
	private int retAMFNumber = 3;
	/**
	 * Defaults to an AMF0 command. write sends it as type 17 when the encoding is AMF3.
	 */
	private int type = 20;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] rawBody = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	// command: name, transaction id, command object (null)
	public void createDefaultMessage(String name, double transactionId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String name, int transactionId)
	{
		createDefaultMessage(name, (double)transactionId);
	}

	// data message starting with its handler name
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	// an already serialized body
	public void createBroadcastMessage(ByteBuffer message)
	{
		ByteBuffer buf = message.duplicate();
		buf.rewind();
		rawBody = new byte[buf.remaining()];
		buf.get(rawBody);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// A null is stored as an empty item so later items keep their positions.
		body.add(data == null ? new AMFDataItem() : data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with empty items up to index. For example, setBody(2, x) on an empty body gives two
		// empty items, then x.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	// raw bytes written as they are
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		// These bytes go out ahead of the message on every write, even when there is no body.
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode(int timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * forceAMF0 wins, then the client's encoding, then the net connection's; 0 when there is
	 * neither.
	 */
	private int getObjectEncoding()
	{
		if (forceAMF0)
			return 0;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	private AMFObj getAMFObj()
	{
		if (amfObj != null)
			return amfObj;
		List objs = null;
		if (client instanceof Client)
			objs = ((Client)client).getRespAMFObjs();
		else if (netConnection != null)
			objs = netConnection.getRespAMFObjs();
		// Reuses the connection's chunk stream state for retAMFNumber when it has one; otherwise
		// creates a new AMFObj that is not shared. The choice is cached for later writes.
		if (objs != null && retAMFNumber < objs.size() && objs.get(retAMFNumber) != null)
			amfObj = (AMFObj)objs.get(retAMFNumber);
		else
			amfObj = new AMFObj(retAMFNumber);
		return amfObj;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	// writes the message with a full header on its chunk stream, then continuation chunks; returns the bytes written
	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		try
		{
			int written = 0;
			if (rawBytes != null)
			{
				byte[] b = rawBytes.toByteArray();
				out.write(b);
				written += b.length;
			}
			// With only raw bytes, no RTMP message is written.
			if (body == null && rawBody == null)
				return written;

			int msgType = type;
			byte[] data = rawBody;
			if (data == null)
			{
				int encoding = getObjectEncoding();
				AMFDataContextSerialize context = AMFData.createContextSerialize(encoding);
				byte[] preamble = null;
				// An AMF3 command goes out as type 17, with a single zero byte ahead of the
				// serialized body.
				if (encoding > 0 && msgType == 20)
				{
					msgType = 17;
					preamble = new byte[]{0};
				}
				data = body.serialize(context, preamble);
			}

			AMFObj obj = getAMFObj();
			// A chunk size of 0 or less falls back to 128, the RTMP default.
			written += writeChunks(out, obj.getId(), msgType, src, timecode, data, chunkSize <= 0 ? 128 : chunkSize);
			// Records the header just sent in the chunk stream state.
			obj.setSize(data.length);
			obj.setType(msgType);
			obj.setSrc(src);
			obj.setTimecode(timecode);
			obj.setAbsTimecodeLong(timecode);
			obj.setLastSentAbsTimecode(true);
			obj.setNew(false);
			return written;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ids below 64 fit in one byte. Ids 64 to 319 take a second byte holding cid - 64. Larger ids
	 * take two bytes of cid - 64, low byte first. For example, cid 300 gives fmt << 6, then 236.
	 */
	private static int writeBasicHeader(OutputStream out, int fmt, int cid) throws IOException
	{
		if (cid < 64)
		{
			out.write((fmt << 6) | cid);
			return 1;
		}
		if (cid < 320)
		{
			out.write(fmt << 6);
			out.write(cid - 64);
			return 2;
		}
		out.write((fmt << 6) | 1);
		out.write((cid - 64) & 0xFF);
		out.write(((cid - 64) >> 8) & 0xFF);
		return 3;
	}

	// RTMP chunking: type 0 header, then type 3 headers every chunkSize bytes
	public static int writeChunks(OutputStream out, int cid, int type, int src, long timecode, byte[] data, int chunkSize) throws IOException
	{
		// A timecode of 0xFFFFFF or above puts 0xFFFFFF in the 3-byte field and the full value in
		// 4 extra bytes. Here those 4 bytes are repeated ahead of every chunk's data.
		boolean extended = timecode >= 0xFFFFFF;
		int written = writeBasicHeader(out, 0, cid);
		long tc = extended ? 0xFFFFFF : timecode;
		out.write((int)(tc >> 16) & 0xFF);
		out.write((int)(tc >> 8) & 0xFF);
		out.write((int)tc & 0xFF);
		out.write((data.length >> 16) & 0xFF);
		out.write((data.length >> 8) & 0xFF);
		out.write(data.length & 0xFF);
		out.write(type);
		// message stream id, little endian
		out.write(src & 0xFF);
		out.write((src >> 8) & 0xFF);
		out.write((src >> 16) & 0xFF);
		out.write((src >> 24) & 0xFF);
		written += 11;
		int pos = 0;
		while (true)
		{
			if (extended)
			{
				out.write(new byte[]{(byte)(timecode >> 24), (byte)(timecode >> 16), (byte)(timecode >> 8), (byte)timecode});
				written += 4;
			}
			// A 300-byte body with chunk size 128 goes out as 128, 128 and 44 bytes. When cid is
			// below 64, a one-byte type 3 header comes before the second and third chunks.
			int len = Math.min(chunkSize, data.length - pos);
			out.write(data, pos, len);
			written += len;
			pos += len;
			// An empty body still writes one header and a zero-length chunk.
			if (pos >= data.length)
				break;
			written += writeBasicHeader(out, 3, cid);
		}
		return written;
	}
}
