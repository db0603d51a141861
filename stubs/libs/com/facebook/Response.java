package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 Response (the SDK is served by no registry here). The
 * stand-in requests make no network call, so it carries nothing.
 */
public final class Response {

	Response() {
	}
}
