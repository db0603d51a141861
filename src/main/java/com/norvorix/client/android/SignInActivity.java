package com.norvorix.client.android;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Offers email, Facebook and Google+ sign in. On success it returns RESULT_OK with the signed-in
 * User under CURRENT_USER and the caller's intent action echoed back, so the caller can tell which
 * entry point it came from.
 */
public class SignInActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener{

	private View signinButton, createAccountButton, facebookButton,
		googleButton;
	public static final String CURRENT_USER = "currentUser";

	private User currentUser;
	private String intentAction;
	/**
	 * Request codes for startActivityForResult. They must stay distinct because onActivityResult
	 * dispatches on them alone. SIGN_IN_WITH_GOOGLE is also the code passed to the Google Play
	 * services resolution.
	 */
	private static final int CREATE_ACCOUNT_WITH_EMAIL = 20123;
	private static final int SIGN_IN_WITH_GOOGLE = 20258;
	private static final int SIGN_IN_WITH_EMAIL = 20456;
	private static final int SIGN_IN_WITH_FACEBOOK = 20789;
	private GoogleAnalyticsTracker tracker;

	private static final String FACEBOOK = "facebook";
	private static final String GOOGLE_PLUS = "google-plus";

	private GoogleApiClient googleApiClient;
	/**
	 * Google+ sign in state: signInClicked means a failure should be resolved at once,
	 * connectionResult holds the last unresolved failure, and intentInProgress blocks new failures
	 * while a resolution screen is open.
	 */
	private boolean signInClicked;
	private ConnectionResult connectionResult;
	private boolean intentInProgress;

	public static final String FIRST_RUN = "Welcome";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentAction = getIntent().getAction();

		setContentView(R.layout.signin);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Sign In");

