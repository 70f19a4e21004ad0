package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The HTTP byte reader of the media cache's HTTP sources, against a one-request local server.
 */
public class MediaCacheHTTPByteReaderTest
{
	@Test(timeout = 20000)
	public void headWithoutProxyGoesToDestination() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread answer = new Thread(() ->
		{
			try (Socket s = server.accept())
			{
				InputStream in = s.getInputStream();
				in.read(new byte[4096]);
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				out.flush();
				in.read(new byte[4096]);
			}
			catch (Exception e)
			{
			}
		});
		answer.start();
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		try
		{
			reader.setDestinationAddress("127.0.0.1", server.getLocalPort());
			reader.init();
			assertNotNull(reader.head("/sample.mp4"));
		}
		finally
		{
			reader.close();
			server.close();
			answer.join();
		}
	}
}
