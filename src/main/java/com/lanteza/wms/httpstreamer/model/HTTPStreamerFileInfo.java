package com.lanteza.wms.httpstreamer.model;

// Name, size and play length of a file an HTTP session streams (for logging)
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		// Extension is the text after the last dot, so "a.b.mp4" gives "mp4". A null name, or one
		// with no dot, leaves it null.
		int pos = fileName == null ? -1 : fileName.lastIndexOf('.');
		this.fileExt = pos >= 0 ? fileName.substring(pos + 1) : null;
	}

	public String getFileName()
	{
		return this.fileName;
	}

	public String getFileExt()
	{
		return this.fileExt;
	}

	public long getFileSize()
	{
		return this.fileSize;
	}

	public double getFileLength()
	{
		return this.fileLength;
	}
}
