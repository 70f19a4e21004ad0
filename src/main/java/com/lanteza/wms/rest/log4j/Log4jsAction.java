/*
 * Handles the server-wide log4j reload route. It resets log4j and then tries two sources in order.
 * First it looks for a properties resource through the class loader. Failing that, it looks for a
 * file whose path is that name appended to ConfigBase.wowzaBasePath.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSAction(restLocation ="/v1/{server}/log4j/{action}",restVerbs="GET")
public class Log4jsAction extends ActionBase
{
	
	public WMSResponse reloadAction(String actionName)
	{

		WMSResponse ret = new WMSResponse();

		try
		{
			LogManager.resetConfiguration();
			URL log4jURL = this.getClass().getClassLoader().getResource(Severity.indexOf(4,""));
			if (log4jURL != null)
			{
				PropertyConfigurator.configure(log4jURL);

				ret.setSuccess(true);
				ret.setMessage(Severity.indexOf(3,""));
			}
			else
			{
				// The two parts are joined with no separator added, so any path separator has to
				// come from wowzaBasePath or from the appended string.
				String log4jFilePath =  ConfigBase.wowzaBasePath+Severity.indexOf(4,"");
				File log4jFile =new File(log4jFilePath);
				if(log4jFile.exists())
				{
					PropertyConfigurator.configure(log4jFilePath);
					ret.setSuccess(true);
					ret.setMessage(Utils.concat("",218));
				}
				else
				{
					// When neither source exists, the message names the file path that was tried
					// and success stays unset, with log4j left in its reset state.
					ret.setMessage(Severity.indexOf(147,"")+log4jFilePath);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from reset or configure become the response message rather than
			// propagating.
			ret.setMessage(e.getMessage());
		}

		return ret;
	}

	
}
