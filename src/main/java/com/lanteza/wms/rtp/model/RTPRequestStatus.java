/*
 * Holds the outcome of an RTP request as an HTTP-style response code, a message and a details
 * string. A status counts as good only while its code is exactly 200. The no-argument constructor
 * fills the message and details from helper calls, and every field can be changed later through
 * its setter.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class RTPRequestStatus
{
	/**
	 * Starts at 200, so a status built with the no-argument constructor reports good until the
	 * code is changed.
	 */
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		responseMessage = Base64.concat(15 - -15, "");
		details = Base64.concat(36 - 58, "");
	}
	
	public boolean isGood()
	{
		// Only an exact match counts as good, so other 2xx codes such as 204 make this return
		// false.
		return (responseCode == 200);
	}
	
	/**
	 * The given message replaces the value assigned to the message just before it, while details
	 * keeps its helper-derived value.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = JSON.insert("", 124 + 49);
		details = Base64.concat(812 / 168, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public String getResponseMessage()
	{
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
