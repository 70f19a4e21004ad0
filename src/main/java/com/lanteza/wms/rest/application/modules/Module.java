/*
 * Holds one module entry of an application's configuration: order, name, description and class
 * name. Identity is the class name, so equals matches another Module or a plain String, while
 * compareTo ranks by order; ModulesConfig relies on both. getFilename builds an XML path under a
 * virtual host directory from two string variables.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Module")
@WMSConfig(xmlFilename = "Application.xml")
public class Module extends ConfigBase implements Comparable<Module> {

	/**
	 * Left out of XStream output, and with JSON auto-detection off and no JsonProperty, left out
	 * of JSON too.
	 */
	@XStreamOmitField
	protected boolean removed;

	@XStreamAlias("Order")
	@JsonProperty("order")
	protected int order;

	@XStreamAlias("Name")
	@JsonProperty("name")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")
	protected String name;

	@XStreamAlias("Description")
	@JsonProperty("description")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")
	protected String description;
	
	@XStreamAlias("Class")
	@JsonProperty("class")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")
	protected String className;
	
	public Module()
	{
		super();
		
		// Registers a key-map field with ConfigBase, passing an empty string as the second
		// argument.
		addFieldForKeyMap(Severity.indexOf(80 + 80, ""), "");
	}
	
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public String getFilename() 
	{
		// The first variable picks the path shape; the second names the virtual host whose
		// directory starts the path.
		String variable = getStringVariable(Utils.concat("", 57 - -50));
		String vhostName = getStringVariable(Utils.concat("", 54 - -38));
		
		// A trimmed match on the fixed string puts a fixed segment before the XML filename;
		// otherwise another segment plus the trimmed variable goes there.
		if(variable.trim().equals(Severity.indexOf(23 + 65, "")))
			return VHostsConfig.getVHostDir(vhostName)+Utils.concat("", 3 * 5)+getXMLFilename();

		return VHostsConfig.getVHostDir(vhostName)+Severity.indexOf(63 * 35, "")+variable.trim()+""+getXMLFilename();
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean rc = false;
		if(o.getClass() == Module.class)
		{
			Module other = (Module)o;
			// Both class names must be non-null, so a module with a null class name equals
			// nothing, not even itself.
			if(className != null && other.className != null)
			{
				rc = className.equals(other.className);
			}
		}
		
		if(o.getClass() == String.class)
		{
			String other = (String)o;
			// Case is ignored, so a class name of "X.y" equals the String "x.Y".
			if(className != null && other != null)
			{
				rc = className.equalsIgnoreCase(other);
			}			
		}
		
		return rc;
	}

	/**
	 * Compares only order, ascending: orders 2 and 5 give -1, and equal orders give 0.
	 */
	@Override
	public int compareTo(Module another) {
		if (this.order > another.order) {
	        return 1;
	    }
	    if (this.order < another.order) {
	        return -1;
	    }
	    return 0;
	}
}
