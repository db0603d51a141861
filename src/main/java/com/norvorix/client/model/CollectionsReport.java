/*
 * Groups the lists a collections view carries: featured collections, most-liked and feed entries
 * as EntryPair, and per-category highlights that each pair a CollectionCategory with its entries.
 * It only stores what is set, so a list never set stays null.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.List;

public class CollectionsReport implements Serializable {

	private static final long serialVersionUID = 2326796745698721542L;
	
	private List<Collection> featured_collections;
	/**
	 * Shares the EntryPair element type with my_feed and with CategoryHighlight items.
	 */
	private List<EntryPair> most_liked;
	private List<EntryPair> my_feed;
	/**
	 * Each highlight nests its own category and item list.
	 */
	private List<CategoryHighlight> category_highlights;
	
	public List<Collection> getFeatured_collections() {
		return featured_collections;
	}
	public void setFeatured_collections(List<Collection> featuredCollections) {
		featured_collections = featuredCollections;
	}
	public List<EntryPair> getMost_liked() {
		return most_liked;
	}
	public void setMost_liked(List<EntryPair> mostLiked) {
		most_liked = mostLiked;
	}
	public List<EntryPair> getMy_feed() {
		return my_feed;
	}
	public void setMy_feed(List<EntryPair> myFeed) {
		my_feed = myFeed;
	}
	public List<CategoryHighlight> getCategory_highlights() {
		return category_highlights;
	}
	public void setCategory_highlights(List<CategoryHighlight> categoryHighlights) {
		category_highlights = categoryHighlights;
	}
	
	
}
