package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HTTPUtilsTest
{
	// the request goes out with the method the caller names; the server answers with the method it saw
	@Test
	public void requestUsesGivenMethod() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestMethod().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/item";
			assertEquals("DELETE", new String(HTTPUtils.HTTPRequestToByteArray(url, "DELETE", null, null), StandardCharsets.UTF_8));
			assertEquals("GET", new String(HTTPUtils.HTTPRequestToByteArray(url, "GET", null, null), StandardCharsets.UTF_8));
		}
		finally
		{
			server.stop(0);
		}
	}
}
