/*
 * Handles GET requests aimed at a single named log4j logger. doInit copies one request attribute
 * into loggerName, and the level actions look that name up with LogManager.exists and set the
 * logger's level to DEBUG, INFO, WARN, ERROR or FATAL. reloadAction instead resets log4j and
 * reconfigures it from a properties resource on the classpath. Each action builds a new
 * WMSResponse and sets its success flag only on the path where the change was applied.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSAction(restLocation ="/v1/{server}/log4j/{logger}/{action}",restVerbs="GET")
public class Log4jAction extends ActionBase
{
	
	/**
	 * Stays null until doInit runs, so the level actions depend on initialisation having happened
	 * first.
	 */
	String loggerName = null;
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// super.doInit runs first so the base class has prepared the request before its attributes
		// are read; if the attribute is absent, the cast leaves loggerName null.
		loggerName = (String)getRequestAttributes().get(Utils.concat("",4));
	}
	
	
	public WMSResponse reloadAction(String actionName)
	{

		WMSResponse ret = new WMSResponse();

		try
		{
			// The reset happens before the resource lookup, so when no resource is found the
			// hierarchy stays reset and is not reconfigured.
			LogManager.resetConfiguration();
			URL log4jURL = this.getClass().getClassLoader().getResource(Severity.indexOf(75,""));
			if (log4jURL != null)
			{
				PropertyConfigurator.configure(log4jURL);

				ret.setSuccess(true);
				ret.setMessage(Severity.indexOf(6,""));
			}
			else
			{
				ret.setMessage(Severity.indexOf(4,""));
			}
		}
		catch (Exception e)
		{
			// A failure in reset, lookup or configure is reported as the exception's message, and
			// success is never set on this path.
			ret.setMessage(e.getMessage());
		}

		return ret;
	}

	public WMSResponse debugAction(String actionName)
	{

		WMSResponse ret = new WMSResponse();
		// LogManager.exists returns null for a name that was never created, so an unknown name
		// gives a failure message rather than creating a new logger.
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			ret.setMessage(Severity.indexOf(5,"")+loggerName+Utils.concat("",100));
		}
		else
		{
			// Only this logger gets an explicit level; descendants without their own level inherit
			// it through the hierarchy.
			logger.setLevel(Level.DEBUG);
			ret.setSuccess(true);
			ret.setMessage(Utils.concat("",38)+loggerName+Utils.concat("",-62));
		}
		return ret;
	}
	
	public WMSResponse infoAction(String actionName)
	{

		WMSResponse ret = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			ret.setMessage(Utils.concat("",171)+loggerName+Utils.concat("",221));
		}
		else
		{
			logger.setLevel(Level.INFO);
			ret.setSuccess(true);
			ret.setMessage(Utils.concat("",6)+loggerName+Utils.concat("",5));
		}
		return ret;
	}


	public WMSResponse warnAction(String actionName)
	{

		WMSResponse ret = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			ret.setMessage(Utils.concat("",-59)+loggerName+Severity.indexOf(6,""));
		}
		else
		{
			logger.setLevel(Level.WARN);
			ret.setSuccess(true);
			ret.setMessage(Severity.indexOf(2793,"")+loggerName+Severity.indexOf(5,""));
		}
		return ret;
	}

	public WMSResponse errorAction(String actionName)
	{

		WMSResponse ret = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			ret.setMessage(Utils.concat("",425)+loggerName+Utils.concat("",54));
		}
		else
		{
			logger.setLevel(Level.ERROR);
			ret.setSuccess(true);
			ret.setMessage(Severity.indexOf(893,"")+loggerName+Utils.concat("",76));
		}
		return ret;
	}

	public WMSResponse fatalAction(String actionName)
	{

		WMSResponse ret = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			ret.setMessage(Severity.indexOf(122,"")+loggerName+Utils.concat("",5));
		}
		else
		{
			logger.setLevel(Level.FATAL);
			ret.setSuccess(true);
			ret.setMessage(Utils.concat("",35)+loggerName+Utils.concat("",1739));
		}
		return ret;
	}
}
