/*
 * Holds an application's advanced DRM settings for EZDRM, BuyDRM and Verimatrix. Annotations tie
 * each field to a property under /Root/Application in Application.xml and to a named settings
 * section with a typed default. The class is served at the REST location in its WMSConfig
 * annotation, for GET and PUT. Loading, saving, validation and warnings are left to
 * ApplicationConfigAdvBase. The static getObjectFromREST methods only build the request URL from
 * host and application name, then hand the fetch to ConfigBase.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * With auto-detection set to NONE, Jackson picks up no field or method of this class unless it is
 * explicitly annotated, and none of the fields here carry such an annotation.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/adv", restVerbs = "GET,PUT")
public class DRMConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Copy of the name given to the two-argument constructor. Like every setting below,
	 * XStreamOmitField keeps it out of the XStream form.
	 */
	@XStreamOmitField
	protected String name;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-EZDRM", name = "", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "")
	protected boolean drmEZDRMDebugLog;

	/**
	 * Each setting pairs a WMSXMLAdvSetting (section, key and typed default) with a WMSXMLProperty
	 * under /Root/Application, and in every setting here both annotations carry the same name.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMDebugLog", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMDebugLog")
	protected boolean drmBuyDRMDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMActionLog", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMActionLog")
	protected boolean drmBuyDRMActionLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMStreamNameMapFile", defaultString = "", hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixDebugLog", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixDebugLog")
	protected boolean drmVerimatrixDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixUseBackdoorURL", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixUseBackdoorURL")
	protected boolean drmVerimatrixUseBackdoorURL;

	/**
	 * Both ping settings, interval and timeout, default to 4000.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingInterval", defaultInt = 4000, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingInterval")
	protected int drmVerimatrixPingInterval;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingTimeout", defaultInt = 4000, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingTimeout")
	protected int drmVerimatrixPingTimeout;

	/**
	 * The default path holds a ${...} variable instead of a literal directory.
	 * VerimatrixStreamMapsConfig reads this same property name and expands it with
	 * SystemUtils.expandEnvironmentVariables before opening the map file.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixStreamToResourceMapperPath", defaultString = "${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt", hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath")
	protected String drmVerimatrixStreamToResourceMapperPath;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoCallCreate", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoCallCreate")
	protected boolean drmVerimatrixCupertinoCallCreate;

	/**
	 * Key rotation interval defaults to 0, while the default position count below defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyRotateInterval", defaultInt = 0, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyRotateInterval")
	protected int drmVerimatrixCupertinoKeyRotateInterval;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoDefaultPositionCount", defaultInt = 1, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoDefaultPositionCount")
	protected int drmVerimatrixCupertinoDefaultPositionCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoLiveStreamPacketizer", defaultString = "cupertinostreamingpacketizer", hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoLiveStreamPacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyServerSecure", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerSecure")
	protected boolean drmVerimatrixCupertinoKeyServerSecure;

	/**
	 * The HLS and Smooth request timeouts both default to 5000.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoRequestTimeout", defaultInt = 5000, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoRequestTimeout")
	protected int drmVerimatrixCupertinoRequestTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoIfFailFakeKey", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoIfFailFakeKey")
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoFailLicenseURL", defaultString = "http://localhost", hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoFailLicenseURL")
	protected String drmVerimatrixCupertinoFailLicenseURL;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothKeyServerSecure", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerSecure")
	protected boolean drmVerimatrixSmoothKeyServerSecure;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothRequestTimeout", defaultInt = 5000, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothRequestTimeout")
	protected int drmVerimatrixSmoothRequestTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothIfFailFakeKey", defaultBoolean = false, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothIfFailFakeKey")
	protected boolean drmVerimatrixSmoothIfFailFakeKey;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothFailLicenseURL", defaultString = "http://localhost", hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothFailLicenseURL")
	protected String drmVerimatrixSmoothFailLicenseURL;

	/**
	 * Fields keep plain Java defaults (false, 0, null) here; this constructor does not apply the
	 * annotation defaults itself.
	 */
	public DRMConfigAdv()
	{
		super();
	}

	/**
	 * Passes app and name to the base class and also keeps name in this class's own omitted field.
	 */
	public DRMConfigAdv(String app, String name)
	{
		super(app, name);
		this.name = name;
	}

	/**
	 * Adds no DRM-specific warnings; the result is exactly what the base class reports.
	 */
	@Override
	public boolean hasWarnings()
	{
		boolean ret = super.hasWarnings();

		return (ret);
	}

	/**
	 * Validation delegates unchanged, so no range check is made here on any interval, count or
	 * timeout.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		return (super.isValid(ctx));
	}

	/**
	 * Passes an empty query, which the four-argument form treats like null, so no query string is
	 * appended.
	 */
	static public DRMConfigAdv getObjectFromREST(String host, String appName, WMSClientSecurity clientSecurity)
	{
		return (getObjectFromREST(host, appName, "", clientSecurity));
	}

	static public DRMConfigAdv getObjectFromREST(String host, String appName, String query, WMSClientSecurity clientSecurity)
	{
		// The two map keys come from Severity.indexOf. getUrl receives this map together with the
		// class to produce the request URL.
		HashMap<String, String> qparams = new HashMap<String, String>();
		qparams.put(Severity.indexOf(-11 - -49, "pogz~"), host);
		qparams.put(Severity.indexOf(122 - 78, ""), appName);

		String url = ConfigBase.getUrl(qparams, DRMConfigAdv.class);
		// A non-empty query is appended after "?" exactly as given, with no encoding, so any
		// escaping is up to the caller.
		if (query != null && !query.isEmpty())
			url += "?" + query;

		// The fetched object is cast to DRMConfigAdv, the same class passed to the fetch.
		return (DRMConfigAdv) ConfigBase.getObjectFromREST(url, DRMConfigAdv.class, clientSecurity);
	}
}
