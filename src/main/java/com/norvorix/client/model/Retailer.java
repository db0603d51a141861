/*
 * Retailer identity and branding: id, name, three logo sizes and a flag for matching online
 * prices. Store keeps one of these and prefers its medium and extra-large logos over its
 * category's icons.
 */
package com.norvorix.client.model;

import java.io.Serializable;

public class Retailer implements Serializable {

	private static final long serialVersionUID = -4560084301807226566L;
	private Long id;
	private String name;
	private String logo_large;
	/**
	 * Read first by Store.getIconUrl; if null, Store falls back to the category icon.
	 */
	private String logo_medium;
	/**
	 * Read first by Store.getIconXLarge, with the same fallback.
	 */
	private String logo_xlarge;
	/**
	 * Boxed Boolean, null when unset.
	 */
	private Boolean matches_online_price;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Boolean getMatches_online_price() {
		return matches_online_price;
	}
	public void setMatches_online_price(Boolean matchesOnlinePrice) {
		matches_online_price = matchesOnlinePrice;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLogo_xlarge() {
		return logo_xlarge;
	}
	public void setLogo_xlarge(String logoXLarge) {
		logo_xlarge = logoXLarge;
	}
	public String getLogo_large() {
		return logo_large;
	}
	public void setLogo_large(String logoLarge) {
		logo_large = logoLarge;
	}
	public String getLogo_medium() {
		return logo_medium;
	}
	public void setLogo_medium(String logoMedium) {
		logo_medium = logoMedium;
	}
}
