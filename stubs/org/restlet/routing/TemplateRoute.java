// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;

// one router entry: a template and its target (a restlet, or a resource class made anew for each call)
public class TemplateRoute
{
	private final Template template;
	private final Restlet next;
	private final Class<?> resourceClass;
	private final Context context;

	public TemplateRoute(Template template, Restlet next, Class<?> resourceClass, Context context)
	{
		this.template = template;
		this.next = next;
		this.resourceClass = resourceClass;
		this.context = context;
	}

	public Template getTemplate()
	{
		return template;
	}

	public Restlet getNext()
	{
		return next;
	}

	void handle(Request request, Response response)
	{
		if (next != null)
		{
			next.handle(request, response);
			return;
		}
		ServerResource resource;
		try
		{
			resource = (ServerResource)resourceClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
			return;
		}
		resource.init(context, request, response);
		resource.handle();
	}
}
