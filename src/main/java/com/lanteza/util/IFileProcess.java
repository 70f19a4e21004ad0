package com.lanteza.util;

import java.io.File;

/*
 * Called for each file found when traversing a directory.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
