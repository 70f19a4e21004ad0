package com.lanteza.wms.amf;

import java.util.List;

/*
 * Named-member AMF values (objects and mixed arrays).
 */
public interface IAMFDataObj
{
	public int size();

	public List<String> getKeys();

	public boolean containsKey(String key);

	public AMFData get(String key);

	public AMFData remove(String key);

	/**
	 * A member can be put either as an AMFData value or as a plain String.
	 */
	public void put(String key, AMFData data);

	public void put(String key, String value);

	public String getString(String key);
}
