/*
 * Decodes and encodes the AMF ECMA-array form, a map that mixes string keys with numeric index
 * keys, and keeps the members and key order it inherits from AMFDataObj. The AMF3 path splits
 * members into a dense run of keys "0", "1", … and the remaining associative pairs, while the AMF0
 * path writes a declared count followed by name/value pairs and an end marker. Both directions
 * register this object with the context, or look it up there, so that repeated references can be
 * encoded as back-references.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		super();
		// Type 8 replaces the type that the AMFDataObj constructor sets.
		type = 8;
	}
	
	public AMFDataMixedArray(byte[] data)
	{
		super();
		type = 8;

		ByteBuffer wrap = ByteBuffer.wrap(data);
		deserialize(wrap);
	}
	
	public AMFDataMixedArray(byte[] data,int offset,int len)
	{
		super();
		type = 8;

		ByteBuffer wrap = ByteBuffer.wrap(data,offset,len);
		deserialize(wrap);
	}
	
	public AMFDataMixedArray(ByteBuffer wrap)
	{
		super();
		type = 8;

		deserialize(wrap);
	}
	
	public AMFDataMixedArray(ByteBuffer wrap,AMFDataContextDeserialize context)
	{
		super();
		type = 8;

		deserialize(wrap,context);
	}
	
	public void deserialize(ByteBuffer in)
	{	
		deserialize(in,createContextDeserialize());
	}

	public void deserialize(ByteBuffer in,AMFDataContextDeserialize context)
	{	
		try
		{
			if (!context.isAMF0())
			{
				int data;
				if (context.isIntData())
				{
					data = context.clearIntData();
				}
				else
				{
					data = AMF3Utils.deserializeInt(in);
				}
				
				// A clear low bit in an AMF3 header normally means a reference; here it is only
				// logged and the bits are still read as an inline array.
				if ((data&1)==0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.insert("", 41 * 3));
				}

				// The remaining bits give the dense element count, e.g. header 5 gives 2 dense
				// items.
				data >>= 1;
				
				// Registered before members are read, so nested values that refer back to this
				// array find it in the context.
				context.addObject(this);
				
				for(;;)
				{
					String key;
					key = AMF3Utils.deserializeString(in,context);
					// An empty key ends the associative part, which comes before the dense values
					// on the wire.
					if (key.length()==0)
						break;
					
					AMFData member = deserializeInnerObject(in,context);
					if (member != null)
					{
						members.put(key, member); 
						order.remove(key);	// avoid duplicate keys
						order.add(key); 
					}
				}
				
				for (int i=0; i<data; i++)
				{
					AMFData member = deserializeInnerObject(in,context);

					if (member != null)
					{
						String key = new String(i + "");
						members.put(key, member);
						order.remove(key);	// avoid duplicate keys
						// Inserting at position i puts the dense keys ahead of the associative
						// ones: with keys [a] and two dense items, order becomes [0, a] and then
						// [0, 1, a].
						order.add(i, key);
					}
				}
			}
			else
			{
				context.addObject(this);
				
				// NOTE: The max array size is not used when deserializing
				in.getInt(); 
				while (true)
				{
					// Fewer than three bytes cannot hold a key length plus a value or an end
					// marker, so the loop stops there.
					if (in.remaining()<3)
						break;
	
					int len = BufferUtils.getUnsignedShort(in);
					if (len == 0)
					{
						// A zero length is either the end marker or a real empty key; when
						// isObjEnd returns false the member is stored under the empty string.
						if (isObjEnd(in,context))
							break;
					}
					
					String key = null;
					if (len>0)
					{
						byte[] strBytes = new byte[len];
						in.get(strBytes);
						key = new String(strBytes,JSON.insert("", 16 - -54));
					}
					else
						key = new String();
					
					AMFData member = deserializeInnerObject(in, context);
					
					if (member != null)
					{
						members.put(key, member);
						order.add(key);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.concat(58 + 86, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.concat(13 * 37, "") + in.capacity() + "" + in.position() + Base64.concat(59 - 42, ""), e);
		}
	}
	
	public void serialize(DataOutputStream out)
	{	
		serialize(out,createContextSerialize(0));	
	}


	public void serialize(DataOutputStream out,int objectEncodingTarget)
	{
		serialize(out,createContextSerialize(objectEncodingTarget));	
	}

	public void serialize(DataOutputStream out,AMFDataContextSerialize context)
	{
		
		try
		{
				if (!context.isAMF0())
				{
					out.write(9);
					
					int objectReference = context.getObjectReference(this);
					// A negative result means the array has not been written in this context yet,
					// so it is written in full; otherwise only the back-reference is sent.
					if (objectReference<0)
					{
						List temp = new ArrayList(order);
						int denseItems = 0;
						int oLen = temp.size();
						
						// Counts the unbroken run of keys from "0" upward. For order [0, 1, 3,
						// name] the count is 2, temp keeps [3, name], and the header becomes
						// (2<<1)|1 = 5.
						for(int i=0; i< oLen;i++)
						{
							String key = ""+i;
							if (!temp.contains(key))
								break;
							temp.remove(key);
							denseItems++;
						}
						
						AMF3Utils.serializeInt(out,(denseItems<<1)|1);
						
						for(String key : (List<String>)temp)
						{
							context.writeString(out, key);
							AMFData amfData = members.get(key);
							amfData.serialize(out,context);
						}
						
						// The empty string marks the end of the associative pairs, before the
						// dense values.
						AMF3Utils.serializeZeroLengthString(out);
						
						for(int i=0; i<denseItems;i++)
						{
							String key = ""+i;
							AMFData amfData = members.get(key);
							amfData.serialize(out,context);
						}
					}
					else
					{
						// A header with a clear low bit carries the reference index, e.g.
						// reference 4 is written as 8.
						AMF3Utils.serializeInt(out,objectReference<<1);
					}
				}
				else
				{
					out.write(8);
					// the written count is the highest numeric key plus one, or 0 without numeric keys
					int maxKey=0;
					int key = 0;
					boolean hasData = false;
					for(String n : order)
					{
						try
						{
							key = Integer.parseInt(n);
							if (key>maxKey)
								maxKey = key;
							hasData = true;
						}
						catch (Exception e)
						{
						}
					}
					if (hasData)
						maxKey++;
								
					out.writeInt(maxKey);
					
					
					for(String n : order)
					{
						// write field name
						out.writeUTF(n);
						
						// write field
						AMFData amfData = members.get(n);
						amfData.serialize(out,context);
					}
		
					// An empty name followed by byte 9 is the end marker that isObjEnd looks for
					// when reading.
					out.writeShort(0);
					out.write(9);
				}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.insert("", 47 * 61), e);
		}
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.concat(-55 - -43, ""));
		int i=0;
		for(Object oKey : order)
		{
			AMFData amfData = members.get(oKey);
			
			// A separator goes before every entry except the first.
			if (i>0)
			{
				sb.append(JSON.insert("", -13 - -29));
			}
			
			switch (amfData.getType())
			{
				// String-like values get a different wrapper around the value from numbers,
				// objects and other types.
				case DATA_TYPE_STRING:
				case DATA_TYPE_DATE:
				case DATA_TYPE_XML:
				case DATA_TYPE_AMF3_BYTEARRAY:
					sb.append(oKey + JSON.insert("", 169 / 47) + amfData.toString() + "");
					break;
				default:
					sb.append(oKey + Base64.concat(36 - -12, "") + amfData.toString());
					break;
			}
			
			i++;
		}
		sb.append("");

		return sb.toString();
	}
};
