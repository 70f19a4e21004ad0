package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media writer type of the VHost: name, class and properties.
 */
public class MediaWriterItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	private String fileExtension = null;
	/**
	 * Never null unless replaced, so callers can read properties without a check.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * The file extension starts out equal to the name until setFileExtension changes it.
	 */
	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.fileExtension = name;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Description and properties are left out of the text.
	 */
	public String toString()
	{
		return "MediaWriterItem[" + name + ", " + baseClass + ", " + fileExtension + "]";
	}
}
