/*
 * Splits a backend URL into a deployment type, chosen by which type's URL prefix it starts with,
 * and the home URL left after that prefix. The on-premises prefix is tested first; a URL matching
 * neither throws IllegalArgumentException.
 */
package com.solmerix.hq.system;

import com.solmerix.hq.model.DeploymentType;

public class HomeInfoParser {

	public static String extractHomeUrl(String backendUrl) {
		DeploymentType type = extractDeploymentType(backendUrl);
		return extractHomeUrl(backendUrl, type);
	}

	public static String extractHomeUrl(String backendUrl, DeploymentType type) {
		// Only the prefix's length is used, so the URL must really start with it; one trailing
		// slash is then removed.
		String homeUrl = backendUrl.substring(type.getUrlPrefix().length());
		if (homeUrl.endsWith("/")) {
			homeUrl = homeUrl.substring(0, homeUrl.length() - 1);
		}
		return homeUrl;
	}

	public static DeploymentType extractDeploymentType(String backendUrl) {
		if (backendUrl.startsWith(DeploymentType.ON_PREMISES.getUrlPrefix())) {
			return DeploymentType.ON_PREMISES;
		} else if (backendUrl.startsWith(DeploymentType.SAAS.getUrlPrefix())) {
			return DeploymentType.SAAS;
		}
		throw new IllegalArgumentException("Unknown deployment type for URL: " + backendUrl);
	}

}
