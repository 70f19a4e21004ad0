package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * One AuthenticationPasswordFile per password file path, shared by all users of the file.
 */
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> files = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	/**
	 * Keyed by absolute path, so different relative paths to one file share an entry; synchronized
	 * so two threads never create two objects for one path. Entries are never removed.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = files.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			files.put(key, passwordFile);
		}
		return passwordFile;
	}
}
