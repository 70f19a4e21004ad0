// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status)
	{
		super(status.toString());
		this.status = status;
	}

	public ResourceException(int code)
	{
		this(Status.valueOf(code));
	}

	public ResourceException(Status status, String description)
	{
		this(new Status(status, description));
	}

	public ResourceException(Throwable cause)
	{
		super(cause);
		this.status = Status.SERVER_ERROR_INTERNAL;
	}

	public Status getStatus()
	{
		return status;
	}
}
