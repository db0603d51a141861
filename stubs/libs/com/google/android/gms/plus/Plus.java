package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play services' Plus (Play services is served by no registry).
 * The account is the one a test set with GoogleAuthUtil.setSignedInAccount.
 */
public final class Plus {

	public static final Api API = new Api();

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final Account AccountApi = new Account();

	private Plus() {
	}

	public static final class Account {

		private Account() {
		}

		public String getAccountName(GoogleApiClient googleApiClient) {
			return GoogleAuthUtil.getSignedInAccountName();
		}

		/** The account stays signed in on the device; only the app's choice would be forgotten. */
		public void clearDefaultAccount(GoogleApiClient googleApiClient) {
		}

		public void revokeAccessAndDisconnect(GoogleApiClient googleApiClient) {
			googleApiClient.disconnect();
		}
	}
}
