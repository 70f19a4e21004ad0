// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet;

import org.restlet.service.StatusService;

// holds the inbound root restlet (made once by createInboundRoot) and fills error answers from the status service
public class Application extends Restlet
{
	private String name;
	private String description;
	private String owner;
	private String author;
	private StatusService statusService = new StatusService();
	private volatile Restlet inboundRoot;

	public Application()
	{
		super(new Context());
	}

	public Restlet createInboundRoot()
	{
		return null;
	}

	public synchronized Restlet getInboundRoot()
	{
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		return inboundRoot;
	}

	public synchronized void start() throws Exception
	{
		getInboundRoot();
		super.start();
	}

	public void handle(Request request, Response response)
	{
		Restlet root = getInboundRoot();
		if (root != null)
			root.handle(request, response);
		if (response.getStatus().isError() && response.getEntity() == null && statusService != null)
		{
			try
			{
				response.setEntity(statusService.getRepresentation(response.getStatus(), request, response));
			}
			catch (RuntimeException e)
			{
				// the answer goes out without a body
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public StatusService getStatusService()
	{
		return statusService;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}
}
