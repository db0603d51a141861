/*
 * A price watch on one product: the alert price, the lowest current online entry for it, when
 * tracking started and when it was last updated. The bean only stores these, and no comparison of
 * the alert price with the current entry's price is made here.
 */
package com.norvorix.client.model;

import java.io.Serializable;
import java.util.Date;

public class Tracker implements Serializable {

	private static final long serialVersionUID = -5385868132921775172L;

	private Double alert_price;
	private OnlinePriceEntry current_lowest_price_entry;
	private Product item;
	/**
	 * start_time is a Date while update_time is a plain string, so the two need different handling
	 * when compared or shown.
	 */
	private Date start_time;
	private String update_time;

	public Product getItem() {
		return item;
	}
	public void setItem(Product item) {
		this.item = item;
	}
	public Date getStart_time() {
		return start_time;
	}
	public void setStart_time(Date startTime) {
		start_time = startTime;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String updateTime) {
		update_time = updateTime;
	}
	public Double getAlert_price() {
		return alert_price;
	}
	public void setAlert_price(Double alertPrice) {
		alert_price = alertPrice;
	}
	public OnlinePriceEntry getCurrent_lowest_price_entry() {
		return current_lowest_price_entry;
	}
	public void setCurrent_lowest_price_entry(
			OnlinePriceEntry currentLowestPriceEntry) {
		current_lowest_price_entry = currentLowestPriceEntry;
	}
}
