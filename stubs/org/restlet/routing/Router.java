// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.routing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

// hands each call to the first route whose template matches the remaining part of the path
public class Router extends Restlet
{
	private final List<TemplateRoute> routes = new CopyOnWriteArrayList<TemplateRoute>();
	private volatile TemplateRoute defaultRoute;

	public Router()
	{
		this(null);
	}

	public Router(Context context)
	{
		super(context);
	}

	public TemplateRoute attach(String pathTemplate, Class<?> resourceClass)
	{
		TemplateRoute route = new TemplateRoute(new Template(pathTemplate, Template.MODE_EQUALS), null, resourceClass, getContext());
		routes.add(route);
		return route;
	}

	public TemplateRoute attach(String pathTemplate, Restlet target)
	{
		TemplateRoute route = new TemplateRoute(new Template(pathTemplate, Template.MODE_STARTS_WITH), target, null, getContext());
		routes.add(route);
		return route;
	}

	public TemplateRoute attach(Restlet target)
	{
		return attach("", target);
	}

	public TemplateRoute attachDefault(Restlet target)
	{
		defaultRoute = new TemplateRoute(new Template("", Template.MODE_STARTS_WITH), target, null, getContext());
		return defaultRoute;
	}

	public List<TemplateRoute> getRoutes()
	{
		return routes;
	}

	public void handle(Request request, Response response)
	{
		String remaining = request.getRemainingPart();
		if (remaining == null)
			remaining = "";
		for (TemplateRoute route : routes)
		{
			Map<String,Object> vars = new HashMap<String,Object>();
			int len = route.getTemplate().parse(remaining, vars);
			if (len >= 0)
			{
				request.getAttributes().putAll(vars);
				request.setRemainingPart(remaining.substring(len));
				route.handle(request, response);
				return;
			}
		}
		if (defaultRoute != null)
		{
			defaultRoute.handle(request, response);
			return;
		}
		response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	}
}
