/*
 * Shows the confirmation screen after a reward is redeemed: the reward group's logo, the
 * confirmation message and a share button whose label comes from the UserRewardItem. All data
 * comes from intent extras read in onCreate, so the rewardGroup, userRewardItem and rewardItem
 * extras must be present. The buttons can share a text message through a chooser, open the app's
 * store page, or close the screen. The menu's edit-profile item opens UpdateProfileActivity with
 * the same user data and closes this screen.
 */
package com.norvorix.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.model.RewardGroup;
import com.norvorix.client.model.RewardItem;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserProfile;
import com.norvorix.client.model.UserRewardItem;

public class RewardCompletionActivity extends ActionBarActivity {

	/**
	 * These key strings match the ones RedeemActivity uses, so the same user objects can be passed
	 * along.
	 */
	public static final String USER_BASIC = "userBasic";
	public static final String USER_PROFILE = "userProfile";

	private ImageView imageView;
	private TextView confirmationTextView;
	private Button shareButton;
	private Button rateAppButton;
	private TextView maybeLaterView;

	/**
	 * The user fields are kept only to forward them from the edit-profile menu item.
	 */
	private User user;
	private UserProfile userProfile;
	private RewardGroup rewardGroup;
	/**
	 * Kept as a field because shareReward reads its sharing message after onCreate returns.
	 */
	private UserRewardItem userRewardItem;

	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		// The loader and its options are local because only one image is shown, once.
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.default_bg)
				.showImageOnFail(R.color.default_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		setContentView(R.layout.rewardcompletion);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		this.user = (User) this.getIntent().getSerializableExtra(USER_BASIC);
		this.userProfile = (UserProfile) this.getIntent().getSerializableExtra(
				USER_PROFILE);

		this.rewardGroup = (RewardGroup) this.getIntent().getSerializableExtra(
				"rewardGroup");
		this.userRewardItem = (UserRewardItem) this.getIntent()
				.getSerializableExtra("userRewardItem");
		// rewardItem only supplies the action bar title, so it is not kept in a field.
		RewardItem rewardItem = (RewardItem) this.getIntent()
				.getSerializableExtra("rewardItem");
		actionBar.setTitle(rewardItem.getReward_name());

		this.imageView = (ImageView) this.findViewById(R.id.rewardimage);
		this.confirmationTextView = (TextView) this
				.findViewById(R.id.confirmation_text);
		this.shareButton = (Button) this.findViewById(R.id.sharebutton);
		this.rateAppButton = (Button) this.findViewById(R.id.ratebutton);
		// The view is cast to Button but stored as a TextView, which works because Button extends
		// TextView.
		this.maybeLaterView = (Button) this.findViewById(R.id.maybe_later_home);

		imageLoader.displayImage(rewardGroup.getLogo(), imageView,
				displayImageOptions);
		this.confirmationTextView.setText(this.userRewardItem
				.getConfirmation_message());
		// Both the confirmation text and the share label come from the redeemed item, not from
		// fixed strings.
		this.shareButton.setText(this.userRewardItem.getShare_button_text());

		this.shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareReward();
			}
		});

		this.rateAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateApp();
			}

		});

		this.maybeLaterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RewardCompletionActivity.this.finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rewardcompletion_menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.edit_profile) {
			// The user objects are forwarded, and finish() removes this screen so Back from the
			// profile editor does not return here.
			Intent intent = new Intent(this, UpdateProfileActivity.class);
			intent.putExtra(USER_BASIC, user);
			intent.putExtra(USER_PROFILE, userProfile);
			startActivity(intent);
			finish();
		} else if (id == android.R.id.home) {
			this.finish();
		} else {
			// Items not handled here go to the superclass, whose result is returned directly.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void shareReward() {
		// A plain-text ACTION_SEND goes through a chooser, with a fixed subject and the
		// server-supplied sharing message as the body.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String subject = "Check out Norvorix";
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				userRewardItem.getSharing_message());
		startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}

	private void rateApp() {
		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		// The market: URI opens the store listing for this package id.
		rateIntent.setData(Uri
				.parse("market://details?id=com.norvorix.client.android"));
		startActivity(rateIntent);
	}
}
