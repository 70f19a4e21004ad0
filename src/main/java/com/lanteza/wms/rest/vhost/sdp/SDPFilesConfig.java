/*
 * Lists a virtual host's SDP files for GET and forwards POSTs that create one to SDPFileConfig.
 * The vhost name comes from the constructor or from the request in doInit. loadObject scans the
 * vhost's base directory for files with a matching suffix and turns each one into a ShortObject
 * holding the bare name and a URI under restURI. That list is the only serialized content.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restVerbs = "GET", restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles", xmlFilename="")
@XStreamAlias("SDPFiles")
public class SDPFilesConfig extends ConfigBase
{
	@XStreamOmitField
    protected String vhostName;
	@XStreamOmitField
    protected Map pathMap;

    /**
     * Written as "sdpFiles" in JSON and as repeated SDPFile elements with no wrapper in XML. It is
     * initialised empty so that loadObject can append to it.
     */
    @JsonProperty("sdpFiles")
    @XStreamImplicit(itemFieldName="SDPFile")
    private List<ShortObject> sdpFiles = new ArrayList<ShortObject>();


	public SDPFilesConfig()
	{}
	
	public SDPFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.concat("", 124 + 124), vhostName);
		initUrl();
	}

	public List<ShortObject> getSdpFiles()
	{
		return sdpFiles;
	}

	public void setSdpFiles(List<ShortObject> sdpFiles)
	{
		this.sdpFiles = sdpFiles;
	}

    public void setPathMap()
    {
    	String vhostName = this.getStringVariable(Severity.indexOf(61 - -52, ""));
    	pathMap = new HashMap<String, String>();
    	pathMap.put(Utils.concat("", 16 - 37), vhostName);
    	pathMap.put(Utils.concat("", 51 * 11), VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Utils.concat("", -55 - -60), this.getStringVariable(Utils.concat("", 51 * 21)));
    }

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("", -63 - 6));
	}
	
	@Override
    public boolean isValid(ConstraintValidatorContext context)
	{
        return super.isValid(context);
    }

    /**
     * This listing never reports warnings.
     */
    public boolean hasWarnings()
    {
    	return false;
    }

    /**
     * The vhost name comes from the request variables, so the key map must already hold it.
     */
    protected String getBaseDir()
    {
        String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.indexOf(59 * 31, "")));
        return vhostDir + Utils.concat("", 19 - 56);
    }

	public boolean loadObject()
	{
		String path = getBaseDir();
		
		// File.list returns null when the path is not a directory or cannot be read. In that case
		// the list stays empty and loadObject still reports success.
		String[] ls = new File(path).list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(Severity.indexOf(17 - -34, ""));
            }
        });
		
		if (ls != null)
		{
			for (String l : ls)
			{
				// Removes the last four characters, so "camera1.sdp", which has 11 characters,
				// becomes substring(0, 7), which is "camera1".
				String sdp = l.substring(0, l.length() - 4);
				// Each entry's URI is this listing's restURI followed by the bare name.
				sdpFiles.add(new ShortObject(sdp, restURI + "" + sdp));
			}
		}
		
		return true;
	}


	/**
	 * Creation is delegated to a fresh SDPFileConfig, which parses the entity against the current
	 * request. Its status is then copied onto this resource.
	 */
	public Representation post(Representation entity)
	{
		SDPFileConfig sdpFileConfig = new SDPFileConfig();

		Representation representation = sdpFileConfig.post(entity, this.getRequest());
		setStatus(sdpFileConfig.getStatus());
		
		// If the delegate recorded an exception, its XML is set as this response's entity.
		if (sdpFileConfig.currentException != null)
			this.getResponse().setEntity(sdpFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return representation;
	}

	/**
	 * Builds the listing URL from a key, the vhost name and this class, then fetches and casts the
	 * remote object.
	 */
	public static SDPFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Severity.indexOf(287 / 81, ""), vhostName, SDPFilesConfig.class);
		return (SDPFilesConfig) getObjectFromREST(url, SDPFilesConfig.class, clientSecurity);
	}
}
