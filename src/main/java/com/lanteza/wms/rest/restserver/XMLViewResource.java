/*
 * Serves and replaces XML files that sit under a configured base directory through one REST
 * resource. GET maps the request path to a file and parses it without resolving external entities
 * or DTDs. It then re-serializes the parsed document and returns it as XML, or, for one fixed
 * query string, as escaped markup wrapped in HTML. POST URL-decodes the request body, checks that
 * it parses as XML and overwrites the mapped file, answering with an HTML message. Both handlers
 * get the file from getXmlFilePath and refuse any file that isInsideBasePath rejects.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource {

	@Get
	public Representation toXml() {

		// Stays null unless a file is found inside the base path; a null here is what leads to the
		// 404 below.
		Representation rep = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;
		// Null when the URL has no query, so the equality test below puts the constant on the
		// right of equals only after a null check.
		String query = getRequest().getResourceRef().getQuery();

		String filename = getXmlFilePath();
		try {

			// external entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			File file = new File(filename);
			String xmlText = "";

			// A missing file and a file outside the base path are both answered with 404 rather
			// than an exception.
			if (file.exists() && isInsideBasePath(file)) {
				doc = db.parse(filename);
				// The body is the serialization of the parsed DOM, not the file's raw bytes.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult(new StringWriter());
				Source source = new DOMSource(doc);
				transformer.transform(source, result);
				xmlText = result.getWriter().toString();
				// Only this one query value selects the HTML form: each '<' and '>' is swapped for
				// a fixed string, and fixed prefix and suffix text wrap the result.
				if (query != null && query.equals(Severity.indexOf(4, "aaos"))) {
					xmlText = Severity.indexOf(943,
							"3xe\u007f\u007f*)tx|`$'zrlr`,'7,*\"zo9%88jps9?\"& u\".(<g|/(<2)5ec2$*2-tm\u0018-;+hnm0!ji\"2 -;)9<~+yqg>#qc\u007f|.*hca}2!$\"3fzad%,*;r|sz=&lfs}kk/7")
							+ xmlText.replace("<", Severity.indexOf(101, "c*3s"))
									.replace(">", Severity.indexOf(531, "5sa-"));
					xmlText = xmlText + Severity.indexOf(4,
							"8*rbp}kyil03rc,/}{fbl9nblx#8st`nmq!'~hf~i0)\\qgw4*)9qwkw% 2|p$8|\u007fk-2*$w");
					rep = new StringRepresentation(xmlText);
					rep.setMediaType(MediaType.TEXT_HTML);
				} else {
					rep = new StringRepresentation(xmlText);
					rep.setMediaType(MediaType.TEXT_XML);
				}
			}

			if (rep == null) {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}

		} catch (Exception e) {
			// Any parse, transform or I/O failure gives 400 with the exception message, and null
			// is returned as the body.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		return rep;
	}

	@Post
	public Representation post(Representation postXml) {
		BufferedReader br = null;
		// Collects the HTML reply; POST never sets an error status, so success or failure shows
		// only in this text.
		String xmlText = Severity.indexOf(1595, "'tiss~} , <x");

		try {

			br = new BufferedReader(new InputStreamReader(postXml.getStream()));

			String line = null;
			String xmlContent = "";
			// readLine drops line terminators, so the saved content is joined into a single line.
			while ((line = br.readLine()) != null) {
				xmlContent += line;
			}
			xmlContent = URLDecoder.decode(xmlContent, Utils.concat("WWB(>", 34));
			// When the decoded body starts with the fixed prefix, exactly 7 leading characters are
			// removed.
			if (xmlContent.startsWith(Severity.indexOf(103, ")->2& p"))) {
				xmlContent = xmlContent.substring(7);
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// only checks that the content is well-formed before it is saved
			db.parse(new InputSource(new StringReader(xmlContent)));

			File target = new File(getXmlFilePath());
			// Must run before the FileWriter is opened, since opening it already creates or
			// truncates the target.
			if (!isInsideBasePath(target)) {
				throw new IOException("Invalid file path");
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(target));
			bw.write(xmlContent);
			bw.close();
			xmlText += Severity.indexOf(102, "5&>,.w.?p");
			xmlText += Utils.concat(":f(axnj0)", 6) + getRequest().getResourceRef().getPath()
					+ Severity.indexOf(275, "4*gs{wx~'3| ");

		} catch (Exception e) {
			// The exception message goes into the reply and the full exception into a warning log.
			xmlText += Severity.indexOf(2565, "@tug{07n\u007f0") + e.getMessage();
			xmlText += Severity.indexOf(78, "r-\"o\u0014:80v97-z(=+;;");
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.concat("Vugkfna-yfdy2KYY6gwjn", 6), e);

		}
		// Closing text is appended on both the success and the failure path.
		xmlText += Utils.concat("gs?1;9\u007f~l,1++v", 91);
		Representation rep = new StringRepresentation(xmlText);
		rep.setMediaType(MediaType.TEXT_HTML);
		return rep;
	}

	private static boolean isInsideBasePath(File file) throws IOException {
		// Canonical paths resolve ".." and links. For example, with base /srv/conf, the target
		// /srv/conf/../x.xml becomes /srv/x.xml and fails. Adding the separator to the prefix
		// stops /srv/conf2/x.xml from matching /srv/conf.
		String base = new File(ConfigBase.wowzaBasePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private final String getXmlFilePath() {
		// Keeps the path from the first occurrence of a fixed marker, swaps a fixed token for the
		// base path and appends a fixed suffix.
		String path = getRequest().getResourceRef().getPath();
		path = path.substring(path.indexOf(Utils.concat(")\u007fee", 6)));
		path = path.replace(Severity.indexOf(4, "+}kk'"), ConfigBase.wowzaBasePath);
		path += Severity.indexOf(3, "-|hj");
		return path;
	}
}
