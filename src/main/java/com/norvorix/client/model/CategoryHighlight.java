/*
 * Pairs one CollectionCategory with the EntryPair items listed under it; CollectionsReport keeps a
 * list of these.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.List;

public class CategoryHighlight implements Serializable {
	
	private static final long serialVersionUID = -3491210926932025850L;
	
	private CollectionCategory category;
	/**
	 * The list reference is stored and returned as is, not copied.
	 */
	private List<EntryPair> items;
	
	public CollectionCategory getCategory() {
		return category;
	}
	public void setCategory(CollectionCategory category) {
		this.category = category;
	}
	public List<EntryPair> getItems() {
		return items;
	}
	public void setItems(List<EntryPair> items) {
		this.items = items;
	}

}
