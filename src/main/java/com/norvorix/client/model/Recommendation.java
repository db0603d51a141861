package com.norvorix.client.model;

import java.io.Serializable;

/**
 * What the server recommends for a price entry, such as an offer to claim.
 */
public class Recommendation implements Serializable {
	private static final long serialVersionUID = 3942752703828533153L;

	private String action;
	private String complete_terms_link;
	private String button1_text;

	public String getAction() {
		return action;
	}
	public String getComplete_terms_link() {
		return complete_terms_link;
	}
	public String getButton1_text() {
		return button1_text;
	}
}
