package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// The loaded stream name map files, one per file path (reloaded when the file changes)
public class BuyDRMStreamNameMapFiles
{
	/**
	 * One shared instance. The delimiter is static as well, so setting it affects every user.
	 */
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = "/";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	/**
	 * Entries are keyed by absolute path, so different relative paths to one file share an entry.
	 * A null file returns null, and a stale entry is replaced by a newly loaded one.
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		if (file == null)
			return null;
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = this.mapFiles.get(key);
		if (mapFile == null || mapFile.needReload())
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			this.mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
