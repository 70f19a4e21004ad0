package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application, by name, in the order they were configured.
 */
public class ModuleList
{
	/**
	 * LinkedHashMap keeps the configured order; every access goes through the synchronized methods
	 * below.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public ModuleList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// Returns a copy, so callers can iterate without holding the lock and do not see later
		// puts.
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
