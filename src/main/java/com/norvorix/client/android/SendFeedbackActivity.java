/*
 * Asks the user for feedback through a +1 button, two feedback buttons and, only when the intent
 * action is "Feedback Promo", "remind me later" and "no thanks" links. Each choice logs an
 * analytics event under "Send Feedback", labelled with the stored user's email or "None", and then
 * closes the screen. "Love it" opens the app's store page, "needs work" calls
 * ViewUtils.sendFeedback, and "remind me later" also resets the item view count preference.
 */
package com.norvorix.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.plus.PlusOneButton;
import com.norvorix.client.model.User;

public class SendFeedbackActivity extends ActionBarActivity {
  
  public static final String SEND_FEEDBACK = "Send Feedback";
  public static final String FEEDBACK_PROMO = "Feedback Promo";
  
  private PlusOneButton plusOneButton;
  private Button loveItButton;
  private Button needsWorkButton;
  
  private TextView remindMeLaterTextView;
  private TextView noThanksTextView;
  
  private String userEmail;
  
  private GoogleAnalyticsTracker tracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tracker = ViewUtils.getGoogleAnalyticsTracker(this);
    setContentView(R.layout.sendfeedback);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("Send Feedback");
    View content = findViewById(R.id.sendfeedback_content);
    // Width is set to the smaller screen side, so the content is equally wide in portrait and
    // landscape.
    content.getLayoutParams().width = ViewUtils.getSmallestScreenDimension(this);
    User currentUser = new Preferences(this).getCurrentUser();
    // Without a stored user the analytics label falls back to "None".
    if (currentUser == null) {
      userEmail = "None";
    } else {
      userEmail = currentUser.getEmail();
    }

    plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

    loveItButton = (Button) findViewById(R.id.love_it);
    loveItButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tracker.trackEvent(SEND_FEEDBACK, getString(R.string.feedback_loveit), userEmail, 0);
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.norvorix.client.android"));
        // The store page opens as its own document in the recent tasks list instead of stacking on
        // this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(intent);
        finish();
      }
    });

    needsWorkButton = (Button) findViewById(R.id.needs_work);
    needsWorkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tracker.trackEvent(SEND_FEEDBACK, getString(R.string.feedback_needswork), userEmail, 0);
        ViewUtils.sendFeedback(SendFeedbackActivity.this);
        finish();
      }
    });

    remindMeLaterTextView = (TextView) findViewById(R.id.remind_me_later);
    remindMeLaterTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tracker.trackEvent(SEND_FEEDBACK, getString(R.string.feedback_remindmelater), userEmail, 0);
        // Only this choice resets the item view count; "no thanks" leaves the preference
        // unchanged.
        new Preferences(SendFeedbackActivity.this).resetItemViewCount();
        finish();
      }
    });

    noThanksTextView = (TextView) findViewById(R.id.no_thanks);
    noThanksTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tracker.trackEvent(SEND_FEEDBACK, getString(R.string.feedback_nothanks), userEmail, 0);
        finish();
      }
    });
    
    // Launched with any other action, only the +1 and feedback buttons are shown.
    if (!FEEDBACK_PROMO.equals(getIntent().getAction())) {
      remindMeLaterTextView.setVisibility(View.GONE);
      noThanksTextView.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The +1 button is initialized again on every resume with the store URL and request code 0.
    plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.norvorix.client.android", 0);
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
    // Stops the tracker that onCreate obtained, when the activity is destroyed.
    tracker.stop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
