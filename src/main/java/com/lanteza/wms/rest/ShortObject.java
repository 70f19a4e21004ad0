package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.codehaus.jackson.annotate.JsonProperty;

// list entry: an object's name (id) and the REST address of its full form
public class ShortObject
{
	/**
	 * Written as an XML attribute rather than a child element.
	 */
	@JsonProperty("id")	@XStreamAsAttribute	@XStreamAlias("id")	protected String id;
	@JsonProperty("href")	@XStreamAsAttribute	@XStreamAlias("href")	protected String href;

	/**
	 * Leaves id and href null until set.
	 */
	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}
}
