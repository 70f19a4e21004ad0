package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/*
 * Deserialization state: object encoding, reference tables, and the AMF3 header read ahead for a container.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private int intData = 0;
	private boolean hasIntData = false;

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

	public void addObject(AMFData obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		// An index past the end gives null instead of throwing; a negative index still throws from
		// the list.
		return index < objects.size() ? objects.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		// An index past the end gives an empty string; a negative index still throws.
		return index < strings.size() ? strings.get(index) : "";
	}

	// AMF3 traits: {class name, dynamic flag, sealed member names}
	public void addTraits(Object[] t)
	{
		traits.add(t);
	}

	public Object[] getTraits(int index)
	{
		return traits.get(index);
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.hasIntData = true;
	}

	/**
	 * Hands back the header that setIntData stored and clears the flag, so the next container
	 * reads its own header from the stream.
	 */
	public int clearIntData()
	{
		hasIntData = false;
		return intData;
	}
}
