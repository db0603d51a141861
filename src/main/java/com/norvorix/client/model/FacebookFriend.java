package com.norvorix.client.model;

import java.io.Serializable;

/**
 * A Facebook friend as it is uploaded to the server.
 */
public class FacebookFriend implements Serializable {
	private static final long serialVersionUID = 7838991977669803879L;

	private String name;
	private String id;

	public void setName(String name) {
		this.name = name;
	}
	public void setId(String id) {
		this.id = id;
	}
}
