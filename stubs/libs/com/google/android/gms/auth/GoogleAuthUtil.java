package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (Play services is served by no registry).
 * getToken fails unless a test has called setSignedInAccount; then the stand-in GoogleApiClient
 * connects, Plus.AccountApi.getAccountName gives that name and getToken that token.
 */
public final class GoogleAuthUtil {

	private static volatile String accountName;
	private static volatile String token;

	/** Test hook: the Google account signed in on the device; nulls sign it out. */
	public static void setSignedInAccount(String accountName, String token) {
		GoogleAuthUtil.accountName = accountName;
		GoogleAuthUtil.token = token;
	}

	/** For the other stand-ins: the signed-in account's name, or null. */
	public static String getSignedInAccountName() {
		return accountName;
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || !accountName.equals(GoogleAuthUtil.accountName) || token == null) {
			throw new GoogleAuthException("No token for " + accountName);
		}
		return token;
	}
}
