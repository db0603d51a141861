/*
 * Gathers what a price lookup returns for one item: the user's price entry, current online prices,
 * a recommendation, recent, user-recent and scanned price histories, related entries, collections
 * and an info URL. It is a plain serializable container in which each field stays null until its
 * setter runs, and each getter returns the stored reference.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.List;

public class PriceReport implements Serializable {

	private static final long serialVersionUID = 2530059080657178910L;

	private PriceEntry user_price;
	/**
	 * Each entry carries its own store, so prices from several stores sit in one list with no
	 * ordering imposed here.
	 */
	private List<OnlinePriceEntry> current_prices;
	private Recommendation recommendation;
	/**
	 * recent_prices and scanned_prices share the RecentPrices type but are separate fields with
	 * their own accessors.
	 */
	private RecentPrices recent_prices;
	private UserRecentPrices user_recent_prices;
	private RecentPrices scanned_prices;
	/**
	 * Same EntryPair type used by the feed and deal lists elsewhere in this package.
	 */
	private List<EntryPair> most_related;
	private List<Collection> collections;
	/**
	 * Kept as a string; nothing here checks that it is a URL.
	 */
	private String item_info_url;
	

	public PriceEntry getUser_price() {
		return user_price;
	}
	public void setUser_price(PriceEntry userPrice) {
		user_price = userPrice;
	}
	public List<OnlinePriceEntry> getCurrent_prices() {
		return current_prices;
	}
	public void setCurrent_prices(List<OnlinePriceEntry> currentPrices) {
		current_prices = currentPrices;
	}
	public Recommendation getRecommendation() {
		return recommendation;
	}
	public void setRecommendation(Recommendation recommendation) {
		this.recommendation = recommendation;
	}
	public RecentPrices getRecent_prices() {
		return recent_prices;
	}
	public void setRecent_prices(RecentPrices recentPrices) {
		recent_prices = recentPrices;
	}
	public UserRecentPrices getUser_recent_prices() {
		return user_recent_prices;
	}
	public void setUser_recent_prices(UserRecentPrices userRecentPrices) {
		user_recent_prices = userRecentPrices;
	}
	public RecentPrices getScanned_prices() {
		return scanned_prices;
	}
	public void setScanned_prices(RecentPrices scannedPrices) {
		scanned_prices = scannedPrices;
	}

	public List<EntryPair> getMost_related() {
		return most_related;
	}
	public void setMost_related(List<EntryPair> mostRelated) {
		most_related = mostRelated;
	}
	public List<Collection> getCollections() {
		return collections;
	}
	public void setCollections(List<Collection> collections) {
		this.collections = collections;
	}
	public String getItem_info_url() {
		return item_info_url;
	}
	public void setItem_info_url(String itemInfoUrl) {
		item_info_url = itemInfoUrl;
	}
	

}
