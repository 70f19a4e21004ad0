package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

/*
 * A simple AMF value: number, boolean, string, date, XML, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		set(value);
	}

	public AMFDataItem(double value)
	{
		set(value);
	}

	/**
	 * int and long values are stored as double; longs beyond 2^53 lose precision.
	 */
	public AMFDataItem(int value)
	{
		set((double)value);
	}

	public AMFDataItem(long value)
	{
		set((double)value);
	}

	public AMFDataItem(boolean value)
	{
		set(value);
	}

	public AMFDataItem(Date value)
	{
		set(value);
	}

	// one serialized AMF0 value
	public AMFDataItem(byte[] data)
	{
		this(ByteBuffer.wrap(data));
	}

	public AMFDataItem(byte[] data, int offset, int len)
	{
		this(ByteBuffer.wrap(data, offset, len));
	}

	public AMFDataItem(ByteBuffer in)
	{
		type = DATA_TYPE_NULL;
		deserialize(in);
	}

	public void set(String value)
	{
		if (value == null)
		{
			setNull();
			return;
		}
		this.value = value;
		// Only the character count decides the type here; serializeAMF0 decides again from the
		// UTF-8 byte length.
		type = value.length() > 0xFFFF ? DATA_TYPE_LONG_STRING : DATA_TYPE_STRING;
	}

	public void set(double value)
	{
		this.value = Double.valueOf(value);
		type = DATA_TYPE_NUMBER;
	}

	public void set(int value)
	{
		set((double)value);
	}

	public void set(long value)
	{
		set((double)value);
	}

	public void set(boolean value)
	{
		this.value = Boolean.valueOf(value);
		type = DATA_TYPE_BOOLEAN;
	}

	public void set(Date value)
	{
		if (value == null)
		{
			setNull();
			return;
		}
		this.value = value;
		type = DATA_TYPE_DATE;
	}

	public void setNull()
	{
		value = null;
		type = DATA_TYPE_NULL;
	}

	public boolean isNull()
	{
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * If the decoded value is not an AMFDataItem, this item keeps its previous value and type.
	 */
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		AMFData data = deserializeInnerObject(in, context);
		if (data instanceof AMFDataItem)
		{
			this.value = ((AMFDataItem)data).value;
			this.type = data.type;
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, context);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void serializeAMF0(DataOutputStream out) throws IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(DATA_TYPE_NUMBER);
				out.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(DATA_TYPE_BOOLEAN);
				out.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
			{
				String str = (String)value;
				// A Java char takes at most 3 UTF-8 bytes, so 0x3FFF chars need at most 49149
				// bytes and fit the 16-bit length without encoding.
				boolean isLong = str.length() > 0x3FFF && str.getBytes("UTF-8").length > 0xFFFF;
				out.write(isLong ? DATA_TYPE_LONG_STRING : DATA_TYPE_STRING);
				writeUTF(out, str, isLong);
				break;
			}
			case DATA_TYPE_XML:
				out.write(DATA_TYPE_XML);
				writeUTF(out, (String)value, true);
				break;
			case DATA_TYPE_DATE:
				out.write(DATA_TYPE_DATE);
				out.writeDouble(((Date)value).getTime());
				// The AMF0 date is followed by a 16-bit time zone field, written as 0.
				out.writeShort(0);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(DATA_TYPE_UNDEFINED);
				break;
			default:
				out.write(DATA_TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = doubleValue();
				// An AMF3 integer holds 29 signed bits (-0x10000000 to 0x0FFFFFFF). Fractions,
				// values out of range and negative zero go out as doubles. Negative zero is caught
				// because 1/-0.0 is -Infinity, and an int would drop its sign.
				if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0))
				{
					out.write(0x04);
					AMF3Utils.serializeInt(out, (int)d);
				}
				else
				{
					out.write(0x05);
					out.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? 0x03 : 0x02);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				out.write(0x06);
				context.writeString(out, (String)value);
				break;
			case DATA_TYPE_XML:
			case DATA_TYPE_DATE:
			{
				out.write(type == DATA_TYPE_XML ? 0x07 : 0x08);
				// Dates and XML are tracked per item instance, so writing the same item twice
				// emits a reference the second time.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else if (type == DATA_TYPE_XML)
					AMF3Utils.serializeString(out, (String)value);
				else
				{
					// Header 1 marks an inline value with no reference, followed by the
					// milliseconds.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(0x00);
				break;
			default:
				out.write(0x01);
				break;
		}
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				// Strings that do not parse fall through to 0.
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		// Follows Java casting: NaN gives 0, and values past the long range clamp to its limits.
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		// The double goes through int and then wraps to 16 bits, so 70000.0 becomes 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Only "true" in any case counts; "1" or "yes" give false.
		if (value instanceof String)
			return ((String)value).equalsIgnoreCase("true");
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		return false;
	}

	public Date dateValue()
	{
		return value instanceof Date ? (Date)value : null;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof AMFDataItem))
			return false;
		AMFDataItem other = (AMFDataItem)obj;
		// Only the value is compared, not the type, so null and undefined items are equal.
		return value == null ? other.value == null : value.equals(other.value);
	}

	public int hashCode()
	{
		return value == null ? 0 : value.hashCode();
	}

	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (value instanceof Double)
		{
			double d = ((Double)value).doubleValue();
			// Whole numbers below 1e15 print without a fraction, so 3.0 prints as "3".
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
