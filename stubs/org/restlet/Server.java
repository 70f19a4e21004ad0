// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// HTTP(S) server connector: the JDK's HttpServer takes the sockets, each exchange becomes a Request/Response
// handed to the next restlet
public class Server extends Restlet implements HttpHandler
{
	private final Protocol protocol;
	private int port;
	private String address;
	private final Restlet next;
	private HttpServer httpServer;
	private ExecutorService executor;

	public Server(Protocol protocol, int port, Restlet next)
	{
		super(new Context());
		this.protocol = protocol;
		this.port = port;
		this.next = next;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public int getPort()
	{
		return port;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public synchronized void start() throws Exception
	{
		if (httpServer != null)
			return;
		InetSocketAddress sa = (address == null || address.isEmpty()) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		if (protocol == Protocol.HTTPS)
		{
			// HTTPS always uses the JVM default SSL context; Restlet reads keystore settings from
			// the server's context parameters, which are ignored here.
			HttpsServer https = HttpsServer.create(sa, 50);
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			httpServer = https;
		}
		else
			httpServer = HttpServer.create(sa, 50);
		executor = Executors.newCachedThreadPool();
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this);
		httpServer.start();
		port = httpServer.getAddress().getPort();
		super.start();
	}

	public synchronized void stop() throws Exception
	{
		if (httpServer != null)
		{
			httpServer.stop(0);
			executor.shutdownNow();
			httpServer = null;
		}
		super.stop();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
			Request request = new Request(Method.valueOf(exchange.getRequestMethod()), protocol.getSchemeName() + "://" + host + exchange.getRequestURI().toString());
			request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
			request.getClientInfo().setAgent(exchange.getRequestHeaders().getFirst("User-Agent"));
			request.setDate(new java.util.Date());
			Series<Header> headers = new Series<Header>(Header.class);
			for (Map.Entry<String,List<String>> e : exchange.getRequestHeaders().entrySet())
			{
				for (String v : e.getValue())
					headers.add(e.getKey(), v);
			}
			request.getAttributes().put(Header.ATTRIBUTE_HEADERS, headers);
			String accept = headers.getFirstValue("Accept");
			if (accept != null)
			{
				for (String a : accept.split(","))
				{
					if (!a.trim().isEmpty())
						request.getClientInfo().getAcceptedMediaTypes().add(MediaType.valueOf(a));
				}
			}
			String auth = headers.getFirstValue("Authorization");
			if (auth != null)
				request.setChallengeResponse(ChallengeResponse.parse(auth));
			// The body is read whole and decoded as UTF-8, whatever charset Content-Type names;
			// Restlet passes it on as a stream.
			byte[] body = readAll(exchange.getRequestBody());
			if (body.length > 0)
			{
				String ct = headers.getFirstValue("Content-Type");
				request.setEntity(new StringRepresentation(new String(body, StandardCharsets.UTF_8), ct == null ? MediaType.TEXT_PLAIN : MediaType.valueOf(ct)));
			}

			Response response = new Response(request);
			try
			{
				if (next != null)
					next.handle(request, response);
			}
			catch (RuntimeException e)
			{
				response.setStatus(org.restlet.data.Status.SERVER_ERROR_INTERNAL, e.toString());
			}

			for (ChallengeRequest cr : response.getChallengeRequests())
				exchange.getResponseHeaders().add("WWW-Authenticate", cr.toHeader());
			Representation entity = response.getEntity();
			String text = entity == null ? null : entity.getText();
			byte[] out = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			if (entity != null && entity.getMediaType() != null)
				exchange.getResponseHeaders().set("Content-Type", entity.getMediaType().getName() + "; charset=UTF-8");
			exchange.sendResponseHeaders(response.getStatus().getCode(), out.length == 0 ? -1 : out.length);
			if (out.length > 0)
			{
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			}
		}
		catch (Exception e)
		{
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
