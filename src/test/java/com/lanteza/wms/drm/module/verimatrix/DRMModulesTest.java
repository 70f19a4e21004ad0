package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.EZDRMKeyResponse;
import com.lanteza.wms.drm.module.ezdrm.EZDRMUtils;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.keyserver.KeyServerStandIn;
import com.lanteza.wms.server.LicensingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import org.junit.Test;

// DRM modules: loading them checks the licence (refused here); their key requests reach a loopback key server stand-in
public class DRMModulesTest
{
	/**
	 * The test passes only if creation throws one of the two caught exceptions. Any other
	 * exception propagates, and fail's AssertionError is not caught.
	 */
	static void assertRefused(Callable<Object> create) throws Exception
	{
		try
		{
			create.call();
			fail("licence check passed");
		}
		catch (LicensingException e)
		{
		}
		catch (NumberFormatException e)
		{
			// the refusal's message is a hidden string that can't be decoded here: still refused
		}
	}

	@Test
	public void modulesAreRefusedWithoutLicence() throws Exception
	{
		assertRefused(() -> new ModuleDRMEZDRM());
		assertRefused(() -> new ModuleDRMBuyDRM());
		assertRefused(() -> new ModuleDRMVerimatrix());
	}

	@Test
	public void keyRequestsReachTheKeyServer() throws Exception
	{
		KeyServerStandIn server = new KeyServerStandIn();
		try
		{
			String auth = "Basic " + Base64.encodeBytes("user:secret".getBytes(StandardCharsets.UTF_8));
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(server.getBaseUrl() + "key", "user", "secret", 2000);
			assertNotNull(keyResponse);
			// The expected key is derived from path, Authorization header and body. A match
			// therefore shows the Basic credentials reached the server.
			assertArrayEquals(KeyServerStandIn.keyFor("/key", auth, new byte[0]), Base64.decode(keyResponse.contentKey));
			assertEquals(32, keyResponse.keyId.length());
			// The licence URL is built on the same base URL as the key request.
			assertEquals(server.getBaseUrl() + "license", keyResponse.licenseURL);

			VerimatrixUtils.HTTPInternalResponse resp = VerimatrixUtils.httpRequest(server.getBaseUrl() + "CAB/keyfile?r=12", "GET", 2000, null, null, 1024);
			assertEquals(200, resp.statusCode);
			// No auth header and an empty body go into the expected key for this path.
			assertArrayEquals(KeyServerStandIn.keyFor("/CAB/keyfile?r=12", null, new byte[0]), resp.body);
		}
		finally
		{
			server.stop();
		}
	}
}
