/*
 * Shows one of two paged history lists, price scans or reward offers, chosen by the launching
 * intent's action, and finishes at once for any other action. reload clears the list and starts a
 * FetchHistoryTask, whose page is appended to a PriceEntryAdapter while currentOffset advances by
 * PAGE_SIZE. Scrolling to the bottom or tapping the footer requests the next page until a short
 * page marks the end. In rewards mode a header shows the available balance, loaded by
 * FetchUserProfileTask after the first page, and tapping it leads through profile and age checks
 * to redemption.
 */
package com.norvorix.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own scroll listener so that reaching the bottom of the list requests the next page.
 */
public class HistoryActivity extends ActionBarActivity implements AbsListView.OnScrollListener {

	/**
	 * Rows requested per call; a returned page shorter than this ends the list. For example, a
	 * page of 7 after offset 40 stops with 47 rows shown, while a page of exactly 20 leads to one
	 * more request.
	 */
	public static final int PAGE_SIZE = 20;
	/**
	 * Intent action values that select the mode; the same string becomes the action bar title.
	 */
	public static final String PRICE_SCANS = "Price Scans";
	public static final String REWARDS = "Rewards";

	private ListView listView;
	
	private GoogleAnalyticsTracker tracker; 
	
	private String intentAction;
	private User currentUser;
	/**
	 * True until the first fetch completes, successfully or not, so the onResume that follows
	 * onCreate does not start a second load.
	 */
	private boolean initialLoad;
	
	// lazy-loading images
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	/**
	 * Offset of the next page to request: 0, then 20, then 40 after successful pages, and back to
	 * 0 on a full refresh.
	 */
	private int currentOffset;
	/**
	 * Id of the first entry of the first page, passed as the starting argument to every later page
	 * of the same load; null before the first page and after a full refresh.
	 */
	private Long startingEntry;

	/**
	 * Set once a page comes back short; only the scroll listener consults it.
	 */
	private boolean endOfListReached;

	/**
	 * List footer with load status and spinner; a tap on it reaches onItemClick only while it is
	 * not clickable.
	 */
	private View loadMoreView;
	private View availableBalanceView;

	/**
	 * One task field per mode; a field holding a running task blocks a second concurrent fetch for
	 * that mode.
	 */
	private FetchHistoryTask fetchPriceScansTask;
	private PriceEntryAdapter priceScansAdapter;
	
	private FetchHistoryTask fetchSpecialOffersTask;
	private PriceEntryAdapter specialOffersAdapter;
	
	private FetchUserProfileTask fetchUserProfileTask;

	private UserProfile userProfile;

	/**
	 * Request codes for startActivityForResult; only UPDATE_PROFILE_REDEEM has a result handler.
	 */
	private static final int UPDATE_PROFILE_REDEEM = 40543;
	private static final int REDEEM_AVAILABLE = 40876;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.tracker = ViewUtils.getGoogleAnalyticsTracker(this);

		imageLoader = ImageLoader.getInstance();
		// Loading, empty and failed images all show the default background color; RGB_565 stores
		// two bytes per pixel instead of four and has no alpha.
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

		this.initialLoad = true;
		this.currentOffset = 0;
		this.endOfListReached = false; 

