package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.resource.ResourceException;

public class RESTServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RESTServer server;

	@After
	public void tearDown() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/**
	 * Port 0 lets the system pick an unused port. The socket is closed so the server can bind that
	 * port.
	 */
	static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static HttpURLConnection open(int port, String path, String authorization) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		if (authorization != null)
			con.setRequestProperty("Authorization", authorization);
		return con;
	}

	static String body(HttpURLConnection con) throws Exception
	{
		// For status 400 and above the body is on the error stream, and getInputStream would throw
		// IOException.
		InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		if (in == null)
			return "";
		// The "\\A" delimiter reads the whole stream as one token. An empty stream gives "".
		Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return sc.hasNext() ? sc.next() : "";
	}

	private RESTServer startWith(RESTConfig config) throws Exception
	{
		server = new RESTServer(tmp.getRoot().getAbsolutePath() + "/", config);
		server.start();
		return server;
	}

	private RESTConfig config(int port)
	{
		RESTConfig config = new RESTConfig();
		// Both authentication schemes are off, so requests reach the resources without
		// credentials.
		config.enable = true;
		config.ipAddress = "127.0.0.1";
		config.port = port;
		config.digestEnabled = false;
		config.basicAuthEnabled = false;
		return config;
	}

	// the REST server answers on loopback; "/" reaches the root resource, any other path the diagnostics restlet
	@Test
	public void routesRootAndDiagnostics() throws Exception
	{
		int port = freePort();
		startWith(config(port));

		HttpURLConnection root = open(port, "/", null);
		assertEquals(200, root.getResponseCode());
		// The root resource answers with the server version.
		assertTrue(body(root).contains(ReleaseInfo.getVersion()));

		HttpURLConnection diag = open(port, "/some/where", null);
		assertEquals(200, diag.getResponseCode());
		String text = body(diag);
		// The diagnostics reply echoes the method, the path and the caller's address.
		assertTrue(text, text.contains("GET") && text.contains("/some/where") && text.contains("127.0.0.1"));
	}

	// with the diagnostic URLs off every call goes through the API filter, whose licence header check refuses it
	@Test
	public void apiCallsRefusedByLicenceCheck() throws Exception
	{
		int port = freePort();
		RESTConfig config = config(port);
		config.diagnosticURLEnable = false;
		startWith(config);

		HttpURLConnection con = open(port, "/v1/_defaultServer_/vhosts", null);
		int code = con.getResponseCode();
		// Either refusal status is accepted.
		assertTrue("status " + code, code == 400 || code == 402);
	}

	// basic and digest authentication refuse missing and unknown credentials with a challenge
	@Test
	public void authenticationRefusesBadCredentials() throws Exception
	{
		int port = freePort();
		RESTConfig config = config(port);
		config.basicAuthEnabled = true;
		startWith(config);

		HttpURLConnection none = open(port, "/", null);
		assertEquals(401, none.getResponseCode());
		// A basic challenge is sent even though no credentials were given.
		assertTrue(none.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		String bad = "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes(StandardCharsets.UTF_8));
		assertEquals(401, open(port, "/", bad).getResponseCode());
		// Stopped here because tearDown stops only the last server started.
		server.stop();

		port = freePort();
		config = config(port);
		config.digestEnabled = true;
		startWith(config);

		HttpURLConnection challenge = open(port, "/", null);
		assertEquals(401, challenge.getResponseCode());
		// The digest challenge carries a nonce the client must answer.
		assertTrue(challenge.getHeaderField("WWW-Authenticate").contains("nonce="));

		// the client answers the digest challenge and retries; the server still refuses the unknown user
		WMSClientSecurity security = new WMSClientSecurity();
		security.setDigest(true);
		security.setUsername("admin");
		security.setPassword("wrong");
		WMSClientResource client = new WMSClientResource("http://127.0.0.1:" + port + "/", security);
		try
		{
			client.get();
			fail("digest authentication accepted an unknown user");
		}
		catch (ResourceException e)
		{
			assertEquals(401, e.getStatus().getCode());
		}
		ConfigBase.logDebug("done");
	}
}
