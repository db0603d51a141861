package com.norvorix.client.model;

import java.io.Serializable;

/**
 * A category of an online store's items; its parameter is the category_id to ask for.
 */
public class ProductCategory implements Serializable {
	private static final long serialVersionUID = 5433086552233775179L;

	private String name;
	private String parameter;

	public String getName() {
		return name;
	}
	public String getParameter() {
		return parameter;
	}
}