		listView = (ListView)findViewById(android.R.id.list);
		availableBalanceView = getLayoutInflater().inflate(R.layout.availablebalance, null, false);
		
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmorehistory, null, false);
		
		intentAction = getIntent().getAction();
		
		actionBar.setTitle(intentAction);
		
		// Headers and footers are added before setAdapter, which older platform versions require
		// for them to appear.
		if (PRICE_SCANS.equals(intentAction)) {
			listView.addFooterView(loadMoreView);
			priceScansAdapter = new PriceEntryAdapter(PRICE_SCANS, new ArrayList<PriceEntry>());
			listView.setAdapter(priceScansAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The footer reaches this listener only while it is not clickable, that is,
					// while more pages may exist.
					if (loadMoreView == view) {
						startFetchingPriceScans();
					} else {
						// With no header view, list position equals adapter position; a null entry
						// from the adapter is ignored.
						PriceEntry priceEntry = priceScansAdapter.getItem(position);
						if (priceEntry != null) {
							tracker.trackEvent("History", "History Item", "show_price_report", 0);
							Intent intent = new Intent(HistoryActivity.this, PriceReportActivity.class);
							intent.putExtra("priceEntry", priceEntry);
							intent.putExtra("viewSource", "History-Tab");
							startActivity(intent);
						}
					}
				}
			});
			
		} else if (REWARDS.equals(intentAction)) {
			listView.addHeaderView(availableBalanceView);
			listView.addFooterView(loadMoreView);
			specialOffersAdapter = new PriceEntryAdapter(REWARDS, new ArrayList<PriceEntry>());
			listView.setAdapter(specialOffersAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (loadMoreView == view) {
						startFetchingOffers();
					} else if (availableBalanceView == view && currentUser != null && userProfile != null) {
						// Eight fields must be filled before redeeming: first and last name,
						// email, address line, city, state, zip and birthdate. Any gap offers the
						// profile editor, whose result resumes redemption in onActivityResult.
						if(ViewUtils.isNullOrEmpty(currentUser.getFirst_name()) ||
								ViewUtils.isNullOrEmpty(currentUser.getLast_name()) ||
								ViewUtils.isNullOrEmpty(currentUser.getEmail()) ||
								ViewUtils.isNullOrEmpty(userProfile.getAddress_line1()) ||
								ViewUtils.isNullOrEmpty(userProfile.getCity()) ||
								ViewUtils.isNullOrEmpty(userProfile.getState()) ||
								ViewUtils.isNullOrEmpty(userProfile.getZip()) ||
								userProfile.getBirthdate() == null) { 
							
							ViewUtils.showAlertDialog(HistoryActivity.this, "Incomplete Profile", 
									"Before you can redeem rewards, you need to complete your profile", 
									new DialogInterface.OnClickListener() {
										@Override
								        public void onClick(DialogInterface dialog, int choice) {
											startUpdateProfileActivity();
											dialog.dismiss();
										}
								}, true);
						} else {
							startRedeemActivity();
						}
					} else {
						// Position 0 is the balance header, so list row 3 maps to adapter item 2.
						PriceEntry priceEntry = specialOffersAdapter.getItem(position - 1);
						if (priceEntry != null) {
							tracker.trackEvent("History", "Special Offer", "show_price_report", 0);
							Intent intent = new Intent(HistoryActivity.this, PriceReportActivity.class);
							intent.putExtra("priceEntry", priceEntry);
							intent.putExtra("viewSource", "Offers");
							startActivity(intent);
						}
					}
				}
			});
		} else {
			// Any other action leaves no adapter to fill, so the activity closes without attaching
			// the scroll listener or loading.
			finish();
			return;
		}
		
		listView.setOnScrollListener(this);

		reload();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tracker obtained in onCreate; this also runs after the early finish() there,
		// because the tracker is created first.
		this.tracker.stop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Preferences preferences = new Preferences(this);

		// Handle auto-rotate option
		if (preferences.isAutoRotateEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Reread from preferences on every resume; FetchUserProfileTask later replaces it with the
		// server's copy.
		currentUser = preferences.getCurrentUser();
		
		// Reloads on return after the first load unless the recently-synced flag is set. In this
		// class only a successful price-scans page sets that flag, so the rewards list reloads on
		// resume unless the flag was set elsewhere.
		if (!initialLoad && !preferences.isRecentlySynced()) {
			reload();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        // Handle item selection
        int itemId = item.getItemId();
		if (itemId == R.id.scan) {
			Intent scanIntent = new Intent(this, PriceQueryActivity.class);
			startActivity(scanIntent);
			return true;
		} else if (itemId == R.id.refresh) {
			reload();
			return true;
		} else if (itemId == R.id.settings) {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
	        return true;
		} else if (itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REDEEM_AVAILABLE results are ignored. After a successful profile update, the returned
		// profile replaces the loaded one and redemption is retried, including the age check.
		switch (requestCode) {
		case UPDATE_PROFILE_REDEEM:
			if (resultCode == RESULT_OK) {
				userProfile = (UserProfile)data.getSerializableExtra("updatedProfile");
				startRedeemActivity();				
			} break;
		}
	}
	
	private void startUpdateProfileActivity() {
		Intent intent = new Intent(HistoryActivity.this, UpdateProfileActivity.class);
		intent.putExtra("userBasic", currentUser);
		intent.putExtra("userProfile", userProfile);
		startActivityForResult(intent, UPDATE_PROFILE_REDEEM);
	}

	private void startRedeemActivity() {
		// birthdate is created before today, so with no stored birthdate it stays at or before
		// today and the check passes. With one, the threshold is the thirteenth birthday: a user
		// who turns 13 tomorrow is still refused today.
		Calendar birthdate = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		if(userProfile.getBirthdate() != null) {
			birthdate.setTime(userProfile.getBirthdate());
			birthdate.add(Calendar.YEAR, 13);
		}
		
		if (today.before(birthdate)) {
			ViewUtils.showAlertDialog(HistoryActivity.this, "Sorry", 
					"You must be at least 13 years of age to participate", null);
		} else {
			Intent intent = new Intent(HistoryActivity.this, RedeemActivity.class);
			intent.putExtra("userBasic", currentUser);
			intent.putExtra("userProfile", userProfile);
			startActivityForResult(intent, REDEEM_AVAILABLE);
		}
	}

    /**
     * Restarts the current mode's list from the first page; the refresh menu item and onResume
     * call it too.
     */
    public void reload() {
    	if (PRICE_SCANS.equals(intentAction)) {
    		refreshPriceScans(true);
    	} else if (REWARDS.equals(intentAction)) {
    		refreshSpecialOffers(true);
    	}
    }
    
    /**
     * A full refresh empties the adapter and resets the paging state. The fetch starts only when
     * the offset is 0, which a full refresh guarantees and which otherwise means nothing has
     * loaded yet.
     */
    private void refreshSpecialOffers(boolean fullRefresh) {
		if (fullRefresh) {
	    	currentOffset = 0;
			endOfListReached = false;
			startingEntry = null;
			this.specialOffersAdapter.setItems(new ArrayList<PriceEntry>());
			this.specialOffersAdapter.notifyDataSetChanged();
		}
		
		if (currentOffset == 0) {
			startFetchingOffers();
		}
	}

	private void startFetchingOffers() {
		// Skips the request while an earlier one is still running, since onScroll may call this
		// many times during one fetch.
		if (fetchSpecialOffersTask == null || fetchSpecialOffersTask.getStatus() != AsyncTask.Status.RUNNING) {
			fetchSpecialOffersTask = new FetchHistoryTask(startingEntry, currentOffset, REWARDS);
			fetchSpecialOffersTask.execute();
		}
	}
    
    private void loadSpecialOffers(List<PriceEntry> newOffers) {
		this.specialOffersAdapter.addItems(newOffers);
		this.specialOffersAdapter.notifyDataSetChanged();
	}

    /**
     * Sets the footer for the next step once a page of offers has been added.
     */
    private void endLoadingMoreOffers(List<PriceEntry> newOffers) {
    	if (fetchSpecialOffersTask != null && fetchSpecialOffersTask.getStatus() != AsyncTask.Status.FINISHED) {
    		fetchSpecialOffersTask.cancel(true);
    	}
    	
		TextView txtLoadMore = (TextView) loadMoreView.findViewById(R.id.load_message);
        View loadingProgressBar = loadMoreView.findViewById(R.id.loading_progress_bar);
        loadingProgressBar.setVisibility(View.INVISIBLE);

        // A page shorter than PAGE_SIZE ends the list: the footer shows the count and becomes
        // clickable, which makes it consume its own taps so onItemClick no longer fetches. A full
        // page makes it unclickable again, so a tap reaches onItemClick and asks for the next
        // page.
        if (newOffers.size() < PAGE_SIZE) {
        	txtLoadMore.setText("Total offers: " + specialOffersAdapter.getItemCount());
        	endOfListReached = true;
        	loadMoreView.setClickable(true);
        } else {
        	txtLoadMore.setText(R.string.load_more);
        	loadMoreView.setClickable(false);
        }

        // Dropping the reference lets the next startFetching call create a new task.
        fetchSpecialOffersTask = null;
	}
	
	private void refreshPriceScans(boolean fullRefresh) {
		if (fullRefresh) {
	    	currentOffset = 0;
			endOfListReached = false;
			startingEntry = null;
			this.priceScansAdapter.setItems(new ArrayList<PriceEntry>());
			this.priceScansAdapter.notifyDataSetChanged();
		}
		
		if (currentOffset == 0) {
			startFetchingPriceScans();
		}
	}

	private void startFetchingPriceScans() {
		if (fetchPriceScansTask == null || fetchPriceScansTask.getStatus() != AsyncTask.Status.RUNNING) {
			fetchPriceScansTask = new FetchHistoryTask(startingEntry, currentOffset, PRICE_SCANS);
			fetchPriceScansTask.execute();
		}
	}
    
    private void loadPriceScans(List<PriceEntry> newScans) {
    	// An empty page turns off the divider drawn above the footer.
    	if (newScans.isEmpty()) {
    		listView.setFooterDividersEnabled(false);
    	} else {
    		listView.setFooterDividersEnabled(true);
    	}
		
    	this.priceScansAdapter.addItems(newScans);
		this.priceScansAdapter.notifyDataSetChanged();
	}

	private void endLoadingMoreScans(List<PriceEntry> newScans) {
    	if (fetchPriceScansTask != null && fetchPriceScansTask.getStatus() != AsyncTask.Status.FINISHED) {
    		fetchPriceScansTask.cancel(true);
    	}
    	
		TextView txtLoadMore = (TextView) loadMoreView.findViewById(R.id.load_message);
        View loadingProgressBar = loadMoreView.findViewById(R.id.loading_progress_bar);
        loadingProgressBar.setVisibility(View.INVISIBLE);

        // Applies the same end-of-list rule as for offers, counting scans instead.
        if (newScans.size() < PAGE_SIZE) {
        	txtLoadMore.setText("Total scanned: " + priceScansAdapter.getItemCount());
        	endOfListReached = true;
        	loadMoreView.setClickable(true);
        } else {
        	txtLoadMore.setText(R.string.load_more);
        	loadMoreView.setClickable(false);
        }

        fetchPriceScansTask = null;
	}

	/**
	 * Fetches one page of history for one mode. It copies the starting id and offset at
	 * construction, so later changes to the activity's paging fields do not alter a request in
	 * flight.
	 */
	private class FetchHistoryTask extends AsyncApiTask<Void, Void, List<PriceEntry>> {
		
		private String historyView;
		private Long starting;
		private int offset;

		public FetchHistoryTask(Long starting, int offset, String historyView) {
			super(HistoryActivity.this, true, false);
			this.starting = starting;
			this.offset = offset;
			this.historyView = historyView;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first page hides the whole list behind the loading panel; later pages show
			// progress in the footer alone.
			if (offset == 0) {
	            findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
	            listView.setVisibility(View.GONE);
	            if (REWARDS.equals(historyView)) {
	            	availableBalanceView.setVisibility(View.GONE);
	            }
			}
	        
			// A clickable footer keeps taps away from onItemClick, so no second page can be
			// requested from it during the load.
			loadMoreView.setClickable(true);
			TextView txtLoadMore = (TextView) loadMoreView.findViewById(R.id.load_message);
	        View loadingProgressBar = loadMoreView.findViewById(R.id.loading_progress_bar);
	        txtLoadMore.setText(R.string.loading);
	        loadingProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(List<PriceEntry> priceEntryList) {
			super.onPostExecute(priceEntryList);

			// Set even on failure, so onResume's reload check becomes active after the first
			// attempt.
			initialLoad = false;
			findViewById(R.id.loading_panel).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            
            TextView txtLoadMore = (TextView) loadMoreView.findViewById(R.id.load_message);
	        View loadingProgressBar = loadMoreView.findViewById(R.id.loading_progress_bar);
	        loadingProgressBar.setVisibility(View.INVISIBLE);
			
			if (PRICE_SCANS.equals(historyView)) {
				if (priceEntryList == null) {
					txtLoadMore.setText("Error loading scans");
					// On failure the offset stays at this page, so the next fetch asks for it again.
					currentOffset = offset;
				} else {
					loadPriceScans(priceEntryList);
					if (!priceEntryList.isEmpty() && offset == 0) {
						// Pins the head of the first page, for example the id of the newest entry,
						// which is then sent as starting on pages two, three and onward.
						startingEntry = priceEntryList.get(0).getId();
					}
					// The next request begins after this page, so offset 20 becomes 40 whether the
					// page was full or short.
					currentOffset = offset + PAGE_SIZE;
					endLoadingMoreScans(priceEntryList);
					
					Preferences preferences = new Preferences(HistoryActivity.this);
					preferences.setRecentlySynced(true);
				}
				
			} else if (REWARDS.equals(historyView)) {
				// The balance header and the profile request start only after a successful first
				// page; a failed first page leaves the header hidden.
				if (offset == 0 && priceEntryList != null) {
					availableBalanceView.setVisibility(View.VISIBLE);
					if (fetchUserProfileTask == null || fetchUserProfileTask.getStatus() != Status.RUNNING) {
						fetchUserProfileTask = new FetchUserProfileTask();
						fetchUserProfileTask.execute();
					}
				}

				if (priceEntryList == null) {
					txtLoadMore.setText("Error loading offers");
					currentOffset = offset;
				} else {
					loadSpecialOffers(priceEntryList);
					if (!priceEntryList.isEmpty() && offset == 0) {
						startingEntry = priceEntryList.get(0).getId();
					}
					currentOffset = offset + PAGE_SIZE;
					endLoadingMoreOffers(priceEntryList);
				}
			}
		}

		@Override
		protected List<PriceEntry> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// Both modes call the same endpoint; rewards mode asks for offers only, and the
			// show-all-offers preference is passed through as stored.
			boolean onlyOffers = REWARDS.equals(historyView);
			boolean showAllOffers = new Preferences(HistoryActivity.this).getShowAllOffers();
			return api.getHistory(starting, PAGE_SIZE, offset, onlyOffers, showAllOffers, null);
		}
		
	}
	
	/**
	 * Loads the current user and profile for the balance header; the header stays clickable, so
	 * its taps bypass onItemClick, until a profile arrives.
	 */
	public class FetchUserProfileTask extends AsyncApiTask<Void, Void, UserProfile> {

		public FetchUserProfileTask() {
			super(HistoryActivity.this, true, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Show the loading indicator while the profile is fetched
			availableBalanceView.setClickable(true);
	        TextView txtView = (TextView) availableBalanceView.findViewById(R.id.label);
	        txtView.setVisibility(View.GONE);
	        
	        TextView txtAmount = (TextView) availableBalanceView.findViewById(R.id.amount);
	        txtAmount.setVisibility(View.GONE);
	        
	        ProgressBar loadingView = (ProgressBar) availableBalanceView.findViewById(R.id.loading_bar);
	        loadingView.setIndeterminate(true);
	        loadingView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(UserProfile userProfile) {
			super.onPostExecute(userProfile);
			
			// currentUser was replaced by doApiCall on the background thread; a non-null value is
			// written back to preferences.
			if (currentUser != null) {
				// store the freshly pulled details of the current user
				(new Preferences(HistoryActivity.this)).setCurrentUser(currentUser, false);
			}

			// A null result also clears any profile loaded earlier, which disables redemption taps
			// in onItemClick.
			HistoryActivity.this.userProfile = userProfile;
			
			if (userProfile == null ) {
				TextView txtView = (TextView) availableBalanceView.findViewById(R.id.label);
		        txtView.setText("Unable to load available balance");
		        txtView.setVisibility(View.VISIBLE);
		        
		        TextView txtAmount = (TextView) availableBalanceView.findViewById(R.id.amount);
		        txtAmount.setVisibility(View.GONE);
		        
		        ProgressBar loadingView = (ProgressBar) availableBalanceView.findViewById(R.id.loading_bar);
		        loadingView.setVisibility(View.GONE);
			} else {
				// Made unclickable so the header's taps reach onItemClick and start the redeem
				// checks.
				availableBalanceView.setClickable(false);
				
		        TextView txtView = (TextView) availableBalanceView.findViewById(R.id.label);
		        txtView.setText("Redeem Available Balance");
		        txtView.setVisibility(View.VISIBLE);
		        
		        TextView txtAmount = (TextView) availableBalanceView.findViewById(R.id.amount);
		        txtAmount.setText(ViewUtils.formatPrice(userProfile.getBalance_available()));
		        txtAmount.setVisibility(View.VISIBLE);
		        
		        ProgressBar loadingView = (ProgressBar) availableBalanceView.findViewById(R.id.loading_bar);
		        loadingView.setVisibility(View.GONE);
			}
		}

		@Override
		protected UserProfile doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// Runs off the main thread and assigns the activity field directly; onPostExecute
			// reads it afterwards.
			currentUser = api.getCurrentUser(true);
			return api.getUserProfile();
		}
		
	}

	/**
	 * Groups entries under labels built by headerName; each entry row is drawn by updatePriceEntry
	 * in this adapter's mode.
	 */
	private class PriceEntryAdapter extends HeaderAdapter<PriceEntry> {

		private String historyView;

		public PriceEntryAdapter(String historyView, List<PriceEntry> objects) {
			super(HistoryActivity.this, objects);
			this.historyView = historyView;
		}

		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent, String headerName) {
			View v = convertView;

			// Reuses convertView when one is given and inflates the header layout only for a new
			// row.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.blueheader, null);
			}

			TextView name =	(TextView)v.findViewById(R.id.name);
			TextView subname = (TextView)v.findViewById(R.id.subname);

			name.setText(headerName);
			// Cleared each time because a recycled header view may still carry older text.
			subname.setText("");

			return v;
		}

		@Override
		protected View getView(int position, View convertView, ViewGroup parent, String headerName) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.priceentry, null);
			}

			PriceEntry priceEntry = getItem(position);

			updatePriceEntry(v, priceEntry, this.historyView);

			return v;
		}

		@Override
		protected String headerName(PriceEntry item) {
			if (item == null) {
				return "<Unknown>";
			}
			return new StringBuilder()
			.append(ViewUtils.familiarFormattedDate(item.getDate_observed()))
			.append(" - ")
			.append(item.getStore().getName())
			.toString();
		}
	}

	/**
	 * Fills a row with the item's name and lazily loaded image, and with the offer amount in
	 * rewards mode or the scanned price in scans mode.
	 */
	private void updatePriceEntry(View priceEntryView, PriceEntry priceEntry, String historyView) {
		ViewUtils.setTextViewContent(priceEntryView, R.id.name, priceEntry.getItem().getName());
		priceEntryView.findViewById(R.id.subname).setVisibility(View.GONE);
		ImageView imageView = (ImageView) priceEntryView.findViewById(R.id.image);
		imageLoader.displayImage(priceEntry.getItem().getImage_medium(), imageView , displayImageOptions);
		priceEntryView.findViewById(R.id.subprice).setVisibility(View.GONE);
		// Starts empty and is always written, so a recycled row never keeps the status of the
		// entry it showed before.
		String statusMessage = "";
		if (REWARDS.equals(historyView)) {
			ViewUtils.setTextViewContent(priceEntryView, R.id.price, ViewUtils.formatPrice(priceEntry.getOffer_amount()));
			statusMessage = priceEntry.getStatus();
		} else if (PRICE_SCANS.equals(historyView)) {
			ViewUtils.setTextViewContent(priceEntryView, R.id.price, ViewUtils.formatPrice(priceEntry.getPrice()));
			// Scans with a tracker attached are labelled as tracked.
			if (priceEntry.getTracker() != null) {
				statusMessage = "Tracked";
			}
		}
		ViewUtils.setTextViewContent(priceEntryView,  R.id.status, statusMessage);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True once the last visible row reaches the end. For example, first row 15 plus 6 visible
		// rows against 21 total, header and footer included, triggers it. An empty list never
		// does, so the first page must come from reload.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount && !(listView.getAdapter().isEmpty());
		
		if (loadMore && !endOfListReached) {
			if (intentAction.equals(PRICE_SCANS)) {
				startFetchingPriceScans();
			} else if (intentAction.equals(REWARDS)) {
				startFetchingOffers();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
}
