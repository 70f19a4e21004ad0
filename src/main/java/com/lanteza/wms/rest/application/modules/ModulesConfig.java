/*
 * Serves an application's module list over REST for GET and PUT and keeps it in step with the XML.
 * Membership goes through Module.equals, which matches by class name. Loading resets each order to
 * its list position. Saving sorts by order, refreshes vhost and appName from variables and updates
 * the applications cache before the base class writes.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSConfig(
	xmlFilename="Application.xml",
	restVerbs = "GET,PUT",
	restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/modules"
	) 
public class ModulesConfig extends ApplicationConfigBase 
{
	
	@XStreamImplicit(itemFieldName="Module")
	@JsonProperty("moduleList")	
	@WMSXMLList(xpath="/Root/Application/Modules", keyxpath="/Module/Name", keyName="modulename")
	protected List<Module> modulesList = new ArrayList<Module>();

	public ModulesConfig()
	{
		super();
	}
	
	public ModulesConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}
	
	public List<Module> getModulesList() {
		return modulesList;
	}

	public void setModulesList(List<Module> modulesList) {
		this.modulesList = modulesList;
	}
	
	public boolean contains(Module m)
	{
		return this.modulesList.contains(m);
	}
	
	public boolean contains(String className)
	{
		boolean rc = false;
		
		if(modulesList != null)
		{
			for(Module m : modulesList)
			{
				if(m.className != null)
					rc |= m.className.equalsIgnoreCase(className);
			}
		}

		return rc;
	}
	
	public boolean remove(Module m)
	{
		// List.remove uses Module.equals, so the first module with the same class name is dropped,
		// even if it is another instance.
		return this.modulesList.remove(m);
	}

	public boolean add(Module m)
	{
		// A module whose class name is already listed is not added again, yet true is still
		// returned. A module with a null class name is appended on every call.
		if(this.modulesList.contains(m))
			return true;
		return this.modulesList.add(m);
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadXMLNode(Node xmlNode, String xpath)
	{
		boolean rc = super.loadXMLNode(xmlNode, xpath);
		
		if(rc)
		{
			int pos = 0;
			for(Module module : modulesList)
			{
				// Three loaded modules get orders 0, 1 and 2. Collections.sort is stable, so the
				// following sort leaves this order unchanged.
				module.setOrder(pos++);
			}
			Collections.sort(modulesList);
		}

		return rc;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Sorting here persists any order values changed through setOrder since loading.
		Collections.sort(modulesList);
		this.vhost = getStringVariable(Severity.indexOf(-4 - 16, ""));
		this.appName = getStringVariable(Utils.concat("", 37 - -59));
		// The cache is updated before super.saveObject, so it reflects this list even if the write
		// then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}

	public static ModulesConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity wcs)
	{
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put(Severity.indexOf(1042 / 234, ""), vhost);
		hm.put(Severity.indexOf(17 + 57, ""), appName);
		String restUrl = getUrl(hm, ModulesConfig.class);
		return (ModulesConfig) getObjectFromREST(restUrl, ModulesConfig.class, wcs);
	}
}
