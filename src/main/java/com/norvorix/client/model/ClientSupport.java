/*
 * Serializable bean of client-wide flags and display settings: whether the client is okay and
 * supported, whether ads and house ads show, a title and message, and three ad colours kept as
 * strings. Nothing here validates or combines them, and the four boolean fields are primitives, so
 * an object never set reads false for each.
 */
package com.norvorix.client.model;

import java.io.Serializable;

public class ClientSupport  implements Serializable {

	private String ad_bg_color;
	private String ad_link_color;
	private String ad_text_color;
	private boolean okay;
	private String message;
	private String title;
	private boolean show_ads;
	private boolean show_house_ads;
	private boolean supported;
	
	/**
	 * Accessors such as getShowAds use camel-case names while the fields keep underscores, so
	 * property and field names differ.
	 */
	public boolean getOkay() {
		return okay;
	}
	public void setOkay(boolean okay) {
		this.okay = okay;
	}
	public boolean getSupported() {
		return supported;
	}
	public void setSupported(boolean supported) {
		this.supported = supported;
	}
	public boolean getShowAds() {
		return show_ads;
	}
	public void setShowAds(boolean showAds) {
		show_ads = showAds;
	}
	public boolean getShowHouseAds() {
		return show_house_ads;
	}
	public void setShowHouseAds(boolean showHouseAds) {
		show_house_ads = showHouseAds;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Colours are stored exactly as given, with no format check.
	 */
	public String getAd_bg_color() {
		return ad_bg_color;
	}
	public void setAd_bg_color(String adBgColor) {
		ad_bg_color = adBgColor;
	}
	public String getAd_text_color() {
		return ad_text_color;
	}
	public void setAd_text_color(String adTextColor) {
		ad_text_color = adTextColor;
	}
	public String getAd_link_color() {
		return ad_link_color;
	}
	public void setAd_link_color(String adLinkColor) {
		ad_link_color = adLinkColor;
	}
	
}
