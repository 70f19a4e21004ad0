package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media reader type of the VHost: name (file extension key), class and properties.
 */
public class MediaReaderItem
{
	/**
	 * The reader reads one media file.
	 */
	public static final int CONTENTTYPE_MEDIA = 1;
	/**
	 * The reader reads a media list.
	 */
	public static final int CONTENTTYPE_MEDIALIST = 2;

	private String name = null;
	private String baseClass = null;
	private String description = null;
	private String fileExtension = null;
	/**
	 * Media, unless changed.
	 */
	private int contentType = CONTENTTYPE_MEDIA;
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		// The file extension is the name unless set otherwise.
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

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "MediaReaderItem[" + name + ", " + baseClass + ", " + fileExtension + "]";
	}
}
