package com.lanteza.wms.bootstrap;

import static org.junit.Assert.*;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BootstrapServerTest
{
	// true if the port accepts a connection within a second
	private static boolean connects(int port) throws InterruptedException
	{
		// There are ten tries 100 ms apart, and all must connect. The first refusal or 1 s timeout
		// returns false.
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
		// This copies conf from the working directory, so the test must run where that folder
		// exists. listFiles returns null otherwise.
		for (File f : new File("conf").listFiles())
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// This is set before Bootstrap.main runs on the other thread.
		System.setProperty(Bootstrap.PROP_SERVER_HOME, home.getAbsolutePath());

		// Port 0 asks for a free port. Closing the probe releases it for the host port.
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();

		// an HTTP provider on the host port records the vhost it is bound to
		final IVHost[] boundTo = new IVHost[1];
		final IHTTPProvider provider = new IHTTPProvider()
		{
			public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {}
			public void setProperties(WMSProperties properties) {}
			public void onBind(IVHost vhost, HostPort hostPort) { boundTo[0] = vhost; }
			public void onUnbind(IVHost vhost, HostPort hostPort) {}
		};
		final CountDownLatch startupStreamRun = new CountDownLatch(1);

		// a VHost listener gives the VHost a loopback host port when it initializes
		IVHostNotify hostPortAdder = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(port);
				hostPort.addHttpProvider(provider);
				vhost.getHostPortsList().add(hostPort);
				vhost.addStartupStream(new StartupStream()
				{
					public String getApplicationName()
					{
						startupStreamRun.countDown();
						return "live";
					}
				});
			}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};
		// The listener is registered before the server starts so that it is called when the vhost
		// initializes.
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
					// Start failures end the thread, and the isRunning assertion then fails.
					throw new RuntimeException(e);
				}
			}
		};
		main.start();
		Server server = Server.getInstance();
		// The server starts on the other thread; this waits up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !server.isRunning(); i++)
			Thread.sleep(50);
		assertTrue(server.isRunning());
		assertEquals(new File(home, "conf/VHosts.xml").toURI().toString(), Bootstrap.getVHostsXMLURL());

		// the VHosts.xml reader's element names are hidden strings, so the VHost item it would give is added here
		VHostItem item = new VHostItem();
		item.setName("_defaultVHost_");
		item.setConfigDir(home.getAbsolutePath());
		// The item must be in the map before startVHost looks it up by name.
		server.getVHostList().getVHostMap().put(item.getName(), item);
		server.startVHost("_defaultVHost_");

		assertTrue(server.isVHostRunning("_defaultVHost_"));
		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
		assertEquals("_defaultVHost_", vhost.getName());
		assertEquals(home.getAbsolutePath(), vhost.getHomePath());
		assertSame(vhost, boundTo[0]);
		// The application name may be asked for after startVHost returns, hence the bounded wait.
		assertTrue(startupStreamRun.await(5, TimeUnit.SECONDS));
		assertTrue(StatsManager.getInstance().isEnabled());
		// received datagrams are read through their backing array (RTPPort)
		assertFalse(org.apache.mina.common.ByteBuffer.allocate(16).isDirect());
		// a new application's first bandwidth sample has no base yet
		new Application("live", vhost).addIOPerformance(new IOPerformanceCounter());

		// a connection's events wait for the vhost's handler threads: while they are busy, a closed
		// connection stays in the vhost's session list
		final CountDownLatch release = new CountDownLatch(1);
		// One blocking task per core thread occupies every handler thread until release.
		for (int i = ((ThreadPoolExecutor)vhost.getHandlerThreadPool().getExecutor()).getCorePoolSize(); i > 0; i--)
			vhost.getHandlerThreadPool().execute(() -> { try { release.await(); } catch (InterruptedException e) {} });
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
		socket.close();
		// This is a fixed pause for the close to be seen.
		Thread.sleep(300);
		assertEquals(1, ((VHost)vhost).getSessions().size());
		release.countDown();
		// This waits up to 50 × 20 ms for the session to leave once the handlers are free.
		for (int i = 0; i < 50 && ((VHost)vhost).getSessions().size() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, ((VHost)vhost).getSessions().size());

		server.stopServer();
		assertFalse(StatsManager.getInstance().isEnabled());
		// The main thread must have returned within 5 s of stopServer.
		main.join(5000);
		assertFalse(main.isAlive());
		assertFalse(server.isVHostRunning("_defaultVHost_"));
		// After the stop, the host port must refuse connections.
		assertFalse(connects(port));
		VHostSingleton.removeApplicationListener(hostPortAdder);
	}
}
