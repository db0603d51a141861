/*
 * One observed price of a Product at a Store, with the date it was seen, an optional offer amount,
 * a status and a Tracker. id, item, store, price, date and the checked flag can be set from code;
 * offer amount, status and tracker can only be read. price and offer_amount are wrapper Doubles,
 * so they can be null when a value is missing.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A price seen for an item at a store.
 */
public class PriceEntry implements Serializable {
	private static final long serialVersionUID = 4981415433349801452L;

	private Long id;
	private Product item;
	private Store store;
	private Double price;
	private Date date_observed;
	private Double offer_amount;
	private String status;
	private Tracker tracker;
	/**
	 * A plain boolean, false by default. It is the only field here that is neither an object
	 * reference nor a number.
	 */
	private boolean checked;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Product getItem() {
		return item;
	}
	public void setItem(Product item) {
		this.item = item;
	}
	public Store getStore() {
		return store;
	}
	public void setStore(Store store) {
		this.store = store;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public Date getDate_observed() {
		return date_observed;
	}
	public void setDate_observed(Date date_observed) {
		this.date_observed = date_observed;
	}
	public Double getOffer_amount() {
		return offer_amount;
	}
	public String getStatus() {
		return status;
	}
	public Tracker getTracker() {
		return tracker;
	}
	public boolean getChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
