/*
 * Reads an item straight from its local path through a read-only random-access file, with no block
 * caching. `open()` opens the file only if it exists. `read()` seeks to `pos` and fills the
 * buffer, counting the bytes as cache reads on both the global and the per-source counters.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

/**
* Reads media directly from the item's local path.
*/
public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{
	protected RandomAccessFile filePtr = null;
	protected File file = null;

	public MediaCacheReaderLocal()
	{
	}

	public void open()
	{
		try
		{
			// Closing first keeps `openFileCount` balanced when `open()` is called twice.
			if (filePtr != null)
				close();
			String localPath = getMediaCacheItem().getLocalPath();
			file = new File(localPath);
			// A missing file leaves `filePtr` null, so `read()` returns 0 and the length is 0.
			if (file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file, "r");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 18 - -57), e);
			file = null;
			filePtr = null;
		}
	}

	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 19 * 9), e);
		}
	}

	public long length()
	{
		return file==null?0:file.length();
	}

	public long lastModified()
	{
		return file==null?0:file.lastModified();
	}

	/**
	 * Loops until `len` bytes are read or end of file returns -1. An exception ends the loop, but
	 * the bytes already read still advance `pos` and are counted.
	 */
	public int read(byte[] buffer, int offset, int len)
	{
		int r = 0;
		if (filePtr != null)
		{
			MediaCachePerformanceCounter perfCount1 = mediaCacheItem.getMediaCacheSource().getMediaCache().getPerformanceCount();
			MediaCachePerformanceCounter perfCount2 = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

			int r2 = 0;
			int nBytesPending = len;

			try
			{
				filePtr.seek(pos);
				while(true)
				{
					int r1 = filePtr.read(buffer, offset + r2, nBytesPending);
					if (r1 < 0)
						break;
					r2 += r1;
					nBytesPending -= r1;
					if (nBytesPending <= 0)
						break;
				}
			}
			catch(Exception e)
			{
			}
			pos += r2;
			r = r2;
			perfCount1.incReadCache(r);
			perfCount2.incReadCache(r);
		}
		return r;
	}
}
