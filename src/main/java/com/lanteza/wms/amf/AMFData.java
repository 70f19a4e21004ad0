package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/*
 * Base of all AMF values. Type numbers are the AMF0 type markers.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXEDARRAY = 8;
	public static final int DATA_TYPE_OBJECTEND = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 34;

	public static final int OBJECT_ENCODING_AMF0 = 0;
	public static final int OBJECT_ENCODING_AMF3 = 3;

	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public void deserialize(ByteBuffer in)
	{
		deserialize(in, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer in, AMFDataContextDeserialize context);

	public void serialize(DataOutputStream out)
	{
		// The default target encoding is AMF0.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objectEncodingTarget)
	{
		serialize(out, createContextSerialize(objectEncodingTarget));
	}

	public byte[] serialize()
	{
		return serialize(0);
	}

	public byte[] serialize(int objectEncodingTarget)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		serialize(new DataOutputStream(buffer), createContextSerialize(objectEncodingTarget));
		return buffer.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncodingTarget)
	{
		return new AMFDataContextSerialize(objectEncodingTarget);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// values that need the AMF0 to AMF3 switch marker when the target encoding is AMF3
	protected static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXEDARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_AMF3_BYTEARRAY:
				return true;
		}
		return false;
	}

	// after a zero length key: true (and consumes it) if the object end marker follows
	protected boolean isObjEnd(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Peeks with an absolute get, so nothing is consumed unless the marker matches. An
		// exhausted buffer gives false.
		if (in.hasRemaining() && in.get(in.position()) == DATA_TYPE_OBJECTEND)
		{
			in.get();
			return true;
		}
		return false;
	}

	public static String readUTF(ByteBuffer in, int len)
	{
		// Throws BufferUnderflowException when fewer than len bytes remain.
		byte[] b = new byte[len];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	public static void writeUTF(DataOutputStream out, String str, boolean isLong) throws IOException
	{
		// The length prefix counts UTF-8 bytes, not chars; for example, "é" counts as 2.
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		if (isLong)
			out.writeInt(b.length);
		else
			out.writeShort(b.length);
		out.write(b);
	}

	public static AMFData deserializeInnerObject(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Once the context is in AMF3 mode, values carry AMF3 markers.
		if (!context.isAMF0())
			return deserializeInnerObjectAMF3(in, context);

		int marker = in.get() & 0xFF;
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(in.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(in.get() != 0);
			case DATA_TYPE_STRING:
				// The length is an unsigned 16-bit value, 0 to 65535.
				return new AMFDataItem(readUTF(in, in.getShort() & 0xFFFF));
			case DATA_TYPE_LONG_STRING:
			{
				AMFDataItem item = new AMFDataItem(readUTF(in, in.getInt()));
				item.type = DATA_TYPE_LONG_STRING;
				return item;
			}
			case DATA_TYPE_XML:
			{
				AMFDataItem item = new AMFDataItem(readUTF(in, in.getInt()));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(in, context);
			case DATA_TYPE_TYPED_OBJECT:
			{
				// The class name comes before the object's properties.
				String className = readUTF(in, in.getShort() & 0xFFFF);
				AMFDataObj obj = new AMFDataObj(in, context);
				obj.setClassName(className);
				return obj;
			}
			case DATA_TYPE_MIXEDARRAY:
				return new AMFDataMixedArray(in, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(in, context);
			case DATA_TYPE_DATE:
			{
				// Milliseconds are truncated to a long. The 2-byte time zone must still be
				// consumed.
				double ms = in.getDouble();
				in.getShort(); // time zone, not used
				return new AMFDataItem(new Date((long)ms));
			}
			// Null and unsupported both become a plain null item.
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNSUPPORTED:
				return new AMFDataItem();
			case DATA_TYPE_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			// A 16-bit index into the objects the context has registered so far.
			case DATA_TYPE_REFERENCE:
				return context.getObject(in.getShort() & 0xFFFF);
			case DATA_TYPE_AMF3:
				// Switches the context to AMF3 and does not switch it back, so later values read
				// with it are parsed as AMF3.
				context.setObjectEncoding(3);
				return deserializeInnerObjectAMF3(in, context);
		}
		throw new IllegalArgumentException("AMF0 type marker not supported: " + marker);
	}

	// AMF3 markers
	protected static AMFData deserializeInnerObjectAMF3(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int marker = in.get() & 0xFF;
		switch (marker)
		{
			case 0x00:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 0x01:
				return new AMFDataItem();
			case 0x02:
				return new AMFDataItem(false);
			case 0x03:
				return new AMFDataItem(true);
			case 0x04:
			{
				// Sign-extends the 29-bit value. For example, 0x1FFFFFFF becomes -1.
				int v = AMF3Utils.deserializeInt(in);
				if ((v & 0x10000000) != 0)
					v |= 0xF0000000;
				return new AMFDataItem(v);
			}
			case 0x05:
				return new AMFDataItem(in.getDouble());
			case 0x06:
				return new AMFDataItem(AMF3Utils.deserializeString(in, context));
			case 0x07:
			case 0x0B:
			{
				int ref = AMF3Utils.deserializeInt(in);
				// Header low bit 0 means a reference (index ref >> 1); 1 means inline data of
				// length ref >> 1.
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				AMFDataItem item = new AMFDataItem(readUTF(in, ref >> 1));
				item.type = DATA_TYPE_XML;
				context.addObject(item);
				return item;
			}
			case 0x08:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				AMFDataItem item = new AMFDataItem(new Date((long)in.getDouble()));
				context.addObject(item);
				return item;
			}
			case 0x09:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				// no associative part: a strict array
				if (in.hasRemaining() && in.get(in.position()) == 0x01)
				{
					in.get();
					AMFDataArray array = new AMFDataArray();
					// Registered before its elements are read, so an element can refer back to
					// this array.
					context.addObject(array);
					int count = ref >> 1;
					for (int i = 0; i < count; i++)
						array.add(deserializeInnerObjectAMF3(in, context));
					return array;
				}
				// The header is handed over for the mixed array to read its dense count.
				context.setIntData(ref);
				return new AMFDataMixedArray(in, context);
			}
			case 0x0A:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				// The header holds the trait bits the object parser reads.
				context.setIntData(ref);
				return new AMFDataObj(in, context);
			}
			case 0x0C:
			{
				int ref = AMF3Utils.deserializeInt(in);
				if ((ref & 1) == 0)
					return context.getObject(ref >> 1);
				// Inline length is ref >> 1 bytes. For example, header 11 means 5 bytes.
				byte[] b = new byte[ref >> 1];
				in.get(b);
				AMFDataByteArray array = new AMFDataByteArray(b);
				context.addObject(array);
				return array;
			}
		}
		throw new IllegalArgumentException("AMF3 type marker not supported: " + marker);
	}
}
