package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;

/**
 * The DVR byte reader reads an HTTP response from its socket, however the response is split over reads.
 */
public class HTTPDvrByteReaderTest
{
	// answers each read with the next of the given pieces
	static class PiecesReader extends HTTPDvrByteReader
	{
		PiecesReader(String... pieces)
		{
			super("127.0.0.1", 80);
			Deque<byte[]> queue = new ArrayDeque<byte[]>();
			for (String piece : pieces)
				queue.add(piece.getBytes(StandardCharsets.US_ASCII));
			InputStream in = new InputStream()
			{
				public int read()
				{
					return -1;
				}

				public int read(byte[] b, int off, int len)
				{
					byte[] piece = queue.poll();
					if (piece == null)
						return -1;
					System.arraycopy(piece, 0, b, off, piece.length);
					return piece.length;
				}
			};
			OutputStream out = new ByteArrayOutputStream();
			socket = new Socket()
			{
				public InputStream getInputStream()
				{
					return in;
				}

				public OutputStream getOutputStream()
				{
					return out;
				}
			};
		}

		byte[] readHeader()
		{
			SendResult result = sendRequest(new byte[0], 0, false);
			return Arrays.copyOf(result.buffer, (int)result.headerLength);
		}
	}

	@Test
	public void headerOverTwoReadsIsKeptWhole()
	{
		PiecesReader reader = new PiecesReader("HTTP/1.1 200 OK\r\n", "Content-Length: 0\r\n\r\n");
		assertArrayEquals("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII), reader.readHeader());
	}
}
