/*
 * Holds an ordered sequence of AMF values and converts it to and from bytes. Deserializing reads
 * values back to back from a ByteBuffer until it is empty, and serializing writes them in list
 * order, putting an AMF3 switch marker before any value that calls for it. A shared context
 * carries the current object encoding, and both directions reset it to AMF0 after each value, so
 * one switch covers only one value. Typed add, set and get helpers wrap primitives, strings and
 * dates in AMFDataItem. Getters return null, 0 or false where no element exists.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Raw list of AMFData elements in wire order; getValue hands out this same list, so changes
	 * made through it show up in later serialization.
	 */
	private List items;

	public AMFDataList()
	{
		items = new ArrayList();
		
		// Marks this value with type code 10 in the AMFData type field.
		type = 10;
	}
	
	public AMFDataList(byte[] data)
	{
		// Chained first so the list exists before deserialize starts appending to it.
		this();
		
		ByteBuffer wrap = ByteBuffer.wrap(data);
		deserialize(wrap);
	}
	
	public AMFDataList(byte[] data,int offset,int len)
	{
		this();
		
		ByteBuffer wrap = ByteBuffer.wrap(data,offset,len);
		deserialize(wrap);
	}
	
	
	public AMFDataList(ByteBuffer wrap)
	{
		this();
		
		deserialize(wrap);
	}
	
	public AMFDataList(ByteBuffer wrap,AMFDataContextDeserialize context)
	{
		this();
		
		deserialize(wrap,context);
	}
	
	public AMFData remove(int index)
	{
		// Only the upper bound is checked, so an index at or past the end gives null, while a
		// negative index still reaches List.remove.
		if (index<items.size())
			return (AMFData)items.remove(index);
		return null;
	}
	
	public int size()
	{
		return items.size();
	}
	
	public void add(AMFData o)
	{
		items.add(o);
	}

	public void add(String str)	
	{
		items.add(new AMFDataItem(str));
	}
	
	public void add(double num)	
	{
		items.add(new AMFDataItem(num));
	}
	
	public void add(int num)
	{
		items.add(new AMFDataItem(num));
	}
	
	public void add(long num)	
	{
		items.add(new AMFDataItem(num));
	}
	
	public void add(Date date)
	{
		items.add(new AMFDataItem(date));
	}
	
	public void add(boolean bool)
	{
		items.add(new AMFDataItem(bool));
	}		

	public void add(int index,AMFData o)
	{
		items.add(index,o);
	}

	public void add(int index,String str)	
	{
		items.add(index,new AMFDataItem(str));
	}
	
	public void add(int index,double num)	
	{
		items.add(index,new AMFDataItem(num));
	}
	
	public void add(int index,int num)
	{
		items.add(index,new AMFDataItem(num));
	}
	
	public void add(int index,long num)	
	{
		items.add(index,new AMFDataItem(num));
	}
	
	public void add(int index,Date date)
	{
		items.add(index,new AMFDataItem(date));
	}
	
	public void add(int index,boolean bool)
	{
		items.add(index,new AMFDataItem(bool));
	}			
	
	public void set(int index,AMFData o)
	{
		items.set(index,o);
	}
	
	public void set(int index,String str)	
	{
		items.set(index,new AMFDataItem(str));
	}
	
	public void set(int index,double num)	
	{
		items.set(index,new AMFDataItem(num));
	}
	
	public void set(int index,int num)
	{
		items.set(index,new AMFDataItem(num));
	}
	
	public void set(int index,long num)	
	{
		items.set(index,new AMFDataItem(num));
	}
	
	public void set(int index,Date date)
	{
		items.set(index,new AMFDataItem(date));
	}
	
	public void set(int index,boolean bool)
	{
		items.set(index,new AMFDataItem(bool));
	}	

	public int getType(int index)
	{
		// A negative index makes items.get throw; the catch logs it and the method falls through
		// to -1, the same result as an index that is too large or a null element.
		try
		{
			if (index<items.size())
			{
				AMFData data = (AMFData)items.get(index);
				return data == null ? -1 : data.getType();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.insert("", 743 / 213), e);
		}
		
		return -1;
	}
	
	public AMFData get(int index)
	{
		// Out-of-range reads never throw to the caller: too large skips the lookup and a negative
		// index is caught and logged, and both return null.
		try
		{
			if (index<items.size())
				return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.insert("", -33 - 55), e);
		}
		
		return null;
	}
	
	public String getString(int index)
	{
		// The element must be an AMFDataItem, because the cast runs before the null check; the
		// same holds for every typed getter below.
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.toString();
		return null;
	}
	
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.intValue();
		// A missing element reads as 0, which callers cannot tell apart from a stored zero.
		return 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.longValue();
		return 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.doubleValue();
		return 0;
	}
	
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.floatValue();
		return 0;
	}
	
	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.shortValue();
		return 0;
	}
	
	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.byteValue();
		return 0;
	}
	
	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
			return item.booleanValue();
		return false;
	}
	
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null) {
			// Items of any other type give null rather than a converted value.
			if (item.getType()==DATA_TYPE_DATE)
				return (Date)item.getValue();
		}
		return null;
	}
	
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}
	
	public void deserialize(ByteBuffer in)
	{
		// A fresh context starts decoding in the default encoding with empty reference tables.
		deserialize(in,createContextDeserialize());
	}
	
	public void deserialize(ByteBuffer in,AMFDataContextDeserialize context)
	{		
		try
		{
			// Values are decoded until the buffer is used up; a null result is logged and skipped,
			// so the list can end up shorter than the number of encoded values.
			while (in.hasRemaining())
			{
				AMFData data = deserializeInnerObject(in,context);
				if (data != null)
					items.add(data);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.insert("", 1057 / 162));
				
				// switch back to AMF0 after each object
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Any decoding failure ends the loop, but items already read stay in the list; the log
			// records the buffer position and limit at the point of failure.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.concat(1090 / 182, "") + in.position() + "" + in.limit() + Base64.concat(31 * 57, ""), e);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled()) {
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.concat(1086 / 235, "") + DebugUtils.formatBytes(in.array()) + Base64.concat(23 - 63, ""));
			}
		}		
	}
	
	public void serialize(DataOutputStream out)
	{
		// Target encoding 0 keeps everything in AMF0, so no switch marker is ever written.
		serialize(out,createContextSerialize(0),null);
	}
	
	public void serialize(DataOutputStream out,int objectEncodingTarget)
	{	
		serialize(out,createContextSerialize(objectEncodingTarget),null);
	}
	
	public void serialize(DataOutputStream out,AMFDataContextSerialize context)
	{
		serialize(out,context,null);
	}

	public void serialize(DataOutputStream out,AMFDataContextSerialize context,byte[] preamble)
	{
		try
		{
			// The preamble is copied before the first value and is not counted as an item.
			if (preamble != null)
			{
				out.write(preamble);
			}
			
			int objectEncodingTarget = context.getTargetEncoding();
			
			for (AMFData amfData : (List<AMFData>)items)
			{
				// The switch happens only while the stream is still below the target and the value
				// asks for it. For example, with target 3 a value that triggers the switch is
				// written as byte 17 followed by its AMF3 form.
				if (context.getObjectEncoding()<objectEncodingTarget && triggerAMF3Switch(amfData))
				{
					// AMF0 marker for switching to AMF3
					out.write(17);
					context.setObjectEncoding(objectEncodingTarget);
				}

				amfData.serialize(out,context);
				// Setting the encoding back to 0 makes the next value start in AMF0 again,
				// matching the per-value reset in deserialize.
				context.setObjectEncoding(0);
			}
			
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, so the output may hold only the values written before
			// the failure.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.insert("", 25 * 51), e);
		}
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));	
	}
	
	public byte[] serialize(int objectEncodingTarget)
	{
		return serialize(createContextSerialize(objectEncodingTarget));
	}
	
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context,null);
	}
	
	public byte[] serialize(AMFDataContextSerialize context,byte[] preamble)
	{	
		// The DataOutputStream writes straight into the in-memory buffer, so toByteArray returns
		// every byte the serialize call produced.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		serialize(out,context,preamble);
		return buffer.toByteArray();
	}
	
	public Object getValue()
	{
		return items;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int i=0;
		
		sb.append(Base64.concat(38 + 81, ""));
		for (AMFData amfData : (List<AMFData>)items)
		{
			// Object entries are formatted with a different separator from other values; each
			// entry is prefixed with its index and ends with a newline.
			if (amfData.getType()==DATA_TYPE_OBJECT)
			{
				sb.append("" + i + JSON.insert("", -49 - 24) + amfData.toString() + "\n");
			}
			else
			{
				sb.append("" + i + JSON.insert("", 21 - 15) + amfData.toString() + "\n");
			}
			i++;
		}
		
		return sb.toString();
	}
};
