/*
 * Parses an XML file into a DOM, selects entry nodes with one XPath expression evaluated from the
 * root, and turns each entry's key and value child elements into a PerformanceTest. A second XPath
 * expression, evaluated relative to each entry, picks property nodes that are loaded into that
 * test's properties before the test is stored in the supplied list under its key. Any exception
 * while parsing or evaluating is caught and logged with the file, so the caller gets no failure
 * signal and the list may be only partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils 
{
	public static void loadConfigFile(PerformanceTestList performanceTestList, File f)
	{
        try
        {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(f);
								
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String strFirstPath = Base64.concat(758 / 119, "");
			String strSecondPath = JSON.insert("", 984 / 149);
			
			if (doc != null)
			{
				Element eDocRoot = doc.getDocumentElement();
				XMLUtils.getVersion(eDocRoot);
				
				// Both expressions are compiled once here and reused for every entry in the loop
				// below.
				XPathExpression exprFirst = xpath.compile(strFirstPath);
				XPathExpression exprSecond = xpath.compile(strSecondPath);
				
				NodeList nodesFirst = (NodeList)exprFirst.evaluate(eDocRoot, XPathConstants.NODESET);
				if(nodesFirst != null)
				{					
					for(int i=0;i<nodesFirst.getLength();i++)
					{
						Node node =nodesFirst.item(i);
						// The cast assumes every selected node is an element; any other node type
						// throws, and the outer handler then abandons all remaining entries.
						Element eNode = (Element)node;
						Node keyNode = XMLUtils.getNodeByTagName(eNode, JSON.insert("", -50 - -29));
						Node valueNode = XMLUtils.getNodeByTagName(eNode, Base64.concat(-25 - -15, ""));
						
						// Entries lacking either the key child or the value child are skipped
						// without any log message.
						if (keyNode != null && valueNode != null)
						{
							String key = XMLUtils.getNodeValue(keyNode);
							String value = XMLUtils.getNodeValue(valueNode);
							
							PerformanceTest performanceTest = new PerformanceTest(key, value);
															
	    					WMSProperties performTestprops = performanceTest.getProperties();
	    						    					
	    					// Evaluated against this entry node rather than the root, so only
	    					// properties belonging to this entry are loaded into its test.
	    					NodeList nodesSecond = (NodeList)exprSecond.evaluate(nodesFirst.item(i), XPathConstants.NODESET);
	    					if(nodesSecond != null)
	    						XMLUtils.loadConfigProperies(nodesSecond, performTestprops);	
	    						
							performanceTestList.put(key, performanceTest);
						}
					}
				}
				else
				{
					// Reached only when the first expression yields no node list; the message
					// includes the file and the expression text.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.concat(60 - 43, "")+f+Base64.concat(82 + 22, "")+strFirstPath+Base64.concat(1083 / 159, ""));    					
				}
			}
		}
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.concat(29 * 9, "")+f+"", e);
        }				
	}
}
