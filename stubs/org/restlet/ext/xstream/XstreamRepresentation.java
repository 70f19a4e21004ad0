// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.xstream;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

import com.thoughtworks.xstream.XStream;

// XML through XStream (annotations of the object's class are read)
public class XstreamRepresentation<T> extends Representation
{
	private T object;
	private Class<T> targetClass;
	private Representation source;
	private XStream xstream;

	public XstreamRepresentation(T object) throws IOException
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
		getXstream().processAnnotations(object.getClass());
	}

	public XstreamRepresentation(Representation source, Class<T> targetClass)
	{
		super(source.getMediaType());
		this.source = source;
		this.targetClass = targetClass;
		getXstream().processAnnotations(targetClass);
	}

	public XStream getXstream()
	{
		if (xstream == null)
			xstream = new XStream();
		return xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = (T)getXstream().fromXML(source.getText());
		return object;
	}

	public String getText() throws IOException
	{
		if (object == null && source != null)
			return source.getText();
		return getXstream().toXML(object);
	}
}
