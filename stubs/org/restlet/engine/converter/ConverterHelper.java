// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.engine.converter;

import org.restlet.representation.Representation;

// turns objects into representations
public abstract class ConverterHelper
{
	public abstract Representation toRepresentation(Object source);
}
