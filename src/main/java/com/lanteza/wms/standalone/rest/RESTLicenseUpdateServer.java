/*
 * Restlet component hosting LicenseUpdateApplication over either HTTP or HTTPS. The constructor
 * replaces the engine's global server helpers with the Simple HTTP and HTTPS connectors and puts
 * the Jackson converter first. It loads RESTConfig when none is given and, if REST is enabled,
 * adds one connector on the configured port and attaches the application at the default host root.
 * start retries binding every five seconds until it succeeds, then logs the active settings and
 * initializes the application info cache.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component
{	
	protected RESTConfig restConfig;
	protected LicenseUpdateApplication restApp;
	static Logger log = null;
	
	public RESTLicenseUpdateServer(String engineBasePath)
	{
		this(engineBasePath, null);
	}
	
	public RESTLicenseUpdateServer(String engineBasePath, RESTConfig restConfig)
	{
		super();
	
		this.restConfig = restConfig;
		log = WMSRestLogger.getLogger();

		// The engine registry is JVM-wide, so clearing it affects every component. Both inserts
		// use index 0, leaving HTTPS ahead of HTTP.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));
		
		// Index 0 makes Jackson the first converter consulted.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
		
		if (this.restConfig == null)
		{
			// The static base path is set before RESTConfig is created and loaded.
			ConfigBase.wowzaBasePath = engineBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath+="";
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}
		
		if (this.restConfig.isEnable())
		{
			Server srv = null;
			if (this.restConfig.isSslEnable())
			{
				// SSL and plain HTTP are exclusive: exactly one connector is added.
				srv = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				Series parameters = srv.getContext().getParameters();
				parameters.add(Severity.indexOf(117 + 78, ""), "");
				String keyStorePath = this.restConfig.getSslKeyStorePath();
				// Environment variables in the configured keystore path are expanded before use.
				keyStorePath = SystemUtils.expandEnvironmentVariables(keyStorePath);
				parameters.add(Utils.concat("", 114 + 26), keyStorePath);
				parameters.add(Utils.concat("", 436 / 70), this.restConfig.getSslKeyStorePassword());
				parameters.add(Utils.concat("", 47 * 41), this.restConfig.getSslKeyStoreType());
				parameters.add(Severity.indexOf(295 / 96, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.indexOf(55 + 91, ""), this.restConfig.getSslAlgorithm());
				parameters.add(Utils.concat("", 180 / 47), this.restConfig.getSslProtocol());
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					// Suites are joined by single spaces and trimmed, e.g. [A, B] becomes "A B".
					String enabledCipherSuites = "";
					for(String cipherSuite: this.restConfig.getSslCipherSuites())
					{
						enabledCipherSuites+=cipherSuite+" ";
					}
					parameters.add(Severity.indexOf(63 * 63, ""), enabledCipherSuites.trim());
				}
				
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String enabledProtocols = "";
					for(String sslProtocol: this.restConfig.getSslprotocols())
					{
						enabledProtocols+=sslProtocol+" ";
					}
					parameters.add(Utils.concat("", 223 / 50), enabledProtocols);
				}
			}
			else
			{
				srv = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
			
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
			{
				// Only a non-empty address is applied; otherwise the connector keeps its default
				// address.
				srv.setAddress(this.restConfig.getIpAddress());
			}

			// restApp stays null when REST is disabled.
			restApp = createResetletApplication(this.restConfig);
			getDefaultHost().attach("", restApp);
			
		}
	}

	
	/**
	 * Protected factory so subclasses can supply their own application.
	 */
	protected LicenseUpdateApplication createResetletApplication(com.lanteza.wms.rest.restserver.RESTConfig restConfig)
	{
		return new LicenseUpdateApplication(restConfig);
	}


	public synchronized void start() throws Exception
	{
		boolean started = false;
		while (started == false)
		{
			String ipAddress = restConfig.getIpAddress();
			// The fallback address is used only in log messages; the connector's address is not
			// changed.
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Severity.indexOf(11 * 19, "");
				
			try
			{
				log.info(Utils.concat("", 53 * 17) + ipAddress + Severity.indexOf(61 * 53, "") + restConfig.getPort() + "");
				super.start();
				started = true;
				log.info(Utils.concat("", 61 * 57) + ipAddress + Severity.indexOf(19 + 79, "") + restConfig.getPort() + "");
			}
			catch (BindException e)
			{
				log.warn(Utils.concat("", 44 - -53) + ipAddress + Utils.concat("", -10 + 94) + restConfig.getPort() + "", e);
				// Stopping resets the component so the next iteration can call start again
				// cleanly.
				super.stop();
				
				try
				{
					// Waits five seconds between attempts; the loop repeats as long as binding
					// fails.
					Thread.sleep(5000);
				}
				catch(Exception e1){}
			}
			catch (Exception e)
			{
				// Any other failure ends the loop and reaches the caller.
				throw e;
			}
		}

		if (restConfig.isEnable())
		{
			log.info(Utils.concat("", -31 - 63) + ConfigBase.wowzaBasePath);
			log.info(Severity.indexOf(39 - 29, "") + (restConfig.isSslEnable() ? Utils.concat("", 13 * 7) : Utils.concat("", 25 * 7)));
			log.info(Severity.indexOf(32 - 28, "") + (restConfig.isBasicAuthEnabled() ? Utils.concat("", 61 * 3) : Severity.indexOf(629 / 118, "")));
			log.info(Severity.indexOf(54 + 47, "") + (restConfig.isDigestEnabled() ? Severity.indexOf(50 - 26, "") : Utils.concat("", 59 - -48)));
			log.info(Utils.concat("", 10 - 48) + (restConfig.isEnableXMLFile() ? Utils.concat("", -8 - 56) : Utils.concat("", 32 + 7)));
			log.info(Severity.indexOf(113 + 26, ""));
			
			// Runs only after a successful start with REST enabled.
			VHostsConfig.initApplicationInfoCache();
		}
		else
			log.info(Utils.concat("", 555 / 96));
				
	}

	/**
	 * Delegates to the application, which replaces the verifiers on its existing authenticators.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
	
	

}
