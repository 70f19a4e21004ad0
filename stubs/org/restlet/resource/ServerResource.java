// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

// resource made for one call: GET/POST/PUT/DELETE go to get()/post()/put()/delete(), which by default call
// the method annotated @Get / @Post
public class ServerResource
{
	// transient: resources are also written out as XML/JSON objects
	private transient Context context;
	private transient Request request;
	private transient Response response;
	private transient Status status;

	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
		doInit();
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	public Context getContext()
	{
		return context;
	}

	public Request getRequest()
	{
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	public Reference getReference()
	{
		return request == null ? null : request.getResourceRef();
	}

	public org.restlet.data.Method getMethod()
	{
		return request == null ? null : request.getMethod();
	}

	public Map<String,Object> getRequestAttributes()
	{
		return request == null ? null : request.getAttributes();
	}

	public Series<Parameter> getQuery()
	{
		Series<Parameter> q = new Series<Parameter>(Parameter.class);
		String query = request == null ? null : request.getResourceRef().getQuery(true);
		if (query != null)
		{
			for (String part : query.split("&"))
			{
				if (part.isEmpty())
					continue;
				int eq = part.indexOf('=');
				q.add(eq < 0 ? part : part.substring(0, eq), eq < 0 ? null : part.substring(eq + 1));
			}
		}
		return q;
	}

	public Status getStatus()
	{
		return response != null ? response.getStatus() : status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
		if (response != null)
			response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		setStatus(new Status(status, description));
	}

	private Representation callAnnotated(Class<? extends Annotation> annotation, Representation entity)
	{
		for (Class<?> c = getClass(); c != null && c != ServerResource.class; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				if (m.getAnnotation(annotation) == null)
					continue;
				try
				{
					m.setAccessible(true);
					// The entity is passed unconverted and the result cast to Representation;
					// Restlet converts both through its converter service.
					Object ret = m.getParameterTypes().length == 1 ? m.invoke(this, entity) : m.invoke(this);
					return (Representation)ret;
				}
				catch (InvocationTargetException e)
				{
					if (e.getCause() instanceof RuntimeException)
						throw (RuntimeException)e.getCause();
					throw new ResourceException(e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw new ResourceException(e);
				}
			}
		}
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation get() throws ResourceException
	{
		return callAnnotated(Get.class, null);
	}

	protected Representation post(Representation entity) throws ResourceException
	{
		return callAnnotated(Post.class, entity);
	}

	protected Representation put(Representation entity) throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	protected Representation delete() throws ResourceException
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public void handle()
	{
		Representation result;
		try
		{
			String m = request.getMethod().getName();
			if (m.equals("GET"))
				result = get();
			else if (m.equals("POST"))
				result = post(request.getEntity());
			else if (m.equals("PUT"))
				result = put(request.getEntity());
			else if (m.equals("DELETE"))
				result = delete();
			else
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				result = null;
			}
		}
		catch (ResourceException e)
		{
			setStatus(e.getStatus());
			result = null;
		}
		finally
		{
			doRelease();
		}
		if (result != null)
			response.setEntity(result);
	}
}
