// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

public interface Verifier
{
	public static final int RESULT_INVALID = -1;
	public static final int RESULT_MISSING = 0;
	public static final int RESULT_VALID = 4;

	public int verify(Request request, Response response);
}
