package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope (Play services is served by no registry).
 */
public final class Scope {

	public Scope(String scopeUri) {
	}
}
