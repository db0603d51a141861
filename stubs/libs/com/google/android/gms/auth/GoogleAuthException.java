package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' GoogleAuthException (Play services is served by no
 * registry).
 */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
