package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// user data box: name, payload type (hint tracks) and hint info entries
public class QTAtomudta extends QTAtom
{
	private String name = null;
	private String paytStr = null;
	/**
	 * Stays -1 until a user data box supplies a payload type entry.
	 */
	private int paytType = -1;
	/**
	 * Kept in insertion order. A repeated type replaces the earlier bytes but keeps its first
	 * position.
	 */
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom src)
	{
		super(src);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

	public Map<String, byte[]> getHinfData()
	{
		return hinfData;
	}
}
