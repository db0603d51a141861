/*
 * Validates the typed barcode and optional price, then runs one of two background requests whose
 * result decides the next screen. With no price, or a price but no current store, ItemLookupTask
 * fetches the item. With a store, PriceEntryTask records the entry and fetches the report. A
 * TechnicalException from either is read as an unknown code and opens the add-item dialog, with
 * the store and price when known. upcString and priceInput live in fields because the tasks read
 * them after submit returns.
 */
package com.norvorix.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.PriceReport;
import com.norvorix.client.model.Product;
import com.norvorix.client.model.Store;
import com.norvorix.client.model.ViewLocation;

/**
 * Price check: the barcode is typed in. A UPC alone opens the item's public report; a UPC with a
 * price records it at the current store and opens the user's price report. An unknown code opens
 * the add-item dialog.
 */
public class PriceQueryActivity extends ActionBarActivity {

	/**
	 * Request code for ChangeStoreActivity, whose OK result carries the recorded entry.
	 */
	public static final int CHANGE_STORE = 40312;
	/**
	 * Used both as the analytics category and as the viewSource passed to the report screens.
	 */
	private static final String SCAN = "Scan";

	private EditText upcField;
	private EditText priceField;
	private GoogleAnalyticsTracker tracker;
	/**
	 * The last query started; submit checks it so taps are ignored while it runs.
	 */
	private AsyncTask<Void, Void, ?> queryTask;

