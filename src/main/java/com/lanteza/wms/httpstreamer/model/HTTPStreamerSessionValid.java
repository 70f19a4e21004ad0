package com.lanteza.wms.httpstreamer.model;

// Session state read under the session lock: active and validated flags
public class HTTPStreamerSessionValid
{
	/**
	 * Both flags start false, so a new instance is neither active nor validated.
	 */
	public boolean isActive = false;
	public boolean isValidated = false;
}
