/*
 * Serves media-cache items backed by files on disk. init turns the item path into a file path by
 * replacing the source prefix with the source path, then opens and closes the file once to record
 * its length, last-modified time and whether it exists. Each reader handed out by acquireReader
 * carries its own ReaderData, whose file is opened lazily by the first read under that reader's
 * lock. Reads retry up to readAttempts times, and releaseReader marks the ReaderData closed. Open
 * handles are tracked in MediaCache.openFileCount.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Per-reader state: the file handle, the lock that guards it, and a flag that records the
	 * reader was released so a read finishing later still closes the file.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		/**
		 * Set only by close(); closeIfClose checks it at the end of each read so a handle reopened
		 * after release does not stay open.
		 */
		public boolean isClose = false;
		
		public boolean isOpen()
		{
			boolean isOpen = false;
			synchronized(mediaLock)
			{
				isOpen = (mediaFile != null);
			}
			return isOpen;
		}
		
		public Object getLock()
		{
			return mediaLock;
		}
		
		/**
		 * Builds the same path as init. With source path "/media", prefix "cache/" and path
		 * "cache/a.mp4" it gives "/media/a.mp4". When the source path is null or empty, the item
		 * path is used unchanged. The item path must be at least as long as the prefix.
		 */
		public File getFile()
		{
			String sourcePath = "";
			String pathPreFix = "";
			IMediaCacheSource mediaCacheSource = getMediaCacheSource();
			MediaCacheSourceBasic mediaCacheSourceBasic = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				mediaCacheSourceBasic = (MediaCacheSourceBasic) mediaCacheSource;
			
			sourcePath = mediaCacheSource.getSourcePath();
			if (mediaCacheSourceBasic != null)
				pathPreFix = mediaCacheSourceBasic.getPrefix();
			
			String fullPath = path;
			if (sourcePath != null && sourcePath.length() > 0)
				fullPath = sourcePath + path.substring(pathPreFix.length());

			return new File(fullPath);
		}
		/**
		 * Any handle already open is closed first. If opening fails, mediaFile stays null, so
		 * isOpen() reports false and the open-file count is not incremented.
		 */
		public void open(File file)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.insert("", -45 - 13)+file.getAbsolutePath());

			synchronized(mediaLock)
			{
				if (mediaFile != null)
					closeInternal();
				
				try {
					mediaFile = new WowzaRandomAccessFile(file, "r");
					MediaCache.openFileCount.incrementAndGet();
				} catch (Exception e) {
					logger.error(Base64.concat(23 * 31, "")+file+Base64.concat(42 + 18, ""), e);
				}
			}
		}

		/**
		 * The count is decremented only when close succeeds, but the field is cleared either way
		 * so the handle is never reused.
		 */
		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try {
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					} catch (Exception e) {
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						logger.error(JSON.insert("", 49 * 33), e);
					}
				}
				mediaFile = null;
			}
		}
		
		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}

		public void closeIfClose()
		{
			synchronized(mediaLock)
			{
				if (isClose)
					closeInternal();
			}
		}
		
		/**
		 * Returns the bytes actually read, or 0 when no file is open or the seek fails. It loops
		 * because one RandomAccessFile.read may return fewer bytes than asked. It stops at end of
		 * file, on an error (treated as -1) or once len is met. For example, len 1000 read as 600
		 * then 400 gives 1000.
		 */
		public long read(long position,byte[] buffer,long offset, long len)
		{
			int lenInt = (int)len;
			long lenRead = 0;
			int read = 0;
			
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try 
					{
						mediaFile.seek(position);
					}
					catch (Exception e) 
					{
						return lenRead;
					}
					
					while(true)
					{
						try {
							read = mediaFile.read(buffer,(int)(offset+lenRead),lenInt);
						} catch (Exception e) {
							read = -1;
						}
						if (read <= 0)
							break;
						
						lenRead += read;
						lenInt -= read;
					    
						if (lenInt <= 0)
							break;
					}
				}
			}
			
			return lenRead;
		}
	}

	/**
	 * Item path as given to init, still carrying the source prefix.
	 */
	private String path = null;
	private boolean fileExists = false;
	/**
	 * Defaults to 3 and may be replaced by an integer property from the source's properties in
	 * init.
	 */
	private int readAttempts = 3;
	
	public MediaCacheItemFileImpl()
	{
		super();
	}
	

	/**
	 * Returns true only when the file could be opened and the base init succeeds. The probe handle
	 * is closed right away, so no file stays open after init.
	 */
	@Override
	public boolean init(String path, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean sucess = false;
		
		this.path = path;

		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic) mediaCacheSource;
		
		WMSProperties props = mediaCacheSource.getProperties();
		if (props != null)
		{
			readAttempts = props.getPropertyInt(JSON.insert("", 512 / 134), readAttempts);
		}

		String sourcePath = mediaCacheSource.getSourcePath();
		String prefix = "";
		if (mediaCacheSourceBasic != null)
			prefix = mediaCacheSourceBasic.getPrefix();
		
		String fullPath = path;
		if (sourcePath != null && sourcePath.length() > 0)
		{
			fullPath = sourcePath + path.substring(prefix.length());
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(null);

		logger.debug(Base64.concat(-55 - -20, "")+fullPath);

		File file = new File(fullPath);
		RandomAccessFile mediaFile = null;
		try
		{
			mediaFile = new WowzaRandomAccessFile(file, "r");
		}
		catch (Exception e) 
		{
			logger.error(Base64.concat(323 / 68, "")+file+JSON.insert("", 55 + 77), e);
		}
		
		// Left at -1 when the file cannot be opened, and fileExists then stays false.
		length = -1;
		lastModified = -1;
		if (mediaFile != null)
		{
			sucess = true;
			length = file.length();
			lastModified = file.lastModified();
			fileExists = true;
		}
		
		if (mediaFile != null)
		{
			try
			{
				mediaFile.close();
			}
			catch (Exception e) 
			{
				logger.error(Base64.concat(17 - 8, "")+file+JSON.insert("", 35 * 3), e);
			}
		}
		
		// The base init runs even when the file is missing, so the item is still registered with
		// the store item.
		sucess &= super.init(path, mediaCacheStoreItem);
		
		return sucess;
	}

	@Override
	public boolean exists()
	{
		return fileExists;
	}
	
	/**
	 * No file is opened here; the fresh ReaderData opens one on the first read.
	 */
	@Override
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = super.acquireReader();
		reader.setOpaqueObject(new ReaderData());
		return reader;
	}
	
	/**
	 * close() both closes the handle and sets isClose, so a read still in progress closes any file
	 * it reopens.
	 */
	@Override
	public boolean releaseReader(IMediaCacheReader reader)
	{
		ReaderData readerData = (ReaderData) reader.getOpaqueObject();
		if (readerData != null)
			readerData.close();
		return super.releaseReader(reader);
	}

	/**
	 * The buffer always has len bytes, but the result's len may be smaller, or -1 when the read
	 * could not run.
	 */
	@Override
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long position, long len)
	{
		MediaCacheReadResult mediaReadResult = new MediaCacheReadResult();
		mediaReadResult.buffer = new byte[(int)len];
		mediaReadResult.len = read(readContext,position,mediaReadResult.buffer,0,len);
		
		return mediaReadResult;
	}

	/**
	 * Returns -1 when there is no reader or ReaderData, or on an unexpected exception. The
	 * reader's lock is held across open, reads and closeIfClose; Java monitors are reentrant, so
	 * the nested synchronized blocks in ReaderData do not block.
	 */
	@Override
	public long read(MediaCacheReadContext readContext, long position, byte[] buffer, long offset, long len)
	{
		long read = -1;
		try
		{
			long readLen = 0;
			IMediaCacheReader reader = readContext.getReader();
			if (reader != null)
			{
				ReaderData readerData = (ReaderData) reader.getOpaqueObject();
				if (readerData != null)
				{
					File file = readerData.getFile();
					if (file != null)
					{
						synchronized(readerData.getLock())
						{
							if (!readerData.isOpen())
								readerData.open(file);
							
							if (readerData.isOpen())
							{
								// Each attempt rereads from position into the same buffer, and
								// only the last attempt's count is kept. Near end of file, with
								// 1000 bytes left and len 4096, every attempt returns 1000 and all
								// attempts run.
								for(int i=0;i<readAttempts;i++)
								{
									try {
										readLen = readerData.read(position,buffer,offset,len);
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(null).error(Base64.concat(47 + 106, "")+path+JSON.insert("", 43 * 53)+position+Base64.concat(950 / 246, "")+len+JSON.insert("", 68 - 48)+i+Base64.concat(652 / 136, "")+e.toString());
									}
									// If an attempt throws, readLen keeps the previous attempt's
									// value.
									if (readLen >= len)
										break;
								}
							}
							readerData.closeIfClose();
							read = readLen;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(-13 - -20, "")+path+JSON.insert("", 19 * 39), e);
		}
		return read;
	}


}
