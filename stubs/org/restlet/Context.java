// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

public class Context
{
	private final Series<Parameter> parameters = new Series<Parameter>(Parameter.class);
	private final Map<String,Object> attributes = new ConcurrentHashMap<String,Object>();

	public Series<Parameter> getParameters()
	{
		return parameters;
	}

	public Map<String,Object> getAttributes()
	{
		return attributes;
	}

	public Logger getLogger()
	{
		return Logger.getLogger("org.restlet");
	}
}
