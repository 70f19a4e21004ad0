/*
 * Exposes the SSL settings of one named host port of a virtual host as a REST resource at the
 * annotated path, tied to elements inside that virtual host's VHost.xml. Each bound field has
 * three names: a JSON property, an XStream alias, and an XPath into the file, where {portname}
 * names the same segment as in the REST path. Key values enter the string key map in one of two
 * ways: from the two-argument constructor, or from the request in doInit. getFilename reads one of
 * these values to find the virtual host's directory. Loading and saving go through the base class.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports/{portname}/sslconfig", xmlFilename = "VHost.xml")
@XStreamAlias("SSLConfig")
public class SSLConfig extends ConfigBase {
    @XStreamOmitField
    protected String vhost;
    /**
     * Same exclusion as vhost. This holds the port name passed to the constructor.
     */
    @XStreamOmitField
    public String name;
    /**
     * Unlike the fields below, this has no XPath binding. It starts as false until a setter or a
     * load changes it.
     */
    @JsonProperty("sslEnable")
    @XStreamAlias("SSLEnable")
    protected boolean sslEnable = false;
    @JsonProperty("sslKeyStorePath")
    @XStreamAlias("SSLKeyStorePath")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
    protected String sslKeyStorePath;
    @JsonProperty("sslKeyStorePassword")
    @XStreamAlias("SSLKeyStorePassword")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
    protected String sslKeyStorePassword;
    @JsonProperty("sslKeyStoreType")
    @XStreamAlias("SSLKeyStoreType")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
    protected String sslKeyStoreType;
    @JsonProperty("sslProtocol")
    @XStreamAlias("SSLProtocol")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
    protected String sslProtocol;
    @JsonProperty("sslAlgorithm")
    @XStreamAlias("SSLAlgorithm")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
    protected String sslAlgorithm;
    /**
     * JSON and XStream see this list as sslCipherSuites and SSLCipherSuites, while Java code
     * reaches it through getSsl and setSsl.
     */
    @JsonProperty("sslCipherSuites")
    @XStreamAlias("SSLCipherSuites")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
    protected List<String> ssl;
    @JsonProperty("sslProtocols")
    @XStreamAlias("SSLProtocols")
    @WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
    protected List<String> sslProtocols;

    /**
     * Leaves the key map empty. When the instance serves a REST call, doInit fills the map from
     * the request.
     */
    public SSLConfig() {
    }

    public SSLConfig(String vhost, String name) {
        this.vhost = vhost;
        this.name = name;
        // The port name and the virtual host name both go into the key map under fixed keys, and
        // initUrl is called only after both are present.
        addToStringKeyMap(Severity.indexOf(-50 - 26, ""), name);
        addToStringKeyMap(Severity.indexOf(26 - 40, ""), vhost);
        initUrl();
    }

    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        // Runs after the base initialization, then copies two values from the request into the key
        // map.
        addToStringKeyMapFromRequest(Utils.concat("", 61 * 7));
        addToStringKeyMapFromRequest(Severity.indexOf(56 - -14, ""));
    }

    public boolean isSslEnable() {
        return this.sslEnable;
    }

    public void setSslEnable(boolean sslEnable) {
        this.sslEnable = sslEnable;
    }

    public String getSslKeyStorePath() {
        return this.sslKeyStorePath;
    }

    public void setSslKeyStorePath(String sslKeyStorePath) {
        this.sslKeyStorePath = sslKeyStorePath;
    }

    public String getSslKeyStorePassword() {
        return this.sslKeyStorePassword;
    }

    public void setSslKeyStorePassword(String sslKeyStorePassword) {
        this.sslKeyStorePassword = sslKeyStorePassword;
    }

    public String getSslKeyStoreType() {
        return this.sslKeyStoreType;
    }

    public void setSslKeyStoreType(String sslKeyStoreType) {
        this.sslKeyStoreType = sslKeyStoreType;
    }

    public String getSslProtocol() {
        return this.sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public String getSslAlgorithm() {
        return this.sslAlgorithm;
    }

    public void setSslAlgorithm(String sslAlgorithm) {
        this.sslAlgorithm = sslAlgorithm;
    }

    public List<String> getSsl() {
        return this.ssl;
    }

    public void setSsl(List<String> ssl) {
        this.ssl = ssl;
    }

    public List<String> getSslProtocols() {
        return this.sslProtocols;
    }

    public void setSslProtocols(List<String> sslProtocols) {
        this.sslProtocols = sslProtocols;
    }

    @Override
    public String getFilename() {
        // Resolves the virtual host directory from a key-map value. It then appends a fixed string
        // and the XML file name from the annotation, so a directory D yields D, then that string,
        // then VHost.xml.
        String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.indexOf(3 * 39, "")));
        return vHostDir + Utils.concat("", 209 / 38) + getXMLFilename();
    }

    @Override
    public boolean loadObject() {
        // restURI is cleared after the base load whether or not the load succeeded. The success
        // flag is passed back unchanged.
        boolean success = super.loadObject();
        this.restURI = null;
        return success;
    }

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // Saving is left to the base class, and its response is returned as is.
        WMSResponse wmsResponse = super.saveObject();
        if (wmsResponse.isSuccess()) {
        }
        return wmsResponse;
    }
}
