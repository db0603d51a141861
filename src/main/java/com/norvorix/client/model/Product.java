/*
 * An item with its name, UPC, two image sizes and the Retailer that sells it. Only the id has a
 * setter; the other fields are filled through serialization or reflection.
 */
package com.norvorix.client.model;

import java.io.Serializable;

/**
 * An item, with its images and the retailer that sells it online.
 */
public class Product implements Serializable {
	private static final long serialVersionUID = 2806819328820206711L;

	/**
	 * A Long, so an item without an id stays null instead of 0.
	 */
	private Long id;
	private String name;
	private String image_medium;
	private String image_large;
	private Retailer retailer;
	private String upc;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public String getImage_medium() {
		return image_medium;
	}
	public String getImage_large() {
		return image_large;
	}
	public Retailer getRetailer() {
		return retailer;
	}
	public String getUpc() {
		return upc;
	}
}
