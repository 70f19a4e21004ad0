package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// allowed length (-1: no limit) and pattern of a string field
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSValidString {
	/**
	 * Both bounds default to -1, so giving only one leaves the other unlimited.
	 */
	int min() default -1;
	int max() default -1;
	String regexp() default "";
}
