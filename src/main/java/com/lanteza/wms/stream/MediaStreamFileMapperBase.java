package com.lanteza.wms.stream;

import java.io.File;

/**
 * Default stream to file mapping: the stream name (with its extension) under the application's storage folder.
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		// Uses the stream's own name, extension and query.
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * The query is not used.
	 */
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return toFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return toFile(stream, name, ext);
	}

	/**
	 * Resolves the name under the application instance's storage folder.
	 */
	protected File toFile(IMediaStream stream, String name, String ext)
	{
		String dir = stream.getStreams().getAppInstance().getStreamStoragePath();
		// "clip" with "flv" gives "clip.flv"; "clip.mp4" with "mp4" stays; no extension keeps the
		// name.
		String fileName = (ext == null || ext.length() == 0 || name.endsWith("." + ext)) ? name : name + "." + ext;
		return new File(dir, fileName);
	}
}
