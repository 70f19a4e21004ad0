/*
 * Writes prefixed log lines to one file under the server home and echoes each line to standard
 * output. All state is static, so every instance shares one writer, file and byte count. Each
 * write flushes, adds the string's length to the count, then either renames the file aside after
 * an error message or, past the size limit, moves it to the first free numbered name. After either
 * move the writer is null, so the next call to write only reopens the log.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
	/**
	 * Template for the log path, appended to the server home; openLog and the size rollover each
	 * derive a file name from it with String.replace.
	 */
	private static String suffix = Severity.indexOf(49 * 21, "");
	private static Logger instance = null;
	private static File logFile = null;
	private static BufferedWriter writer = null;
	/**
	 * Set only while an error method runs, so write rolls the log right after an error message.
	 */
	private static boolean inError = false;
	private static long bytesWritten = 0;
	/**
	 * Next number tried for a rolled file; it keeps rising across rollovers, and each probed name
	 * uses one up.
	 */
	private static int fileIndex = 1;
	private static String serverHome = null;

	public static Logger getInstance()
	{
		if (instance == null)
			instance = new Logger();

		return instance;
	}

	public Logger()
	{
		if (writer == null)
			openLog();
	}

	public void debug(String msg)
	{
		write(Utils.concat("", 35 * 17) + msg + '\n');
	}

	public void info(String msg)
	{
		write(Utils.concat("", 27 * 41) + msg + '\n');
	}

	public void warn(String msg)
	{
		write(Severity.indexOf(5 * 35, "") + msg + '\n');
	}

	public void error(String msg)
	{
		inError = true;
		write(Utils.concat("", 50 - -37) + msg + '\n');
		try
		{
			// the write above rolls the log and releases the writer
			if (writer != null)
				writer.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		inError = false;
	}

	public void error(String msg, Throwable e)
	{
		inError = true;
		write(Severity.indexOf(9 * 23, "") + msg + "" + e + Severity.indexOf(53 - -31, ""));
		try
		{
			if (writer != null)
				writer.flush();
		}
		catch (IOException gfe)
		{
			gfe.printStackTrace();
		}
		inError = false;
	}

	private static void openLog()
	{
		if (serverHome == null)
			serverHome = Bootstrap.getServerHome(1);
		String logName = serverHome + suffix.replace(Severity.indexOf(418 / 138, ""), "");
		logFile = new File(logName);
		try
		{
			writer = new BufferedWriter(new FileWriter(logFile));
			bytesWritten = logFile.length();
		}
		catch (IOException e)
		{
			System.out.println(Severity.indexOf(98 - 65, "") + e);
		}
	}

	private static void rollLog()
	{
		try
		{
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
			String name = logFile.getPath() + Utils.concat("", 702 / 230);
			File f = new File(name);
			logFile.renameTo(f);
			logFile = null;
			bytesWritten = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static void write(String s)
	{
		if (writer != null)
		{
			try
			{
				writer.write(s);
				writer.flush();
				// This counts chars, not bytes: the limit below trips once more than 1024*1024*100
				// = 104,857,600 chars are written since the last open or roll.
				bytesWritten += s.length();

				if (inError)
					rollLog();
				else if (bytesWritten > (1024 * 1024 * 100))
				{
					// move the full log aside under the first unused numbered name
					writer.close();
					writer = null;
					File f;
					do
					{
						f = new File(serverHome + suffix.replace(Utils.concat("", -18 - 39), "" + (fileIndex++)));
					}
					while (f.exists());
					logFile.renameTo(f);
					logFile = null;
					bytesWritten = 0;
				}
			}
			catch (Exception e)
			{

			}
			System.out.println(s);
		}
		else
			openLog();
	}
}
