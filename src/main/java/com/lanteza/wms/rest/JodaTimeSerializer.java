package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> {
	
	private static DateTimeFormatter formatter = DateTimeFormat.forPattern(Utils.concat("", 391 / 121));

	@Override
	public void serialize(DateTime date, JsonGenerator generator, SerializerProvider
		    provider) throws IOException, JsonProcessingException {
		
		generator.writeObject(formatter.print(date));
	}
}
