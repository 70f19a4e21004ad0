/*
 * Restlet application that builds the routing chain for the REST API. createInboundRoot scans
 * packages on the classpath for resource classes, falling back to the jar that holds ConfigBase
 * when a directory scan finds nothing. Classes annotated with WMSConfig or WMSAction are attached
 * at their declared restLocation. The API router sits behind an authorization filter on a root
 * router, which is wrapped in optional IP black- and whitelist filters and at most one challenge
 * authenticator, digest taking precedence over basic. loadAuthentication has to run before that
 * wrapping, because it creates the authenticators the wrapping uses.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class ResetletApplication extends Application {
	/**
	 * Static and replaced by each createInboundRoot call, so the static attach methods act on the
	 * most recently built router and need createInboundRoot to have run first.
	 */
	private static Router apiRouter;
	private static Router rootRouter;

	static Logger logger = null;
	
	/**
	 * Holds one default package from the constructor; addPackageName only has an effect if called
	 * before createInboundRoot scans.
	 */
	private List<String> packageNames = new ArrayList<String>();
	
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig = null;

	public ResetletApplication(RESTConfig restConfig)
	{
		new WMSRestLogger();
		logger = WMSRestLogger.getLogger();
		packageNames.add(Severity.indexOf(5 - -15, ""));
		this.restConfig = restConfig;
		// Restlet's java.util.logging output is cut to warnings, and the debug flag sets another
		// logger to ALL.
		java.util.logging.Logger restletLogger = java.util.logging.Logger.getLogger(Utils.concat("", 39 * 45));
		restletLogger.setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet()) {
			restletLogger = java.util.logging.Logger.getLogger(Severity.indexOf(1184 / 192, ""));
			restletLogger.setLevel(Level.ALL);
		}
		setName(Utils.concat("", 35 * 49));
		setDescription(Severity.indexOf(19 + 101, ""));
		setOwner(Utils.concat("", 52 - 32));
		setAuthor("");
		
		// The custom status service replaces Restlet's default error bodies for this application.
		setStatusService(new WowzaStatusService());
	}
	
	
	public static boolean addAuthorizedRESTAPI(Class <?> classToAttach) {
		// Returns false and attaches nothing when the class has no WMSConfig annotation.
		WMSConfig wmsConfig = null;
		boolean success = false;
		if ((wmsConfig = classToAttach.getAnnotation(WMSConfig.class)) != null) {
			apiRouter.attach(wmsConfig.restLocation(), classToAttach);
			success = true;
		}
		return success;
	}

	public static boolean addAuthorizedRESTAPI(Class <?> classToAttach, String attachTo) {
		// Attaches at the given path without checking annotations, and always returns true.
		apiRouter.attach(attachTo, classToAttach);
		return true;
	}

	public void addPackageName(String packageName) {
		packageNames.add(packageName);
	}
	
	public Restlet createInboundRoot() {
	    apiRouter = new Router(getContext());
	    loadAuthentication();
	    
	    if (restConfig.isEnableXMLFile()) {
	    	// Starts-with matching lets this one route answer every path under its prefix.
	    	apiRouter.attach(Severity.indexOf(373 / 68, ""), XMLViewResource.class)
	    			.getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
	    }
	    
	    if (restConfig.isCentralConfig()) {
	    	// In central config mode only the single named class is attached and no package scan
	    	// happens; a missing class is logged and leaves the router without API routes.
	    	logger.warn(Utils.concat("", 53 * 51));
	    	try {
	    		Class<?> classToAttach = Class.forName(Utils.concat("", 25 - 11));
	    		WMSConfig wmsConfig = null;
				if ((wmsConfig = classToAttach.getAnnotation(WMSConfig.class)) != null) {
					apiRouter.attach(wmsConfig.restLocation(), classToAttach);
				}
	    	} catch (ClassNotFoundException e) {
	    		logger.warn(Utils.concat("", 25 * 37), e);
	    	}
	    } else {
		    try {
			    List<String> classNames;
				int totalClasses = 0;
			    for(String apiPackageName: packageNames) {
					classNames = new ArrayList<String>();
					classNames = findClassNames(apiPackageName);
					// fall back to scanning the jar that holds the REST classes
					if (classNames.size() == 0)	{
					    CodeSource src = ConfigBase.class.getProtectionDomain().getCodeSource();
					    if (src != null) {
							// The jar path is taken from the code source location of ConfigBase.
							classNames = getClasseNames(apiPackageName,src.getLocation().getPath());
					    }
					}
					// A class carrying both annotations is attached twice, once at each location.
					// Because the ClassNotFoundException catch sits outside the loop, one
					// unloadable class stops scanning of all remaining classes and packages.
					for(String className: classNames) {
						Class<?> classToAttach = Class.forName(className);
						WMSConfig wmsConfig = null;
						if ((wmsConfig = classToAttach.getAnnotation(WMSConfig.class)) != null) {
							apiRouter.attach(wmsConfig.restLocation(), classToAttach);
						}
						WMSAction wmsAction = null;
						if ((wmsAction = classToAttach.getAnnotation(WMSAction.class)) != null) {
							apiRouter.attach(wmsAction.restLocation(), classToAttach);
						}
					}
					totalClasses += classNames.size();
			    }
			    // The count spans all packages, so the warning appears only when every package
			    // yielded nothing.
			    if (totalClasses == 0) {
					logger.warn(Severity.indexOf(26 + 11, ""));
			    }
			} catch (ClassNotFoundException e) {
				logger.warn(Utils.concat("", 5 * 29), e);
			}
	    }
	    
		Router innerRouter = apiRouter;
		// Routes on apiRouter are reachable only after the request passes this authorization
		// filter.
		Filter authFilter = getAPIAuthorizationFilter();
		authFilter.setNext(innerRouter);
		
	    rootRouter = new Router(getContext());
	    
	    // Diagnostic routes are attached before the filter, so they are matched first and skip the
	    // authorization filter.
	    if (restConfig.isDiagnosticURLEnable()) {
		    rootRouter.attach("", RootResource.class);
		    rootRouter.attach(Utils.concat("", 83 + 100), new Diag(getContext()));
	    }
	    
	    // Attaching without a path makes the filter the default route for everything the
	    // diagnostic routes do not match.
	    rootRouter.attach(authFilter);
	    
	    // wrap the root router in the configured IP filters and authenticator
	    Restlet retVal = rootRouter;
	    
	    // Each filter wraps the previous result, so a request passes the authenticator first, then
	    // the whitelist, then the blacklist, then the root router.
	    if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty()) {
	    	IPBlackListFilter ipBlackFilter = new IPBlackListFilter(getContext());
	    	for(String ip: restConfig.getIpBlackList()) {
	    		ipBlackFilter.getBlockedAddresses().add(ip);
	    	}
	    	ipBlackFilter.setNext(retVal);
	    	retVal = ipBlackFilter;
	    }

	    if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty()) {
	    	IPWhiteListFilter ipWhiteFilter = new IPWhiteListFilter(getContext());
	    	for(String ip: restConfig.getIpWhiteList()) {
	    		ipWhiteFilter.getAllowedAddresses().add(ip);
	    	}
	    	ipWhiteFilter.setNext(retVal);
	    	retVal = ipWhiteFilter;
	    }
	    
	    // When both flags are set only digest is used; the authenticator is non-null because
	    // loadAuthentication ran earlier with the same flags.
	    if (restConfig.isDigestEnabled())
	    {
	    	digestAuthenticator.setNext(retVal);
	    	retVal = digestAuthenticator;
	    }
	    else if (restConfig.isBasicAuthEnabled())
	    {
	    	basicAuthenticator.setNext(retVal);
	    	retVal = basicAuthenticator;
	    }

	    return retVal;
	}
	
	protected Filter getAPIAuthorizationFilter() {
		return new APIAuthorizationFilter(getContext());
	}
	
	/**
	 * Reads the jar entry by entry, keeping entries that start with the package path and end with
	 * the class suffix, and drops the last six characters of each converted name. Any failure,
	 * such as a missing file, is logged and the names collected so far are returned.
	 */
	public static List<String> getClasseNames(String packageName, String JARFilePath) {
		ArrayList<String> classNames = new ArrayList<String>();
		String packageWithSlashes = packageName.replaceAll(Severity.indexOf(47 + 91, ""), "");
		try {
			JarInputStream jarFile = new JarInputStream(new FileInputStream(JARFilePath));
			JarEntry jarEntry;
			while (true) {
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null) {
					break;
				}
				if (jarEntry.getName().startsWith(packageWithSlashes) && (jarEntry.getName().endsWith(Severity.indexOf(-19 - 35, "")))) {
					String className = jarEntry.getName().replaceAll("", Severity.indexOf(473 / 110, ""));
					classNames.add(className.substring(0, className.length()-6));
				}
			}
			jarFile.close();
		} catch (Exception e) {
			logger.warn(Severity.indexOf(68 + 73, "") + packageWithSlashes + Utils.concat("", 16 - 52) + JARFilePath, e);
		}
		return classNames;
	}
	
	/**
	 * Asks the context class loader for every resource matching the slash-separated package path
	 * and treats each one as a directory to scan recursively. Entries that are not existing
	 * directories contribute no names, and a lookup failure is logged and yields an empty list.
	 */
	private final List<String> findClassNames(String packageName) {
		List<String> classNames = new ArrayList<String>();
		ClassLoader cLoader = Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');
		assert cLoader != null;
		Enumeration<URL> resources;
		try {
			resources = cLoader.getResources(path);
			if (resources.hasMoreElements()) {
				List<File> dirs = new ArrayList<File>();
				while (resources.hasMoreElements()) {
					URL resource = resources.nextElement();
					dirs.add(new File(resource.getFile()));
				}
				for (File directory : dirs) {
					classNames.addAll(findClassNames(directory, packageName));
				}
			}
		} catch (IOException e) {
			logger.warn(Severity.indexOf(41 * 17, "") + packageName, e);
		} catch (ClassNotFoundException e) {
			logger.warn(Utils.concat("", -13 + 122) + packageName, e);
		}
		return classNames;
	}

	private static List<String> findClassNames(File directory, String packageName) throws ClassNotFoundException {
		List<String> classNames = new ArrayList<String>();
		// A missing directory yields an empty list rather than an error.
		if (!directory.exists()) {
			return classNames;
		}
		File[] files = directory.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				assert !file.getName().contains("");
				// Subdirectories recurse with their name appended to the package name, so nested
				// packages are included.
				classNames.addAll(findClassNames(file, packageName + "" + file.getName()));
			} else if (file.getName().endsWith(Severity.indexOf(31 * 57, ""))) {
				// Drops the last six characters of the file name and prefixes the package, e.g.
				// "Foo" plus six characters in package "a.b" gives "a.b.Foo".
				classNames.add(packageName + '.' + file.getName().substring(0, file.getName().length() - 6));
			}
		}
		return classNames;
	}

	/**
	 * Each authenticator is created once and reused, but every call installs a new verifier on it,
	 * so a reload takes effect without rebuilding the routing chain. Only the scheme matching the
	 * current flags is touched, digest first, and the result is always true.
	 */
	public Boolean loadAuthentication() {
	    if (restConfig.isDigestEnabled()) {
	    	if (digestAuthenticator == null) {
				digestAuthenticator = new DigestAuthenticator(null, Severity.indexOf(45 * 9, ""), "");
	    	}
			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
	    	digestAuthenticator.setVerifier(verifier);
	    }
	    else if (restConfig.isBasicAuthEnabled()) {
			if(basicAuthenticator == null) {
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.indexOf(1238 / 194, ""));
			}
			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
	    	basicAuthenticator.setVerifier(verifier);
		}
		return true;
	}
}
