package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the server. The server home is the system property wms.server.home (default: the working directory);
 * its conf/ folder holds Server.xml, VHosts.xml and log4j.properties. The config home (wms.config.home) defaults
 * to the server home. The server stops on interrupt/termination (shutdown hook) or the command interface.
 */
public class Bootstrap
{
	public static final String PROP_SERVER_HOME = "wms.server.home";
	public static final String PROP_CONFIG_HOME = "wms.config.home";
	public static final String PROP_CONFIG_URL = "wms.config.url";
	public static final String PROP_RUN_MODE = "wms.runmode";
	public static final String PROP_NATIVE_LIB_PATH = "wms.native.lib.path";

	public static void main(String[] args) throws Exception
	{
		// Only "start" or no argument goes on; anything else prints usage and exits with status 1.
		String command = args.length > 0 ? args[0] : "start";
		if (!command.equals("start"))
		{
			System.err.println("usage: Bootstrap [start]   (stop it with Ctrl-C or kill <pid>)");
			System.exit(1);
		}

		// the config files refer to the homes as ${wms.server.home} and ${wms.config.home}
		System.setProperty(PROP_SERVER_HOME, getServerHome(2));
		// The server home is set first, so getServerHome(1) falls back to that absolute path
		// unless wms.config.home is given.
		System.setProperty(PROP_CONFIG_HOME, getServerHome(1));

		URL log4jURL = new URL(getServerLog4jPropertiesURL());
		// log4j is configured only when conf/log4j.properties exists under the config home.
		if (new File(getConfigFolder(), "log4j.properties").exists())
			PropertyConfigurator.configure(log4jURL);

		Server server = Server.getInstance();
		server.start();
		// main does not return until waitForStop returns.
		server.waitForStop(0);
	}

	// 1: config home, 2: server home
	public static String getServerHome(int which)
	{
		String home = System.getProperty(PROP_SERVER_HOME);
		if (home == null || home.length() == 0)
			home = System.getProperty("user.dir");
		if (which == 1)
		{
			String configHome = System.getProperty(PROP_CONFIG_HOME);
			if (configHome != null && configHome.length() > 0)
				home = configHome;
		}
		return new File(home).getAbsolutePath();
	}

	private static File getConfigFolder()
	{
		return new File(getServerHome(1), "conf");
	}

	private static String getConfigFileURL(String fileName)
	{
		return new File(getConfigFolder(), fileName).toURI().toString();
	}

	// central configuration URL, if the server reads its configuration from one
	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIG_URL);
		return url == null || url.length() == 0 ? null : url;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getServerXMLURL()
	{
		return getConfigFileURL("Server.xml");
	}

	public static String getVHostsXMLURL()
	{
		return getConfigFileURL("VHosts.xml");
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfigFileURL("log4j.properties");
	}

	public static boolean isRunModeService()
	{
		return "service".equalsIgnoreCase(System.getProperty(PROP_RUN_MODE));
	}

	public static String getNativeOS()
	{
		// Any system not named Windows or Mac is treated as Linux.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return "win";
		if (os.startsWith("mac"))
			return "mac";
		return "linux";
	}

	public static boolean isNativeWindows()
	{
		return getNativeOS().equals("win");
	}

	public static String getNativeArchitecture()
	{
		String arch = System.getProperty("os.arch", "");
		// Any arch containing "64", e.g. amd64 or aarch64, gives "64"; everything else gives "32".
		return arch.contains("64") ? "64" : "32";
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVE_LIB_PATH);
		if (path != null && path.length() > 0)
			return path;
		// E.g. server home /opt/wms on 64-bit Linux gives /opt/wms/lib-native/linux64.
		return getServerHome(2) + File.separatorChar + "lib-native" + File.separatorChar + getNativeOS() + getNativeArchitecture();
	}

	public static BootstrapTuningConfig getTuningConfig()
	{
		// Each setting is "auto" when its system property is missing.
		return new BootstrapTuningConfig(System.getProperty("wms.tuning.heapsize", BootstrapTuningConfig.AUTO), System.getProperty("wms.tuning.gc", BootstrapTuningConfig.AUTO));
	}
}
