package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/*
 * Serialization state: current and target object encoding, AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity: two equal but distinct objects each get their own reference index.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	// index of an object already written, or -1 after adding it to the table
	public int getObjectReference(Object obj)
	{
		Integer idx = objects.get(obj);
		if (idx != null)
			return idx.intValue();
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	// AMF3 string, by reference when already written
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// Empty strings never enter the table and are written inline every time.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer idx = strings.get(str);
		if (idx != null)
		{
			// A reference is the table index shifted left with the low bit clear, so index 3 is
			// written as 6.
			AMF3Utils.serializeInt(out, idx.intValue() << 1);
			return;
		}
		// The index is the table size before insertion, so the first string gets 0.
		strings.put(str, Integer.valueOf(strings.size()));
		AMF3Utils.serializeString(out, str);
	}
}
