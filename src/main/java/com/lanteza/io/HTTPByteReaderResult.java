package com.lanteza.io;

/*
 * The answer to one HTTP byte range request: the whole response (header then content) and its parts' lengths.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	/**
	 * Content starts at buffer offset headerLength.
	 */
	public long headerLength = 0;
	public int status = 0;
}
