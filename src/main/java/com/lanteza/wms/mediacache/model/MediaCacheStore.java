/*
 * Manages one on-disk media cache whose files live in a two-level folder tree under path, each
 * slot addressed by a level-one index, a level-two index and a file index. getNextItem hands out
 * the next free slot and reserves its size against maxSize. putItem, removeItem and the inc/dec
 * methods keep currentSize and the item counters in step, and all of them share the lock object.
 * The traverse and calculate methods rescan the folder tree that initFolders creates. init must
 * run after the write-rate setters, because it reads them once to start the optional throttler,
 * and shutdown stops that throttler.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore 
{
	/**
	 * Accepts names ending with one suffix; traverseItems uses it to find the per-item files whose
	 * names carry the file index.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		
		public boolean accept(File dir, String name)
		{
			if (name.endsWith(suffix))
				return true;
			return false;
		}
		
	}
	
	/**
	 * Accepts a name if it ends with any of the given suffixes; the first match returns true, and
	 * an empty array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String suffixes[] = null;
		
		public MyAnyFilter(String suffixes[])
		{
			this.suffixes = suffixes;
		}
		
		public boolean accept(File dir, String name)
		{
			for(int i=0;i<suffixes.length;i++)
			{
				if (name.endsWith(suffixes[i]))
					return true;
			}
			return false;
		}
		
	}
	
	/**
	 * Sizes of the folder tree and of each folder; incrementLasts wraps the indices at these
	 * counts, so changing them after items exist changes which slots are visited and reused.
	 */
	private int levelOneCount=16;
	private int levelTwoCount=16;
	private int fileCount=1000;
	/**
	 * Throttler settings read by init; a writeRate of zero or less means no throttler is built.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	
	private String path=null;
	private long maxSize = 0;
	private Object lock = new Object();
	/**
	 * Bytes reserved or recorded in this store, guarded by lock; getNextItem refuses any request
	 * that would push it past maxSize.
	 */
	private long currentSize = 0;
	private WMSProperties properties = new WMSProperties();
	Random random = null;
	
	private IBandwidthThrottler writeRateThrottler = null;
	
	private long itemsInStore = 0;
	private long itemsAdded = 0;
	
	public MediaCacheStore()
	{
		random = new Random(System.currentTimeMillis());
	}
	
	public void init()
	{
		if (writeRate > 0)
		{
			BandwidthThrottlerTokenBased tbThrottler = new BandwidthThrottlerTokenBased();
			tbThrottler.setRate(writeRate);
			tbThrottler.setMaxBucketSize(writeRateMaxBucketSize);
			tbThrottler.setFillFrequency(writeRateFillFrequency);
			tbThrottler.setName(Base64.concat(31 + 75, ""));
			// Daemon so the throttler thread does not keep the JVM alive; writeRateThrottler is
			// assigned only after start, so getWriteRateThrottler returns null until init has
			// built one.
			tbThrottler.setDaemon(true);
			tbThrottler.start();
			
			writeRateThrottler = tbThrottler;
		}
	}
	
	public void shutdown()
	{
		// Null when init built no throttler, in which case nothing happens.
		BandwidthThrottlerTokenBased tbThrottler = (BandwidthThrottlerTokenBased)writeRateThrottler;
		if (tbThrottler != null)
		{
			tbThrottler.quit();
		}
	}
	
	/**
	 * Removes the media, properties and block files of an item, each in its own try so that a
	 * failure on one still lets the others be deleted. The size and item counts are not changed
	 * here; removeItem does that.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{	
			try
			{
				File itemFile = new File(item.getMediaPath());
				if (itemFile.exists())
					itemFile.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 83 + 108) + item.getMediaPath() + Base64.concat(389 / 59, ""), e);
			}
			
			try{
				File itemFile = new File(item.getPropertiesPath());
				if (itemFile.exists())
					itemFile.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(474 / 79, "") + item.getPropertiesPath() + Base64.concat(365 / 93, ""), e);
			}
			
			try{
				File itemFile = new File(item.getBlockPath());
				if (itemFile.exists())
					itemFile.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(12 - -4, "") + item.getBlockPath() + Base64.concat(7 * 57, ""), e);
			}
		}

	}
	
	private int level1Index=0;
	private int level2Index=0;
	private int fileIndex=0;
	
	
	/**
	 * Advances the slot cursor like an odometer: fileIndex is the fastest digit, then level1Index,
	 * then level2Index, and each wraps to zero. With fileCount 1000 and both level counts 16, (l1
	 * 15, l2 3, file 999) becomes (l1 0, l2 4, file 0), and after 16*16*1000 steps the cursor is
	 * back where it began. It takes no lock itself; getNextItem calls it under lock.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		if (fileIndex>=fileCount)
		{
			fileIndex=0;
			level1Index++;
			
			if (level1Index>=levelOneCount)
			{
				level1Index=0;
				level2Index++;
				if (level2Index>=levelTwoCount)
				{
					level2Index=0;
				}
			}
		}
	}
	
	/**
	 * Returns a new item at the cursor, or null if size does not fit under maxSize or the media
	 * file can't be created. Slots whose media file already exists are skipped by advancing the
	 * cursor. On success the size is reserved, both counters rise and the cursor moves on, so the
	 * next call starts at a fresh slot. Example: maxSize 1000, currentSize 900 and size 200 give
	 * null without touching the disk.
	 */
	public IMediaCacheStoreItem getNextItem(long size)
	{
		IMediaCacheStoreItem item = null;
		synchronized(lock)
		{
			boolean error = true;
			while((error == true) && (currentSize + size <= maxSize))
			{
				error = false;
				item = new MediaCacheStoreItem(this, path, size, level1Index, level2Index, fileIndex);
				
				File itemFile = new File(item.getMediaPath());
				if (itemFile.exists())
				{
					error = true;
					incrementLasts();
					continue;
				}
				
				try {
					itemFile.createNewFile();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(69 + 109, ""), e);
					// Clearing item ends the loop, since error is already false, and skips the
					// bookkeeping below.
					item = null;
				}
			}
			if (item != null)
			{
				currentSize += size;
				itemsInStore++;
				itemsAdded++;
				incrementLasts();
			}
		}
		return item;
	}
	
	/**
	 * Subtracts the item's recorded length, so the item must carry the same size that getNextItem
	 * or putItem added for it.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{
			currentSize -= item.length();
			itemsInStore--;
		}
	}
	
	/**
	 * Records an item found on disk by adding itemSize and storing it as the item's length, so a
	 * later removeItem subtracts the same amount; no maxSize check is made here.
	 */
	public void putItem(IMediaCacheStoreItem item, long itemSize)
	{
		synchronized(lock)
		{
			currentSize += itemSize;
			itemsInStore++;
			itemsAdded++;
			item.setLength(itemSize);
		}
	}
	
	public long getItemsInStore()
	{
		synchronized(lock)
		{
			return itemsInStore;
		}
	}
	
	public long getItemsAddedToStore()
	{
		synchronized(lock)
		{
			return itemsAdded;
		}
	}
	
	/**
	 * Counts files matching one suffix across the existing folders, without taking the lock; a
	 * missing level-one folder skips all its level-two children. Any exception ends the scan and
	 * the count so far is returned.
	 */
	public long calculateFileCountOnDisk()
	{
		long totalFiles = 0L;

		try
		{
			File testDir = null;

			for(int i=0;i<levelOneCount;i++)
			{
				String l1str = Integer.toHexString(i);
				if (l1str.length() < 2)
					l1str = "" + l1str;
				
				// Folder names are built the same way MediaCacheStoreItem.buildItemPath builds
				// item paths, so the scan visits the folders items are written into.
				testDir = new File(path + "" + l1str);
				if (testDir.exists() == true)
				{
					for(int j=0;j<levelTwoCount;j++)
					{
						String l2str = Integer.toHexString(j);
						if (l2str.length() < 2)
							l2str = "" + l2str;
						
						testDir = new File(path + "" + l1str + "" + l2str);
						if (testDir.exists() == true)
						{
							totalFiles += testDir.listFiles(new MyAnyFilter(new String[]{Base64.concat(59 * 11, "")})).length;
						}
					}
				}
			}		
			
			return totalFiles;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1413 / 215), e);
		}
		return totalFiles;
	} 

	/**
	 * Returns true if path joined with the given relative name exists; the name is appended
	 * directly to path.
	 */
	public boolean fileExist(String blockPath) 
	{
		String file = null;
		File f = null;

		file = path + "" + blockPath;
		f = new File(file);

		if(f.exists()) {
			return true;
		} else {
			return false;
		}

	}

	
	/**
	 * Sums the lengths of files matching any of three suffixes; a file whose length can't be read
	 * is logged and skipped, while a failure elsewhere stops the scan and the partial sum is
	 * returned.
	 */
	public long calculateFileSizeOnDisk()
	{
		long totalFileSize = 0L;
		
		
		try
		{
			File testDir = null;

			for(int i=0;i<levelOneCount;i++)
			{
				String l1str = Integer.toHexString(i);
				if (l1str.length() < 2)
					l1str = "" + l1str;
				
				testDir = new File(path + "" + l1str);
				if (testDir.exists() == true)
				{
					for(int j=0;j<levelTwoCount;j++)
					{
						String l2str = Integer.toHexString(j);
						if (l2str.length() < 2)
							l2str = "" + l2str;
						
						testDir = new File(path + "" + l1str + "" + l2str);
						if (testDir.exists() == true)
						{
							File[] fileList = testDir.listFiles(new MyAnyFilter(new String[]{JSON.insert("", 119 + 19), JSON.insert("", -41 - 31), JSON.insert("", 49 * 3)}));
							for(int k=0;k<fileList.length;k++)
							{
								try {
									totalFileSize += fileList[k].length();
								} 
								catch (Exception e) 
								{
									WMSLoggerFactory.getLogger(null).error(JSON.insert("", 61 * 3), e);
								}
							}
						}
					}
				}
			}		
			
			return totalFileSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 63 * 19), e);
		}
		return totalFileSize;
	}
	
	/**
	 * Hands each matching file to the callback; an exception from the callback is logged and the
	 * walk goes on with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile fileCompare)
	{
		try
		{
			File testDir = null;

			for(int i=0;i<levelOneCount;i++)
			{
				String l1str = Integer.toHexString(i);
				if (l1str.length() < 2)
					l1str = "" + l1str;
				
				testDir = new File(path + "" + l1str);
				if (testDir.exists() == true)
				{
					for(int j=0;j<levelTwoCount;j++)
					{
						String l2str = Integer.toHexString(j);
						if (l2str.length() < 2)
							l2str = "" + l2str;
						
						testDir = new File(path + "" + l1str + "" + l2str);
						if (testDir.exists() == true)
						{
							File[] fileList = testDir.listFiles(new MyAnyFilter(new String[]{JSON.insert("", 26 + 104), Base64.concat(49 * 59, ""), JSON.insert("", 59 + 106)}));
							for(int k=0;k<fileList.length;k++)
							{
								try {
									fileCompare.onFile(fileList[k]);
								} 
								catch (Exception e) 
								{
									WMSLoggerFactory.getLogger(null).error(JSON.insert("", 98 - 71), e);
								}
							}
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", -21 - -48), e);
		}

	}
	
	/**
	 * Rebuilds items from the files on disk: each matching name has its suffix removed and the
	 * rest parsed as hex to give the file index, and the folder loop counters give the two level
	 * indices. Items are created with length 0, so their size must be set, for example through
	 * putItem, before removeItem can subtract it.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem itemCompare)
	{
		try
		{
			File testDir = null;

			for(int i=0;i<levelOneCount;i++)
			{
				String l1str = Integer.toHexString(i);
				if (l1str.length() < 2)
					l1str = "" + l1str;
				
				testDir = new File(path + "" + l1str);
				if (testDir.exists() == true)
				{
					for(int j=0;j<levelTwoCount;j++)
					{
						String l2str = Integer.toHexString(j);
						if (l2str.length() < 2)
							l2str = "" + l2str;
						
						testDir = new File(path + "" + l1str + "" + l2str);
						if (testDir.exists() == true)
						{
							File[] fileList = testDir.listFiles(new MyPropFilter(JSON.insert("", -35 - 61)));
							for(int k=0;k<fileList.length;k++)
							{
								String filePath = fileList[k].getName();
								
								// Example: a name made of "000003e8" plus the suffix leaves
								// "000003e8", which parses to index 1000, undoing the eight-digit
								// padding in buildItemPath.
								String fileIndexStr = filePath.substring(0, filePath.length() - Base64.concat(-16 - 35, "").length());
								
								int index = -1;
								try {
									index = Integer.parseInt(fileIndexStr, 16);
								} 
								catch (Exception e) 
								{
									//catch numericformat exception
									index = -1;
								}
								// Names whose remainder is not hex give -1 and are skipped.
								if (index >= 0)
								{
									MediaCacheStoreItem msi = new MediaCacheStoreItem(this, path, 0L, i, j, index);
									try {
										itemCompare.onItem(msi);
									} 
									catch (Exception e) 
									{
										WMSLoggerFactory.getLogger(null).error(JSON.insert("", 56 + 31), e);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(86 + 26, ""), e);
		}
	}
	
	
	/**
	 * Creates any missing level-one and level-two folders; mkdir makes one level only, so path's
	 * own folder must already exist, and its result is not checked.
	 */
	public void initFolders()
	{
		try
		{
			File testDir = null;
			
			for(int i=0;i<levelOneCount;i++)
			{
				String l1str = Integer.toHexString(i);
				if (l1str.length() < 2)
					l1str = "" + l1str;
				
				testDir = new File(path + "" + l1str);
				if (testDir.exists() == false)
					testDir.mkdir();
				
				for(int j=0;j<levelTwoCount;j++)
				{
					String l2str = Integer.toHexString(j);
					if (l2str.length() < 2)
						l2str = "" + l2str;
					
					testDir = new File(path + "" + l1str + "" + l2str);
					if (testDir.exists() == false)
						testDir.mkdir();
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 15 * 11), e);
		}
		
	}
	
	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Percent of maxSize that would be used after adding neededSpace, truncated and capped at 100.
	 * Example: currentSize 250, neededSpace 100 and maxSize 1000 give 35, while neededSpace 800
	 * gives 100.
	 */
	public int getPercentFull(long neededSpace)
	{
		synchronized(lock)
		{
			if (currentSize + neededSpace > maxSize)
				return 100;
			
			return (int)(((currentSize + neededSpace) * 100) / maxSize);
		}
		
	}
	
	
	public long getCurrentSize() 
	{
		synchronized(lock)
		{
			return currentSize;
		}

	}
	
	/**
	 * Returns the updated total; like incCurrentSize, it applies no bound.
	 */
	public long decCurrentSize(long amount)
	{
		synchronized(lock)
		{
			currentSize -= amount;
			return currentSize;
		}
	}
	
	public long incCurrentSize(long amount)
	{
		synchronized(lock)
		{
			currentSize += amount;
			return currentSize;
		}
	}
	
	
	public String getPath() 
	{
		return path;
	}
	public void setPath(String path) 
	{
		this.path = path;
	}
	public long getMaxSize() 
	{
		return maxSize;
	}
	public void setMaxSize(long maxSize) 
	{
		this.maxSize = maxSize;
	}
	
	public WMSProperties getProperties() 
	{
		return properties;
	}


	public void setProperties(WMSProperties properties) 
	{
		this.properties = properties;
	}

	public int getFileCount()
	{
		return fileCount;
	}
	
	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}
	
	public int getLevel1FolderCount()
	{
		return levelOneCount;
	}
	
	public void setLevel1FolderCount(int levelOneCount)
	{
		this.levelOneCount = levelOneCount;
	}
	
	public int getLevel2FolderCount()
	{
		return levelTwoCount;
	}
	
	public void setLevel2FolderCount(int levelTwoCount)
	{
		this.levelTwoCount = levelTwoCount;
	}

	public long getWriteRate() 
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate) 
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() 
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) 
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() 
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency) 
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public IBandwidthThrottler getWriteRateThrottler() 
	{
		return writeRateThrottler;
	}

}
