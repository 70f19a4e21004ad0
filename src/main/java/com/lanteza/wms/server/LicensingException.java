package com.lanteza.wms.server;

/**
 * Thrown where a licence check refuses an operation.
 */
public class LicensingException extends Exception
{
	/**
	 * Fixed so the serialized form stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