	private String upcString;
	private String priceInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);

		setContentView(R.layout.pricequery);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Check A Price");

		upcField = (EditText) findViewById(R.id.upc_input);
		priceField = (EditText) findViewById(R.id.price_input);

		Button submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Preferences prefs = new Preferences(this);
		// Read on every resume, so a change to the setting applies when the user comes back.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHANGE_STORE && resultCode == RESULT_OK) {
			// ChangeStoreActivity recorded the price at the store picked there.
			Intent intent = new Intent(this, PriceReportActivity.class);
			intent.putExtra("priceEntry", data.getSerializableExtra("priceEntry"));
			intent.putExtra("viewSource", SCAN);
			startActivity(intent);
			// Finished so that Back from the report does not return to this form.
			finish();
		}
	}

	private void submit() {
		// A null or FINISHED task allows a new query; a PENDING or RUNNING one drops the tap.
		if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		// Trimmed first, so input of only spaces counts as empty.
		upcString = upcField.getText().toString().trim();
		priceInput = priceField.getText().toString().trim();

		if (upcString.length() == 0) {
			ViewUtils.showAlertDialog(this, "Missing Field", "Enter the number under the item's barcode.", null);
		} else if (priceInput.length() == 0) {
			tracker.trackEvent(SCAN, "Item Lookup", upcString, 0);
			// A null price makes the lookup open the public report instead of the store picker.
			queryTask = new ItemLookupTask(null).execute();
		} else if (!ViewUtils.isValidPriceInput(priceInput)) {
			ViewUtils.showAlertDialog(this, "Invalid Price", "Enter the price you see, for example 2.99.", null);
		} else {
			// Normalized before any task reads it, so the server and Double.valueOf get a dot
			// decimal.
			priceInput = normalizedPrice(priceInput);
			Store currentStore = new Preferences(this).getCurrentStore();
			tracker.trackEvent(SCAN, "Price Entry", upcString, 0);
			if (currentStore == null) {
				// No store yet: the item is looked up and ChangeStoreActivity records the price at
				// the store picked there.
				queryTask = new ItemLookupTask(priceInput).execute();
			} else {
				queryTask = new PriceEntryTask(currentStore.getId()).execute();
			}
		}
	}

	/**
	 * The same reading as ViewUtils.isValidPriceInput: the first space or '-' is the decimal point.
	 */
	static String normalizedPrice(String text) {
		// Examples: "2 99" and "2-99" both become "2.99", and "2.99" is left as it is.
		return text.replaceFirst(" ", ".").replaceFirst("-", ".").replace(" ", "").replace("-", "");
	}

	private void showAddItemDialog(Long storeId, String price) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Any earlier dialog is removed in the same transaction, so only one add-item dialog is
		// shown.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("add_item_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Put on the back stack, so Back closes the dialog before the activity.
		ft.addToBackStack(null);
		// The dialog gets the code from the latest submit.
		AddItemFragment.newInstance(storeId, upcString, price, null, null).show(ft, "add_item_dialog");
	}

	private class ItemLookupTask extends AsyncApiTask<Void, Void, Product> {
		String price;

		public ItemLookupTask(String price) {
			super(PriceQueryActivity.this);
			this.price = price;
		}

		@Override
		protected void onPostExecute(Product result) {
			// An unknown code comes back as a TechnicalException: the add-item dialog takes over.
			if (getException() != null && getException() instanceof RestJsonAPI.TechnicalException) {
				// Cleared before super.onPostExecute runs, so the flag is already off when the
				// base class handles the result.
				setShowNetworkError(false);
			}
			super.onPostExecute(result);
			if (result != null) {
				PriceEntry entry = new PriceEntry();
				entry.setItem(result);
				if (price == null) {
					EntryPair entryPair = new EntryPair();
					entryPair.setEntry(entry);
					Intent intent = new Intent(PriceQueryActivity.this, PublicPriceReportActivity.class);
					intent.putExtra("priceEntry", entryPair);
					intent.putExtra("viewSource", SCAN);
					startActivity(intent);
					finish();
				} else {
					// price is the normalized string, so "2.99" parses to 2.99.
					entry.setPrice(Double.valueOf(price));
					Intent intent = new Intent(PriceQueryActivity.this, ChangeStoreActivity.class);
					intent.putExtra("priceEntry", entry);
					// This screen stays open; onActivityResult opens the report once a store is
					// picked.
					startActivityForResult(intent, CHANGE_STORE);
				}
			} else if (getException() instanceof RestJsonAPI.TechnicalException) {
				// Only a TechnicalException opens the dialog; an UnavailableException leaves the
				// form as it is.
				showAddItemDialog(null, null);
			}
		}

		@Override
		protected Product doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.getItemByUpc(upcString, api.getClientVersion(PriceQueryActivity.this));
		}
	}

	private class PriceEntryTask extends AsyncApiTask<Void, Void, PriceReport> {
		Long storeId;
		ViewLocation recentLocation;

		public PriceEntryTask(Long storeId) {
			super(PriceQueryActivity.this);
			this.storeId = storeId;
			// Read when the task is built on the UI thread, not inside doApiCall.
			recentLocation = new Preferences(PriceQueryActivity.this).getRecentLocation();
		}

		@Override
		protected void onPostExecute(PriceReport result) {
			if (getException() != null && getException() instanceof RestJsonAPI.TechnicalException) {
				setShowNetworkError(false);
			}
			super.onPostExecute(result);
			if (result != null) {
				Intent intent = new Intent(PriceQueryActivity.this, PriceReportActivity.class);
				intent.putExtra("priceReport", result);
				intent.putExtra("viewSource", SCAN);
				startActivity(intent);
				finish();
			} else if (getException() instanceof RestJsonAPI.TechnicalException) {
				// The store and price go to the dialog so the new item can be recorded with them.
				showAddItemDialog(storeId, priceInput);
			}
		}

		@Override
		protected String getLoadingString() {
			return "Submitting...";
		}

		@Override
		protected PriceReport doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			String client = api.getClientVersion(PriceQueryActivity.this);
			// The entry is created first and its id is used to fetch the report. A failure in the
			// second call therefore comes after the entry was already created.
			long priceEntryId = api.createPriceEntry(storeId, upcString, priceInput);
			// Asked with the force flag set, as the report screen does after every change.
			return api.getPriceReport(priceEntryId, client, SCAN, recentLocation, true);
		}
	}
}
