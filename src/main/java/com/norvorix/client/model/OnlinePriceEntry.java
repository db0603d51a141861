/*
 * One store's price for a product: the store, item, price, shipping, price with shipping, an
 * available price, update and end dates and a price-match flag. EntryPair and Tracker point at one
 * as the lowest current entry, and PriceReport lists the current ones. Each numeric field is a
 * boxed Double that can be null, and nothing here checks or computes them.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.Date;

public class OnlinePriceEntry implements Serializable {

	private static final long serialVersionUID = -2214952369678633260L;

	private Long id;
	private OnlineStore store;
	private Product item;
	private Double price;
	/**
	 * Date is mutable and the getter returns the stored instance, so changing it from outside
	 * changes this entry; the same holds for price_end_date.
	 */
	private Date price_update_date;
	private Date price_end_date;
	private Double shipping_price;
	/**
	 * Stored on its own and not recomputed from price and shipping_price, so it need not equal
	 * their sum.
	 */
	private Double price_with_shipping;
	private Double available_price;
	/**
	 * Null when unset; unboxing it directly throws NullPointerException.
	 */
	private Boolean can_price_match;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public OnlineStore getStore() {
		return store;
	}
	public void setStore(OnlineStore store) {
		this.store = store;
	}
	public Date getPrice_update_date() {
		return price_update_date;
	}
	public void setPrice_update_date(Date priceUpdateDate) {
		price_update_date = priceUpdateDate;
	}
	public Product getItem() {
		return item;
	}
	public void setItem(Product item) {
		this.item = item;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public Double getShipping_price() {
		return shipping_price;
	}
	public void setShipping_price(Double shippingPrice) {
		shipping_price = shippingPrice;
	}
	public Double getPrice_with_shipping() {
		return price_with_shipping;
	}
	public void setPrice_with_shipping(Double priceWithShipping) {
		price_with_shipping = priceWithShipping;
	}
	public Double getAvailable_price() {
		return available_price;
	}
	public void setAvailable_price(Double availablePrice) {
		available_price = availablePrice;
	}
	public Date getPrice_end_date() {
		return price_end_date;
	}
	public void setPrice_end_date(Date priceEndDate) {
		price_end_date = priceEndDate;
	}
	public Boolean getCan_price_match() {
		return can_price_match;
	}
	public void setCan_price_match(Boolean canPriceMatch) {
		can_price_match = canPriceMatch;
	}

}
