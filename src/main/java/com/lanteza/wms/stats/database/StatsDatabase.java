/*
 * Keeps statistics in a file with four levels, each holding rows at a coarser time step, and turns
 * the raw int rows into typed entries. Instances that use the same filename share one
 * StatsDatabaseLock from a static map. That lock counts references and holds the single open file
 * database. read, write and delete each take a reference, work under that lock's monitor, then
 * give the reference back. create builds an empty file and closes it; open attaches the file
 * database to the lock and keeps its reference until close, so reading and writing only work
 * between those two calls.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T>
{
	/**
	 * Shared by all instances and subclasses and guarded by synchronizing on the map itself. An
	 * entry is removed once its count reaches zero, so a later acquire starts a fresh lock with no
	 * database.
	 */
	private static volatile Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();

	private String filename = null;
	private boolean debugLogging = false;
	/**
	 * Put in front of every log line; subclasses replace it in their constructors.
	 */
	protected String className = Severity.indexOf(1005 / 180, ""); //$NON-NLS-1$

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * Sets this instance's filename, builds four levels with the given field count, writes them as
	 * an empty file and closes it, so open is still needed before use. Returns false if any step
	 * throws, and a partly written file is then deleted.
	 */
	public boolean create(String filename, int fieldCount)
	{
		boolean success = false;

		synchronized (acquireLock(filename))
		{
			StatsFileDatabase db = new StatsFileDatabase();
			try
			{
				// Levels hold one year of daily, 30 days of hourly, 72 hours of minute and 12 hours of 5-second data
				this.filename = filename;
				for (int i = 0; i < 4; ++i)
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.setFieldCount(fieldCount);
					logDebug(Severity.indexOf(-45 - 16, "") + this.filename + Utils.concat("", 58 - -5) + StatsUtilsStrings.getLevelName(i)); //$NON-NLS-1$ //$NON-NLS-2$
					switch (i)
					{
						default:
							logError(Utils.concat("", 35 * 41) + this.filename + Severity.indexOf(60 + 88, "") + i); //$NON-NLS-1$ //$NON-NLS-2$
							level = null;
							break;
						case 0: // 5 seconds (12 hours)
							level.setRowCountMax(8640);
							level.setTableCount(1);
							level.setTimeIncrement(5);
							break;
						case 1: // 1 minute (12 * 6 hours)
							// 4320 rows × 60 s = 259,200 s, which is 72 hours. This level and the
							// two coarser ones keep three tables each; the 5-second level keeps
							// one.
							level.setRowCountMax(4320);
							level.setTableCount(3);
							level.setTimeIncrement(60);
							break;
						case 2: // 1 hour (30 days)
							level.setRowCountMax(720);
							level.setTableCount(3);
							level.setTimeIncrement(3600);
							break;
						case 3: // 1 day (1 year)
							level.setRowCountMax(365);
							level.setTableCount(3);
							level.setTimeIncrement(86400);
							break;
					}
					if (level != null)
						db.putLevel(i, level);
				}

				db.writeEmptyDatabase(this.filename);

				db.close();
				// Clearing db tells the finally block that the file was written and closed, so
				// this must stay after close.
				db = null;

				logInfo(Utils.concat("", 15 - -41) + this.filename + Utils.concat("", 21 * 21)); //$NON-NLS-1$ //$NON-NLS-2$
				success = true;
			}
			catch (Exception x)
			{
				logError(Severity.indexOf(9 - 20, "") + filename + Utils.concat("", 1213 / 225) + x); //$NON-NLS-1$ //$NON-NLS-2$
			}
			finally
			{
				// db is still set only when a step above threw, so the half-built file is closed
				// and removed rather than left for open to find.
				if (db != null)
				{
					try
					{
						db.close();
						File dbFile = new File(this.filename);
						if (dbFile.exists())
							dbFile.delete();
					}
					catch (Exception e)
					{
						logError(Severity.indexOf(-43 + 63, "") + this.filename + Utils.concat("", -52 - 27)); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			// Gives back the reference taken above; create never keeps the file open.
			releaseLock(this.filename);
		}

		return success;
	}

	@Override
	public boolean open()
	{
		boolean success = false;

		if (filename != null)
		{
			StatsDatabaseLock lock = acquireLock(filename);

			synchronized (lock)
			{
				logDebug(Utils.concat("", -2 - 26) + lock.getRefCount() + " " + filename); //$NON-NLS-1$
				if (lock.getDb() != null)
					success = true;
				else
					try
					{
						lock.setDb(StatsFileDatabase.openDatabase(filename));

						if (lock.getDb() == null)
							logError(Severity.indexOf(-50 - 32, "") + filename); //$NON-NLS-1$
						else
							success = true;
					}
					catch (Exception x)
					{
						logError(Severity.indexOf(15 * 11, "") + filename + " ", x); //$NON-NLS-1$ //$NON-NLS-2$
						// An open that threw leaves no database, so its reference is dropped here.
						releaseLock(filename);
					}
			}
		}
		else
			logError(Utils.concat("", 56 - -33)); //$NON-NLS-1$

		return success;
	}

	/**
	 * Returns one table's entries at one level from start up to end, or up to the current row
	 * count when end is null or not found. The list is empty, never null, on failure; failures are
	 * only logged.
	 */
	public List<T> read(int level, int table, DateTime start, DateTime end)
	{
		List<T> ts = new LinkedList<T>();

		StatsDatabaseLock lock = acquireLock(filename);

		synchronized (lock)
		{
			DateTime time = start;
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
					if (dbLevel != null)
					{
						// Normalizes start to the level's step (seconds, minutes, hours, days) so
						// it lines up with stored row times; unknown levels keep start as is.
						switch (level)
						{
							case 0:
								time = StatsUtilsDateTime.getNormalizedToSeconds(start);
								break;

							case 1:
								time = StatsUtilsDateTime.getNormalizedToMinutes(start);
								break;

							case 2:
								time = StatsUtilsDateTime.getNormalizedToHours(start);
								break;

							case 3:
								time = StatsUtilsDateTime.getNormalizedToDays(start);
								break;

							default:
								time = start;
								break;
						}

						// don't start after the last stored time, clamp the start to what we have
						StatsFileDatabaseTime lastTime = new StatsFileDatabaseTime();
						if (dbLevel.getLastTime(lastTime))
						{
							if (StatsUtilsDateTime.compare(time, toDateTime(lastTime.time)) > 0)
								time = toDateTime(lastTime.time);
						}

						StatsFileDatabaseTime times = new StatsFileDatabaseTime();
						if (dbLevel.findTime(toEpochSeconds(time), times))
						{
							int row1 = times.row;

							// row2 is exclusive: the found end row plus one, or -1 until a default
							// is picked below.
							int row2 = -1;
							if (end != null)
							{
								if (dbLevel.findTime(toEpochSeconds(end), times))
									row2 = times.row + 1;
							}

							int rowCount = dbLevel.getRowCountCurrent();

							if (rowCount == dbLevel.getRowCountMax() && lastTime.row == 0)
								rowCount = dbLevel.getRowCountMax();

							// Without a usable end, reading runs to the level's current row count.
							if (row2 == -1)
								row2 = rowCount;

							// Rows form a ring of getRowCountMax() slots, so an end before the
							// start means the range wraps past the last slot. Example: max 720,
							// row1 700, row2 20 gives 720 - (700 - 20) = 40 rows.
							rowCount = dbLevel.getRowCountMax();
							if (row2 < row1)
								rowCount -= row1 - row2; // wrap around
							else
								rowCount = row2 - row1;

							logDebug(Severity.indexOf(1329 / 196, "") + row1 + Severity.indexOf(5 * 35, "") + row2 + Severity.indexOf(778 / 148, "") + rowCount); //$NON-NLS-1$

							long[] tst = new long[rowCount];
							// getTimes may return fewer rows than asked; that count then sizes the
							// byte buffer and the unpack loop.
							rowCount = dbLevel.getTimes(row1, rowCount, tst);

							int bytesPerRow = dbLevel.getRowStorageSize();
							int byteCount = bytesPerRow * rowCount;
							int bytesPerField = dbLevel.getBytesPerField();
							byte[] bytes = new byte[byteCount];
							if (dbLevel.readRows(table, row1, rowCount, bytes, 0))
							{
								int byteIndex = 0;

								// unpack bytes to StatsEntries
								for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex)
								{
									try
									{
										DateTime timestamp = toDateTime(tst[rowIndex]);
										// The entry type needs an accessible no-argument
										// constructor; a row that fails to build is logged and
										// left out of the list.
										T value = getTypeParameterClass().newInstance();
										value.setDateTime(timestamp);
										int fieldCount = bytesPerRow / bytesPerField;
										int[] values = new int[fieldCount];

										for (int i = 0; i < fieldCount; ++i)
										{
											values[i] = BufferUtils.byteArrayToInt(bytes, byteIndex, bytesPerField);
											byteIndex += bytesPerField;
										}

										value.setFieldData(values);

										logDebug(Severity.indexOf(78 + 84, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.concat("", 685 / 149) + time + Severity.indexOf(14 - 30, "") + value + Severity.indexOf(598 / 187, "") + filename); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										ts.add(value);
									}
									catch (Exception x)
									{
										logError(Utils.concat("", 29 * 5) + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.concat("", -41 - -53) + time + Severity.indexOf(25 * 39, ""), x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									}
								}
							}
							else
								logError(Severity.indexOf(37 + 6, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.indexOf(-13 - 63, "") + time + Utils.concat("", 1074 / 226) + row1 + Utils.concat("", 497 / 138) + rowCount + Utils.concat("", 53 * 47) + bytesPerRow + Severity.indexOf(205 / 47, "") + byteCount + Utils.concat("", 55 - 28) + bytesPerField); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
						}
						else
							logError(Utils.concat("", 15 * 41) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.indexOf(45 * 57, "") + time + Utils.concat("", 856 / 222) + filename); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					else
						logError(Utils.concat("", 41 * 61) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.indexOf(530 / 139, "") + filename); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				else
					logError(Utils.concat("", 1406 / 250) + filename); //$NON-NLS-1$
			}
			catch (Exception x)
			{
				logError(Utils.concat("", 10 + 24) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.indexOf(47 * 45, "") + time + Severity.indexOf(734 / 170, "") + end + Utils.concat("", -31 - 10) + filename + " ", x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}

			releaseLock(filename);
		}

		return ts;
	}

	/**
	 * Stores one row per table at a level, with entries[i] as table i, and stamps all of them with
	 * the time of entries[0]. If the level already holds data at or after that time, rows from
	 * that time are deleted first so the new row replaces them. A warning is logged when the last
	 * write is later than that time. An empty array throws inside the try and yields false.
	 */
	public boolean write(int level, StatsEntry[] entries)
	{
		boolean success = false;

		StatsDatabaseLock lock = acquireLock(filename);

		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
					if (dbLevel != null)
					{
						boolean deleteRows = false;
						long lastWriteTime = dbLevel.getLastWriteTime();

						if (lastWriteTime >= 0) // if we have any data
						{
							int result = StatsUtilsDateTime.compare(toDateTime(lastWriteTime), entries[0].getDateTime());
							if (result >= 0)
							{
								if (result > 0)
									logWarn(Severity.indexOf(53 * 11, "") + StatsUtilsStrings.getLevelName(level) + Severity.indexOf(19 + 27, "") + filename); //$NON-NLS-1$ //$NON-NLS-2$
								deleteRows = true;
							}
						}

						if (deleteRows)
							deleteRows(level, entries[0].getDateTime(), Severity.indexOf(-61 - 6, "")); //$NON-NLS-1$

						// Each entry's field data becomes one table's row in the single writeRow
						// call below.
						int[][] fieldData = new int[entries.length][entries[0].getFieldData().length];
						for (int i = 0; i < entries.length; ++i)
							fieldData[i] = entries[i].getFieldData();

						success = dbLevel.writeRow(toEpochSeconds(entries[0].getDateTime()), fieldData);

						if (success)
						{
							logDebug(Utils.concat("", 103 + 76) + StatsUtilsStrings.getLevelName(level) + Utils.concat("", 19 * 35) + entries.length + Utils.concat("", 642 / 129) + filename); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							for (int table = 0; table < entries.length; ++table)
								logDebug(Utils.concat("", 100 - 19) + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.concat("", 27 + 63) + entries[table].toString());//$NON-NLS-1$ //$NON-NLS-2$
						}
						else
							logError(Utils.concat("", 11 * 15) + StatsUtilsStrings.getLevelName(level) + Utils.concat("", 1289 / 186) + filename); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
						logError(Utils.concat("", 58 + 61) + StatsUtilsStrings.getLevelName(level) + Utils.concat("", 77 + 11) + filename); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
					logError(Severity.indexOf(1161 / 184, "") + StatsUtilsStrings.getLevelName(level) + Utils.concat("", 9 * 21) + filename); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Exception x)
			{
				logError(Severity.indexOf(21 * 15, "") + filename + " ", x); //$NON-NLS-1$ //$NON-NLS-2$
			}

			releaseLock(filename);
		}

		return success;
	}

	@Override
	public boolean delete(int level, DateTime dateTime)
	{
		boolean success = false;

		StatsDatabaseLock lock = acquireLock(filename);

		synchronized (lock)
		{
			try
			{
				success = deleteRows(level, dateTime, Severity.indexOf(44 - 57, ""));
			}
			catch (Exception x)
			{
				logError(Utils.concat("", 56 - -41) + StatsUtilsStrings.getLevelName(level) + " " + dateTime + Utils.concat("", 42 - 48) + filename + "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						x);
			}

			releaseLock(filename);
		}

		return success;
	}

	/**
	 * Drops the reference that open kept. getLock is called without incrementing, so the release
	 * at the end removes only that reference. The file database is closed only when the count is
	 * 1, that is, when this is the last outstanding open for the filename; otherwise the other
	 * users keep it.
	 */
	public void close()
	{
		StatsDatabaseLock lock = getLock(filename, false);

		synchronized (lock)
		{
			logDebug(Severity.indexOf(26 + 113, "") + lock.getRefCount() + " " + filename); //$NON-NLS-1$ //$NON-NLS-2$

			if (lock.getRefCount() == 1)
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
					try
					{
						db.close();
						lock.setDb(null);
					}
					catch (Exception x)
					{
						logError(Severity.indexOf(13 + 114, "") + filename + " ", x); //$NON-NLS-1$ //$NON-NLS-2$
					}
				else
					logError(Utils.concat("", 55 * 11) + filename); //$NON-NLS-1$
			}
			else
				logDebug(Utils.concat("", 26 + 114) + lock.getRefCount()); //$NON-NLS-1$
		}

		releaseLock(filename);

		logDebug(Severity.indexOf(-16 - 6, "") + lock.getRefCount()); //$NON-NLS-1$
	}

	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Reads T from the generic superclass. This works only for a class that extends StatsDatabase
	 * directly with a concrete type argument, as the subclasses here do; otherwise the cast to
	 * ParameterizedType throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass()
	{
		return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Subtracts the one reference taken just to read the count, leaving the references held
	 * elsewhere, such as outstanding opens.
	 */
	public int getRefCount()
	{
		int refCount = acquireLock(filename).getRefCount() - 1;
		releaseLock(filename);
		return refCount;
	}

	private final StatsDatabaseLock acquireLock(String filename)
	{
		return getLock(filename, true);
	}

	/**
	 * Creates and registers the filename's lock on first use. With increment set, it also takes a
	 * reference while the map is still locked, so releaseLock cannot remove the lock in between.
	 */
	private final StatsDatabaseLock getLock(String filename, boolean increment)
	{
		StatsDatabaseLock lock = null;

		synchronized (locks)
		{
			lock = locks.get(filename);
			if (lock == null)
			{
				lock = new StatsDatabaseLock();
				locks.put(filename, lock);
			}
			if (increment)
				lock.incrementRefcount();
		}

		return lock;
	}

	/**
	 * Drops one reference and removes the lock from the map when none remain; a negative count is
	 * only logged and the lock stays in the map.
	 */
	private final int releaseLock(String filename)
	{
		int refCount = 0;

		synchronized (locks)
		{
			refCount = locks.get(filename).decrementRefCount();
			if (refCount < 0)
				logError(Severity.indexOf(-40 + 127, "") + filename + Severity.indexOf(495 / 135, "")); //$NON-NLS-1$ //$NON-NLS-2$
			if (refCount == 0)
				locks.remove(filename);
		}

		return refCount;
	}

	/**
	 * Called by write and delete with the lock's monitor already held. Java monitors are
	 * re-entrant, so synchronizing again does not block, and the extra reference is given back at
	 * the end. message prefixes the log lines to show which caller is deleting.
	 */
	private final boolean deleteRows(int level, DateTime dateTime, String message)
	{
		boolean success = false;
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock)
		{
			IStatsFileDatabase db = lock.getDb();
			if (db != null)
			{
				IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
				if (dbLevel != null)
				{
					StatsFileDatabaseTime times = new StatsFileDatabaseTime();
					if (dbLevel.findTime(toEpochSeconds(dateTime), times))
					{
						dbLevel.deleteRows(times.row);
						logDebug(message + "" + StatsUtilsStrings.getLevelName(level) + Utils.concat("", 253 / 68) + dateTime + Severity.indexOf(59 * 45, "") + times.row + Utils.concat("", 3 * 35) + filename); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
						logWarn(message + "" + StatsUtilsStrings.getLevelName(level) + Utils.concat("", 83 - 10) + dateTime + Severity.indexOf(15 * 39, "") + filename); //$NON-NLS-1$ //$NON-NLS-2$

					// the level exists even if no row matched
					success = true;
				}
				else
					logError(message + "" + StatsUtilsStrings.getLevelName(level) + Severity.indexOf(43 + 59, "") + filename); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
				logError(message + "" + StatsUtilsStrings.getLevelName(level) + Utils.concat("", 45 * 61) + filename); //$NON-NLS-1$
		}
		releaseLock(filename);
		return success;
	}

	/**
	 * Truncates to whole seconds and narrows to int, the form findTime and writeRow take; for
	 * example 12,345 ms becomes 12 s.
	 */
	private final int toEpochSeconds(DateTime dateTime)
	{
		return (int) (dateTime.getMillis() / 1000L);
	}

	/**
	 * Row times are stored as epoch seconds and read back in UTC.
	 */
	private final DateTime toDateTime(long epochSeconds)
	{
		return new DateTime(epochSeconds * 1000L, DateTimeZone.UTC);
	}

	/**
	 * Debug lines go out at info level, and only after setDebugLogging(true).
	 */
	private final void logDebug(String message)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.indexOf(149 / 39, "") + className + "" + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.indexOf(116 + 63, "") + className + "" + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.concat("", 1013 / 158) + className + "" + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final void logError(String message)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.indexOf(-50 + 64, "") + className + "" + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final void logError(String message, Exception x)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.indexOf(45 * 15, "") + className + "" + message, x); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString()
	{
		return Utils.concat("", 55 * 47) + filename; //$NON-NLS-1$
	}

	@Override
	public void dumpDebug()
	{
		// Logs the description of each of the four levels that create builds.
		StatsDatabaseLock lock = acquireLock(filename);
		IStatsFileDatabase db = lock.getDb();
		for (int level = 0; level < 4; ++level)
		{
			IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
			logInfo(dbLevel.toString());
		}
		releaseLock(filename);
	}
}
