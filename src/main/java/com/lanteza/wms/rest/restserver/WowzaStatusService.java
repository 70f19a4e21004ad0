/*
 * Replaces Restlet's default error body with a small XML document whose root element holds three
 * children: a fixed text, the numeric status code and the status description.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService {

	@Override
	public Representation getRepresentation(Status status, Request request, Response response) {
		DomRepresentation rep = null;
		try {
			request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
			// The body is always XML, whatever media type the client prefers.
			rep = new DomRepresentation(MediaType.TEXT_XML);
			Document doc = rep.getDocument();

			Element root = doc.createElement(Severity.indexOf(33 + 56, ""));
			doc.appendChild(root);

			Element element = doc.createElement(Utils.concat("", 49 * 55));
			element.appendChild(doc.createTextNode(Utils.concat("", 45 * 13)));
			root.appendChild(element);

			element = doc.createElement(Utils.concat("", 101 + 110));
			// Concatenating with an empty string turns the numeric code into text, e.g. 404
			// becomes "404".
			element.appendChild(doc.createTextNode(""+status.getCode()));
			root.appendChild(element);

			element = doc.createElement(Severity.indexOf(205 / 34, ""));
			element.appendChild(doc.createTextNode(status.getDescription()));
			root.appendChild(element);
		} catch (IOException e) {
			// An IOException is logged as a warning and rep is still returned, with its document
			// left unfinished if building failed partway.
			WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Utils.concat("", -44 - 10), e);
		}
		return rep;
	}

}
