// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.representation;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation
{
	private CharSequence text;

	public StringRepresentation(CharSequence text)
	{
		this(text, MediaType.TEXT_PLAIN);
	}

	public StringRepresentation(CharSequence text, MediaType mediaType)
	{
		super(mediaType);
		this.text = text;
	}

	public String getText()
	{
		return text == null ? null : text.toString();
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
