// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;

public abstract class Representation
{
	private MediaType mediaType;
	private Reference locationRef;

	public Representation()
	{
	}

	public Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public Reference getLocationRef()
	{
		return locationRef;
	}

	public void setLocationRef(Reference locationRef)
	{
		this.locationRef = locationRef;
	}

	public abstract String getText() throws IOException;

	public InputStream getStream() throws IOException
	{
		String t = getText();
		return new ByteArrayInputStream((t == null ? "" : t).getBytes(StandardCharsets.UTF_8));
	}

	public void write(OutputStream out) throws IOException
	{
		String t = getText();
		if (t != null)
			out.write(t.getBytes(StandardCharsets.UTF_8));
	}
}
