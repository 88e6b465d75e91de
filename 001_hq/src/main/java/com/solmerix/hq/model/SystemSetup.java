/*
 * Immutable system configuration of a mode, a deployment type, three URLs and a login flag.
 * fromProperties reads it from the same six keys that toMap writes, so the two convert in both
 * directions. Equality and hash cover all six fields, which lets callers detect any change in
 * setup.
 */
package com.solmerix.hq.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class SystemSetup {
	
	private final SystemMode mode;
	private final DeploymentType deploymentType;
	private final String collabUrl, intelUrl, authUrl;
	private final boolean loginEnabled;
	
	public SystemSetup(SystemMode mode, DeploymentType deploymentType, String collabUrl, String intelUrl, String authUrl, boolean loginEnabled) {
		this.mode = mode;
		this.deploymentType = deploymentType;
		this.collabUrl = collabUrl;
		this.intelUrl = intelUrl;
		this.authUrl = authUrl;
		this.loginEnabled = loginEnabled;
	}
	
	/**
	 * Enum.valueOf throws when "mode" or "deploymentType" is missing or holds an unknown name, so
	 * those two keys are required. Missing URL keys come back as null, and loginEnabled is true
	 * only for the text "true" in any case, so a missing or misspelled value gives false.
	 */
	public static SystemSetup fromProperties(Properties props) {
		SystemMode mode = SystemMode.valueOf(props.getProperty("mode"));
		DeploymentType dt = DeploymentType.valueOf(props.getProperty("deploymentType"));
		String collabUrl = props.getProperty("collabUrl");
		String intelUrl = props.getProperty("intelUrl");
		String authUrl = props.getProperty("authUrl");
		boolean loginEnabled = Boolean.parseBoolean(props.getProperty("loginEnabled"));
		return new SystemSetup(mode, dt, collabUrl, intelUrl, authUrl, loginEnabled);
	}
	
	/**
	 * mode and deploymentType must be non-null or name() throws, while null URLs are stored as
	 * null values, which HashMap permits.
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<>();
		map.put("mode", mode.name());
		map.put("deploymentType", deploymentType.name());
		map.put("collabUrl", collabUrl);
		map.put("intelUrl", intelUrl);
		map.put("authUrl", authUrl);
		map.put("loginEnabled", String.valueOf(loginEnabled));
		return map;
	}

	public SystemMode getMode() {
		return mode;
	}

	public DeploymentType getDeploymentType() {
		return deploymentType;
	}

	public String getCollabUrl() {
		return collabUrl;
	}

	public String getIntelUrl() {
		return intelUrl;
	}
	
	public String getAuthUrl() {
		return authUrl;
	}

	public boolean isLoginEnabled() {
		return loginEnabled;
	}


	@Override
	public int hashCode() {
		return Objects.hash(mode, deploymentType, collabUrl, intelUrl, authUrl, loginEnabled );
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SystemSetup other = (SystemSetup) obj;
		return this.mode == other.mode && this.deploymentType == other.deploymentType
				&& Objects.equals(this.collabUrl, other.collabUrl) && Objects.equals(this.intelUrl, other.intelUrl)
				&& Objects.equals(this.authUrl, other.authUrl) && this.loginEnabled == other.loginEnabled;
	}
	
}
