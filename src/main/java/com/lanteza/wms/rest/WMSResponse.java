package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

// answer of a REST save/delete/action call: success flag and message
@XStreamAlias("Response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class WMSResponse
{
	/**
	 * False by default, so a response built with no arguments reports failure until set.
	 */
	@JsonProperty("success")	@XStreamAlias("Success")	public boolean success = false;
	/**
	 * Empty string, not null, when no message is set.
	 */
	@JsonProperty("message")	@XStreamAlias("Message")	public String message = "";
	/**
	 * Null by default; unlike success and message it is not public.
	 */
	@JsonProperty("data")	@XStreamAlias("Data")	protected String data;

	public WMSResponse()
	{
	}

	public WMSResponse(boolean success, String message)
	{
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}
}
