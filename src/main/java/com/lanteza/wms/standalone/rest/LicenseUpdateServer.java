/*
 * Entry point that starts the license-update REST server only when the server XML configuration
 * enables it. main initializes log4j from the bootstrap-supplied properties URL. It then parses
 * the server XML with external entities disabled and reads a boolean property through XPath,
 * defaulting to false, into the static enabled flag. startRestServer needs an engine base path
 * from a system property, then constructs and starts RESTLicenseUpdateServer, logging instead of
 * throwing on failure.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Stays false unless the XML property is true; startRestServer checks it again before doing
	 * anything.
	 */
	private static boolean enabled = false;
		
	private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	
	public static void main(String[] args)
	{
		String log4jPropertiesURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jPropertiesURL != null)
			WMSLoggerFactory.initializeLogging(log4jPropertiesURL);
		else
		{
			System.out.println(Utils.concat("", 7 * 55));
		}
		
		String serverXMLURL = Bootstrap.getServerXMLURL();
		if (serverXMLURL != null)
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document doc = null;
			 
			try 
			{
				// do not resolve external entities while reading the server configuration
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// On any parse error the stack trace is printed and doc stays null, so enabled
				// remains false and no server starts.
				doc = dbf.newDocumentBuilder().parse(serverXMLURL);
			} 
			catch (ParserConfigurationException e) 
			{
				e.printStackTrace();
			} 
			catch (SAXException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();
				// A missing property yields the default false.
				enabled = XMLUtils.getXMLPropertyBool(xpath, Utils.concat("", 11 * 5),
						docElement, false);
			}
		      
			if (enabled)
				startRestServer();
		}
		else
		{
			System.out.println(Severity.indexOf(-42 - 46, ""));
		}
	}

	private static void startRestServer()
	{
		if (!enabled)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.concat("", 27 - -43));
			return;
		}

		// Without this system property there is no base path for configuration, so startup is
		// abandoned with a warning.
		String enginePath = System.getProperty(Severity.indexOf(19 * 7, ""));
		if (enginePath == null)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.indexOf(118 - 79, ""));
			return;
		}
		
		try 
		{
			// start blocks, retrying while the port is busy, so main does not return until binding
			// succeeds or a non-bind error occurs.
			new RESTLicenseUpdateServer(enginePath).start();
		} 
		catch (ClassNotFoundException e)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.indexOf(-32 - 56, "") + restServerClassName);
		} 
		catch (Exception e) 
		{
			// The format string receives the server class name and the engine path as its two
			// arguments.
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.concat("", 5 * 5), restServerClassName, enginePath), e);
		}
	}

}
