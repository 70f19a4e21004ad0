package com.lanteza.wms.stats.database.file;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.File;
import java.io.RandomAccessFile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Statistics rows written to a level of the file database and read back from the file, as StatsDatabase does.
// The level's parts are laid out here in the order writeLevelEmpty writes them, without the atom headers: the
// atom ids and the file's open mode are hidden strings ("" at run time), so StatsFileDatabase can't open a file.
public class StatsFileDatabaseLevelTest
{
	/**
	 * Times are whole seconds; rows are keyed by them.
	 */
	private static final long T0 = 1500000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The one file open at a time; openLevel and tearDown close it.
	 */
	private RandomAccessFile file = null;

	@After
	public void tearDown() throws Exception
	{
		if (file != null)
			file.close();
	}

	/**
	 * With create set, the level's layout is written first and the position reset to 0, so the
	 * reads below start at the header.
	 */
	private StatsFileDatabaseLevel openLevel(File f, int rowCountMax, boolean create) throws Exception
	{
		if (file != null)
			file.close();
		file = new RandomAccessFile(f, "rw");
		StatsFileDatabaseStorageContext ctx = new StatsFileDatabaseStorageContext();
		ctx.setFileIO(file);
		StatsFileDatabase db = new StatsFileDatabase();
		StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
		level.database = db;
		level.storageContext = ctx;
		db.putLevel(0, level);
		if (create)
		{
			level.setRowCountMax(rowCountMax);
			// readRow is compared whole with getFieldData, so the field count must equal that
			// array's length.
			level.setFieldCount(4);
			level.setTableCount(1);
			// Samples 5 seconds apart, matching the T0 + 5 * i writes.
			level.setTimeIncrement(5);
			level.writeHeaderData();
			ctx.seek(0);
		}
		level.readHeader();
		level.readTableTime();
		ctx.skip(level.getSizeTableTime() - 8);
		level.readTableTimeIndex();
		ctx.skip(level.getSizeTableTimeIndex() - 8);
		level.readTableData(0);
		if (create)
			ctx.writePadding(level.getSizeTableData() - 8);
		return level;
	}

	private static StatsEntryServer entry(long seconds, int connections)
	{
		StatsEntryServer e = new StatsEntryServer(new DateTime(seconds * 1000L, DateTimeZone.UTC));
		e.setBandwidthIn(100 + connections);
		e.setBandwidthOut(200 + connections);
		e.setConnectionCount(connections);
		e.setHeapMemory(512);
		return e;
	}

	private static int[] readRow(IStatsFileDatabaseLevel level, int row)
	{
		// Splits the row's storage into ints, each getBytesPerField bytes wide.
		byte[] bytes = new byte[level.getRowStorageSize()];
		assertTrue(level.readRows(0, row, 1, bytes, 0));
		int[] values = new int[bytes.length / level.getBytesPerField()];
		for (int i = 0; i < values.length; i++)
			values[i] = BufferUtils.byteArrayToInt(bytes, i * level.getBytesPerField(), level.getBytesPerField());
		return values;
	}

	@Test
	public void entriesAreWrittenAndReadBackFromTheFile() throws Exception
	{
		File f = tmp.newFile("server.stats");
		StatsFileDatabaseLevel level = openLevel(f, 8, true);
		for (int i = 0; i < 3; i++)
		{
			StatsEntryServer e = entry(T0 + 5 * i, i + 1);
			assertTrue(level.writeRow(e.getDateTime().getMillis() / 1000L, new int[][] {e.getFieldData()}));
		}
		// a time not after the last one is refused
		assertFalse(level.writeRow(T0 + 5, new int[][] {entry(T0 + 5, 9).getFieldData()}));

		// open the file again: header, times and rows come from the file
		IStatsFileDatabaseLevel reread = openLevel(f, 0, false);
		assertEquals(3, reread.getRowCountCurrent());
		assertEquals(T0 + 10, reread.getLastWriteTime());

		StatsFileDatabaseTime time = new StatsFileDatabaseTime();
		assertTrue(reread.findTime(T0 + 5, time));
		assertEquals(1, time.row);
		assertEquals(T0 + 5, time.time);
		// a time between two samples finds the next one
		assertTrue(reread.findTime(T0 + 7, time));
		assertEquals(2, time.row);
		// No row at or after T0 + 60.
		assertFalse(reread.findTime(T0 + 60, time));

		long[] times = new long[3];
		assertEquals(3, reread.getTimes(0, 3, times));
		assertArrayEquals(new long[] {T0, T0 + 5, T0 + 10}, times);
		assertArrayEquals(entry(T0 + 5, 2).getFieldData(), readRow(reread, 1));
	}

	@Test
	public void fullLevelOverwritesItsOldestRows() throws Exception
	{
		File f = tmp.newFile("ring.stats");
		StatsFileDatabaseLevel level = openLevel(f, 4, true);
		// Six rows go into four slots; T0 and T0 + 5 are overwritten, so row 0 now holds i = 2.
		for (int i = 0; i < 6; i++)
			assertTrue(level.writeRow(T0 + 5 * i, new int[][] {entry(T0 + 5 * i, i).getFieldData()}));

		IStatsFileDatabaseLevel reread = openLevel(f, 0, false);
		assertEquals(4, reread.getRowCountCurrent());
		long[] times = new long[4];
		assertEquals(4, reread.getTimes(0, 4, times));
		assertArrayEquals(new long[] {T0 + 10, T0 + 15, T0 + 20, T0 + 25}, times);
		assertArrayEquals(entry(T0 + 10, 2).getFieldData(), readRow(reread, 0));
		assertArrayEquals(entry(T0 + 25, 5).getFieldData(), readRow(reread, 3));

		// rows from a time on are dropped, later writes go after the kept ones
		StatsFileDatabaseTime time = new StatsFileDatabaseTime();
		assertTrue(reread.findTime(T0 + 20, time));
		// Rows from T0 + 20 on are dropped, leaving T0 + 10 and T0 + 15.
		assertTrue(reread.deleteRows(time.row));
		assertEquals(2, reread.getRowCountCurrent());
		assertEquals(T0 + 15, reread.getLastWriteTime());
	}
}
