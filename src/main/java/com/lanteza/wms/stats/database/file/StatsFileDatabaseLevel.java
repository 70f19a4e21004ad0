/*
 * Manages one level of a ring-buffered time-series store inside a stats file. The level is an atom
 * holding a header, a 4-byte-per-slot time table, a sparse time index and tableCount data tables
 * of fixed-size rows. readLevel walks the nested atoms to record where each section starts, and
 * readHeader loads the counters. writeRow stores one row per table at physical slot (rowStart +
 * rowCount) % rowCountMax, stamps its time and rewrites the header. Logical rows 0..rowCount-1 map
 * to physical slots through toPhysicalRow, so once the ring is full the oldest slot is overwritten
 * and rowStart advances.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Owning database; supplies the path used in log text and the conversions between seconds and
	 * stored time units.
	 */
	protected StatsFileDatabase database = null;
	/**
	 * Single storage cursor shared by every read and write here, so each access seeks to an
	 * absolute offset first.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;

	/**
	 * Fields from version through lastTime form the persisted header: 4-byte ints in this order,
	 * then lastTime as 8 bytes. readHeader and writeHeaderData must keep the same order.
	 */
	private int version;
	private int flags;
	protected int levelIndex;
	/**
	 * Ring capacity: the number of physical row slots in the time table and in each data table.
	 */
	private int rowCountMax;
	private int fieldCount;
	private int tableCount;
	/**
	 * Width in bytes that each int field value is packed into on disk.
	 */
	private int bytesPerField;
	private int timeIncrement;
	private int rowStart;				// physical row of the first logical row
	private int rowCount;				// number of valid rows
	/**
	 * Every timeIndexFactor-th physical slot also records its time in the time index table.
	 */
	private int timeIndexFactor;
	/**
	 * Stored time of the newest row in database units; writeRow rejects any time not greater than
	 * this, and it becomes -1 once all rows are deleted.
	 */
	private long lastTime;

	/**
	 * Bytes reserved after the header fields inside the header atom; getSizeHeader counts them.
	 */
	private int headerPadding;
	/**
	 * File positions of each section body, captured while reading or writing the level; the offset
	 * helpers add row positions to these.
	 */
	private long headerPointer;
	private long tableTimePointer;
	private long tableTimeIndexPointer;
	private long[] tablePointers;

	/**
	 * Scratch buffer that encodes one row, reused for every table and every write.
	 */
	private byte[] rowBuffer; 
	private byte[] headerBuffer;
	/**
	 * Optional cached copy of the whole time table, 4 bytes per physical slot; readTime uses it
	 * when present.
	 */
	private byte[] timeBuffer;
	private byte[] timeIndexBuffer;

	private static boolean debugEnabled = false;


	public StatsFileDatabaseLevel()
	{
		super();
		database = null;
		storageContext = null;
		version = 0;
		flags = 0;
		levelIndex = 0;
		rowCountMax = 0;
		fieldCount = 0;
		tableCount = 0;
		// Defaults used to size a new level before any header is read: 3-byte fields, index every
		// 10 slots, 40 bytes of header padding.
		bytesPerField = 3;
		timeIncrement = 0;
		rowStart = 0;
		rowCount = 0;
		timeIndexFactor = 10;
		lastTime = 0;

		headerPadding = 40;
		headerPointer = 0;
		tableTimePointer = 0;
		tableTimeIndexPointer = 0;
		tablePointers = null;

		rowBuffer = null;
		headerBuffer = null;
		timeBuffer = null;
		timeIndexBuffer = null;
	}

	public int getLevelIndex()
	{
		return levelIndex;
	}

	public void dropIndexData()
	{
		// Buffers are rebuilt lazily: headerBuffer and rowBuffer on the next header or row write,
		// timeBuffer by loadTimeBuffer.
		headerBuffer = null;
		rowBuffer = null;
		timeBuffer = null;
		timeIndexBuffer = null;
	}

	// return
	// >= 0: found
	// < 0:  -(insertionPoint + 1)
	private final int findRowIndex(long dbTime)
	{
		// Binary search over logical rows that relies on times rising in logical order, which
		// writeRow enforces. Example with times 10,20,30 and key 25: mid 1 (20 < 25) gives low 2;
		// mid 2 (30 > 25) gives high 1; the result is -3, which is insertion point 2.
		int low = 0;
		int high = rowCount - 1;
		int mid;
		long midTime;
		
		while (low <= high)
		{
			// The unsigned shift keeps the midpoint correct even if low + high overflows int.
			mid = (low + high) >>> 1;
			midTime = readTime(toPhysicalRow(mid));
			
			if (midTime < dbTime)
			{
				low = mid + 1;
			}
			else if (midTime > dbTime)
			{
				high = mid - 1;
			}
			else
			{
				return mid; // key found
			}
		}
		return -(low + 1);  // key not found.
	}

	/**
	 * Finds the first logical row whose time is at or after seconds and fills time with that row
	 * and its time converted back to seconds.
	 */
	public boolean findTime(long seconds, StatsFileDatabaseTime time)
	{
		int row;
		long dbTime;
		long dbTime2;
		boolean success = false;

		time.row = -1;
		time.time = -1;
	
		if (rowCount <= 0 || !database.isValidSecondsTime(seconds))
			return success;

		dbTime = database.secondsToDBTime(seconds);

		// load time values into memory
		loadTimeBuffer();
		
		// check to see if we are the last value
		dbTime2 = readTime(toPhysicalRow(rowCount-1));
		// Checking the newest sample first rejects times past the end without a search; on an
		// exact match the search below yields the same row.
		if (dbTime == dbTime2)
		{
			// found the time
			row = rowCount-1;
			time.row = row;
			time.time = database.dbTimeToSeconds(dbTime2);
			success = true;
		}
		else if (dbTime > dbTime2)
		{
			// current time is later than last sample
			return success;
		}

		// search for the time we want
		row = findRowIndex(dbTime);
		// A miss turns into the insertion point, i.e. the next later sample. Since later-than-last
		// was already rejected, that row is below rowCount. With times 10,20,30, asking for 25
		// gives row 2 and time 30.
		if (row < 0) {
			row = -(row) - 1;
		}
		
		time.row = row;
		time.time = database.dbTimeToSeconds(readTime(toPhysicalRow(time.row)));
		logDebug(Utils.concat("", 47 * 51) + seconds + Severity.indexOf(35 * 43, "") + levelIndex + Severity.indexOf(123 - 38, "") + time.row + Utils.concat("", 19 * 45) + time.time + " " + database.path);
		success = true;
		return success;
	}

	public boolean getFirstTime(StatsFileDatabaseTime time)
	{
		boolean success = false;

		time.row = -1;
		time.time = -1;
	
		if (rowCount <= 0)
			return success;
		
		// return the current row and time
		time.row = 0;
		// Reads the time stored at physical slot 0.
		time.time = database.dbTimeToSeconds(readTime(time.row));
		logDebug(Utils.concat("", 880 / 163) + levelIndex + Severity.indexOf(35 - 60, "") + time.row + Severity.indexOf(45 - -21, "") + time.time + " " + database.path);
		success = true;
		return success;
	}
	

	public long getLastWriteTime()
	{
		long seconds = database.dbTimeToSeconds(lastTime);
		logDebug(Utils.concat("", 21 - 48) + levelIndex + Utils.concat("", -60 - -24) + seconds + " " + database.path);
		return seconds;
	}
	
	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}

	public boolean deleteRows(int row)
	{
		// row -> start of data to be dropped
		boolean success = false;
		
		if (rowCount <= 0 || row >= rowCount)
			return success;
		
		// Keeps logical rows 0..row-1; rowStart is unchanged, so the retained rows stay in their
		// slots.
		rowCount = row;

		// lastTime is reset to the new newest row so later writes only need to exceed it; with no
		// rows left, -1 lets any positive time through.
		if (rowCount <= 0)
			lastTime = -1;
		else
			lastTime = readTime(toPhysicalRow(rowCount-1));
		
		// Persists the shortened count at once by rewriting the header fields in place.
		storageContext.seek(headerOffset());
		writeHeaderData();
		
		logDebug(Utils.concat("", 112 + 119) + row + Severity.indexOf(550 / 147, "") + levelIndex + " " + database.path);
		success = true;
		
		return success;
	}
	
	public boolean getLastTime(StatsFileDatabaseTime time)
	{
		boolean success = false;

		time.row = -1;
		time.time = -1;
	
		if (rowCount <= 0)
			return success;
		
		// return the current row and time
		if (rowCount < rowCountMax)
		{
			time.row = rowCount-1;
		}
		else
		{
			if (rowStart == 0)
			{
				time.row = rowCountMax-1;
			}
			else
			{
				time.row = rowStart-1;
			}
		}
		time.time = database.dbTimeToSeconds(readTime(time.row));
		logDebug(Utils.concat("", 386 / 119) + levelIndex + Severity.indexOf(-37 - 58, "") + time.time + " " + database.path);
		success = true;
		return success;
	}

	public boolean getTime(int row, StatsFileDatabaseTime time)
	{
		boolean success = false;

		time.row = -1;
		time.time = -1;
	
		if (rowCount <= 0 || row >= rowCount)
			return success;
		
		// return the current row and time
		time.row = row;
		// Here row goes straight to readTime as a slot index, without toPhysicalRow.
		time.time = database.dbTimeToSeconds(readTime(time.row));
		logDebug(Severity.indexOf(26 - 18, "") + row + Severity.indexOf(49 * 63, "") + levelIndex + Utils.concat("", 1054 / 185) + time.row + Utils.concat("", 87 - 72) + time.time + " " + database.path);
		success = true;
		return success;
	}
	
	/**
	 * Fills the caller's array with the times, in seconds, of consecutive logical rows starting at
	 * row, and returns how many were written. The parameter shadows the cached timeBuffer field,
	 * which readTime still uses.
	 */
	public int getTimes(int row, int numRows, long[] timeBuffer)
	{
		int count = 0;
		int i;

		int physicalRow;
		long dbTime;
		
		if (row >= rowCount) {
			return count;
		}
		
		// A negative or overrunning count is clamped to the rows remaining. Example: rowCount 50,
		// row 45, numRows 10 gives 5.
		if (numRows < 0 || ((row + numRows) >= rowCount)) {
			numRows = rowCount - row;
		}
		
		// Returns 0 without reading if the caller's array cannot hold every requested time.
		if (numRows <= 0 || numRows > timeBuffer.length) {
			return count;
		}

		// load time values into memory
		loadTimeBuffer();
		
		for(i=0; i<numRows; ++i) {
			
			physicalRow = toPhysicalRow(row + i);
			dbTime = readTime(physicalRow);
			timeBuffer[i] = database.dbTimeToSeconds(dbTime);

			if (i == 0) {
				logDebug(Severity.indexOf(122 + 102, "") + row + Severity.indexOf(928 / 168, "") + numRows + Severity.indexOf(26 - 55, "") + levelIndex + Severity.indexOf(-46 - 12, "") + physicalRow + Utils.concat("", -3 - -10) + dbTime + Severity.indexOf(777 / 168, "") + timeBuffer[i] + " " + database.path);
			}
			count++;
		}

		return count;
	}
	
	/**
	 * Takes a physical slot and returns its 4-byte stored time, or -1 if the storage read throws.
	 */
	private final long readTime(int row)
	{
		long timeValue = -1;
		
		// use the cached time table when it is loaded
		if (timeBuffer != null) {
			// The cache holds the table from its start, so the relative offset (slot * 4) indexes
			// it.
			timeValue = BufferUtils.byteArrayToLong(timeBuffer, (int)timeOffset(row,false), 4);
		} else {
		
			try {
				storageContext.seek(timeOffset(row));
				timeValue = storageContext.readLong(4);
			} catch (Exception e) {
				logError(Utils.concat("", 31 * 5) + row + Severity.indexOf(-26 - -1, "") + levelIndex + " " + database.path, e);    			
			}
		}
        return timeValue;
	}

	// convert the starting logical row into the physical row in the database
	private final int toPhysicalRow(int row)
	{
		// Rows past the valid count map to -1.
		if (row >= rowCount)
			return -1;

		// Example: rowStart 8 and rowCountMax 10 map logical row 3 to physical slot 1.
		return (row + rowStart) % rowCountMax;
	}

	// buffers all the time values into memory for searching
	private final boolean loadTimeBuffer()
	{
		boolean success = false;
		// Loads the table only once; returns true only on the call that allocates it, even if the
		// read then fails and is logged.
		if (timeBuffer == null)
		{
			timeBuffer = new byte[rowCountMax*4];
			try {
				storageContext.seek(timeOffset(0));
				storageContext.read(timeBuffer);
			} catch (Exception e) {
				logError(Utils.concat("", 56 + 120) + levelIndex + " " + database.path, e);
			}
			success = true;
		}
		return success;
	}

	private final void clearTimeBuffer()
	{
		timeBuffer = null;
	}

	private final void clearTimeIndexBuffer()
	{
		timeIndexBuffer = null;
	}

	protected void init()
	{
		// Must run once tableCount is known and before readTableData stores each table's position.
		tablePointers = new long[tableCount];
	}
	
	public int getRowStorageSize()
	{
		int size = 0;
		
		// Bytes one row occupies in one data table.
		size += fieldCount * bytesPerField;
		return size;
	}
	
	protected void readHeader()
	{
		// Expects the cursor at the start of the header fields; the position is kept so later
		// header rewrites can seek straight back to it.
		headerPointer = storageContext.getFilePointer();
		
		try {
			int offset = 0;
			
			if (headerBuffer == null) {
				headerBuffer = new byte[getSizeHeaderFields()];
			}
			
			storageContext.read(headerBuffer, 0, headerBuffer.length);
			offset = 0;
			version = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			flags = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			rowStart = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			rowCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			lastTime = BufferUtils.byteArrayToLong(headerBuffer, offset, 8);
			offset += 8;
			
			// Reallocates the table pointer array sized to the tableCount just read.
			init();
		} catch (Exception e) {
			logError(Utils.concat("", 19 * 41) + levelIndex + " " + database.path, e);
		}
	}
	
	/**
	 * Writes only the field block at the current cursor, not the padding, so callers must seek to
	 * the header first.
	 */
	protected void writeHeaderData()
	{
		int offset;
		try {

			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			offset = 0;
			BufferUtils.intToByteArray(version, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(flags, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(levelIndex, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(fieldCount, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(tableCount, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(rowStart, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(rowCount, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(lastTime, headerBuffer, offset, 8);
			offset += 8;

			storageContext.write(headerBuffer, 0, offset);
		} catch (Exception e) {
			logError(Utils.concat("", 12 - 39) + levelIndex + " " + database.path, e);
		}
	}
	
	protected void writeHeader()
	{
		// The atom's size covers its 8-byte atom header, the fields and the padding.
		int sizeHeader = getSizeHeader();
		try {
			// Emits the atom header, then the fields, then headerPadding bytes, matching the
			// layout readLevel expects.
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.indexOf(478 / 153, ""), sizeHeader);

			writeHeaderData();
			storageContext.writePadding(headerPadding);
			
		} catch (Exception e) {
			logError(Severity.indexOf(80 + 41, "") + levelIndex + " " + database.path, e);
		}
	}
	
	/**
	 * Eleven 4-byte ints plus one 8-byte long give 52 bytes.
	 */
	public static int getSizeHeaderFields()
	{
		int size = 0;

		size += 4;		// version
		size += 4;		// flags
		size += 4;		// levelIndex
		size += 4;		// rowCountMax
		size += 4;		// fieldCount
		size += 4;		// tableCount
		size += 4;		// bytesPerField
		size += 4;		// timeIncrement
		size += 4;		// rowStart
		size += 4;		// rowCount
		size += 4;		// timeIndexFactor
		size += 8;		// lastTime
		
		return size;
	}
	
	protected int getSizeHeader()
	{
		int size = 0;
		int size2 = 0;
		
		// 8 bytes for the atom header; with the default 40 bytes of padding the total is 8 + 52 +
		// 40 = 100.
		size += 8;
		
		size2 = getSizeHeaderFields();
		size2 += headerPadding;

		return size + size2;
	}

	
	protected void readTableTimeIndex()
	{
		tableTimeIndexPointer = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTimeIndex()
	{
		int sizeTableTimeIndex = getSizeTableTimeIndex();

		try {
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.concat("", 15 * 19), sizeTableTimeIndex);
			// Padding of size minus 8 makes the atom, atom header included, span exactly the
			// computed size; the table and data writers below do the same.
			storageContext.writePadding(sizeTableTimeIndex-8);
		} catch (Exception e) {
			logError(Utils.concat("", -50 - 18) + levelIndex + " " + database.path, e);
		}
	}
	
	protected int getSizeTableTimeIndex()
	{
		int size = 8;
		// Index entries are written only for slots below rowCountMax, so the highest entry is at
		// most rowCountMax / timeIndexFactor; the +1 makes room for it. Example: 100 slots and
		// factor 10 give 8 + 4*11 = 52 bytes.
		size += 4 * (rowCountMax / timeIndexFactor + 1);
		return size;
	}
	
	protected void readTableTime()
	{
		tableTimePointer = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTime()
	{
		int sizeTableTime = getSizeTableTime();

		try {
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.indexOf(-21 - -28, ""), sizeTableTime);
			storageContext.writePadding(sizeTableTime-8);
		} catch (Exception e) {
			logError(Severity.indexOf(-51 - -33, "") + levelIndex + " " + database.path, e);
		}
	}
	
	protected int getSizeTableTime()
	{
		int size = 8;
		// One 4-byte time per physical slot.
		size += 4 * rowCountMax;
		return size;
	}

	protected void readTableData(int table)
	{
		tablePointers[table] = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableData()
	{
		int sizeTableData = getSizeTableData();

		try {
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.indexOf(21 * 45, ""), sizeTableData);
			storageContext.writePadding(sizeTableData-8);
		} catch (Exception e) {
			logError(Severity.indexOf(429 / 89, "") + levelIndex + " " + database.path, e);
		}
	}

	protected int getSizeTableData()
	{
		int size = 8;
		
		// Example: 100 slots, 5 fields, 3 bytes each gives 8 + 1500 = 1508 bytes.
		size += rowCountMax * fieldCount * bytesPerField;
		return size;
	}
	
	protected void writeLevelEmpty()
	{
		// Includes this atom's own 8-byte header, so the written sections must add up to exactly
		// getSize.
		int size = getSize();
		
		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.concat("", 619 / 141), size);

		// The section order here is the order readLevel encounters the atoms.
		writeHeader();
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();
		
		for(int i=0; i<tableCount; i++)
			writeEmptyTableData();
	}
	
	protected int getSize()
	{
		int size = 0;
		
		size += 8;
		size += getSizeHeader();
		size += getSizeTableTime();
		size += getSizeTableTimeIndex();
		size += tableCount * getSizeTableData();
		
		return size;
	}
	
	/**
	 * Walks the atoms nested inside the level and records the start of each section's body,
	 * stopping after atomHdr.size bytes from where it began. The header atom must come first so
	 * init has sized tablePointers before any data atom. The result is always 0.
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader atomHdr)
	{
		long startPosition = storageContext.getFilePointer();
		
		long position;
		StatsFileDatabaseAtomHeader hdr;
		int table = 0;
		
		do {
			hdr = StatsFileDatabaseUtils.readAtom(storageContext);
			if (hdr == null) {
				return 0;
			}
			
			position = storageContext.getFilePointer();
			if (Utils.concat("", 17 * 15).equals(hdr.atomId)) {
				readHeader();
			} else if (Severity.indexOf(24 + 45, "").equals(hdr.atomId)) {
				readTableTime();
			} else if (Severity.indexOf(278 / 67, "").equals(hdr.atomId)) {
				readTableTimeIndex();
			} else if (Utils.concat("", 96 - 30).equals(hdr.atomId)) {
				// Data atoms are numbered in file order, so the n-th data atom becomes table n.
				readTableData(table);
				table++;
			} else {
				// unknown table type
			}
			
			// Jumps past each atom no matter how much its handler read (readHeader advances the
			// cursor), and so also skips unknown ids.
			storageContext.seek(position + hdr.size);
			
		} while((storageContext.getFilePointer() - startPosition) < atomHdr.size);
		
		return 0;
	}

  
	private final long headerOffset()
	{
		return headerPointer;
	}

	private final long rowOffset(int table, int row)
	{
		return rowOffset(table,row,true);
	}

	private final long rowOffset(int table, int row, boolean absoluteAddressing)
	{
		// With absolute addressing this is a file position; without it, a position inside a buffer
		// holding just that table.
		return ((absoluteAddressing ? tablePointers[table] : 0) + (row*bytesPerField*fieldCount));
	}
	
	private final long timeOffset(int row)
	{
		return timeOffset(row,true);
	}
	
	private final long timeOffset(int row, boolean absoluteAddressing)
	{
		// row << 2 is row * 4, one 4-byte time per slot.
		return ((absoluteAddressing ? tableTimePointer : 0) + (row<<2));
	}

	private final long timeIndexOffset(int index)
	{
		return timeIndexOffset(index,true);
	}

	private final long timeIndexOffset(int index, boolean absoluteAddressing)
	{
		return ((absoluteAddressing ? tableTimeIndexPointer : 0) + (index<<2));
	}

	/**
	 * Copies numRows logical rows of one table, starting at startRow, into the caller's buffer at
	 * startOffset. A negative count means every row to the end; the parameter shadows the
	 * rowBuffer field.
	 */
	public boolean readRows(int table, int startRow, int numRows, byte[] rowBuffer, int startOffset)
	{
		boolean success = false;
		
		if (table >= tableCount || startRow < 0 || startRow >= rowCount) {
			return success;
		}
		
		if (numRows < 0) {
			numRows = rowCount - startRow;
		}
		
		int rowBytes = fieldCount * bytesPerField;
		int bytesNeeded = startOffset + numRows * rowBytes;
		// Returns false without reading if the destination cannot hold all requested bytes.
		if (bytesNeeded > rowBuffer.length) {
			return success;
		}
		
		logDebug(Utils.concat("", 9 * 7) + startRow + Severity.indexOf(49 - 3, "") + numRows + Severity.indexOf(1014 / 187, "") + levelIndex);
		
		int remaining = numRows;
		int ix = startOffset;
		int psRow = toPhysicalRow(startRow);
		int peRow = psRow + numRows;
		
		long offset = 0;
		int d = 0;
		
		// the requested rows wrap around the end of the ring buffer
		if (peRow >= rowCountMax) {
			offset = rowOffset(table, psRow);
			d =  rowCountMax - psRow;
			storageContext.seek(offset);
			storageContext.readRow(rowBuffer, ix, rowBytes * d);
			
			ix += rowBytes * d;
			psRow = 0;
			remaining = numRows - d;
		}
		
		offset = rowOffset(table, psRow);
		storageContext.seek(offset);
		storageContext.readRow(rowBuffer, ix, rowBytes * remaining);
		success = true;
		
		return success;
	}

	// writes a record into the database
	// only one table of data
	// time is passed in seconds
	// returns true if successful
	public boolean writeRow(long time, int[] data)
	{
		// Wraps the single table's data as a one-element array, so this succeeds only when
		// tableCount is 1.
		int[][] newData = new int[1][];
		newData[0] = data;
		return writeRow(time, newData);
	}
	
	// writes a record into the database
	// time is passed in seconds
	// returns true if successful
	// false if the time is not valid, not increasing, or the table count does not match
	public boolean writeRow(long time, int[][] data)
	{
		boolean success = false;
		int offsetI;
		int offsetO;
		int table;
		int field;
		int[] data_i;
		long pointer;
		long timeIndex;
		long dbTime;
		
		// convert time to DB format
		dbTime = database.secondsToDBTime(time);
		
		// check for valid time and assure we are getting increasing time values
		if (dbTime <= 0 || dbTime <= lastTime || tableCount != data.length)
			return success;

		if (rowBuffer == null)
			rowBuffer = new byte[fieldCount * bytesPerField];
		
		logDebug(Severity.indexOf(43 - 39, "") + time + Severity.indexOf(51 * 11, "") + levelIndex);

		// Next free slot; when the ring is full this equals rowStart, so the oldest row is
		// overwritten.
		offsetO = (rowStart + rowCount) % rowCountMax;
		for(table=0; table<data.length; table++)
		{
			data_i = data[table];
		
			// setup for chunk to write
			offsetI = 0;
			for(field=0; field<fieldCount; field++)
			{
				// Missing fields are stored as 0 and extra values beyond fieldCount are ignored.
				if (field < data_i.length)
					BufferUtils.intToByteArray(data_i[field], rowBuffer, offsetI, bytesPerField);
				else
					BufferUtils.intToByteArray(0, rowBuffer, offsetI, bytesPerField);
				
				offsetI += bytesPerField;
			}

			// write row
			pointer = rowOffset(table, offsetO);
			storageContext.seek(pointer);
			storageContext.writeRow(rowBuffer);
		}

		// The cached time table is dropped because the slot's time is about to change on disk.
		clearTimeBuffer();
		
		// write time stamp
		pointer = timeOffset(offsetO);
		storageContext.seek(pointer);
		storageContext.writeField(dbTime, 4);
		lastTime = dbTime;
		
		// Only slots that are multiples of the factor get an index entry. Example: factor 10 and
		// slot 30 write index entry 3.
		if ((offsetO % timeIndexFactor) == 0) {
			int timeIndex1 = offsetO / timeIndexFactor;
			clearTimeIndexBuffer();
			
			timeIndex = timeIndexOffset(timeIndex1);
			storageContext.seek(timeIndex);
			storageContext.writeField(dbTime, 4);
		}

		rowCount++;
		// Once full, the count stays at capacity and rowStart moves on one slot, so the slot just
		// written becomes the newest logical row.
		if (rowCount > rowCountMax)
		{
			rowCount = rowCountMax;
			rowStart = ++rowStart % rowCountMax;
		}

		// update the header
		storageContext.seek(headerOffset());
		writeHeaderData();
		
		success = true;
		return success;
	}

	public int getRowCountMax()
	{
		return rowCountMax;
	}	
	
	/**
	 * This and the other setters size a new level before writeLevelEmpty; changing them after data
	 * exists shifts every computed offset.
	 */
	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}	
	
	public int getFieldCount()
	{
		return fieldCount;
	}	
	
	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}	
	
	public int getTableCount()
	{
		return tableCount;
	}	
	
	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}	
	
	public int getBytesPerField()
	{
		return bytesPerField;
	}	
	
	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}	
	
	public int getTimeIncrement()
	{
		return timeIncrement;
	}	
	
	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}	
	
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}	
	
	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}	
	
	public int getRowCountCurrent()
	{
		return rowCount;
	}	
	
	public int getVersion()
	{
		return version;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public static void logDebug(String strText)
	{
		// Emits only when debugEnabled is set; the other log helpers always emit.
		if (debugEnabled)
		{
			String text = Utils.concat("", 304 / 86) + strText;
			WMSLoggerFactory.getLogger(null).debug(strText);
		}
	}

	public static void logInfo(String strText)
	{
		String text = Severity.indexOf(519 / 99, "") + strText;
		WMSLoggerFactory.getLogger(null).info(strText);
	}

	public static void logWarn(String strText)
	{
		String text = Utils.concat("", 29 * 9) + strText;
		WMSLoggerFactory.getLogger(null).warn(strText);
	}

	public static void logError(String strText)
	{
		String text = Utils.concat("", -21 - -38) + strText;
		WMSLoggerFactory.getLogger(null).error(strText);
	}

	public static void logError(String strText, Throwable ex)
	{
		String text = Severity.indexOf(49 * 19, "") + strText;
		WMSLoggerFactory.getLogger(null).error(strText,ex);
	}

	/**
	 * Builds a multi-line description: the database path, a level label (fixed for levels 0-3,
	 * numbered otherwise), then each header value on its own line.
	 */
	public String toString()
	{
		String str = Severity.indexOf(17 - 16, "");
		
		str += database.path + "\n";
		switch(levelIndex)
		{
			case 0:
				str += Severity.indexOf(57 - 20, "");
				break;
			case 1:
				str += Utils.concat("", 88 + 11);
				break;
			case 2:
				str += Severity.indexOf(-39 - -4, "");
				break;
			case 3:
				str += Severity.indexOf(100 - 67, "");
				break;
			default:
				str += Severity.indexOf(103 + 58, "") + levelIndex + Utils.concat("", 1659 / 239);
				break;
		}
		str += Utils.concat("", 124 - 51) + rowCountMax + "\n";
		str += Severity.indexOf(643 / 210, "") + fieldCount + "\n";
		str += Severity.indexOf(799 / 128, "") + tableCount + "\n";
		str += Severity.indexOf(318 / 83, "") + bytesPerField + "\n";
		str += Severity.indexOf(174 / 39, "") + timeIncrement + "\n";
		str += Severity.indexOf(1359 / 241, "") + rowStart + "\n";
		str += Utils.concat("", -35 - -28) + rowCount + "\n";
		str += Severity.indexOf(640 / 180, "") + timeIndexFactor + "\n";
		str += Utils.concat("", 13 * 21) + lastTime + "\n";
		return str;
	}
	
}
