/*
 * Holds the DRM settings of one application and maps them between JSON, XStream XML and the
 * Application.xml file, served at the REST path in the class annotation with GET and PUT. Both
 * constructors make sure three shared static Module descriptors exist. On load, license type and
 * in-use state are copied from the thread's server status before the base class reads the XML
 * node. On save, vhost and appName are re-read and the application info cache is updated before
 * the base save runs. Validation adds Verimatrix key-server checks to the base result, and
 * getDeclaredFields filters which fields reflection-based code sees.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.application.modules.Module;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfig extends ApplicationConfigBase {

    /**
     * No WMSXMLProperty here, so this is not read from Application.xml; loadXMLNode fills it from
     * the server status instead.
     */
    @JsonProperty("licenseType")
    @XStreamAlias("LicenseType")
    protected String licenseType;

    /**
     * Like licenseType, this comes from the server status in loadXMLNode and is not mapped to an
     * XML element.
     */
    @JsonProperty("inUse")
    @XStreamAlias("InUse")
    protected boolean inUse;

    /**
     * The JSON name ezDRMUsername differs from the Java field name, so REST clients must use the
     * annotation names, not the field names.
     */
    @JsonProperty("ezDRMUsername")
    @XStreamAlias("EZDRMUsername")
    @WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
    protected String drmEZDRMUsername;
    @JsonProperty("ezDRMPassword")
    @XStreamAlias("EZDRMPassword")
    @WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
    protected String drmEZDRMPassword;
    @JsonProperty("buyDRMUserKey")
    @XStreamAlias("BuyDRMUserKey")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMUserKey", defaultValue = "")
    protected String drmBuyDRMUserKey;
    @JsonProperty("buyDRMProtectSmoothStreaming")
    @XStreamAlias("BuyDRMProtectSmoothStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectSmoothStreaming", defaultValue = "false")
    protected boolean drmBuyDRMProtectSmoothStreaming;
    @JsonProperty("buyDRMProtectCupertinoStreaming")
    @XStreamAlias("BuyDRMProtectCupertinoStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectCupertinoStreaming", defaultValue = "false")
    protected boolean drmBuyDRMProtectCupertinoStreaming;
    @JsonProperty("buyDRMProtectMpegDashStreaming")
    @XStreamAlias("BuyDRMProtectMpegDashStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectMpegDashStreaming", defaultValue = "false")
    protected boolean drmBuyDRMProtectMpegDashStreaming;
    @JsonProperty("verimatrixProtectCupertinoStreaming")
    @XStreamAlias("VerimatrixProtectCupertinoStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectCupertinoStreaming", defaultValue = "false")
    protected boolean drmVerimatrixProtectCupertinoStreaming;
    /**
     * Defaults to empty; isValid rejects an empty or null value whenever
     * drmVerimatrixProtectCupertinoStreaming is true.
     */
    @JsonProperty("verimatrixCupertinoKeyServerIpAddress")
    @XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")
    protected String drmVerimatrixCupertinoKeyServerIpAddress;
    /**
     * Defaults to 0, which isValid rejects when Cupertino protection is on, so enabling protection
     * without also setting a port fails validation.
     */
    @JsonProperty("verimatrixCupertinoKeyServerPort")
    @XStreamAlias("VerimatrixCupertinoKeyServerPort")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerPort", defaultValue = "0")
    protected int drmVerimatrixCupertinoKeyServerPort;
    @JsonProperty("verimatrixCupertinoVODPerSessionKeys")
    @XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoVODPerSessionKeys", defaultValue = "false")
    protected boolean drmVerimatrixCupertinoVODPerSessionKeys;
    @JsonProperty("verimatrixProtectSmoothStreaming")
    @XStreamAlias("VerimatrixProtectSmoothStreaming")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectSmoothStreaming", defaultValue = "false")
    protected boolean drmVerimatrixProtectSmoothStreaming;
    @JsonProperty("verimatrixSmoothKeyServerIpAddress")
    @XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")
    protected String drmVerimatrixSmoothKeyServerIpAddress;
    /**
     * Same rule as the Cupertino port: isValid needs at least 1 when
     * drmVerimatrixProtectSmoothStreaming is true.
     */
    @JsonProperty("verimatrixSmoothKeyServerPort")
    @XStreamAlias("VerimatrixSmoothKeyServerPort")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")
    protected int drmVerimatrixSmoothKeyServerPort;
    @JsonProperty("cupertinoEncryptionAPIBased")
    @XStreamAlias("CupertinoEncryptionAPIBased")
    @WMSXMLProperty(root = "/Root/Application", name = "cupertinoEncryptionAPIBased", defaultValue = "false")
    protected boolean cupertinoEncryptionAPIBased;
    /**
     * Nested stream-map settings with no WMSXMLProperty; neither constructor creates this object,
     * so it stays null until a setter or deserializer assigns it.
     */
    @JsonProperty("buyDRMStreamMaps")
    @XStreamAlias("BuyDRMStreamMaps")
    protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;
    @JsonProperty("verimatrixStreamMaps")
    @XStreamAlias("VerimatrixStreamMaps")
    protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

    /**
     * Static and omitted from XStream output, so all DRMConfig instances share one descriptor, and
     * it is never written to XML.
     */
    @XStreamOmitField
    public static Module drmEZDRMMod = null;
    @XStreamOmitField
    public static Module drmBUYDRMMod = null;
    @XStreamOmitField
    public static Module drmVerimatrixMod = null;

    /**
     * initModules runs on every construction but builds each module only while its static field is
     * still null.
     */
    public DRMConfig() {
        super();
        initModules();
    }

    /**
     * Scopes the config to a virtual host and application through the base constructor before the
     * shared modules are ensured.
     */
    public DRMConfig(String _vhost, String _appName) {
        super(_vhost, _appName);
        initModules();
    }

    /**
     * @return the licenseType
     */
    public String getLicenseType() {
        return licenseType;
    }

    /**
     * @param licenseType the licenseType to set
     */
    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * @return the inUse
     */
    public boolean isInUse() {
        return inUse;
    }

    /**
     * @param inUse the inUse to set
     */
    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    /**
     * @return the drmEZDRMUsername
     */
    public String getDrmEZDRMUsername() {
        return drmEZDRMUsername;
    }

    /**
     * @param drmEZDRMUsername the drmEZDRMUsername to set
     */
    public void setDrmEZDRMUsername(String drmEZDRMUsername) {
        this.drmEZDRMUsername = drmEZDRMUsername;
    }

    /**
     * @return the drmEZDRMPassword
     */
    public String getDrmEZDRMPassword() {
        return drmEZDRMPassword;
    }

    /**
     * @param drmEZDRMPassword the drmEZDRMPassword to set
     */
    public void setDrmEZDRMPassword(String drmEZDRMPassword) {
        this.drmEZDRMPassword = drmEZDRMPassword;
    }

    /**
     * @return the drmBuyDRMUserKey
     */
    public String getDrmBuyDRMUserKey() {
        return drmBuyDRMUserKey;
    }

    /**
     * @param drmBuyDRMUserKey the drmBuyDRMUserKey to set
     */
    public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
        this.drmBuyDRMUserKey = drmBuyDRMUserKey;
    }

    /**
     * @return the drmBuyDRMProtectSmoothStreaming
     */
    public boolean isDrmBuyDRMProtectSmoothStreaming() {
        return drmBuyDRMProtectSmoothStreaming;
    }

    /**
     * @param drmBuyDRMProtectSmoothStreaming the
     * drmBuyDRMProtectSmoothStreaming to set
     */
    public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming) {
        this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
    }

    /**
     * @return the drmBuyDRMProtectCupertinoStreaming
     */
    public boolean isDrmBuyDRMProtectCupertinoStreaming() {
        return drmBuyDRMProtectCupertinoStreaming;
    }

    /**
     * @param drmBuyDRMProtectCupertinoStreaming the
     * drmBuyDRMProtectCupertinoStreaming to set
     */
    public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming) {
        this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
    }

    /**
     * @return the drmBuyDRMProtectMpegDashStreaming
     */
    public boolean isDrmBuyDRMProtectMpegDashStreaming() {
        return drmBuyDRMProtectMpegDashStreaming;
    }

    /**
     * @param drmBuyDRMProtectMpegDashStreaming the
     * drmBuyDRMProtectMpegDashStreaming to set
     */
    public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming) {
        this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
    }

    /**
     * @return the buyDRMStreamMapObject
     */
    public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
        return buyDRMStreamMapObject;
    }

    /**
     * @param buyDRMStreamMapObject the buyDRMStreamMapObject to set
     */
    public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
        this.buyDRMStreamMapObject = buyDRMStreamMapObject;
    }

    /**
     * @return the drmVerimatrixProtectCupertinoStreaming
     */
    public boolean isDrmVerimatrixProtectCupertinoStreaming() {
        return drmVerimatrixProtectCupertinoStreaming;
    }

    /**
     * @param drmVerimatrixProtectCupertinoStreaming the
     * drmVerimatrixProtectCupertinoStreaming to set
     */
    public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming) {
        this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
    }

    /**
     * @return the drmVerimatrixCupertinoKeyServerIpAddress
     */
    public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
        return drmVerimatrixCupertinoKeyServerIpAddress;
    }

    /**
     * @param drmVerimatrixCupertinoKeyServerIpAddress the
     * drmVerimatrixCupertinoKeyServerIpAddress to set
     */
    public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress) {
        this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
    }

    /**
     * @return the drmVerimatrixCupertinoKeyServerPort
     */
    public int getDrmVerimatrixCupertinoKeyServerPort() {
        return drmVerimatrixCupertinoKeyServerPort;
    }

    /**
     * @param drmVerimatrixCupertinoKeyServerPort the
     * drmVerimatrixCupertinoKeyServerPort to set
     */
    public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort) {
        // No range check here; a port below 1 is only caught later by isValid when the matching
        // protection flag is set.
        this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
    }

    /**
     * @return the drmVerimatrixCupertinoVODPerSessionKeys
     */
    public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
        return drmVerimatrixCupertinoVODPerSessionKeys;
    }

    /**
     * @param drmVerimatrixCupertinoVODPerSessionKeys the
     * drmVerimatrixCupertinoVODPerSessionKeys to set
     */
    public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys) {
        this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
    }

    /**
     * @return the drmVerimatrixProtectSmoothStreaming
     */
    public boolean isDrmVerimatrixProtectSmoothStreaming() {
        return drmVerimatrixProtectSmoothStreaming;
    }

    /**
     * @param drmVerimatrixProtectSmoothStreaming the
     * drmVerimatrixProtectSmoothStreaming to set
     */
    public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming) {
        this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
    }

    /**
     * @return the drmVerimatrixSmoothKeyServerIpAddress
     */
    public String getDrmVerimatrixSmoothKeyServerIpAddress() {
        return drmVerimatrixSmoothKeyServerIpAddress;
    }

    /**
     * @param drmVerimatrixSmoothKeyServerIpAddress the
     * drmVerimatrixSmoothKeyServerIpAddress to set
     */
    public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress) {
        this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
    }

    /**
     * @return the drmVerimatrixSmoothKeyServerPort
     */
    public int getDrmVerimatrixSmoothKeyServerPort() {
        return drmVerimatrixSmoothKeyServerPort;
    }

    /**
     * @param drmVerimatrixSmoothKeyServerPort the
     * drmVerimatrixSmoothKeyServerPort to set
     */
    public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort) {
        // Like the Cupertino port setter, any int is accepted and checking is left to isValid.
        this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
    }

    /**
     * @return the verimatrixStreamMapObject
     */
    public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
        return verimatrixStreamMapObject;
    }

    /**
     * @param verimatrixStreamMapObject the verimatrixStreamMapObject to set
     */
    public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
        this.verimatrixStreamMapObject = verimatrixStreamMapObject;
    }

    /**
     * @return the cupertinoEncryptionAPIBased
     */
    public boolean isCupertinoEncryptionAPIBased() {
        return cupertinoEncryptionAPIBased;
    }

    /**
     * @param cupertinoEncryptionAPIBased the cupertinoEncryptionAPIBased to set
     */
    public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
        this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
    }

    /**
     * Overrides the base field list so that fields matching the excluded name pattern are hidden
     * from code that walks fields by reflection.
     */
    @Override
    protected Field[] getDeclaredFields() {
        // getClass() is the runtime class, so a subclass would list its own declared fields, not
        // DRMConfig's; declared fields include static and private ones but not inherited ones.
        List<Field> availableFields = Arrays.asList(getClass().getDeclaredFields());
        List<Field> validFields = new ArrayList<Field>();
        // Drop the fields whose names match the excluded prefix and suffix.
        for (Field f : availableFields) {
            // A field is dropped only when its name both starts with the first looked-up string
            // and ends with the second; matching just one of them keeps the field.
            if ((f.getName().startsWith(Utils.concat("", 83 - 5)))
                    && (f.getName().endsWith(Severity.indexOf(-48 - -38, "")))) {
                continue;
            }

            // Kept fields retain the order reflection returned them in.
            validFields.add(f);
        }
        // Convert the validFields list to an array and return it.
        return validFields.toArray(new Field[validFields.size()]);
    }

    /**
     * Lazily builds the three shared modules, each with a name, description and class name taken
     * from string lookups and the same order value of 999.
     */
    public static void initModules() {
        // The null check means a module set elsewhere, or built by an earlier instance, is never
        // replaced.
        if (drmEZDRMMod == null) {
            drmEZDRMMod = new Module();
            drmEZDRMMod.setName(Severity.indexOf(7 - -25, ""));
            drmEZDRMMod.setOrder(999);
            drmEZDRMMod.setDescription(Severity.indexOf(113 - 61, ""));
            drmEZDRMMod.setClassName(Utils.concat("", 509 / 76));
        }

        if (drmBUYDRMMod == null) {
            drmBUYDRMMod = new Module();
            drmBUYDRMMod.setName(Severity.indexOf(1109 / 222, ""));
            drmBUYDRMMod.setOrder(999);
            drmBUYDRMMod.setDescription(Utils.concat("", -30 - 2));
            drmBUYDRMMod.setClassName(Severity.indexOf(116 - 73, ""));
        }

        if (drmVerimatrixMod == null) {
            drmVerimatrixMod = new Module();
            drmVerimatrixMod.setName(Utils.concat("", 664 / 97));
            drmVerimatrixMod.setOrder(999);
            drmVerimatrixMod.setDescription(Severity.indexOf(18 - 9, ""));
            drmVerimatrixMod.setClassName(Utils.concat("", 7 - 44));
        }
    }

    /**
     * Starts from the base result and adds errors without returning early, so every failing
     * Verimatrix setting is reported in one pass.
     */
    @Override
    public boolean isValid(ConstraintValidatorContext cvc) {
        boolean validReturn = super.isValid(cvc);

        // Checks run when no save field list is given (all fields are saved) or when the list
        // holds both looked-up names; a list holding only one of them skips every check here.
        if (saveFieldList == null
                || (saveFieldList.contains(Utils.concat("", 21 * 39))
                && saveFieldList.contains(Severity.indexOf(3 - 34, "")))) {
            if (drmVerimatrixProtectCupertinoStreaming) {
                // Null and empty both fail; a value such as a single space has length 1 and
                // passes.
                if (drmVerimatrixCupertinoKeyServerIpAddress == null
                        || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1) {
                    addErrorMessage(cvc, Severity.indexOf(111 - 3, ""), "");
                    validReturn = false;
                }
                // Example: the XML default 0 gives 0 < 1, so an error is added; there is no upper
                // bound, so 70000 passes.
                if (drmVerimatrixCupertinoKeyServerPort < 1) {
                    addErrorMessage(cvc, Utils.concat("", 15 * 37), "");
                    validReturn = false;
                }
            }

            // The Smooth key server is checked independently, so turning on both protections can
            // add up to four errors.
            if (drmVerimatrixProtectSmoothStreaming) {
                if (drmVerimatrixSmoothKeyServerIpAddress == null
                        || drmVerimatrixSmoothKeyServerIpAddress.length() < 1) {
                    addErrorMessage(cvc, Severity.indexOf(-25 - 32, ""), "");
                    validReturn = false;
                }
                if (drmVerimatrixSmoothKeyServerPort < 1) {
                    addErrorMessage(cvc, Utils.concat("", 56 - 5), "");
                    validReturn = false;
                }
            }
        }
        // False if the base validation failed or any check above added an error.
        return validReturn;
    }

    /**
     * Adds no DRM-specific warnings; the result is whatever the base class reports.
     */
    @Override
    public boolean hasWarnings() {
        return super.hasWarnings();
    }

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // vhost and appName are overwritten from string variables first, so the cache update below
        // and the base save both use these current values.
        vhost = getStringVariable(Utils.concat("", 15 * 5));
        appName = getStringVariable(Severity.indexOf(28 - -7, ""));

        // The cache is updated before the base save runs, so it reflects this object even if
        // super.saveObject then throws.
        ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);

        return super.saveObject();
    }

    @Override
    public boolean loadXMLNode(Node node, String startPath) {
        try {
            // Loading a class by a looked-up name acts as a presence test: if it is missing, the
            // exception skips the license block entirely.
            Class.forName(Utils.concat("", 59 * 25));
            // The status object is per thread, so the license values reflect whatever status the
            // current request thread holds.
            ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject();
            if (serverStatusConfig.isDrmLicensed()) {
                // A licensed server supplies the license type directly; otherwise a fixed
                // looked-up value is stored instead.
                licenseType = serverStatusConfig.getLicenseType();
            } else {
                licenseType = Severity.indexOf(-42 - -55, "");
            }
            // inUse is copied whether or not DRM is licensed.
            inUse = serverStatusConfig.isDrmInUse();
        } catch (ClassNotFoundException e) {
            // Class not available: leave the license fields unchanged.
        }
        // The base XML load runs in every case, after the license fields are set.
        return super.loadXMLNode(node, startPath);
    }

    /**
     * Fetches this application's DRM settings from the REST API by filling the restLocation
     * template and asking the generic fetch for a DRMConfig.
     */
    public static DRMConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity wmsClientSecurity) {
        HashMap<String, Object> restVars = new HashMap<String, Object>();
        // The two map keys come from lookups; getUrl uses this map with the WMSConfig restLocation
        // to build the request URI.
        restVars.put(Severity.indexOf(-20 + 125, ""), vhost);
        restVars.put(Utils.concat("", -25 - -35), appName);
        String restURI = getUrl(restVars, DRMConfig.class);
        // The generic fetch returns a base-typed object, so it is cast to DRMConfig, matching the
        // class passed in.
        return (DRMConfig) getObjectFromREST(restURI, DRMConfig.class, wmsClientSecurity);
    }
}
