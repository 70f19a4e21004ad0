package com.lanteza.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/*
 * File helpers: versioning, copying, deleting, traversing, safe file names.
 */
public class FileUtils
{
	public static void closeQuietly(Closeable closeable)
	{
		// null is ignored, and close failures are swallowed.
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	/*
	 * Moves an existing file out of the way: name.ext becomes name_0.ext (or the next free number).
	 */
	public static File versionFile(File file)
	{
		// Returns null when there is nothing to move or when the rename fails.
		if (!file.exists())
			return null;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 treats a leading dot as part of the name, so ".cfg" becomes ".cfg_0".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		// Stops at the first unused number. For example, if name_0.ext exists, name_1.ext is tried
		// next.
		for (int i = 0; ; i++)
		{
			File versioned = new File(file.getParentFile(), base + "_" + i + ext);
			if (!versioned.exists())
				return file.renameTo(versioned) ? versioned : null;
		}
	}

	/*
	 * Copies src to dst (replacing it), keeping the modification time.
	 */
	public static void copyFile2(File src, File dst) throws IOException
	{
		// COPY_ATTRIBUTES is what keeps the modification time.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/*
	 * Deletes a folder and everything in it.
	 */
	public static boolean deleteFolder(File folder)
	{
		// listFiles is null for a non-folder or on an I/O error. In that case only the folder
		// itself is deleted.
		File[] children = folder.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
					deleteFolder(child);
				else
					child.delete();
			}
		}
		// The result reflects only the folder's own delete, which fails if any child remained.
		return folder.delete();
	}

	public static boolean deleteDirectory(File dir)
	{
		// Returns false for a null or missing dir.
		return dir != null && dir.exists() && deleteFolder(dir);
	}

	/*
	 * Calls process.onFile for every file and folder below dir.
	 */
	public static void traverseDirectory(File dir, IFileProcess process)
	{
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children)
		{
			// Each folder is reported before its contents.
			process.onFile(child);
			if (child.isDirectory())
				traverseDirectory(child, process);
		}
	}

	/*
	 * name with the characters that are not allowed in file names replaced by '_'.
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	/*
	 * A stream name (which may hold a path and a query) as one valid file name.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		if (streamName == null)
			return null;
		int q = streamName.indexOf('?');
		// The query is dropped before cleaning, so "a/b.mp4?x=1" becomes "a_b.mp4".
		if (q >= 0)
			streamName = streamName.substring(0, q);
		return toValidFilename(streamName);
	}
}
