/*
 * Public-field holder for an os, version and file string.
 */
package com.galsavex.privacy.model;

public class VersionInfo {
	public String os;
	public String version;
	public String file;
}
