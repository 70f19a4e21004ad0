/*
 * Holds one stored item's name, description, base-class string and a WMSProperties bag, all
 * settable, and renders them as text. Description and base class start as empty strings and
 * properties as a new empty bag, so only the name can be null unless a setter passes null.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem {
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrStoreItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public String toString() {
		// Fills a format pattern from JSON.insert with name, description, baseClass and
		// properties, in that order, so the pattern's placeholders must match those four values.
		String ret = String.format(JSON.insert("", 25 * 31),
				name,
				description,
				baseClass,
				properties);
		
	    return ret;
	}
}
