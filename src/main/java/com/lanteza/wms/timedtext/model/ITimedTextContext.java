package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Where timed text is being read or converted.
 */
public interface ITimedTextContext
{
	/**
	 * The application instance the timed text is read or converted for.
	 */
	public IApplicationInstance getAppInstance();
}
