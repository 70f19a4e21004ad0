/*
 * Holds the server's statistics settings: an on/off switch plus debug-logging flags for the stats
 * manager and the stats database manager. The settings are exposed over REST for GET and PUT and
 * stored in Server.xml. Loading reads from the central configuration document when
 * usesCentralConfig is set, and otherwise from the file path. Saving persists the settings through
 * the base class and then applies them to the running managers, starting or stopping statistics
 * collection to match enable.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * Field auto-detection is turned off, so only the fields annotated with JsonProperty appear in
 * JSON.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MonitoringConfig")
@WMSConfig(restLocation = "/v1/{server}/monitoringConfig",
restVerbs = "GET,PUT",
xmlFilename = "Server.xml")
public class MonitoringConfig extends ConfigBase {
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);
	
	/**
	 * Read from the element text at this XPath; the two debug flags below are instead mapped as
	 * named properties under the /Root/Server/Stats root.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;
	
	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;
	
	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;
	
	public MonitoringConfig() {		
		initUrl();
	}
	
	public boolean isEnabled() {
		return this.enable;
	}
	
	public void setEnabled(boolean enable) {
		this.enable = enable;
	}
	
	public boolean isStatsManagerDebugEnabled() {
		return this.statsManagerDebugEnable;
	}
	
	public void setStatsManagerDebugEnabled(boolean enable) {
		this.statsManagerDebugEnable = enable;
	}
	
	public boolean isStatsDatabaseManagerDebugEnabled() {
		return this.statsDatabaseManagerDebugEnable;
	}
	
	public void setStatsDatabaseManagerDebugEnabled(boolean enable) {
		this.statsDatabaseManagerDebugEnable = enable;
	}
	
	public static MonitoringConfig getObjectFromREST(WMSClientSecurity security) {
		MonitoringConfig config = (MonitoringConfig)getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, security);
		return config;
	}
	
	/**
	 * Under central configuration the settings live inside a shared document, so existence is
	 * reported as true no matter what the base check finds.
	 */
	@Override
	public boolean exists() {
		boolean result = super.exists();
		
		if( usesCentralConfig() ) {
			// if we use central config file, it means the entry is not a single file
			result = true;
		}
		
		return result;
	}
	
	/**
	 * If the central document cannot be parsed or read, the error is logged and doc stays null, so
	 * the method returns false.
	 */
	@Override
	protected boolean loadObjectFromFile(String path) {
		boolean result = false;
		
		Document doc = null;
		
		if( usesCentralConfig() ) {
			try {
				doc = getDocumentFromCentralConfig(getXMLFilename());
			}
			catch (SAXParseException e1) {
				logError(Severity.indexOf(6/1, "") + path + Utils.concat("",15 - -50) + e1);
			} catch (Exception e1) {
				logException(Utils.concat("",15 - 48), e1);
			}
			
			if( doc != null ) {
				result = loadXMLDocument(doc, path);
			}			
		}
		else {
			result = super.loadObjectFromFile(path);
		}
		
		return result;
	}
	
	/**
	 * Saving comes first, and its result is returned even when applying the settings to the
	 * managers stops early.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		WMSResponse result = super.saveObject();
			
		try {
			// stats manager
			Class.forName(Utils.concat("",114-93));
			IStatsManager sm = StatsManager.getInstance();
			
			sm.setDebugLogging(statsManagerDebugEnable);
			
			if( enable ) {
				// Obtains an object by reflectively calling a no-argument static method, then
				// calls a no-argument method on it. Any failure is only logged as a warning, so
				// the save still succeeds.
				Class sClass = Class.forName(Severity.indexOf(1815/261, ""));
				try {
					Object sObj = sClass.getMethod(Utils.concat("",-46 - 60)).invoke(null);
					Method sStart = sObj.getClass().getMethod(Utils.concat("",1124/235));
					sStart.invoke(sObj);
				}
				catch(Exception e)
				{
					logger.warn(Utils.concat("",-55 - -50), e);
				}												
			}
			else {
				// Disabling stops the stats manager directly, without reflection.
				sm.stopManager();
			}
			
			// stats database manager
			Class.forName(Severity.indexOf(61 * 33, ""));
			StatsDatabaseManager dbsm = StatsDatabaseManager.getInstance();
			
			dbsm.setDebugLogging(statsDatabaseManagerDebugEnable);
		}
		catch(ClassNotFoundException e)
		{
			// just return
		}
		
		return result;
	}
}
