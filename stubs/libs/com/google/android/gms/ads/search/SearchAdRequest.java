package com.google.android.gms.ads.search;

/**
 * Stand-in for Google Play services' SearchAdRequest (Play services is served by no registry).
 * The builder keeps none of its settings: the stand-in SearchAdView never loads an ad.
 */
public final class SearchAdRequest {

	private SearchAdRequest() {
	}

	public static final class Builder {

		public Builder setBackgroundColor(int color) {
			return this;
		}

		public Builder setHeaderTextColor(int color) {
			return this;
		}

		public Builder setDescriptionTextColor(int color) {
			return this;
		}

		public Builder setAnchorTextColor(int color) {
			return this;
		}

		public Builder setBorderType(int borderType) {
			return this;
		}

		public Builder setBorderThickness(int thickness) {
			return this;
		}

		public Builder setBorderColor(int color) {
			return this;
		}

		public Builder setQuery(String query) {
			return this;
		}

		public SearchAdRequest build() {
			return new SearchAdRequest();
		}
	}
}
