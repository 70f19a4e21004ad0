package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	/**
	 * Implementations supply the IHTTPStreamerSession object for each newly created session.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance();
}
