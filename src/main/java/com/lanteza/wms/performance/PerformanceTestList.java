package com.lanteza.wms.performance;

import java.util.HashMap;

/*
 * Performance tests by key.
 */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	/**
	 * HashMap is Serializable, so this subclass declares its own version id.
	 */
	private static final long serialVersionUID = 1L;
}
