/*
 * Form screen where the user enters a new store and submits it to the server. Intent extras
 * pre-fill the name and ZIP and supply coordinates. The submit button validates the fields and
 * starts AddStoreTask, which calls createStore in the background. On completion the store is
 * returned to the caller under ADDED_STORE with RESULT_OK, except when the server is unavailable,
 * in which case the form stays open.
 */
package com.norvorix.client.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Store;

public class AddStoreActivity extends ActionBarActivity {

	// Input Parameters
	public static final String USER_LATITUDE = "userLatitude";
	public static final String USER_LONGITUDE = "userLongitude";
	public static final String USER_ZIPCODE = "userZipCode";
	public static final String STORE_QUERY = "storeQuery";
	
	// Output Parameters
	public static final String ADDED_STORE = "addedStore";
	
	private EditText nameField;
	private EditText addressField;
	private EditText cityField;
	private EditText stateField;
	private EditText zipField;
	private EditText phoneField;
	private TextView revealAddressEntry;
	private View addressEntry;
	private Button submitButton;
	
	private String name;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;
	/**
	 * Coordinates come only from the intent extras and reach createStore as strings; when either
	 * one is missing, a ZIP code becomes required.
	 */
	private String latitude;
	private String longitude;
	
	private GoogleAnalyticsTracker tracker;
	private AddStoreTask addStoreTask;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		
		setContentView(R.layout.addstore);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Where Are You Shopping?");	

		// Extras are read with getSerializableExtra and cast to String, so callers must put String
		// values; a missing extra gives null.
		latitude = (String) getIntent().getSerializableExtra(USER_LATITUDE);
		longitude = (String) getIntent().getSerializableExtra(USER_LONGITUDE);
		zip = (String) getIntent().getSerializableExtra(USER_ZIPCODE);
		name = (String) getIntent().getSerializableExtra(STORE_QUERY);
		
		nameField = (EditText) findViewById(R.id.store_name);
		addressField = (EditText) findViewById(R.id.store_address);
		cityField = (EditText) findViewById(R.id.store_city);
		stateField = (EditText) findViewById(R.id.store_state);
		zipField = (EditText) findViewById(R.id.store_zip);
		phoneField = (EditText) findViewById(R.id.store_phone);
		revealAddressEntry = (TextView) findViewById(R.id.reveal_address_entry);
		addressEntry = findViewById(R.id.address_entry);

		if (name != null) {
			nameField.setText(name);
		}
		if (zip != null) {
			zipField.setText(zip);
		}
		
		// A null task means no submission has been started yet.
		addStoreTask = null;
		
		// Tapping the link hides it and shows the address fields in its place.
		revealAddressEntry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	revealAddressEntry.setVisibility(View.GONE);
            	addressEntry.setVisibility(View.VISIBLE);
            }
        }); 		
		
		submitButton = (Button) findViewById(R.id.submit_store_button);

		submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// A new submission starts only when no task exists or the last one finished or was
            	// cancelled, so taps while a request is running are ignored.
            	if (addStoreTask == null || addStoreTask.getStatus() == AsyncTask.Status.FINISHED || addStoreTask.isCancelled()) {
	            	name = nameField.getText().toString();
	            	address = addressField.getText().toString();
	            	city = cityField.getText().toString();
	            	state = stateField.getText().toString();
	            	zip = zipField.getText().toString();
	            	phone = phoneField.getText().toString();
	            	
	            	if (name.length() == 0) {
	            		ViewUtils.showAlertDialog(AddStoreActivity.this, "Missing Field", "Store name is required.", null);
	            	}
	            	else if ((latitude == null || longitude == null) && zip.length() == 0) {
	            		ViewUtils.showAlertDialog(AddStoreActivity.this, "Missing Field", "Store ZIP code is required.", null);
	            	}
	        		else {
		            	addStoreTask = new AddStoreTask();
		            	addStoreTask.execute();
	        		}
            	}
            }
        });
	}
	
	/**
	 * Checked on every resume, so a change to the auto-rotate preference takes effect when the
	 * user returns to this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();	
		
		final Preferences prefs = new Preferences(this);		
		if (prefs.isAutoRotateEnabled()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnValue;
		
		switch(item.getItemId()) {
            case android.R.id.home:
            	finish();
            	returnValue = true;
            	break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
		
		return returnValue;
	}	
	
	/**
	 * Hands the store back to the caller with RESULT_OK; the store can be null when the task ended
	 * with a technical error.
	 */
	private void finishAndReturn(final Store addedStore) {
		final Intent resultIntent = new Intent();
		resultIntent.putExtra(ADDED_STORE, addedStore);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	 public class AddStoreTask extends AsyncApiTask<Void, Void, Store> {

        public AddStoreTask() {
        	super(AddStoreActivity.this, true, true);
        }

        /**
         * A technical error calls setShowNetworkError(false) before the base handling and still
         * returns the result; an unavailable server gets only the base handling and leaves the
         * form open; every other outcome returns the store.
         */
        @Override
        protected void onPostExecute(final Store result) {
        	if (getException() != null && getException() instanceof RestJsonAPI.TechnicalException) {
        		setShowNetworkError(false);
        	}
        	else if (getException() != null && getException() instanceof RestJsonAPI.UnavailableException) {
        		super.onPostExecute(result);
        		return;
        	}
        	
            super.onPostExecute(result);

            finishAndReturn(result);
        }
        
		/**
		 * Sends the values copied from the fields at click time, not the live field contents.
		 */
		@Override
		protected Store doApiCall(final NorvorixAPI norvorixApi, final Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return norvorixApi.createStore(latitude, longitude, name, address, city, state, zip, phone);
		}
    }
}
