package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' AdSize (Play services is served by no registry).
 * The stand-in ad views never show an ad, so no size is kept.
 */
public final class AdSize {

	/** Full width, height picked by the screen (-1, -2 as in Play services). */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	public AdSize(int width, int height) {
	}
}
