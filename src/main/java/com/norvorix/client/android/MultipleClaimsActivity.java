/*
 * Lets the user pick more price entries from a list handed over in the launching intent, then
 * returns their ids to the caller. onCreate reads the certification message and the serialized
 * "sameTripEntries" list, and builds a list view with a header, an adapter, a divider and a footer
 * holding the message and a Continue button. It then adds each entry to the adapter, unchecked.
 * Tapping a row flips the checked flag on the PriceEntry object and its checkbox. That flag is the
 * shared state the Continue handler reads back when it builds the result and finishes with
 * RESULT_OK.
 */
package com.norvorix.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.model.PriceEntry;

import java.util.ArrayList;
import java.util.List;

public class MultipleClaimsActivity extends ActionBarActivity {
	/**
	 * Result extra key. Its value is a dash-joined string of the checked entry ids, or an empty
	 * string when nothing was checked.
	 */
	public final static String MULTIPLE_CLAIMS_SELECTED = "multipleClaimsSelected";

	private ArrayList<PriceEntry> sameTripEntries;
	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;
	private GoogleAnalyticsTracker tracker;

	private View selectOtherItemsHeaderView;
	private View footerSectionView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = ViewUtils.getGoogleAnalyticsTracker(this);

		imageLoader = ImageLoader.getInstance();
		displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg).showImageForEmptyUri(R.color.default_bg)
				.showImageOnFail(R.color.default_bg).cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		setContentView(R.layout.simplelistview);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); // Show the "up" at left  
		actionBar.setTitle("Other Items");

		// Get Intent parameters
		String claimCertificationMessage = getIntent().getStringExtra("certificationMessage");
		// The caller must supply this list. Its PriceEntry objects have their checked flag changed
		// in place while this screen is shown.
		sameTripEntries = (ArrayList<PriceEntry>) getIntent().getSerializableExtra("sameTripEntries");

		// List view
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setTextFilterEnabled(false);

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectOtherItemsHeaderView = vi.inflate(R.layout.blueheader, null);
		// Passing false for isSelectable stops the header row from reacting to clicks.
		listView.addHeaderView(selectOtherItemsHeaderView, null, false);
		ViewUtils.setTextViewContent(selectOtherItemsHeaderView, R.id.name, "Select other items on this receipt");

		// Set an empty list
		final PriceEntryAdapter adapter = new PriceEntryAdapter(this, new ArrayList<PriceEntry>());
		listView.setAdapter(adapter);

		View dividerView = vi.inflate(R.layout.divider, null);
		listView.addFooterView(dividerView, null, false);

		footerSectionView = vi.inflate(R.layout.textandbutton, null);
		listView.addFooterView(footerSectionView, null, false);

		TextView claimCertificationMessageView = (TextView) footerSectionView.findViewById(R.id.descriptive_text);
		claimCertificationMessageView.setText(claimCertificationMessage);

		Button continueButton = (Button) footerSectionView.findViewById(R.id.action_button);
		continueButton.setText("Continue");
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();

				// Ids are joined in adapter order. For example, if the entries with ids 12 and 40
				// are checked, the result is "12-40"; with none checked, it stays "".
				String selectedClaimIds = "";
				PriceEntry selectedClaim;
				for(int i = 0; i < adapter.getCount(); i++) {
					selectedClaim = adapter.getItem(i);
					if (selectedClaim.getChecked()) {
						if ("".equals(selectedClaimIds)) {
							selectedClaimIds = selectedClaim.getId().toString();
						}
						else {
							selectedClaimIds = selectedClaimIds + "-" + selectedClaim.getId().toString();
						}
					}
				}

				// Callers read the result by MULTIPLE_CLAIMS_SELECTED.
				intent.putExtra(MULTIPLE_CLAIMS_SELECTED, selectedClaimIds);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Clearing the flag first means no entry starts selected, whatever state the caller left
		// it in.
		for (PriceEntry otherClaim : sameTripEntries) {
			otherClaim.setChecked(false);
			adapter.add(otherClaim);
		}
		// One notify after the loop redraws the list once, rather than once per add.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume, so a change made in settings applies when the user returns to
		// this screen.
		Preferences preferences = new Preferences(this);
		if (preferences.isAutoRotateEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the tracker obtained in onCreate.
		tracker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Going up finishes without calling setResult, so the caller receives the Activity
				// default, RESULT_CANCELED, and no ids.
				finish();

				return (true);

			default:
				// Do nothing for now

				break;
		}

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Update the price entry view.
	 */
	private void updatePriceEntry(View priceEntryView, PriceEntry priceEntry) {
		// Update price entry name, price and image
		String claimDetails = null;
		// claimDetails is always null here, so no claim detail text is passed to the shared price
		// view.
		ViewUtils.updatePriceView(priceEntryView,
				priceEntry.getItem().getName(), null, ViewUtils.formatPrice(priceEntry.getPrice()), claimDetails,
				priceEntry.getItem().getImage_medium(),
				priceEntry.getStatus(), imageLoader, displayImageOptions);

		CheckBox checkboxView = (CheckBox) priceEntryView.findViewById(R.id.checkbox);
		checkboxView.setVisibility(View.VISIBLE);
		// Both branches set the checkbox explicitly, because a recycled row may still show the
		// previous entry's state.
		if (priceEntry.getChecked()) {
			checkboxView.setChecked(true);
		}
		else {
			checkboxView.setChecked(false);
		}
	}

	/**
	 * Each row is bound by updatePriceEntry. The per-row click listener is what changes selection.
	 */
	private class PriceEntryAdapter extends ArrayAdapter<PriceEntry> {

		public PriceEntryAdapter(Context context, List<PriceEntry> arrayList) {

			super(context, R.layout.priceentry, arrayList);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.priceentry, null);
			}

			final PriceEntry priceEntry = getItem(position);
			updatePriceEntry(v, priceEntry);
			final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
			// With the checkbox not clickable, taps fall through to the row listener. That
			// listener keeps the entry flag and the checkbox in step.
			checkBox.setClickable(false);

			v.setBackgroundResource(R.drawable.selected_view_bg);
			// A new listener is set on every bind, so a recycled view always toggles the entry now
			// at this position.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (priceEntry.getChecked()) {
						priceEntry.setChecked(false);
						checkBox.setChecked(false);
					}
					else {
						priceEntry.setChecked(true);
						checkBox.setChecked(true);
					}
				}
			});

			return v;
		}
	}
}
