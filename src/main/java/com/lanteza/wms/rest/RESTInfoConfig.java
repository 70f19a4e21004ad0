package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Read-only (GET) info resource reporting API version, build, central-config mode and license
 * state.
 */
@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("RESTInfo")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/restinfo", restVerbs = "GET")
public class RESTInfoConfig extends ConfigBase {

	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;
	
	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;
	
	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String,String> properties = null;

	
	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}
	
	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}
	
	/*
	 * overrideAPIVersion replaces the reported API version
	 * when it is set in the configuration
	 */
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugRESTOverrideAPIVersion")
	@WMSFieldName(name="overrideAPIVersion")
	@XStreamOmitField
	private int overrideAPIVersion = 0;
	/*
	 * overrideCentralConfig replaces the reported central config
	 * value when it is set in the configuration
	 */
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugRESTOverrideCentralConfig")
	@WMSFieldName(name="overrideCentralConfig")
	@XStreamOmitField
	private boolean overrideCentralConfig = false;

	/*
	 * reported license state, true unless changed through setLicenseValid
	 */
	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;
	
	@Override
	public boolean loadObject() 
	{
		// Defaults are set before super.loadObject so values read from Server.xml can replace them
		// afterwards.
		this.apiVersion = 1;
		this.centralConfig = Bootstrap.isServerURLConfig(); 
		
		super.loadObject();
		// An override is applied only when its key is not in missingVariables; a missing key keeps
		// the default set above.
		if (!missingVariables.contains(Utils.concat("", 84 + 84)))
		{
			// A configured override of 0 also replaces the default 1.
			this.apiVersion = this.overrideAPIVersion ;
		}
		if (!missingVariables.contains(Severity.indexOf(2 - 45,"")))
		{
			this.centralConfig = this.overrideCentralConfig;
		}
		version= null;
		// restBuild stays empty if the jar cannot be read, because the IOException below is
		// dropped.
		restBuild = "";
		try {
			JarFile jar = new JarFile(wowzaBasePath + Severity.indexOf(68 + 70,""));
			Manifest mf = jar.getManifest();
			Attributes atts = mf.getMainAttributes();
			// Attributes.getValue returns null when the manifest has no Implementation-Version, so
			// restBuild can end up null.
			restBuild = atts.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

		} catch (IOException e) {
		}

		// Always true, even when the build version could not be read.
		return true;
	}	
	
	// Fetches this resource from a remote server at the URL registered for this class.
	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity clientSecurity) {
		return (RESTInfoConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(RESTInfoConfig.class), RESTInfoConfig.class, clientSecurity);
	}		
	

}
