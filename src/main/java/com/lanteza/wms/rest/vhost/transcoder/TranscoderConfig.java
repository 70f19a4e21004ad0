/*
 * Exposes a virtual host's transcoder settings as a read-only REST resource. It extends the
 * server-level transcoder config with a vhost name and a nested templates object. The
 * constructors, or doInit from the request, register the vhost name in the key maps. loadObject
 * loads the inherited settings and, when templates is unset, builds and loads a
 * TranscoderTemplatesConfig whose URL is derived from this resource's own.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder", restVerbs = "GET", xmlFilename = "")
@XStreamAlias("Transcoder")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig {
	@XStreamOmitField
	protected String	vhostName;
	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig	   	templates;

	public TranscoderConfig() {
		super();
		
		// The no-arg constructor only maps the key to the vhostName field; the value arrives later
		// through the setter or doInit.
		addFieldForKeyMap(Severity.indexOf(769/141,"snh{}"), "vhostName");
	}

	public TranscoderConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
		// The name is stored before initUrl so the URL template can be resolved.
		addToStringKeyMap(Utils.concat("uljus", 438/136), this.vhostName);
		addFieldForKeyMap(Severity.indexOf( 103+1,">!%88"), "vhostName");
		initUrl();
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String name) {
		this.vhostName = name;
	}

	public TranscoderTemplatesConfig getTemplates() {
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates) {
		this.templates = templates;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("uljus", 115/37));
		
		addFieldForKeyMap(Severity.indexOf( 39+118,"kvpsu"), "vhostName");
	}

	@Override
	public boolean exists() {
		// Always reports the resource as present, whatever is on disk.
		return true;
	}
	
	@Override
	public boolean loadObject() {
		// The inherited load result is ignored; this method returns true in every case.
		super.loadObject();
		
		// Templates
		if(templates == null) {
			templates = new TranscoderTemplatesConfig(vhostName);
			WMSConfig annotation = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			// The templates URL is the server part of restURI followed by the templates class's
			// restLocation, with its placeholders then filled by resolveVariables.
			String templateRestUrl = resolveVariables(getServerFromUri(restURI) + annotation.restLocation());
						
			templates.setRestURI(templateRestUrl);
			templates.loadObject();
		}
		return true;
	}

	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsSecurity) {
		String url = getUrl(Utils.concat("pogz~", 1331/215), vhostName, TranscoderConfig.class);
		TranscoderConfig obj = (TranscoderConfig) getObjectFromREST(url, TranscoderConfig.class, wmsSecurity);
		return obj;
	}

}
