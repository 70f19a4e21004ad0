package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/*
 * Base of readers that keep their own read position.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	/**
	 * This position belongs to the object, not to a file. seek and getFilePointer only set and
	 * report this field.
	 */
	protected long pos = 0;
	protected int direction = 1;

	public RandomAccessReaderBase()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract int read(byte[] buf, int off, int len);

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// Stores pos exactly as given, negative values included.
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// The path is the media name alone, and basePath is not prepended.
		return mediaName;
	}

	public boolean exists()
	{
		// These defaults describe a missing, empty file with time 0 until a subclass overrides
		// them.
		return false;
	}

	public long lastModified()
	{
		return 0;
	}

	public long length()
	{
		return 0;
	}
}
