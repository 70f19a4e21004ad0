/*
 * Keeps a cached copy of a media file as fixed-size blocks inside a store item, and tracks which
 * blocks are present in a bit mask whose 16-byte header holds the block size and block count. init
 * either sizes a fresh mask from the item's length or reloads the mask from an existing store
 * item, and checks it against the current length and last-modified value. readAhead takes one
 * block at a time from a queue or a sequential preload cursor, reads it through a reader, wakes
 * waiters and hands the block to the cache writer; saveBlock then writes the bytes into the store
 * file at a throttled rate and sets the mask bits. A read-write lock guards the mask, pending
 * writes, the read-ahead queue and the counters, while readerLock guards only the reader list.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	// constants for mask bit array
	public final static int MASK_HEADERSIZE = 16;
	/**
	 * Block i lives in mask byte 16 + i/8 at bit i%8.
	 */
	public final static int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes (3072) added to the requested store size to leave room for the saved properties.
	 */
	public final static int STORESIZE_PROPSEXTRA = 3 * 1024;
	
	protected IMediaCacheSource mediaCacheSource = null;
	/**
	 * Guards the mask, pendingWrites, pendingReadAheads, preloadBlock, the counters and the store
	 * item reference; the reader list uses readerLock instead.
	 */
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	// item locking (for reading/writing)
	protected int lockCount = 0;
	/**
	 * Stays -1 until the first unlock or reader release; getInfo treats a value of zero or less as
	 * still active.
	 */
	protected long lastRelease = -1;
	
	/**
	 * Readers handed out by acquireReader, added and removed only while holding readerLock.
	 */
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();
	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	/**
	 * Header plus presence bits; set by init, loadStoreItem or nothing, so it is null until one of
	 * them succeeds.
	 */
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	
	/**
	 * Blocks that have been read but not yet saved, keyed by block id, so that read-ahead does not
	 * fetch them a second time.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
	// set when the item wraps a local file; selects the local reader
	protected String localPath = null;		
	/**
	 * When no reader class is configured, true selects MediaCacheReaderLocal and false selects
	 * MediaCacheReaderCached.
	 */
	protected boolean isLocal = false;
	/**
	 * FIFO of block ids waiting for readAhead; a block refused by the request tracker goes back at
	 * the front.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block for the sequential preload walk, or -1 when no preload is running; preload()
	 * resets it to 0.
	 */
	protected long preloadBlock = -1;
	/**
	 * Set while a read-ahead task is submitted, so that startReadAhead submits at most one at a
	 * time; readAhead clears it when no work is left.
	 */
	protected boolean isReadAheadRunning = false;
	/**
	 * Once close() clears this, readAhead picks no new blocks.
	 */
	protected boolean isOpen = true;
	protected long pendingWriteCount = 0;
	/**
	 * Lifetimes in milliseconds (20 minutes and 1 minute); this class only reports them through
	 * getInfo.
	 */
	protected long maxTimeToLive = 20 * 60 * 1000;
	protected long minTimeToLive = 1 * 60 * 1000;

	
	/**
	 * Makes each of init's two warnings about a missing or empty source log only once per item.
	 */
	protected boolean reportMissing = true;
	/**
	 * -1 until setLength; init refuses the item while this is zero or less.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	
	protected boolean debugLog = false;
	protected long lastDebugLog = -1;
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}
	
	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}
	
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}
	
	/**
	 * Counts blocks that are in flight between read and save; saveBlock and the failure path of
	 * readAhead bring it back down.
	 */
	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(63 * 5, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}

	}
	
	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 16 - -2), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}

	}

	public long getPendingWriteCount()
	{
		long pendingWriteCount = 0;
		lock.readLock().lock();
		try
		{
			pendingWriteCount = this.pendingWriteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", -50 - 19), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}
		return pendingWriteCount;
	}
	
	/**
	 * Keyed by block id, so a second pointer for the same block replaces the first.
	 */
	public void addPendingWrites(MediaCacheBlockPtr blockPtr)
	{
		lock.writeLock().lock();
		try
		{
			pendingWrites.put(new Long(blockPtr.getBlockId()), blockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(50 - -37, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
	}

	/**
	 * Returns the removed pointer, or null if the block was not pending.
	 */
	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr r = null;
		lock.writeLock().lock();
		try
		{
			r = pendingWrites.remove(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(496 / 140, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		return r;
	}
	
	public boolean isPendingWrites(long blockId)
	{
		boolean isPending = false;
		lock.readLock().lock();
		try
		{
			isPending = pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 24 - -16), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}
		return isPending;
	}

	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr r = null;
		lock.readLock().lock();
		try
		{
			r = pendingWrites.get(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(43 * 55, ""), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}
		return r;
	}
	
	/**
	 * This is a usage counter, separate from the read-write lock; it returns the new count, and a
	 * non-zero count marks the item active in getInfo. Each call needs a matching unlock(), as
	 * readAhead does in its finally.
	 */
	public int lock()
	{
		int n = 0;
		lock.writeLock().lock();
		try
		{
			lockCount++;
			n = lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(70 + 86, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		return n;
	}
	
	/**
	 * Besides counting down, this stamps lastRelease with the current time, which getInfo reports.
	 */
	public int unlock()
	{
		int n = 0;
		lock.writeLock().lock();
		try
		{
			lockCount--;
			n = lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 76 + 81), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		return n;
	}
	
	public int getLockCount()
	{
		int n = 0;
		lock.readLock().lock();
		try
		{
			n = lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(54 + 64, ""), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}
		return n;
	}
	
	public abstract boolean exists();

	public abstract MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len);
	
	/**
	 * Chooses the reader in this order: a class named by the source (built by reflection, so it
	 * needs a public no-argument constructor), then the local reader when isLocal is set, then the
	 * cached reader. If construction fails it returns null without registering anything; otherwise
	 * the reader is bound to this item and stays in readers until releaseReader.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;
		synchronized(readerLock)
		{
			String readerClass = mediaCacheSource.getReaderClass();
			if (readerClass != null)
			{
				try
				{
					Class<?> c = Class.forName(readerClass);
					if (c != null)
					{
						reader = (IMediaCacheReader)c.newInstance();
					}
					else
					{
						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 29 * 15) + readerClass);
						return reader;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(97 - 55, ""), e);
				}
			}
			else if (isLocal)
			{
				reader = new MediaCacheReaderLocal();
			}
			else
			{
				reader = new MediaCacheReaderCached(); 
			}

			if (reader == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 325 / 53) + readerClass);
				return reader;
			}

			reader.setMediaCacheItem(this);
			readers.add(reader);
		}
		return reader;
	}

	/**
	 * Runs reader.close() under the item's write lock, so a close never overlaps mask or queue
	 * updates.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1 - 57), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
	}
	
	/**
	 * Returns whether the reader was registered, and stamps lastRelease even when it was not.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		boolean r = false;
		synchronized(readerLock)
		{
			lastRelease = System.currentTimeMillis();
			r = readers.remove(reader);
		}
		return r;
	}

	/**
	 * Reads the reader count under readerLock first and the rest under the read lock, so the two
	 * locks are never held together. The item counts as active if any of these holds: a lock() is
	 * held, a reader is registered, a write is pending, a read-ahead is queued, or the item has
	 * never been released (lastRelease <= 0).
	 */
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo mediaCacheItemInfo = new MediaCacheItemInfo();
		boolean active = false;
		int readerCount = 0;
		long lastRelease = 0;
		boolean inStore = false;
		long length = -1;

		synchronized(readerLock)
		{
			readerCount = readers.size();
		}
		lock.readLock().lock();
		try
		{
			active = (lockCount > 0 ||
					  readerCount > 0 || 
					  pendingWriteCount > 0 ||
					  pendingReadAheads.size() > 0 ||	
					  this.lastRelease <= 0);
			lastRelease = this.lastRelease;
			inStore = (mediaCacheStoreItem != null);
			length = this.length();
			mediaCacheItemInfo.setPendingReadAheadCount(pendingReadAheads.size());
			mediaCacheItemInfo.setReaderSize(readerCount);
			mediaCacheItemInfo.setPendingWriteCount(pendingWriteCount);
			mediaCacheItemInfo.setActive(active);
			mediaCacheItemInfo.setLastRelease(lastRelease);
			mediaCacheItemInfo.setInStore(inStore);
			mediaCacheItemInfo.setLength(length);
			mediaCacheItemInfo.setMinTimeToLive(minTimeToLive);
			mediaCacheItemInfo.setMaxTimeToLive(maxTimeToLive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(7 * 57, ""), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}
	
		return mediaCacheItemInfo;
	}

	/**
	 * Adopts an existing store item. It needs the item's properties to contain four keys and its
	 * mask to be longer than the header; it then decodes the block size and block count from
	 * header bytes 0-7 and 8-15 and runs validate against the current length and last-modified
	 * value. The store item stays assigned even when this returns false.
	 */
	private final boolean loadStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean r = false;
		lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = mediaCacheStoreItem;
			props = mediaCacheStoreItem.getProperties();
			if (props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(37 - 8, "") + mediaCacheStoreItem + JSON.insert("", 630 / 135));
				return r;
			}
			if (!props.containsKey(JSON.insert("", 64 - 60)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(19 * 25, "") + mediaCacheStoreItem + JSON.insert("", 49 - -33));
				return r;
			}
			if (!props.containsKey(JSON.insert("", 275 / 89)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(-5 - 37, "") + mediaCacheStoreItem + JSON.insert("", 78 - 47));
				return r;
			}
			if (!props.containsKey(JSON.insert("", -33 - 18)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(19 * 41, "") + mediaCacheStoreItem + JSON.insert("", 63 * 53));
				return r;
			}
			if (!props.containsKey(Base64.concat(13 * 47, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(-10 - 63, "") + mediaCacheStoreItem + JSON.insert("", 889 / 182));
				return r;
			}			
			blockMask = mediaCacheStoreItem.getBlockMask();			
			if (blockMask == null)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(43 + 30, "") + mediaCacheStoreItem + Base64.concat(80 - 8, ""));
				return r;
			}
			if (blockMask.length <= MASK_HEADERSIZE)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(49 * 49, "") + mediaCacheStoreItem + Base64.concat(11 * 3, ""));
				return r;
			}
			
			blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
			blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);
			
			// check to see if store item has been invalidated
			r = validate();
			if (!r)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", -9 - 18) + mediaCacheStoreItem + JSON.insert("", 57 * 43));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 47 * 35), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		return r;
	}
	
	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}

	
	/**
	 * Sets blockSize and blockCount as a side effect and builds a mask only to measure its length.
	 * For example, a length of 10,000,000 with 1,048,576-byte blocks gives 10 blocks, a mask of 16
	 * + 2 = 18 bytes, and a store size of 10,000,000 + 18 + 3072 = 10,003,090.
	 */
	private final long calculateStoreSize()
	{
		long mediaFileLen = length();

		blockSize = mediaCacheSource.getDefaultBlockSize();
		blockCount = mediaFileLen / blockSize + (mediaFileLen % blockSize > 0 ? 1 : 0);
	
		// setup the mask		
		byte[] blockMask = new byte[MASK_HEADERSIZE + (int)(blockCount / MASK_BLOCKSPERBYTE + (blockCount % MASK_BLOCKSPERBYTE > 0 ? 1 : 0))];

		return mediaFileLen + blockMask.length + STORESIZE_PROPSEXTRA;
	}

	/**
	 * With create set and no store item yet, this asks the cache for one sized by
	 * calculateStoreSize, then installs the current mask and properties and calls initMedia with
	 * the length. If the cache returns null, the result is null and a later call tries again.
	 * Without create it just returns the current item, which may be null.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean create) 
	{
		// try to find if its in store.
		IMediaCacheStoreItem S = null;
		lock.writeLock().lock();
		try
		{
			if (create && mediaCacheStoreItem == null)
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				// otherwise create a new one.
				long storeSize = calculateStoreSize();
				S = mediaCache.getNextStoreItem(storeSize);
				if (S != null)
				{
					mediaCacheStoreItem = S;
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(length());
				}
			}
			else
			{
				S = mediaCacheStoreItem;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 15 * 55), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		return S;
	}
	
	/**
	 * The media cache source must be set before this call, and length and lastModified must
	 * already be set, because both are read here. The debug flag starts from the cache setting,
	 * and a source property can override it.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean r = false;
		this.mediaName = mediaName;
		this.debugLog = mediaCacheSource.getMediaCache().isDebugLog();
		this.debugLog = mediaCacheSource.getProperties().getPropertyBoolean(JSON.insert("", 23 * 47), debugLog);
		lock.writeLock().lock();
		try
		{
			
			boolean exists = exists();
			long length = length();
			long lastModified = lastModified();

			// A missing source or a non-positive length makes init return false; each warning logs
			// only once because of reportMissing.
			if (!exists)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 110 + 72) + mediaName);
					reportMissing = false;
				}
				return r;
			}

			if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.concat(155 / 32, "") + length + JSON.insert("", 1154 / 176) + mediaName);
					reportMissing = false;
				}
				return r;
			}
			
			// With no existing store item, a fresh empty mask is built and its header filled, four
			// properties record the length, last-modified value, media name and source name, and a
			// store item is requested. init returns true even if no store item could be obtained.
			if (mediaCacheStoreItem == null)
			{
				blockSize = mediaCacheSource.getDefaultBlockSize();
				blockCount = length / blockSize + (length % blockSize > 0 ? 1 : 0);
				
				// setup the mask		
				blockMask = new byte[MASK_HEADERSIZE + (int)(blockCount / MASK_BLOCKSPERBYTE + (blockCount % MASK_BLOCKSPERBYTE > 0 ? 1 : 0))];
				BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

				// setup the properties 
				props.setProperty(JSON.insert("", -60 - -45), length + "");
				props.setProperty(JSON.insert("", 15 * 43), lastModified + "");
				props.setProperty(Base64.concat(22 - -64, ""), mediaName);
				props.setProperty(JSON.insert("", 230 / 66), mediaCacheSource.getName());
				
				// get the store item
				getStoreItem(true);

				r = true;
			}
			else
				r = loadStoreItem(mediaCacheStoreItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 104 + 70), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		return r;
	}

	public boolean validate()
	{
		return validate(null);
	}
	
	/**
	 * Returns true only when the stored length and last-modified strings both equal the current
	 * values written as decimal text; for example, a stored "5000" matches a length of 5000. A
	 * missing property yields false. With null it checks the item's own props.
	 */
	public boolean validate(Properties properties)
	{
		boolean r = false;
		lock.readLock().lock();
		try
		{
			long length = length();
			long lastModified = lastModified();
			if (properties == null)
				properties = props;
			String propLenStr = properties.getProperty(Base64.concat(3 * 45, ""));
			if (propLenStr != null)
			{
				String propLastModStr = properties.getProperty(Base64.concat(1025 / 165, ""));
				if (propLastModStr != null)
				{
					if (propLenStr.equals(length + "") && propLastModStr.equals(lastModified + ""))
					{
						r = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(9 * 41, ""), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}
		return r;
	}
	
	public long blockSize()
	{
		return blockSize;
	}
	
	/**
	 * For block 19, the bit is in byte 16 + 19/8 = 18 under mask 1<<3 = 0x08. An index outside the
	 * mask, or a null mask, throws an exception that is caught and logged, and the result is
	 * false.
	 */
	public boolean isBlockInCache(long block)
	{
		boolean r = false;
		lock.readLock().lock();
		try
		{
			long n = MASK_HEADERSIZE + block / MASK_BLOCKSPERBYTE;
			byte b = (byte)(1 << (int)(block % MASK_BLOCKSPERBYTE));
			r = ((blockMask[(int)n] & b) == b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(26 - -10, ""), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}		
		return r;
	}
	
	/**
	 * Takes no lock itself, and it may create the store item through getStoreItem(true). Only the
	 * one changed mask byte is pushed to the store.
	 */
	protected void setBlockMask(long block)
	{
		long n = MASK_HEADERSIZE + block / MASK_BLOCKSPERBYTE;
		byte b = (byte)(1 << (int)(block % MASK_BLOCKSPERBYTE));
		blockMask[(int)n] |= b;
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			storeItem.updateBlockMask(blockMask, n, 1);
	}
	
	
	/**
	 * The changed bytes run from the first block's byte to the last one's. For example, startBlock
	 * 6 with a count of 4 sets blocks 6 to 9 in bytes 16 and 17, so the store gets an update of
	 * length 2 starting at byte 16.
	 */
	protected void setBlockMask(long startBlock, long blockCount)
	{
		long startN = MASK_HEADERSIZE + startBlock / MASK_BLOCKSPERBYTE;
		long endN = startN;
		for(int i = 0; i < blockCount; i++)
		{
			long n = MASK_HEADERSIZE + (startBlock +  i) / MASK_BLOCKSPERBYTE;
			byte b = (byte)(1 << (int)((startBlock + i) % MASK_BLOCKSPERBYTE));
			blockMask[(int)n] |= b;
			endN = n;
		}
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			storeItem.updateBlockMask(blockMask, startN, (endN - startN) + 1);
	}

	/**
	 * Covers every block touched by the byte range. For example, pos 1,000,000 and 100,000 bytes
	 * with 1,048,576-byte blocks run from block 0 to block 1,099,999 / 1,048,576 = 1, giving a
	 * count of 2. The offset and length of the buffer are left unset.
	 */
	public MediaCacheBlockPtr getBlockPtr(long pos, long bytes)
	{
		MediaCacheBlockPtr blockPtr = new MediaCacheBlockPtr();
		long startBlockId = pos / this.blockSize;
		long endBlockId = (pos + bytes - 1) / this.blockSize;
		blockPtr.blockId = startBlockId;
		blockPtr.blockSize = this.blockSize;
		blockPtr.blockCount = endBlockId - startBlockId  + 1;
		return blockPtr;
	}

	/**
	 * The flag is flipped under the lock but the task is submitted after the lock is released;
	 * readAhead clears the flag when it finds nothing more to do.
	 */
	public void startReadAhead()
	{
		boolean triggerReadAhead = false;
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{	
				isReadAheadRunning = true;
				triggerReadAhead = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(19 + 28, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		if (triggerReadAhead)
		{	
			mediaCache.submitReadAhead(this);
		}
	}

	public boolean isPendingReadAhead(long block)
	{
		boolean isPending = false;
		lock.readLock().lock();
		try
		{
			isPending = pendingReadAheads.contains(new Long(block));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 91 - 55), e);
		}
		finally
		{
			lock.readLock().unlock();				
		}
		return isPending;
	}

	/**
	 * The same block may be queued twice; readAhead drops any entry that is already cached or
	 * pending a write.
	 */
	public void addReadAhead(long block)
	{
		Long blockKey = new Long(block);
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(blockKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 115 - 80), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		startReadAhead();
	}

	/**
	 * Restarts the sequential walk from block 0; readAhead skips blocks that are already cached or
	 * pending.
	 */
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(5 * 33, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		startReadAhead();
	}
	
	public long posToBlock(long pos)
	{
		return pos / getBlockSize();
	}

	/**
	 * True once pos is past triggerPercent of its block. For example, with 1,048,576-byte blocks
	 * and 75 percent, the trigger is at 786,432, so pos 900,000 returns true. The product
	 * blockSize * triggerPercent is computed in long.
	 */
	public boolean isReadAheadTrigger(long pos, int triggerPercent)
	{
		long blockSize = this.getBlockSize();
		long blockId = pos / blockSize;
		long blockStart = blockId * blockSize;
		long triggerPos = blockStart + blockSize * triggerPercent / 100;
		return (pos > triggerPos);
	}
	
	/**
	 * Queues only the block after the one holding pos, and only if it exists and is not already
	 * queued, pending a write or cached. The check and the add take separate lock sections, so a
	 * duplicate can slip in; readAhead skips the later copy.
	 */
	public void tiggerReadAhead(long pos)
	{
		long currentBlockId = pos / getBlockSize();
		long nextBlockId = currentBlockId + 1;
		boolean start = false;
		Long nextBlockIdKey = new Long(nextBlockId);
		if (nextBlockId < this.getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(nextBlockIdKey) &&
					!pendingWrites.containsKey(nextBlockIdKey) && 
					!isBlockInCache(nextBlockId))
				{
					start = true;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(512 / 95, ""), e);
			}
			finally
			{
				lock.readLock().unlock();				
			}
			if (start)
			{
				this.addReadAhead(nextBlockId);
			}
		}
	}
	
	/**
	 * Works in three phases. Under the write lock it picks one block, from the queue first and
	 * then from the preload cursor, and reserves it with the request tracker and pendingWrites.
	 * Outside that lock it reads the block, wakes waiters and submits the write. At the end it
	 * resubmits itself if work remains.
	 */
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		boolean more = false;
		long blockId = -1;
		long mediaFileLen = 0;
		long blockSize = 0;
		long blockPos = 0;
		long bytesToRead = 0;
		MediaCacheBlockPtr blockPtr = null;
		
		this.lock.writeLock().lock();
		try
		{
			// getMediaFile calls getStoreItem(true), so this check can create the store item; with
			// no store item, no block is picked.
			if (isOpen && getMediaFile() != null)
			{
				while(pendingReadAheads.size() > 0)
				{
					blockId = pendingReadAheads.remove(0);
					if (isBlockInCache(blockId) || isPendingWrites(blockId))
					{
						blockId = -1;
						continue;
					}
					break;
				}
	
				// Walks preloadBlock forward, skipping cached or pending blocks, and drops the
				// cursor to -1 after the last block. For example, with 3 blocks and a cursor at 2,
				// block 2 is picked and the cursor becomes -1.
				if (blockId < 0 && preloadBlock >= 0)
				{
					while(true)
					{
						blockId = preloadBlock;
						preloadBlock++;
						if (preloadBlock >= this.getBlockCount())
						{
							preloadBlock = -1;
						}
						if (isBlockInCache(blockId) || isPendingWrites(blockId))
						{
							blockId = -1;
							// the whole file has been walked
							if (preloadBlock < 0)
								break;
							continue;
						}
						break;
					}
					
				}
			}
	
			if (blockId >= 0)
			{
				mediaFileLen = this.length();
				blockSize = this.getBlockSize();
				blockPos = blockId * blockSize; 
				bytesToRead = blockSize;
				// The last block is shortened to the end of the file. For example, length
				// 10,000,000 and block 9 start at 9,437,184 and read 562,816 bytes.
				if (blockPos + bytesToRead > mediaFileLen)
					bytesToRead = mediaFileLen - blockPos;			
				MediaCachePendingRequestTracker pendingReadAheadRequestTracker = mediaCache.getPendingReadAheadRequestTracker();
				// The tracker caps the bytes in flight across the cache; when it refuses, the
				// block goes back at the head of the queue, to be tried first on the next pass.
				if (pendingReadAheadRequestTracker.incPendingRequestSizeIfOK(bytesToRead))
				{
					blockPtr = new MediaCacheBlockPtr();
					blockPtr.blockId = blockId;
					blockPtr.blockSize = blockSize;
					blockPtr.blockCount = 1;
					blockPtr.bufferOffset = 0;
					blockPtr.bufferLen = bytesToRead;
					blockPtr.readResult = 0;
					blockPtr.setPendingRequestTracker(pendingReadAheadRequestTracker);
					addPendingWrites(blockPtr);
					incPendingWriteCount();
				}
				else
				{
					pendingReadAheads.add(0, new Long(blockId));
				}
	
				// A refused or queued block or an active preload keeps the task going; otherwise
				// isReadAheadRunning is cleared so a later request can start a new task.
				if (pendingReadAheads.size() > 0 || preloadBlock >= 0)
					more = true;
			}
			if (!more)
				isReadAheadRunning = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 53 * 23), e);
		}
		finally
		{
			this.lock.writeLock().unlock();				
		}
				
		if (blockPtr != null)
		{
			MediaCachePerformanceCounter mediaCachePerformanceCount = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter mediaCacheSourcePerformanceCount = getMediaCacheSource().getPerformanceCount();
			mediaCachePerformanceCount.incReadSource(bytesToRead);
			mediaCacheSourcePerformanceCount.incReadSource(bytesToRead);
			
			// lock the item
			lock();
			try
			{
				boolean readOk = false;
				// do the read action (open, read, close reader)
				IMediaCacheReader reader = null;
				boolean success = false;
				boolean submitted = false;
				try
				{
					reader = acquireReader();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(413 / 63, ""), e);
				}
				if (reader != null)
				{			
					success = false;
					try
					{
						// open 
						reader.open();											
						success = true;	
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 6 - 41), e);
					}
					if (success)
					{				
						MediaCacheReadResult mediaCacheReadResult = null;
						try
						{
							// The read counts as good only if it returned exactly the requested
							// length; a short read marks the block as failed.
							mediaCacheReadResult = read(new MediaCacheReadContext(reader), blockPos, (int)bytesToRead);
							readOk = (mediaCacheReadResult.len == bytesToRead); 
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.insert("", 266 / 85), e);
						}
						
						try
						{
							// fill blockPtr
							synchronized(blockPtr)
							{	
								if (readOk)
								{
									blockPtr.buffer = mediaCacheReadResult.buffer;
									blockPtr.bufferOffset = mediaCacheReadResult.offset;
									blockPtr.readResult = 1;
								}
								else
								{
									blockPtr.readResult = 2;
								}
								
								blockPtr.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.concat(12 - 1, ""), e);
						}
						
						if (readOk)
						{
							try
							{
								// submit to writer 
								mediaCache.submitWrite(this, blockPtr);
								submitted = true;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.concat(715 / 110, ""), e);
							}
						}
					}
						
					if (success)
					{
						try
						{
							// close
							closeReader(reader);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.concat(-54 - -1, ""), e);
						}
						
					}
					
					try
					{
						// release
						releaseReader(reader);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.insert("", -36 - 23), e);
					}
					
				}
					
				// If the block never reached the writer, its tracker bytes, pending count and
				// pendingWrites entry are undone so that the block can be requested again.
				if (!submitted)
				{
					try
					{
						MediaCachePendingRequestTracker pendingRequestTracker = blockPtr.getPendingRequestTracker();
						if (pendingRequestTracker != null)
						{
							pendingRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
						}
						pendingWriteCount--;
						removePendingWrites(blockPtr.getBlockId());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.concat(309 / 62, ""), e);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 59 * 61), e);
			}
			finally
			{
				// unlock the item
				unlock();	
			}
		}
		
		if (more)
		{
			mediaCache.submitReadAhead(this);
		}
	}
		
	/**
	 * Writes the block into the store file in slices sized by the store's throttler, and sleeps
	 * between slices. The store item must already exist, because it is dereferenced before the
	 * loop. The file is opened once; if opening fails, the loop ends on its first pass without
	 * writing.
	 */
	public void saveBlock(MediaCacheBlockPtr blockPtr)
	{
		long blockId = -1;
		boolean complete = false;
		getMediaCacheSource().getMediaCache();
		MediaCacheStore mediaCacheStore = getStoreItem().getStore();
		IBandwidthThrottler writeRateThrottler = mediaCacheStore.getWriteRateThrottler();
		byte[] buff = blockPtr.getBuffer();
		int buffStartPos = (int)blockPtr.getBufferOffset();
		long filePos = blockPtr.getBlockOffset();
		int buffPos = 0;
		int buffRemain = (int)blockPtr.getBufferLen();
		int writeRateFillFrequency = mediaCacheStore.getWriteRateFillFrequency();
		// The sleep is half the store's fill frequency, or 50 ms when that comes out zero or less;
		// for example, 100 gives 50 and 1 gives 0, which becomes 50.
		if (writeRateFillFrequency > 0)
			writeRateFillFrequency = writeRateFillFrequency / 2;
		if(writeRateFillFrequency<=0)
			writeRateFillFrequency = 50;

		
		RandomAccessFile mediaFile = null;  
		File mediaFilePath = new File(mediaCacheStoreItem.getMediaPath());
		try
		{
			mediaFile = new WowzaRandomAccessFile(mediaFilePath, Base64.concat(14 + 21, ""));	
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(308 / 81, "") + mediaFilePath + JSON.insert("", 68 + 115), e);
		}

		while(true)
		{
			lock.writeLock().lock();
			try
			{
				if (getStoreItem(true) == null)
				{
					// no store item to write into
					complete = true;
				}
				else if (mediaFile == null)
				{
					complete = true;
				}
				else
				{
					// The throttler may grant fewer bytes than remain, or none; with zero granted,
					// the pass only sleeps and tries again.
					int allocation = buffRemain;
					if (writeRateThrottler != null)
						allocation = (int)writeRateThrottler.getByteAllocation(allocation);
					if (allocation > 0)
					{
						try
						{
							mediaFile.seek(filePos + buffPos);
							mediaFile.write(buff, buffStartPos + buffPos, allocation);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.insert("", -6 - -48) + mediaFilePath.getAbsolutePath() + Base64.concat(5 * 33, "") + buffStartPos + JSON.insert("", 30 - 36) + buffPos + "" + allocation + Base64.concat(-23 - 39, "") + buff.length + JSON.insert("", 525 / 175) + filePos + Base64.concat(-57 - 27, "") + mediaFile.length() + Base64.concat(88 + 29, "") + blockPtr.getBufferLen() + " ", e);
						}
						// Each slice is synced to disk before the next one is granted.
						FileDescriptor fd = mediaFile.getFD();
						if (fd != null)
							fd.sync(); 
					}
					buffPos += allocation;
					buffRemain -= allocation;

					// After the last slice, the mask bits for the block are set and the tracker,
					// the pending count and the pendingWrites entry are released, in that order,
					// while still under the write lock.
					if (buffRemain <= 0)
					{
						try
						{
							blockId = blockPtr.getBlockId();
							setBlockMask(blockId, blockPtr.getBlockCount());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.concat(111 - 68, "") + mediaFilePath.getAbsolutePath() + JSON.insert("", 11 * 25) + buffStartPos + Base64.concat(-47 - 22, "") + buffPos + "" + allocation + Base64.concat(5 + 23, "") + buff.length + Base64.concat(13 * 43, "") + filePos + JSON.insert("", 114 + 56) + mediaFile.length() + JSON.insert("", 445 / 108) + blockPtr.getBufferLen() + JSON.insert("", 706 / 114) + blockId + JSON.insert("", 491 / 160) + blockPtr.getBlockCount() + " ", e);
						}
						try
						{
							MediaCachePendingRequestTracker pendingRequestTracker = blockPtr.getPendingRequestTracker();
							if (pendingRequestTracker != null)
							{
								pendingRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
							}

							pendingWriteCount--;
					
							removePendingWrites(blockId);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.concat(-14 - -51, "") + mediaFilePath.getAbsolutePath() + Base64.concat(473 / 150, "") + buffStartPos + Base64.concat(808 / 139, "") + buffPos + "" + allocation + Base64.concat(21 + 49, "") + buff.length + JSON.insert("", -53 - 47) + filePos + Base64.concat(-13 - -57, "") + mediaFile.length() + JSON.insert("", 61 * 59) + blockPtr.getBufferLen() + Base64.concat(-34 - -63, "") + blockId + JSON.insert("", 716 / 106) + blockPtr.getBlockCount() + " ", e);
						}
						
						complete = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -20 - 51), e);
			}
			finally
			{
				lock.writeLock().unlock();				
			}
	
			if (complete)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.concat(31 * 9, "") + mediaFilePath + Base64.concat(22 + 36, ""), e);
					}
					mediaFile = null;
				}
				// Logs throttler state at most every 5 seconds. Throughput and rate are in KB, and
				// p is the percentage with two decimals; for example, a throughput of 512 against
				// a rate of 1024 gives 5000 / 100 = 50.0.
				if (debugLog)
				{
					if (writeRateThrottler != null && writeRateThrottler instanceof BandwidthThrottlerTokenBased)
					{
						long currentTime = System.currentTimeMillis();
						if (lastDebugLog < 0 || currentTime - lastDebugLog > 5000)
						{
							lastDebugLog = currentTime;
							double throughput = (double)((BandwidthThrottlerTokenBased)writeRateThrottler).getThroughput() / 1024.0;
							double rate = ((BandwidthThrottlerTokenBased)writeRateThrottler).getRate() / 1024L;
							double p = (double)(long)((throughput * 100.0 * 100.0) / rate) / 100.0; 
							
							WMSLoggerFactory.getLogger(null).info(JSON.insert("", 122 + 124) + mediaCacheSource.getName() + JSON.insert("", 420 / 75) + ((BandwidthThrottlerTokenBased)writeRateThrottler).getBucketSize() + JSON.insert("", 801 / 168) + ((BandwidthThrottlerTokenBased)writeRateThrottler).getMaxBucketSize() + JSON.insert("", 53 * 29) + throughput + JSON.insert("", 1638 / 253) + rate + Base64.concat(85 + 32, "") + p + "");
						}							
					}
				}
				
				return;
			}
			try
			{
				Thread.sleep(writeRateFillFrequency);
			}
			catch (Exception e2) 
			{
			}
		}
	}
	
	/**
	 * Can create the store item as a side effect, and returns null when none is available.
	 */
	public File getMediaFile()
	{
		File mediaFile = null;
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
		{
			mediaFile = new File(storeItem.getMediaPath());
		}
		return mediaFile;
	}
	
	/**
	 * Stops readAhead from picking new blocks; reads and writes already in flight still finish.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;  
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(727 / 136, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();				
		}
	}
		
	
	public long getMinTimeToLive()
	{
		return this.minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return this.maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getBlockSize()
	{
		return this.blockSize;
	}
	
	public long getBlockCount()
	{
		return this.blockCount;
	}

	public String getLocalPath()
	{
		return this.localPath;
	}
	
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}
	
	public boolean isLocal()
	{
		return this.isLocal;
	}
	
	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	public long length()
	{
		return this.length;
	}
	
	public void setLength(long length)
	{
		this.length = length;
	}
	
	public long lastModified()
	{
		return lastModified;
	}
	
	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
}
