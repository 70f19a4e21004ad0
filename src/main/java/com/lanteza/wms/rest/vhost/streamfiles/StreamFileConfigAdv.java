package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

// a .stream file of a virtual host's content folder: a text file holding the stream's source URI
@XStreamAlias("StreamFileAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}", xmlFilename = "{streamfile}.stream", restVerbs = "GET,DELETE,PUT,POST")
@JsonAutoDetect(JsonMethod.NONE)
public class StreamFileConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String streamFile;

	@XStreamOmitField
	protected HashMap<String,String> pathMap = new HashMap<String,String>();

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("uri")
	@XStreamAlias("Uri")
	protected String uri;

	public StreamFileConfigAdv()
	{
	}

	public StreamFileConfigAdv(String vhostName, String streamFile)
	{
		this.vhostName = vhostName;
		this.streamFile = streamFile;
		addToStringKeyMap("vhost", vhostName);
		addToStringKeyMap("streamfile", streamFile);
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest("vhost");
		addToStringKeyMapFromRequest("streamfile");
		setPathMap();
	}

	// variables the content folder setting may use
	protected void setPathMap()
	{
		// The vhost is read from the request only when the constructor did not set it, so an
		// object built with a vhost keeps it.
		if (vhostName == null)
			vhostName = getStringVariable("vhost");
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		// A trailing slash is dropped so the "/content" suffix does not double it. For example,
		// "/opt/vh/" is stored as "/opt/vh".
		if (vhostDir != null)
			pathMap.put("wms.config.home", vhostDir.endsWith("/") ? vhostDir.substring(0, vhostDir.length() - 1) : vhostDir);
	}

	protected String getBaseDir()
	{
		setPathMap();
		// The result always ends in "/", so callers append the file name straight after it.
		return SystemUtils.expandEnvironmentVariables("${wms.config.home}/content", pathMap) + "/";
	}

	protected void loadExtraOptions(String configDir)
	{
	}

	private File getStreamFile()
	{
		// Like the vhost, the stream name falls back to the request variable only when the
		// constructor left it null.
		if (streamFile == null)
			streamFile = getStringVariable("streamfile");
		return new File(getBaseDir() + streamFile + ".stream");
	}

	public boolean loadObject()
	{
		File f = getStreamFile();
		if (!f.exists())
			return false;
		try
		{
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			// The name comes from the file name, not the contents. Only the first line is the URI,
			// and any later lines are ignored. An empty file gives an empty URI.
			name = streamFile;
			uri = lines.isEmpty() ? "" : lines.get(0).trim();
			loadExtraOptions(getBaseDir());
			return true;
		}
		catch (IOException e)
		{
			logException("StreamFileConfigAdv.loadObject: " + f, e);
			return false;
		}
	}

	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
		File f = getStreamFile();
		try
		{
			// A null URI writes an empty file. Files.write with no options creates the file or
			// truncates an existing one.
			Files.write(f.toPath(), (uri == null ? "" : uri).getBytes(StandardCharsets.UTF_8));
			response.setSuccess(true);
		}
		catch (IOException e)
		{
			response.setMessage(e.toString());
		}
		return response;
	}

	public WMSResponse saveNewObject()
	{
		// Creating and replacing use the same write, so an existing file of that name is
		// overwritten.
		return saveObject();
	}

	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// Success is the result of File.delete, which is false when the file is missing or cannot
		// be removed.
		response.setSuccess(getStreamFile().delete());
		return response;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}
}
