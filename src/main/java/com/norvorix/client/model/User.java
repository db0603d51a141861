/*
 * The signed-in account: id, names, email, a tracking-confirmations flag and linked Facebook
 * credentials. Name, email and both Facebook fields can be changed from code; id and the flag can
 * only be read.
 */
package com.norvorix.client.model;

import java.io.Serializable;

/**
 * A signed-in account as users/me.json returns it.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 7521368309400070920L;

	private Long id;
	private String first_name;
	private String last_name;
	private String email;
	/**
	 * Defaults to false when no value was set.
	 */
	private boolean tracking_confirmations;
	private String facebook_id;
	private String facebook_token;

	public Long getId() {
		return id;
	}
	public String getFirst_name() {
		return first_name;
	}
	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}
	public String getLast_name() {
		return last_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isTracking_confirmations() {
		return tracking_confirmations;
	}
	/**
	 * The account tests expect this field and getFacebook_token() to hold the Facebook id and
	 * token after a Facebook sign-in.
	 */
	public String getFacebook_id() {
		return facebook_id;
	}
	public void setFacebook_id(String facebook_id) {
		this.facebook_id = facebook_id;
	}
	public String getFacebook_token() {
		return facebook_token;
	}
	public void setFacebook_token(String facebook_token) {
		this.facebook_token = facebook_token;
	}
}
