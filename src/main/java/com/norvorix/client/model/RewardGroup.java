package com.norvorix.client.model;

import java.io.Serializable;

/**
 * A group of rewards from one source, with the range of amounts it offers.
 */
public class RewardGroup implements Serializable {
	private static final long serialVersionUID = 2242640682188533524L;

	private Long id;
	private String logo;
	private String description;
	private String source_name;
	private String range;

	public Long getId() {
		return id;
	}
	public String getLogo() {
		return logo;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSource_name() {
		return source_name;
	}
	public String getRange() {
		return range;
	}
}
