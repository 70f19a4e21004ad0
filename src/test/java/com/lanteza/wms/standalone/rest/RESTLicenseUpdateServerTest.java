package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rest.restserver.RESTConfig;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RESTLicenseUpdateServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the licence update REST server starts on its port and its licence check refuses the calls
	@Test
	public void startsAndRefusesCallsWithoutLicence() throws Exception
	{
		// Binds port 0 to learn a free port, then closes it so the REST server can bind it.
		ServerSocket s = new ServerSocket(0);
		final int freePort = s.getLocalPort();
		s.close();
		// Both authentication methods are off, so any refusal comes from the licence check.
		RESTConfig config = new RESTConfig()
		{
			{
				enable = true;
				ipAddress = "127.0.0.1";
				port = freePort;
				digestEnabled = false;
				basicAuthEnabled = false;
			}
		};
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(tmp.getRoot().getAbsolutePath() + "/", config);
		server.start();
		try
		{
			HttpURLConnection con = (HttpURLConnection)new URL("http://127.0.0.1:" + freePort + "/restinfo").openConnection();
			int code = con.getResponseCode();
			// Either refusal code is accepted.
			assertTrue("status " + code, code == 400 || code == 402);
		}
		finally
		{
			// Stopped in finally so the port is released even when the assertion fails.
			server.stop();
		}
	}
}
