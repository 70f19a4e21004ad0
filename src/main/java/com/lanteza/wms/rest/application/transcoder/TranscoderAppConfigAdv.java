/*
 * Serves an application's advanced transcoder settings at the transcoder/adv REST location, backed
 * by Application.xml. Loading, saving and validation come from ApplicationConfigAdvBase. This
 * class adds one annotated integer setting with a default, registers one undocumented-property
 * path, and provides two static REST fetch helpers.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;

	/**
	 * An integer advanced setting that takes the value 4 when no value is present. It is excluded
	 * from XStream output.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "", hasDefault = true, defaultInt = 4)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "")
	protected int shoutcastMP3GroupCount;

	
	public TranscoderAppConfigAdv()
	{
		
	}

	
	public TranscoderAppConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	@Override
	protected void subConstructor(boolean shouldInitUrl)
	{
		super.subConstructor(shouldInitUrl);
		
		// A new list is assigned here, so any paths the base placed in
		// pathsForUndocumentedProperties are replaced by this single entry.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.concat("", 45 * 59));
	}

	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	
	/**
	 * Adds nothing and returns the inherited load result.
	 */
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	
	public static TranscoderAppConfigAdv getObjectFromREST(String vhost, String app, WMSClientSecurity wmsSecurity)
	{
		// Passes an empty suffix, which the four-argument overload skips, so the plain resource
		// URL is used.
		return getObjectFromREST(vhost, app, "", wmsSecurity);
	}

	
	public static TranscoderAppConfigAdv getObjectFromREST(String vhost, String app, String appendUrl, WMSClientSecurity wmsSecurity)
	{
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(Utils.concat("", -49 - -7), vhost);
		hm.put(Severity.indexOf(108 - 74, ""), app);
		
		String uri = getUrl(hm, TranscoderAppConfigAdv.class);
		
		// The suffix is appended only when it is non-null and non-empty. It is joined directly, so
		// the caller must include any separator it needs.
		if(appendUrl != null && !appendUrl.isEmpty())
			uri += "" + appendUrl;
		
		return (TranscoderAppConfigAdv)getObjectFromREST(uri, TranscoderAppConfigAdv.class, wmsSecurity);
	}
}
