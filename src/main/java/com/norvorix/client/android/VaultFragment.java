/*
 * Shows the signed-in user's price-alert trackers as a grid of tiles, built by packing several
 * trackers into each ListView row, and pages them in from the server as the user scrolls. reload
 * resets the paging state and the list held by the application, then starts FetchTrackedItemsTask.
 * That task calls getTrackers with PAGE_SIZE, currentOffset and anchorDate, then appends the
 * result both to that shared list and to the adapter and advances the offset. onScroll asks for
 * the next page near the end of the list. Because the loaded list lives on the application object,
 * a recreated view can rebuild the grid without a network call. The fragment also offers item
 * search, price scans and history screens through its menu and header buttons.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.norvorix.client.model.OnlinePriceEntry;
import com.norvorix.client.model.Tracker;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnScrollListener itself so that scrolling near the bottom of listView can trigger the
 * next page fetch.
 */
public class VaultFragment extends Fragment implements OnScrollListener{
	private static final String ALERTS = "Alerts";
	private static final String LOADING = "Loading";
	private static final String ERROR = "Error";
	private static final String VAULT = "Vault";
	/**
	 * Number of trackers requested per call; also the step added to currentOffset after each
	 * successful fetch and the base of the scroll threshold in onScroll.
	 */
	public static final int PAGE_SIZE = 20;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private ListView listView;
	/**
	 * Tiles per list row, set in onActivityCreated from the display metrics; addItem uses it to
	 * split rows and updateDealRow fills at most six tiles.
	 */
	private int numColumns;
	private GoogleAnalyticsTracker tracker;
	private TrackedItemsAdapter trackedItemsAdapter;
	private FetchTrackedItemsTask fetchTrackedItemsTask;
	/**
	 * Offset of the next page to request: 0 after reload, list size when restored from the cached
	 * list, and increased by PAGE_SIZE after each successful fetch even if fewer items came back.
	 */
	private int currentOffset;
	/**
	 * Update time of the first tracker of the first page, sent with every later page request;
	 * reload sets it back to null.
	 */
	private String anchorDate;
	private User currentUser;
	/**
	 * Set when a fetch returns an empty page, after which onScroll starts no more fetches until
	 * reload clears it.
	 */
	private boolean noTrackedItems;
	private View signInPanelView;
	private View signInButton;
	private View alertsHeaderView;
	private Button rewardsButton;
	private Button priceScansButton;
	private View vaultHeaderView;
	/**
	 * Keeps the no-connection toast to one showing per fragment instance; nothing resets it.
	 */
	private boolean showedErrorToast;
	private float screenDensity;
	/**
	 * The same list object that the application holds; fetch results are appended here and
	 * onScroll uses its size to decide on paging.
	 */
	private List<Tracker> trackedItems;
	private AlertDialog searchDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());
		setHasOptionsMenu(true);
		imageLoader = ImageLoader.getInstance();
		// The same plain background colour is shown while loading, for a missing URL and on
		// failure; RGB_565 uses two bytes per pixel instead of four, trading alpha for memory.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.default_bg)
				.showImageOnFail(R.color.default_bg)
				.cacheInMemory()
				.cacheOnDisc()
		        .bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.vault, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Density decides between medium and large images in updateTileView.
		screenDensity = getResources().getDisplayMetrics().density;
		numColumns = ViewUtils.determineNumberOfColumns(getResources().getDisplayMetrics());
		View rootView = getView();
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setVisibility(View.VISIBLE);
		signInPanelView = rootView.findViewById(R.id.signin_panel);
		signInButton = rootView.findViewById(R.id.signin_button);
		signInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SignInActivity.class);
				startActivity(intent);
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// The header is added before setAdapter below, an order older Android versions require for
		// ListView headers.
		vaultHeaderView = inflater.inflate(R.layout.vaultheader, (ViewGroup) getActivity().findViewById(R.id.vaultheader));
		listView.addHeaderView(vaultHeaderView);
		
		rewardsButton = (Button) vaultHeaderView.findViewById(R.id.rewards_button);
		rewardsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				tracker.trackEvent(VAULT, "Button", "Rewards", 0);
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				intent.setAction("Rewards");
				startActivity(intent);
			}
		});
		
		priceScansButton = (Button) vaultHeaderView.findViewById(R.id.price_scans_button);
		priceScansButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				tracker.trackEvent(VAULT, "Button", "Price Scans", 0);
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				intent.setAction("Price Scans");
				startActivity(intent);
			}
		});
		
		// Hidden by reload and shown again by endLoadingMore once the adapter has rows.
		alertsHeaderView = vaultHeaderView.findViewById(R.id.alerts);
		 
		boolean loadNeeded = false;
		// Trackers kept on the application from an earlier fetch, or null if none were stored.
		trackedItems = ((NorvorixApplication) getActivity().getApplication()).getTrackedItems();
		// Kept across view recreation, so an adapter that already has rows is reused without
		// reloading.
		if(trackedItemsAdapter == null) {
			trackedItemsAdapter = new TrackedItemsAdapter();
		}
		listView.setAdapter(trackedItemsAdapter);
		// With an empty adapter and a cached list, the rows are rebuilt locally; for example, 40
		// cached trackers give currentOffset 40 and take the anchor from the first one.
		if(trackedItemsAdapter.isEmpty()) {
			if (trackedItems!= null && !trackedItems.isEmpty()) {
				trackedItemsAdapter.clear();
				for(Tracker trackedItem : trackedItems) {
					trackedItemsAdapter.addItem(trackedItem);
				}
				trackedItemsAdapter.notifyDataSetChanged();
				currentOffset = trackedItems.size();
				anchorDate = trackedItems.get(0).getUpdate_time();
			} else if (fetchTrackedItemsTask == null || 
					fetchTrackedItemsTask.getStatus() == AsyncTask.Status.FINISHED || fetchTrackedItemsTask.isCancelled()) {	
				// Only fetches when no task is still running, so a pending first load is not
				// started twice.
				loadNeeded = true;
			}
		}
		// Attached after the adapter is filled, so onScroll sees the restored list size.
		listView.setOnScrollListener(this);
		if(loadNeeded) {
			reload();
		}
	}

	@Override
	public void onResume() {
		// Rereads the user on every resume, so coming back from SignInActivity swaps the sign-in
		// panel for the list.
		super.onResume();
		Activity activity = getActivity();
		if(activity != null) {
			Preferences prefs = new Preferences(activity);
			currentUser = prefs.getCurrentUser();
			if(currentUser == null) {
				signInPanelView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				signInPanelView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			// Reloads while the application reports alerts as not synced; onPostExecute sets the
			// flag after any successful fetch, and a fetch already running is left alone.
			if (!((NorvorixApplication) activity.getApplication()).getAlertsSynced()) {
				if (fetchTrackedItemsTask == null || 
						fetchTrackedItemsTask.getStatus() == AsyncTask.Status.FINISHED  || fetchTrackedItemsTask.isCancelled()) {
					reload();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (tracker != null) {
			// Stops the analytics tracker obtained in onCreate.
			tracker.stop();
		}
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.homefragment_menu, menu);
	
		// The inline SearchView is set up only on Honeycomb and later; the search_items menu entry
		// opens a dialog instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);
			final SearchView searchView = (SearchView) searchMenuItem.getActionView();
						
			searchView.setIconifiedByDefault(true);
			searchView.setSubmitButtonEnabled(true);
			searchView.setQueryHint("Search items");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String searchTerm) {
					Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
					searchIntent.setAction(Intent.ACTION_SEARCH);
					searchIntent.putExtra(SearchManager.QUERY, searchTerm);
					searchIntent.putExtra("viewSource", VAULT);
					getActivity().startActivity(searchIntent);
					// Collapses the view and clears its query, so the action bar shows the icon
					// again after returning from the search screen.
					if(searchView.isShown()) {
						searchMenuItem.collapseActionView();
						searchView.setQuery("", false);
					}
					return true;
				}
				@Override
				public boolean onQueryTextChange(String s) {
					return false;
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Handled by the action view itself; returning true just marks the item as consumed.
			case R.id.search_widget:
				break;
			case R.id.search_items:
				showSearchDialog();
				break;		
			case R.id.scan:
				Intent scanIntent = new Intent(getActivity(), PriceQueryActivity.class);
				startActivity(scanIntent);
				break;	
			case R.id.refresh:
				reload();
				break;
			default:
				return super.onOptionsItemSelected(item);	
		}
		return true;
	}
	
	/**
	 * Builds a new dialog on each call and stores it in searchDialog, which the key and button
	 * listeners below read when they run.
	 */
	private void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		final View layout = inflater.inflate(R.layout.searchdialog, (ViewGroup) getActivity().findViewById(R.id.searchdialog));
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		searchDialog = builder.create();
		
		TextView tv = (TextView) layout.findViewById(R.id.title);			
		TextView tv2 = (TextView) layout.findViewById(R.id.message);
		tv2.setVisibility(View.GONE);
		
		final EditText queryField = (EditText) layout.findViewById(R.id.search_input);
		queryField.setHint(getString(R.string.search_items));
		queryField.setSelectAllOnFocus(true);
		queryField.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// onKey fires for both key down and key up, so acting only on ACTION_UP starts one
				// search per Enter press; returning false lets the EditText still process the key.
				if(searchDialog.isShowing()) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if(keyCode == KeyEvent.KEYCODE_ENTER) {
							String searchTerm = queryField.getText().toString();
							// An empty term is ignored and the dialog stays open, the same as with
							// the Search button.
							if(searchTerm.length() > 0) {
								startItemSearch(searchTerm);
								searchDialog.dismiss();
							}
						}	
					}	
				}
				return false;
			}		
		});
		
		tv.setText(R.string.search_items);
		
		TextView cancelButton = (TextView) layout.findViewById(R.id.cancel);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(searchDialog.isShowing()) {
					searchDialog.dismiss();
				}
			}
		});

		TextView searchButton = (TextView) layout.findViewById(R.id.ok);
		searchButton.setText("Search");
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(searchDialog.isShowing()) {
					String searchTerm = queryField.getText().toString();
					if(searchTerm.length() > 0) {
						startItemSearch(searchTerm);
						searchDialog.dismiss();
					}
				}		
			}
		});

		searchDialog.show();	
		// The keyboard is requested after show so the field can take focus inside the visible
		// dialog.
		showKeyboard(queryField);
	}
	
	private void showKeyboard(final EditText editText) {
		// Waits 300 ms before requesting focus and the soft keyboard, giving the dialog time to
		// appear.
		editText.postDelayed(new Runnable() {
		    public void run() {
		        editText.requestFocus();
		        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(editText, 0);
		    }
		}, 300);		
	}
	
	private void startItemSearch(String searchTerm) {
		Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
		searchIntent.setAction(Intent.ACTION_SEARCH);
		searchIntent.putExtra(SearchManager.QUERY, searchTerm);
		// Marks searches from the dialog as "Main", while the action-bar search sends VAULT.
		searchIntent.putExtra("viewSource", "Main");
		getActivity().startActivity(searchIntent);
	}

	/**
	 * Does nothing without a signed-in user. Otherwise it starts a fresh list shared through the
	 * application, shows a single LOADING row, cancels a fetch still running and fetches from
	 * offset 0 with no anchor.
	 */
	private void reload() {
		Activity activity = getActivity();
		if(activity != null) {
			Preferences prefs = new Preferences(activity);
			currentUser = prefs.getCurrentUser();
			alertsHeaderView.setVisibility(View.GONE);
			if(currentUser != null) {
				// Gives the application a new list instead of clearing the old one, so the shared
				// reference and trackedItems point at the same fresh object.
				trackedItems = new ArrayList<Tracker>();
				((NorvorixApplication) getActivity().getApplication()).setTrackedItems(trackedItems);
				trackedItemsAdapter.clear();
				trackedItemsAdapter.addItem(LOADING);
				trackedItemsAdapter.notifyDataSetChanged();
				anchorDate = null;
				currentOffset = 0;
				noTrackedItems = false;
				if (fetchTrackedItemsTask != null) {
					// Cancelling first makes startLoadingMore see isCancelled and start a new
					// task; without it a running fetch would block the fresh load from offset 0.
					fetchTrackedItemsTask.cancel(true);
				}
				startLoadingMore();
			}
		}
	}
	
	/**
	 * Allows one fetch at a time: a call while a task is still running does nothing.
	 */
	private void startLoadingMore() {
		if (fetchTrackedItemsTask == null || fetchTrackedItemsTask.isCancelled() ||
				fetchTrackedItemsTask.getStatus() == AsyncTask.Status.FINISHED) {	
			fetchTrackedItemsTask = new FetchTrackedItemsTask(getActivity());
			fetchTrackedItemsTask.execute();
		}
	}
	
	/**
	 * getCount counts grid rows, not the header. After a failure with rows already shown, a toast
	 * appears once; with no rows, an ERROR row is added and renders as the retry panel.
	 */
	private void endLoadingMore(boolean errorState) {
		int count = trackedItemsAdapter.getCount();
		if(count > 0) {
			alertsHeaderView.setVisibility(View.VISIBLE);
		}
		if(errorState) {
			if (count > 0 && !showedErrorToast) {
				Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
				showedErrorToast = true;
			} else if (count == 0) {
				trackedItemsAdapter.addItem(ERROR);
				trackedItemsAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Each position is a SparseArray row holding up to numColumns entries under keys 0 to n-1;
	 * entries are Trackers or the LOADING and ERROR strings, and the first entry decides the row's
	 * view type.
	 */
	private class TrackedItemsAdapter extends BaseAdapter {
		public static final int TYPE_TRACKER = 0;
		public static final int TYPE_SPINNER = 1;
		public static final int TYPE_ERROR = 2;
	    private ArrayList<SparseArray<Object>> adapterArrayList;
	    private LayoutInflater layoutInflater;
	    
		public TrackedItemsAdapter() {
			this.adapterArrayList = new ArrayList<SparseArray<Object>>();
	    	this.layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		
	    /**
	     * Appends to the last row while it has fewer than numColumns entries, otherwise opens a
	     * new row; with 3 columns, adding 7 trackers gives rows of 3, 3 and 1.
	     */
	    public void addItem(Object object){
	    	boolean insertNewRow = false;
	    	int rowPosition = this.getCount() - 1;
	    	if(rowPosition < 0) {
	    		insertNewRow = true;
	    	} else {
	    		SparseArray<Object> lastRow = adapterArrayList.get(rowPosition);
		    	int rowSize = lastRow.size();
		    	if(rowSize < numColumns) {
		    		// Using the current size as the key keeps keys contiguous, so get(0) to
		    		// get(size-1) in updateDealRow find every entry.
		    		lastRow.append(rowSize, object);
		    	} else {
		    		insertNewRow = true;
		    	}
	    	}
	    	if(insertNewRow) { 
	    		SparseArray<Object> newRow = new SparseArray<Object>();
	    		newRow.append(0, object);
	    		adapterArrayList.add(newRow);
	    	}
	    }
	    
	    public void clear() {
	    	adapterArrayList.clear();
	    }
	    
		@Override
		public int getCount() {
			return adapterArrayList.size();
		}

		@Override
		public SparseArray<Object> getItem(int position) {
			return adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Matches the three TYPE constants, so ListView hands getView only a convertView of
			// the same type to reuse.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position).get(0);
			return getItemViewType(object);
		}
		
		private int getItemViewType(Object object) {
			int type = -1;
			if(object instanceof Tracker) {
				type = TYPE_TRACKER;
			} else 	if(object instanceof String) {
				if(LOADING.equals(object)) {
					type = TYPE_SPINNER;
				} else  if(ERROR.equals(object)) {
					type = TYPE_ERROR;
				}
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			int type = getItemViewType(position);
			
			// A recycled view already has the layout for its type and is only rebound below.
			if (v == null)  {
				if(type == TYPE_TRACKER) {
					v = layoutInflater.inflate(R.layout.dealrow, parent, false);
				} else if(type == TYPE_SPINNER) {
					v = layoutInflater.inflate(R.layout.loadingpanel, parent, false);
				} else {
					v = layoutInflater.inflate(R.layout.noconnection, parent, false);
				}
			}
			
			// Spinner rows need no binding; tracker and error rows are refreshed on every call
			// because views are recycled.
			if(type == TYPE_TRACKER) {
				SparseArray<Object> trackersRow = getItem(position);
				updateDealRow(v, trackersRow);
			} else if(type == TYPE_ERROR) {
				updateNoConnectionView(v);
			}
			return v;
		}
	}

	/**
	 * Fills tiles deal_1 to deal_6 up to numColumns. Empty slots are unbound and made INVISIBLE so
	 * they keep their width; a lone tracker in a 3-column row shows tile 1 and hides tiles 2 and
	 * 3.
	 */
	private void updateDealRow(View tileRow, SparseArray<Object> sparseArray) {
		View dealTile1 = tileRow.findViewById(R.id.deal_1);
		updateTileView(dealTile1, (Tracker) sparseArray.get(0));
		View dealTile2 = tileRow.findViewById(R.id.deal_2);
		if(sparseArray.size() > 1) {
			updateTileView(dealTile2, (Tracker) sparseArray.get(1));	
			dealTile2.setVisibility(View.VISIBLE);
		} else {
			updateTileView(dealTile2, null);
			dealTile2.setVisibility(View.INVISIBLE);
		}
		if(numColumns > 2) {
			View dealTile3 = tileRow.findViewById(R.id.deal_3);
			if(sparseArray.size() > 2) {
				updateTileView(dealTile3, (Tracker) sparseArray.get(2));	
				dealTile3.setVisibility(View.VISIBLE);
			} else {
				updateTileView(dealTile3, null);
				dealTile3.setVisibility(View.INVISIBLE);
			}
		}
		if(numColumns > 3) {
			View dealTile4 = tileRow.findViewById(R.id.deal_4);
			
			if(sparseArray.size() > 3) {
				updateTileView(dealTile4, (Tracker) sparseArray.get(3));	
				dealTile4.setVisibility(View.VISIBLE);
			} else {
				updateTileView(dealTile4, null);
				dealTile4.setVisibility(View.INVISIBLE);
			}
		}
		if(numColumns > 4) {
			View dealTile5 = tileRow.findViewById(R.id.deal_5);
			if(sparseArray.size() > 4) {
				updateTileView(dealTile5, (Tracker) sparseArray.get(4));	
				dealTile5.setVisibility(View.VISIBLE);
			} else {
				updateTileView(dealTile5, null);
				dealTile5.setVisibility(View.INVISIBLE);
			}
		}
		if(numColumns > 5) {
			View dealTile6 = tileRow.findViewById(R.id.deal_6);
			if(sparseArray.size() > 5) {
				updateTileView(dealTile6, (Tracker) sparseArray.get(5));	
				dealTile6.setVisibility(View.VISIBLE);
			} else {
				updateTileView(dealTile6, null);
				dealTile6.setVisibility(View.INVISIBLE);
			}
		}
	}
		
	/**
	 * With a null tracker only the overlay is hidden and the other fields are left as they were,
	 * since the caller makes that tile invisible.
	 */
	private void updateTileView(View tileView, final Tracker trackedItem) {
		TextView overlayTextView = (TextView) tileView.findViewById(R.id.overlay_text);
		overlayTextView.setVisibility(View.GONE);
		ImageView imageView = (ImageView) tileView.findViewById(R.id.image);
		TextView nameView = (TextView) tileView.findViewById(R.id.headline);
		TextView aboveText = (TextView) tileView.findViewById(R.id.above_text);
		TextView highlightText = (TextView) tileView.findViewById(R.id.highlight_text);
		
		if(trackedItem != null) {
			// Screens below density 1.0 load the medium image and all others the large one.
			if(screenDensity < 1.0) {
				imageLoader.displayImage(trackedItem.getItem().getImage_medium(), imageView, displayImageOptions);
			} else {
				imageLoader.displayImage(trackedItem.getItem().getImage_large(), imageView, displayImageOptions);
			}
			nameView.setText(trackedItem.getItem().getName());
			Double alertPrice = trackedItem.getAlert_price();
			OnlinePriceEntry onlinePriceEntry = trackedItem.getCurrent_lowest_price_entry();
			aboveText.setText("Alert: " + ViewUtils.formatPrice(alertPrice));
			if(onlinePriceEntry == null) {
				highlightText.setVisibility(View.INVISIBLE);
			} else {
				highlightText.setVisibility(View.VISIBLE);
				String currentPrice = ViewUtils.formatPrice(onlinePriceEntry.getPrice_with_shipping());
				highlightText.setText("Now: " + currentPrice);
				// A current price with shipping below the alert price is shown in the link colour,
				// any other price in the default colour.
				if(onlinePriceEntry.getPrice_with_shipping() < alertPrice) {
					highlightText.setTextColor(getResources().getColor(R.color.link_text));
				} else {
					highlightText.setTextColor(getResources().getColor(R.color.default_text));
				}
			}
			
			// Rebinding the listener on every call keeps a recycled tile from opening the tracker
			// it showed before.
			tileView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(trackedItem != null) {
						tracker.trackEvent("VAULT", "Tracked Item", "show_price_report", 0);
						Intent intent = new Intent(getActivity(), PublicPriceReportActivity.class);
						intent.putExtra("trackedItem", trackedItem);
						intent.putExtra("viewSource", ALERTS);
						startActivity(intent);
					}
				}
			});
		} 
	}

	/**
	 * Fetches one page for the current user with the paging values as they stand when the call
	 * runs.
	 */
	private class FetchTrackedItemsTask extends AsyncApiTask<Void, Void, List<Tracker>> {

		public FetchTrackedItemsTask(Activity activity) {
			super(activity, true, false);
		}

		@Override
		protected List<Tracker> doApiCall(NorvorixAPI api, Void... params) 
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.getTrackers(currentUser, PAGE_SIZE, currentOffset, anchorDate);
		}

		@Override
		protected void onPostExecute(List<Tracker> result) {
			super.onPostExecute(result);
			// On a first page this removes the LOADING row that reload added, before results or
			// the ERROR row go in.
			if(currentOffset == 0) {
				trackedItemsAdapter.clear();
			}
			// A null result marks a failed call and goes to endLoadingMore(true).
			if(result != null) {
				((NorvorixApplication) getActivity().getApplication()).setAlertsSynced(true);
				
				if(result.isEmpty()) {
					noTrackedItems = true;
				} else {
					// Appending to the shared list keeps the application's copy in step for later
					// view recreation.
					trackedItems.addAll(result);
				}
				if(!result.isEmpty() && currentOffset == 0) {
					// The anchor comes only from the first page and is then reused for every later
					// page.
					anchorDate = result.get(0).getUpdate_time();
				}
				
				for (Tracker trackedItem : result) {
					trackedItemsAdapter.addItem(trackedItem);
				}
				trackedItemsAdapter.notifyDataSetChanged();
				// Grows by PAGE_SIZE, not by the result size; after pages of 20 and 7 the list
				// holds 27, which is not a multiple of 20, so onScroll stops asking for more.
				currentOffset += PAGE_SIZE;
				endLoadingMore(false);
			} else {
				endLoadingMore(true);
			}
		}
	}
	
	private void updateNoConnectionView(View view) {
		// Fills the ERROR row; its retry button reruns reload, which starts again from offset 0.
		TextView tv = (TextView) view.findViewById(R.id.no_connection_text);
		String text = "Couldn't load alerts.";
		tv.setText(text);
		View retryButton = view.findViewById(R.id.retry_button);		
		retryButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				reload();
			}
		});
	}

	/**
	 * Empty because paging depends only on the positions passed to onScroll.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean endIsNear = false;
		// totalItemCount includes the header row. With 20 per page and 2 columns, 20 / 4 = 5, so
		// loading starts within 5 rows of the end; with 3 columns integer division gives 3.
		int lastBufferedItem = totalItemCount - (PAGE_SIZE / (numColumns * 2));
		if (firstVisibleItem + visibleItemCount >= lastBufferedItem) {
			// Only load more when the items loaded make a whole number of full pages, so 20 or 40
			// qualify. A short last page means the server has run out, and an empty adapter means
			// the first load is still pending.
			if (!trackedItemsAdapter.isEmpty() && (trackedItems.size() % PAGE_SIZE == 0)) {
				endIsNear = true;
			}
		}
		// Once an empty page has come back, nearing the end starts no more fetches until reload.
		if (endIsNear && !noTrackedItems) {
			startLoadingMore();
		}
	}
}
