package com.norvorix.client.model;

import java.io.Serializable;

/**
 * Recent prices of an item; no member is read.
 */
public class RecentPrices implements Serializable {
	private static final long serialVersionUID = 4719702758966689309L;

}
