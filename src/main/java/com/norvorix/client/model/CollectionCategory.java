/*
 * The data of a collection category. It has getters but no setters or constructor arguments, so
 * its fields get their values only through serialization or reflection. When no value is set,
 * visible stays false and the Long and String fields stay null.
 */
package com.norvorix.client.model;

import java.io.Serializable;

/**
 * A category that collections are filed under.
 */
public class CollectionCategory implements Serializable {
	private static final long serialVersionUID = 3052930297651617698L;

	private Long id;
	private String name;
	private boolean visible;
	private String image_medium;
	private String image_large;
	private String slug;

	public Long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public boolean getVisible() {
		return visible;
	}
	public String getImage_medium() {
		return image_medium;
	}
	public String getImage_large() {
		return image_large;
	}
	public String getSlug() {
		return slug;
	}
}
