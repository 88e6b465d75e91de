package com.solmerix.hq.model;

import java.util.Map;

/**
 * Immutable apart from the data map, which is kept as given and handed back by getData without a
 * copy.
 */
public class ExternalRepositoryDto {
	private final String id;
	private final String configurationId;
	private final String name;
	/**
	 * For example: "repository" or "board"
	 */
	private final String type;
	/**
	 * Can be repository URL or other URL. Should be set to null when this data is describing a
	 * locally available (cloned) repository instance.
	 */
	private final String url;
	private final boolean selected;
	private final String icon;
	/**
	 * The linkable and selected flags are independent; neither constructor nor getters tie one to
	 * the other.
	 */
	private final boolean linkable;
	private final Map<String, String> data;
	
	public ExternalRepositoryDto(String id, String configurationId, String name, String type, String url,
			boolean selected, String icon, boolean linkable, Map<String, String> data) {
		this.id = id;
		this.configurationId = configurationId;
		this.name = name;
		this.type = type;
		this.url = url;
		this.selected = selected;
		this.icon = icon;
		this.linkable = linkable;
		this.data = data;
	}

	public String getId() {
		return id;
	}
	
	public String getConfigurationId() {
		return configurationId;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isLinkable() {
		return linkable;
	}

	public Map<String, String> getData() {
		return data;
	}
	
}
