/*
 * Bundles one PriceEntry with the lowest current online price entry for it, plus savings, views, a
 * sort id, a partial-results flag and a Collection. Report classes here hold lists of these for
 * feeds, deals, most-liked and related items; the bean itself computes nothing, so savings is not
 * derived from the two entries.
 */
package com.norvorix.client.model;

import java.io.Serializable;

public class EntryPair implements Serializable {

	private static final long serialVersionUID = 455867795498991479L;
	
	private PriceEntry entry;
	private OnlinePriceEntry lowest_current_online_entry;
	/**
	 * Savings and views are kept as text exactly as set.
	 */
	private String savings;
	private String views;
	/**
	 * Exposed through getSortId and setSortId rather than an underscore name.
	 */
	private Long sort_id;
	/**
	 * Boxed Boolean, so null means unset, and unboxing it directly in a condition throws
	 * NullPointerException.
	 */
	private Boolean partial_results;
	private Collection collection;
	
	public PriceEntry getEntry() {
		return entry;
	}
	public void setEntry(PriceEntry entry) {
		this.entry = entry;
	}
	public OnlinePriceEntry getLowest_current_online_entry() {
		return lowest_current_online_entry;
	}
	public void setLowest_current_online_entry(
			OnlinePriceEntry lowestCurrentOnlineEntry) {
		lowest_current_online_entry = lowestCurrentOnlineEntry;
	}
	public String getSavings() {
		return savings;
	}
	public void setSavings(String savings) {
		this.savings = savings;
	}
	public String getViews() {
		return views;
	}
	public void setViews(String views) {
		this.views = views;
	}
	public Long getSortId() {
		return sort_id;
	}
	public void setSortId(Long sortId) {
		sort_id = sortId;
	}
	public Boolean getPartial_results() {
		return partial_results;
	}
	public void setPartial_results(Boolean partialResults) {
		partial_results = partialResults;
	}
	public Collection getCollection() {
		return collection;
	}
	public void setCollection(Collection collection) {
		this.collection = collection;
	}
	
	
	
}
