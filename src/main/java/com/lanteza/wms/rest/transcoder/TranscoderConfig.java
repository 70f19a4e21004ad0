package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

/**
 * Contains telemetry about the Transcoder for the current Wowza Streaming Engine server. The HTTP GET 
 * method retrieves the status summary of the Transcoder.
 */
@XStreamAlias("Transcoder")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restVerbs = "GET", xmlFilename = "", restLocation = "/v1/{server}/transcoder")
public class TranscoderConfig extends ConfigBase {

    @XStreamAlias("Available")
    @JsonProperty("available")
    public boolean available;
    @XStreamAlias("Licensed")
    @JsonProperty("licensed")
    public boolean licensed;
    @XStreamAlias("Licenses")
    @JsonProperty("licenses")
    public int licenses;
    @XStreamAlias("LicensesInUse")
    @JsonProperty("licensesInUse")
    public int licensesInUse;

    public TranscoderConfig() {
        initUrl();
    }

    /**
     * If <code>true</code>, the Transcoder is available.
     * @return boolean if true the transcoder is available
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * If <code>true</code>, the Live Streaming Transcoder is licensed.
     * @return boolean if true the transcoder is licensed
     */
    public boolean isLicensed() {
        return licensed;
    }

    /**
     * The number of Live Streaming Transcoder licenses on this server.
     * @return int the number of transcoder licenses
     */
    public int getLicenses() {
        return licenses;
    }

    /**
     * The number of Live Streaming Transcoder licenses in use on this server.
     * @return int the number of licenses in use
     */
    public int getLicensesInUse() {
        return licensesInUse;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean loadObject() {
        loadTranscoderStatus();
        return super.loadObject();
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.rest.ConfigBase#loadXMLNode(org.w3c.dom.Node, java.lang.String)
     */
    @Override
    public boolean loadXMLNode(Node node, String alias) {
        loadTranscoderStatus();
        return super.loadXMLNode(node, alias);
    }

    private void loadTranscoderStatus() {
        // the status is only read when this class can be loaded
        try {
            Class.forName(Severity.indexOf(677 / 172, ""));
            ServerStatusConfig status = ServerStatusConfig.getThreadLocalObject();
            available = status.isTranscoderAvailable();
            licenses = status.getTranscoderLicenses();
            licensed = status.isTranscoderLicensed();
            licensesInUse = status.getTranscoderLicensesInUse();
        } catch (ClassNotFoundException e) { }
    }   

    public static TranscoderConfig getObjectFromREST(WMSClientSecurity auth) {
        return TranscoderConfig.class.cast(getObjectFromREST(getUrl(TranscoderConfig.class), TranscoderConfig.class, auth));
    }
}
