package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/*
 * A named performance test setting (key, value) with its properties.
 */
public class PerformanceTest
{
	private String key = null;
	private String value = null;
	/**
	 * Each test owns its own properties, empty at construction.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
