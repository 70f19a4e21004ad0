/*
 * Holds one live caption provider definition: its name, type, ingest type, implementing class
 * name, description, output types and free-form properties. LiveTimedTextUtils picks a definition
 * by comparing its ingest type, and LiveTimedTextProviderFactory instantiates the class it names.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * <p>
 * The LiveTimedTextProviderItem is the container for the 
 * live caption provider properties, notably the class name 
 * used to create the live caption provider.
 * </p>
 */

public class LiveTimedTextProviderItem
{
	private static final Class<LiveTimedTextProviderItem> providerItemClass = LiveTimedTextProviderItem.class;
	
	private String name = null;
	private String type = null;
	/**
	 * LiveTimedTextUtils compares this value ignoring case against a stream's ingest type to
	 * choose the provider.
	 */
	private String ingestType = null;
	private String description = "";
	
	private String baseClass = null;					// class name of the live caption provider
		
	/**
	 * Starts empty. setOutputTypes replaces it only when given a non-empty array.
	 */
	private ArrayList<String> outputTypes = new ArrayList<String>();
	/**
	 * Each item gets its own properties object, which the getters and setters read and change
	 * directly.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public LiveTimedTextProviderItem(String name, String type,String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass() 
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String fld, String value)
	{
		properties.setProperty(fld, value);
	}
	
	public void clearProperty(String fld)
	{
		properties.remove(fld);
	}

	public String getProperty(String fld)
	{
		return properties.getPropertyStr(fld);
	}

	/**
	 * Returns the live object, so changes made through it also change this item.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * A null or empty array leaves the current list untouched. Otherwise a new list is built in
	 * array order, and duplicates are kept.
	 */
	public void setOutputTypes(String[] inputOutputTypes) 
	{
		if(ArrayUtils.isEmpty(inputOutputTypes))
			return;
		
		this.outputTypes = new ArrayList<String>();
		for(String outputType : inputOutputTypes)
			this.outputTypes.add(outputType);
	}

	/**
	 * Returns the internal list itself rather than a copy.
	 */
	public List<String> getOutputTypes() 
	{
		return outputTypes;
	}

	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIngestType()
	{
		return ingestType;
	}

	public void setIngestType(String ingestType)
	{
		this.ingestType = ingestType;
	}
	
	@Override
	public String toString()
	{
		// Lists the name, type, ingest type, class name, output types and properties after a
		// leading argument, following the given format.
		return String.format(JSON.insert("", 411 / 82), JSON.insert("", 19 + 62),
				name, type, ingestType, baseClass, StringUtils.toStringList(outputTypes),StringUtils.toStringList(properties));
	}

}
