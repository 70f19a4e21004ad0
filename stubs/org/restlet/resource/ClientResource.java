// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.header.Header;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

// calls a URI over HTTP (the JDK's HttpURLConnection); an error status throws ResourceException
public class ClientResource
{
	private final String uri;
	private Request request;
	private Response response;
	private ChallengeResponse challengeResponse;

	public ClientResource(String uri)
	{
		this.uri = uri;
		this.request = createRequest();
	}

	public Request createRequest()
	{
		return new Request(Method.GET, uri);
	}

	public Request getRequest()
	{
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	public void setMethod(Method method)
	{
		request.setMethod(method);
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public Representation getResponseEntity()
	{
		return response == null ? null : response.getEntity();
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return response == null ? new ArrayList<ChallengeRequest>() : response.getChallengeRequests();
	}

	public void setChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		setChallengeResponse(new ChallengeResponse(scheme, identifier, secret));
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
		request.setChallengeResponse(challengeResponse);
	}

	public Representation get()
	{
		return handle(Method.GET, null);
	}

	public Representation delete()
	{
		return handle(Method.DELETE, null);
	}

	public Representation put(Object entity)
	{
		return handle(Method.PUT, toRepresentation(entity));
	}

	public Representation post(Object entity)
	{
		return handle(Method.POST, toRepresentation(entity));
	}

	private static Representation toRepresentation(Object entity)
	{
		if (entity == null || entity instanceof Representation)
			return (Representation)entity;
		for (ConverterHelper helper : Engine.getInstance().getRegisteredConverters())
		{
			Representation r = helper.toRepresentation(entity);
			if (r != null)
				return r;
		}
		return new JacksonRepresentation<Object>(entity);
	}

	@SuppressWarnings("unchecked")
	private Representation handle(Method method, Representation entity)
	{
		request.setMethod(method);
		response = new Response(request);
		try
		{
			URL url = new URL(uri);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod(method.getName());
			// The Accept header is fixed here; Restlet builds it from the client preferences of
			// the request.
			con.setRequestProperty("Accept", "application/json, application/xml, text/xml, */*");
			if (challengeResponse != null)
			{
				String path = url.getPath() + (url.getQuery() == null ? "" : "?" + url.getQuery());
				con.setRequestProperty("Authorization", challengeResponse.toHeader(method.getName(), path));
			}
			Object hdrs = request.getAttributes().get(Header.ATTRIBUTE_HEADERS);
			if (hdrs instanceof Series)
			{
				for (Header h : (Series<Header>)hdrs)
					con.setRequestProperty(h.getName(), h.getValue());
			}
			if (entity != null)
			{
				con.setDoOutput(true);
				if (entity.getMediaType() != null)
					con.setRequestProperty("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				entity.write(out);
				out.close();
			}
			int code = con.getResponseCode();
			response.setStatus(Status.valueOf(code));
			String auth = con.getHeaderField("WWW-Authenticate");
			if (auth != null)
				response.getChallengeRequests().add(ChallengeRequest.parse(auth));
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			if (in != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					bos.write(buf, 0, n);
				in.close();
				// The body is always decoded as UTF-8, whatever charset the server names, unlike
				// Restlet.
				response.setEntity(new StringRepresentation(new String(bos.toByteArray(), StandardCharsets.UTF_8), MediaType.valueOf(con.getContentType())));
			}
			con.disconnect();
		}
		catch (IOException e)
		{
			response.setStatus(new Status(1000, e.toString()));
			throw new ResourceException(response.getStatus());
		}
		if (response.getStatus().isError())
			throw new ResourceException(response.getStatus());
		return response.getEntity();
	}
}
