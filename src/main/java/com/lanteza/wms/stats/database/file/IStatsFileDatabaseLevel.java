package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	/**
	 * Results come back through the caller's StatsFileDatabaseTime; the boolean tells whether one
	 * was found.
	 */
	public boolean findTime(long seconds, StatsFileDatabaseTime time);

	public boolean getLastTime(StatsFileDatabaseTime time);

	public long getLastWriteTime();

	public int getTimes(int row, int numRows, long[] timeBuffer);

	public boolean readRows(int table, int startRow, int numRows, byte[] rowBuffer, int startOffset);

	public boolean writeRow(long time, int[][] data);

	public boolean deleteRows(int row);

	public int getRowCountCurrent();

	public int getRowCountMax();

	public int getRowStorageSize();

	public int getBytesPerField();
}
