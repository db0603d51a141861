/*
 * Opens from either a price entry pair or a tracked item, shows the known item at once, then fills
 * in prices, related items and collections from a background report. The signed-in actions run
 * through ItemActionTask. It keeps the network-error flag off for a TechnicalException and shows a
 * toast when the result is null or false and the failure is not an UnavailableException.
 * priceAlert comes from the tracked item, from a GetAlertTask run after a report when no alert is
 * known, or from setting or stopping an alert. Related items and collections open further screens
 * one level deeper.
 */
package com.norvorix.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.OnlinePriceEntry;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.PriceReport;
import com.norvorix.client.model.Product;
import com.norvorix.client.model.Tracker;
import com.norvorix.client.model.User;
import com.norvorix.client.model.ViewLocation;

import java.util.List;

/**
 * One item's public report: its current prices, related items and the collections holding it,
 * with like, collection and price-alert actions for a signed-in user.
 */
public class PublicPriceReportActivity extends ActionBarActivity {

	/**
	 * Analytics category for the share and like events.
	 */
	private static final String TRACKER_CATEGORY = "Public Price Report";
	/**
	 * The item view count at which the feedback prompt opens.
	 */
	private static final int FEEDBACK_PROMO_VIEW_COUNT = 10;

	private GoogleAnalyticsTracker tracker;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	private Product item;
	/**
	 * Null when opened from a tracked item; the report request then sends 0 as the entry id.
	 */
	private Long priceEntryId;
	/**
	 * The alert shown, or null; showAlert keeps it in step with the screen.
	 */
	private Tracker priceAlert;
	/**
	 * The collection this screen was opened from, if any; only then is the remove button offered.
	 */
	private Collection collection;
	private String viewSource;
	/**
	 * One more than the depth passed in, and passed unchanged to each screen opened from a row.
	 */
	private int nestLevel;
	/**
	 * Null while signed out; signedIn checks it and onResume reads it again.
	 */
	private User currentUser;
	private PriceReport report;

	private ImageView itemImage;
	private TextView itemName;
	private TextView alertText;
	private LinearLayout currentPricesView;
	private LinearLayout relatedItemsView;
	private LinearLayout collectionsView;
	private View removeFromCollectionButton;
	private View stopAlertButton;
	private View itemInfoButton;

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

		setContentView(R.layout.publicpricereport);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Price Report");

		Intent intent = getIntent();
		// An entry pair takes priority; without one, the trackedItem extra is required to get the
		// item.
		EntryPair entryPair = (EntryPair) intent.getSerializableExtra("priceEntry");
		if (entryPair != null) {
			item = entryPair.getEntry().getItem();
			priceEntryId = entryPair.getEntry().getId();
		} else {
			priceAlert = (Tracker) intent.getSerializableExtra("trackedItem");
			item = priceAlert.getItem();
		}
		viewSource = intent.getStringExtra("viewSource");
		// Screens opened from here get a depth one greater than this one.
		nestLevel = intent.getIntExtra("nestLevel", 0) + 1;
		collection = (Collection) intent.getSerializableExtra("collection");

		Preferences prefs = new Preferences(this);
		currentUser = prefs.getCurrentUser();
		// The prompt opens only on the view whose returned count equals 10, and not on later
		// views.
		if (prefs.incrementItemViewCount() == FEEDBACK_PROMO_VIEW_COUNT) {
			Intent feedbackIntent = new Intent(this, SendFeedbackActivity.class);
			feedbackIntent.setAction(SendFeedbackActivity.FEEDBACK_PROMO);
			startActivity(feedbackIntent);
		}

		itemImage = (ImageView) findViewById(R.id.item_image);
		itemName = (TextView) findViewById(R.id.item_name);
		alertText = (TextView) findViewById(R.id.alert_text);
		currentPricesView = (LinearLayout) findViewById(R.id.current_prices);
		relatedItemsView = (LinearLayout) findViewById(R.id.related_items);
		collectionsView = (LinearLayout) findViewById(R.id.collections);
		removeFromCollectionButton = findViewById(R.id.remove_from_collection_button);
		stopAlertButton = findViewById(R.id.stop_alert_button);
		itemInfoButton = findViewById(R.id.item_info_button);

