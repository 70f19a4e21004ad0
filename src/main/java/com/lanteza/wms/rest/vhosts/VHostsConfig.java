package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// list of the server's virtual hosts (conf/VHosts.xml)
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
@XStreamAlias("VHosts")
public class VHostsConfig extends ConfigBase
{
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	protected List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();

	// vhost name -> configuration folder, read at REST server start
	@XStreamOmitField
	private static final Map<String,String> vhostDirCache = new LinkedHashMap<String,String>();

	public VHostsConfig()
	{
	}

	/**
	 * The JSON key is "vhosts" from the field annotation, because auto-detection is off and these
	 * accessors are not picked up under their own names.
	 */
	public List<VHostShortObject> getVhosts2()
	{
		return vhosts;
	}

	public void setVhosts2(List<VHostShortObject> vhosts)
	{
		this.vhosts = vhosts;
	}

	@Override
	public boolean loadObject()
	{
		// The list is cleared first so repeated loads do not duplicate entries. If the read fails,
		// the list stays empty.
		vhosts.clear();
		Map<String,String> dirs = readVHosts();
		if (dirs == null)
			return false;
		// With a null restURI the paths start at "/". For example, base "/v1/s/vhosts" and name
		// "a" give "/v1/s/vhosts/a".
		String base = restURI == null ? "" : restURI;
		for (String name : dirs.keySet())
			vhosts.add(new VHostShortObject(name, base + "/" + name));
		return true;
	}

	// name -> ConfigDir of each VHost element, or null when the file can't be read
	static Map<String,String> readVHosts()
	{
		// A null base path makes the file relative to the working directory.
		File file = new File(wowzaBasePath == null ? "" : wowzaBasePath, "conf/VHosts.xml");
		if (!file.exists())
			return null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities are switched off, so entity references in the file are not
			// resolved from outside sources.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(file);
			// Entries keep file order. A repeated Name keeps its first position but takes the
			// later ConfigDir.
			Map<String,String> ret = new LinkedHashMap<String,String>();
			NodeList list = doc.getElementsByTagName("VHost");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element vhost = (Element)list.item(i);
				String name = childText(vhost, "Name");
				// A VHost without a Name is skipped. A missing ConfigDir is stored as null.
				if (name != null)
					ret.put(name, childText(vhost, "ConfigDir"));
			}
			return ret;
		}
		catch (Exception e)
		{
			logWarn("VHostsConfig.readVHosts: " + file, e);
			return null;
		}
	}

	private static String childText(Element parent, String tag)
	{
		// This searches all descendants, not only direct children, and takes the first match in
		// document order.
		NodeList l = parent.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	// configuration folder of a virtual host (the server's base folder when not listed)
	public static String getVHostDir(String vhostName)
	{
		String dir;
		// The lock covers only the lookup. A file read on a miss runs outside it.
		synchronized (vhostDirCache)
		{
			dir = vhostDirCache.get(vhostName);
		}
		// On a miss or a null ConfigDir, the file is read again on every call and the cache is not
		// filled.
		if (dir == null)
		{
			Map<String,String> dirs = readVHosts();
			if (dirs != null)
				dir = dirs.get(vhostName);
		}
		// The fallback is returned as is, with no variable expansion and no "/" added.
		if (dir == null || dir.isEmpty())
			return wowzaBasePath;
		dir = SystemUtils.expandEnvironmentVariables(dir);
		// For example, "/data/vh" becomes "/data/vh/".
		return dir.endsWith("/") ? dir : dir + "/";
	}

	public static void initApplicationInfoCache()
	{
		Map<String,String> dirs = readVHosts();
		// The file is read before locking. Clearing and refilling happen under one lock, so
		// readers never see a half-filled map. A failed read leaves the cache empty.
		synchronized (vhostDirCache)
		{
			vhostDirCache.clear();
			if (dirs != null)
				vhostDirCache.putAll(dirs);
		}
	}

	// one VHost element of VHosts.xml
	@JsonAutoDetect(JsonMethod.NONE)
	@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}", restVerbs = "GET,PUT", xmlFilename = "VHosts.xml")
	@XStreamAlias("VHostInVHosts")
	public static class VHostInVHosts extends ConfigBase
	{
		@JsonProperty("name")
		@XStreamAlias("Name")
		@WMSXMLVariable(xpath = "/Root/VHost[Name='{vhost}']/Name/text()")
		public String name;

		@JsonProperty("configDir")
		@XStreamAlias("ConfigDir")
		@WMSXMLVariable(xpath = "/Root/VHost[Name='{vhost}']/ConfigDir/text()")
		public String configDir;

		@JsonProperty("connectionLimit")
		@XStreamAlias("ConnectionLimit")
		@WMSXMLVariable(xpath = "/Root/VHost[Name='{vhost}']/ConnectionLimit/text()")
		public int connectionLimit;

		public VHostInVHosts()
		{
		}

		public VHostInVHosts(String vhost)
		{
			this.name = vhost;
			// This registers the {vhost} key that the xpaths above use to pick their VHost
			// element.
			addToStringKeyMap("vhost", vhost);
		}
	}
}
