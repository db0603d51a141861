/*
 * Sets up the pager with its four tab fragments, opens the intro once and checks client support in
 * the background. The support check saves the server's ad settings into Preferences. It then
 * either shows the unsupported-version message or, when the server and the saved preference both
 * allow it, chains a second request for a house-ad dialog. Both background tasks are built with
 * the two false flags, and they do nothing once the activity is finishing or their call gave null.
 */
package com.norvorix.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.model.ClientSupport;
import com.norvorix.client.model.DialogMessage;

/**
 * The launcher: the Home, Browse, Me and Vault tabs in a pager. The first run opens the intro
 * first, and every start asks the server whether this client version is still supported.
 * ViewUtils.clearStack's "startOver" (CLEAR_TOP) closes the screens above this one and starts it
 * again on the Home tab.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));

		Preferences prefs = new Preferences(this);
		// The flag is set before the intro starts, so the intro opens only on this one start.
		if (prefs.isFirstRun()) {
			prefs.setFirstRun();
			Intent intent = new Intent(this, FirstRunActivity.class);
			intent.setAction(SignInActivity.FIRST_RUN);
			startActivity(intent);
		}

		new ClientSupportTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the Facebook promo's result goes on to the friends list, extras intact
		if ((resultCode == RESULT_OK) && (requestCode == 10456)) {
			data.setClass(this, FacebookFriendsActivity.class);
			startActivity(data);
		}
	}

	private class TabsAdapter extends FragmentPagerAdapter {

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new HomeFragment();
			case 1:
				return new BrowseFragment();
			case 2:
				return new MeFragment();
			// Any position past 2 gives the Vault tab; getCount keeps positions to 0..3.
			default:
				return new VaultFragment();
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are taken by position from the main_tabs array, which needs four entries in
			// tab order.
			return getResources().getStringArray(R.array.main_tabs)[position];
		}
	}

	private class ClientSupportTask extends AsyncApiTask<Void, Void, ClientSupport> {

		public ClientSupportTask() {
			super(MainActivity.this, false, false);
		}

		@Override
		protected ClientSupport doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
				RestJsonAPI.TechnicalException {
			return api.isClientSupported(MainActivity.this);
		}

		@Override
		protected void onPostExecute(ClientSupport clientSupport) {
			super.onPostExecute(clientSupport);
			// A null result means the call failed. A finishing activity must not open dialogs.
			if (clientSupport == null || isFinishing()) {
				return;
			}
			Preferences prefs = new Preferences(MainActivity.this);
			prefs.setShowAds(clientSupport.getShowAds());
			prefs.setAdBgColor(clientSupport.getAd_bg_color());
			prefs.setAdTextColor(clientSupport.getAd_text_color());
			prefs.setAdLinkColor(clientSupport.getAd_link_color());

			// An unsupported version shows the server's own title and message. The house ad is
			// asked for only on a supported version.
			if (!clientSupport.getSupported()) {
				ViewUtils.showAlertDialog(MainActivity.this, clientSupport.getTitle(), clientSupport.getMessage(), null);
			} else if (clientSupport.getShowHouseAds() && prefs.getShowHouseAd()) {
				new HouseAdTask().execute();
			}
		}
	}

	private class HouseAdTask extends AsyncApiTask<Void, Void, DialogMessage> {

		public HouseAdTask() {
			super(MainActivity.this, false, false);
		}

		@Override
		protected DialogMessage doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
				RestJsonAPI.TechnicalException {
			return api.getHouseAdDialogMessage();
		}

		@Override
		protected void onPostExecute(DialogMessage houseAd) {
			super.onPostExecute(houseAd);
			// The dialog is skipped on a failed call or a closing screen, and then the preference
			// is left unchanged.
			if (houseAd == null || isFinishing()) {
				return;
			}
			ViewUtils.showAlertDialog(MainActivity.this, houseAd.getTitle(), houseAd.getMessage(), null, true);
			new Preferences(MainActivity.this).setShowHouseAdTime(false);
		}
	}
}
