package com.norvorix.client.model;

import java.io.Serializable;

/**
 * The user's recent prices of an item; no member is read.
 */
public class UserRecentPrices implements Serializable {
	private static final long serialVersionUID = 5693898050231032642L;

}
