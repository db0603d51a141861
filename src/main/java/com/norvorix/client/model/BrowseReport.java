/*
 * Holds the two lists a browse result carries, collection categories and online stores, as a
 * serializable bean with no logic beyond getting and setting them.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.List;

public class BrowseReport implements Serializable {

	private static final long serialVersionUID = 892785446906461777L;
	
	private List<CollectionCategory> categories;
	private List<OnlineStore> online_stores; 
	
	/**
	 * The accessor pair is named collection_categories but reads and writes the field categories,
	 * and it returns the stored list itself, so a caller's edits change this report.
	 */
	public List<CollectionCategory> getCollection_categories() {
		return categories;
	}
	public void setCollection_categories(List<CollectionCategory> collectionCategories) {
		categories = collectionCategories;
	}
	public List<OnlineStore> getOnline_stores() {
		return online_stores;
	}
	public void setOnline_stores(List<OnlineStore> onlineStores) {
		online_stores = onlineStores;
	}
	
}
