/*
 * Serializable pair of lists, online stores and featured deals as EntryPair entries, with no
 * logic; both stay null until set.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.List;

public class DealsReport implements Serializable {
	private static final long serialVersionUID = 8124123731330900434L;
	
	/**
	 * Same element type and accessor names as the stores list in BrowseReport.
	 */
	private List<OnlineStore> online_stores;
	private List<EntryPair> featured_deals;
	
	
	
	public List<OnlineStore> getOnline_stores() {
		return online_stores;
	}
	public void setOnline_stores(List<OnlineStore> onlineStores) {
		online_stores = onlineStores;
	}
	public List<EntryPair> getFeatured_deals() {
		return featured_deals;
	}
	public void setFeatured_deals(List<EntryPair> featuredDeals) {
		featured_deals = featuredDeals;
	}
	
	

}
