/*
 * Serves the list of stream files for one virtual host over REST. A GET lists the matching files
 * found in a directory under the vhost's folder as name/link pairs. A POST hands the request body
 * to StreamFileConfig and relays its status and any error. The vhost name comes from the
 * constructor or, through doInit, from the request, and is stored in the string key map under a
 * fixed key.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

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

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("StreamFiles")
@JsonAutoDetect(JsonMethod.NONE)
public class StreamFilesConfig extends ConfigBase {
	@XStreamOmitField
	protected String			   vhostName;
	/**
	 * Raw map that only setPathMap fills; nothing else here reads it.
	 */
	@XStreamOmitField
	protected Map	   			   pathMap;

	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName = "StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

	public StreamFilesConfig() {
		super();
	}

	public StreamFilesConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
		// The vhost name is put in the key map before initUrl runs, so its placeholder can be
		// filled when the URL is built.
		addToStringKeyMap(Utils.concat(";& #%", 22 - 41), this.vhostName);
		initUrl();
	}

	public List<ShortObject> getStreamFiles() {
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles) {
		this.streamFiles = streamFiles;
	}
	
	public void setPathMap(){
		// Builds three entries: a base directory taken from a string variable, the vhost directory
		// derived from that base, and the value of a second string variable.
		String baseDir = getStringVariable(Severity.indexOf(-29 - -23, ",33.*"));
		pathMap = new HashMap();
		pathMap.put(Severity.indexOf(23*7, "bmn*riprh$|a~ l\u007f\u007ffvla8APvio"), baseDir);
		pathMap.put(Severity.indexOf(15*9, "dgd$|cztn>f\u007f`:vyyl|bo2KVpsuAljco`@fgn"), VHostsConfig.getVHostDir(baseDir));
		pathMap.put(Severity.indexOf(-30 - 12, "585w-4+'?q7,1m'*(3-1>e\r=>#923'=:8"), getStringVariable(Severity.indexOf(-11 - 20, " 23\n$+\"")));
		
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("uljus", 434/127));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	protected String getBaseDir() {
		// Looks up the vhost name as a string variable, resolves its directory through
		// VHostsConfig, and appends a fixed subdirectory suffix.
		String vhostName = getStringVariable(Utils.concat("wjlwq", 53*61));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.indexOf(646/106, ")dgg~nby");
	}

	@Override
	public boolean loadObject() {
		String baseDir = getBaseDir();
		if (baseDir == null)
			return false;
		FilenameFilter fnfilt = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(Severity.indexOf(822/205, "*vrumhg"));
			}
		};
		// File.list returns null when the path is not a readable directory; in that case the list
		// stays empty and the method still returns true.
		String[] filenames = (new File(baseDir)).list(fnfilt);
		if (filenames != null) {
			for (String filename : filenames) {
				// Drops the last seven characters of each matched filename to get the entry name,
				// so a 12-character filename yields a 5-character name.
				String name = filename.substring(0, filename.length() - 7);
				// Each entry's link is this resource's restURI with the entry name appended after
				// a slash.
				streamFiles.add(new ShortObject(name, restURI + "/" + name));
			}
		}

		return true;
	}

	@Override
	public Representation post(Representation entity) {
		StreamFileConfig streamFileConfig = new StreamFileConfig();

		// Creation is delegated to a fresh StreamFileConfig that works on the same request.
		Representation rep = streamFileConfig.post(entity, getRequest());

		setStatus(streamFileConfig.getStatus());
		// When the delegate recorded an exception, its XML replaces the response body so the
		// caller sees the error detail.
		if (((ConfigBase) streamFileConfig).currentException != null) {
			getResponse().setEntity(
					((ConfigBase) streamFileConfig).currentException.getXML(),
					MediaType.APPLICATION_XML);
		}

		return rep;
	}

	public static StreamFilesConfig getObjectFromREST(String vhost, WMSClientSecurity wmsSecurity) {
		// The URL is built from this class's restLocation with the given vhost, then fetched and
		// cast to this type.
		String url = getUrl(Utils.concat("2-)4<", 59 + 9), vhost, StreamFilesConfig.class);
		StreamFilesConfig obj = (StreamFilesConfig) getObjectFromREST(url, StreamFilesConfig.class, wmsSecurity);
		return obj;
	}

}
