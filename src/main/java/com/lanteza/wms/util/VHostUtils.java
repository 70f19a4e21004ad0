/*
 * Reads a virtual host's XML settings into live server objects. loadConfigFile parses the vhost
 * document and copies its properties. It then hands sub-elements to the other loaders: host ports
 * (each with SSL, socket settings and HTTP providers), HTTP streamer adapters, datagram settings
 * and socket settings. Thread and processor counts go to the server tuning handler, bracketed by
 * tuneVHostStart and tuneVHostStop. Other loaders read startup streams, CEA caption character maps
 * and MP3 tag maps from their own files and report whether the file was parsed. Most methods catch
 * exceptions and log them rather than throw.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields; every method is static and works only on the elements and objects passed in, so
 * results depend only on the given XML and the target objects.
 */
public class VHostUtils
{
	/**
	 * Reads a provider class name from parent and creates the provider reflectively; the class
	 * needs an accessible no-argument constructor. It applies config properties and, for
	 * IHTTPProvider2, request filters and an authentication method. It then registers the provider
	 * on hostPort and, for IHTTPProvider2 only, calls init. A missing, null or blank class name
	 * returns without any log entry.
	 */
	public static void loadHTTPProvider(Element parent, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Node providerClassNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", -25 + 52));
			if (providerClassNode != null)
			{
				String providerClassStr = XMLUtils.getNodeValue(providerClassNode);
				if (providerClassStr != null)
				{
					providerClassStr = providerClassStr.trim();
					if (providerClassStr.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name, which
						// lands in the outer catch and is logged; nothing is added to hostPort in
						// that case.
						Class<?> providerClass = Class.forName(providerClassStr);
						if (providerClass != null)
						{
							// A class that does not implement IHTTPProvider fails this cast with
							// ClassCastException, which the outer catch logs.
							IHTTPProvider provider = (IHTTPProvider) providerClass.newInstance();
							if (provider != null)
							{
								// A separate try, so a failure while loading properties is logged
								// but the provider is still configured and registered below.
								try
								{
									String propName = JSON.insert("", 69 - 21);
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(parent,propName, props);
									provider.setProperties(props);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(116 - 21, ""), e);
								}

								// The provider's current filters and authentication method are
								// passed as defaults, so an absent element leaves the provider's
								// own values in place.
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) provider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 215 / 69), parent, ((IHTTPProvider2) provider).getRequestFilters()));
									((IHTTPProvider2) provider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.concat(51 * 41, ""), parent, ((IHTTPProvider2) provider).getAuthenticationMethod()));
								}
								
								// Registration happens before init, and both happen after every
								// setter, so init sees the final filters and authentication
								// method.
								hostPort.addHttpProvider(provider);
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) provider).init();
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.concat(72 + 52, "") + providerClassStr + Base64.concat(33 - 3, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("", 1437 / 253) + providerClassStr + Base64.concat(98 - 65, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(391 / 64, ""), e);
		}
	}
	
	/**
	 * Each of eight optional child elements overwrites one setting on datagramConfig; an absent
	 * element leaves the current value. Numeric values go through Integer.parseInt. That throws
	 * NumberFormatException on null, non-digits or surrounding spaces: " 65536" and "64k" both
	 * fail, are logged, and keep the old value. Each setting has its own try, so one bad value
	 * does not stop the others.
	 */
	public static void loadDatagramConfig(Element parent, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			
			Node reuseAddressNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 49 * 61));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 331 / 93));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(parent, Base64.concat(1235 / 238, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 15 * 11));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 33 - 44));
			Node trafficClassNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 56 + 70));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(parent, Base64.concat(273 / 86, ""));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 6 - -43));
			
			// Shared across the blocks so each error log shows the exact text that failed to
			// parse.
			String parseStr = "";
			
			if (reuseAddressNode != null)
			{
				parseStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws: "TRUE" gives true, while "yes", "1" or
					// null give false, so this catch only sees failures from the setter itself.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(39 * 59, "") + parseStr + Base64.concat(118 - 57, ""), e);
				}
			}

			if (multicastBindToAddressNode != null)
			{
				parseStr = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 51 - 10) + parseStr + Base64.concat(-23 - -14, ""), e);
				}
			}
			
			if (multicastInterfaceAddressNode != null)
			{
				parseStr = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				// Unlike the other settings, the interface address is trimmed and applied only
				// when non-blank, so an empty element leaves the current address.
				if(parseStr != null && parseStr.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(parseStr.trim());
			}

			if (receiveBufferSizeNode != null)
			{
				parseStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// "65536" sets 65536; a non-numeric value is logged together with the text and
					// the previous size stays.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(25 * 61, "") + parseStr + Base64.concat(21 * 17, ""), e);
				}
			}

			if (sendBufferSizeNode != null)
			{
				parseStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 9 * 35) + parseStr + Base64.concat(440 / 65, ""), e);
				}
			}

			if (trafficClassNode != null)
			{
				parseStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					datagramConfig.setTrafficClass(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(23 * 61, "") + parseStr + JSON.insert("", 41 * 15), e);
				}
			}

			if (multicastTimeoutNode != null)
			{
				parseStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(427 / 75, "") + parseStr + JSON.insert("", 95 + 82), e);
				}
			}

			if (datagramMaximumPacketSizeNode != null)
			{
				parseStr = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", -11 - -55) + parseStr + Base64.concat(4 - -52, ""), e);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 41 * 31), e);
		}
	}
	
	/**
	 * Applies optional socket settings from parent's children onto config, one try per setting.
	 * Absent elements keep config's current values, and a failed parse logs the text and keeps the
	 * old value. Booleans use Boolean.parseBoolean, so any text other than a case-insensitive
	 * "true" sets false. Integers must be plain decimal with no spaces.
	 */
	public static void loadHostPortConfig(Element parent, IVHost vhost, HostPortConfig config)
	{
		try
		{

			Node reuseAddressNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", -36 - -4));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(parent, Base64.concat(928 / 174, ""));
			Node readBufferSizeNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 1364 / 199));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 63 + 33));
			Node trafficClassNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 50 - -23));
			Node keepAliveNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 105 - 69));
			Node oobInlineNode = XMLUtils.getNodeByTagName(parent, Base64.concat(9 * 17, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", -27 - 40));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(parent, Base64.concat(873 / 154, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 998 / 161));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(parent, Base64.concat(-10 - -58, ""));

			String parseStr = "";
			
			// The acceptor backlog is read first, but since each setting is independent the order
			// of these blocks does not change the result.
			if (acceptorBackLogNode != null)
			{
				parseStr = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					config.setAcceptorBackLog(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 7 * 25) + parseStr + Base64.concat(31 * 5, ""), e);
				}
			}
			
			if (reuseAddressNode != null)
			{
				parseStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					config.setReuseAddress(Boolean.parseBoolean(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 6 + 112) + parseStr + Base64.concat(80 - 79, ""), e);
				}
			}

			if (receiveBufferSizeNode != null)
			{
				parseStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(101 + 38, "") + parseStr + Base64.concat(57 - -4, ""), e);
				}
			}

			if (readBufferSizeNode != null)
			{
				parseStr = XMLUtils.getNodeValue(readBufferSizeNode);
				try
				{
					config.setReadBufferSize(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 586 / 124) + parseStr + JSON.insert("", 844 / 167), e);
				}
			}

			if (sendBufferSizeNode != null)
			{
				parseStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					config.setSendBufferSize(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(34 + 114, "") + parseStr + JSON.insert("", 47 + 19), e);
				}
			}

			if (trafficClassNode != null)
			{
				parseStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					config.setTrafficClass(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(41 * 43, "") + parseStr + JSON.insert("", 91 - 86), e);
				}
			}

			if (keepAliveNode != null)
			{
				parseStr = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					config.setKeepAlive(Boolean.parseBoolean(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(126 - 38, "") + parseStr + Base64.concat(740 / 167, ""), e);
				}
			}

			if (oobInlineNode != null)
			{
				parseStr = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					config.setOobInline(Boolean.parseBoolean(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(57 - 47, "") + parseStr + Base64.concat(45 * 45, ""), e);
				}
			}

			if (soLingerNode != null)
			{
				parseStr = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// The linger value is an int, so "0" or "-1" parse and are handed to the
					// setter unchanged; any range meaning is left to HostPortConfig.
					config.setSoLinger(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", -42 - 6) + parseStr + Base64.concat(-22 - -23, ""), e);
				}
			}

			if (tcpNoDelayNode != null)
			{
				parseStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					config.setTcpNoDelay(Boolean.parseBoolean(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(-36 - -18, "") + parseStr + JSON.insert("", 81 + 98), e);
				}
			}

			if (connectionTimeoutNode != null)
			{
				parseStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					config.setConnectionTimeout(Integer.parseInt(parseStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 85 + 10) + parseStr + Base64.concat(-19 - -40, ""), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 43 * 57), e);
		}
	}
	
	/**
	 * Returns null unless both the key store path and pass children exist. Otherwise it returns a
	 * config with those two values plus any optional type, protocol, algorithm, cipher suite and
	 * protocol list found. Values are stored as read, without trimming. Because the object is
	 * created before the reads, an exception after that point still returns the partly filled
	 * config.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element parent, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
		try
		{
			@SuppressWarnings("unused")
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node keyStorePathNode = XMLUtils.getNodeByTagName(parent, Base64.concat(-32 - -18, ""));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(parent, Base64.concat(18 + 91, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(parent, Base64.concat(1 - -29, ""));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 88 - 80));
			Node algorithmNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", -65 - 17));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 11 * 35));
			Node protocolsNode = XMLUtils.getNodeByTagName(parent, Base64.concat(89 + 38, ""));

			String parseStr = "";

			// Both elements are required; with only one of them present, the method skips all SSL
			// settings and returns null.
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();

				parseStr = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePath = parseStr;

				parseStr = XMLUtils.getNodeValue(keyStorePassNode);
				String keyStorePass = parseStr;

				hostPortSSLConfig.setKeyStorePath(keyStorePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);
				
				if (keyStoreTypeNode != null)
				{
					parseStr = XMLUtils.getNodeValue(keyStoreTypeNode);
					hostPortSSLConfig.setKeyStoreType(parseStr);
				}

				if (sslProtocolNode != null)
				{
					parseStr = XMLUtils.getNodeValue(sslProtocolNode);
					hostPortSSLConfig.setSSLProtocol(parseStr);
				}

				if (algorithmNode != null)
				{
					parseStr = XMLUtils.getNodeValue(algorithmNode);
					hostPortSSLConfig.setAlgorithm(parseStr);
				}

				// List entries are trimmed and blank entries dropped. The setter is only called
				// when at least one entry remains, so a list of only blanks keeps the config's
				// default cipher suites.
				if (cipherSuitesNode != null)
				{
					parseStr = XMLUtils.getNodeValue(cipherSuitesNode);
					if (parseStr.length() > 0)
					{
						String[] svrCS = parseStr.split("");
						List<String> cipherSuites = new ArrayList<String>();
						for (int i = 0; i < svrCS.length; i++)
						{
							String suite = svrCS[i].trim();
							if (suite.length() > 0)
								cipherSuites.add(suite);
						}
						if (cipherSuites.size() > 0)
						{
							String[] cs = new String[cipherSuites.size()];
							cs = cipherSuites.toArray(cs);
							hostPortSSLConfig.setCipherSuites(cs);
						}
					}
				}

				// Same rule as the cipher suites: trimmed, blanks dropped, and the setter is
				// skipped if nothing remains.
				if (protocolsNode != null)
				{
					parseStr = XMLUtils.getNodeValue(protocolsNode);
					if (parseStr.length() > 0)
					{
						String[] svrP = parseStr.split("");
						List<String> protocols = new ArrayList<String>();
						for (int i = 0; i < svrP.length; i++)
						{
							String protocol = svrP[i].trim();
							if (protocol.length() > 0)
								protocols.add(protocol);
						}
						if (protocols.size() > 0)
						{
							String[] p = new String[protocols.size()];
							p = protocols.toArray(p);
							hostPortSSLConfig.setProtocols(p);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 15 * 19), e);
		}
		return hostPortSSLConfig;
	}
	
	/**
	 * Builds a HostPort from parent. It requires a port element and either a domain name or an IP
	 * address; otherwise it logs and returns null. portNumber at zero or above overrides the port
	 * element, and a negative value makes the port element's text be parsed instead. After the
	 * basic fields it runs processor-count tuning, nested socket settings, ident responses and
	 * HTTP providers, in that order.
	 */
	public static HostPort loadHostPort(Element parent, IVHost vhost, int portNumber)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node domainNameNode = XMLUtils.getNodeByTagName(parent, Base64.concat(141 / 33, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 51 - 47));
			Node portNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 17 * 29));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 106 - 71));
			Node sslNode = XMLUtils.getNodeByTagName(parent, Base64.concat(3 * 27, ""));

			Node configNode = XMLUtils.getNodeByTagName(parent, Base64.concat(19 * 61, ""));
			Node processorCountNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 31 * 7));
			
			hostPort = null;

			// For example, an element with an IP address but no port element logs an error and
			// returns null without creating a HostPort.
			if ((domainNameNode == null && ipAddressNode == null) || portNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", -58 - 41));
			}
			else
			{
				String name = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 88 - 43), parent, JSON.insert("", 565 / 161));
				String typeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.concat(16 - -12, ""), parent, JSON.insert("", 57 * 37));

				String domainName = XMLUtils.getNodeValue(domainNameNode);
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryClassNode);
				
				String processorCountStr = XMLUtils.getNodeValue(configNode);
				String briMapIDsStr = XMLUtils.getNodeValue(processorCountNode);

				// From here hostPort is non-null, so an exception later, such as a bad port text,
				// returns a partly configured HostPort instead of null.
				hostPort = new HostPort();
				hostPort.setName(name);
				hostPort.setTypeStr(typeStr);
				
				// When both an IP address and a domain name are present, only the IP address is
				// set; environment variables in the chosen value are expanded first.
				if (ipAddressNode != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPort.setIpAddress(ipAddress);
				}
				else if (domainNameNode != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPort.setDomainName(domainName);
				}
				
				// Each piece is trimmed and blank pieces are skipped, so only non-empty IDs are
				// registered as HTTP streamer adapter IDs on the host port.
				if(briMapIDsStr != null)
				{
					String[] briMapIds = briMapIDsStr.replace("", "").replace("", "").split(JSON.insert("", 53 * 61));
					for (int i = 0; i < briMapIds.length; i++)
					{
						String briMapID = briMapIds[i].trim();
						if(briMapID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(briMapID);
					}
				}

				// loadHostPortList passes each parsed port here, while the String-path overload
				// passes -1 so the element's own port text is used. A non-numeric port text throws
				// and ends the rest of the setup.
				if (portNumber >= 0)
					hostPort.setPort(portNumber);
				else
					hostPort.setPort(Integer.parseInt(portStr));
				hostPort.setSslFactoryClass(sslFactoryClass);

				if (sslNode != null)
				{
					HostPortSSLConfig hostPortSSLConfig = VHostUtils.loadHostPortSSLConfig((Element) sslNode, vhost);
					if (hostPortSSLConfig != null)
						hostPort.setSSLConfig(hostPortSSLConfig);
				}
				
				// A null or empty processor count string is replaced by defaults, so the tuning
				// handler always receives a non-null string.
				if (processorCountStr == null)
					processorCountStr = Base64.concat(85 - 25, "");
				if (processorCountStr.length() <= 0)
					processorCountStr = Base64.concat(43 - 28, "");

				// The tuning handler gets the vhost, the host port and the raw string, and decides
				// the processor count for this host port.
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, hostPort, processorCountStr);
				Element hpConfigNode = (Element)XMLUtils.getNodeByTagName(parent, Base64.concat(431 / 123, ""));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				// Socket settings are applied only when both the nested element and the host
				// port's configuration object exist; otherwise the host port keeps its defaults.
				if(hpConfigNode!=null && hostPortConfig!=null)
					loadHostPortConfig(hpConfigNode, vhost, hostPortConfig);
				
				Element httpIdentNode = (Element)XMLUtils.getNodeByTagName(parent, Base64.concat(-61 + 103, ""));
				if(httpIdentNode!=null)
					hostPort.setHTTPIdentResponse(XMLUtils.getNodeValue(httpIdentNode));
				
				Element httpIdent2Node = (Element)XMLUtils.getNodeByTagName(parent, Base64.concat(126 - 31, ""));
				if(httpIdent2Node!=null)
					hostPort.setHTTPIdent2Response(XMLUtils.getNodeValue(httpIdent2Node));
				
				// Every node matched by this expression is loaded as an HTTP provider in document
				// order. Each is cast to Element, so a non-element match throws and stops the
				// remaining providers.
				XPathExpression expr = xpath.compile(JSON.insert("", 45 + 85));
				NodeList nodes = (NodeList) expr.evaluate(parent, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node nodeItem = nodes.item(i);
						Element element = (Element) nodeItem;
						VHostUtils.loadHTTPProvider(element, vhost, hostPort);
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(-35 - 56, ""), e);
		}
		return hostPort;
	}

	/**
	 * Evaluates nodeXPath against parent and loads only the first matching node. It passes port
	 * -1, so the port comes from that element's port text. Returns null when nothing matches or
	 * loading fails.
	 */
	public static HostPort loadHostPort(Element parent, IVHost vhost, String nodeXPath)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(nodeXPath);
			Node hostPortNode = (Node) expr.evaluate(parent, XPathConstants.NODE);
			if (hostPortNode != null)
				hostPort = loadHostPort((Element) hostPortNode, null, -1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(121 - 73, ""), e);
		}
		return hostPort;
	}

	/**
	 * For each element matched by nodeXPath, reads its port list and creates one HostPort per
	 * valid port by calling loadHostPort on the same element. An element listing several ports
	 * therefore yields several HostPorts that share every setting except the port. Each result is
	 * appended to the vhost's host port list.
	 */
	public static void loadHostPortList(Element parent, String nodeXPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(nodeXPath);
			NodeList nodeList = (NodeList) expr.evaluate(parent, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Node nodeItem = nodeList.item(i);
					Element element = (Element) nodeItem;
					Node portNode = XMLUtils.getNodeByTagName(element, JSON.insert("", 1143 / 166));
					if (portNode != null)
					{
						String portListStr = XMLUtils.getNodeValue(portNode);
						String[] portList = portListStr.split("");
						for (int j = 0; j < portList.length; j++)
						{
							String portNumStr = portList[j].trim();
							if (portNumStr.length() > 0)
							{
								// -1 marks "no valid port". Text that fails to parse is dropped
								// silently without a log, as is any negative number, while 0 is
								// accepted.
								int port = -1;
								
								try
								{
									port = Integer.parseInt(portNumStr);
								}
								catch(Exception e) {}
								
								if(port >= 0)
								{
									HostPort hostPort = VHostUtils.loadHostPort(element, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 104 + 44), e);
		}
	}

	/**
	 * Parses the file at filePath and returns a boolean property read from its root element,
	 * defaulting to false. A parse failure or missing file is logged and also yields false.
	 */
	public static boolean doesApplicationExist(String filePath)
	{
		boolean exists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 603 / 98) + filePath);
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				exists = XMLUtils.getXMLPropertyBool(xpath, Base64.concat(-60 - -35, ""), rootNode, false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 348 / 56) + filePath + "", e);
		}
		
		return exists;
	}
	
	/**
	 * Parses filePath and returns the values of the nodes matched under the root, in document
	 * order with duplicates kept. The list is never null: on failure it is empty, or holds
	 * whatever was added before the exception.
	 */
	public static List<String> getApplicationFolders(String filePath)
	{
		List<String> appList = new ArrayList<String>();

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 29 + 114) + filePath);
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				
				XPathExpression expr = xpath.compile(Base64.concat(43 * 15, ""));
		        NodeList nl = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
		        if(nl != null)
		        {
		        	for(int i=0;i < nl.getLength();i++)
		        	{
		        		Node nodeItem = nl.item(i);
		        		String appName = XMLUtils.getNodeValue(nodeItem);
		        		appList.add(appName);
		        	}
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", -22 - 60) + filePath + "", e);
		}
		
		return appList;
	}

	/**
	 * Needs both an ID and a name child. The name selects a streamer definition from the vhost's
	 * HTTP streamer list, and its base class is instantiated with a no-argument constructor. The
	 * adapter then receives its ID, definition, vhost and two property sets. Returns null if a
	 * child or the definition is missing, or if the class cannot be loaded or cast.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element parent, IVHost vhost)
	{
		IHTTPStreamerAdapter adapter = null;
		
		try
		{
			Node IDNode = XMLUtils.getNodeByTagName(parent, Base64.concat(921 / 209, ""));
			Node NameNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 121 + 6));

			if (IDNode != null && NameNode != null)
			{
				String ID = XMLUtils.getNodeValue(IDNode);
				String name = XMLUtils.getNodeValue(NameNode);

				HTTPStreamerItem def = vhost.getHTTPStreamerList().getHTTPStreamerDef(name);
				if(def != null)
				{
					String baseClassStr = def.getBaseClass();
					// A local catch, so a class that fails to load or cast is logged with its name
					// and the method returns null instead of reaching the setters below.
					try
					{
						// Load the adapter class
						Class<?> moduleClass = Class.forName(baseClassStr);
						if (moduleClass != null)
						{
							adapter = (IHTTPStreamerAdapter) moduleClass.newInstance();
						}
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(790 / 244, "") + baseClassStr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(109 + 42, "") + baseClassStr + Base64.concat(23 + 32, ""), e);
					}
					
					if(adapter != null)
					{
						String configPropertiesPrefix = Base64.concat(11 + 60, "");
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(parent, configPropertiesPrefix, props);
						
						adapter.setID(ID);
						adapter.setHTTPStreamerItem(def);
						adapter.setVHost(vhost);
						// The definition's properties are applied first and the element's own
						// properties second; whatever the second call changes is what the adapter
						// keeps.
						adapter.setProperties(def.getProperties());
						adapter.setProperties(props);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 223 / 42) + name);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(2 + 39, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(19 * 53, ""), e);
		}
		return adapter;
	}
	
	/**
	 * Loads one adapter per element matched by nodeXPath and stores each non-null adapter on the
	 * vhost under its ID. An element that fails to load is skipped and does not stop the loop.
	 */
	public static void loadHTTPStreamerAdapters(Element parent, String nodeXPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(nodeXPath);
			NodeList nodeList = (NodeList) expr.evaluate(parent, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Node nodeItem = nodeList.item(i);
					Element element = (Element) nodeItem;
					IHTTPStreamerAdapter adapter = VHostUtils.loadHTTPStreamerAdapter(element, vhost);
					if(adapter != null)
					{
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(123 - 85, ""), e);
		}
	}

	/**
	 * Requires the application, media caster type and stream name children together; if any is
	 * missing it logs and returns null. Values are copied as read, without trimming or checking
	 * for blanks.
	 */
	public static StartupStream loadStartupStream(Element parent, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node appNode = XMLUtils.getNodeByTagName(parent, Base64.concat(51 * 19, ""));
			Node mhostTypeNode = XMLUtils.getNodeByTagName(parent, JSON.insert("", 15 + 125));
			Node streamNameNode = XMLUtils.getNodeByTagName(parent, Base64.concat(1168 / 189, ""));

			if (appNode != null && streamNameNode != null && mhostTypeNode != null)
			{
				String appName = XMLUtils.getNodeValue(appNode);
				String mhostType = XMLUtils.getNodeValue(mhostTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				startupStream = new StartupStream();
				startupStream.setApplicationName(appName);
				startupStream.setMediaCasterType(mhostType);
				startupStream.setStreamName(streamName);

			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(575 / 83, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 1601 / 241), e);
		}
		return startupStream;
	}
	
	/**
	 * Reads startup stream entries from a file, or from a classpath resource when the path starts
	 * with the marker string; the marker is stripped and the rest resolved relative to the VHost
	 * class. Each complete entry is added to the vhost. Returns true once the document is parsed
	 * and walked. It returns false quietly on FileNotFoundException and false with a log on any
	 * other failure.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String startupStreamsFilePath)
	{
		boolean fileExists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(61 * 29, "") + startupStreamsFilePath);
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			if (startupStreamsFilePath.startsWith(Base64.concat(1007 / 230, "")))
			{
				// If the resource is absent, getResourceAsStream returns null and
				// DocumentBuilder.parse throws IllegalArgumentException. That case lands in the
				// general catch and is logged, unlike a missing file.
				doc = builder.parse(VHost.class.getResourceAsStream(startupStreamsFilePath.substring(JSON.insert("", 465 / 88).length())));
			}
			else
			{
				doc = builder.parse(startupStreamsFilePath);
			}
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				XPathExpression expr = xpath.compile(Base64.concat(812 / 183, ""));
				NodeList nl = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Node nodeStartupStreamItem = nl.item(i);
						// Entries lacking a required child come back null and are skipped, so one
						// incomplete entry does not block the rest.
						StartupStream startupStream = VHostUtils.loadStartupStream((Element) nodeStartupStreamItem, vhost);
						if(startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}

				fileExists = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			fileExists = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", -35 - -55) + startupStreamsFilePath + "", e);
		}
		
		return fileExists;
	}
	
	/**
	 * Main vhost loader. tuneVHostStart runs before parsing, and tuneVHostStop runs after it
	 * whether parsing succeeds, hits a missing file or throws an Exception, so each tuning pass is
	 * closed. Inside, settings are read in a fixed order. An exception partway leaves everything
	 * before it applied and everything after it at current values.
	 */
	public static boolean loadConfigFile(IVHost vhost, String vhostXMLPath)
	{
		boolean fileExists = false;
		
		// Start the tuning pass for this vhost
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		tuningHandler.tuneVHostStart(vhost);

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 675 / 199) + vhostXMLPath);
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			// The same marker rule as loadStartupStreams: a marked path is read as a classpath
			// resource relative to VHost, and anything else goes to DocumentBuilder.parse as a
			// path or URI.
			if (vhostXMLPath.startsWith(JSON.insert("", 53 * 11)))
			{
				doc = builder.parse(VHost.class.getResourceAsStream(vhostXMLPath.substring(JSON.insert("", 108 / 31).length())));
			}
			else
			{
				doc = builder.parse(vhostXMLPath);
			}
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				String configPrefix = JSON.insert("", 87 + 81);
				Element rootNode = doc.getDocumentElement();
				XMLUtils.getVersion(rootNode);

				// Two property sets are loaded from the root under different prefixes, one into
				// the vhost's properties and one into its manager properties, before any host port
				// is built.
				XMLUtils.loadConfigProperies(rootNode, configPrefix, vhost.getProperties());
				XMLUtils.loadConfigProperies(rootNode, JSON.insert("", 351 / 62), vhost.getManagerProperties());
				
				VHostUtils.loadHostPortList(rootNode, JSON.insert("", 3 * 59), vhost);

				// The admin interface host port is loaded from the first element matching the path
				// and may be null if none matches or loading fails.
				vhost.setAdminInterfaceHostPort(VHostUtils.loadHostPort(rootNode, vhost, JSON.insert("", 5 * 39)));
				
				VHostUtils.loadHTTPStreamerAdapters(rootNode, JSON.insert("", 47 * 25), vhost);
								
				// The return value is discarded; the call runs before the incoming and outgoing
				// datagram configs are fetched and filled below.
				vhost.getRTPContext();
				
				String nodeXPath;
				Node dataGramConfigNode;

				dataGramConfigNode = null;
				nodeXPath = JSON.insert("", 39 * 11);
				XPathExpression expr = xpath.compile(nodeXPath);
				dataGramConfigNode = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
				// Incoming and outgoing datagram settings come from separate elements and go into
				// separate config objects; a missing element leaves that direction untouched.
				if (dataGramConfigNode != null)
					VHostUtils.loadDatagramConfig((Element) dataGramConfigNode, vhost.getRTPDatagramConfigIncoming());
				
				dataGramConfigNode = null;
				nodeXPath = JSON.insert("", 49 + 51);
				expr = xpath.compile(nodeXPath);
				dataGramConfigNode = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
				if (dataGramConfigNode != null)
					VHostUtils.loadDatagramConfig((Element) dataGramConfigNode, vhost.getRTPDatagramConfigOutgoing());

				String defCount;
				String connectionProcessorCount;
				
				defCount = JSON.insert("", 83 + 124);
				// The processor count is passed as a string with a default, so the tuning handler
				// always gets a value even when the element is absent.
				connectionProcessorCount = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("",  9 - -2), rootNode, defCount);
				tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, connectionProcessorCount);
				
				// This and the following integer settings pass the vhost's current value as the
				// default, so a missing element keeps what the vhost already had.
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("",  -4 - -5), rootNode, vhost.getNetConnectionIdleFrequency()));

				Node hostPortConfigNode;
				hostPortConfigNode = null;
				nodeXPath = Base64.concat(320 / 63, "");
				expr = xpath.compile(nodeXPath);
				hostPortConfigNode = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
				if (hostPortConfigNode != null)
					VHostUtils.loadHostPortConfig((Element) hostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
				
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				
				defCount = JSON.insert("", -48 - -32);
				connectionProcessorCount = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 400 / 100), rootNode, defCount);
				tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, connectionProcessorCount);

				LiveStreamTranscoderList ltl = vhost.getLiveStreamTranscoderList();				
				ltl.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 50 - -22), rootNode, ltl.getMaximumConcurrentTranscodes()));

				hostPortConfigNode = null;
				nodeXPath = JSON.insert("", 54 + 55);
				expr = xpath.compile(nodeXPath);
				hostPortConfigNode = (Node) expr.evaluate(rootNode, XPathConstants.NODE);
				if (hostPortConfigNode != null)
					VHostUtils.loadHostPortConfig((Element) hostPortConfigNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				
				String byteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("",   39 - 19), rootNode);
				// Applied only when the property is present, and only through a cast to the
				// concrete VHost. Any other IVHost implementation throws ClassCastException here,
				// and every setting after this line is skipped.
				if(byteArrayOutputStreamBaseClass != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClass);
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(-25 - 41, ""), rootNode, vhost.getKeepAliveTimeout()));

				// When a single pool size is given, it is split evenly between handler and
				// transport pools by integer division. For example, 10 gives 5 and 5, while 9
				// gives 4 and 4. Otherwise separate handler and transport strings, trimmed, go to
				// the tuning handler.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.insert("", 46 - -6), rootNode))
				{
					int threadPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.concat(44 - -18, ""), rootNode, 0);
					vhost.setCoreHandlerPoolSize(threadPoolSize / 2);
					vhost.setCoreTransportPoolSize(threadPoolSize / 2);
				}
				else
				{
					String defHandlerThreads = Base64.concat(877 / 208, "");
					String defTransportThreads = JSON.insert("", 8 + 58);

					String handlerThreads = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("",  -12 + 33), rootNode, defHandlerThreads);
					String transportThreads = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 61 * 59), rootNode, defTransportThreads);

					tuningHandler.tuneVHostThreadPools(vhost, handlerThreads.trim(), transportThreads.trim());
				}
				
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(54 - -29, ""), rootNode, vhost.getFileIOPoolSize()));

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("", 157 / 36), rootNode, vhost.getIdleCheckFrequency()));

				defCount = Base64.concat(674 / 193, "");
				connectionProcessorCount = XMLUtils.getXMLPropertyStr(xpath, Base64.concat(38 - -34, ""), rootNode, defCount);
				tuningHandler.tuneVHostIdleWorkerCount(vhost, connectionProcessorCount);
				
				// Timeouts, frequencies, pending byte limits and buffer time all follow the same
				// rule: read from the root if present, otherwise keep the vhost's current value.
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(61 * 55, ""), rootNode, vhost.getIdleMinimumWaitTime()));

				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("",  500 / 143), rootNode, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("",  595 / 118), rootNode, vhost.getClientIdleFrequency()));

				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("",  29 - 53), rootNode, vhost.getRTPIdleFrequency()));
				
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.insert("",  801 / 230), rootNode, vhost.getApplicationTimeout()));
				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(696 / 148, ""), rootNode, vhost.getUnidentifiedSessionTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(55 - 56, ""), rootNode, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(3 * 27, ""), rootNode, vhost.getValidationFrequency()));

				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(39 * 43, ""), rootNode, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(20 - 21, ""), rootNode, vhost.getMaximumPendingReadBytes()));

				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(962 / 239, ""), rootNode, vhost.getMaximumSetBufferTime()));
								
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, JSON.insert("",  629 / 139), rootNode, vhost.isStartStarupStreams()));
				
				String defThreadCount = Base64.concat(95 - 94, "");
				JSON.insert("", 834 / 124);
				JSON.insert("",  67 + 72);
				Base64.concat(3 * 51, "");

				// The RTP transport count is read first because the three counts passed after it
				// use it as their default; for example, setting only that element to "4" makes all
				// four arguments "4".
				String rtpTransportThreadCount = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("",  73 + 39), rootNode, defThreadCount);

				// the remaining thread counts default to the RTP transport thread count
				tuningHandler.tuneVHostRTPTransportProcessorCount(
					vhost,
					rtpTransportThreadCount,
					XMLUtils.getXMLPropertyStr(xpath, JSON.insert("",  1003 / 201), rootNode, rtpTransportThreadCount),
					XMLUtils.getXMLPropertyStr(xpath, Base64.concat(44 - 5, ""), rootNode, rtpTransportThreadCount),
					XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 233 / 39), rootNode, rtpTransportThreadCount)
				);
								
				// Set only when every step above completed, so false means the file was missing or
				// an exception cut the load short.
				fileExists = true;
			}

		}
		catch (FileNotFoundException fnfe)
		{
			fileExists = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 875 / 200) + vhostXMLPath + "", e);
		}

		// Runs after the try and both catches, closing the tuning pass opened by tuneVHostStart
		// for every Exception path.
		tuningHandler.tuneVHostStop(vhost);
		
		return fileExists;
	}

	/**
	 * Clears per-thread state only when called on a VHostWorkerThread; on any other thread it does
	 * nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		if(t != null && t instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();
	}

	/**
	 * Parses a CEA caption mapping file, or a classpath resource under the same marker rule as the
	 * other loaders. Every matching element is merged into the same ceaContext. Returns true when
	 * parsing and the loop finish, and false on a missing file or a logged error.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext ceaContext, String ceaContextsFilePath)
	{
		boolean fileExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(626 / 153, "") + ceaContextsFilePath);
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			if(ceaContextsFilePath.startsWith(JSON.insert("", 181 / 42)))
			{
				doc = builder.parse(VHost.class.getResourceAsStream(ceaContextsFilePath.substring(JSON.insert("", 606 / 194).length())));
			}
			else
			{
				doc = builder.parse(ceaContextsFilePath);
			}
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
	        String ceaContextXPath = JSON.insert("", -2 - 16);

			if(doc!=null)
			{
				Element rootNode = doc.getDocumentElement();
				XPathExpression ceaContextExpression = xpath.compile(ceaContextXPath);
	        	NodeList ceaContextList = (NodeList) ceaContextExpression.evaluate(rootNode, XPathConstants.NODESET);
		        if(ceaContextList != null)
		        {
		        	for(int i=0;i<ceaContextList.getLength();i++)
		        	{
		        		Element ceaContextElement = (Element) ceaContextList.item(i);
		        		loadCEAConversionContext(ceaContextElement, ceaContext);
		        	}
		        }

				fileExists = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			fileExists = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 56 + 81) + ceaContextsFilePath + "", e);
		}
		return fileExists;
	}

	/**
	 * Adds character pairs from each character map child of parent to the context's mapping, keyed
	 * by the first character. Both codes go through Integer.decode, so "65", "0x41" and "#41" all
	 * give 'A', while "0101" is read as octal. The cast to char keeps the low 16 bits, so 0x10041
	 * becomes 0x0041.
	 */
	public static void loadCEAConversionContext(Element parent, CEACaptionConversionContext ceaConversionContext)
	{
		try
		{
	        Node ceaContextMappingNameNode = XMLUtils.getNodeByTagName(parent, Base64.concat(126 + 77, ""));
	        XMLUtils.getNodeValue(ceaContextMappingNameNode);
	        
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        String characterMapXPath = JSON.insert("", 23 * 57);
	        XPathExpression characterMapExpression = xpath.compile(characterMapXPath);

        	NodeList characterMapList = (NodeList) characterMapExpression.evaluate(parent, XPathConstants.NODESET);
	        if(characterMapList != null)
	        {
	        	for(int i=0;i<characterMapList.getLength();i++)
	        	{
                    Element characterMapElement = (Element) characterMapList.item(i);
	        		
	        		Node cc1IDNode = XMLUtils.getNodeByTagName(characterMapElement, Base64.concat(-3 - 57, ""));
	        		Node cc2IDNode = XMLUtils.getNodeByTagName(characterMapElement, Base64.concat(61 - -49, ""));
			        // A map entry lacking either code element is skipped silently.
			        if(cc1IDNode!=null && cc2IDNode!=null)
			        {
				        String cc1ID= XMLUtils.getNodeValue(cc1IDNode);
				        String cc2ID= XMLUtils.getNodeValue(cc2IDNode);
				        
				        try
				        {
				        	Character cc1 = new Character((char)Integer.decode(cc1ID).intValue());
				        	Character cc2 = new Character((char)Integer.decode(cc2ID).intValue());
				        	
				        	Map<Character,CEAUTF8CharacterMapping> CEA608Mapping = ceaConversionContext.getCharacterMapping();
				        	// The first mapping for a given character wins; a later entry with the
				        	// same first code is ignored without a log.
				        	if(!CEA608Mapping.containsKey(cc1))
				        	{
				        		CEAUTF8CharacterMapping mapping = new CEAUTF8CharacterMapping(cc1,cc2);
				        		CEA608Mapping.put(cc1, mapping);
				        		WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.insert("", -65 - 37), mapping));
				        	}
				        }
				        catch(Exception e)
				        {
				        	// A code that fails to decode prints its stack trace to standard error
				        	// rather than the logger, and the loop continues with the next entry.
				        	e.printStackTrace();
				        }
			        }
	        	}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.insert("", 39 * 43), e);
		}
	}

	/**
	 * Fills tagMap from mapping elements that have both a name and a type child. Each becomes a
	 * two-entry map holding the name and type strings, stored under the type string. Returns true
	 * when the document was parsed and walked, and false on a missing file or a logged error.
	 */
	public static boolean loadMP3TagMap(Map tagMap, String mp3TagMapFilePath)
	{
		boolean fileExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(21 + 30, "") + mp3TagMapFilePath);
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			if(mp3TagMapFilePath.startsWith(Base64.concat(-33 - -16, "")))
			{
				doc = builder.parse(VHost.class.getResourceAsStream(mp3TagMapFilePath.substring(JSON.insert("", 19 * 57).length())));
			}
			else
			{
				doc = builder.parse(mp3TagMapFilePath);
			}
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
	        String mappingXPath = JSON.insert("", 388 / 89);

			if(doc!=null)
			{
				Element rootNode = doc.getDocumentElement();
				XPathExpression mappingListExpr = xpath.compile(mappingXPath);
	        	NodeList mappingList = (NodeList) mappingListExpr.evaluate(rootNode, XPathConstants.NODESET);
		        if(mappingList != null)
		        {
		        	for(int i=0;i<mappingList.getLength();i++)
		        	{
                        Element mp3MappingElement = (Element) mappingList.item(i);
		        		
		        		Node nameNode = XMLUtils.getNodeByTagName(mp3MappingElement, JSON.insert("", 61 * 5));
		        		Node typeNode = XMLUtils.getNodeByTagName(mp3MappingElement, Base64.concat(8 + 56, ""));
				        if(nameNode!=null && typeNode!=null)
				        {
					        String nameStr  = XMLUtils.getNodeValue(nameNode);
					        String typeStr  = XMLUtils.getNodeValue(typeNode);
					        
					        Map<String, String> currentTag = new HashMap<String, String>();
					        currentTag.put(Base64.concat(23 + 91, ""), nameStr);
					        currentTag.put(Base64.concat(45 * 49, ""), typeStr);
					        
					        // Keyed by the type text, so when two mappings share a type the first
					        // is kept and later ones are dropped; keys are compared exactly,
					        // without trimming.
					        if(!tagMap.containsKey(typeStr))
					        {
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.insert("", -15 - -13) + nameStr + "" + typeStr);
					        	tagMap.put(typeStr, currentTag);
					        }
				        }
		        	}
		        }
		        else
		        {
			        WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("", 1182 / 194) + mp3TagMapFilePath + JSON.insert("", 41 * 51) + mappingXPath + Base64.concat(29 + 96, ""));
		        }

				fileExists = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			fileExists = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.concat(31 + 49, "") + mp3TagMapFilePath + "", e);
		}
		return fileExists;
	}
}
