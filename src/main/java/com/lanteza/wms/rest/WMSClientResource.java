/*
 * A Restlet client resource that attaches credentials from a WMSClientSecurity and retries a GET,
 * DELETE, PUT or POST once after a 401 when digest is selected. The constructor sets a challenge
 * response up front. On a 401 the override finds the server's digest challenge, builds a response
 * from it and the stored credentials, writes the request header through
 * WMSRESTAPILicense.setRESTAPIHeader and sends again. Any other failure, and a failure of the
 * retry, reaches the caller as a ResourceException.
 */
package com.lanteza.wms.rest;

import java.util.List;

import org.restlet.Request;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class WMSClientResource extends ClientResource {
	/**
	 * Kept so the debug log line can name the target.
	 */
	String url;
	/**
	 * May be null; then no credentials are set and a 401 is rethrown untouched.
	 */
	WMSClientSecurity security;

    public WMSClientResource(String url, WMSClientSecurity security)
    {
    	super(url);
    	this.url = url;
    	this.security = security;
    	if (security != null)
    	{
    		// Digest is tested first, so when both flags are true digest wins; with neither set no
    		// challenge response is attached.
    		if (security.isDigest())
    			this.setChallengeResponse(ChallengeScheme.HTTP_DIGEST, security.username, security.password);
    		else if (security.isBasicAuth())
    			this.setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.username, security.password);
    	}
    }

    @Override
    public Request createRequest() {
        return super.createRequest();
    }
    
    
    @Override
    public Representation get() {
    Representation result = null;
    	try 
    	{
    		setMethod(Method.GET);
			ConfigBase.logDebug(Severity.indexOf(76+74,"") + url);
    		result = super.get();
    	}
    	catch (ResourceException re){
    		// A retry is attempted only for a 401 with digest security; the status is read from
    		// this resource, which holds the response of the failed call.
    		if (this.getStatus().getCode() == 401 && security != null && security.isDigest())
    		{
    			ChallengeRequest challange = null;
    			List<ChallengeRequest> list = this.getChallengeRequests();
    			// Takes the first digest challenge among those the server sent; if none is
    			// offered, the original exception is rethrown.
    			for(ChallengeRequest ch : list)
    			{
    				if (ChallengeScheme.HTTP_DIGEST.equals(ch.getScheme()))
    				{
    					challange = ch;
    					break;
    				}
    			}
    			if (challange == null)
        			throw re;
    			
    			// Built from the chosen challenge and the failed response so it carries the
    			// server's nonce. getPassword must be non-null here, or toCharArray throws
    			// NullPointerException.
    			ChallengeResponse challangeResponse = new ChallengeResponse(challange, this.getResponse(), security.getUsername(), security.getPassword().toCharArray());
    			
    			// Must precede setRESTAPIHeader, which reads the server nonce from the request's
    			// challenge response when computing the header value.
    			this.setChallengeResponse(challangeResponse);
    			
    	    	try 
    	    	{
        		    WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
    		        
    	    		// There is only one retry: a second ResourceException is rethrown as is.
    	    		result = super.get();
    	    	}
    	    	catch (ResourceException re2){
    	    		throw re2;
    	    	}
    		}
    		else
    		{
    			throw re;
    		}
    		
    	}
        return result;
    }

    /**
     * Same single-retry flow as get, but the retry's exception propagates without a nested catch.
     */
    @Override
    public Representation delete() {
    	
    Representation result = null;
    	try 
    	{
    		setMethod(Method.DELETE);
			ConfigBase.logDebug(Utils.concat("",47 * 47) + url);
    		result = super.delete();
    	}
    	catch (ResourceException re){
    		if (this.getStatus().getCode() == 401 && security != null && security.isDigest())
    		{
    			ChallengeRequest challange = null;
    			List<ChallengeRequest> list = this.getChallengeRequests();
    			for(ChallengeRequest ch : list)
    			{
    				if (ChallengeScheme.HTTP_DIGEST.equals(ch.getScheme()))
    				{
    					challange = ch;
    					break;
    				}
    			}
    			if (challange == null)
        			throw re;
    			
    			ChallengeResponse challangeResponse = new ChallengeResponse(challange, this.getResponse(), security.getUsername(), security.getPassword().toCharArray());
    			
    			this.setChallengeResponse(challangeResponse);
    			
    		    WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
    	    		
	    	    result = super.delete();
    		}
    		else
    			throw re;
    		
    	}
        return result;
    }

	/**
	 * put and post repeat the same flow and resend the same entity object on retry.
	 */
	@Override
	public Representation put(Object entity) {
		
		Representation result = null;
    	try 
    	{
			setMethod(Method.PUT);
			ConfigBase.logDebug(Utils.concat("",55 * 7) + url);
			result = super.put(entity);
    	}
    	catch (ResourceException re){
    		if (this.getStatus().getCode() == 401 && security != null && security.isDigest())
    		{
    			ChallengeRequest challange = null;
    			List<ChallengeRequest> list = this.getChallengeRequests();
    			for(ChallengeRequest ch : list)
    			{
    				if (ChallengeScheme.HTTP_DIGEST.equals(ch.getScheme()))
    				{
    					challange = ch;
    					break;
    				}
    			}
    			if (challange == null)
        			throw re;
    			
    			ChallengeResponse challangeResponse = new ChallengeResponse(challange, this.getResponse(), security.getUsername(), security.getPassword().toCharArray());
    			
    			this.setChallengeResponse(challangeResponse);
    			
    		    WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
    	    		
	    	    result = super.put(entity);
    		}
    		else
    			throw re;
    		
    	}
        return result;
	}

	@Override
	public Representation post(Object entity) {
		
		Representation result = null;
    	try 
    	{
			setMethod(Method.POST);
			ConfigBase.logDebug(Severity.indexOf(13+43,"") + url);
			result = super.post(entity);
    	}
    	catch (ResourceException re){
    		if (this.getStatus().getCode() == 401 && security != null && security.isDigest())
    		{
    			ChallengeRequest challange = null;
    			List<ChallengeRequest> list = this.getChallengeRequests();
    			for(ChallengeRequest ch : list)
    			{
    				if (ChallengeScheme.HTTP_DIGEST.equals(ch.getScheme()))
    				{
    					challange = ch;
    					break;
    				}
    			}
    			if (challange == null)
        			throw re;
    			
    			ChallengeResponse challangeResponse = new ChallengeResponse(challange, this.getResponse(), security.getUsername(), security.getPassword().toCharArray());
    			
    			this.setChallengeResponse(challangeResponse);
    			
    		    WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
    	    		
	    	    result = super.post(entity);
    		}
    		else
    			throw re;
    		
    	}
        return result;
	}

 
}
