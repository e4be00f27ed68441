package com.torbetix.was.mvsa.smartendpointclient.config;

/**
 * The endpoint's version, read from info.properties by ConfigLoader.loadVersion.
 */
public class VersionData {

	/**
	 * Null until setVersion is called.
	 */
	private String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
