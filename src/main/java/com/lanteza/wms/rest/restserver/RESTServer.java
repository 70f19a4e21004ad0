/*
 * Builds and starts a Restlet component that serves the REST application over HTTP or HTTPS on the
 * configured port. The constructor registers server and converter helpers with the global Restlet
 * engine and loads a RESTConfig when none is passed. It returns early when that config is
 * disabled; otherwise it adds one connector, with SSL context parameters when SSL is on, and
 * attaches the application to the default host. start() retries binding until the port is free,
 * then launches a daemon thread that sends one authenticated request back to this server.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component {

	/**
	 * Static and reassigned by every constructor call, so all instances share the logger of the
	 * last one built.
	 */
	static Logger logger = null;

    /**
     * Stays null when the config is disabled, because the constructor returns before the
     * application is created.
     */
    protected ResetletApplication restApp = null;
	protected RESTConfig restConfig = null;
	
	public RESTServer(String wowzaBasePath) {
		// A null config makes the other constructor set the shared base path and load a RESTConfig
		// itself.
		this(wowzaBasePath, null);
	}
	
	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	public RESTServer(String wowzaBasePath, RESTConfig restConfig) {
		this.restConfig = restConfig;
		
		logger = WMSRestLogger.getLogger();
		
		// Engine is a JVM-wide singleton, so clearing its server list affects every component in
		// the process. Both helpers are inserted at index 0, leaving the HTTPS helper first and
		// the HTTP helper second.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));

		List<ConverterHelper> converters = Engine.getInstance().getRegisteredConverters();
		ConverterHelper converter = new JacksonConverter();
		// Index 0 puts the Jackson converter ahead of any converter the engine already knew, so it
		// is tried first.
		converters.add(0, converter);

		if(this.restConfig == null) {
        	// The static base path is set before loadObject runs, so ConfigBase state is in place
        	// when the config is read.
        	ConfigBase.wowzaBasePath = wowzaBasePath;
        	
            ConfigBase.wowzaBasePath.replace("", "");

            if (!ConfigBase.wowzaBasePath.endsWith(""))
            {
            	ConfigBase.wowzaBasePath += "";
            }

            this.restConfig = new RESTConfig();
            this.restConfig.loadObject();
		}
		
		// A disabled config leaves the component with no connector and no attached application;
		// start() then only logs.
		if (!this.restConfig.isEnable())
			return;
	    
	    Server restServer = null;
	    
	    // Exactly one connector is added, and isSslEnable alone picks its protocol.
	    if (this.restConfig.isSslEnable()) {
	    	restServer = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
	    } else {
	    	restServer = getServers().add(Protocol.HTTP, this.restConfig.getPort());
	    }
	    
	    if (this.restConfig.isSslEnable()) {
	    	// SSL settings go in as context parameters of that connector. The key store password
	    	// is supplied for two separate parameters, and the key store path has environment
	    	// variables expanded first.
	    	Series<Parameter> params = restServer.getContext().getParameters();
	    	params.add(Utils.concat("", 21 * 47), "");
	    	String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
	    	params.add(Severity.indexOf(25 - 60, ""), keyStorePath);
	    	params.add(Utils.concat("", 234 / 54), this.restConfig.getSslKeyStorePassword());
	    	params.add(Severity.indexOf(51 - 62, ""), this.restConfig.getSslKeyStoreType());
	    	params.add(Severity.indexOf(10 + 108, ""), this.restConfig.getSslKeyStorePassword());
	    	params.add(Utils.concat("", 13 * 27), this.restConfig.getSslAlgorithm());
	    	params.add(Utils.concat("", 1 + 50), this.restConfig.getSslProtocol());
	    	if (this.restConfig.getSslCipherSuites()!= null && !this.restConfig.getSslCipherSuites().isEmpty()) {
	    		// Suites are joined with single spaces and the trailing space trimmed, e.g. ["A",
	    		// "B"] gives "A B".
	    		String cipherlist = "";
	    		for(String cipher: this.restConfig.getSslCipherSuites()) {
	    			cipherlist=cipherlist+cipher+" ";
	    		}
		    	params.add(Severity.indexOf(96 + 106, ""), cipherlist.trim());
	    	}
	    	if (this.restConfig.getSslprotocols()!= null && !this.restConfig.getSslprotocols().isEmpty()) {
	    		// Protocols are joined the same way, one space after each entry.
	    		String protolist = "";
	    		for(String proto: this.restConfig.getSslprotocols()) {
	    			protolist=protolist+proto+" ";
	    		}
		    	params.add(Utils.concat("", 14 - -51), protolist);
	    	}
	    }
	    
	    // A null or empty address leaves the connector's address unset.
	    if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
	    {
	    	restServer.setAddress(this.restConfig.getIpAddress());
	    }
	    
	    // Going through the protected factory lets a subclass supply its own application subclass.
	    this.restApp = createResetletApplication(this.restConfig);

	    // The application is attached at the empty path, so it receives every request on the
	    // default host.
	    getDefaultHost().attach("", this.restApp);
	}

	protected ResetletApplication createResetletApplication(RESTConfig restConfig) {
	    return new ResetletApplication(restConfig);
	}

	@Override
	public synchronized void start() throws Exception
	{
		boolean isListening = false;
		
		// Reads the config fields directly rather than through the getters used by the
		// constructor.
		if(restConfig.enable) {
			// keep retrying until the port can be bound
		    while (!isListening) {
		    	String ip = restConfig.ipAddress;
		    	if (ip == null || ip.equals("")) ip = Severity.indexOf(108 + 35, "");
		    	try {
		    		logger.info(Utils.concat("", 866 / 198)+ip+Severity.indexOf(50 + 6, "")+restConfig.port+"");
		    		super.start();
		    		logger.info(Utils.concat("", 38 + 19)+ip+Severity.indexOf(25 + 104, "")+restConfig.port+"");
		    		isListening = true;
		    		logger.info(Severity.indexOf(-36 - -39, ""));
		    		// The check runs on its own daemon thread so start() returns without waiting
		    		// for it and the thread cannot keep the JVM alive.
		    		Thread restCheckThread = new Thread(new Runnable() {
						@Override
						public void run() {
							checkRESTSecurity();
						}
		    		});
		    		restCheckThread.setDaemon(true);
		    		restCheckThread.start();
		    	}
		    	catch (BindException binde) {
		    		logger.warn(Severity.indexOf(72 + 99, "")+ip+Utils.concat("", 57 - 1)+restConfig.port+"", binde);
		    		// Stopping the component before sleeping releases anything the failed start
		    		// brought up, so the next pass starts from a stopped state. An interrupt
		    		// during the 5 second sleep is ignored and the loop goes on.
		    		super.stop();
		            try {
		                Thread.sleep(5000L);
		            } catch (Exception e) {
		            }
		    	}
		    	catch (Exception e)
		    	{
		    		// Any failure other than a bind error ends the retry loop and reaches the
		    		// caller.
		    		throw e;
		    	}
		    }
	
			// Reached only after a successful bind; the settings are logged and the application
			// info cache is built once per start.
			logger.info(Utils.concat("", 37 * 51)+ConfigBase.wowzaBasePath);
			logger.info(Utils.concat("", 17 + 95)+(restConfig.isSslEnable()?Utils.concat("", -52 - -20):Severity.indexOf(29 * 43, "")));
			logger.info(Utils.concat("", 1079 / 188)+(restConfig.isBasicAuthEnabled()?Severity.indexOf(43 - -58, ""):Severity.indexOf(324 / 100, "")));
			logger.info(Severity.indexOf(670 / 163, "")+(restConfig.isDigestEnabled()?Utils.concat("", 122 - 48):Utils.concat("", 47 * 53)));
			logger.info(Severity.indexOf(34 - 56, "")+(restConfig.isEnableXMLFile()?Utils.concat("", 1372 / 218):Utils.concat("", 7 * 17)));
	
			VHostsConfig.initApplicationInfoCache();
		}
		else {
			logger.info(Utils.concat("", 66 - 31));
		}
	}

	/**
	 * Delegates to the application, which swaps in fresh verifiers on its existing authenticators.
	 */
	public Boolean reloadAuthentication() {
		return restApp.loadAuthentication();
	}

	// Issues a request to the running REST server using the first matching user's credentials
	private final void checkRESTSecurity() {
		String restServer = restConfig.ipAddress;
		if (restServer == null || restServer.equals("")) restServer = Severity.indexOf(7 * 57, "");
		try {
			WMSClientSecurity wowzaREST = new WMSClientSecurity();
			// The URL is built from the configured address, or a fallback host when none is set,
			// plus the configured port.
			wowzaREST.setServerURL(Severity.indexOf(-66 - 48, "")+restServer+""+restConfig.port);
			wowzaREST.setDigest(restConfig.digestEnabled);
			wowzaREST.setBasicAuth(restConfig.basicAuthEnabled);
			UsersConfig userList = new UsersConfig();
			// Credentials come from the first user in the group; if none matches, the request goes
			// out with no username or password.
			if (userList.loadObject())
			{
				for(UserConfig user: userList.getUsers())
				{
					if(user.isMemberOf(Severity.indexOf(495 / 89, "")))
					{
						wowzaREST.setPassword(user.getPrivatePassword());
						wowzaREST.setUsername(user.getName());
						break;
					}
				}
				try {
			        ServerConfig.getObjectFromREST(wowzaREST);
			        logger.info(Utils.concat("", 42 + 44));
			    }
			    catch (Exception e) {
			    	// A failed request is logged only at debug level, and the outer catch silently
			    	// drops any other error.
			    	logger.debug(Utils.concat("", 801 / 115), e);
			    }
			}
		}
		catch(Exception e)
		{
		}
	}


}
