package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// list field: one entry per XML node at xpath, keyed by the node at keyxpath
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSXMLList {
	/**
	 * xpath is required; keyxpath and keyName are optional.
	 */
	String xpath();
	String keyxpath() default "";
	String keyName() default "";
}
