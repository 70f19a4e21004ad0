/*
 * Holds the REST interface settings: whether it runs, its address and port, the authentication
 * method, SSL key store and protocol options, IP white and black lists, and debug flags. Most
 * fields pair a JSON property name with an XPath under /Root/Server/RESTInterface. The constructor
 * supplies defaults. After the superclass load, loadObject turns authenticationMethod into the
 * basic and digest flags and copies debug settings into static fields of ConfigBase and
 * ActionBase.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RESTConfig")
@WMSConfig(restVerbs = "", restLocation = "/config/restconfig", xmlFilename = "Server.xml")
public class RESTConfig extends ConfigBase {

	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable;
	
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress;
	
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port;
	
	/**
	 * loadObject lowercases this value before comparing it. A null value, or one matching neither
	 * branch, leaves both authentication flags false.
	 */
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;
	
	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable;
	/**
	 * These two flags have no XML or JSON annotation and are derived in loadObject. After the
	 * constructor only digest is true, and after any load at most one of them is true.
	 */
	protected boolean digestEnabled;
	protected boolean basicAuthEnabled;

	// ssl support
	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable;

	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	
	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	
	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	
	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;
	
	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;
	
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;
	
	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;
	
	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile;

	/**
	 * XStreamOmitField keeps these three flags out of XStream output. loadObject copies the trade
	 * show and debug flags into static state, while debugRestlet is only read through its getter.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;
    
	@XStreamOmitField
    @WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;
    
	@XStreamOmitField
    @WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";
    
    /**
     * loadObject overwrites this with Bootstrap.isServerURLConfig() after every valid load, so a
     * value given to setCentralConfig lasts only until the next successful load.
     */
    @JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;

	public boolean isEnable() {
		return enable;
	}

	public boolean isEnableXMLFile() {
		return enableXMLFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isBasicAuthEnabled() {
		return basicAuthEnabled;
	}

	public boolean isDigestEnabled() {
		return digestEnabled;
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable() {
		return diagnosticURLEnable;
	}
	
	public void setDiagnosticURLEnable(boolean diagnosticURLEnable) {
		this.diagnosticURLEnable = diagnosticURLEnable;
	}
	
	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites() {
		return sslCipherSuites;
	}
	
	public List<String> getSslprotocols() {
		return sslprotocols;
	}

	/**
	 * Returns the field itself, so changes made by callers alter this configuration's list.
	 */
	public List<String> getIpWhiteList() {
		return ipWhiteList; 
	}

	public List<String> getIpBlackList() {
		return ipBlackList;
	}

	public boolean isDebugRestlet() {
		return debugRestlet;
	}

	public void setDebugRestlet(boolean debugRestlet) {
		this.debugRestlet = debugRestlet;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);	
	}
	
	/**
	 * Always false: this configuration reports no warnings.
	 */
	@Override
	public boolean hasWarnings()
    {
        return false;
    }

	/**
	 * These defaults apply until loadObject runs: interface disabled, diagnostic URL on, port
	 * 8087, digest authentication, and SSL off with empty key store path and password. The
	 * whitelist gets three seeded entries. ipBlackList, sslCipherSuites and sslprotocols stay
	 * null, so their getters can return null.
	 */
	public RESTConfig() {
		enable = DEFAULT_RESTINTERACE_ENABLED;
		diagnosticURLEnable = true;
		ipAddress = Utils.concat("", 3);
		port = 8087;
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Utils.concat("", 3));
		ipWhiteList.add(Utils.concat("", 3));
		ipWhiteList.add(Severity.indexOf(6, ""));
		enableXMLFile = false;
		// digest auth by default
		basicAuthEnabled = false;
		digestEnabled = true;
		
		// ssl
		sslEnable = false;
		sslKeyStorePath = "";
		sslKeyStorePassword = "";
		sslKeyStoreType = Severity.indexOf(-105, "");
        sslProtocol = Severity.indexOf(-82, "");
        sslAlgorithm = Severity.indexOf(51, "");
	}

    public boolean isCentralConfig()
    {
        return centralConfig;
    }

    public void setCentralConfig(boolean centralConfig)
    {
        this.centralConfig = centralConfig;
    }
	
	@Override
	public boolean loadObject() {
		
		// The derived flags below are computed from the values present once the superclass load
		// returns, so this call must come first.
		boolean valid = super.loadObject();
		
		// Both flags are cleared before the check, overriding the constructor's digest default. A
		// failed load or an unrecognised method therefore leaves neither scheme enabled.
		basicAuthEnabled = false;
		digestEnabled = false;
		
		if (valid){
			if (authenticationMethod!= null){
				if (authenticationMethod.toLowerCase().equals(Severity.indexOf(160 + 52, "")))
					basicAuthEnabled = true;
				else if (authenticationMethod.toLowerCase().equals(Utils.concat("", 6)))
					digestEnabled = true;	
			}
			// This is static state. The trade show flag goes to both ConfigBase and ActionBase and
			// the debug flag to ConfigBase, so loading any RESTConfig changes behaviour for every
			// user of those classes. A failed load leaves them untouched.
			ConfigBase.inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if (debugRESTTradeShowMode)
				logInfo(Severity.indexOf(413, ""));
			ConfigBase.logDebugInfo = debugRESTEnabled;
			this.setCentralConfig(Bootstrap.isServerURLConfig());
		}
		
		return valid;
	}
}
