/*
 * Serves one virtual host as a REST resource that supports GET and PUT. It merges values from the
 * host's own VHost.xml with its entry in the virtual host list, which VHostsConfig.VHostInVHosts
 * handles. On load, the base class first fills the XPath-bound fields and the host port list. Then
 * the running flag comes from the server instance, and name, config directory and connection limit
 * come from the list entry. Last, the three test player values are expanded using values derived
 * from the host ports. On save, the base save runs first, and only if it succeeds are the three
 * list-entry fields written back through VHostInVHosts.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
@XStreamAlias("Vhost")
public class VHostConfig extends ConfigBase {
    /**
     * Not bound to an XPath. loadObject sets it from the virtual host list entry, and saveObject
     * writes it back there.
     */
    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String name;
    @JsonProperty("description")
    @XStreamAlias("Description")
    @WMSXMLVariable(xpath = "/Root/VHost/Description/text()")
    protected String description;
    /**
     * Not stored in the file. It is set at load time from the server instance, when one is
     * available.
     */
    @JsonProperty("running")
    @XStreamAlias("Running")
    protected boolean running;
    /**
     * Like connectionLimit below, this is copied from and saved to the list entry, not VHost.xml.
     */
    @JsonProperty("configurationDir")
    @XStreamAlias("ConfigurationDir")
    protected String configDir;
    @JsonProperty("connectionLimit")
    @XStreamAlias("ConnectionLimit")
    protected int connectionLimit;
    /**
     * These three test player strings may hold placeholders. loadObject expands them after the
     * host ports are read.
     */
    @JsonProperty("testPlayerIPAddress")
    @XStreamAlias("TestPlayerIPAddress")
    @WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/IpAddress/text()")
    protected String testPlayerIPAddress;
    @JsonProperty("testPlayerPort")
    @XStreamAlias("TestPlayerPort")
    @WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/Port/text()")
    protected String testPlayerPort;
    @JsonProperty("testPlayerSSLEnable")
    @XStreamAlias("TestPlayerSSLEnable")
    @WMSXMLVariable(xpath = "/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
    protected String testPlayerSSLEnable;
    @JsonProperty("maximumConcurrentTranscodes")
    @XStreamAlias("MaximumConcurrentTranscodes")
    @WMSXMLVariable(xpath = "/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
    protected int maximumConcurrentTranscodes;
    /**
     * Each HostPortList child becomes a HostPortConfig, keyed under portname by its Name element.
     * SSLConfig paths use the same key.
     */
    @JsonProperty("HostPorts")
    @XStreamAlias("HostPorts")
    @WMSXMLList(xpath = "/Root/VHost/HostPortList", keyName = "portname", keyxpath = "/HostPort/Name")
    protected List<HostPortConfig> hostPorts;

    public VHostConfig() {
    }

    public VHostConfig(String name) {
        this.name = name;
        // Registers the host name under a fixed key before initUrl runs.
        addToStringKeyMap(Utils.concat("", 39 * 29), name);
        initUrl();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getConfigDir() {
        return this.configDir;
    }

    public void setConfigDir(String configDir) {
        this.configDir = configDir;
    }

    public int getConnectionLimit() {
        return this.connectionLimit;
    }

    public void setConnectionLimit(int connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public String getTestPlayerIPAddress() {
        return this.testPlayerIPAddress;
    }

    public void setTestPlayerIPAddress(String testPlayerIPAddress) {
        this.testPlayerIPAddress = testPlayerIPAddress;
    }

    public String getTestPlayerPort() {
        return this.testPlayerPort;
    }

    public void setTestPlayerPort(String testPlayerPort) {
        this.testPlayerPort = testPlayerPort;
    }

    public List<HostPortConfig> getHostPorts() {
        return this.hostPorts;
    }

    public void setHostPorts(List<HostPortConfig> hostPorts) {
        this.hostPorts = hostPorts;
    }

    public String getTestPlayerSSLEnable() {
        return this.testPlayerSSLEnable;
    }

    public void setTestPlayerSSLEnable(String testPlayerSSLEnable) {
        this.testPlayerSSLEnable = testPlayerSSLEnable;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMaximumConcurrentTranscodes() {
        return this.maximumConcurrentTranscodes;
    }

    public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes) {
        this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
    }

    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        // Copies one path value from the request into the key map after the base init.
        addToStringKeyMapFromRequest(Utils.concat("", 119 - 87));
    }

    @Override
    public String getFilename() {
        // Builds the path the same way SSLConfig does: the virtual host directory, then a fixed
        // string, then the annotated XML file name.
        String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.concat("", 521 / 162)));
        return vHostDir + Severity.indexOf(778 / 184, "") + getXMLFilename();
    }

    @Override
    public boolean loadObject() {
        boolean success = super.loadObject();
        // Every enrichment step below is skipped when the base load fails, and the false result is
        // returned.
        if (success) {
            try {
                // If the probe class is missing, the exception is swallowed and running keeps
                // whatever value it had before.
                Class.forName(Severity.indexOf(17 + 4, ""));
                Server server = Server.getInstance();
                if (server != null) {
                    this.running = server.isVHostRunning(getStringVariable(Severity.indexOf(66 + 14, "")));
                }
            } catch (ClassNotFoundException e) {
            }
            // The list entry is located by a key-map value. Name, config directory and connection
            // limit are then copied from it.
            VHostsConfig.VHostInVHosts vhostInList = new VHostsConfig.VHostInVHosts(getStringVariable(Severity.indexOf(1208 / 208, "")));
            vhostInList.loadObject();
            this.name = vhostInList.name;
            this.configDir = vhostInList.configDir;
            this.connectionLimit = vhostInList.connectionLimit;
            String defaultIPAddress = getLocalAddress();
            String plainIPAddress = null;
            String sslIPAddress = null;
            String plainPort = null;
            String sslPort = null;
            String plainSSLEnable = null;
            String sslSSLEnable = null;
            // Each host port is checked. A port string containing testPlayerPort as a substring
            // supplies the plain candidates; for example, testPlayerPort 80 matches both 80 and
            // 8086. A type equal to a fixed string supplies the SSL candidates. Later matches
            // overwrite earlier ones.
            for (HostPortConfig hostPort : this.hostPorts) {
                if (("" + hostPort.getPort() + "").contains("" + this.testPlayerPort + "")) {
                    plainPort = hostPort.getPort().split("")[0];
                    // An empty ipAddress on the port is replaced by the detected local address.
                    if (hostPort.ipAddress.equals("")) {
                        plainIPAddress = defaultIPAddress;
                    } else {
                        plainIPAddress = hostPort.ipAddress;
                    }
                    plainSSLEnable = hostPort.sslEnable + "";
                }
                if (hostPort.getType().equals(Severity.indexOf(-33 - -4, ""))) {
                    sslPort = hostPort.getPort().split("")[0];
                    if (hostPort.ipAddress.equals("")) {
                        sslIPAddress = defaultIPAddress;
                    } else {
                        sslIPAddress = hostPort.ipAddress;
                    }
                    sslSSLEnable = hostPort.sslEnable + "";
                }
            }
            String tpAddress2 = plainIPAddress != null ? plainIPAddress : sslIPAddress;
            String tpAddress3 = tpAddress2 != null ? tpAddress2 : defaultIPAddress;
            String tpPort2 = plainPort != null ? plainPort : sslPort;
            String tpPort3 = tpPort2 != null ? tpPort2 : Severity.indexOf(-59 + 97, "");
            String tpSSL2 = plainSSLEnable != null ? plainSSLEnable : sslSSLEnable;
            String tpSSL3 = tpSSL2 != null ? tpSSL2 : Severity.indexOf(89 + 11, "");
            // Three fixed keys map to the resolved address, port and SSL flag. These serve as the
            // substitution values for the test player strings.
            Map<String, String> map = new HashMap<>();
            map.put(Utils.concat("", -55 - -52), tpAddress3);
            map.put(Utils.concat("", 629 / 101), tpPort3);
            map.put(Severity.indexOf(31 * 39, ""), tpSSL3);
            // Each string is expanded twice: first by the one-argument overload, then against map.
            this.testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(this.testPlayerIPAddress);
            this.testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(this.testPlayerIPAddress, map);
            this.testPlayerPort = SystemUtils.expandEnvironmentVariables(this.testPlayerPort);
            this.testPlayerPort = SystemUtils.expandEnvironmentVariables(this.testPlayerPort, map);
            this.testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(this.testPlayerSSLEnable);
            this.testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(this.testPlayerSSLEnable, map);
            // Boolean.parseBoolean returns true only for a case-insensitive "true". Any other
            // value, including null, is stored as "false".
            this.testPlayerSSLEnable = Boolean.parseBoolean(this.testPlayerSSLEnable) + "";
        }
        return success;
    }

    // First non-loopback IPv4 address of an active, non-virtual interface
    private final String getLocalAddress() {
        String address = null;
        try {
            // Interfaces are visited in the order the enumeration returns them. Addresses on
            // interfaces that are down, loopback or virtual are skipped, and IPv6 addresses fail
            // the Inet4Address test.
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) e.nextElement();
                if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
                    Enumeration ie = ni.getInetAddresses();
                    while (ie.hasMoreElements()) {
                        InetAddress ip = (InetAddress) ie.nextElement();
                        if (!ip.isLoopbackAddress() && (ip instanceof Inet4Address) && address == null) {
                            address = ip.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e2) {
            // A SocketException stops the scan and is logged as a warning. Any address found
            // before it is kept.
            ConfigBase.log.warn(Severity.indexOf(13 - -25, ""), e2);
        }
        // If no interface qualifies, a fixed string is returned, so callers never receive null.
        if (address == null) {
            address = Severity.indexOf(188 / 49, "");
        }
        return address;
    }

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        WMSResponse wmsResponse = super.saveObject();
        if (wmsResponse.isSuccess()) {
            // The entry is reloaded first, so only these three fields change on the entry as
            // stored.
            VHostsConfig.VHostInVHosts vhostInList = new VHostsConfig.VHostInVHosts(getStringVariable(Severity.indexOf(-4 - 14, "")));
            vhostInList.loadObject();
            vhostInList.name = this.name;
            vhostInList.configDir = this.configDir;
            vhostInList.connectionLimit = this.connectionLimit;
            // The list save's response replaces the base response, so a failure there is what the
            // caller sees.
            wmsResponse = vhostInList.saveObject();
        }
        return wmsResponse;
    }

    public static VHostConfig getObjectFromREST(String serverName, WMSClientSecurity connectParams) {
        // The URL is built by getUrl from a fixed string, the server name and this class. The
        // result is cast back to VHostConfig.
        VHostConfig vhost = (VHostConfig) getObjectFromREST(getUrl(Utils.concat("", 435 / 102), serverName, VHostConfig.class), VHostConfig.class, connectParams);
        return vhost;
    }

    @Override
    public boolean isValid(ConstraintValidatorContext object) {
        // No checks are added beyond the base class's validation.
        boolean valid = super.isValid(object);
        return valid;
    }

    @Override
    public boolean hasWarnings() {
        // Reports only what the base class reports.
        boolean valid = super.hasWarnings();
        return valid;
    }
}
