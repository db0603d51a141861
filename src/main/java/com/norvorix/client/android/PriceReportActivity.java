/*
 * Shows one of the user's price entries, taken from a report passed in or fetched by entry id, and
 * routes the correction screens through request codes. Every OK result except a returned
 * correct-item report refetches the report with force set. showReport then redraws every field and
 * sets the rotate and claim buttons from the new data. report holds the last report shown, and the
 * click handlers and MarkPriceEntryTask read it, so they rely on a report having arrived. Marking
 * a price wrong only shows a toast, while deleting it clears the recent-sync flag and closes the
 * screen.
 */
package com.norvorix.client.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.PriceReport;
import com.norvorix.client.model.Recommendation;
import com.norvorix.client.model.ViewLocation;

/**
 * The user's own price: item, store, price, date and the recommendation, with the screens that
 * correct the item or the store, rotate a user item's photo, claim an offer or open the store.
 */
public class PriceReportActivity extends ActionBarActivity {

	/**
	 * Request codes, matched in onActivityResult to choose how the screen refreshes.
	 */
	private static final int CORRECT_ITEM = 40401;
	private static final int CHANGE_STORE = 40402;
	private static final int ROTATE_IMAGE = 40403;
	private static final int CLAIM_SUBMISSION = 40404;
	private static final String TRACKER_CATEGORY = "Price Report";

