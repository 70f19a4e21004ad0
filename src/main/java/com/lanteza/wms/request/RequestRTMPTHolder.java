package com.lanteza.wms.request;

/*
 * An RTMPT request parked until the requests before it arrive.
 */
public class RequestRTMPTHolder
{
	/**
	 * sequence orders the parked requests; buffer holds the request's bytes.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
