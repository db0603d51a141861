package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics v1 tracker (libGoogleAnalytics.jar, served by no registry).
 * It records nothing and sends nothing.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}

	public void trackPageView(String pageUrl) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void stop() {
	}
}
