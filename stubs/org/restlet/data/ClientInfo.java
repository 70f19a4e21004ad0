// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.User;

public class ClientInfo
{
	private String address;
	private String agent;
	private User user;
	private final List<MediaType> acceptedMediaTypes = new ArrayList<MediaType>();

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getAgent()
	{
		return agent;
	}

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	public String getAgentName()
	{
		if (agent == null)
			return null;
		int s = agent.indexOf('/');
		return s < 0 ? agent : agent.substring(0, s);
	}

	public String getAgentVersion()
	{
		if (agent == null)
			return null;
		int s = agent.indexOf('/');
		if (s < 0)
			return null;
		String v = agent.substring(s + 1);
		int sp = v.indexOf(' ');
		return sp < 0 ? v : v.substring(0, sp);
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public List<MediaType> getAcceptedMediaTypes()
	{
		return acceptedMediaTypes;
	}

	// first supported type (the list's own instance) that the client accepts, in the client's order
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		if (supported == null || supported.isEmpty())
			return null;
		if (acceptedMediaTypes.isEmpty())
			return supported.get(0);
		// Accepted types are tried in list order only; Restlet ranks them by the quality values
		// the client sent.
		for (MediaType accepted : acceptedMediaTypes)
		{
			for (MediaType m : supported)
			{
				if (accepted.includes(m))
					return m;
			}
		}
		return null;
	}
}
