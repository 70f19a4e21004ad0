package com.lanteza.io;

import static org.junit.Assert.*;

import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;

public class DirectRandomAccessWriterTest
{
	@Test
	public void writesToTheStreamsWriteLocation() throws Exception
	{
		File dir = Files.createTempDirectory("writer").toFile();
		final File readFile = new File(dir, "read.flv");
		final File writeFile = new File(dir, "write.flv");
		// a stream whose read and write storage locations differ
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreamFileForRead"))
					return readFile;
				if (method.getName().equals("getStreamFileForWrite"))
					return writeFile;
				return null;
			}
		});

		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(null, stream, dir.getPath(), "rec", "flv");
		writer.open();
		writer.write(new byte[]{1, 2, 3}, 0, 3);
		writer.close();

		assertEquals(3, writeFile.length());
		assertFalse(readFile.exists());
	}
}
