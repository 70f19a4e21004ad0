package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream name to the file it is read from or recorded to.
 */
public interface IMediaStreamFileMapper
{
	/**
	 * Each direction has a stream-only form and one taking name, extension and query.
	 */
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
