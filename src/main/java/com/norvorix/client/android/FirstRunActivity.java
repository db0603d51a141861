/*
 * Shows an introduction screen sized to the device, and its button opens sign-in, forwarding the
 * action of the intent this screen was started with. When sign-in returns OK with data, the
 * signed-in user and that same action are handed back to this screen's caller as an OK result.
 * Whatever sign-in returns, this screen then finishes.
 */
package com.norvorix.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.model.User;

public class FirstRunActivity extends ActionBarActivity {

	private View okayGotItButton;
	public static final String FIRST_RUN = "How Norvorix Works";
	/**
	 * Action of the launching intent; handed to sign-in and copied onto the result sent back.
	 */
	private String intentAction;

	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.firstrun);
		// make sure we can navigate back
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// passed on to sign in and back in the result
		intentAction = getIntent().getAction();

		actionBar.setTitle("How Norvorix Works");

		tracker = ViewUtils.getGoogleAnalyticsTracker(this);

		View welcomeContent = findViewById(R.id.welcome_content);
		// Widths use the smaller screen dimension so the intro fits either orientation; the image
		// height is 1.171 times that width.
		welcomeContent.getLayoutParams().width = ViewUtils.getSmallestScreenDimension(this);

		ImageView introImage = (ImageView)findViewById(R.id.intro_image);
		introImage.getLayoutParams().width = ViewUtils.getSmallestScreenDimension(this);
		introImage.getLayoutParams().height = (int) (ViewUtils.getSmallestScreenDimension(this) * 1.171);

		okayGotItButton = findViewById(R.id.okay_gotit);

		// Top margin above the button is the larger dimension minus 1.65 times the smaller, at
		// least 10; 1280 by 720 gives 1280 - 1188 = 92, while 800 by 600 gives a negative value
		// and so 10.
		int margin = Math.max(10, (int) (ViewUtils.getLargestScreenDimension(this) - 1.65 * ViewUtils.getSmallestScreenDimension(this)));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, margin, 10, 10);
		okayGotItButton.setLayoutParams(params);

		okayGotItButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open up signin
				Intent intent = new Intent(FirstRunActivity.this, SignInActivity.class);
				intent.setAction(intentAction);
				startActivityForResult(intent, SIGNIN_FIRSTRUN);

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		final Preferences prefs = new Preferences(this);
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
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// make sure we finish this and go back.
			finish();
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	/**
	 * Request code that lets onActivityResult recognise the result coming back from sign-in.
	 */
	private static final int SIGNIN_FIRSTRUN = 10222;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a matching OK result with data sets RESULT_OK for the caller; any other result sets
		// nothing here, and the screen finishes either way.
		if (SIGNIN_FIRSTRUN == requestCode && resultCode == Activity.RESULT_OK && data != null) {
			User user = (User) data.getSerializableExtra("currentUser");

			Intent i = new Intent();
			i.putExtra("currentUser", user);
			i.setAction(intentAction);

			// go back to the calling Activity
			setResult(Activity.RESULT_OK, i);
		}
		
		//we are done
		finish();

	}

}
