package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.LicenseHolder;

import org.junit.Test;

public class ServerLicenseTest
{
	@Test
	public void withoutKeyLicensedUsesAreRefused()
	{
		Server server = Server.getInstance();
		// With no key installed, every licence type from 0 to 19 refuses a new connection.
		for (int type = 0; type < 20; type++)
			assertFalse(server.getLicenseCounter(type).validateNewConnection(new LicenseHolder(), new byte[0]));
		assertFalse(server.getConnectionCounter().validateNewConnection(new ConnectionHolder(null), new byte[0]));
		// A key-shaped string that does not decode is rejected.
		assertFalse(Server.decodeSS("ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZ0123456"));
	}
}
