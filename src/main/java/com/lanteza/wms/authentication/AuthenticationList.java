package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * The authentication methods of a VHost, by name.
 */
public class AuthenticationList
{
	/**
	 * Insertion order is kept; putting a name again replaces the item but keeps its place. Every
	 * access locks the list.
	 */
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}
}
