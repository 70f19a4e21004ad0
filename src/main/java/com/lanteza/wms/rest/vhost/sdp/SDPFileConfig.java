/*
 * Models one SDP file of a virtual host for the REST layer and can start a stream from it. The
 * vhost and file names enter through the constructor or through doInit from the request, and they
 * land in the inherited string key map. The path map, base directory and filename are all derived
 * from those request variables. getFilename resolves the file inside the vhost's base directory,
 * loadObject only checks that it exists, and connectAction looks up the vhost, application and
 * instance before asking HTTPStreamManager to connect the stream.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@WMSConfig(restVerbs = "DELETE", restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}", xmlFilename="{sdpfile}.sdp")
@XStreamAlias("SDPFile")
public class SDPFileConfig extends ConfigBase
{
	@XStreamOmitField
    protected String vhostName;
	@XStreamOmitField
    protected String sdpFile;
	@XStreamOmitField
    protected Map pathMap;

    /**
     * The one serialized value, written as "uri" in JSON and as a URI element in XML.
     */
    @JsonProperty("uri")
    @XStreamAlias("URI")
    @WMSJSONVariable(name = "uri")
    protected String uri;


	@XStreamOmitField
    protected TreeMap<String, Object> extraOptions;

	public SDPFileConfig()
	{}
	
	/**
	 * Both names are registered in the string key map before initUrl is called.
	 */
	public SDPFileConfig(String vhostName, String sdpFile)
	{
		this.vhostName = vhostName;
		this.sdpFile = sdpFile;
		addToStringKeyMap(Utils.concat("", 21 * 25), vhostName);
		addToStringKeyMap(Utils.concat("", 117 - 8), sdpFile);
		initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getSdpFile()
	{
		return sdpFile;
	}

	public void setSdpFile(String sdpFile)
	{
		this.sdpFile = sdpFile;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	/**
	 * Returns only the fields declared on the runtime class itself, not the inherited ones.
	 */
	protected Field[] getDeclaredFields()
	{
		List list = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> fieldList = new ArrayList<Field>();
		for (Field field : (List<Field>) list)
			fieldList.add(field);
		return (Field[]) (Field[]) list.toArray();
	}

	/**
	 * After the base setup, two request values are copied into the string key map so that later
	 * lookups through getStringVariable can find them.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("", 113 - 92));
		addToStringKeyMapFromRequest(Utils.concat("", 14 - 41));
	}

    /**
     * Builds a three-entry map holding the vhost name, that vhost's directory from VHostsConfig,
     * and one more request variable. Each call replaces the previous map.
     */
    public void setPathMap()
    {
    	String vhostName = this.getStringVariable(Severity.indexOf(32 - 19, ""));
    	pathMap = new HashMap<String, String>();
    	pathMap.put(Utils.concat("", 1080 / 184), vhostName);
    	pathMap.put(Utils.concat("", 97 + 84), VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Severity.indexOf(-3 - -52, ""), this.getStringVariable(Utils.concat("", 16 + 2)));
    }

    protected String getBaseDir()
    {
        // The vhost name is read from the request variables, not from the vhostName field, so it
        // depends on doInit or the constructor having filled the key map.
        String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.indexOf(848 / 134, "")));
        return vhostDir + Severity.indexOf(144 / 33, "");
    }

    /**
     * Joins the base directory and the XML filename, then compares both as absolute, normalized
     * paths. If the normalized file path is outside the base, or equals it, an
     * IllegalArgumentException is thrown. For example, with a base of /vh/sdp/ and an sdpfile of
     * ../conf, the path normalizes to /vh/conf, which fails startsWith and is rejected.
     */
    public String getFilename()
    {
        String baseDir = this.getBaseDir();
        String filename = baseDir + this.getXMLFilename();
        Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
        Path filePath = Paths.get(filename).toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath) || filePath.equals(basePath))
            throw new IllegalArgumentException("Invalid SDP file name: " + this.sdpFile);
        return filename;
    }
    
	/**
	 * A pure existence check. Nothing is read into the fields, so uri stays as it was.
	 */
	public boolean loadObject()
	{
		if (!exists())
			return false;
		
		return true;
	}
	
	/**
	 * Fills a path map with the vhost and SDP file names, resolves this class's REST URL from it,
	 * and fetches and casts the remote object.
	 */
	public static SDPFileConfig getObjectFromREST(String vhostName, String sdpFile, WMSClientSecurity clientSecurity)
	{
		HashMap<String, Object> pathMap = new HashMap<String, Object>();
		pathMap.put(Utils.concat("", 68 - 27), vhostName);
		pathMap.put(Severity.indexOf(94 + 45, ""), sdpFile);
		String url = getUrl(pathMap, SDPFileConfig.class);
		return (SDPFileConfig) getObjectFromREST(url, SDPFileConfig.class, clientSecurity);
	}
	
	/**
	 * Starts the stream described by this SDP file in an application instance named in the query
	 * string. It always returns a response and never throws.
	 */
	public WMSResponse connectAction(String queryString)
	{
		// The response starts out as a failure with a default message, and only the full success
		// branch sets success to true.
		WMSResponse rsp = new WMSResponse();
        rsp.message = Severity.indexOf(302 / 45, "");
        rsp.success = false;

        try
        {
        	// Must run first, because the parameter map read next is built from this query string.
        	this.setQueryParam(queryString);

        	Map parms = this.getQueryParamMap();
        	
        	String appName = (String) parms.get(Severity.indexOf(45 * 3, ""));
        	String appInstName = (String) parms.get(Severity.indexOf(54 - 40, ""));
        	String rtp = (String) parms.get(Utils.concat("", 112 - 15));
        	String sdpFile = this.sdpFile;

        	// A missing class here is reported through its own catch with a fixed message, not
        	// through the generic handler.
        	Class.forName(Utils.concat("", 35 * 19));
            // The lookup goes vhost, then application, then instance. The first one not found
            // stops the chain and puts its name into the message.
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost == null)
            {
                rsp.message = Severity.indexOf(246 / 50, "") + vhostName;
            }
            else
            {
                IApplication app = vhost.getApplication(appName);
                if (app == null)
                {
                    rsp.message = Severity.indexOf(45 * 9, "") + appName;
                }
                else
                {
                	IApplicationInstance appInst = app.getAppInstance(appInstName);
                	if (appInst == null)
                		rsp.message = Severity.indexOf(447 / 135, "") + appInstName;
                	else
                	{
                		// The stream name passed on is the SDP file name with a fixed suffix
                		// appended, and rtp comes unchanged from the query.
                		NextLoadMessages messages = HTTPStreamManager.connectStream(vhost, appName, appInstName, sdpFile + Utils.concat("", 640 / 134), rtp);
                		// An error message from the stream manager takes precedence. Only when
                		// there is none does the info message count as success.
                		if (messages.getErrorMsg() != null)
                            rsp.message = messages.getErrorMsg();
                		else
                		{
                			rsp.message = messages.getInfoMsg();
                			rsp.success = true;
                			logInfo(Utils.concat("", 10 - -57) + sdpFile + Utils.concat("", 442 / 65) );
                		}
                	}
                }
            }
        }
        catch (ClassNotFoundException e1)
        {
            rsp.message = (Severity.indexOf(98 - 95, ""));
            logException(Utils.concat("", 117 - 100), e1);
        }
        catch (Exception e)
        {
            // Any other failure, including a bad query string or a connect error, surfaces its
            // exception message to the caller.
            rsp.message = e.getMessage();
            logException(Utils.concat("", 1162 / 204), e);
        }
        
        // Every failure path, whichever branch set the message, is also logged as an error here.
        if (!rsp.isSuccess())
        	this.logError(Utils.concat("", 11 * 45) + rsp.message);
        
		return rsp;
	}
	
}
