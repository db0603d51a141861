/*
 * Android screen that edits the signed-in user's name, email, address, state, gender and
 * birthdate, prefilled from a User and a UserProfile passed in the launching intent. Spinner
 * listeners keep the chosen state and gender in fields, and the birthdate lives in static fields
 * shared with DatePickerFragment. Submit checks the inputs and starts UpdateProfileTask, whose
 * constructor writes the values into the same User and UserProfile objects before its API call. On
 * success the user is stored as current and the edited profile is returned to the caller with
 * RESULT_OK.
 */
package com.norvorix.client.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserProfile;

import java.util.Calendar;
import java.util.Date;

public class UpdateProfileActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener {
	
	/**
	 * Intent extra keys: the launching intent must carry a User under USER_BASIC and a UserProfile
	 * under USER_PROFILE, because onCreate reads both without a null check; UPDATED_PROFILE keys
	 * the result.
	 */
	public static final String USER_BASIC = "userBasic";
	public static final String USER_PROFILE = "userProfile";
	public static final String UPDATED_PROFILE = "updatedProfile";
	
	private GoogleAnalyticsTracker tracker;
	private User currentUser;
	private UserProfile userProfile;
	private Button pickBirthdateButton;
    /**
     * Static so the values outlive a recreated activity and can be read by the static
     * DatePickerFragment; month is zero-based, as Calendar uses.
     */
    private static int bYear, bMonth, bDay;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText addressLine1;
	private EditText addressLine2;
	private EditText city;
	private EditText zipCode;
	private Spinner stateSpinner;
	private Spinner genderSpinner;
    private View genderBox;
    private View birthdayBox;
	private String userState;
	private String userGender;
	private Button submitButton;
	private UpdateProfileTask updateProfileTask;
	/**
	 * Set by doApiCall on the background thread and read in onPostExecute to pick which error
	 * dialog to show.
	 */
	private boolean emailAlreadyInUse;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		setContentView(R.layout.updateprofile);
		
    	// action bar with back navigation
		ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle("Update Profile");	

		currentUser = (User) getIntent().getSerializableExtra(
				UpdateProfileActivity.USER_BASIC);
		userProfile = (UserProfile) getIntent().getSerializableExtra(
				UpdateProfileActivity.USER_PROFILE);

		firstName = (EditText) findViewById(R.id.first_name);
		firstName.setText(currentUser.getFirst_name());
		lastName = (EditText) findViewById(R.id.last_name);
		lastName.setText(currentUser.getLast_name());
		email = (EditText) findViewById(R.id.email);
		email.setText(currentUser.getEmail());		
		addressLine1 = (EditText) findViewById(R.id.address_line1);
		addressLine1.setText(userProfile.getAddress_line1());
		addressLine2 = (EditText) findViewById(R.id.address_line2);
		addressLine2.setText(userProfile.getAddress_line2());
		city = (EditText) findViewById(R.id.city);
		city.setText(userProfile.getCity());
		zipCode = (EditText) findViewById(R.id.zipcode);
		zipCode.setText(userProfile.getZip());

		// state
		stateSpinner = (Spinner) findViewById(R.id.state_spinner);
		ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter
				.createFromResource(this, R.array.us_states,
						android.R.layout.simple_spinner_item);

		stateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(stateAdapter);
		stateSpinner.setOnItemSelectedListener(new StateSelectedListener());

		// Only a non-empty stored state is preselected; otherwise the spinner keeps its first
		// entry, and the listener reports that entry as userState.
		if ((userProfile.getState() != null) && (userProfile.getState().length() > 0)) {
			stateSpinner.setSelection(stateAdapter.getPosition(userProfile.getState()));
		}

		// gender 
	    genderBox = findViewById(R.id.gender_box);

		genderSpinner = (Spinner) findViewById(R.id.gender_spinner);
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter
				.createFromResource(this, R.array.genders,
						android.R.layout.simple_spinner_item);

		genderAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(genderAdapter);
		genderSpinner.setOnItemSelectedListener(new GenderSelectedListener());
		// The profile stores gender as one letter while the spinner shows full words; a known "F"
		// or "M" also hides the gender box. The listener overwrites userGender with the first
		// letter of whatever entry ends up selected, so "None" becomes "N".
		userGender = userProfile.getGender();
		if (userGender == null) {
			genderSpinner.setSelection(genderAdapter.getPosition("None"));
		} else if (userGender.equals("F")) {
			genderSpinner.setSelection(genderAdapter.getPosition("Female"));
			genderBox.setVisibility(View.GONE);
		} else if (userGender.equals("M")) {
			genderSpinner.setSelection(genderAdapter.getPosition("Male"));
			genderBox.setVisibility(View.GONE);
		} else {
			genderSpinner.setSelection(genderAdapter.getPosition("None"));
		}

		// date of birth
	    birthdayBox = findViewById(R.id.birthday_box);

		pickBirthdateButton = (Button) findViewById(R.id.pickDate);

		pickBirthdateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		
		// An existing birthdate is shown but the picker is disabled and its box hidden; without
		// one the default is 1 January 1980 (month 0 is January).
		Calendar calendar = Calendar.getInstance();
		Date profileBirthdate = userProfile.getBirthdate();
		if (profileBirthdate != null) {
			calendar.setTime(profileBirthdate);
			pickBirthdateButton.setClickable(false);
			birthdayBox.setVisibility(View.GONE);
		} else {
			calendar.set(1980, 0, 1);
		}
		// A recreated screen, after a rotation for example, keeps the date picked before.
		if (savedInstanceState != null) {
			calendar.set(bYear, bMonth, bDay);
		}
		// The resolved date is copied back into the static fields, which both the date dialog and
		// submit read.
		bYear = calendar.get(Calendar.YEAR);
		bMonth = calendar.get(Calendar.MONTH);
		bDay = calendar.get(Calendar.DAY_OF_MONTH);
		updateDateDisplay();
		
		// everything done, prepare the submit button
		updateProfileTask = null;
		
