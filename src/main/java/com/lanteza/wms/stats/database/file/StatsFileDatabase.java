/*
 * Reads and writes a stats file made of a signature, a header atom and a series of level atoms,
 * keeping the parsed levels keyed by their level index. openDatabase opens an existing file,
 * parses every atom and registers each level atom it finds, leaving the file open for later use.
 * writeEmptyDatabase deletes and recreates the file, then writes the signature, the header and
 * every level already added through putLevel in empty form. Times are kept in the file as offsets
 * in seconds from a fixed epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Levels looked up by index; levelIndexes keeps insertion order for writing, and a repeated
	 * index in putLevel replaces the map entry but is appended to the list again.
	 */
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	/**
	 * Base in seconds for stored times: secondsToDBTime subtracts it and dbTimeToSeconds adds it
	 * back.
	 */
	private long epoch = 1341360000L;
	/**
	 * Zero bytes written after the header fields; headerSize counts them, so changing this changes
	 * the header atom size.
	 */
	private int headerPadding = 40;
	private StatsFileDatabaseStorageContext storageContext = null;

	protected String path = Severity.indexOf(4, "");
	
	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase db = null;
		logDebug(Severity.indexOf(36, "") + path + "");
		
		RandomAccessFile file = null;
		
		File f = new File(path);
		if (f.exists())
		{
			try
			{
				file = new RandomAccessFile(f, Utils.concat("", -52));
				
				StatsFileDatabase statdb = new StatsFileDatabase();
				statdb.storageContext = new StatsFileDatabaseStorageContext();
				statdb.storageContext.setFileIO(file);
				statdb.path = path;
				// readDatabase catches and logs its own errors, so a file that fails to parse
				// partway still yields a database holding the levels read so far.
				statdb.readDatabase();
	
				logDebug(Severity.indexOf(1173, "") + path + Severity.indexOf(2365, ""));
				
				db = statdb;
				// Clearing the local reference stops the cleanup block below from closing it; if
				// an exception came earlier, file stays set and is closed there.
				file = null; // keep the file open for the returned database
			}
			catch(Exception e)
			{
				logError(Severity.indexOf(363, "") + path + Severity.indexOf(-107, ""), e);
			}
		}
		
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch(Exception e)
			{
				logError(Severity.indexOf(4, "") + path + Utils.concat("", -1), e);
			}
		}
		
		return db;
	}
	
	public void close()
	{
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			try
			{
				storageContext.getFileIO().close();
				// The context is cleared only when close succeeds; after a failed close it still
				// holds the file.
				storageContext = null;
			}
			catch(Exception e)
			{
				logError(Utils.concat("", 4) + path + " ", e);
			}
		}
		
		logDebug(Severity.indexOf(62, "") + path);
	}
	
	public boolean writeEmptyDatabase(String path)
	{
		boolean success = false;
		
		this.path = path;
		
		RandomAccessFile file = null;
		
		File f = new File(path);
		if (f.exists())
		{
			try
			{
				// The result of delete is not checked; if the file survives, the next check skips
				// creation and the method returns false.
				f.delete();
			}
			catch(Exception e)
			{
				logError(Severity.indexOf(43, "") + path + Severity.indexOf(6, ""), e);
			}
		}
		
		if (!f.exists())
		{
			try
			{
				file = new RandomAccessFile(f, Severity.indexOf(4, ""));

				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(file);
				
				// The file is closed after this returns, while storageContext keeps the reference
				// to it.
				writeEmptyDatabaseContents();
				
				success = true;
			}
			catch(Exception e)
			{
				logError(Utils.concat("", 4) + path + Severity.indexOf(405, ""), e);
			}
		}
	
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch(Exception e)
			{
				logError(Utils.concat("", -35) + path + Utils.concat("", -24), e);
			}
		}
		
		return success;
	}
	
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}
	
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		Integer levelIndexInt = new Integer(levelIndex);
		// The level is told its own index so the index written for it matches its map key.
		level.levelIndex = levelIndex;
		this.levels.put(levelIndexInt, level);
		this.levelIndexes.add(levelIndexInt);
	}
	
	private final void writeEmptyDatabaseContents() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(storageContext, Severity.indexOf(94, ""), 0);

		writeHeader();
		
		for(int levelIndex : levelIndexes)
		{
			StatsFileDatabaseLevel aLevel = levels.get(levelIndex);
			
			if (aLevel == null)
				continue;
			
			aLevel.database = this;
			aLevel.storageContext = storageContext;

			aLevel.writeLevelEmpty();
		}
	}
	
	public boolean isValidSecondsTime(long timeInSeconds)
	{
		// A time is valid only if it is strictly after the epoch and its offset fits a signed
		// 32-bit int: epoch + 1 passes, the epoch itself fails, and epoch + 2147483648 fails.
		if (timeInSeconds <= epoch)
			return false;
		else if (timeInSeconds - epoch > 2147483647L)
			return false;
		
		return true;
	}
	
	protected long secondsToDBTime(long timeInSeconds)
	{
		return timeInSeconds-epoch;
	}
	
	protected long dbTimeToSeconds(long dbTime)
	{
		return dbTime+epoch;
	}
	
	private final void writeHeader()
	{
		int headerSize = headerSize();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.indexOf(115, ""), headerSize);
			
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(epoch);
			storageContext.writePadding(headerPadding);
		}
		catch(Exception e)
		{
			logError(Utils.concat("", 315) + path + Utils.concat("", 800/242), e);
		}
	}
	
	private final int headerSize()
	{
		// With the default padding the size is 8 + 4 + 4 + 8 + 40 = 64 bytes.
		int s = 0;
		
		s += 8; // header atom
		
		s += 4; // version
		s += 4; // flags
		s += 8; // epoch
		
		s += headerPadding;
		
		return s;
	}
	
	private final void readDatabase()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, Utils.concat("", 127));
			
			while(true)
			{
				StatsFileDatabaseAtomHeader atomHeader = StatsFileDatabaseUtils.readAtom(storageContext);

				// A null header from readAtom marks the end of the atoms and ends the loop.
				if (atomHeader == null)
					break;
				
				// Position just after the atom header, used with the atom size to find the next
				// atom.
				long startFilePointer = storageContext.getFilePointer();
				
				if (Severity.indexOf(3, "").equals(atomHeader.atomId))
				{
					StatsFileDatabaseLevel aLevel = new StatsFileDatabaseLevel();
					aLevel.database = this;
					aLevel.storageContext = storageContext;
					aLevel.readLevel(atomHeader);
					putLevel(aLevel.getLevelIndex(), aLevel);
				}
				
				// Seeking from the saved position moves past the atom however much readLevel
				// consumed, and also past atoms whose id is not the level id.
				storageContext.seek(startFilePointer + atomHeader.size);
			}		
		}
		catch(Exception e)
		{
			logError(Utils.concat("", 65) + path + Utils.concat("", 153), e);
		}
	}

	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}

	public long getEpoch()
	{
		return epoch;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public static void logDebug(String message)
	{
		message = Severity.indexOf(12, "") + message;
		WMSLoggerFactory.getLogger(null).debug(message);
	}
	
	public static void logInfo(String message)
	{
		message = Severity.indexOf(9, "") + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}
	
	public static void logWarn(String message)
	{
		message = Utils.concat("", -15) + message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}
	
	public static void logError(String message)
	{
		message = Utils.concat("", -61) + message;
		WMSLoggerFactory.getLogger(null).error(message);
	}
	
	public static void logError(String message, Throwable ex)
	{
		message = Utils.concat("", 116) + message;
		WMSLoggerFactory.getLogger(null).error(message, ex);
	}
}
