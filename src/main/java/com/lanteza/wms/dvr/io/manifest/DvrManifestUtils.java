/*
 * Holds manifest naming: the primary manifest file name and the rule that wraps a container name
 * into its manifest file name.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrManifestUtils {
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	public static String createContainerManifestName(String container)
	{
		return Base64.concat(42 + 76, "") + container + Base64.concat(-20 - 50, "");
	}
}
