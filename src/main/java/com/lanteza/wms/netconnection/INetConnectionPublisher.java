package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/*
 * Writes the media a NetConnection publishes; returns the bytes written.
 */
public interface INetConnectionPublisher
{
	/**
	 * The return value is added to the connection's output and media byte counts.
	 */
	public int play(INetConnection netConnection, OutputStream out, long[] info);
}
