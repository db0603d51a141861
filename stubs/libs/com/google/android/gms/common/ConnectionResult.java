package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult (Play services is served by no registry).
 * A failed connect of the stand-in GoogleApiClient never has a resolution.
 */
public final class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;

	public ConnectionResult(int statusCode) {
	}

	public boolean hasResolution() {
		return false;
	}

	/** With no resolution there is nothing to start, as in Play services. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
