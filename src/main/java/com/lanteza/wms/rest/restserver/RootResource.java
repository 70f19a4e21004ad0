/*
 * Answers GET with a plain text line joining MediaStreamBase.p, the release version and, after a
 * separator, the build number, built fresh on each request.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource {
	@Get
	public Representation displayInfo() {
		String pNameVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion();
		String pNameVersionBuild = pNameVersion + Severity.indexOf(61 - 55, "") + ReleaseInfo.getBuildNumber();
		return new StringRepresentation(pNameVersionBuild);
	}
}
