package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// field shown in the advanced settings list
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSXMLAdvSetting {
	/**
	 * sectionName and name are required; all other members have defaults.
	 */
	String sectionName();
	String name();
	boolean hasDefault() default false;
	int defaultInt() default 0;
	long defaultLong() default 0;
	boolean defaultBoolean() default false;
	String defaultString() default "";
	/**
	 * By default an entry is visible and documented unless these are changed.
	 */
	boolean hidden() default false;
	boolean documented() default true;
}
