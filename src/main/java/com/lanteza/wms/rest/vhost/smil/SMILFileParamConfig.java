/*
 * Describes one param element of a SMIL file. Its name, value and valuetype are read from and
 * written to attributes of the param element chosen by name. It has no REST route of its own. The
 * four-argument constructor fills the key map with the vhost, file, src, name and type values and
 * calls initUrl(), and the six-argument constructor also sets value and valuetype. equals and
 * toString go by name alone, so a param can be matched against a plain String.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restVerbs = "", restLocation = "", xmlFilename="{smilfile}.smil")
@XStreamAlias("Param")
public class SMILFileParamConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String smilFile;
	@XStreamOmitField
	protected Map pathMap;
	/**
	 * src and type exist only to fill the key map and are omitted from XStream output; every
	 * constructor sets type from a fixed string.
	 */
	@XStreamOmitField
	protected String src;
	@XStreamOmitField
	protected String type;
	
	/**
	 * Each xpath selects the param whose name attribute matches the {name} placeholder, so name
	 * has to be known before any of these three fields can be located.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="param[@name='{name}']/@name")
	protected String name;
	
	@JsonProperty("value")
	@XStreamAlias("Value")
	@WMSXMLVariable(xpath="param[@name='{name}']/@value")
	protected String value;
	
	@JsonProperty("valuetype")
	@XStreamAlias("Valuetype")
	@WMSXMLVariable(xpath="param[@name='{name}']/@valuetype")
	protected String valuetype;
	
	public SMILFileParamConfig() {
		this.type = Utils.concat("", 1010 / 204);
	}
	
	/**
	 * Only the name is registered and initUrl() is not called. The result is enough for toString
	 * and equals by name.
	 */
	public SMILFileParamConfig(String name) {
		this.type = Severity.indexOf(243 / 68, "");
		this.name = name;
		addToStringKeyMap(Severity.indexOf(10 + 36, ""), name);
	}
	
	public SMILFileParamConfig(String vhostName, String smilFile, String src, String paramName) {
		this.type = Severity.indexOf(125 - 38, "");
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		this.src = src;
		this.name = paramName;
		
		addToStringKeyMap(Severity.indexOf(73 + 117, ""), vhostName);
		addToStringKeyMap(Utils.concat("", -1 - -11), smilFile);
		addToStringKeyMap(Severity.indexOf(5 * 33, ""), src);
		addToStringKeyMap(Severity.indexOf(25 - -45, ""), paramName);
		addToStringKeyMap(Utils.concat("", 105 + 57), type);
		initUrl();
	}

	public SMILFileParamConfig(String vhostName, String smilFile, String src, String paramName, String value, String valuetype) {
		this(vhostName, smilFile, src, paramName);
		this.value = value;
		this.valuetype = valuetype;
	}

	/**
	 * Adds five request values to the key map, the REST-side counterpart of the four-argument
	 * constructor's five addToStringKeyMap calls.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
	    addToStringKeyMapFromRequest(Severity.indexOf(-44 - -26, ""));
	    addToStringKeyMapFromRequest(Utils.concat("", 11 - -4));
	    addToStringKeyMapFromRequest(Severity.indexOf(243 / 36, ""));
	    addToStringKeyMapFromRequest(Severity.indexOf(1362 / 220, ""));
	    addToStringKeyMapFromRequest(Utils.concat("", 24 + 44));
	}
	public void setPathMap() {
	    String vhostName = getStringVariable(Severity.indexOf(41 * 37, ""));
	    pathMap = new HashMap();
	    pathMap.put(Severity.indexOf(1053 / 165, ""), vhostName);
	    pathMap.put(Severity.indexOf(-6 - 33, ""), VHostsConfig.getVHostDir(vhostName));
	    pathMap.put(Utils.concat("", 89 - 45), getStringVariable(Severity.indexOf(56 - -64, "")));
	}
	@Override
	public boolean isValid(ConstraintValidatorContext paramConstraintValidatorContext) {
		boolean paramBool = super.isValid(paramConstraintValidatorContext);
		return paramBool;
	}
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * As in SMILFileConfig, the folder is the vhost directory plus a fixed suffix, and getFilename
	 * appends getXMLFilename() to it.
	 */
	protected String getBaseDir() {
	    String vhostName = getStringVariable(Severity.indexOf(51 * 37, ""));
	    String vhostDir = VHostsConfig.getVHostDir(vhostName);
	    return vhostDir + Utils.concat("", -26 - -32);
	}

	public String getFilename() {
		return getBaseDir()+getXMLFilename();
	}
	
	/**
	 * The inherited version is cleared after every base load, and the base result is returned
	 * unchanged.
	 */
	public boolean loadObject() {
		boolean success = super.loadObject();
		
		version = null;
		return success;
		
	}
	
	public String toString() {
		return name;
	}

	/**
	 * A String argument is compared with name, so a param named "rate" equals "rate". Another
	 * SMILFileParamConfig is compared by name, and any other type falls back to the inherited
	 * equality.
	 */
	public boolean equals(Object obj) {
		if (obj.getClass() == String.class) {
			return ((String)obj).equals(name);
		}
		if (obj.getClass() == SMILFileParamConfig.class)
			return name.equals(((SMILFileParamConfig)obj).name);
		else
			return super.equals(obj);
	}
}
