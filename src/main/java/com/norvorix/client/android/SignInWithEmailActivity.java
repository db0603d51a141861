package com.norvorix.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Email and password sign in. On success it stores the user in Preferences and returns RESULT_OK
 * with the User under CURRENT_USER and the incoming action echoed back.
 */
public class SignInWithEmailActivity extends ActionBarActivity {

	private View signinButton;
	private EditText email,password;
	private SignInTask signInTask;
	private String intentAction;
	private User currentUser;

	public static final String CURRENT_USER = "currentUser";
	public static final String SIGN_IN_WITH_EMAIL = "Sign In with Email";
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Set up Google Analytics tracker
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		
		setContentView(R.layout.signinwithemail);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(SIGN_IN_WITH_EMAIL);

		intentAction = getIntent().getAction();

		View contentView = findViewById(R.id.signin_content);

		//Make the width of the sign in form match the smallest screen dimension
		LayoutParams params = contentView.getLayoutParams();
		int minDimension = ViewUtils.getSmallestScreenDimension(this);
		params.width = minDimension;

		TextWatcher requireValidFieldsListener = new TextWatcher(){

			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Runs on every edit of either field. The button is enabled only while both fields
			// hold a non-space character.
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String em = email.getText().toString();
				String pwd = password.getText().toString();
				if (isValidEmail(em) && isValidPassword(pwd)) {
					signinButton.setEnabled(true);
				}
				else {
					signinButton.setEnabled(false);
				}

			}

		};

		email = (EditText)findViewById(R.id.email);
		password = (EditText)findViewById(R.id.password);

		//Listen for changes in the Email and Password fields, so that the
		//Sign In button only becomes enabled when there is text in the fields
		email.addTextChangedListener(requireValidFieldsListener);
		// The listener is attached before the email is prefilled, so the prefill also runs the
		// check.
		password.addTextChangedListener(requireValidFieldsListener);

		signInTask = null;

		signinButton = findViewById(R.id.sign_in);
		// Starts disabled since the password is always empty at this point.
		signinButton.setEnabled(false);
		signinButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only one sign in runs at a time. Clicks while a task is pending or running are
				// ignored.
				if(signInTask==null ||
					signInTask.getStatus() == AsyncTask.Status.FINISHED ||
					signInTask.isCancelled() ) {

					String emailString = email.getText().toString();
					String passwordString = password.getText().toString();

					// This is a second check for empty fields. Space-only fields are already kept
					// out by the watcher disabling the button.
					if (emailString.length()!=0 && passwordString.length()!=0) {
						signInTask = new SignInTask(emailString, passwordString);
						signInTask.execute();
					}
					else {
						String errorMessage = "Please fill in both Email and Password to sign in.";
						ViewUtils.showAlertDialog(SignInWithEmailActivity.this, "Email and Password Required", errorMessage, null);
					}
				}

			}
		});

		View forgotPassword = findViewById(R.id.forgot_password);
		forgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewUtils.openNorvorixUrl(SignInWithEmailActivity.this, "account/password/reset/");
			}
		});

		String emailString = ViewUtils.getEmail(this);
		if(emailString != null) {
			email.setText(emailString);
			// Selecting all on focus lets typing replace the prefilled address.
			email.setSelectAllOnFocus(true);
		}

		// Delay showing the keyboard so that the UI can settle first
		final int keyboardDelayTime = 300;
		password.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Focus goes to the password because the email is often prefilled.
				password.requestFocus();
				InputMethodManager mgr = (InputMethodManager) SignInWithEmailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(password, 0);
			}

		}, keyboardDelayTime);
	}

	// Determine the orientation of the sign in activity based on whether Settings is set to AutoRotate or not
	// AutoRotate ON: Use the natural orientation of the accelerometer
	// AutoRotate OFF: Force activity to Portrait mode
	@Override
	public void onResume(){
		super.onResume();
		Preferences prefs = new Preferences(this);
		if(prefs.isAutoRotateEnabled())
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Only spaces are stripped: "   " is rejected, " a " is accepted, and the address format is
	 * not checked. A null input throws.
	 */
	private static boolean isValidEmail(String emailInput){
		//Make sure there is text in the Email field
		return !"".equals(emailInput.replace(" ", ""));
	}

	private static boolean isValidPassword(String passwordInput){
		//Make sure there is text in the Password field
		return !"".equals(passwordInput.replace(" ", ""));
	}

	private void finishSuccessfully(){
		Intent resultIntent = new Intent();
		resultIntent.putExtra(CURRENT_USER, currentUser);
		resultIntent.setAction(intentAction);
		setResult(RESULT_OK, resultIntent);
		finish();

	}

	public class SignInTask extends AsyncApiTask<Void,Void,Boolean>{

		private String email, password;
		private ArrayList<Collection> collections;
		private boolean errorGettingUser = false;

		public SignInTask(String email, String password) {
			super(SignInWithEmailActivity.this);
			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPostExecute(Boolean success){

			super.onPostExecute(success);

			// The user and collections are saved before being returned to the caller.
			if (Boolean.TRUE.equals(success)) {
				Preferences prefs = new Preferences(SignInWithEmailActivity.this);
				prefs.setCurrentUser(currentUser, true, collections);
				finishSuccessfully();
			}
			else if (Boolean.FALSE.equals(success)) {
				if (errorGettingUser) {
					ViewUtils.showAlertDialog(getActivity(), "Network Error", "Please try again.",null);
				}
				else {
					// Any other FALSE from signIn is reported as bad credentials.
					ViewUtils.showAlertDialog(getActivity(), "Error", "The email or password you entered is incorrect.",null);
				}

			}
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
				RestJsonAPI.TechnicalException {
			Preferences prefs = new Preferences(SignInWithEmailActivity.this);
			// Cleared so the sign in does not run under a previous session.
			prefs.setSessionCookie(null);
			//Try to sign in
			Boolean success = api.signIn(email, password);

			if (Boolean.TRUE.equals(success)) {
				//If the email/password challenge was successful, then immediately call
				// getCurrentUser() to attempt to retrieve the user
				// The currentUser object will be stored in our global variable so we can forward it to the
				//activity that called this activity in onPostExecute
				for (int i=0; i<5; ++i) {
					// Up to 5 attempts with 250 ms after each miss, about 1.25 s of waiting at
					// most.
					currentUser = api.getCurrentUser(true);
					if(currentUser != null) {
						break;
					} else {
						//The current user may not be available immediately following the signin,
						//so wait a little between each attempt to get the user
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							// intentionally nothing
						}
					}
				}

				//If currentUser returned an error
				if(currentUser == null) {
					errorGettingUser = true;
					// Marked separately so the dialog reports a network problem instead of wrong
					// credentials.
					success = false;
				}
				else {
					//Otherwise the user successfully signed in, so get the user's collections
					collections = (ArrayList<Collection>) api.getAllUserCollections(currentUser.getId());
					String advertisingId = ViewUtils.getAdvertisingId(SignInWithEmailActivity.this);
					// Raw offset in whole hours without daylight saving, e.g. -18000000 ms /
					// 3600000 = -5.
					api.uploadGCMRegistrationId(prefs.getGCMRegistrationId(), api.getClientVersion(SignInWithEmailActivity.this),
							TimeZone.getDefault().getRawOffset()/(60*60*1000), prefs.getNotificationsOn(), null, advertisingId,
							ViewUtils.getInstalledApplications(SignInWithEmailActivity.this));
				}
			}

			return success;
		}
	}

}
