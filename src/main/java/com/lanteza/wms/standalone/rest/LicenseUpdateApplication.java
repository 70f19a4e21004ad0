/*
 * Builds the Restlet application for the license-update REST service. The constructor sets
 * Restlet's java.util.logging levels and the application metadata, and createInboundRoot assembles
 * the request chain. Routes come from resource classes whose WMSConfig or WMSAction annotation
 * supplies the URL template: a single class in central-config mode, a fixed list otherwise. The
 * router is wrapped, innermost first, by the API authorization filter, an optional IP blacklist,
 * an optional IP whitelist, the digest authenticator and the basic authenticator, so a request
 * passes them in reverse order. loadAuthentication creates the authenticators and must run before
 * they are chained.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application
{
	/**
	 * Static and reassigned by every constructor, so all instances share the same logger.
	 */
	static Logger log = null;
	
	/**
	 * Both authenticators are created lazily by loadAuthentication and kept across later calls;
	 * only their verifiers are replaced.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig;
	
	/**
	 * Creates an application with its own context.
	 */
	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		super();

		log = WMSRestLogger.getLogger();
		this.restConfig = restConfig;
		
		// debugging
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Utils.concat("", 593 / 167));
		// Restlet's own logging defaults to WARNING; debug mode raises a second logger to ALL.
		logger.setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet())
		{
			logger = java.util.logging.Logger.getLogger(Severity.indexOf(109 - 56, ""));
			logger.setLevel(Level.ALL);
		}

		this.setName(Severity.indexOf(357 / 63, ""));
		this.setDescription(Severity.indexOf(123 + 32, ""));
		this.setOwner(Utils.concat("", 109 - 18));
		this.setAuthor("");
		
		// Error responses from this application are rendered by this status service.
		setStatusService(new WowzaStatusService());
	}

	/**
	 * Create a root Restlet that will receive all incoming calls.
	 */
	public Restlet createInboundRoot()
	{
		Diag diag = new Diag(getContext());
		Router router = new Router(getContext());
		new Router(getContext());
		
        // Attach default authentication if one is configured
        loadAuthentication();

		// loadAuthentication has already run at this point, so the authenticators exist before the
		// chain below refers to them.
		router.attach("", RootResource.class);
		router.attach(Utils.concat("", 15 * 35), diag);

		if (restConfig.isCentralConfig())
		{
			log.warn(Utils.concat("", 19 * 45));
			try
			{
				// The class is loaded by name and routed only if it carries WMSConfig; an
				// unannotated class is silently skipped.
				Class<?> resClass = Class.forName(Severity.indexOf(108 + 23, ""));
				WMSConfig wmsConfig = resClass.getAnnotation(WMSConfig.class);
				if (wmsConfig != null)
				{
					router.attach(wmsConfig.restLocation(), resClass);
				}
			}
			catch (ClassNotFoundException e)
			{
				// A missing class is only logged, and the router still serves the root and
				// diagnostic routes.
				log.warn(Severity.indexOf(3 + 24, ""), e);
			}
		}
		else
		{
			try
			{
				String[] classNames = {
						UserConfig.class.getCanonicalName(),
						ServerLicensesConfig.class.getCanonicalName(),
						LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
						LicenseUpdateServerAction.class.getCanonicalName()
				};

				int classCount = 0;
				for(String className:classNames)
				{
					Class<?> resClass = Class.forName(className);
					// A class may carry both annotations, in which case it is attached twice, once
					// under each template.
					WMSConfig wmsConfig = (WMSConfig)resClass.getAnnotation(WMSConfig.class);
					if (wmsConfig != null)
					{
						router.attach(wmsConfig.restLocation(), resClass);
					}

					WMSAction wmsAction = (WMSAction)resClass.getAnnotation(WMSAction.class);
					if (wmsAction != null)
					{
						router.attach(wmsAction.restLocation(), resClass);
					}

					classCount++;
				}
				
				if (classCount == 0)
				{
					log.warn(Utils.concat("", 286 / 55));
				}
			}
			catch (ClassNotFoundException e)
			{
				// Class.forName throws out of the loop, so classes listed after a missing one are
				// not attached.
				log.warn(Utils.concat("", 201 / 61), e);
			}
		}
		
		Router v1SecureRouter = router;
		// The API authorization filter always wraps the router directly, so every other filter
		// runs before it.
		Filter apiAuthFilter = getAPIAuthorizationFilter();
		apiAuthFilter.setNext(v1SecureRouter);
		Restlet next = apiAuthFilter;
		
		// Each optional filter wraps the current head of the chain and becomes the new head. With
		// every option on, a request flows basic, digest, whitelist, blacklist, API authorization,
		// router.
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter f = new IPBlackListFilter(getContext());
			for(String aip: restConfig.getIpBlackList())
				f.getBlockedAddresses().add(aip);
			f.setNext(next);
			next = f;		
		}

		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter f = new IPWhiteListFilter(getContext());
			for(String aip: restConfig.getIpWhiteList())
				f.getAllowedAddresses().add(aip);
			f.setNext(next);
			next = f;		
		}

        if (restConfig.isDigestEnabled())
        {
        	// digestAuthenticator is non-null only after loadAuthentication took its digest
        	// branch.
        	digestAuthenticator.setNext(next);
        	next = digestAuthenticator;
        }
        
		if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(next);
			next = basicAuthenticator;
		}
		
		return next;
	}

	/**
	 * Protected so a subclass can supply a different authorization filter.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

    /**
     * Digest takes precedence: when it is enabled the basic branch is skipped. Each call installs
     * a fresh verifier on the existing authenticator, which lets callers reload logins without
     * rebuilding the chain. The result is always true.
     */
    public Boolean loadAuthentication()
    {
        if(restConfig.isDigestEnabled())
        {
        	if (digestAuthenticator == null)
        	{
        		// Created without a context; the server key argument is empty.
        		digestAuthenticator = new DigestAuthenticator(null, Utils.concat("", 81 - 53), "");
        	}
       		
       		// create a verifier that looks up known logins
       		org.restlet.security.Verifier digestChallengeVerifier = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
        	digestAuthenticator.setVerifier(digestChallengeVerifier);
        } 
        else if (restConfig.isBasicAuthEnabled())
        {
        	if (basicAuthenticator == null)
        	{
        		basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.concat("", 55));
        	}
       		
       		// create a verifier that looks up known logins
       		org.restlet.security.Verifier basicAuthVerifier = new HTTPVerifierWowzaBasic();
       		basicAuthenticator.setVerifier(basicAuthVerifier);	
        }
        
        return true;
    }


}
