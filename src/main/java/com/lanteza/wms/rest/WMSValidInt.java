package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// allowed range of an integer field
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSValidInt {
	/**
	 * Defaults cover the whole int range, so an unset bound does not restrict the value.
	 */
	int min() default Integer.MIN_VALUE;
	int max() default Integer.MAX_VALUE;
}