		findViewById(R.id.like_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signedIn()) {
					new LikeTask().execute();
				}
			}
		});
		findViewById(R.id.add_to_collection_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signedIn()) {
					new FetchCollectionsTask().execute();
				}
			}
		});
		// Shown only when this screen was opened from a collection.
		removeFromCollectionButton.setVisibility(collection == null ? View.GONE : View.VISIBLE);
		removeFromCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signedIn()) {
					new RemoveFromCollectionTask().execute();
				}
			}
		});
		findViewById(R.id.set_alert_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signedIn()) {
					showSetAlertDialog();
				}
			}
		});
		stopAlertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signedIn()) {
					new StopAlertTask().execute();
				}
			}
		});
		itemInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays hidden until a report with an info URL arrives, so report is
				// set when this runs.
				ViewUtils.openExternalUrl(PublicPriceReportActivity.this, report.getItem_info_url());
			}
		});
		findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareItem();
			}
		});

		// The item and any alert passed in show at once; the report replaces them when it arrives.
		showItem();
		showAlert(priceAlert);
		new PublicPriceReportTask().execute();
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
		// Pick up a user who signed in from here.
		if (currentUser == null) {
			currentUser = prefs.getCurrentUser();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Signed out, the sign-in screen opens instead of the action.
	 */
	private boolean signedIn() {
		if (currentUser == null) {
			startActivity(new Intent(this, SignInActivity.class));
			return false;
		}
		return true;
	}

	private boolean isAUserItem() {
		// An item with no retailer is a user item; the flag goes to the report and alert requests.
		return item.getRetailer() == null;
	}

	private void showItem() {
		itemName.setText(item.getName());
		imageLoader.displayImage(item.getImage_large(), itemImage, displayImageOptions);
	}

	private void showAlert(Tracker alert) {
		priceAlert = alert;
		// An alert with no price counts as none, so the text and the stop button are hidden.
		if (alert != null && alert.getAlert_price() != null) {
			alertText.setText("Alert: " + ViewUtils.formatPrice(alert.getAlert_price()));
			alertText.setVisibility(View.VISIBLE);
			stopAlertButton.setVisibility(View.VISIBLE);
		} else {
			alertText.setVisibility(View.GONE);
			stopAlertButton.setVisibility(View.GONE);
		}
	}

	private TextView addRow(LinearLayout parent, String text) {
		TextView row = new TextView(this);
		row.setText(text);
		row.setPadding(8, 8, 8, 8);
		parent.addView(row);
		return row;
	}

	private void showReport(PriceReport priceReport) {
		report = priceReport;
		// The report's own entry carries the full item when only its id was known.
		if (report.getUser_price() != null && report.getUser_price().getItem() != null) {
			item = report.getUser_price().getItem();
		}
		showItem();

		// Each list is emptied before it is refilled, so a second report adds no duplicate rows.
		currentPricesView.removeAllViews();
		if (report.getCurrent_prices() != null) {
			for (OnlinePriceEntry onlinePrice : report.getCurrent_prices()) {
				// Each row shows the store name and its price with shipping.
				addRow(currentPricesView, onlinePrice.getStore().getName() + ": " + ViewUtils.formatPrice(onlinePrice.getPrice_with_shipping()));
			}
		}

		relatedItemsView.removeAllViews();
		if (report.getMost_related() != null) {
			for (final EntryPair related : report.getMost_related()) {
				// The related pair opens a new copy of this screen, so following related items
				// stacks screens.
				addRow(relatedItemsView, related.getEntry().getItem().getName()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PublicPriceReportActivity.this, PublicPriceReportActivity.class);
						intent.putExtra("priceEntry", related);
						intent.putExtra("viewSource", "Related Items");
						// For example, a screen opened at depth 0 holds 1 here and passes it on,
						// and the new screen then holds 2.
						intent.putExtra("nestLevel", nestLevel);
						startActivity(intent);
					}
				});
			}
		}

		collectionsView.removeAllViews();
		if (report.getCollections() != null) {
			for (final Collection holder : report.getCollections()) {
				addRow(collectionsView, holder.getName()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PublicPriceReportActivity.this, CollectionActivity.class);
						intent.putExtra("collection", holder);
						intent.putExtra("viewSource", "Price Report");
						intent.putExtra("nestLevel", nestLevel);
						startActivity(intent);
					}
				});
			}
		}

		itemInfoButton.setVisibility(report.getItem_info_url() == null ? View.GONE : View.VISIBLE);

		// The alert is fetched only when signed in and no alert has been passed in or found yet.
		if (currentUser != null && priceAlert == null) {
			new GetAlertTask().execute();
		}
	}

	private void shareItem() {
		tracker.trackEvent(TRACKER_CATEGORY, "Share", item.getUpc(), 0);
		String shareText = "Check out " + item.getName() + " on Norvorix.";
		// Shared before the report arrives, the text has no link.
		if (report != null && report.getItem_info_url() != null) {
			shareText += " " + report.getItem_info_url();
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + item.getName() + " on Norvorix");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		// The chosen app's screen is cleared from this task when the task is reset, as on
		// reopening from the launcher.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(Intent.createChooser(shareIntent, "Share via..."));
	}

	private void showCollectionChoice(final List<Collection> collections) {
		// An empty list shows a toast instead of an empty dialog.
		if (collections.isEmpty()) {
			Toast.makeText(this, "You have no collections yet.", Toast.LENGTH_SHORT).show();
			return;
		}
		CharSequence[] names = new CharSequence[collections.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = collections.get(i).getName();
		}
		new AlertDialog.Builder(this)
			.setTitle("Add To Collection")
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is an index into names, which follows the order of collections.
					new AddToCollectionTask(collections.get(which)).execute();
				}
			})
			.show();
	}

	private void showSetAlertDialog() {
		final EditText priceField = new EditText(this);
		priceField.setHint("Alert price");
		new AlertDialog.Builder(this)
			.setTitle("Set Price Alert")
			.setView(priceField)
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Set Alert", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String priceInput = priceField.getText().toString().trim();
					// Checked by the same rule as the price form, then normalized so parseDouble
					// reads a dot decimal; "3 50" gives 3.5.
					if (ViewUtils.isValidPriceInput(priceInput)) {
						new SetAlertTask(Double.parseDouble(PriceQueryActivity.normalizedPrice(priceInput))).execute();
					} else {
						ViewUtils.showAlertDialog(PublicPriceReportActivity.this, "Invalid Price", "Enter the price to be alerted at, for example 2.99.", null);
					}
				}
			})
			.show();
	}

	private class PublicPriceReportTask extends AsyncApiTask<Void, Void, PriceReport> {
		ViewLocation recentLocation;

		public PublicPriceReportTask() {
			super(PublicPriceReportActivity.this);
			recentLocation = new Preferences(PublicPriceReportActivity.this).getRecentLocation();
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
			// With no entry id the report is asked for by the item id alone.
			long entryId = (priceEntryId == null) ? 0 : priceEntryId;
			return api.getPublicPriceReport(entryId, item.getId(), null, api.getClientVersion(PublicPriceReportActivity.this),
					viewSource, isAUserItem(), recentLocation, false);
		}
	}

	/**
	 * An action on the item. A failure shows a toast and leaves the report as it is.
	 */
	private abstract class ItemActionTask<T> extends AsyncApiTask<Void, Void, T> {

		public ItemActionTask() {
			super(PublicPriceReportActivity.this);
		}

		@Override
		protected void onPostExecute(T result) {
			// Cleared before super.onPostExecute, in the same way as the price form's tasks.
			if (getException() != null && getException() instanceof RestJsonAPI.TechnicalException) {
				setShowNetworkError(false);
			}
			super.onPostExecute(result);
			// A Boolean false counts as a failure, so Boolean tasks return false when the server
			// refuses the action.
			if (result != null && !Boolean.FALSE.equals(result)) {
				onSuccess(result);
			} else if (!(getException() instanceof RestJsonAPI.UnavailableException)) {
				Toast.makeText(PublicPriceReportActivity.this, getFailureMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the progress dialog cancels the task.
			cancel(true);
		}

		protected String getFailureMessage() {
			return "Temporary error.";
		}

		protected abstract void onSuccess(T result);
	}

	private class LikeTask extends ItemActionTask<String> {
		@Override
		protected void onSuccess(String result) {
			tracker.trackEvent(TRACKER_CATEGORY, "Like", item.getUpc(), 0);
			Toast.makeText(PublicPriceReportActivity.this, "Liked!", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.likeItem(item.getUpc(), api.getClientVersion(PublicPriceReportActivity.this));
		}
	}

	private class FetchCollectionsTask extends ItemActionTask<List<Collection>> {
		@Override
		protected void onSuccess(List<Collection> result) {
			showCollectionChoice(result);
		}

		@Override
		protected List<Collection> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// Needs a signed-in user, which the click handler checks with signedIn first.
			return api.getAllUserCollections(currentUser.getId());
		}
	}

	private class AddToCollectionTask extends ItemActionTask<Boolean> {
		Collection chosen;
		boolean conflict;

		public AddToCollectionTask(Collection chosen) {
			this.chosen = chosen;
		}

		@Override
		protected void onSuccess(Boolean result) {
			((NorvorixApplication) getApplication()).setCollectionsSynced(false);
			Toast.makeText(PublicPriceReportActivity.this, "Added to " + chosen.getName() + ".", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String getFailureMessage() {
			// A conflict has its own message; other failures use the default one.
			return conflict ? "Already in " + chosen.getName() + "." : super.getFailureMessage();
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			try {
				return api.addToCollection(chosen.getId(), item.getUpc());
			} catch (NorvorixAPI.CollectionConflictException e) {
				conflict = true;
				return false;
			}
		}
	}

	private class RemoveFromCollectionTask extends ItemActionTask<Boolean> {
		@Override
		protected void onSuccess(Boolean result) {
			((NorvorixApplication) getApplication()).setCollectionsSynced(false);
			// The item is no longer in the collection, so the button is hidden.
			removeFromCollectionButton.setVisibility(View.GONE);
			Toast.makeText(PublicPriceReportActivity.this, "Removed from " + collection.getName() + ".", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.removeFromCollection(collection.getId(), item.getUpc());
		}
	}

	private class GetAlertTask extends AsyncApiTask<Void, Void, Tracker> {
		public GetAlertTask() {
			super(PublicPriceReportActivity.this, false, false);
		}

		@Override
		protected void onPostExecute(Tracker result) {
			super.onPostExecute(result);
			// Called even on null, which hides the alert text and the stop button.
			showAlert(result);
		}

		@Override
		protected Tracker doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.getTracker(item.getId(), isAUserItem(), currentUser);
		}
	}

	private class SetAlertTask extends ItemActionTask<Tracker> {
		double alertPrice;

		public SetAlertTask(double alertPrice) {
			this.alertPrice = alertPrice;
		}

		@Override
		protected void onSuccess(Tracker result) {
			((NorvorixApplication) getApplication()).setAlertsSynced(false);
			showAlert(result);
		}

		@Override
		protected Tracker doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.setTracker(item.getId(), isAUserItem(), alertPrice, currentUser);
		}
	}

	private class StopAlertTask extends ItemActionTask<Boolean> {
		@Override
		protected void onSuccess(Boolean result) {
			((NorvorixApplication) getApplication()).setAlertsSynced(false);
			showAlert(null);
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			api.stopTracker(item.getId(), isAUserItem(), currentUser);
			// true stands for the call throwing nothing.
			return true;
		}
	}
}
