package com.lanteza.wms.bootstrap;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class BootstrapServerTest
{
	// true if the port accepts a connection within a second
	private static boolean connects(int port) throws InterruptedException
	{
		for (int i = 0; i < 10; i++)
		{
			try
			{
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				socket.close();
				Thread.sleep(100);
			}
			catch (java.io.IOException e)
			{
				return false;
			}
		}
		return true;
	}

	@Test
	public void startsVHostBindsHostPortAndStops() throws Exception
	{
		File home = Files.createTempDirectory("serverhome").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		for (File f : new File("conf").listFiles())
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(Bootstrap.PROP_SERVER_HOME, home.getAbsolutePath());

		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();

		// a VHost listener gives the VHost a loopback host port when it initializes
		IVHostNotify hostPortAdder = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(port);
				vhost.getHostPortsList().add(hostPort);
			}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};
		VHostSingleton.addVHostListener(hostPortAdder);

		Thread main = new Thread()
		{
			public void run()
			{
				try
				{
					Bootstrap.main(new String[] {"start"});
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		main.start();
		Server server = Server.getInstance();
		for (int i = 0; i < 100 && !server.isRunning(); i++)
			Thread.sleep(50);
		assertTrue(server.isRunning());
		assertEquals(new File(home, "conf/VHosts.xml").toURI().toString(), Bootstrap.getVHostsXMLURL());

		// the VHosts.xml reader's element names are hidden strings, so the VHost item it would give is added here
		VHostItem item = new VHostItem();
		item.setName("_defaultVHost_");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(item.getName(), item);
		server.startVHost("_defaultVHost_");

		assertTrue(server.isVHostRunning("_defaultVHost_"));
		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
		assertEquals("_defaultVHost_", vhost.getName());
		assertEquals(home.getAbsolutePath(), vhost.getHomePath());
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
		socket.close();

		server.stopServer();
		main.join(5000);
		assertFalse(main.isAlive());
		assertFalse(server.isVHostRunning("_defaultVHost_"));
		assertFalse(connects(port));
		VHostSingleton.removeApplicationListener(hostPortAdder);
	}
}
