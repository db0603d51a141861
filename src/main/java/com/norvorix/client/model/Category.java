/*
 * Serializable bean for a category's id, path and two icon URLs; Store falls back to icon_url and
 * icon_xlarge here when its retailer has no logo of the matching size.
 */
package com.norvorix.client.model;

import java.io.Serializable;

public class Category implements Serializable {
	private static final long serialVersionUID = 2996141680480176715L;
	
	/**
	 * Read by Store.getIconUrl only after the retailer's medium logo is found null.
	 */
	private String icon_url;
	/**
	 * Read by Store.getIconXLarge only after the retailer's extra-large logo is found null.
	 */
	private String icon_xlarge;
	private String id;
	private String category_path;
	
	public String getIcon_url() {
		return icon_url;
	}
	public void setIcon_url(String iconUrl) {
		icon_url = iconUrl;
	}
	public String getIcon_xlarge() {
		return icon_xlarge;
	}
	public void setIcon_xlarge(String iconXlarge) {
		icon_xlarge = iconXlarge;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCategory_path() {
		return category_path;
	}
	public void setCategory_path(String categoryPath) {
		category_path = categoryPath;
	}
	
	
}
