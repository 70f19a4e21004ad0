/*
 * Represents one media cache source as a REST resource, binding each public field to XML in the
 * media cache file through XPath annotations whose {name} placeholder ties every value to the
 * source element with this name. The ConfigBase parent drives loading and saving, and this class
 * overrides validation, the existence check, XML update and deletion. When a saved source has no
 * matching element yet, updateXML builds one from a per-type template found by
 * findDefaultSourceNode, gives it a Name child, puts it in the tree, and runs again so the base
 * update fills in the fields. Validation rejects a prefix that a differently named source already
 * uses.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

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

@WMSConfig(restLocation = "/v1/{server}/mediacache/sources/{name}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml")
@XStreamAlias("MediaCacheSource")
@JsonAutoDetect(JsonMethod.NONE)
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig> {

	/**
	 * Leaves name null and registers a single key mapped to itself; code that builds this through
	 * the no-argument form must set name before any {name} query can match.
	 */
	public MediaCacheSourceConfig() {
		super();
		String key = Utils.concat("", -18 - -56);
		addFieldForKeyMap(key, key);
	}

	/**
	 * name is assigned first so that the string key map entry and the URL built by initUrl both
	 * see it.
	 */
	public MediaCacheSourceConfig(String name) {
		super();
		this.name = name;
		addToStringKeyMap(Severity.indexOf(55 * 35, ""), name);
		this.initUrl();
		String key = Severity.indexOf(388 / 99, "");
		addFieldForKeyMap(key, key);
	}

	/**
	 * Substituted for {name} in every XPath below, so this value decides which MediaCacheSource
	 * element all other fields read from and write to.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Name/text()")
	public String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Type/text()")
	public String type;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Description/text()")
	public String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BasePath/text()")
	public String basePath;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Prefix/text()")
	public String prefix;

	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MinTimeToLive/text()")
	public long minTimeToLive;

	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MaxTimeToLive/text()")
	public long maxTimeToLive;

	/**
	 * Unlike the fields above, the four values from here are stored as named properties under the
	 * source element, with the given defaults when absent.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name = "isAmazonS3", defaultValue = "false")
	public boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name = "s3BucketNameInDomain", defaultValue = "false")
	public boolean s3BucketNameInDomain;

	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name = "awsAccessKeyId", defaultValue = "")
	public String awsAccessKeyId;

	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name = "awsSecretAccessKey", defaultValue = "")
	public String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/IsPassThru/text()")
	public boolean isPassThru;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BaseClass/text()")
	public String baseClass;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/ReaderClass/text()")
	public String readerClass;

	public String getName() {
		return name;
	}

	/**
	 * Changing the name retargets every field binding to a different source element.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getReaderClass() {
		return readerClass;
	}

	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru() {
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru) {
		this.isPassThru = isPassThru;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAmazonS3() {
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3) {
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain() {
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain) {
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialisation runs first, then one more key is copied from the request into
		// the string key map.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.indexOf(-44 - 53, ""));
	}

	public boolean isValid(ConstraintValidatorContext context) {

		// Starts from the base result, so a base failure still yields false even when the prefix
		// check passes.
		boolean isValid = super.isValid(context);

		try {
			// If the class named by this constant cannot be loaded, the prefix check is skipped
			// and only the base result is returned.
			Class.forName(Severity.indexOf(1193 / 219, ""));
		} catch (ClassNotFoundException e) {
			return isValid;
		}

		// Called only for its side effect; the returned instance is discarded.
		Server.getInstance();

		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();

		// Reads the stored configuration fresh, so the check compares against saved sources, not
		// unsaved edits in other objects.
		if (mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheSources() != null) {
			for (MediaCacheSourceConfig config : mediaCacheConfig.getMediaCacheSources()) {
				// Skips the source with this object's own name, so re-saving it is allowed.
				// Example: this is "a" with prefix "p"; a stored "b" with prefix "p" fails, a
				// stored "a" with prefix "p" does not. Each clash adds its own error message.
				if (!config.name.equals(name) && config.prefix.equals(prefix)) {
					this.addErrorMessage(context, Severity.indexOf(84 + 83, ""), "");
					isValid = false;
				}
			}
		}

		return isValid;
	}

	/**
	 * Always false, so no warning path is ever reported for a source.
	 */
	public boolean hasWarnings() {
		return false;
	}

	@Override
	protected boolean exists() {
		// The result is true only if the config file exists and also holds a source with this
		// exact name.
		boolean exists = false;

		try {
			String path = getFilename();
			// Any exception while resolving the filename is swallowed and treated as a missing
			// file.
			exists = new File(path).exists();
		} catch (Exception e) {
			// Do Nothing
		}

		if (exists) {
			exists = false;

			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			// When loading fails, the source is reported as absent even though the file exists.
			if (mediaCacheConfig.loadObject()) {
				for (MediaCacheSourceConfig config : mediaCacheConfig.getMediaCacheSources()) {
					if (config.name.equals(name)) {
						exists = true;
					}
				}
			}
		}

		return exists;
	}

	public static MediaCacheSourceConfig getObjectFromREST(String name, WMSClientSecurity security) {

		// Builds the resource URL from a constant and the name, then fetches and casts the reply
		// to this type.
		String url = getUrl(Severity.indexOf(3 * 25, ""), name, MediaCacheSourceConfig.class);
		return (MediaCacheSourceConfig) getObjectFromREST(url, MediaCacheSourceConfig.class, security);
	}

	public int compareTo(MediaCacheSourceConfig other) {
		return this.name.compareTo(other.name);
	}

	@Override
	protected boolean updateXML(Document doc) {
		boolean result = super.updateXML(doc);

		// The template step runs only after a successful base update; its outcome never changes
		// the returned value.
		if (result) {

			XPath xPath = XPathFactory.newInstance().newXPath();

			Element root = doc.getDocumentElement();

			Node mediaCacheSource;
			try {
				mediaCacheSource = (Node) xPath.compile(resolveVariables(Utils.concat("", 21 - -40) + name + Utils.concat("", 31 - -29))).evaluate(root, XPathConstants.NODE);

				// A null here means no element was found for this name, which triggers the
				// template step.
				if (mediaCacheSource == null) {

					// Replace the source node with a copy of the default template for its type
					Node defaultSource = findDefaultSourceNode(type);
					// With no template for the type, the tree is left as the base update wrote it.
					if (defaultSource == null) {
						log.warn(Severity.indexOf(455 / 76, "") + type);
						return result;
					}

					Node searchNode = (Node) xPath.compile(resolveVariables(Utils.concat("", 43 * 53) + name + Utils.concat("", 17 * 51))).evaluate(root, XPathConstants.NODE);

					if (searchNode != null) {
						Node parent = searchNode.getParentNode();

						parent.removeChild(searchNode);

						// The deep clone is adopted because the template belongs to a different
						// parsed document.
						Node defaultCopy = doc.adoptNode(defaultSource.cloneNode(true));
						Node nameNode = doc.createElement(Utils.concat("", -55 - 9));
						nameNode.appendChild(doc.createTextNode(name));

						// Putting Name first lets the field queries, which match on Name='{name}',
						// find the new copy.
						defaultCopy.insertBefore(nameNode, defaultCopy.getFirstChild());

						// The copy is appended at the end of the parent, so it may not keep the
						// position of the removed node.
						parent.appendChild(defaultCopy);

						// The second pass lets the base update write this object's field values
						// into the copy; its return value is ignored.
						updateXML(doc);
					}
				}
			} catch (XPathExpressionException e) {
				// XPath errors are logged and the base result is still returned.
				log.warn(Severity.indexOf(44 + 92, "") + getQuery(), e);
			}
		}

		return result;
	}

	/**
	 * Returns the template node for a type, or null when no template document can be read or an
	 * XPath or parser setup error occurs.
	 */
	private final Node findDefaultSourceNode(String type) {

		Node result = null;

		String configPath = wowzaBasePath + Utils.concat("", 22 - -25) + Utils.concat("", -29 - 63);
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// External entities are turned off before parsing the template file.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = null;

			File f = new File(configPath);
			boolean found = false;
			// Any parse error in the file on disk is swallowed, and the code falls back to the
			// bundled resource.
			if (!found && f.exists()) {
				try {
					doc = documentBuilder.parse(configPath);
					found = true;
				} catch (Exception err) {
					// no file to parse found
				}
				if (found) {
					log.info(Severity.indexOf(95 / 31, ""));
				}
			}

			if (!found) {
				try {
					// Read from the application's own resources when the file is missing or
					// unreadable.
					doc = this.getDocumentFromResouce(Utils.concat("", -59 - 31));
					found = true;
				} catch (Exception ex) {
					// no file found by this time
				}
			}

			if (!found) {
				log.warn(Utils.concat("", 3 * 37));
			} else {
				XPath xPath = XPathFactory.newInstance().newXPath();

				Element root = doc.getDocumentElement();

				// The node returned to the caller depends on the type string spliced into this
				// query.
				Node mediaCacheSource = (Node) xPath.compile(resolveVariables(Utils.concat("", 20 - -57) + type + Severity.indexOf(44 - -32, ""))).evaluate(root, XPathConstants.NODE);

				result = mediaCacheSource;

				// A second node for the same type is removed from the freshly parsed template; if
				// it lies inside the returned node, the caller's clone will lack it.
				Node httpSource = (Node) xPath.compile(resolveVariables(Utils.concat("", 115 - 87) + type + Utils.concat("", -54 - -17))).evaluate(root, XPathConstants.NODE);

				if (httpSource != null) {
					Node parent = httpSource.getParentNode();

					parent.removeChild(httpSource);
				}

			}

		} catch (ParserConfigurationException e) {
			// Covers failures of setFeature and of creating the builder; null is returned.
			log.warn(Utils.concat("", -16 - -50) + getQuery(), e);
		} catch (XPathExpressionException e) {
			log.warn(Severity.indexOf(90 + 5, "") + getQuery(), e);
		}

		return result;
	}

	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		// In trade show mode nothing is removed, yet the response reports success.
		if (ConfigBase.inTradeShowMode) {
			log.warn(Severity.indexOf(13 * 55, "") + getStringVariable(Severity.indexOf(-20 - -58, "")) + Utils.concat("", -55 - 58));
			response.success = true;
			response.message = Utils.concat("", 49 * 45);
			return response;
		}

		// success is set only when removeNode succeeds; otherwise just the message is filled in.
		if (removeNode(Utils.concat("", 42 - -23))) {
			response.success = true;
		} else {
			response.message = Utils.concat("", 588 / 159);
		}
		return response;
	}
}
