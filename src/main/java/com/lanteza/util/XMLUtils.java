package com.lanteza.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;

/*
 * DOM / XPath helpers for the XML configuration files.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/*
	 * The configuration version of a root element (its version attribute), or null.
	 */
	public static String getVersion(Element root)
	{
		if (root == null || !root.hasAttribute("version"))
			return null;
		return root.getAttribute("version");
	}

	/*
	 * The child element of node with the given tag name, else the first such element further below, or null.
	 */
	public static Element getNodeByTagName(Node node, String tagName)
	{
		// Direct children win over deeper matches with the same tag.
		if (node == null)
			return null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && tagName.equals(child.getNodeName()))
				return (Element)child;
		}
		// The descendant search runs in document order and takes the first hit. Nodes other than
		// an Element or Document have no such search and give null.
		NodeList list = null;
		if (node instanceof Element)
			list = ((Element)node).getElementsByTagName(tagName);
		else if (node instanceof org.w3c.dom.Document)
			list = ((org.w3c.dom.Document)node).getElementsByTagName(tagName);
		if (list == null || list.getLength() == 0)
			return null;
		return (Element)list.item(0);
	}

	/*
	 * The text of a node, or null when the node is null or has no text.
	 */
	public static String getNodeValue(Node node)
	{
		// A node with no child gives null, not "". This is how callers tell a missing value from
		// an empty one.
		if (node == null)
			return null;
		Node child = node.getFirstChild();
		if (child == null)
			return null;
		// getTextContent joins the text of all descendants, not just the first child.
		return node.getTextContent();
	}

	public static String getNodeValueByTagName(Node node, String tagName)
	{
		return getNodeValue(getNodeByTagName(node, tagName));
	}

	private static Node getXMLPropertyNode(XPath xPath, String expr, Node node)
	{
		try
		{
			// The expression is compiled on every call. A bad expression or evaluation error gives
			// null, so it reads the same as a missing property.
			return (Node)xPath.compile(expr).evaluate(node, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xPath, String expr, Node node)
	{
		return getXMLPropertyNode(xPath, expr, node) != null;
	}

	public static String getXMLPropertyStr(XPath xPath, String expr, Node node)
	{
		return getXMLPropertyStr(xPath, expr, node, null);
	}

	/*
	 * The trimmed text of the node that expr selects below node, or defaultValue when there is none.
	 */
	public static String getXMLPropertyStr(XPath xPath, String expr, Node node, String defaultValue)
	{
		String value = getNodeValue(getXMLPropertyNode(xPath, expr, node));
		return value == null ? defaultValue : value.trim();
	}

	public static int getXMLPropertyInt(XPath xPath, String expr, Node node, int defaultValue)
	{
		String value = getXMLPropertyStr(xPath, expr, node, null);
		try
		{
			// The value is already trimmed. A non-numeric value falls back to defaultValue instead
			// of throwing.
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static long getXMLPropertyLong(XPath xPath, String expr, Node node, long defaultValue)
	{
		String value = getXMLPropertyStr(xPath, expr, node, null);
		try
		{
			return value == null ? defaultValue : Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xPath, String expr, Node node, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xPath, expr, node, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Only "true" or "yes" (any case) and "1" are true. Any other non-empty text, such as
		// "on", is false, not the default.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
	}

	/*
	 * Loads the Property elements (Name, Value, Type: Boolean, Integer, Long, Double or String) that path
	 * selects below root, or the Property children of the elements it selects.
	 */
	public static void loadConfigProperies(Node root, String path, WMSProperties props)
	{
		try
		{
			// Any failure is swallowed. Properties loaded before the failure stay set.
			NodeList nodes = (NodeList)newXPathFactory().newXPath().compile(path).evaluate(root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// An element that is not itself a Property has every descendant Property loaded,
				// at any depth.
				if ("Property".equals(node.getNodeName()))
					loadConfigProperty(node, props);
				else if (node instanceof Element)
					loadConfigProperies(((Element)node).getElementsByTagName("Property"), props);
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		if (nodes == null)
			return;
		for (int i = 0; i < nodes.getLength(); i++)
			loadConfigProperty(nodes.item(i), props);
	}

	private static void loadConfigProperty(Node node, WMSProperties props)
	{
		String name = getNodeValueByTagName(node, "Name");
		// Entries without a Name are skipped. A missing Value is stored as "".
		if (name == null)
			return;
		name = name.trim();
		String value = getNodeValueByTagName(node, "Value");
		value = value == null ? "" : value.trim();
		String type = getNodeValueByTagName(node, "Type");
		type = type == null ? "" : type.trim().toLowerCase();
		try
		{
			// Type is matched case-insensitively, and an unknown or missing type stores the
			// string. Unlike getXMLPropertyBool, only "true" gives Boolean.TRUE here.
			if (type.equals("boolean"))
				props.setProperty(name, Boolean.valueOf(value.equalsIgnoreCase("true")));
			else if (type.equals("integer"))
				props.setProperty(name, Integer.valueOf(value));
			else if (type.equals("long"))
				props.setProperty(name, Long.valueOf(value));
			else if (type.equals("double"))
				props.setProperty(name, Double.valueOf(value));
			else
				props.setProperty(name, value);
		}
		catch (NumberFormatException e)
		{
			// A number that fails to parse, including an empty Value, is stored as its trimmed
			// string instead.
			props.setProperty(name, value);
		}
	}
}
