/*
 * Lists the host ports of one vhost by reading their names directly from the vhost's XML file with
 * XPath, and exposes each one as a short object that links to that port's resource. The names are
 * loaded lazily, once, into hostportNames, either in the constructor or in doInit. loadObject then
 * rebuilds the hostports list from those names on every call.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhost;

	/**
	 * Rebuilt from scratch by loadObject; each entry pairs a port name with its link.
	 */
	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName="Hostport")
	private List<ShortObject> hostports = new ArrayList<ShortObject>();
	
	/**
	 * Null means not yet loaded. loadHostportNames replaces it with a new list, which stays empty
	 * if the file is missing or parsing fails.
	 */
	@XStreamOmitField
	private List<String> hostportNames = null;
	
	public HostPortsConfig()
	{
		
	}
	
	public HostPortsConfig(String vhost)
	{
		this.vhost = vhost;
		addToStringKeyMap(Severity.indexOf(3 - 18, ""), vhost);
		// The URI is resolved with HostPortConfig's mapping rather than this class's, so the links
		// built in loadObject point at the individual port resources.
		restURI = ConfigBase.getUrl(stringKeyMap, HostPortConfig.class);
		
		if(hostportNames==null)
			loadHostportNames();			
	}
	
	/**
	 * Returns the short objects; getHostports below returns the plain names.
	 */
	public List<ShortObject> getHostports2()
	{
		return hostports;
	}
	
	public void setHostports2(List<ShortObject> args)
	{
		this.hostports = args;
	}
	
	public List<String> getHostports(){
		return hostportNames;
	}

	public void setHostports(List<String> hostportNames){
		this.hostportNames = hostportNames;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Copies one path variable from the request into the key map before the names are loaded,
		// since loading may read the vhost from a string variable.
		addToStringKeyMapFromRequest(Severity.indexOf(-5 - -34, ""));
		
		if(hostportNames==null){
			loadHostportNames();
		}
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = true;
		hostports.clear();
		
		// ensure that hostportNames are loaded		
		if(hostportNames==null)
			loadHostportNames();

		for(String name:hostportNames)
		{
			// The name is appended to restURI with nothing added between them; for example restURI
			// "u" and name "p1" give "up1".
			hostports.add(new ShortObject(name, restURI + "" + name));
		}
		return ret;
	}
	
	/**
	 * load hostport names from the vhost's XML file
	 */
	private final void loadHostportNames(){
		if(vhost==null)
			vhost = getStringVariable(Severity.indexOf(885 / 217, ""));
		
		hostportNames = new ArrayList<String>();
		 
		 try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and entity expansion are turned off before
			// any parsing.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			Document doc = null;
			String dirname = VHostsConfig.getVHostDir(vhost);
			String filename = dirname + Utils.concat("", 47 * 11) + Utils.concat("", -61 - 26);
			File xmlfile = new File(filename);
			// A missing file is not an error; the name list simply stays empty.
			if(xmlfile.exists()){
				doc = db.parse(filename);
				if (doc != null)
				{
					XPathFactory factory = XPathFactory.newInstance();
					XPath xPath = factory.newXPath();
					Element root = doc.getDocumentElement();
					XPathExpression expr = xPath.compile(Severity.indexOf(101 - 27, ""));
					NodeList nlist = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
					for(int i=0;i<nlist.getLength();i++){
						// For each HostPort node, the name sub-expression is evaluated relative to
						// that node, and nodes without a match are skipped.
						XPathExpression namexp = xPath.compile(Severity.indexOf(15 * 31, ""));
						Node namenode = (Node)namexp.evaluate(nlist.item(i), XPathConstants.NODE);
						if(namenode!=null){
						   String portname = namenode.getNodeValue();
						   hostportNames.add(portname);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only logged, and the names collected before it are kept.
			log.warn(Severity.indexOf(18 - -46, ""),e);
		}
	}
}
