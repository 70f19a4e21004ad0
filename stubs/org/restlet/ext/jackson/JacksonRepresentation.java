// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.jackson;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

// JSON through the Jackson 1.x object mapper
public class JacksonRepresentation<T> extends Representation
{
	private T object;
	private Class<T> objectClass;
	private Representation source;
	private ObjectMapper objectMapper;

	public JacksonRepresentation(T object)
	{
		super(MediaType.APPLICATION_JSON);
		this.object = object;
	}

	public JacksonRepresentation(Representation source, Class<T> objectClass)
	{
		super(source.getMediaType());
		this.source = source;
		this.objectClass = objectClass;
	}

	public ObjectMapper getObjectMapper()
	{
		if (objectMapper == null)
			objectMapper = new ObjectMapper();
		return objectMapper;
	}

	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = getObjectMapper().readValue(source.getText(), objectClass);
		return object;
	}

	public String getText() throws IOException
	{
		if (object == null && source != null)
			return source.getText();
		return getObjectMapper().writeValueAsString(object);
	}
}
