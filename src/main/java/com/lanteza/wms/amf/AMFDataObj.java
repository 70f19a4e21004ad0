package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * AMF object: named members kept in insertion order.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * members and order must always hold the same keys, so every change has to update both.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	// serialized members (without the type marker)
	public AMFDataObj(byte[] data)
	{
		this();
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(byte[] data, int offset, int len)
	{
		this();
		deserialize(ByteBuffer.wrap(data, offset, len));
	}

	public AMFDataObj(ByteBuffer in)
	{
		this();
		deserialize(in);
	}

	public AMFDataObj(ByteBuffer in, AMFDataContextDeserialize context)
	{
		this();
		deserialize(in, context);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		// A copy, so callers cannot reorder the members.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return index >= 0 && index < order.size() ? order.get(index) : null;
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public AMFData remove(String key)
	{
		// Removes the first occurrence from the order.
		order.remove(key);
		return members.remove(key);
	}

	public void clear()
	{
		order.clear();
		members.clear();
	}

	/**
	 * A null value is stored as an AMF null item. An existing key keeps its position and only its
	 * value changes.
	 */
	public void put(String key, AMFData data)
	{
		if (data == null)
			data = new AMFDataItem();
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, data);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, long value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, Date value)
	{
		put(key, new AMFDataItem(value));
	}

	/**
	 * Only scalar items are returned; objects and arrays give null, so the typed getters fall back
	 * to their defaults.
	 */
	private AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataItem ? (AMFDataItem)data : null;
	}

	// null for a missing member or an AMF null / undefined
	public String getString(String key)
	{
		AMFData data = members.get(key);
		if (data == null || (data instanceof AMFDataItem && ((AMFDataItem)data).isNull()))
			return null;
		// Members of any other type are turned into text with toString, objects included.
		return data.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public float getFloat(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.floatValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? null : item.dateValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		// AMFDataMixedArray extends AMFDataObj, so mixed arrays are returned here as well.
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	public AMFDataMixedArray getMixedArray(String key)
	{
		AMFData data = members.get(key);
		return data instanceof AMFDataMixedArray ? (AMFDataMixedArray)data : null;
	}

	public void deserialize(ByteBuffer in, AMFDataContextDeserialize context)
	{
		if (!context.isAMF0())
		{
			deserializeAMF3(in, context);
			return;
		}
		// Registered before its members, so members that refer back to this object resolve.
		context.addObject(this);
		// Two bytes are needed for a key length; if the data runs out, reading ends without an end
		// marker.
		while (in.remaining() >= 2)
		{
			int len = in.getShort() & 0xFFFF;
			// A zero length with no end marker after it is read as an empty-string key.
			if (len == 0 && isObjEnd(in, context))
				break;
			String key = readUTF(in, len);
			put(key, deserializeInnerObject(in, context));
		}
	}

	private void deserializeAMF3(ByteBuffer in, AMFDataContextDeserialize context)
	{
		// Header 0x0B (binary 1011) means inline traits, not externalizable, dynamic, with 0
		// sealed members (ref >> 4).
		int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(in);
		context.addObject(this);
		Object[] traits;
		// With bit 1 clear, ref >> 2 indexes a traits table entry that was read earlier.
		if ((ref & 2) == 0)
			traits = context.getTraits(ref >> 2);
		else
		{
			if ((ref & 4) != 0)
				throw new IllegalArgumentException("AMF3 externalizable objects are not supported");
			String cls = AMF3Utils.deserializeString(in, context);
			String[] sealed = new String[ref >> 4];
			for (int i = 0; i < sealed.length; i++)
				sealed[i] = AMF3Utils.deserializeString(in, context);
			// The order must match the layout documented on addTraits.
			traits = new Object[]{cls, Boolean.valueOf((ref & 8) != 0), sealed};
			context.addTraits(traits);
		}
		// An empty class name leaves className unchanged.
		if (((String)traits[0]).length() > 0)
			className = (String)traits[0];
		// Sealed member values come first, in the order the traits list them, followed by the
		// dynamic members.
		for (String key : (String[])traits[2])
			put(key, deserializeInnerObjectAMF3(in, context));
		if (((Boolean)traits[1]).booleanValue())
		{
			while (true)
			{
				String key = AMF3Utils.deserializeString(in, context);
				if (key.length() == 0)
					break;
				put(key, deserializeInnerObjectAMF3(in, context));
			}
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// With a class name set, the typed-object marker and the name come before the
				// members.
				if (className != null)
				{
					out.write(DATA_TYPE_TYPED_OBJECT);
					writeUTF(out, className, false);
				}
				else
					out.write(DATA_TYPE_OBJECT);
				for (String key : order)
				{
					writeUTF(out, key, false);
					members.get(key).serialize(out, context);
				}
				// A zero-length key plus the object-end marker closes the object.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECTEND);
			}
			else
			{
				out.write(0x0A);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				context.writeString(out, className == null ? "" : className);
				for (String key : order)
				{
					// An empty key would be read back as the end of the dynamic members, so it is
					// skipped.
					if (key.length() == 0)
						continue;
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (IOException e)
		{
			// I/O errors are rethrown unchecked here, while the list and mixed array only log
			// them.
			throw new RuntimeException(e);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		int i = 0;
		for (String key : order)
		{
			if (i++ > 0)
				sb.append(", ");
			sb.append(key).append(": ").append(members.get(key));
		}
		return sb.append("}").toString();
	}
}
