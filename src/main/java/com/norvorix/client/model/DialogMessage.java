/*
 * A mutable holder for a dialog's title and message text. Both are null until they are set, and it
 * can be serialized so it can be passed between components.
 */
package com.norvorix.client.model;

import java.io.Serializable;

/**
 * A title and message for a dialog.
 */
public class DialogMessage implements Serializable {
	private static final long serialVersionUID = 1868998061220243552L;

	private String title;
	private String message;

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
}
