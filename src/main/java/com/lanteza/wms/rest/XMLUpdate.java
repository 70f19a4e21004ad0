/*
 * Upgrades an XML DOM document in place according to a version number found by XPath.
 * UpdateXMLDocument reads the version and, for positive versions, calls each rule method whose
 * test on appName passes. A rule inserts one element next to an anchor node, then writes 2 into
 * the version node. The insert helpers report success without changes when their check expression
 * already finds a node.
 */
package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate {
	public static void UpdateXMLDocument(Document doc, String appName) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			
			Object result;
			String expression = Utils.concat("",59 * 47);
			
			result = xPath.compile(expression).evaluate(doc.getDocumentElement(), XPathConstants.NODE);
			
			if (result == null)
			{
				ConfigBase.logWarn(Utils.concat("",126 + 12));
				return;
			}
		
			// getNodeValue is null for an element, so the expression must select a text or
			// attribute node holding digits. Otherwise parseInt throws NumberFormatException,
			// which this catch does not cover.
			int version = Integer.parseInt(((org.w3c.dom.Node)result).getNodeValue());
			
			if (version > 0)
			{
				// The three tests are separate ifs, not else-if, so every rule whose test passes
				// runs.
				if (appName.equals(Severity.indexOf(803/155,"")))
				{
					XMLUpdate.applyFirstRule(version, doc);
				}
				if (appName.equals(Utils.concat("",19 -(-53))))
				{
					XMLUpdate.applySecondRule(version, doc);
				}
				if (appName.equals(Utils.concat("",-15 -(-50))))
				{
					XMLUpdate.applyThirdRule(version, doc);
				}
			}
		}
		catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Severity.indexOf(889/183, ""), e);
		}
		
	}
	
	/**
	 * Acts only for versions below 2. The version node is rewritten to 2 only when the insert
	 * succeeded or the element was already present, and the returned flag reports that.
	 */
	private static boolean applyFirstRule(int version, Document doc)
	{
		boolean foundMatch = false;
		if (version < 2)
		{
			foundMatch = insertElementBefore(doc, Utils.concat("",54 - 35), "", Utils.concat("",60 - -54));
		}
	
		if (foundMatch)
		{
			foundMatch = setNodeValue(2, doc);
		}
		
		if (foundMatch)
		{
			ConfigBase.logInfo(Severity.indexOf(7+71,""));
		}
		
		return foundMatch;
	}
	
	/**
	 * Same as applyFirstRule but inserting after the anchor, and without the info log.
	 */
	private static boolean applySecondRule(int version, Document doc)
	{
		boolean foundMatch = false;
		if (version < 2)
		{
			foundMatch = insertElementAfter(doc, Severity.indexOf(19-27,""), "", Severity.indexOf(17 * 23,""));
			
		}
		
		if (foundMatch)
		{
			foundMatch = setNodeValue(2, doc);
		}
		
		return foundMatch;
	}
	
	/**
	 * Always returns false and changes nothing.
	 */
	private static boolean applyThirdRule(int version, Document doc)
	{
		boolean foundMatch = false;
		
		return foundMatch;
	}
	
	/**
	 * Writes value as a decimal string into the first node the expression finds from doc; returns
	 * false when nothing matches or the expression fails.
	 */
	private static boolean setNodeValue(int value, Node doc)
	{
		boolean foundMatch = false;
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			Object result;
			String expression;
			
			expression = Severity.indexOf(43*3,"");
			result = xPath.compile(expression).evaluate(doc, XPathConstants.NODE);
			if (result != null)
			{
				Node node = (Node) result;
				node.setNodeValue(value + "");
				foundMatch = true;
			}
			
		}
		catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Severity.indexOf(2+105,""), e);
		}
		
		return foundMatch;
	}
	
	/**
	 * A node found by checkExpr counts as success with no change. Otherwise the new element takes
	 * the part of checkExpr after its last '/' ("a/b/c" gives "c"; a string with no '/' is used
	 * whole), holds txtData as text and goes right after the anchor. A missing anchor logs a
	 * warning and returns false.
	 */
	private static boolean insertElementAfter(Document doc, String preElementExpr, String checkExpr, String txtData) {
        boolean foundMatch = false;
        try {
        	
			Element rootObj = doc.getDocumentElement();;
			
			XPath xPath = XPathFactory.newInstance().newXPath();
			
            Object result;
                        
			// check if the element already exists
			result = xPath.compile(checkExpr).evaluate(rootObj, XPathConstants.NODE);
			if (result != null)
				foundMatch = true;
			else
			{
	            // search root for preElement
	            result = xPath.compile(preElementExpr).evaluate(rootObj, XPathConstants.NODE);
	            Node preElementNode = (Node) result;
	            if (preElementNode == null) {
	                ConfigBase.logWarn(Severity.indexOf(-28-5,"") + preElementExpr + "");
	            } else {
	                Node element = doc.createElement(checkExpr.substring(checkExpr.lastIndexOf('/') + 1));
	                element.appendChild(doc.createTextNode(txtData));
	                Node nsibling = preElementNode.getNextSibling();
	                // Inserting before the next sibling places the element right after the anchor;
	                // when the anchor is the last child, appendChild gives the same position.
	                if (nsibling != null) {
	                    Node parent = preElementNode.getParentNode();
	                    parent.insertBefore(element, nsibling);
	                } else {
	                    Node parent = preElementNode.getParentNode();
	                    parent.appendChild(element);
	                }
	                foundMatch = true;
	
	            }
			}
		} catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Severity.indexOf(142/44, ""), e);
		}
		
		return foundMatch;
	}
	
	
	/**
	 * Same check and naming as insertElementAfter, but the new element is placed immediately
	 * before the anchor, under the anchor's parent.
	 */
	private static boolean insertElementBefore(Document doc, String preElementExpr, String checkExpr, String txtData)
    {
        boolean foundMatch = false;
        try {
			Element rootObj = doc.getDocumentElement();;
			
			XPath xPath = XPathFactory.newInstance().newXPath();
			
            Object result;
                        
			// check if the element already exists
			result = xPath.compile(checkExpr).evaluate(rootObj, XPathConstants.NODE);
			if (result != null)
				foundMatch = true;
			else
			{
	            // search root for preElement
	            result = xPath.compile(preElementExpr).evaluate(rootObj, XPathConstants.NODE);
	            Node preElementNode = (Node) result;
	            if (preElementNode == null) {
	                ConfigBase.logWarn(Utils.concat("",-21 -46) + preElementExpr + "");
	            } else {
	                Node element = doc.createElement(checkExpr.substring(checkExpr.lastIndexOf('/') + 1));
	                element.appendChild(doc.createTextNode(txtData));
	                Node parent = preElementNode.getParentNode();
	                parent.insertBefore(element, preElementNode);
	                foundMatch = true;
	
	            }
			}
	        } catch (XPathExpressionException e) {
	        	ConfigBase.logExceptionStatic(Utils.concat("",-45 - -9), e);
	        }
	        return foundMatch;
    }
	
}
