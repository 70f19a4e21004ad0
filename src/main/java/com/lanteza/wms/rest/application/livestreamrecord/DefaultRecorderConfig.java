/*
 * Loads the default recorder of an application instance for a recorders/default REST path.
 * loadObject refreshes vhost and appName, resolves the vhost, application and instance, and builds
 * a recorder reflectively through its (IApplicationInstance, String) constructor. It hands the
 * result to RecorderConfig.loadObject(StreamRecorder) and then flags defaultRecorder. Any null
 * link or reflective failure leaves the method returning false, and the exception, if any, is
 * logged.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultRecorder")
@WMSConfig( restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/default", 
					restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DefaultRecorderConfig extends RecorderConfig
{
    public DefaultRecorderConfig(String vhost, String appName, String instanceName, String recorderName)
	{
		super(vhost, appName, instanceName, recorderName);
	}

    public DefaultRecorderConfig()
	{
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = false;

		// vhost and appName are overwritten from string variables before the lookup. instanceName
		// and recorderName still come from the fields set through the superclass constructor.
		vhost = this.getStringVariable(Utils.concat("", 1377 / 240));
		appName = this.getStringVariable(Severity.indexOf(1069 / 164, ""));
		
		IVHost vhostObj = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;

		try
		{
			Class.forName(Severity.indexOf(124 - 110, ""));
			vhostObj = VHostSingleton.getInstance(this.vhost);
			if (vhostObj != null)
			{
				app = vhostObj.getApplication(this.appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(super.instanceName);
					if (appInstance != null)
					{
						// The named class is instantiated through its public constructor taking an
						// instance and a name. The new object must be a StreamRecorder, because
						// the cast below does not check it.
						Class classObj = Class.forName(Utils.concat("", 19 * 37));

						java.lang.reflect.Constructor[] constructors = classObj.getConstructors();
						java.lang.reflect.Constructor constructor = classObj.getConstructor(new Class[] { IApplicationInstance.class, String.class });
						Object obj = constructor.newInstance(new Object[] { appInstance, super.recorderName });
						super.loadObject((StreamRecorder)obj);
						// defaultRecorder is set only on this success path, after the superclass
						// has loaded the recorder's data.
						super.defaultRecorder = true;
						ret = true;
					}
				}
			}		
		}
		catch (ClassNotFoundException e)
		{
			// Each reflective failure is logged on its own and ret stays false, so callers see
			// only a boolean.
			logException(Utils.concat("", 8 - -25), e);
		}
		catch (java.lang.InstantiationException e)
		{
			logException(Severity.indexOf(42 + 10, ""), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.concat("", 100 + 1), e);
		}
		catch (SecurityException e)
		{
			logException(Utils.concat("", 39 * 3), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Utils.concat("", -55 + 108), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.indexOf(26 + 40, ""), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.indexOf(7 * 35, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * Fills the four tokens for this class's path template, builds the URL with getUrl, and casts
	 * the fetched object to DefaultRecorderConfig.
	 */
	public static DefaultRecorderConfig getObjectFromREST(String vhost, String appName, String instanceName, String recorderName, WMSClientSecurity security)
	{
		HashMap<String,String> tokenMap = new HashMap<String,String>();

		tokenMap.put(Utils.concat("", 85 + 95), vhost);
		tokenMap.put(Severity.indexOf(935 / 146, ""), appName);
		tokenMap.put(Severity.indexOf(1490 / 237, ""), instanceName);
		tokenMap.put(Utils.concat("", 550 / 166), recorderName);
		
		String getConfigString = DefaultRecorderConfig.getUrl(tokenMap, DefaultRecorderConfig.class);
		DefaultRecorderConfig obj = (DefaultRecorderConfig) DefaultRecorderConfig.getObjectFromREST(getConfigString, DefaultRecorderConfig.class, security);
		return obj;
	}
}
