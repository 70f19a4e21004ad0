package com.lanteza.wms.security;

import static com.lanteza.wms.httpstreamer.HTTPStreamerTestKit.fake;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ModuleRTMPAuthenticateTest
{
	@Test
	public void playOfAClientGivenNoSecureTokenIsRefused()
	{
		// the module's property names are empty at run time, so this one value is also the token key
		WMSProperties props = new WMSProperties();
		props.put("", "key");
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIdleWorkers", new IdleWorkersUtil());
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getProperties", props);
		app.put("getVHost", fake(IVHost.class, vhost));
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		module.onAppStart(fake(IApplicationInstance.class, app));

		// a client that connected through the flash version path, where no secure token is set up
		Client client = new Client(fake(IVHost.class, new HashMap<String, Object>()), 1);
		module.play(client, null, new AMFDataList());
		assertTrue(client.isShutdownClient());
	}
}