	/**
	 * Null until the first showReport; the buttons that read it assume a report is shown.
	 */
	private PriceReport report;
	private String viewSource;
	private GoogleAnalyticsTracker tracker;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	private ImageView itemImage;
	private TextView itemName;
	private TextView storeName;
	private TextView price;
	private TextView dateObserved;
	private TextView recommendation;
	private View rotateButton;
	private View claimButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		imageLoader = ImageLoader.getInstance();
		displayImageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.color.default_bg)
			.showImageForEmptyUri(R.color.default_bg)
			.showImageOnFail(R.color.default_bg)
			.cacheInMemory()
			.cacheOnDisc()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		setContentView(R.layout.pricereport);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Your Price");

		// Passed on to the report requests, the mark request and the store screen.
		viewSource = getIntent().getStringExtra("viewSource");

		itemImage = (ImageView) findViewById(R.id.item_image);
		itemName = (TextView) findViewById(R.id.item_name);
		storeName = (TextView) findViewById(R.id.store_name);
		price = (TextView) findViewById(R.id.price);
		dateObserved = (TextView) findViewById(R.id.date_observed);
		recommendation = (TextView) findViewById(R.id.recommendation);
		rotateButton = findViewById(R.id.rotate_button);
		claimButton = findViewById(R.id.claim_button);

		storeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PriceReportActivity.this, StoreViewActivity.class);
				intent.putExtra(StoreViewActivity.STORE_CHOSEN, report.getUser_price().getStore());
				intent.putExtra("viewSource", viewSource);
				startActivity(intent);
			}
		});
		findViewById(R.id.wrong_item_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PriceReportActivity.this, CorrectItemActivity.class);
				intent.putExtra("priceEntry", report.getUser_price());
				startActivityForResult(intent, CORRECT_ITEM);
			}
		});
		findViewById(R.id.wrong_store_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PriceReportActivity.this, ChangeStoreActivity.class);
				intent.putExtra("priceEntry", report.getUser_price());
				startActivityForResult(intent, CHANGE_STORE);
			}
		});
		rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PriceReportActivity.this, RotateImageActivity.class);
				intent.putExtra("priceReport", report);
				startActivityForResult(intent, ROTATE_IMAGE);
			}
		});
		claimButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry id is the analytics label for the claim.
				tracker.trackEvent(TRACKER_CATEGORY, "Claim", report.getUser_price().getId().toString(), 0);
				Intent intent = new Intent(PriceReportActivity.this, ClaimSubmissionActivity.class);
				intent.putExtra("priceReport", report);
				startActivityForResult(intent, CLAIM_SUBMISSION);
			}
		});
		findViewById(R.id.wrong_price_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons share one task; the reason picks what the server records and what
				// happens on success.
				new MarkPriceEntryTask(NorvorixAPI.INCORRECT_PRICE).execute();
			}
		});
		findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MarkPriceEntryTask(NorvorixAPI.DELETE).execute();
			}
		});

		// A report passed in is shown at once; otherwise priceEntry's id is fetched, so one of the
		// two extras must be present.
		PriceReport givenReport = (PriceReport) getIntent().getSerializableExtra("priceReport");
		if (givenReport != null) {
			showReport(givenReport);
		} else {
			PriceEntry priceEntry = (PriceEntry) getIntent().getSerializableExtra("priceEntry");
			// The first fetch is not forced, unlike the refetches after a change.
			new PriceReportTask(priceEntry.getId(), false).execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Preferences prefs = new Preferences(this);
		if (prefs.isAutoRotateEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen changes nothing, so the report stays as shown.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case CORRECT_ITEM:
			// The add-item path returns no data: it has already opened the new report.
			if (data == null) {
				finish();
			} else {
				// The corrected report comes back in the result and is shown without a new
				// request.
				showReport((PriceReport) data.getSerializableExtra("priceReport"));
			}
			break;
		case CHANGE_STORE:
			PriceEntry changedEntry = (PriceEntry) data.getSerializableExtra("priceEntry");
			// The id is taken from the returned entry, not from the report shown.
			new PriceReportTask(changedEntry.getId(), true).execute();
			break;
		case ROTATE_IMAGE:
			new PriceReportTask(report.getUser_price().getId(), true).execute();
			break;
		case CLAIM_SUBMISSION:
			// Counted before the refetch, which then shows the report after the claim.
			new Preferences(this).incrementClaimSubmissionCount();
			new PriceReportTask(report.getUser_price().getId(), true).execute();
			break;
		}
	}

	private void showReport(PriceReport priceReport) {
		report = priceReport;
		PriceEntry entry = report.getUser_price();

		// A missing or failing image shows the default background colour set in the options.
		imageLoader.displayImage(entry.getItem().getImage_large(), itemImage, displayImageOptions);
		itemName.setText(entry.getItem().getName());
		storeName.setText(entry.getStore().getName());
		price.setText(ViewUtils.formatPrice(entry.getPrice()));
		dateObserved.setText(ViewUtils.familiarFormattedDate(entry.getDate_observed()));

		Recommendation offer = report.getRecommendation();
		// The action is HTML from the server; with no recommendation or no action, the line is
		// hidden.
		if (offer != null && offer.getAction() != null) {
			recommendation.setText(Html.fromHtml(offer.getAction()));
			recommendation.setVisibility(View.VISIBLE);
		} else {
			recommendation.setVisibility(View.GONE);
		}
		// Only user items (no retailer) have a photo of the user's own to rotate.
		rotateButton.setVisibility(entry.getItem().getRetailer() == null ? View.VISIBLE : View.GONE);
		// The claim button shows only when the recommendation has a first button text.
		claimButton.setVisibility(offer != null && offer.getButton1_text() != null ? View.VISIBLE : View.GONE);
	}

	private class PriceReportTask extends AsyncApiTask<Void, Void, PriceReport> {
		long priceEntryId;
		/**
		 * Passed to getPriceReport; it is true for every refetch after a change made from this
		 * screen.
		 */
		boolean force;
		ViewLocation recentLocation;

		public PriceReportTask(long priceEntryId, boolean force) {
			super(PriceReportActivity.this);
			this.priceEntryId = priceEntryId;
			this.force = force;
			// Read on the UI thread when the task is built.
			recentLocation = new Preferences(PriceReportActivity.this).getRecentLocation();
		}

		@Override
		protected void onPostExecute(PriceReport result) {
			super.onPostExecute(result);
			if (result != null) {
				showReport(result);
			}
		}

		@Override
		protected PriceReport doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.getPriceReport(priceEntryId, api.getClientVersion(PriceReportActivity.this), viewSource, recentLocation, force);
		}
	}

	private class MarkPriceEntryTask extends AsyncApiTask<Void, Void, Boolean> {
		String reason;

		public MarkPriceEntryTask(String reason) {
			super(PriceReportActivity.this);
			this.reason = reason;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Boolean.TRUE.equals keeps a null result, from a failed call, out of both branches.
			if (Boolean.TRUE.equals(result)) {
				if (NorvorixAPI.DELETE.equals(reason)) {
					// After a delete the recently-synced flag in Preferences is set false, and the
					// screen closes because its entry is gone.
					new Preferences(PriceReportActivity.this).setRecentlySynced(false);
					Toast.makeText(PriceReportActivity.this, "Price deleted.", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(PriceReportActivity.this, "Thanks for the feedback!", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected String getLoadingString() {
			return "Updating...";
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the progress dialog cancels the task and interrupts a running call.
			cancel(true);
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// The call returns nothing, so true stands for no exception being thrown.
			api.markPriceEntryIncorrect(report.getUser_price().getId(), reason, api.getClientVersion(PriceReportActivity.this), viewSource);
			return true;
		}
	}
}
