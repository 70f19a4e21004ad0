package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// field read from / written to the XML node at xpath
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSXMLVariable {
	/**
	 * Required; canRemove defaults to true unless a field sets it false.
	 */
	String xpath();
	boolean canRemove() default true;
}
