package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/*
 * RandomAccessFile that also takes an empty or unknown mode: then an existing file opens for reading
 * (and writing when it is writable) and a missing one is created.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		this(new File(name), mode);
	}

	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, toMode(file, mode));
	}

	private static String toMode(File file, String mode)
	{
		// The four RandomAccessFile modes pass through unchanged. Any other mode, including null
		// or empty, is chosen from the file. The literal comes first, so a null mode does not
		// throw.
		if ("r".equals(mode) || "rw".equals(mode) || "rws".equals(mode) || "rwd".equals(mode))
			return mode;
		// An existing file that cannot be written opens "r". Otherwise the mode is "rw", which
		// creates a missing file.
		if (file.exists() && !file.canWrite())
			return "r";
		return "rw";
	}
}
