/*
 * Shows a grid of deal tiles for the single online store passed in the intent, loaded one page at
 * a time from the API. reload resets the paging state, clears the adapter and starts a
 * FetchDealsTask. onScroll starts further fetches when the user nears the end and the item count
 * is a multiple of PAGE_SIZE. Each finished task appends its entries, then endLoadingMore decides
 * which of the grid, empty, loading and no-connection views are visible. The first item's sort id
 * from the first page becomes anchorId, which is sent with every later page request. Menu actions
 * open a search widget or dialog, the scanner, a share chooser, or a full reload.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.OnlineStore;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.ProductCategory;
import com.norvorix.client.model.ViewLocation;

import java.util.ArrayList;
import java.util.List;

public class OnlineStoreBrowseActivity extends ActionBarActivity
		implements AbsListView.OnScrollListener {
	public final static String ONLINE_STORE = "onlineStore";

	/**
	 * Category name that reload treats as "no category filter".
	 */
	private final static String ALL_CATEGORIES = "All Categories";
	/**
	 * Both the number of entries asked for per request and the step for currentOffset. A count
	 * that is an exact multiple of it is read as "there may be more".
	 */
	private static final int PAGE_SIZE = 20;
	private static final String TRACKER_CATEGORY = "Online Store Browse";

	private GoogleAnalyticsTracker tracker;
	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;
	/**
	 * A density below 1 selects the medium image for tiles; otherwise the large image is used.
	 */
	private float screenDensity;

	private String viewSource;
	private ViewLocation recentLocation;

	private OnlineStore onlineStore;
	private List<ProductCategory> productCategories;

	/**
	 * Sort id of the first entry on the first page. It stays null until that page arrives and is
	 * reset by reload.
	 */
	private Long anchorId;
	private TextView emptyContentView;
	private GridView gridView;
	private View loadingPanelView;
	private PriceEntryAdapter itemsAdapter;
	private View noConnectionView;
	private View retryButton;
	/**
	 * Grows by PAGE_SIZE after each successful fetch, even when fewer entries came back.
	 */
	private int currentOffset;
	/**
	 * Set when a fetch returns an empty list. It stops onScroll from loading more and allows the
	 * empty-content view to show.
	 */
	private boolean noItems;
	/**
	 * Limits the no-connection toast to once per reload.
	 */
	private boolean showedErrorToast;
	private AlertDialog searchDialog;
	/**
	 * API filter chosen in reload; null means all categories.
	 */
	private String categoryParameter;

	private FetchDealsTask fetchDealsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = ViewUtils.getGoogleAnalyticsTracker(this);

		imageLoader = ImageLoader.getInstance();
		displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg).showImageForEmptyUri(R.color.default_bg)
				.showImageOnFail(R.color.default_bg).cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		setContentView(R.layout.simplegridview);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); // Show the "up" at left  

		screenDensity = getResources().getDisplayMetrics().density;

		// Cache recent location
		recentLocation = new Preferences(this).getRecentLocation();

		// The store extra is required. The title, share text, tracking and every API call read it.
		onlineStore = (OnlineStore) getIntent().getExtras().get(ONLINE_STORE);

		actionBar.setTitle(onlineStore.getRetailer().getName());

		viewSource = (String) getIntent().getSerializableExtra("viewSource");

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setTextFilterEnabled(false);

		loadingPanelView = findViewById(R.id.loading_panel);
		noConnectionView = findViewById(R.id.no_connection);

		retryButton = findViewById(R.id.retry_button);
		// Retry restarts from the first page with no category filter.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ideally we want to start the loading function from the group
				// that we where.
				reload(null);
			}
		});

		emptyContentView = (TextView) findViewById(R.id.empty_content);
		emptyContentView.setText("No deals currently available.");

		itemsAdapter = new PriceEntryAdapter(this, R.layout.dealtile, new ArrayList<EntryPair>());
		gridView.setAdapter(itemsAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int clickedPosition, long id) {
				EntryPair entry = itemsAdapter.getItem(clickedPosition);

				if (entry != null) {
					// Send an event to the tracker.
					tracker.trackEvent(
							TRACKER_CATEGORY,
							onlineStore.getRetailer().getName(),
							entry.getEntry().getItem().getUpc(),
							0);

					Intent intent = new Intent(OnlineStoreBrowseActivity.this, PublicPriceReportActivity.class);
					intent.putExtra("priceEntry", entry);
					intent.putExtra("viewSource", "Browse");

					startActivity(intent);
				}
			}
		});
		gridView.setOnScrollListener(this);

		// The first page is requested as soon as the views are ready.
		reload(null);
	}

	protected void onDestroy() {
		super.onDestroy();

		tracker.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Preferences prefs = new Preferences(this);
		if (prefs.isAutoRotateEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_scan_share_refresh_menu, menu);

		// The action-view SearchView is only set up from Honeycomb on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);

			final SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setIconifiedByDefault(true);
			searchView.setSubmitButtonEnabled(true);
			searchView.setQueryHint("Search items");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String s) {
					// Returning false leaves typing to the SearchView's default handling.
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String s) {
					startItemSearch(s);

					// Collapsing and clearing the query means the widget is closed and empty when
					// the user comes back to this screen.
					if (searchView.isShown()) {
						searchMenuItem.collapseActionView();
						searchView.setQuery("", false);
					}

					// Returning true marks the submit as handled, so SearchView does not also
					// start its default search intent.
					return true;
				}
			});
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.search_widget:
				// Action handled by the search widget
				break;
			case R.id.search_items:
				showSearchDialog();

				break;
			case R.id.scan:
				Intent priceIntent = new Intent(this, PriceQueryActivity.class);
				startActivity(priceIntent);

				break;
			case R.id.share:
				shareOnlineStore();

				break;
			case R.id.refresh:
				// Full refresh (i.e. reload as if first load)
				reload(null);

				break;
			case android.R.id.home:
				finish();

				break;
			default:
				return (super.onOptionsItemSelected(item));
		}

		return (true);
	}

	/**
	 * Show an alert dialog to search items.
	 */
	private void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate and set the layout for the dialog
		final View searchDialogView = inflater.inflate(R.layout.searchdialog, (ViewGroup) findViewById(R.id.searchdialog));
		builder.setView(searchDialogView);
		builder.setInverseBackgroundForced(true);
		// The field is reassigned each time the dialog opens. The listeners below read it when
		// they fire, so they act on the current dialog.
		searchDialog = builder.create();

		TextView titleView = (TextView) searchDialogView.findViewById(R.id.title);
		TextView messageView = (TextView) searchDialogView.findViewById(R.id.message);
		messageView.setVisibility(View.GONE);
		final EditText queryField = (EditText) searchDialogView.findViewById(R.id.search_input);
		queryField.setHint(getString(R.string.search_items));
		queryField.setSelectAllOnFocus(true);
		queryField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				if (searchDialog.isShowing()) {
					// Keys arrive as both down and up events. Acting only on the ENTER up event
					// runs one search per press. An empty query is ignored and the dialog stays
					// open.
					if (event.getAction() == KeyEvent.ACTION_UP && keycode == KeyEvent.KEYCODE_ENTER) {
						String newQuery = queryField.getText().toString();
						if (newQuery.length() > 0) {
							startItemSearch(newQuery);
							searchDialog.dismiss();
						}
					}
				}

				// Returning false lets the key event continue to the EditText's normal handling.
				return false;
			}
		});

		titleView.setText(R.string.search_items);

		TextView leftButton = (TextView) searchDialogView.findViewById(R.id.cancel);
		leftButton.setText("Cancel");
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (searchDialog.isShowing()) {
					searchDialog.dismiss();
				}
			}
		});
		TextView rightButton = (TextView) searchDialogView.findViewById(R.id.ok);
		rightButton.setText("Search");
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (searchDialog.isShowing()) {
					String query = queryField.getText().toString();
					if (query.length() > 0) {
						startItemSearch(query);
						searchDialog.dismiss();
					}
				}
			}
		});

		searchDialog.show();

		showKeyboard(queryField);
	}

	/**
	 * Focus the given field and show the soft keyboard after a short delay.
	 */
	private void showKeyboard(final EditText editText) {
		// Focus and the keyboard request run after a 300 ms wait, not right after show().
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, 0);
			}
		}, 300);
	}

	private void shareOnlineStore() {
		// Send an event to the tracker.
		String retailerName = onlineStore.getRetailer().getName();
		tracker.trackEvent(
				TRACKER_CATEGORY,
				"Share",
				Long.toString(onlineStore.getId()) + " - " + retailerName,
				0);

		String shareText = "Check out " + retailerName + " on Norvorix.";
		String siteHost = "http://" + getString(R.string.site_host);

		shareText += " " + siteHost + "/deals/" + onlineStore.getSlug() + "/";

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String subject = "Check out " + retailerName + " on Norvorix";
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

		// Asks Android to clear the chosen share activity from this task when the task is reset.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		startActivity(Intent.createChooser(shareIntent, "Share via..."));
	}

	private void startItemSearch(String searchQuery) {
		Intent searchIntent = new Intent(this, SearchActivity.class);
		searchIntent.setAction(Intent.ACTION_SEARCH);
		searchIntent.putExtra(SearchManager.QUERY, searchQuery);
		searchIntent.putExtra("viewSource", "Browse");

		startActivity(searchIntent);
	}

	/**
	 * Hides every view except the loading panel and cancels any running fetch. It then resolves
	 * the category and resets all paging state before the first page is requested.
	 */
	private void reload(String newCategoryName) {
		gridView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.GONE);
		emptyContentView.setVisibility(View.GONE);
		loadingPanelView.setVisibility(View.VISIBLE);

		if (fetchDealsTask != null) {
			fetchDealsTask.cancel(true);
		}

		categoryParameter = null;
		String sectionName = onlineStore.getRetailer().getName();
		// Match is by exact name and the first match wins. A null name, ALL_CATEGORIES, an unknown
		// name or a null category list leaves categoryParameter null and titles the bar with the
		// retailer name.
		if (newCategoryName != null && !ALL_CATEGORIES.equals(newCategoryName) && productCategories != null) {
			for (ProductCategory productCategory : productCategories) {
				if (productCategory.getName().equals(newCategoryName)) {
					categoryParameter = productCategory.getParameter();
					sectionName = productCategory.getName();

					break;
				}
			}
		}
		getSupportActionBar().setTitle(sectionName);

		// These resets must happen before startLoadingMore, because doApiCall reads anchorId and
		// currentOffset when it runs.
		anchorId = null;
		currentOffset = 0;
		noItems = false;
		showedErrorToast = false;
		// Clearing the adapter also makes onScroll see an empty adapter, so it will not request
		// more until the first page arrives.
		itemsAdapter.clear();
		itemsAdapter.notifyDataSetChanged();

		// Start loading more
		startLoadingMore();
	}

	private void startLoadingMore() {
		// onScroll fires repeatedly, and this check keeps the fetches to one at a time. A cancelled
		// fetch no longer counts.
		if (fetchDealsTask == null || fetchDealsTask.getStatus() != AsyncTask.Status.RUNNING || fetchDealsTask.isCancelled()) {
			// The cast is needed because execute returns the task typed as AsyncTask.
			fetchDealsTask = (FetchDealsTask) new FetchDealsTask().execute();
		}
	}

	private void endLoadingMore(boolean error) {
		loadingPanelView.setVisibility(View.GONE);

		// Example: after the first page of 20, totalItems is 20 and the grid scrolls to the top.
		// After the second page it is 40, so the position is left alone.
		int totalItems = itemsAdapter.getCount();
		if (totalItems > 0) {
			gridView.setVisibility(View.VISIBLE);
			if (totalItems <= PAGE_SIZE) {
				// Scroll to the top. The list is being positioned relative to the last item
				// regardless of what the client desires.
				gridView.post(new Runnable() {
					public void run() {
						gridView.setSelection(0);
					}
				});
			}
		} else if (noItems) {
			// The empty message shows only when nothing is loaded and a fetch has returned no
			// entries.
			emptyContentView.setVisibility(View.VISIBLE);
		}

		if (error) {
			// With items already on screen, an error gives a single toast. With nothing loaded,
			// the full no-connection view with its retry button is shown instead.
			if (totalItems > 0 && !showedErrorToast) {
				// Only show no connection if we already have some items.
				Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
				showedErrorToast = true;
			} else if (totalItems == 0) {
				noConnectionView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Populate the tile view with data from the price entry.
	 */
	private void updateTileView(View tileView, EntryPair entryPair) {
		// View elements
		TextView overlayTextView = (TextView) tileView.findViewById(R.id.overlay_text);
		ImageView imageView = (ImageView) tileView.findViewById(R.id.image);
		TextView nameView = (TextView) tileView.findViewById(R.id.headline);
		TextView aboveTextView = (TextView) tileView.findViewById(R.id.above_text);
		TextView belowTextView = (TextView) tileView.findViewById(R.id.below_text);
		TextView highlightTextView = (TextView) tileView.findViewById(R.id.highlight_text);

		PriceEntry priceEntry = entryPair.getEntry();

		if (screenDensity < 1) {
			imageLoader.displayImage(priceEntry.getItem().getImage_medium(), imageView, displayImageOptions);
		} else {
			imageLoader.displayImage(priceEntry.getItem().getImage_large(), imageView, displayImageOptions);
		}

		// Every text element of the tile is hidden, so each tile shows only its image.
		overlayTextView.setVisibility(View.GONE);
		nameView.setVisibility(View.GONE);
		aboveTextView.setVisibility(View.GONE);
		belowTextView.setVisibility(View.GONE);
		highlightTextView.setVisibility(View.GONE);
	}


	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
		// Do nothing
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 24 and visibleItemCount 8 give 32, and with totalItemCount 40
		// the threshold is 30, so loadMore is true. A count of 40 is a multiple of 20, so the next
		// page is requested. A count of 45 means the last page was short, and loading stops.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 10;
		loadMore = loadMore && !itemsAdapter.isEmpty();
		loadMore = loadMore && itemsAdapter.getCount() % PAGE_SIZE == 0;
		if (loadMore && !noItems) {
			startLoadingMore();
		}
	}

	private class PriceEntryAdapter extends ArrayAdapter<EntryPair> {

		public PriceEntryAdapter(Context context, int textViewResourceId, List<EntryPair> arrayList) {

			super(context, R.layout.dealtile, arrayList);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating against the parent without attaching lets the grid's layout params
				// apply to the tile.
				v = vi.inflate(R.layout.dealtile, parent, false);
			}

			EntryPair entry = getItem(position);
			updateTileView(v, entry);

			return v;
		}
	}

	public class FetchDealsTask extends AsyncApiTask<Void, Void, List<EntryPair>> {

		public FetchDealsTask() {
			super(OnlineStoreBrowseActivity.this, false, false);
		}

		@Override
		protected void onPostExecute(List<EntryPair> entries) {
			super.onPostExecute(entries);

			// A null result is treated as a failed call. An empty list means there are no more
			// entries.
			if (entries != null) {
				if (entries.isEmpty()) {
					noItems = true;
				} else {
					if (currentOffset == 0) {
						// Only the first page sets the anchor. Later pages are requested relative
						// to it.
						anchorId = entries.get(0).getSortId();
					}
				}

				// Wrap up
				currentOffset += PAGE_SIZE;

				// Add entries
				for (EntryPair entry : entries) {
					itemsAdapter.add(entry);
				}
				itemsAdapter.notifyDataSetChanged();

				endLoadingMore(false);
			} else {
				// Error occurred
				endLoadingMore(true);
			}
		}

		@Override
		protected List<EntryPair> doApiCall(NorvorixAPI norvorixAPI, Void... voids) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// Sends the store id, category filter, anchor, page size and offset, plus the client
			// version, view source and the location cached in onCreate.
			return norvorixAPI.getOnlineStoreItems(
					onlineStore.getId(), categoryParameter, anchorId, PAGE_SIZE, currentOffset,
					norvorixAPI.getClientVersion(OnlineStoreBrowseActivity.this),
					viewSource, recentLocation);
		}
	}
}
