/*
 * Shared constants for the UI: the title, default server address parts and port, a default version
 * string, and the property keys read for version, port and disabling updates.
 */
package com.galsavex.privacy.ui;

public class UiConstants
{
	public static final String APP_TITLE = "Corvant Privacy Portal";
	public static final String E         = Math.E+"";

	public static final String SRV_HOST  = "local.corvant.example";
	public static final String SRV_PROTO = "https://";
	public static final int SRV_PORT     = 30303;
	public static final String EKMA_DEF_VERSION = "1.0.x";

	public static final String PROP_EKMA_VERSION = "ekma.version";
	public static final String PROP_EKMA_PORT = "ekma.port";
	public static final String PROP_DISABLE_UPDATES = "ekma.disableUpdates";
}
