package com.lanteza.wms.logging;

import org.apache.log4j.Level;

import com.lanteza.wms.stream.IMediaStream;

/*
 * Told about every log event of the server logger.
 */
public interface ILogNotify
{
	/**
	 * Called before the message is written; the comment already carries any exception stack.
	 */
	public void onLog(Level level, String comment, IMediaStream stream, String event, String category, int statusCode, String path);
}
