// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

public abstract class Filter extends Restlet
{
	public static final int CONTINUE = 0;
	public static final int SKIP = 1;
	public static final int STOP = 2;

	private volatile Restlet next;

	public Filter()
	{
		this(null);
	}

	public Filter(Context context)
	{
		this(context, null);
	}

	public Filter(Context context, Restlet next)
	{
		super(context);
		this.next = next;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}

	protected int doHandle(Request request, Response response)
	{
		// Without a next restlet this stub answers 404; Restlet answers 500.
		if (next != null)
			next.handle(request, response);
		else
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return CONTINUE;
	}

	protected void afterHandle(Request request, Response response)
	{
	}

	public void handle(Request request, Response response)
	{
		switch (beforeHandle(request, response))
		{
			case CONTINUE:
				if (doHandle(request, response) == CONTINUE)
					afterHandle(request, response);
				break;
			case SKIP:
				afterHandle(request, response);
				break;
			default:
				break;
		}
	}
}
