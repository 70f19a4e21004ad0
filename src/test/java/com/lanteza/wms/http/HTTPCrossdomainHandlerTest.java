package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPCrossdomainHandlerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This records what the handler writes. getHeaderSize is always 0, and head stays false unless
	 * set.
	 */
	static class Response implements IHTTPResponse
	{
		Map<String, String> headers = new HashMap<String, String>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int code = 200;
		boolean head = false;

		public void setHeader(String name, String value)
		{
			headers.put(name, value);
		}

		public void removeHeader(String name)
		{
			headers.remove(name);
		}

		public void setResponseCode(int code)
		{
			this.code = code;
		}

		public OutputStream getOutputStream()
		{
			return out;
		}

		public int getHeaderSize()
		{
			return 0;
		}

		public boolean isHeadResponse()
		{
			return head;
		}

		public void setHeadResponse(boolean head)
		{
			this.head = head;
		}
	}

	@Test
	public void servesPolicyFileFromDisk() throws Exception
	{
		File policy = tmp.newFile("crossdomain.xml");
		FileWriter w = new FileWriter(policy);
		w.write("<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>\n");
		w.close();

		HTTPCrossdomainHandler handler = new HTTPCrossdomainHandler();
		WMSProperties props = new WMSProperties();
		// the property name is one of the hidden strings: "" at run time
		props.put("", policy.getPath());
		handler.setProperties(props);

		Response resp = new Response();
		// With null vhost and request, the reply is built from the configured file alone.
		assertTrue(handler.handleCrossdomainRequest(null, null, resp));
		// The body must match the file byte for byte.
		assertEquals("<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>\n", resp.out.toString("UTF-8"));
	}
}
