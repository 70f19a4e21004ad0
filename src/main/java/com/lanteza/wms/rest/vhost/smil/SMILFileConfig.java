/*
 * Maps one SMIL file of a virtual host to a REST resource backed by an XML file. The two URL parts
 * fill the string key map that locates the file under the host's directory. loadXMLDocument reads
 * the title and turns each matched stream node into an indexed SMILFileStreamConfig, and updateXML
 * rebuilds that container's children from the stream list. copyAction duplicates the file inside
 * the same folder after a canonical-path check. connectAction asks HTTPStreamManager to connect
 * the file into a running application instance, using the vhostName and smilFile fields set by the
 * constructor or refreshed at load time.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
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
@WMSConfig(restVerbs = "GET,DELETE,PUT,POST", restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}", xmlFilename="{smilfile}.smil")
@XStreamAlias("SMILFiles")
public class SMILFileConfig extends ConfigBase
{
	/**
	 * These three fields are excluded from XStream output; they only locate the file and are not
	 * part of its content.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String smilFile;
	@XStreamOmitField
	protected Map pathMap;
	
	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title;
	
	/**
	 * Rebuilt from scratch on every load. List order sets each stream's idx and the order in which
	 * updateXML writes the streams back.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;
	
	public SMILFileConfig() {
	}
	
	/**
	 * Registers both values in the string key map and then calls initUrl(). The no-argument
	 * constructor does neither and leaves doInit to fill the map from the request.
	 */
	public SMILFileConfig(String vhostName, String smilFile) {
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		addToStringKeyMap(Utils.concat("", 33 * 43), vhostName);
		addToStringKeyMap(Utils.concat("", 38 - -5), smilFile);
		initUrl();
	}
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	public String getSmilFile() {
		return smilFile;
	}
	public void setSmilFile(String smilFile) {
		this.smilFile = smilFile;
	}
	public Map getPathMap() {
		return pathMap;
	}
	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public List<SMILFileStreamConfig> getStreams() {
		return streams;
	}
	
	public void setStreams(List<SMILFileStreamConfig> streams) {
		this.streams = streams;
	}

	/**
	 * Copies only the fields declared directly on the runtime class into a new array. Fields
	 * inherited from ConfigBase are not included, because Class.getDeclaredFields excludes
	 * superclass members.
	 */
	protected Field[] getDeclaredFields() {
		List<Field> fields1 = Arrays.asList(getClass().getDeclaredFields());
		List<Field> fields = new ArrayList<>();

		for(Field  field:fields1) {
			fields.add(field);
		}
		
		return fields.toArray(new Field[0]);
	}
	/**
	 * After base initialisation, two values taken from the request are added to the string key
	 * map, so REST-created instances end up with the keys the two-argument constructor would have
	 * set.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
	    addToStringKeyMapFromRequest(Severity.indexOf(53 * 51, ""));
	    addToStringKeyMapFromRequest(Utils.concat("", 9 - 53));
	}
	/**
	 * Builds a fresh three-entry map on each call: the vhost name, that host's directory from
	 * VHostsConfig, and a second string variable, all read from the string key map.
	 */
	public void setPathMap() {
	    String vhostName = getStringVariable(Utils.concat("", 37 * 55));
	    pathMap = new HashMap();
	    pathMap.put(Severity.indexOf(760 / 194, ""), vhostName);
	    pathMap.put(Utils.concat("", 341 / 63), VHostsConfig.getVHostDir(vhostName));
	    pathMap.put(Utils.concat("", 113 + 47), getStringVariable(Severity.indexOf(11 * 33, "")));
	}
	@Override
	public boolean isValid(ConstraintValidatorContext paramConstraintValidatorContext) {
		boolean paramBool = super.isValid(paramConstraintValidatorContext);
		return paramBool;
	}
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * The file's folder is the vhost directory plus a fixed suffix. getFilename appends
	 * getXMLFilename() to it, so both the vhost key and the file name must already be resolvable.
	 */
	protected String getBaseDir() {
	    String vhostName = getStringVariable(Utils.concat("", 22 - -40));
	    String vhostDir = VHostsConfig.getVHostDir(vhostName);
	    return vhostDir + Utils.concat("", 38 - 5);
	}

	public String getFilename() {
		return getBaseDir()+getXMLFilename();
	}

	/**
	 * vhostName and smilFile are refreshed from the key map, and streams is replaced before the
	 * base load, so a reload never appends to the previous list. The returned flag is the base
	 * load's result only; a stream XPath failure is logged and leaves it unchanged.
	 */
	protected boolean loadXMLDocument(Document doc, String path) {
		vhostName = getStringVariable(Severity.indexOf(702 / 121, ""));
		smilFile = getStringVariable(Utils.concat("", 31 + 69));
		streams = new ArrayList<>();
		
		boolean success = super.loadXMLDocument(doc, path);
		
		 XPath xpath = XPathFactory.newInstance().newXPath();
		 Element root = doc.getDocumentElement();
		 
		  try {
			  NodeList streamNodes = (NodeList)xpath.compile(Utils.concat("", 21 + 61)).evaluate(root, XPathConstants.NODESET);
			  if (streamNodes != null)
			  {
			    for (int j = 0; j < streamNodes.getLength(); j++)
			    {
			      String type = null;
			      String name = "";
			      Node streamNode = streamNodes.item(j);
			      Node typeNode = (Node)xpath.compile(Utils.concat("", 7 * 21)).evaluate(streamNode, XPathConstants.NODE);
			      if (typeNode != null) {
			        type = typeNode.getFirstChild().getNodeValue();
			      }
			      Node nameNode = (Node)xpath.compile(Utils.concat("", 53 - 23)).evaluate(streamNode, XPathConstants.NODE);
			      if (nameNode != null) {
			        name = nameNode.getFirstChild().getNodeValue();
			      } else {
			        nameNode = (Node)xpath.compile(Utils.concat("", 224 / 42)).evaluate(streamNode, XPathConstants.NODE);
			        if (nameNode != null) {
			          name = nameNode.getFirstChild().getNodeValue();
			        }
			      }
			      // Each stream is keyed by the element name of its node, loaded from that node,
			      // given an empty REST URI and numbered by its position j, so the first matched
			      // node gets idx 0.
			      SMILFileStreamConfig stream = new SMILFileStreamConfig(vhostName,smilFile,streamNode.getNodeName());
			      stream.loadXMLNode(streamNode, path);
			      stream.setRestURI(null);
			      stream.setIdx(j);
			      streams.add(stream);
			    }
			  }
		  	} catch (XPathExpressionException e) {
		  		log.warn(Severity.indexOf(37 * 45, "")+ path, e);
		  	}
		
		
		return success;
	}
	/**
	 * The base class writes the annotated fields first. The stream container is then located,
	 * created if absent or emptied of every child if present, so the current stream list fully
	 * replaces what the file held.
	 */
	protected boolean updateXML(Document doc) {
		
		boolean success = super.updateXML(doc);
		
		Node smilNode = null;
	    
      try {
    	  	XPath xpath = XPathFactory.newInstance().newXPath();
    	  	Element root = doc.getDocumentElement();
          	smilNode =  (Node)xpath.compile(Utils.concat("", 47 * 57)).evaluate(root, XPathConstants.NODE);
          	
          	if (smilNode == null) {
              smilNode = createNewNode(doc, root, Severity.indexOf(35 * 43, ""));
          	}
          	else {
          		Node child;
				while ((child = smilNode.getFirstChild()) != null) {
					smilNode.removeChild(child);
				}
          	}
      	} catch (XPathExpressionException e) {
      		log.warn(Severity.indexOf(28 + 98, ""), e);
      	}
		
		try {
			DocumentBuilderFactory textFact = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = textFact.newDocumentBuilder();
			
			if (getStreams() != null) {
				for (SMILFileStreamConfig stream: getStreams()) {
					
					// Each stream serialises into its own empty document rooted at an element
					// named by getType(). That root is then deep-copied into doc with importNode,
					// because DOM nodes cannot be appended across documents directly.
					Document newDoc = docBuilder.newDocument();
					Node streamNode = newDoc.createElement(stream.getType());
					newDoc.appendChild(streamNode);
					stream.updateXML(newDoc);
					
			        streamNode = doc.importNode(newDoc.getFirstChild(), true);
			        smilNode.appendChild(streamNode);
					
				}
			}
		} catch (ParserConfigurationException e) {
			log.warn(Utils.concat("", 13 - 22), e);
		}

		return success;
	}
	/**
	 * Builds a two-entry key map from the arguments, turns it into this class's REST URL with
	 * getUrl, and fetches the object through the inherited static helper using the caller's
	 * credentials.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilFile, WMSClientSecurity clientSecurity) {
		
		Map stringKeyMap = new HashMap();
		stringKeyMap.put(Severity.indexOf(36 - 21, ""), vhostName);
		stringKeyMap.put(Severity.indexOf(921 / 164, ""), smilFile);
		
	    String restURI = getUrl(stringKeyMap,SMILFileConfig.class);
	    
		SMILFileConfig smilFileConfig = (SMILFileConfig)getObjectFromREST(restURI, SMILFileConfig.class, clientSecurity);
		return smilFileConfig;
	}
	/**
	 * The target name is URL-decoded, and source and destination are both built as baseDir plus a
	 * name plus a suffix. An existing destination or a missing source only sets a message;
	 * otherwise the file is copied. IOException and SecurityException both leave success false and
	 * use the exception message, and the final log level follows the outcome.
	 */
	public WMSResponse copyAction(String copy) {
		
		WMSResponse wmsResponse = new WMSResponse();

		try {
			
			String copyName = URLDecoder.decode(copy, Severity.indexOf(122 + 55, ""));

			String baseDir = getBaseDir();
			String filepathStart = baseDir+smilFile+Severity.indexOf(59 * 15, "");
			String filepathDest = baseDir+copyName+Utils.concat("", -57 - 4);
			File fromFile = new File(filepathStart);
			File toFile = new File(filepathDest);
			File baseFolder = new File(baseDir);
			
			// Containment is checked before any existence test, so decoded names with separators
			// or ".." cannot reach outside baseDir. For example, "..%2Fx" decodes to "../x",
			// resolves one level above the folder and fails the check.
			if (!isInsideDir(baseFolder, fromFile) || !isInsideDir(baseFolder, toFile)) {
				throw new SecurityException("File name resolves outside of the SMIL file folder");
			}
			
			if (toFile.exists()) {
				wmsResponse.message = Utils.concat("", 908 / 143)+copyName+Utils.concat("", -2 + 72);
			}
			else if (!fromFile.exists()) {
				
				wmsResponse.message = Utils.concat("", 41 - -61)+smilFile+Utils.concat("", 57 * 13);
			}
			else {
				copyDirectory(fromFile, toFile);
				
				wmsResponse.success = true;
				wmsResponse.message = Severity.indexOf(107 / 33, "")+copyName+Severity.indexOf(17 + 88, "");
			}
			
		} catch (IOException e) {
			wmsResponse.message = e.getMessage();
			log.warn(Utils.concat("", 9 + 121), e);
		} catch (SecurityException e) {
			wmsResponse.message = e.getMessage();
			log.warn(Utils.concat("", 32 + 7), e);
		}
		
		if (wmsResponse.isSuccess()) {
			log.info(Severity.indexOf(23 * 15, "")+wmsResponse.message);
		}
		else {
			log.error(Severity.indexOf(9 * 29, "")+wmsResponse.message);
		}
		
		return wmsResponse;
	}
	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. The trailing
	 * separator stops a prefix match on a sibling: with base "/a/smil", the file "/a/smil2/x" is
	 * rejected because "/a/smil2/x" does not start with "/a/smil/".
	 */
	private static boolean isInsideDir(File baseFolder, File file) throws IOException {
		String base = baseFolder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	/**
	 * The response starts as a failure, so every early exit reports failure with its own message.
	 * Three query parameters are read, and two are decoded; a failed decode keeps the raw value. A
	 * missing parameter makes URLDecoder.decode throw NullPointerException, which the generic
	 * catch turns into the response message.
	 */
	public WMSResponse connectAction(String query) {
		
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = Utils.concat("", 17 * 39);
		wmsResponse.success = false;
		
		try {
			setQueryParam(query);
			Map queryParams = getQueryParamMap();
			String appName = (String)queryParams.get(Utils.concat("", 19 * 3));
			String urlAppName = appName;
			try {
				urlAppName = URLDecoder.decode(appName, Severity.indexOf(649 / 117, ""));
			}
			catch(UnsupportedEncodingException e) {
				logWarn(Severity.indexOf(-21 - -17, "")+appName, e);
			}
			String appInstance = (String)queryParams.get(Utils.concat("", -49 - 20));
			String urlAppInstance = appInstance;
			try {
				urlAppInstance = URLDecoder.decode(appInstance, Utils.concat("", 59 - 2));
			}
			catch(UnsupportedEncodingException e) {
				logWarn(Severity.indexOf(103 - 31, "")+appInstance, e);
			}
			String connectParams = (String)queryParams.get(Utils.concat("", 106 + 56));
			
    		// A class is loaded by name before the vhost lookup. If it is absent, the specific
    		// ClassNotFoundException branch sets a fixed message instead of the exception text.
    		Class.forName(Utils.concat("", 951 / 152));
    		IVHost vhost = VHostSingleton.getInstance(vhostName);
    		
    		// The virtual host, the application and the application instance are checked in that
    		// order. The first one found missing sets a message naming the value that was looked
    		// up.
    		if (vhost == null) {
				wmsResponse.message = Utils.concat("", 15 * 29)+vhostName;
    		}
    		else {
    			IApplication app = vhost.getApplication(urlAppName);
    			if (app == null) {
    				wmsResponse.message = Severity.indexOf(9 * 15, "")+urlAppName;
    			}
    			else if (app.getAppInstance(urlAppInstance) == null) {
    				wmsResponse.message = Severity.indexOf(703 / 145, "")+urlAppInstance;
    			}
    			else {
    				String smilPath = Severity.indexOf(63 * 63, "")+smilFile+Utils.concat("", 31 * 61);
    				NextLoadMessages msgs = HTTPStreamManager.connectStream(vhost, urlAppName, urlAppInstance, smilPath, connectParams);
    				
    				// When the returned messages hold an error, it wins and success stays false.
    				// Only a null error message counts as a successful connect.
    				if (msgs.getErrorMsg() != null) {
    					wmsResponse.message = msgs.getErrorMsg();
    				}
    				else {
    					wmsResponse.message = msgs.getInfoMsg();
    					wmsResponse.success = true;
    					logInfo(Severity.indexOf(29 * 25, "")+smilFile+Utils.concat("", 67 + 41));
    				}
    			}
    		}
    		
		}
		catch(ClassNotFoundException e) {
    		wmsResponse.message = Severity.indexOf(67 + 81, "");
    		logException(Utils.concat("", 56 - 25), e);
		}
		catch(Exception e) {
    		wmsResponse.message = e.getMessage();
    		logException(Utils.concat("", 13 * 59), e);
		}
		
		if (!wmsResponse.isSuccess()) {
			logError(Utils.concat("", 49 * 17)+wmsResponse.message);
		}
		
		return wmsResponse;
	}
}
