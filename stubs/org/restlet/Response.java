// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public class Response
{
	private final Request request;
	private Status status = Status.SUCCESS_OK;
	private Representation entity;
	private final List<ChallengeRequest> challengeRequests = new ArrayList<ChallengeRequest>();

	public Response(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStatus(Status status, String description)
	{
		this.status = new Status(status, description);
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public void setEntity(String text, MediaType mediaType)
	{
		this.entity = new StringRepresentation(text, mediaType);
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return challengeRequests;
	}
}
