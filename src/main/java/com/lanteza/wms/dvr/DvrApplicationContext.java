/*
 * Holds DVR settings for one application instance: store name, storage directory, archive
 * strategy, window duration and repeater chunk origin URL, each behind a plain getter and setter
 * with no checks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {
	
	/**
	 * Store name starts empty and window duration at zero; storage directory and archive strategy
	 * start from fixed defaults; the origin URL stays null until set.
	 */
	private String storeName = "";
	private String storageDir = Base64.concat(16 - -44, "");
	private String archiveStrategy = Base64.concat(109 / 35, "");
	private String repeaterChunkOriginUrl;
	private int windowDuration = 0;
	
	/**
	 * Kept from the constructor, but it has no getter and is left out of toString.
	 */
	private IApplicationInstance applicationInstance = null;
	
	public DvrApplicationContext(IApplicationInstance appInstance) {
		this.applicationInstance = appInstance;
	}
	
	public String getStorageDir() {
		return storageDir;
	}
	
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	public String getArchiveStrategy() {
		return archiveStrategy;
	}
	
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}
	
	public int getWindowDuration() {
		return windowDuration;
	}
	
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	/**
	 * A null origin URL is printed as "null" by String.format.
	 */
	@Override
	public String toString() {
		return String.format(
			Base64.concat(23 - 18, ""), 
			storeName, 
			storageDir, 
			archiveStrategy,
			windowDuration,
			repeaterChunkOriginUrl
		);
	}
}
