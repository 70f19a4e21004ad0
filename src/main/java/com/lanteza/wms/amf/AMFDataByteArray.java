package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * AMF3 byte array; written behind the AMF3 switch marker in an AMF0 stream.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data;

	public AMFDataByteArray()
	{
		this(new byte[0]);
	}

	public AMFDataByteArray(byte[] data)
	{
		type = DATA_TYPE_AMF3_BYTEARRAY;
		// Null becomes an empty array, so data is never null.
		this.data = data == null ? new byte[0] : data;
	}

	public Object getValue()
	{
		return data;
	}

	public byte[] toArray()
	{
		// Returns the held array itself, so changes to it change this value.
		return data;
	}

	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Leaves the context in AMF3 mode. The stream must hold a full AMF3 value with the 0x0C
		// marker, or data is left unchanged.
		context.setObjectEncoding(3);
		AMFData value = deserializeInnerObjectAMF3(in, context);
		if (value instanceof AMFDataByteArray)
			data = ((AMFDataByteArray)value).data;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			boolean wasAMF0 = context.isAMF0();
			// AMF0 has no byte array type, so the AMF3 switch marker is written first.
			if (wasAMF0)
				out.write(DATA_TYPE_AMF3);
			context.setObjectEncoding(3);
			out.write(0x0C);
			// A byte array already written is sent as a reference index.
			int ref = context.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				AMF3Utils.serializeInt(out, (data.length << 1) | 1);
				out.write(data);
			}
			// Switches back to AMF0 so that values written after this one keep AMF0 markers.
			if (wasAMF0)
				context.setObjectEncoding(0);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String toString()
	{
		return "ByteArray[" + data.length + "]";
	}
}
