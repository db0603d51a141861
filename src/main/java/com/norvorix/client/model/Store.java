/*
 * A physical store location tied to a Retailer and Category, with address, coordinates as text, a
 * distance and visit flags. Besides accessors it derives two things: an icon URL that prefers the
 * retailer's logo and falls back to the category icon, and a location label that puts a mileage
 * figure before the address. The mileage comes either from the stored distance or is computed from
 * given coordinates by the haversine formula.
 */
package com.norvorix.client.model;

import java.io.Serializable;

public class Store implements Serializable {
	private static final long serialVersionUID = 8916418771347355504L;
	private Long id;
	private Retailer retailer;
	private String name;
	private Category category;
	private String full_address;
	/**
	 * Held as text; getLocation(double, double) parses this and longitude, so both must be numeric
	 * strings before that call.
	 */
	private String latitude;
	private String longitude;
	/**
	 * Used as is by getLocation(boolean); nothing here computes or stores it.
	 */
	private Double distance;
	private String grade;
	private String count;
	private Boolean recent;
	private Boolean most_visited;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Category getCategory() {
		return category;
	}
	public void setCategory(Category category) {
		this.category = category;
	}
	public String getFull_address() {
		return full_address;
	}
	public void setFull_address(String fullAddress) {
		full_address = fullAddress;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public Double getDistance() {
		return distance;
	}
	public void setDistance(Double distance) {
		this.distance = distance;
	}
	public Retailer getRetailer() {
		return retailer;
	}
	public void setRetailer(Retailer retailer) {
		this.retailer = retailer;
	}
	public String getGrade() {
		return grade;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public Boolean getRecent() {
		return recent;
	}
	public void setRecent(Boolean recent) {
		this.recent = recent;
	}
	public Boolean getMostVisited() {
		return most_visited;
	}
	public void setMostVisited(Boolean mostVisited) {
		most_visited = mostVisited;
	}
	
	/**
	 * Tries the retailer's medium logo, then the category's icon_url, and returns null when both
	 * owners or both URLs are missing.
	 */
	public String getIconUrl() {
		if(retailer != null && retailer.getLogo_medium() != null)
		{
			return retailer.getLogo_medium();
		}
		if(category != null && category.getIcon_url() != null)
		{
			return category.getIcon_url();
		}
		return null;
	}

	/**
	 * Same fallback order as getIconUrl, using the extra-large variants.
	 */
	public String getIconXLarge() {
		if(retailer != null && retailer.getLogo_xlarge() != null)
		{
			return retailer.getLogo_xlarge();
		}
		if(category != null && category.getIcon_xlarge() != null)
		{
			return category.getIcon_xlarge();
		}
		return null;
	}
	
	/**
	 * Builds "distance - address". For example, distance 3.456 with a non-blank address gives
	 * "3.46 mi - " followed by it, withDistance false gives just the address, and a blank address
	 * with withDistance false gives "".
	 */
	public String getLocation(boolean withDistance)
	{
		String location = "";
		if(withDistance && distance != null)
		{
			// "%2.2f" rounds to two decimals with a minimum width of two; String.format uses the
			// default locale, so the decimal mark may be a comma.
			location += String.format("%2.2f mi", distance);
		}
		else if(withDistance)
		{
			// A missing distance prints as zero rather than being left out.
			location += "0.0 mi";
		}
		// A blank or whitespace-only address is skipped, but a kept one is appended untrimmed.
		if(full_address != null && !"".equals(full_address.trim()))
		{
			// The separator goes in only when distance text already precedes the address.
			if(!location.equals(""))
			{
				location += " - ";
			}
			location += full_address;
		}
		return location;
	}
	
	/**
	 * Great-circle distance in miles by the haversine formula. For example, from a point one
	 * degree of latitude south on the same longitude, a is about 7.615e-5, c about 0.017453 and
	 * dist about 69.09, giving "69.09 mi".
	 */
	public String getLocation(double fromLatitude, double fromLongitude)
	{
		double r = 3958.75; // rough radius
		
		// Double.parseDouble throws NullPointerException on a null field and NumberFormatException
		// on non-numeric text, and nothing here catches either.
		double toLatitude = Double.parseDouble(this.latitude);
		double toLongitude = Double.parseDouble(this.longitude);
		
		double lat_diff_radians = Math.toRadians(fromLatitude - toLatitude);
		double long_diff_radians = Math.toRadians(fromLongitude - toLongitude);
		double sin_half_lat_diff = Math.sin(lat_diff_radians/2);
		double sin_half_long_diff = Math.sin(long_diff_radians/2);
		// Haversine term: the square of half the chord length between the points on a unit sphere,
		// between 0 and 1.
		double a = Math.pow(sin_half_lat_diff, 2) + Math.pow(sin_half_long_diff, 2) * Math.cos(Math.toRadians(toLatitude)) * Math.cos(Math.toRadians(fromLatitude));
		// Central angle in radians between the two points.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		
		double dist = r * c;

		String location = "";
		
		// Unlike getLocation(boolean), the distance is always shown, and it is not written back
		// into the distance field.
		location += String.format("%2.2f mi", dist);
		
		if(full_address != null && !"".equals(full_address.trim()))
		{
			if(!location.equals(""))
			{
				location += " - ";
			}
			location += full_address;
		}
		return location;
	}

	
}
