// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.jackson;

import org.restlet.engine.converter.ConverterHelper;
import org.restlet.representation.Representation;

public class JacksonConverter extends ConverterHelper
{
	public Representation toRepresentation(Object source)
	{
		return source == null ? null : new JacksonRepresentation<Object>(source);
	}
}
