package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 SessionState (the SDK is served by no registry here).
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED
}
