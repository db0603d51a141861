package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' AdRequest (Play services is served by no registry).
 * It carries nothing: the stand-in ad views never load an ad.
 */
public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
