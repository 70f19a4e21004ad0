// Stand-in for the DRM key servers the DRM modules call (not reachable here): a tiny HTTP server on
// this machine's loopback that answers each key request from the request itself.
package com.lanteza.wms.drm.module.keyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class KeyServerStandIn
{
	private HttpServer server = null;

	// starts on 127.0.0.1 at a free port
	public KeyServerStandIn() throws Exception
	{
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		this.server.stop(0);
	}

	// the 16 byte content key for a request: MD5 of its path, query, authorization and body
	public static byte[] keyFor(String pathAndQuery, String authorization, byte[] body) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(pathAndQuery.getBytes(StandardCharsets.UTF_8));
		if (authorization != null)
			md5.update(authorization.getBytes(StandardCharsets.UTF_8));
		md5.update(body);
		return md5.digest();
	}

	// with an Authorization header: name=value lines (content key, key id, checksum, license URL);
	// otherwise the raw key bytes
	private void handle(HttpExchange exchange)
	{
		try
		{
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				body.write(buf, 0, len);
			String pathAndQuery = exchange.getRequestURI().toString();
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] key = keyFor(pathAndQuery, auth, body.toByteArray());
			byte[] answer;
			if (auth != null)
			{
				StringBuilder hexId = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(key))
					hexId.append(String.format("%02x", b & 0xff));
				String text = "contentKey=" + Base64.getEncoder().encodeToString(key) + "\n"
					+ "keyId=" + hexId + "\n"
					+ "keyChecksum=" + Base64.getEncoder().encodeToString(new byte[] {key[0], key[1], key[2], key[3], key[4], key[5], key[6], key[7]}) + "\n"
					+ "licenseURL=" + getBaseUrl() + "license\n";
				answer = text.getBytes(StandardCharsets.UTF_8);
			}
			else
				answer = key;
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		}
		catch (Exception e)
		{
			try
			{
				exchange.sendResponseHeaders(500, -1);
			}
			catch (Exception e2)
			{
			}
		}
		finally
		{
			exchange.close();
		}
	}
}
