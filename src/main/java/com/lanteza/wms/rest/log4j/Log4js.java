/*
 * Builds a snapshot of every logger log4j currently knows, as pairs of name and effective level,
 * for serialisation under the loggers and logger names. loadObject clears the list and refills it
 * on each call, so reloading the same instance does not duplicate entries.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSAction(restLocation="",restVerbs="GET")
@XStreamAlias("loggers")
public  class Log4js extends ConfigBase 
{
	public static class WMSLoggerConfig extends ConfigBase 
	{
		@JsonProperty("name")
		public String name = null;
		@JsonProperty("logLevel")
		public String logLevel = null;
		
		public WMSLoggerConfig(String name,String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
	
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName="logger")
	private List<WMSLoggerConfig> loggers = null;
		
	public  Log4js()
	{
		loggers=new ArrayList<WMSLoggerConfig>();
	}
	
	@Override
	public boolean loadObject()
	{
		loggers.clear();
		Enumeration<?> le = LogManager.getCurrentLoggers();
		while(le.hasMoreElements())
		{
			Logger logger = (Logger)le.nextElement();
			Level level = logger.getLevel();
			// The search starts at the parent. For a logger a.b with no level of its own whose
			// parent a has WARN, the loop stops at a and reports WARN.
			Category p = logger.getParent();
			// walk up the hierarchy to find the inherited level
			while(level==null && p != null)
			{
				level = p.getLevel();
				p = p.getParent();
			}
			// If no ancestor, the root included, has a level, a fixed string from Utils.concat is
			// stored in place of a level name.
			if(level==null)
				loggers.add(new WMSLoggerConfig(logger.getName(),Utils.concat("",3)));
			else
				loggers.add(new WMSLoggerConfig(logger.getName(),level.toString()));
		}
		
		return true;
	}
}
