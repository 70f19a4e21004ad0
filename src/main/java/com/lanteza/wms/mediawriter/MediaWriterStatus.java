package com.lanteza.wms.mediawriter;

// outcome of a media write: success flag and the error, if any
public class MediaWriterStatus
{
	/**
	 * A new status reports success with no exception.
	 */
	private boolean success = true;
	private Exception exception = null;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
