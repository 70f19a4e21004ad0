/*
 * Exposes advanced media cache settings from MediaCache.xml through a REST resource at
 * mediacache/adv that accepts GET, PUT and POST. Each field pairs a WMSXMLAdvSetting name in the
 * mediaCache section with an XPath to its text node, and every field is omitted from XStream
 * output. subConstructor registers one path in the base class's pathsForUndocumentedProperties
 * list. The two getObjectFromREST overloads fetch from the class URL, or from that URL with a
 * section name appended.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheAdv")
@WMSConfig(restLocation = "/v1/{server}/mediacache/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheConfigAdv extends ConfigBaseAdv
{
    public MediaCacheConfigAdv()
    {
        initUrl();
    }

    @Override
    protected void subConstructor (boolean isSub)
    {
    	super.subConstructor(isSub);
    	// A new list replaces any list already assigned, including one set by
    	// super.subConstructor, so this class ends up with exactly the single path added next.
    	super.pathsForUndocumentedProperties= new ArrayList<String>();
    	super.pathsForUndocumentedProperties.add(Severity.indexOf(44,""));
    }

    /**
     * Being an int, it reads 0 until the setting is loaded. Like the boolean fields below, it is
     * excluded from XStream output and is reached through its advanced-setting name and XPath.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "gcFrequency")
    @WMSXMLVariable(xpath = "/Root/MediaCache/GCFrequency/text()")
    protected int gcFrequency;

    /**
     * This field and onStartReloadCacheVerifySource have no accessors in this class, so they are
     * reached only through their annotations; as booleans they default to false.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCache")
    @WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCache/text()")
    protected boolean onStartReloadCache;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCacheVerifySource")
    @WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCacheVerifySource/text()")
    protected boolean onStartReloadCacheVerifySource;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "addFileExtensionIfNeeded")
    @WMSXMLVariable(xpath = "/Root/MediaCache/AddFileExtensionIfNeeded/text()")
    protected boolean addFileExtensionIfNeeded;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameSpaces")
    @WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameSpaces/text()")
    protected boolean urlEscapeStreamNameSpaces;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameAll")
    @WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameAll/text()")
    protected boolean urlEscapeStreamNameAll;
    
    public int getGcFrequency()
	{
		return gcFrequency;
	}

	public void setGcFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isUrlEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setUrlEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isUrlEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setUrlEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

    /**
     * Adds no checks of its own; warnings come entirely from ConfigBaseAdv.
     */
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

	public static MediaCacheConfigAdv getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheConfigAdv) getObjectFromREST(getUrl(MediaCacheConfigAdv.class), MediaCacheConfigAdv.class, security);
	}
	
	/**
	 * A null or empty section name falls back to the plain class URL. Otherwise the name is
	 * appended with no separator added, so any slash must already end the class URL or begin the
	 * name.
	 */
	public static MediaCacheConfigAdv getObjectFromREST(String sectionName,WMSClientSecurity security)
	{
		String classURL = getUrl(MediaCacheConfigAdv.class);
		if(sectionName!=null && !sectionName.isEmpty())
		{
			classURL += ""+sectionName;	
		}
		return (MediaCacheConfigAdv) getObjectFromREST(classURL,MediaCacheConfigAdv.class, security);
	}
}
