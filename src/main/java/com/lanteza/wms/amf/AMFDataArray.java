package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * AMF strict (dense) array.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	// serialized array (without the type marker)
	public AMFDataArray(byte[] data)
	{
		this();
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataArray(ByteBuffer in, AMFDataContextDeserialize context)
	{
		this();
		deserialize(in, context);
	}

	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		// Null is stored as a null item, so items never holds a Java null.
		items.add(data == null ? new AMFDataItem() : data);
	}

	public void add(String value)
	{
		add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		add(new AMFDataItem(value));
	}

	public void add(int index, AMFData data)
	{
		items.add(index, data == null ? new AMFDataItem() : data);
	}

	public void set(int index, AMFData data)
	{
		items.set(index, data == null ? new AMFDataItem() : data);
	}

	public AMFData get(int index)
	{
		// An out-of-range index gives null instead of throwing.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index >= 0 && index < items.size() ? items.remove(index) : null;
	}

	public void clear()
	{
		items.clear();
	}

	public String getString(int index)
	{
		AMFData data = get(index);
		return data == null ? null : data.toString();
	}

	public int getInt(int index)
	{
		AMFData data = get(index);
		// A non-item element reads as 0; the other getters below likewise fall back to 0, false or
		// null.
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).longValue() : 0;
	}

	public double getDouble(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).booleanValue() : false;
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		if (context.isAMF0())
		{
			// Registered before its elements, so AMF0 reference markers inside can point back to
			// this array.
			context.addObject(this);
			int count = in.getInt();
			for (int i = 0; i < count; i++)
				items.add(deserializeInnerObject(in, context));
		}
		else
		{
			// Expects a full AMF3 value, marker included, and copies its elements. Any other value
			// leaves this array empty.
			AMFData data = deserializeInnerObjectAMF3(in, context);
			if (data instanceof AMFDataArray)
				items.addAll(((AMFDataArray)data).items);
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(items.size());
				for (AMFData data : items)
					data.serialize(out, context);
			}
			else
			{
				out.write(0x09);
				// An array already written is sent as a reference (index << 1) with no elements.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// The count header is followed by an empty key (0x01), meaning there is no
				// associative part. For example, 3 items give 0x07 0x01.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
				for (AMFData data : items)
					data.serialize(out, context);
			}
		}
		catch (IOException e)
		{
			// IOException becomes unchecked, because serialize declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
