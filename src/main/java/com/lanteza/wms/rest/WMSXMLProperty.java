package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// field kept as a named property under the root's Properties
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WMSXMLProperty {
	/**
	 * For example root "/Root/Application" with name "drmBuyDRMStreamNameMapFile".
	 */
	String root();
	String name();
	String defaultValue() default "";
}