		//Set up Google Analytics tracker
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);

		// Set up the Google API client used for Google+ sign in
		googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).addScope(new Scope("email")).build();

		View contentView = findViewById(R.id.signin_content);

		//Make the width of the sign in form match the smallest screen dimension
		LayoutParams params = contentView.getLayoutParams();
		int minDimension = ViewUtils.getSmallestScreenDimension(this);
		params.width = minDimension;

		//Set up on click listeners for buttons
		facebookButton = findViewById(R.id.sign_in_facebook);
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent facebookSignIn = new Intent(SignInActivity.this, FacebookConnectActivity.class);
				facebookSignIn.setAction("userEmail");
				startActivityForResult(facebookSignIn, SIGN_IN_WITH_FACEBOOK);
			}
		});

		googleButton = findViewById(R.id.sign_in_google);
		googleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks during a pending connect are ignored. With no stored failure, connecting
				// is enough. Otherwise the stored failure is resolved, which may show the account
				// or consent screen.
				if (!googleApiClient.isConnecting()) {
					signInClicked = true;
					if(connectionResult == null)
						googleApiClient.connect();
					else
						resolveSignInError();
				}
			}
		});

		// Hide the sign in with Google button on API level 8 and below
		if(Build.VERSION.SDK_INT <= 8)
			googleButton.setVisibility(View.GONE);

		createAccountButton = findViewById(R.id.create_account_with_email);
		createAccountButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(v.getContext(),CreateAccountActivity.class),CREATE_ACCOUNT_WITH_EMAIL );
			}
		});

		signinButton = findViewById(R.id.sign_in_with_email);
		signinButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(v.getContext(),SignInWithEmailActivity.class), SIGN_IN_WITH_EMAIL );
			}
		});

		//If the user has not seen this screen before, they have another option to simply close the window
		//This option does not show up if the user is coming to the screen from inside the app
		final View maybeLaterText = findViewById(R.id.maybe_later_text);
		maybeLaterText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		if(FIRST_RUN.equals(intentAction)){
			maybeLaterText.setVisibility(View.VISIBLE);
		}

		//If the user has come here from the scan barcode activity
		//there is an option to go back to the scan barcode activity
		final View maybeLaterButton = findViewById(R.id.maybe_later_button);
		maybeLaterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				// This path returns RESULT_OK without a CURRENT_USER extra, so the caller cannot
				// assume a user is present.
				resultIntent.setAction(intentAction);
				setResult(RESULT_OK, resultIntent);
				finish();
			}

		});

		if("scanBarcode".equals(intentAction))
			maybeLaterButton.setVisibility(View.VISIBLE);

	}

	//Connect to Google Play services in order to use the Google + sign in button
	@Override
	protected void onStart() {
		super.onStart();
	    // A successful connect reaches onConnected, which starts the Google+ login task without
	    // waiting for a click.
	    googleApiClient.connect();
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

	//Disconnect from Google Play services as soon as the activity is no longer visible
	@Override
	protected void onStop() {
		super.onStop();

		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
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

	private void finishSuccessfully(){
		Intent resultIntent = new Intent();
		resultIntent.putExtra(CURRENT_USER, currentUser);
		resultIntent.setAction(intentAction);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	//Handles the results of the email, Facebook and Google sign in flows
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(CREATE_ACCOUNT_WITH_EMAIL == requestCode || SIGN_IN_WITH_EMAIL == requestCode) {
			// A cancelled or empty result leaves this screen open so another method can be tried.
			if(resultCode == RESULT_OK && data!=null){
				currentUser = (User) data.getSerializableExtra(CURRENT_USER);
				finishSuccessfully();
			}
		}
		else if(SIGN_IN_WITH_FACEBOOK == requestCode) {
			//Return from the facebook sign in activity
			if(resultCode == RESULT_OK) {
				User user = (User) data.getSerializableExtra("facebookUser");
				SocialLoginTask signIn = new SocialLoginTask(user.getFacebook_token(), FACEBOOK);
				signIn.execute();
			}
		}
		else if (requestCode == SIGN_IN_WITH_GOOGLE) {
			// Clearing signInClicked on cancel stops onConnectionFailed from reopening the
			// resolution screen in a loop.
			if (resultCode != RESULT_OK) {
				signInClicked = false;
			}

			// This must be cleared before connecting, so that the next failure is stored again.
			intentInProgress = false;

			if (!googleApiClient.isConnecting()) {
				googleApiClient.connect();
			}

		}
	}

	/**
	 * Signs in with a Facebook or Google+ token. It returns TRUE only after the user is loaded,
	 * and FALSE with a flag that picks the dialog. A null result shows no dialog here.
	 */
	public class SocialLoginTask extends AsyncApiTask<Void,Void,Boolean>{

		private String accessToken, provider;
		private ArrayList<Collection> collections;
		private boolean errorGettingUser = false;
		private boolean googlePlusAuthError = false;

		public SocialLoginTask(String accessToken, String provider) {
			super(SignInActivity.this);
			this.accessToken = accessToken;
			this.provider = provider;
		}

		@Override
		protected void onPostExecute(Boolean success){
			super.onPostExecute(success);

			if (Boolean.TRUE.equals(success)) {
				Preferences prefs = new Preferences(SignInActivity.this);
				prefs.setCurrentUser(currentUser, true, collections);
				finishSuccessfully();
			}
			else if (Boolean.FALSE.equals(success)) {
				// errorGettingUser is checked first because it means the token was accepted and
				// only fetching the user failed.
				if (errorGettingUser) {
					ViewUtils.showAlertDialog(getActivity(), "Network Error", "Please try again.",null);
				}
				else if (googlePlusAuthError) {
					ViewUtils.showAlertDialog(getActivity(), "Error", "Cannot sign in with Google at this time. " +
							"Please try again later.", null);
				}
				else {
					ViewUtils.showAlertDialog(getActivity(), "Error", "There was a problem completing " +
						provider + " login.", null);
				}

			}
		}

		@Override
		protected String getLoadingString() {
			return "Signing in...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
				RestJsonAPI.TechnicalException {
			Preferences prefs = new Preferences(SignInActivity.this);
			// Clearing the session cookie first keeps the sign in from running under a previous
			// user's session.
			prefs.setSessionCookie(null);

			Boolean success;

			//If Google PLUS login then we need to get the accessToken first
			if(GOOGLE_PLUS.equals(provider)) {

				//Get access token from Google
				String googlePlusScopes = "oauth2:https://www.googleapis.com/auth/plus.login email";
				try {
					// For Google+ the constructor gets a null token, and it is replaced here with
					// one fetched for the connected account. getToken blocks on the network.
					String accountName = Plus.AccountApi.getAccountName(googleApiClient);
					accessToken = GoogleAuthUtil.getToken(SignInActivity.this, accountName, googlePlusScopes);
				} catch (IOException transientEx) {
					// Network error. Try again later
					success = false;
					return success;
				} catch (UserRecoverableAuthException authEx) {
					// Clear default account so that if the user decides not to enable their
					// Google account, then they have the option to choose a different one
					Plus.AccountApi.clearDefaultAccount(googleApiClient);
					// Revoking and disconnecting forces a fresh account choice and consent on the
					// next attempt.
					Plus.AccountApi.revokeAccessAndDisconnect(googleApiClient);
					googleApiClient.disconnect();

					//Set the boolean that gets used to check for a Google Plus Auth Error
					googlePlusAuthError = true;
					success = false;
					return success;
				} catch (GoogleAuthException authEx) {
					success = false;
					return success;
				} catch (Exception e) {
					// Any other exception is rethrown unchecked.
					throw new RuntimeException(e);
				}

			}

			success = api.signInSocial(accessToken, provider);
			if (Boolean.TRUE.equals(success)) {
				//If the Social login challenge was successful, then immediately call
				// getCurrentUser() to attempt to retrieve the user
				// The currentUser object will be stored in our global variable so we can forward it to the
				//activity that called this activity in onPostExecute
				for (int i=0; i<5; ++i) {
					// Up to 5 attempts, sleeping 250 ms after each miss, so about 1.25 s of
					// waiting at most. An interrupt only cuts one wait short.
					currentUser = api.getCurrentUser(true);
					if (currentUser != null) {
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
					success = false;
				}
				else {
					//Otherwise the user successfully signed in, so get the user's collections
					collections = (ArrayList<Collection>) api.getAllUserCollections(currentUser.getId());
					String advertisingId = ViewUtils.getAdvertisingId(SignInActivity.this);

					// Raw offset in whole hours, ignoring daylight saving: UTC-5 gives -18000000 /
					// 3600000 = -5, and UTC+5:30 truncates to 5.
					api.uploadGCMRegistrationId(prefs.getGCMRegistrationId(), api.getClientVersion(SignInActivity.this),
							TimeZone.getDefault().getRawOffset()/(60*60*1000), prefs.getNotificationsOn(), null,
							advertisingId, ViewUtils.getInstalledApplications(SignInActivity.this));
				}

			}
			else if (Boolean.FALSE.equals(success)) {
				// If the Google login failed, clear the Google credentials so the user can authenticate again
				if (GOOGLE_PLUS.equals(provider)) {
					//Clear default account in case the user decides to sign in under a different account
					Plus.AccountApi.clearDefaultAccount(googleApiClient);
					// Disconnecting makes the next click reconnect and pick the account again.
					googleApiClient.disconnect();

					googlePlusAuthError = true;
				}

			}
			return success;
		}
	}

	/**
	 * Starts the resolution of the ConnectionResult from the failed connect() call.
	 */
	private void resolveSignInError() {
		// Without a resolution nothing happens, and signInClicked stays set.
		if (connectionResult.hasResolution()) {
			try {
				intentInProgress = true;
				connectionResult.startResolutionForResult(this, SIGN_IN_WITH_GOOGLE);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				intentInProgress = false;
				googleApiClient.connect();
			}
		}
	}

	/**
	 * Called when the client is temporarily in a disconnected state.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		/*
		 * Since we lost our connection, we should get it back.
		 */
		googleApiClient.connect();
	}

	/**
	 * Called when there was an error connecting the client to the service.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// While a resolution screen is open, later failures are dropped so they do not replace the
		// one being resolved.
		if (!intentInProgress) {
			// Store the ConnectionResult so that we can use it later when the user clicks
			// 'sign-in'
			connectionResult = result;

			// Resolve the error right away if the sign in button was already clicked
			if (signInClicked) {
				resolveSignInError();
			}
		}
	}

	/**
	 * Once connected to Google Play services, the Google+ login task is started.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Reset so that a later failure does not open a resolution screen unasked.
		signInClicked = false;

		//Now that we are connected to Google Play services, we can execute the login task
		SocialLoginTask signIn = new SocialLoginTask(null, GOOGLE_PLUS);
		signIn.execute();
	}

}
