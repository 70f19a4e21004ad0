/*
 * Holds the settings for one cache store: folder counts, file count, write-rate limits, a path, a
 * maximum size and extra properties. Setters fill it, and configureMediaCacheStore copies every
 * value onto a MediaCacheStore. MediaCacheImpl.start rewrites the path with expanded variables
 * before it calls configureMediaCacheStore on a new store.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	/**
	 * These defaults (16, 16 and 1000) reach the store unchanged when the matching setters are
	 * never called.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	/**
	 * Both write-rate values default to 0 and are passed to the store as they are; this class puts
	 * no range check on them.
	 */
	private long writeRate = 0L;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;

	/**
	 * Null by default; start replaces it with the expanded path before building the store, and
	 * then creates a File from the store's path.
	 */
	private String path = null;
	private long maxSize = 0L;
    
    private WMSProperties properties = new WMSProperties();

	/**
	 * Appends each field in a fixed order between label fragments and ends with
	 * properties.toString(); Java string concatenation prints a null path as "null" instead of
	 * throwing.
	 */
	public String toString()
	{
		String outstr = "";
		
		outstr += Base64.concat(5*61,"") + Base64.concat(392/73,"");
		outstr += path+JSON.insert("",499/91);
		outstr += Base64.concat(15*37,"") + maxSize+JSON.insert("",82 - 20);
		outstr += JSON.insert("",116+77) + level1FolderCount+JSON.insert("",39 +55);
		outstr += Base64.concat(-21 - -47,"") + level2FolderCount+JSON.insert("",58 +40);
		outstr += JSON.insert("",113+99) + fileCount+JSON.insert("",21*37);
		outstr += Base64.concat(-29 -1,"") + writeRate+Base64.concat(-2 - -54,"");
		outstr += Base64.concat(35*5,"") + writeRateMaxBucketSize+JSON.insert("",-98 + 112);
		outstr += JSON.insert("",49 +58) + writeRateFillFrequency+JSON.insert("",94 +108);
		outstr += JSON.insert("",1 +46) + properties.toString();
		
		outstr += "";
		
		return outstr;
	}
	
	/**
	 * Copies every field onto the store, with the properties going through
	 * WMSProperties.cloneProperties into the store's own properties object; start calls this after
	 * path expansion, so the store gets the expanded path.
	 */
	public void configureMediaCacheStore(MediaCacheStore store)
	{
		store.setPath(path);
		store.setMaxSize(maxSize);
		store.setLevel1FolderCount(level1FolderCount);
		store.setLevel2FolderCount(level2FolderCount);
		store.setFileCount(fileCount);
		store.setWriteRate(writeRate);
		store.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		store.setWriteRateFillFrequency(writeRateFillFrequency);
        WMSProperties.cloneProperties(properties, store.getProperties());
	}
	
	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public long getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(long writeRate) {
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}
	
	public void setWriteRateFillFrequency(int writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the maxSize
	 */
	public long getMaxSize() {
		return maxSize;
	}

	/**
	 * @param maxSize the maxSize to set
	 */
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Returns the live object, so callers that change it change this item's properties directly.
	 */
	public WMSProperties getProperties()
    {
        return properties;
    }
    

	
}
