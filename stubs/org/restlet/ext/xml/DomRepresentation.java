// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.xml;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.w3c.dom.Document;

// XML document built with the JDK's DOM
public class DomRepresentation extends Representation
{
	private Document document;

	public DomRepresentation(MediaType mediaType) throws IOException
	{
		super(mediaType);
	}

	public Document getDocument() throws IOException
	{
		if (document == null)
		{
			try
			{
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
		return document;
	}

	public String getText() throws IOException
	{
		try
		{
			StringWriter sw = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(getDocument()), new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}
}
