// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

// gives the body of error answers
public class StatusService
{
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return null;
	}
}
