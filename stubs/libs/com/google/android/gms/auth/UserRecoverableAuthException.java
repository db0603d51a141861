package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' UserRecoverableAuthException (Play services is served by no
 * registry). The stand-ins never throw it; the app only catches it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
