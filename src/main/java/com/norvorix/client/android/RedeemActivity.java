/*
 * Shows the user's available balance above a list of reward groups fetched from the API, and opens
 * SelectRewardActivity for a tapped group. onCreate reads the user and profile from the intent,
 * adds two non-selectable header rows, seeds the adapter with a placeholder row and calls reload()
 * to start FetchRewardGroupsTask. The task's onPostExecute fills the adapter, retries once after a
 * first failure, or finishes with RESULT_FIRST_USER after a second. A RESULT_OK from
 * SelectRewardActivity is passed on by finishing this activity with RESULT_OK too. The LOADING
 * description marks the placeholder, which is drawn without a price and ignored on click.
 */
package com.norvorix.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.RewardGroup;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class RedeemActivity extends ActionBarActivity {

	/**
	 * These three keys carry the chosen group and the user data to SelectRewardActivity; the two
	 * user keys are also read from this activity's own intent.
	 */
	public static final String REWARD_GROUP = "rewardGroup";
	public static final String USER_BASIC = "userBasic";
	public static final String USER_PROFILE = "userProfile";
	/**
	 * onActivityResult matches this request code to recognise results coming back from
	 * SelectRewardActivity.
	 */
	private static final int SELECT_REWARD = 51025;
	/**
	 * Description given to the placeholder row; comparing against it is how the click handler and
	 * the row binding tell the placeholder from a real reward group.
	 */
	private static final String LOADING = "Loading...";

	private User user;
	private UserProfile userProfile;

	private View availableView;
	private View selectRewardHeader;
	private RewardGroupAdapter rewardGroupAdapter;
	private FetchRewardGroupsTask fetchRewardGroupsTask;
	/**
	 * Records that one fetch has already returned. The first null result triggers one retry; a
	 * null result after that ends the activity.
	 */
	private boolean attemptedLoad;

	private GoogleAnalyticsTracker tracker;
	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		imageLoader = ImageLoader.getInstance();
		// The default background colour stands in while loading, for an empty URI and on failure,
		// and logos are cached in memory and on disc.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.default_bg)
				.showImageOnFail(R.color.default_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		setContentView(R.layout.simplelistview);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Redeem");

		// userProfile must be present, since its available balance is read below; both objects are
		// only passed on, never changed here.
		user = (User) this.getIntent().getSerializableExtra(USER_BASIC);
		userProfile = (UserProfile) this.getIntent().getSerializableExtra(
				USER_PROFILE);
		ListView listView = (ListView) this.findViewById(android.R.id.list);
		listView.setTextFilterEnabled(false);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.availableView = inflater.inflate(R.layout.priceentry, null);
		// Passing false as isSelectable keeps this header from being selectable, and the same is
		// done for the second header.
		listView.addHeaderView(this.availableView, null, false);

		ViewUtils.updatePriceView(this.availableView, "Available Balance",
				null,
				ViewUtils.formatPrice(userProfile.getBalance_available()), null,
				null, null, null, null);

		this.selectRewardHeader = inflater.inflate(R.layout.blueheader, null);
		listView.addHeaderView(this.selectRewardHeader, null, false);
		ViewUtils.setTextViewContent(this.selectRewardHeader, R.id.name,
				"Select Your Reward");
		rewardGroupAdapter = new RewardGroupAdapter(this,
				new ArrayList<RewardGroup>());
		listView.setAdapter(rewardGroupAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The two headers take list positions 0 and 1, so the adapter index is position
				// minus 2; tapping position 2 selects adapter item 0.
				RewardGroup rewardGroup = rewardGroupAdapter
						.getItem(position - 2);
				// The placeholder row shown during a fetch does nothing when tapped.
				if (rewardGroup != null
						&& !(LOADING.equals(rewardGroup.getDescription()))) {
					tracker.trackEvent("Redeem", "Select Reward Item",
							"show_reward_items", 0);
					Intent intent = new Intent(RedeemActivity.this,
							SelectRewardActivity.class);
					intent.putExtra(USER_BASIC, user);
					intent.putExtra(USER_PROFILE, userProfile);
					intent.putExtra(REWARD_GROUP, rewardGroup);
					startActivityForResult(intent, SELECT_REWARD);
				}
			}
		});

		availableView.setClickable(true);
		attemptedLoad = false;
		// The flag is reset before the first fetch so exactly one retry remains available.
		reload();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preference is read on every resume, so a change made elsewhere applies on return.
		Preferences prefs = new Preferences(this);
		if (prefs.isAutoRotateEnabled()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Cancelling the old task first makes startFetchingRewardChoices treat it as finished and
	 * start a fresh fetch.
	 */
	private void reload() {
		if (fetchRewardGroupsTask != null) {
			fetchRewardGroupsTask.cancel(true);
		}
		startFetchingRewardChoices();
	}

	private void finishSuccessfully() {
		this.setResult(RESULT_OK);
		this.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_REWARD:
			if (resultCode == RESULT_OK) {
				finishSuccessfully();
			} else if (resultCode == RESULT_FIRST_USER) {
				Toast.makeText(this, "No Connection", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	private void startFetchingRewardChoices() {
		// A fetch that is still running is left alone, so no second one starts. A cancelled one,
		// such as the failed fetch that reload() retries from its own onPostExecute, no longer
		// counts.
		if (fetchRewardGroupsTask == null
				|| fetchRewardGroupsTask.getStatus() != AsyncTask.Status.RUNNING
				|| fetchRewardGroupsTask.isCancelled()) {
			// The list is emptied and shows only the placeholder until the fetch returns.
			rewardGroupAdapter.clear();
			RewardGroup loadingRewardGroup = new RewardGroup();
			loadingRewardGroup.setDescription(LOADING);
			rewardGroupAdapter.add(loadingRewardGroup);
			rewardGroupAdapter.notifyDataSetChanged();
			fetchRewardGroupsTask = new FetchRewardGroupsTask();
			fetchRewardGroupsTask.execute();
		}
	}

	/**
	 * Replaces the list contents with the fetched groups; an empty list leaves only the two
	 * headers visible.
	 */
	private void loadRewardChoices(List<RewardGroup> rewardGroups) {
		rewardGroupAdapter.clear();
		for (RewardGroup rewardGroup : rewardGroups) {
			this.rewardGroupAdapter.add(rewardGroup);
		}
		this.rewardGroupAdapter.notifyDataSetChanged();
	}

	/**
	 * Rows use the same priceentry layout as the balance header.
	 */
	private class RewardGroupAdapter extends ArrayAdapter<RewardGroup> {

		public RewardGroupAdapter(Context context, List<RewardGroup> objects) {
			super(context, R.layout.priceentry, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) RedeemActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.priceentry, null);
			}

			RewardGroup rewardGroup = this.getItem(position);
			updateRewardGroup(view, rewardGroup);
			return view;
		}
	}

	private void updateRewardGroup(View rewardGroupView, RewardGroup rewardGroup) {
		ViewUtils.setTextViewContent(rewardGroupView, R.id.name,
				rewardGroup.getDescription());
		ViewUtils.setTextViewContent(rewardGroupView, R.id.subname,
				rewardGroup.getSource_name());
		// Only real groups get their price range written into the price field.
		if (!(LOADING.equals(rewardGroup.getDescription()))) {
			ViewUtils.setTextViewContent(rewardGroupView, R.id.price,
					rewardGroup.getRange());
		}
		ImageView imageView = (ImageView) rewardGroupView
				.findViewById(R.id.image);
		// Logos load asynchronously with the options built in onCreate.
		imageLoader.displayImage(rewardGroup.getLogo(), imageView,
				displayImageOptions);
	}

	public class FetchRewardGroupsTask extends
			AsyncApiTask<Void, Void, List<RewardGroup>> {

		public FetchRewardGroupsTask() {
			super(RedeemActivity.this, true, false);
		}

		@Override
		protected List<RewardGroup> doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException,
				RestJsonAPI.TechnicalException {
			// onPostExecute treats a null result as a failed fetch.
			return api.getRewardGroups();
		}

		@Override
		protected void onPostExecute(List<RewardGroup> rewardGroups) {
			super.onPostExecute(rewardGroups);
			if (rewardGroups != null) {
				attemptedLoad = true;
				loadRewardChoices(rewardGroups);
			} else if (!attemptedLoad) {
				// The flag is set before reload() so that a failure of the retry falls through to
				// the final branch.
				attemptedLoad = true;
				reload();
			} else {
				// After a second failure the activity closes and reports RESULT_FIRST_USER to its
				// caller.
				RedeemActivity.this.setResult(RESULT_FIRST_USER);
				RedeemActivity.this.finish();
			}
		}

	}
}
