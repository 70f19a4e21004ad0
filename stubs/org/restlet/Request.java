// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

public class Request
{
	private Method method;
	private Reference resourceRef;
	private Reference originalRef;
	private Representation entity;
	private ChallengeResponse challengeResponse;
	private Date date;
	private final ClientInfo clientInfo = new ClientInfo();
	private final ConcurrentMap<String,Object> attributes = new ConcurrentHashMap<String,Object>();
	// part of the path not yet matched by routers
	private String remainingPart;

	public Request(Method method, String uri)
	{
		this(method, new Reference(uri));
	}

	public Request(Method method, Reference resourceRef)
	{
		this.method = method;
		this.resourceRef = resourceRef;
		this.originalRef = resourceRef;
		this.remainingPart = resourceRef.getPath();
	}

	public Method getMethod()
	{
		return method;
	}

	public void setMethod(Method method)
	{
		this.method = method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	public Reference getOriginalRef()
	{
		return originalRef;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public ConcurrentMap<String,Object> getAttributes()
	{
		return attributes;
	}

	public String getRemainingPart()
	{
		return remainingPart;
	}

	public void setRemainingPart(String remainingPart)
	{
		this.remainingPart = remainingPart;
	}
}
