/*
 * An online store: its id, name and slug, and the Retailer it belongs to. It has getters only, so
 * its fields are filled through serialization or reflection.
 */
package com.norvorix.client.model;

import java.io.Serializable;

/**
 * An online store of a retailer.
 */
public class OnlineStore implements Serializable {
	private static final long serialVersionUID = 7245814915755597093L;

	private Long id;
	private Retailer retailer;
	private String name;
	private String slug;

	public Long getId() {
		return id;
	}
	public Retailer getRetailer() {
		return retailer;
	}
	public String getName() {
		return name;
	}
	public String getSlug() {
		return slug;
	}
}
