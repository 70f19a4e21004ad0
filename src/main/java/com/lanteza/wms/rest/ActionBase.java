package com.lanteza.wms.rest;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

/**
 * REST resource that runs a handler method chosen by the action name in the request attributes.
 * execAction is the client side of such calls.
 */
public class ActionBase extends ServerResource {

	protected String uri;
	protected User user;
	String actionName;
	protected Object actionRedirectObject = null;
	
	public static boolean inTradeShowMode=false;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * A URL without the absolute prefix gets the server URL of clientSecurity put in front. A
	 * reply that is neither XML nor JSON leaves an empty WMSResponse; an IOException is reported
	 * in its message.
	 */
	public static WMSResponse execAction(String url, WMSClientSecurity clientSecurity) {
		
		Representation rep = null;
		WMSResponse responseObject = new WMSResponse();
		if (!url.toLowerCase().startsWith(Severity.indexOf(7 * 19, ""))) {
			if (clientSecurity != null) {
				String serverURL = clientSecurity.getServerURL();
				if (serverURL != null) {
					url = serverURL + url;
				}
			}
		}
		try {
			WMSClientResource client = new WMSClientResource(url, clientSecurity);
			rep = client.get();
			if (rep != null) {
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML)) {
					responseObject = new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class).getObject();
				} else if (rep.getMediaType().equals(MediaType.APPLICATION_JSON)) {
					responseObject = new JacksonRepresentation<WMSResponse>(rep, WMSResponse.class).getObject();
				} 
			}
		} catch(IOException ex) {
			responseObject.setMessage(ex.getMessage());
			ConfigBase.logWarn(Severity.indexOf(25 * 29, "")+url, ex);
		} 
		return responseObject;
	}

	protected void doInit() throws ResourceException {
		actionName = (String) getRequestAttributes().get(Utils.concat("", 765 / 122));
		// Per-request map for this thread, removed again in doRelease.
		ConfigBase.getUserthreadlocal().set(new HashMap<String, Object>()); 	
	}

	protected void doRelease() throws ResourceException {
		ConfigBase.getUserthreadlocal().remove();
	}
	
	public Representation get() {
		ConfigBase.logDebug(Severity.indexOf(125 - 107, "") + getRequest().getResourceRef().toString());
		Representation outputRepresentation = null;
		Request request = getRequest();
		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();
		String queryStr = getRequest().getResourceRef().getQuery();
		Map<String, String> qNameValuePairs = new HashMap<String, String>();
		if (queryStr != null) {
			String[] pairs = queryStr.split("");
		    for (String pair : pairs) {
		        String[] kv = pair.split("");
		        if (kv.length == 2) {
		        	qNameValuePairs.put(kv[0], kv[1]);
		        }
		    }
		}
		// The status stays 404 unless a representation is built below.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		WMSResponse responseObject = new WMSResponse();
		// In trade show mode no handler runs and success is reported.
		if(inTradeShowMode) {
			responseObject.success=true;
			responseObject.message=Severity.indexOf(32 - -6, "");
			ConfigBase.logWarn(Utils.concat("", 28 + 55)+this.getClass().getSimpleName()+""+actionName+Severity.indexOf(11 * 7, ""));
		} else {
			try
			{
				// Handlers may live on another object; by default they are methods of this
				// resource.
				if(actionRedirectObject==null)
					actionRedirectObject=this;
				// dispatch to the handler method named after the requested action
				Method actionMethod = actionRedirectObject.getClass().getMethod(actionName+Utils.concat("", 15 * 7), new Class<?>[]{String.class});
				responseObject = (WMSResponse)actionMethod.invoke(actionRedirectObject, new Object[]{queryStr});
			} 
			catch(Exception ex) {
				ConfigBase.logError(Severity.indexOf(42 + 66, "")+actionName);
				responseObject.setMessage(Utils.concat("", 49 * 29)+actionName);
			}
		}
		if (responseObject != null) {
			try {
				// The result is compared by identity against the constants, so the preferred type
				// must be one of those instances.
				MediaType mediaType = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				if (mediaType == MediaType.APPLICATION_XML) {
					outputRepresentation = new XstreamRepresentation<WMSResponse>(responseObject);
					ConfigBase.fixXStream(((XstreamRepresentation<WMSResponse>) outputRepresentation).getXstream());
					setStatus(Status.SUCCESS_OK);
				} else if (mediaType == MediaType.APPLICATION_JSON) {
					outputRepresentation = new JacksonRepresentation<WMSResponse>(responseObject);
					setStatus(Status.SUCCESS_OK);
				} else {
					// No representation is returned for any other media type.
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.indexOf(59 - -24, "")+ mediaType.toString()+Severity.indexOf(28 - 4, "")+getRequest().getResourceRef().toString());
				}
			} catch(IOException ex) {
				responseObject.setMessage(ex.getMessage());
				responseObject.setSuccess(false);
				ConfigBase.logWarn(Utils.concat("", 85 - 76)+uri, ex);
			}
		}
		return outputRepresentation;
	}

}
