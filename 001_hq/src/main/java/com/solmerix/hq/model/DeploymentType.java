/*
 * Two deployment kinds, each with a fixed URL prefix that getUrlPrefix returns.
 */
package com.solmerix.hq.model;

public enum DeploymentType {
	ON_PREMISES("op:"), SAAS("saas:");
	private final String urlPrefix;

	private DeploymentType(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}
	
}
