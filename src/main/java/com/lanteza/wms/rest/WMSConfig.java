package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// marks a REST configuration resource: where it is attached, which verbs it takes, which XML file it edits
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSConfig {
	/**
	 * Path template with placeholders filled per request, for example "/v1/{server}/debug".
	 */
	String restLocation() default "";
	/**
	 * Comma-separated verb list, for example "GET,PUT".
	 */
	String restVerbs() default "";
	/**
	 * For example "Server.xml" or "Application.xml"; DebugConfig gives it empty.
	 */
	String xmlFilename() default "";
}