		submitButton = (Button) findViewById(R.id.submit_profileupdate);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only one update runs at a time; clicks while a task is pending or running are
				// ignored with no message.
				if ((updateProfileTask == null)
						|| (updateProfileTask.getStatus() == AsyncTask.Status.FINISHED)
						|| (updateProfileTask.isCancelled())) {
					// we can run the task
					String firstNameStr= firstName.getText().toString();
					String lastNameStr = lastName.getText().toString();
					String emailStr = email.getText().toString();
					String addressLine1Str = addressLine1.getText().toString();
					String addressLine2Str = addressLine2.getText().toString();
					String cityStr = city.getText().toString();
					String stateStr = userState;
					String zipCodeStr = zipCode.getText().toString();
					String genderStr = userGender;
					Calendar c = Calendar.getInstance();
					// Calendar.set changes only the date fields, so the birthdate keeps the
					// current time of day from getInstance.
					c.set(bYear, bMonth, bDay);
				    Date birthdate = c.getTime();

					if ((firstNameStr.length() != 0) && (lastNameStr.length() != 0)
						&& (emailStr.length() != 0)
						&& (addressLine1Str.length() != 0) && (cityStr.length() != 0)
						&& (stateStr.length() != 0) && (stateStr.length() <= 2)
						&& (zipCodeStr.length() != 0) 
						&& (genderStr.length() != 0)) {
						// The constructor already copies these values into currentUser and
						// userProfile, so they hold the edited values even if the API call then
						// fails.
						updateProfileTask = new UpdateProfileTask(firstNameStr, lastNameStr, emailStr, addressLine1Str,
								addressLine2Str, cityStr, stateStr, zipCodeStr, genderStr, birthdate);
						updateProfileTask.execute();
					} else {
						ViewUtils
								.showAlertDialog(
										UpdateProfileActivity.this,
										"Incomplete",
										"All fields are required to update your profile.",
										null);
					}
				}
			}
		});
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Preferences prefs = new Preferences(this);
		// The orientation preference is reapplied on every resume, so a change made elsewhere
		// takes effect on return.
		if (prefs.isAutoRotateEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop the tracker when it is no longer needed.
		tracker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// The up arrow closes the screen without setting a result, so the caller keeps its old
		// profile.
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	private class StateSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Stores the entry's text as shown in the spinner.
			userState = parent.getItemAtPosition(pos).toString();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	private class GenderSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Keeps only the first character, e.g. "Female" becomes "F", matching the one-letter
			// form the profile stores.
			userGender = parent.getItemAtPosition(pos).toString().substring(0, 1);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog reports the picked date to the hosting activity, not to this fragment, so
			// the fragment only works when shown by UpdateProfileActivity; it opens at the date
			// held in the static fields.
			return new DatePickerDialog(getActivity(),
					(UpdateProfileActivity) getActivity(), bYear, bMonth, bDay);
		}

		/**
		 * Left empty because the dialog's listener is the activity.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {}
	}

	/**
	 * Receives the picked date from the dialog and refreshes the button label.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		bYear = year;
		bMonth = monthOfYear;
		bDay = dayOfMonth;
		updateDateDisplay();
	}

	private void updateDateDisplay() {
		// Adds one to the zero-based month, so bMonth 0, bDay 1, bYear 1980 displays as "1-1-1980
		// ".
		pickBirthdateButton.setText(new StringBuilder().append(bMonth + 1)
				.append("-").append(bDay).append("-").append(bYear).append(" "));
	}
	
	private void finishSuccessfully() {
		
		// Saves the edited user, already updated by the task constructor, as the current user.
		new Preferences(this).setCurrentUser(currentUser, true);

		Intent resultIntent = new Intent();
		// Returns the same profile object the task constructor filled, so the caller receives the
		// submitted values.
		resultIntent.putExtra(UPDATED_PROFILE, userProfile);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public class UpdateProfileTask extends AsyncApiTask<Void, Void, Boolean> {

		public UpdateProfileTask(String firstName, String lastName, String email,
				String addressLine1, String addressLine2, String city,
				String state, String zipCode, String gender, Date birthdate) {
			super(UpdateProfileActivity.this);
			
			currentUser.setFirst_name(firstName);
			currentUser.setLast_name(lastName);	
			currentUser.setEmail(email);	
			
			userProfile.setAddress_line1(addressLine1);
			userProfile.setAddress_line2(addressLine2);
			userProfile.setCity(city);
			userProfile.setState(state);
			userProfile.setZip(zipCode);
			userProfile.setGender(gender);
			userProfile.setBirthdate(birthdate);
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			
			// Reset on each run, since one field is shared by every task this screen starts.
			emailAlreadyInUse  = false;
			try {				
				// The API's boolean is returned as is; an email clash is turned into false plus
				// the flag, while the unavailable and technical exceptions are not caught here.
				return api.updateUserProfile(currentUser, userProfile, api.getClientVersion(UpdateProfileActivity.this));
			} catch( NorvorixAPI.UserAlreadyExistsException uae ) {
				emailAlreadyInUse = true;
				return false;
			} 
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			// Boolean.TRUE.equals and Boolean.FALSE.equals both reject null, so a null result
			// shows no dialog from this method.
			if (Boolean.TRUE.equals(result)) {
				finishSuccessfully();
			} else if (Boolean.FALSE.equals(result)) {
				if( emailAlreadyInUse ) {					
					ViewUtils
					.showAlertDialog(
							UpdateProfileActivity.this,
							"Email already in use",
							"This email address is already in use. Please enter a different email address.",
							null);				
				} else {
					ViewUtils
						.showAlertDialog(
								UpdateProfileActivity.this,
								"Error",
								"One of the required fields is incorrect or missing",
								null);				
				}
			}
		}

	}
	
}
