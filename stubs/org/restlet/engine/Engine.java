// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.engine.converter.ConverterHelper;

// registry of connector and converter helpers
public class Engine
{
	private static final Engine instance = new Engine();

	private final List<Object> registeredServers = new CopyOnWriteArrayList<Object>();
	private final List<Object> registeredClients = new CopyOnWriteArrayList<Object>();
	private final List<ConverterHelper> registeredConverters = new CopyOnWriteArrayList<ConverterHelper>();

	public static Engine getInstance()
	{
		return instance;
	}

	public List<Object> getRegisteredServers()
	{
		return registeredServers;
	}

	public List<Object> getRegisteredClients()
	{
		return registeredClients;
	}

	public List<ConverterHelper> getRegisteredConverters()
	{
		return registeredConverters;
	}
}
