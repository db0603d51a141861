package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' AdListener (Play services is served by no registry).
 * The stand-in ad views only ever call onAdFailedToLoad.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
