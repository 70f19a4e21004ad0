package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// marks a REST action resource and where it is attached
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSAction {
	/**
	 * Path the action is mounted at; empty unless given.
	 */
	String restLocation() default "";
	/**
	 * Comma-separated verb list, for example "GET,PUT".
	 */
	String restVerbs() default "";
}
