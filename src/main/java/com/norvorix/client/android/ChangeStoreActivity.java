/*
 * Lets the user move an existing price entry, passed in the intent, to a different store. It then
 * submits a new price entry for that store through the API and returns it as the activity result.
 * onCreate seeds a location from the original store's coordinates and starts a StoreSearchTask.
 * The list shows recent stores, search results and footer rows for searching, refreshing the
 * location and adding a store. Refreshing runs LocationUpdateTask, which polls the GPS and network
 * providers and on success starts a new search. Choosing a store, or getting one back from
 * AddStoreActivity, runs ChangeStoreTask. The fields location, storeQuery, zipCode and
 * recentStores are shared by the tasks, the dialog and the adapter.
 */
package com.norvorix.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.Product;
import com.norvorix.client.model.Store;
import com.norvorix.client.model.ViewLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeStoreActivity extends ActionBarActivity {

	/**
	 * Request codes matched by onActivityResult to tell the two kinds of returning activity apart.
	 */
	public static final int LOCATION_SETTINGS = 20118;
	public static final int ADD_STORE = 20134;
	public static final String STORE_CHOSEN = "store";
	public static final String NEW_STORE = "newStore";
	/**
	 * The adapter recognizes placeholder rows by these exact names together with a null distance,
	 * so changing one of these strings changes both isEnabled and getView.
	 */
	private static final String ACQUIRING_LOCATION = "Acquiring your location...";
	private static final String ERROR_ACQUIRING_LOCATION = "Error acquiring location.";
	private static final String NO_STORES_FOUND = "No stores found.";
	private static final String SEARCHING_STORES = "Searching...";

	private ListView listView;
	private View searchView;
	private View resetView;
	private View addStoreView;
	private GoogleAnalyticsTracker tracker;

	private StoreAdapter storeAdapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private LocationUpdateTask locationUpdateTask;
	private StoreSearchTask storeSearchTask;
	private ChangeStoreTask changeStoreTask;
	private AlertDialog storeSearchDialog;
	/**
	 * Reloaded from Preferences in each task's onPreExecute; headerName reads it, and onCreate's
	 * first StoreSearchTask sets it before any row is drawn.
	 */
	private ArrayList<Store> recentStores;
	/**
	 * Null until seeded from the original store or set by a location fix; it decides whether
	 * searches use coordinates or a ZIP code, and whether the dialog asks for a ZIP.
	 */
	private Location location;
	/**
	 * Null or empty means a nearby search with recent stores listed; a non-empty query hides
	 * recent stores and brings in the add-store footer.
	 */
	private String storeQuery;
	private String zipCode;
	private String searchStoreName;
	/**
	 * Records whether addStoreView is currently a list footer, so it is added or removed only
	 * once.
	 */
	private boolean addStoreViewInFooters;
	private PriceEntry priceEntry;
	private Store originalStore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		imageLoader = ImageLoader.getInstance();
		displayImageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.color.default_bg)
		.showImageForEmptyUri(R.color.default_bg)
		.showImageOnFail(R.color.default_bg)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		setContentView(R.layout.simplelistview);

		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Change Store");

        // get price entry
     	priceEntry = (PriceEntry)getIntent().getSerializableExtra("priceEntry");
     	// The caller must put a PriceEntry under "priceEntry"; its store may be null, in which
     	// case no starting location is built.
     	originalStore = priceEntry.getStore();
     	
     	if (originalStore != null) {
    		// create location
     		location = new Location(originalStore.getName());
     		// Coordinates are kept as strings on Store; Double.parseDouble throws on null or
     		// non-numeric values.
     		location.setLatitude(Double.parseDouble(originalStore.getLatitude()));
     		location.setLongitude(Double.parseDouble(originalStore.getLongitude()));
     		// This 16000 m accuracy is passed to storesNear by StoreSearchTask as the location's
     		// accuracy.
     		location.setAccuracy(16000);
        }

		// Null tasks make the "start only if none running" checks in searchStores and
		// updateLocation create fresh tasks.
		locationUpdateTask = null;
		storeSearchTask = null;
		changeStoreTask = null;
		listView = (ListView) findViewById(android.R.id.list);
		listView.setTextFilterEnabled(false);

		LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// All three footer rows reuse the store row layout and are filled by updateStoreView, so
		// the click listener tells them apart by reference only.
		searchView = vi.inflate(R.layout.store, null);
		updateSearchStoresView(searchView);
		listView.addFooterView(searchView, null, true);
		resetView = vi.inflate(R.layout.store, null);
		updateResetView(resetView);
		listView.addFooterView(resetView, null, true);
		addStoreView = vi.inflate(R.layout.store, null);
		// addStoreView is prepared here but becomes a footer only after a search with a non-empty
		// query returns.
		updateAddStoreView(addStoreView);
		addStoreViewInFooters = false;
		storeAdapter = new StoreAdapter(this, R.layout.store, new ArrayList<Store>());
		listView.setAdapter(storeAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view == searchView) {
					// Without a location the dialog also requires a ZIP code, because doApiCall
					// can then only search by ZIP.
					showStoreSearchDialog(location == null);
				} else if (view == resetView) {
					updateLocation();
				} else if (view == addStoreView) {
					addStore();
				} else {
					Store clickedStore = (Store)storeAdapter.getItem(position);
					// Placeholder rows have no id, so clicking them starts no task.
					if (clickedStore != null && clickedStore.getId() != null) {
						changeStoreTask = new ChangeStoreTask(clickedStore);
		        		changeStoreTask.execute();
					}
				}
			}
		});

		// Initiate a store search with the current location
		storeSearchTask = new StoreSearchTask();
		// With no seeded location and no ZIP yet, doApiCall returns null, and onPostExecute leaves
		// the list as onPreExecute set it.
		storeSearchTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			case LOCATION_SETTINGS:
				updateLocation();
				break;
			case ADD_STORE:
				if (resultCode == RESULT_OK) {
					// A store added in AddStoreActivity goes through the same ChangeStoreTask as a
					// store clicked in the list.
					Store newStore = (Store)data.getSerializableExtra("addedStore");
					changeStoreTask = new ChangeStoreTask(newStore);
	        		changeStoreTask.execute();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// re-set screen orientation in case auto-rotate enabled
		final Preferences prefs = new Preferences(this);
		if (prefs.isAutoRotateEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); 
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tracker obtained from ViewUtils in onCreate.
		tracker.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.changestore_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		int itemId = item.getItemId();
		
		if (itemId == R.id.search_stores) {
			showStoreSearchDialog(location == null);
		}  
		
		// Refresh restarts location acquisition, which on success runs a new nearby search with
		// the query cleared.
		if (itemId == R.id.refresh) {
			updateLocation();
		} else if (itemId == android.R.id.home) {
			finish();
	        return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
		
		return true;
	}

	private void showKeyboard(final EditText editText) {
		// The focus and keyboard request run 300 ms later, after storeSearchDialog.show() has
		// already been called by the caller.
		editText.postDelayed(new Runnable() {
		    public void run() {
		        editText.requestFocus();
		        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(editText, 0);
		    }
		}, 300);
	}

	public void searchStores(String query) {
		storeQuery = query;
		// Only one search runs at a time: a running one is cancelled, so its results don't show
		// under the new query.
		if (storeSearchTask != null) {
			storeSearchTask.cancel(true);
		}
		// After cancel(true), isCancelled() is true, so an existing task is always replaced; the
		// null check covers the first call.
		if (storeSearchTask == null || storeSearchTask.isCancelled() || storeSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
			storeSearchTask = new StoreSearchTask();
			storeSearchTask.execute();
		}
	}

	private void showStoreSearchDialog(final boolean searchByZip) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.searchdialog, (ViewGroup)findViewById(R.id.searchdialog));

		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		storeSearchDialog = builder.create();
    	
    	final TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
    	final TextView message = (TextView) layout.findViewById(R.id.message);
    	message.setVisibility(View.GONE);
    	final EditText storeField = (EditText) layout.findViewById(R.id.search_input);
    	storeField.setHint("Store Name");
    	// The previous query is prefilled, and select-all-on-focus lets new typing replace it.
    	storeField.setText(storeQuery);
    	storeField.setSelectAllOnFocus(true);
    	final EditText zipField = (EditText) layout.findViewById(R.id.zipcode_input);

    	// The ZIP field appears only in ZIP mode; otherwise zipCode keeps whatever value it had
    	// before.
    	if (searchByZip) {
    		dialogTitle.setText(R.string.search_by_zip);
    		zipField.setVisibility(View.VISIBLE);
    	} else {
    		dialogTitle.setText(R.string.search_by_store_name);
    	}

		storeField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of ENTER triggers a search, so one press searches once; other
				// keys return false and reach the EditText.
				if (storeSearchDialog.isShowing() && event.getAction() == KeyEvent.ACTION_UP
	   						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					searchStoreName = storeField.getText().toString();
					if (searchByZip) {
						zipCode = zipField.getText().toString();
					}

					// A store name is always required, and a ZIP only in ZIP mode; e.g. name
					// "Market" with an empty ZIP in ZIP mode shows the second alert and leaves the
					// dialog open.
					if (searchStoreName.length() == 0) {
						ViewUtils.showAlertDialog(ChangeStoreActivity.this, "Missing Field", "Store name is required to search stores.", null);
					} else if (searchByZip && zipCode.length() == 0) {
						ViewUtils.showAlertDialog(ChangeStoreActivity.this, "Missing Field", "Store name and ZIP code are required to search stores.", null);
					} else {
						// searchStores stores the name as storeQuery, which the new task sends to
						// the API.
						searchStores(searchStoreName);
						storeSearchDialog.dismiss();
						return true;
					}
				}
				return false;
			}
		});

		final TextView cancelButton = (TextView) layout.findViewById(R.id.cancel);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (storeSearchDialog.isShowing()) {
					storeSearchDialog.dismiss();
				}
			}
		});

		final TextView searchButton = (TextView) layout.findViewById(R.id.ok);
		searchButton.setText("Search");
		// The Search button applies the same checks as the ENTER key handler.
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (storeSearchDialog.isShowing()) {
					searchStoreName = storeField.getText().toString();
					if (searchByZip) {
						zipCode = zipField.getText().toString();
					}
					
					if (searchStoreName.length() == 0) {
						ViewUtils.showAlertDialog(ChangeStoreActivity.this, "Missing Field", "Store name is required to search stores.", null);
					} else if (searchByZip && zipCode.length() == 0) {
						ViewUtils.showAlertDialog(ChangeStoreActivity.this, "Missing Field", "Store name and ZIP code are required to search stores.", null);
					} else {
						searchStores(searchStoreName);
						storeSearchDialog.dismiss();
					}
				}
			}
		});

		storeSearchDialog.show();
		showKeyboard(storeField);
	}
	
	private void addStore() {
		// AddStoreActivity needs coordinates or a ZIP; each one known is sent, and coordinates are
		// sent as strings.
		if (location == null && zipCode == null) {
			Toast.makeText(this, "Location required to add store.", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, AddStoreActivity.class);
			intent.putExtra("storeQuery", storeQuery);
			if (location != null) {
				intent.putExtra("userLatitude", Double.toString(location.getLatitude()));
				intent.putExtra("userLongitude", Double.toString(location.getLongitude()));
			}
			if (zipCode != null) {
				intent.putExtra("userZipCode", zipCode);
			}
			startActivityForResult(intent, ADD_STORE);
		}
	}

	public void updateLocation() {
		// Initiate a store location update
		if (locationUpdateTask == null || locationUpdateTask.isCancelled() || locationUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
			locationUpdateTask = new LocationUpdateTask((LocationManager) getSystemService(LOCATION_SERVICE));
			locationUpdateTask.execute();
		}
	}

	@SuppressWarnings("deprecation")
	private void updateStoreView(View v, String name, String locationText, String iconUrl) {
        // Each view lookup is null-checked, because footer and store rows share one layout filled
        // by this method.
        final TextView nameField = (TextView) v.findViewById(R.id.name);
        if (nameField != null) {
        	nameField.setText(name);
        	nameField.setGravity(Gravity.LEFT);
        }

		final TextView locationField = (TextView) v.findViewById(R.id.location);
		if (locationField != null) {
			locationField.setText(locationText);
		}

        final ImageView iconView = (ImageView) v.findViewById(R.id.icon);

        if (iconView != null) {
        	// A null URL hides the icon; any other value shows the view and hands it to
        	// ImageLoader, which shows default_bg while loading, for an empty URI or on failure.
        	if (iconUrl == null) {
        		iconView.setVisibility(View.GONE);
        	} else {
        		iconView.setVisibility(View.VISIBLE);
        		imageLoader.displayImage(iconUrl, iconView, displayImageOptions);
        	}
        }
    }
	
	private void updateSearchStoresView(View v) {
		// The label becomes "Search again" once a query exists; onPostExecute of StoreSearchTask
		// calls this after each result.
		String name = (storeQuery == null) ? "Search stores" : "Search again";
		String locationText = "Can't find the store you're at?";
    	updateStoreView(v, name, locationText, null);
	}
	
	private void updateResetView(View v) {
		String name = "Refresh location";
		String locationText = "Show stores near your current location";
    	updateStoreView(v, name, locationText, null);
	}
	
	private void updateAddStoreView(View v) {
		String name = "Add store";
		String locationText = "Tell us what we're missing";
		updateStoreView(v, name, locationText, null);
	}
	
	/**
	 * Submits a new price entry at the chosen store for the same item and price, and on success
	 * returns it to the caller.
	 */
	private class ChangeStoreTask extends AsyncApiTask<Void, Void,  Long> {
		
		Store newStore;
		
		public ChangeStoreTask(Store newStore) {
    		super(ChangeStoreActivity.this);
    		this.newStore = newStore;
    	}
		
		@Override
		protected void onPostExecute(Long result) {
			// A TechnicalException turns off the network error display before the base handling;
			// an UnavailableException gets only the base handling and then returns.
			if (getException() != null && getException() instanceof RestJsonAPI.TechnicalException) {
				setShowNetworkError(false);
			} else if (getException() != null && getException() instanceof RestJsonAPI.UnavailableException) {
				super.onPostExecute(result);
				return;
			}
			
			super.onPostExecute(result);
			// A null result, as after a failed call, leaves the activity open so another store can
			// be chosen.
			if (result != null) {
				Preferences prefs = new Preferences(ChangeStoreActivity.this);
				// The chosen store is recorded as both recent and current before the new entry is
				// returned.
				prefs.addRecentStore(newStore);
				prefs.setCurrentStore(newStore);
				
				// The returned entry keeps the old date, item and price but carries the new id and
				// store.
				PriceEntry newPriceEntry = new PriceEntry();
				newPriceEntry.setId(result);
				newPriceEntry.setStore(newStore);
				newPriceEntry.setDate_observed(priceEntry.getDate_observed());
				newPriceEntry.setItem(priceEntry.getItem());
				newPriceEntry.setPrice(priceEntry.getPrice());
				
				Intent intent = new Intent();
				intent.putExtra("priceEntry", newPriceEntry);
				setResult(RESULT_OK, intent);
				finish();
			}
		}

		@Override
		protected String getLoadingString() {
			return "Updating...";
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Dismissing the progress dialog cancels the task, with interruption allowed.
			cancel(true);
		}
		
		@Override
		protected Long doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			boolean isAUserItem = false;
			Product item = priceEntry.getItem();
			// An item with no retailer is sent as a user item.
			if (item.getRetailer() == null) {
				isAUserItem = true;
			}
			
			// The price is sent as text via toString, along with the old entry's id and the item's
			// UPC and id.
			return api.createPriceEntry(newStore.getId(), item.getUpc(), priceEntry.getPrice().toString(), item.getId(), priceEntry.getId(), isAUserItem, true);
		}
	}

	/**
	 * Gathers location fixes from both providers for up to TIMEOUT and returns the best one to
	 * onPostExecute.
	 */
	private class LocationUpdateTask extends AsyncTask<Void, Void, Location> implements LocationListener {
		/**
		 * acceptable accuracy in metres = 100 × 1.5^(1 + seconds elapsed); cached fixes count only
		 * if under 5 minutes (300000 ms) old; TIMEOUT is 10000 ms.
		 */
		private final float ACCEPTABLE_ACCURACY_EXPANSION_MULTIPLIER = 1.5f;
		private final float ACCEPTABLE_ACCURACY_CONSTANT = 100f;
		private final long MAX_CACHED_LOCATION_TIME = 1000 * 60 * 5;
		private final long TIMEOUT = 1000 * 10;

		private Timer periodicCheckTimer;
		private LocationManager locationManager;
		private Location bestLocation;
		private Thread backgroundThread;
		private long startTimeInMillis;

		public LocationUpdateTask(LocationManager manager) {
			locationManager = manager;
			bestLocation = null;
		}

		@Override
		protected void onPreExecute() {
			// While a fix is being acquired, the list shows the recent stores and then an
			// "Acquiring" placeholder.
			recentStores = new Preferences(ChangeStoreActivity.this).getCachedStores("recentStores");
	        
			listView.setAdapter(null);
	        listView.setAdapter(storeAdapter);
			storeAdapter.setItems(new ArrayList<Store>());
	    	storeAdapter.addItems(recentStores);

	    	// Set store acquiring location
	    	Store acquiringLocationStore = new Store();
	    	acquiringLocationStore.setName(ACQUIRING_LOCATION);
	    	ArrayList<Store> listForLoading = new ArrayList<Store>();
	    	listForLoading.add(acquiringLocationStore);
	    	storeAdapter.addItems(listForLoading);
	    	storeAdapter.notifyDataSetChanged();

			// load most recent locations if they are acceptable
			bestLocation = null;
			Location cachedGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location cachedNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// A fresh GPS fix is preferred over a fresh network fix without comparing accuracies;
			// a stale fix of either kind is ignored.
			if (validAcquisitionTime(cachedGPSLocation)) {
				bestLocation = cachedGPSLocation;
			} else if (validAcquisitionTime(cachedNetworkLocation)) {
				bestLocation = cachedNetworkLocation;
			}

			// start listening for location updates
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationUpdateTask.this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationUpdateTask.this);
		}

		@Override
		protected void onPostExecute(Location result) {
			// Null only when no fresh cached fix existed and no update arrived; after the timeout
			// an inaccurate fix is still returned.
			if (result == null) {		
		    	recentStores = new Preferences(ChangeStoreActivity.this).getCachedStores("recentStores");
		        
		    	listView.setAdapter(null);
		        listView.setAdapter(storeAdapter);
		    	storeAdapter.setItems(new ArrayList<Store>());
		    	storeAdapter.addItems(recentStores);
		    	
		    	// Set store error acquiring location
		    	Store errorLocationStore = new Store();
		    	errorLocationStore.setName(ERROR_ACQUIRING_LOCATION);
		    	ArrayList<Store> listForLoading = new ArrayList<Store>();
		    	listForLoading.add(errorLocationStore);
		    	storeAdapter.addItems(listForLoading);
		    	storeAdapter.notifyDataSetChanged();
			} else {
				// The new fix becomes the activity location and is saved with its timestamp;
				// searchStores(null) then clears the query so the search is nearby with recent
				// stores shown.
				location = result;
				
				ViewLocation recentLocation = new ViewLocation();
				recentLocation.setLatitude(result.getLatitude());
				recentLocation.setLongitude(result.getLongitude());
				recentLocation.setAccuracy(result.getAccuracy());
				recentLocation.setLast_update_date(new Date().getTime());
				new Preferences(ChangeStoreActivity.this).setRecentLocation(recentLocation);
				searchStores(null);
			}
		}

		/**
		 * Grab locations from the GPS and network providers and store the best one. 
		 */
		@Override
		protected Location doInBackground(Void... params) {
			// Kept so completeIfGoodEnough can wake this thread out of its sleep.
			backgroundThread = Thread.currentThread();

			startTimeInMillis = new Date().getTime();

			// every 500 ms, check to see if the best location is good enough;
			// this thread is interrupted once it is
			periodicCheckTimer = new Timer();
			TimerTask periodicCheckTask = new TimerTask() {
				@Override
				public void run() {
					completeIfGoodEnough();
				}
			};
			try {
				// The first check runs at once and then every 500 ms; the sleep ends after TIMEOUT
				// or earlier by interruption.
				periodicCheckTimer.schedule(periodicCheckTask, 0, 500);
				Thread.sleep(TIMEOUT);
			} catch (InterruptedException e) {
				// the interruption is normal, swallow exception
			} 
			// Timer and listener are released on both the timeout and the early-finish path.
			stop();
			return bestLocation;
		}

		/**
		 * Check to see if new location is better than the one that is being kept.
		 */
		public void onLocationChanged(Location location) {
			// check if the new location is better than the current best one
			if (bestLocation == null || !bestLocation.hasAccuracy()) {
				bestLocation = location;
			} else {
				if (location.hasAccuracy() && location.getAccuracy() < bestLocation.getAccuracy()) {
					bestLocation = location; 
				}
			}
			completeIfGoodEnough();
		}

		public void onProviderDisabled(String provider) {
			// not implemented, but required
		}

		public void onProviderEnabled(String provider) {
			// not implemented, but required	
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// not implemented, but required		
		}

		@Override
		protected void onCancelled() {
			stop();
		}

		private synchronized void completeIfGoodEnough() {
			// This runs both from the timer thread and from location callbacks, one at a time. Clearing
			// backgroundThread after the interrupt means the sleeping thread is interrupted at
			// most once.
			if (isBestLocationGoodEnough() && backgroundThread != null) {
				backgroundThread.interrupt();
				backgroundThread = null;
			}
		}

		/**
		 * Stop the periodic check and the location updates. 
		 */
		private void stop() {
			periodicCheckTimer.cancel();
			locationManager.removeUpdates(LocationUpdateTask.this);
		}

		/**
		 * @return true if the location time is not too old
		 */
		private boolean validAcquisitionTime(Location location) {
			// With a 5-minute limit, a fix 4 minutes old is accepted and one 6 minutes old is not.
			return location != null && location.getTime() > (new Date().getTime() - MAX_CACHED_LOCATION_TIME);
		}

		/**
		 * A really basic algorithm for judging the accuracy of a location. 
		 * Logic: the more time has passed, the reduced desire to be accurate above all.
		 */
		private boolean isBestLocationGoodEnough() {
			// At 0 s the limit is 100 × 1.5 = 150 m, at 2 s it is 337.5 m, at 5 s about 1139 m and
			// at 10 s about 8650 m, so a rough fix is accepted if it arrives late.
			double secondsSinceStart = (new Date().getTime() - startTimeInMillis) / 1000.0d;
			double acceptableAccuracy = ACCEPTABLE_ACCURACY_CONSTANT * Math.pow(ACCEPTABLE_ACCURACY_EXPANSION_MULTIPLIER, (1 + secondsSinceStart));
			return bestLocation != null && bestLocation.hasAccuracy() && bestLocation.getAccuracy() < acceptableAccuracy;
		}
	}

	/**
	 * Renders stores and placeholder rows under headers chosen by headerName, and disables the
	 * searching and no-results rows.
	 */
	private class StoreAdapter extends HeaderAdapter<Store> {

		public StoreAdapter(Context context, int textViewResourceId, List<Store> items) {
			super(context, items);
		}

		@Override
		public boolean isEnabled(int position) {
			Store store = (Store) getItem(position);
			// Only the searching and no-results placeholders are disabled; the other rows fall
			// back to the base rule.
			if (store != null && store.getDistance() == null && (SEARCHING_STORES.equals(store.getName()) || NO_STORES_FOUND.equals(store.getName()))) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, String headerName) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.store, null);
			}
			Store store = (Store) getItem(position);
			// A null distance marks a placeholder, whose text is chosen by its name; the acquiring
			// row shows the searching title with the acquiring text below.
			if (store.getDistance() == null) {
				if (SEARCHING_STORES.equals(store.getName())) {
	        		updateStoreView(v, SEARCHING_STORES, "Finding nearby stores", "spacer");
	        	} else if (NO_STORES_FOUND.equals(store.getName())) {
	        		String noStoresFoundMessage = NO_STORES_FOUND;
					// With a query the message names it, e.g. "No stores found for 'Market'".
					if (storeQuery != null && !"".equals(storeQuery)) {
						noStoresFoundMessage = String.format("No stores found for '%s'", storeQuery);
					}
	        		updateStoreView(v, noStoresFoundMessage, null, null);
	        	} else if (ACQUIRING_LOCATION.equals(store.getName())) {
	        		updateStoreView(v, SEARCHING_STORES, ACQUIRING_LOCATION, "spacer");
	        	} else if (ERROR_ACQUIRING_LOCATION.equals(store.getName())) {
	        		updateStoreView(v, ERROR_ACQUIRING_LOCATION, null, null);
	        	}
			} else if (store.getRecent() != null && store.getRecent()) {
				// Recent stores describe their location relative to the current coordinates when a
				// location is known.
				if (location != null) {
					updateStoreView(v, store.getName(), store.getLocation(location.getLatitude(), location.getLongitude()), store.getIconUrl());
				} else {
					updateStoreView(v, store.getName(), store.getLocation(false), store.getIconUrl());
				}
			} else {
				// In this branch recent is null or false, so the argument is always true.
				updateStoreView(v, store.getName(), store.getLocation((store.getRecent() == null || !store.getRecent())), store.getIconUrl());
			}
			return v;
		}

		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent, String headerName) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.blueheader, null);
			}

			TextView name = (TextView)v.findViewById(R.id.name);
			TextView subname = (TextView)v.findViewById(R.id.subname);

			name.setText(headerName);
			subname.setText("");

			return v;
		}

		@Override
		protected String headerName(Store item) {
			// Recent rows go under "Recent Stores"; others under "Where Are You Shopping?" when
			// there are no recent stores, and under "Nearby Stores" otherwise.
			return (item.getRecent() != null && item.getRecent()) ? "Recent Stores" : ((recentStores.isEmpty()) ? "Where Are You Shopping?" : "Nearby Stores");
		}
	}

	/**
	 * Fetches stores near the current location or ZIP for storeQuery, and rebuilds the list with
	 * recent stores, results and footers.
	 */
	private class StoreSearchTask extends AsyncApiTask<Void, Void,  ArrayList<Store>> {

		public StoreSearchTask() {
			super(ChangeStoreActivity.this);
		}

		@Override
		protected void onPreExecute() {
			recentStores = new Preferences(ChangeStoreActivity.this).getCachedStores("recentStores");
			
			// The adapter is detached around footer changes and set again afterwards; on older
			// Android versions, addFooterView works only before setAdapter.
			listView.setAdapter(null);
			if (addStoreViewInFooters) {
				if (storeQuery == null || "".equals(storeQuery)) {
					listView.removeFooterView(addStoreView);
					addStoreViewInFooters = false;
				}
			}
	        listView.setAdapter(storeAdapter);
			storeAdapter.setItems(new ArrayList<Store>());
			// Recent stores are listed only for a nearby search without a query, followed by the
			// searching placeholder.
			if (storeQuery == null || "".equals(storeQuery)) {
		    	storeAdapter.addItems(recentStores);
			}

	    	// Set store searching
	    	Store searchingStore = new Store();
	    	searchingStore.setName(SEARCHING_STORES);
	    	ArrayList<Store> listForLoading = new ArrayList<Store>();
	    	listForLoading.add(searchingStore);
	    	storeAdapter.addItems(listForLoading);
	    	storeAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(ArrayList<Store> result) {
			super.onPostExecute(result);
			if (result != null) {
				ArrayList<Store> newStores = new ArrayList<Store>();
				// Results already among the recent stores, matched by id, are dropped, and so are
				// results without a distance, since a null distance would make them render as
				// placeholders.
				for (Store newStore : result) {
					boolean inRecent = false;
					for (Store recentStore : recentStores) {
						if (newStore.getId().equals(recentStore.getId())) {
							inRecent = true;
						}
					}
					
					if (!inRecent && newStore.getDistance() != null) {
						newStores.add(newStore);
					}
				}
				
				listView.setAdapter(null);
				// The add-store footer is attached after a search with a non-empty query.
				if (!addStoreViewInFooters) {
					if (storeQuery != null && !"".equals(storeQuery)) {
						listView.addFooterView(addStoreView, null, true);
						addStoreViewInFooters = true;
					}
				}
		        listView.setAdapter(storeAdapter);
		    	storeAdapter.setItems(new ArrayList<Store>());
		    	if (storeQuery == null || "".equals(storeQuery)) {
		    		storeAdapter.addItems(recentStores);
		    	}
		    	storeAdapter.addItems(newStores);

				// Set no stores found
		    	if (newStores.isEmpty() && recentStores.isEmpty()) {
			    	Store noResultStore = new Store();
			    	noResultStore.setName(NO_STORES_FOUND);
			    	ArrayList<Store> listForNoResult = new ArrayList<Store>();
			    	listForNoResult.add(noResultStore);
			    	storeAdapter.addItems(listForNoResult);
		    	}

		    	storeAdapter.notifyDataSetChanged();
		    	// Footer labels are refreshed after each search, so the search row switches to
		    	// "Search again".
		    	updateSearchStoresView(searchView);
		    	updateResetView(resetView);
		    	updateAddStoreView(addStoreView);
			}
		}

		@Override
		protected ArrayList<Store> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {	
			// Coordinates are used whenever known; otherwise the search needs both a ZIP and a
			// store name, and without them null is returned.
			if (location == null) {
				if (zipCode != null && searchStoreName != null) {
					return api.storesNear(storeQuery, zipCode);
				}
			} else {
				return api.storesNear(location.getLatitude(), location.getLongitude(), location.getAccuracy(), storeQuery);
			}
			return null;
		}
	}
}
