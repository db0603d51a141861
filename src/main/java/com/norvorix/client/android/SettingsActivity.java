/*
 * Builds the settings screen from Preferences: each check box starts from the stored value and
 * writes every change straight back when toggled. Orientation follows the stored auto-rotate value
 * through setOrientation, both when the box changes and in onResume. The three plain rows open the
 * price alerts and send feedback screens or start SignOutTask, and the tracker taken in onCreate
 * is stopped in onDestroy.
 */
package com.norvorix.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;

/**
 * The settings that Preferences keeps (auto-rotate, notifications, show all offers), sign out, and
 * the price alerts and send feedback screens.
 */
public class SettingsActivity extends ActionBarActivity {

	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = ViewUtils.getGoogleAnalyticsTracker(this);

		setContentView(R.layout.settings);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Settings");

		final Preferences prefs = new Preferences(this);

		CheckBox autoRotate = (CheckBox) findViewById(R.id.auto_rotate);
		autoRotate.setChecked(prefs.isAutoRotateEnabled());
		autoRotate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setAutoRotateEnabled(isChecked);
				// Applies the new choice at once, so the screen can turn or lock without waiting
				// for the next onResume.
				setOrientation(isChecked);
			}
		});

		CheckBox notifications = (CheckBox) findViewById(R.id.notifications);
		notifications.setChecked(prefs.getNotificationsOn());
		notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setNotificationsOn(isChecked);
			}
		});

		CheckBox showAllOffers = (CheckBox) findViewById(R.id.show_all_offers);
		showAllOffers.setChecked(prefs.getShowAllOffers());
		showAllOffers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setShowAllOffers(isChecked);
				// Any change to this box, either way, also sets the recently synced flag in
				// Preferences to false.
				prefs.setRecentlySynced(false);
			}
		});

		findViewById(R.id.price_alerts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AlertsActivity.class));
			}
		});

		findViewById(R.id.send_feedback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, SendFeedbackActivity.class));
			}
		});

		findViewById(R.id.sign_out).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new SignOutTask().execute();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads the stored value rather than the check box, so the orientation is right even
		// before the box is touched.
		setOrientation(new Preferences(this).isAutoRotateEnabled());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the tracker obtained in onCreate.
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

	/**
	 * UNSPECIFIED leaves the orientation to the system; PORTRAIT locks the screen upright.
	 */
	private void setOrientation(boolean autoRotateEnabled) {
		if (autoRotateEnabled) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Signs out on the server, then clears the user from Preferences and goes back to the tabs. A
	 * failed call (null) leaves the user signed in, and the task shows the error.
	 */
	private class SignOutTask extends AsyncApiTask<Void, Void, Boolean> {

		public SignOutTask() {
			super(SettingsActivity.this);
		}

		@Override
		protected String getLoadingString() {
			return "Signing out...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
				RestJsonAPI.TechnicalException {
			return api.signOut();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only a null result keeps the user signed in; a Boolean false from signOut still
			// clears Preferences and leaves the screen.
			if (result != null) {
				new Preferences(SettingsActivity.this).signOut();
				ViewUtils.clearStack(SettingsActivity.this);
			}
		}
	}
}
