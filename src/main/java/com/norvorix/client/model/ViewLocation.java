/*
 * A device location: latitude and longitude, an accuracy value and a last-update time. All fields
 * are primitives, so a location that was never set reads as 0 rather than null.
 */
package com.norvorix.client.model;

import java.io.Serializable;

/**
 * The last known location of the device.
 */
public class ViewLocation implements Serializable {
	private static final long serialVersionUID = 5925320827712357706L;

	private double latitude;
	private double longitude;
	/**
	 * accuracy and last_update_date have setters but no getters, so code outside can only write
	 * them.
	 */
	private float accuracy;
	private long last_update_date;

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public void setLast_update_date(long last_update_date) {
		this.last_update_date = last_update_date;
	}
}
