/*
 * Shows a paged grid of item tiles for one of four sources, chosen by the "viewSource" intent
 * extra: liked items, the signed-in user's feed, another user's feed or a category. onCreate reads
 * the source and wires up the grid, then calls reload, which clears the paging state and launches
 * a FetchMostLikedTask. Its onPostExecute appends results to the adapter, grows excludeList with
 * their UPCs and calls endLoadingMore to choose which of the grid, empty message or connection
 * error is visible. onScroll calls startLoadingMore near the bottom of the grid, and each later
 * request carries excludeList. Tapping a tile opens a price report, and the action bar offers
 * search, scan, share and refresh.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.norvorix.client.model.CollectionCategory;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the most-liked grid view for different scenarios:
 * 1. Liked-Items
 * 2. My-Feed
 * 3. User-Feed
 * 4. Categories
 * It incrementally loads items as the user scrolls.
 */
public class MostLikedActivity extends ActionBarActivity implements AbsListView.OnScrollListener {

	/**
	 * Source tags compared in onCreate, doApiCall and updateMostLikedView; the same string is sent
	 * to getMostLiked, passed on as the "viewSource" extra and used as the analytics event
	 * category, so editing one changes all of these.
	 */
	public static final String MOST_LIKED_VIEW_SOURCE = "Liked-Items";
	public static final String MY_FEED_VIEW_SOURCE = "My-Feed";
	public static final String USER_FEED_VIEW_SOURCE = "User-Feed";
	public static final String CATEGORIES_VIEW_SOURCE = "Categories";

	/**
	 * Number of items requested per fetch; onScroll also uses it to tell whether the last page
	 * came back full.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Action-bar titles; CATEGORY and USER_INFO double as intent extra keys.
	 */
	public static final String MOST_LIKED = "Liked Items";
	public static final String MY_FEED = "My Feed";
    public static final String CATEGORY = "Category";
	public static final String USER_INFO = "User Info";

	private GoogleAnalyticsTracker tracker;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions roundedImageOptions;

	private MostLikedAdapter mostLikedAdapter;

	private GridView gridView;
	private View loadingPanelView;
	private View noConnectionView;
	private View retryButton;
	private TextView emptyContentView;

	private FetchMostLikedTask fetchMostLikedTask;
	/**
	 * Dash-joined UPCs of every item loaded since the last reload, sent with each fetch; null
	 * until the first item arrives.
	 */
	private String excludeList;
	/**
	 * Set when a fetch returns an empty list, which stops scroll-triggered fetches until the next
	 * reload.
	 */
	private boolean noItems;
	/**
	 * Limits the no-connection toast to once per reload while items are already on screen.
	 */
	private boolean showedErrorToast;

	private User currentUser;

	/**
	 * Display density; values below 1.0, such as 0.75, select the medium item image instead of the
	 * large one.
	 */
	private float screenDensity;

	private String viewSource;
	/**
	 * Set only for the category and user-feed sources and null otherwise; collectionCategory also
	 * decides which menu is inflated.
	 */
	private CollectionCategory collectionCategory;
	private UserInfo collectionUserInfo;

	private AlertDialog searchDialog;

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

		roundedImageOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.color.default_bg)
        .showImageForEmptyUri(R.color.translucent_gray)
        .showImageOnFail(R.color.default_bg)
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new CircleBitmapDisplayer(Color.WHITE, 0, 0xEE000000))
        .build();

		setContentView(R.layout.simplegridview);

		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		screenDensity = getResources().getDisplayMetrics().density;

		currentUser = new Preferences(this).getCurrentUser();

		// If the extra is absent or unrecognised, no branch below matches and the title is left as
		// it is.
		viewSource = (String)getIntent().getSerializableExtra("viewSource");

		if (MOST_LIKED_VIEW_SOURCE.equals(viewSource)) {
			actionBar.setTitle(MOST_LIKED);
        } else if (MY_FEED_VIEW_SOURCE.equals(viewSource)) {
			actionBar.setTitle(MY_FEED);
		} else if (USER_FEED_VIEW_SOURCE.equals(viewSource)) {
			// The user-feed source requires the USER_INFO extra, because doApiCall reads its user
			// id.
			collectionUserInfo = (UserInfo)getIntent().getExtras().get(USER_INFO);
			actionBar.setTitle("Items");
        } else if (CATEGORIES_VIEW_SOURCE.equals(viewSource)) {
            collectionCategory = (CollectionCategory)getIntent().getExtras().get(CATEGORY);
            actionBar.setTitle(collectionCategory.getName());
		}

		gridView = (GridView)findViewById(R.id.gridview);
		gridView.setTextFilterEnabled(false);
		loadingPanelView = findViewById(R.id.loading_panel);
		noConnectionView = findViewById(R.id.no_connection);
		retryButton = findViewById(R.id.retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry starts again from the first page.
				reload(null);
			}
		});
		emptyContentView = (TextView)findViewById(R.id.empty_content);
		emptyContentView.setText("No items yet.");

		// Starts empty; reload clears it and each completed fetch appends to it.
		mostLikedAdapter = new MostLikedAdapter(this, R.layout.dealtile, new ArrayList<EntryPair>());
		gridView.setAdapter(mostLikedAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EntryPair entry = mostLikedAdapter.getItem(position);
				if (entry != null) {
					if (currentUser == null) {
						// The event label is the signed-in user's email, or "None" when nobody is
						// signed in.
						tracker.trackEvent(viewSource, entry.getEntry().getItem().getUpc(), "None", 0);
					} else {
						tracker.trackEvent(viewSource, entry.getEntry().getItem().getUpc(), currentUser.getEmail(), 0);
					}
					Intent intent = new Intent(MostLikedActivity.this, PublicPriceReportActivity.class);
					intent.putExtra("priceEntry", entry);
					intent.putExtra("viewSource", viewSource);
					startActivity(intent);
				}
			}
		});
		gridView.setOnScrollListener(this);

		// Loads the first page as soon as the activity is created.
		reload(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tracker that was obtained in onCreate.
		tracker.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume, so a rotation setting changed elsewhere takes effect when the user
		// returns here.
		Preferences prefs = new Preferences(this);
		if (prefs.isAutoRotateEnabled()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Only the category view gets the menu with a share item, since shareCollectionCategory
		// reads collectionCategory.
		if (collectionCategory == null) {
			inflater.inflate(R.menu.search_scan_refresh_menu, menu);
		} else {
			inflater.inflate(R.menu.search_scan_share_refresh_menu, menu);
		}

		// The inline SearchView is configured only on Honeycomb and later; on earlier versions it
		// is not set up here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);
			final android.support.v7.widget.SearchView searchView =
				(android.support.v7.widget.SearchView)searchMenuItem.getActionView();
			searchView.setIconifiedByDefault(true);
			searchView.setSubmitButtonEnabled(true);
			searchView.setQueryHint("Search items");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typed text to default handling, so a search starts
					// only on submit.
					return false;
				}
				@Override
				public boolean onQueryTextSubmit(String query) {
					startItemSearch(query);
					// Collapses and clears the widget so it returns to its icon once the search
					// activity is launched.
					if (searchView.isShown()) {
				        searchMenuItem.collapseActionView();
				        searchView.setQuery("", false);
					}
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Consumed without action because the widget's own action view handles input.
		case R.id.search_widget:
			break;
		case R.id.search_items:
			showSearchDialog();
			break;
		case R.id.scan:
			Intent scanIntent = new Intent(this, PriceQueryActivity.class);
			startActivity(scanIntent);
			break;
		case R.id.share:
			shareCollectionCategory();
			break;
		case R.id.refresh:
			reload(null);
			break;
        case android.R.id.home:
            finish();
            break;
		default:
			return super.onOptionsItemSelected(item);
		}
        return true;
    }

	/**
	 * A new dialog is built on each call and stored in searchDialog, which every listener checks
	 * before acting.
	 */
	private void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.searchdialog, (ViewGroup)findViewById(R.id.searchdialog));
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		searchDialog = builder.create();

		TextView dialogTitle = (TextView)layout.findViewById(R.id.title);
		TextView dialogMessage = (TextView)layout.findViewById(R.id.message);
		dialogMessage.setVisibility(View.GONE);
		final EditText queryField = (EditText)layout.findViewById(R.id.search_input);
		queryField.setHint(getString(R.string.search_items));
		queryField.setSelectAllOnFocus(true);

		// On key-up of Enter with non-empty text, the search starts and the dialog closes;
		// returning false lets the field still handle the key itself.
		queryField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (searchDialog.isShowing()) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							String searchTerm = queryField.getText().toString();
							if (searchTerm.length() > 0) {
								startItemSearch(searchTerm);
								searchDialog.dismiss();
							}
						}
					}
				}
				return false;
			}
		});

		dialogTitle.setText(R.string.search_items);

		TextView button = (TextView)layout.findViewById(R.id.cancel);
		button.setText("Cancel");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchDialog.isShowing()) {
					searchDialog.dismiss();
				}
			}
		});

		button = (TextView)layout.findViewById(R.id.ok);
		button.setText("Search");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchDialog.isShowing()) {
					String searchTerm = queryField.getText().toString();
					if (searchTerm.length() > 0) {
						startItemSearch(searchTerm);
						searchDialog.dismiss();
					}
				}
			}
		});
		searchDialog.show();

		// Requests focus and the keyboard after the dialog is shown.
		showKeyboard(queryField);
	}

	/**
	 * The 300 ms delay gives the just-shown dialog time to attach its field before focus and the
	 * soft keyboard are requested.
	 */
	private void showKeyboard(final EditText editText) {
        editText.postDelayed(new Runnable() {
			@Override
			public void run() {
		        editText.requestFocus();
		        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(editText, 0);
			}
        }, 300);
	}

	/**
	 * Hands the query to SearchActivity with the standard search action and the current view
	 * source.
	 */
	private void startItemSearch(String searchTerm) {
		Intent searchIntent = new Intent(this, SearchActivity.class);
		searchIntent.setAction("android.intent.action.SEARCH");
		searchIntent.putExtra("query", searchTerm);
		searchIntent.putExtra("viewSource", viewSource);
		startActivity(searchIntent);
	}

	private void shareCollectionCategory() {
		tracker.trackEvent(viewSource, "Share", Long.toString(collectionCategory.getId()) +
			" - " + collectionCategory.getName(), 0);
		String sharingText = "Check out " + collectionCategory.getName() + " on Norvorix. http://" +
			getString(R.string.site_host);
		sharingText += "/browse/" + collectionCategory.getSlug() + "/";
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String subject = "Check out " + collectionCategory.getName() + " on Norvorix";
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);
		// The shared-to activity is cleared from this task when the task is reset from the
		// launcher.
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(Intent.createChooser(sharingIntent, "Share via..."));
	}

	/**
	 * Retry fetching from the beginning.
	 */
	private void reload(String newCategory) {

		// Only the loading panel is shown while the first page loads.
		gridView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.GONE);
		emptyContentView.setVisibility(View.GONE);
		loadingPanelView.setVisibility(View.VISIBLE);

		if (fetchMostLikedTask != null) {
			fetchMostLikedTask.cancel(true);
			// a cancelled task may still report RUNNING, so forget it to allow a new fetch
			fetchMostLikedTask = null;
		}

		// Resets paging so the next fetch starts from the first page with nothing excluded and
		// scroll loading enabled again.
		excludeList = null;
		noItems = false;
		showedErrorToast = false;
		mostLikedAdapter.clear();
		mostLikedAdapter.notifyDataSetChanged();

		startLoadingMore();
	}

	/**
	 * Begin fetching more items if a fetch isn't already in progress.
	 */
	private void startLoadingMore() {
		// A running fetch is left alone, so repeated scroll callbacks start at most one task; a
		// finished task is replaced because an AsyncTask can execute only once.
		if (fetchMostLikedTask == null || fetchMostLikedTask.getStatus() != AsyncTask.Status.RUNNING) {
			fetchMostLikedTask = new FetchMostLikedTask();
			fetchMostLikedTask.execute();
		}
	}

	/**
	 * Hide the loading panel and show the grid, the empty message or the
	 * connection error.
	 */
	private void endLoadingMore(boolean errorState) {
		// Called after every fetch, successful or not, with errorState true when no result list
		// came back.
		loadingPanelView.setVisibility(View.GONE);
		int count = mostLikedAdapter.getCount();
		if (count > 0) {
			gridView.setVisibility(View.VISIBLE);
			// After the first page (for example 20 items) the grid is scrolled to the top; posting
			// runs it after the adapter change is handled.
			if (count <= PAGE_SIZE) {
				gridView.post(new Runnable() {
				    public void run() {
				    	gridView.setSelection(0);
				    }
				});
			}
		} else {
			// With an error and no items, the empty message stays hidden and the connection view
			// is shown instead.
			if (!errorState) {
				gridView.setVisibility(View.GONE);
				emptyContentView.setVisibility(View.VISIBLE);
			}
		}
		if (errorState) {
			// With items already shown, a failed page only produces a toast, and only the first
			// failure after a reload does so.
			if (count > 0 && !showedErrorToast) {
				Toast toast = Toast.makeText(MostLikedActivity.this, R.string.no_connection,
					Toast.LENGTH_SHORT);
				toast.show();
				showedErrorToast = true;
			} else if (count == 0) {
				noConnectionView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Binds each EntryPair to a recycled or newly inflated dealtile view.
	 */
	private class MostLikedAdapter extends ArrayAdapter<EntryPair> {

		public MostLikedAdapter(final Context context, final int textViewResourceId,
			final List<EntryPair> items) {
			// Always inflates dealtile, whatever id is passed in.
			super(context, R.layout.dealtile, items);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dealtile, parent, false);
			}

			final EntryPair entryPair = getItem(position);
			updateMostLikedView(v, entryPair);

			return v;
		}
	}

	/**
	 * Fetch the "most liked items" for a variety of scenarios, for example "liked items",
	 * "my feed", a user's feed or a category.
	 */
	public class FetchMostLikedTask extends AsyncApiTask<Void,Void,List<EntryPair>> {
		public FetchMostLikedTask() {
			super(MostLikedActivity.this, false, false);
		}

		@Override
		protected List<EntryPair> doApiCall(NorvorixAPI api, final Void ... params)
			throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// The four requests differ only in the feed flag, user id and category id; for example
			// My Feed sends true with no ids, while Categories sends false with the category id.
			if (MY_FEED_VIEW_SOURCE.equals(viewSource)) {
				return api.getMostLiked(PAGE_SIZE, excludeList,
					api.getClientVersion(MostLikedActivity.this), viewSource, true, null, null);
			} else if (USER_FEED_VIEW_SOURCE.equals(viewSource)) {
				return api.getMostLiked(PAGE_SIZE, excludeList,
					api.getClientVersion(MostLikedActivity.this), viewSource, false,
					collectionUserInfo.getUser_id(), null);
			} else if (MOST_LIKED_VIEW_SOURCE.equals(viewSource)) {
				return api.getMostLiked(PAGE_SIZE, excludeList,
					api.getClientVersion(MostLikedActivity.this), viewSource, false, null, null);
			} else if (CATEGORIES_VIEW_SOURCE.equals(viewSource)) {
				return api.getMostLiked(PAGE_SIZE, excludeList,
					api.getClientVersion(MostLikedActivity.this), viewSource, false, null, collectionCategory.getId());
			}
			// An unrecognised source yields no list.
			return null;
		}

		@Override
		protected void onPostExecute(List<EntryPair> result) {
			super.onPostExecute(result);
			// A null result takes the error path; an empty list marks the end of data but still
			// counts as success.
			if (result != null) {
				if (result.isEmpty()) {
					noItems = true;
				}
				for (EntryPair entryPair : result) {
					mostLikedAdapter.add(entryPair);
					// Each appended item extends the list, e.g. "111", then "111-222", then
					// "111-222-333".
					if (excludeList == null) {
						excludeList = entryPair.getEntry().getItem().getUpc();
					} else {
						excludeList += "-" + entryPair.getEntry().getItem().getUpc();
					}
				}
				endLoadingMore(false);
			} else {
				endLoadingMore(true);
			}
		}
	};

	/**
	 * This method fills a tile view with actual content.  Tile views are recycled
	 * by the adapter, so the same view may be updated for different positions
	 * in the grid.
	 */
	private void updateMostLikedView(View v, final EntryPair entryPair) {
		TextView overlayText = (TextView)v.findViewById(R.id.overlay_text);
		ImageView imageView = (ImageView)v.findViewById(R.id.image);
		TextView nameView = (TextView)v.findViewById(R.id.headline);
		TextView aboveText = (TextView)v.findViewById(R.id.above_text);
		TextView belowText = (TextView)v.findViewById(R.id.below_text);
		TextView highlightText = (TextView)v.findViewById(R.id.highlight_text);
		ImageView userImageView = (ImageView)v.findViewById(R.id.user_image);

		final PriceEntry priceEntry = entryPair.getEntry();

		// Each optional part of the tile is set or hidden on every bind, because a recycled view
		// may carry state from another position.
		overlayText.setVisibility(View.GONE);

		if (screenDensity < 1.0) {
			imageLoader.displayImage(priceEntry.getItem().getImage_medium(), imageView, displayImageOptions);
		} else {
			imageLoader.displayImage(priceEntry.getItem().getImage_large(), imageView, displayImageOptions);
		}

		// The owner's avatar appears only in My Feed; its listener is replaced on each bind so a
		// recycled tile opens the right user's collections at nest level 0.
		if (MY_FEED_VIEW_SOURCE.equals(viewSource)) {
			userImageView.setVisibility(View.VISIBLE);
			imageLoader.displayImage(entryPair.getCollection().getUser_info().getUser_image(), userImageView, roundedImageOptions);
			userImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tracker.trackEvent(viewSource, "User Image", currentUser.getEmail(), 0);
					Intent intent = new Intent(MostLikedActivity.this, UserCollectionsActivity.class);
					intent.putExtra(USER_INFO, entryPair.getCollection().getUser_info());
					intent.putExtra("viewSource", viewSource);
					intent.putExtra("nestLevel", 0);
					startActivity(intent);
				}
			});
		} else {
			userImageView.setVisibility(View.GONE);
		}

		// Text fields are always hidden, so tiles show only images.
		nameView.setVisibility(View.GONE);
		aboveText.setVisibility(View.GONE);
		belowText.setVisibility(View.GONE);
		highlightText.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
		int totalItemCount) {
		// Loads when the last visible tile is within 10 of the end and the item count is a whole
		// number of pages; e.g. 40 items with first 26 and 6 visible gives 32 >= 30 and 40 % 20 ==
		// 0, so it loads, while 47 items means the last page was short and nothing more is
		// fetched.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 10 &&
			!mostLikedAdapter.isEmpty() && mostLikedAdapter.getCount() % PAGE_SIZE == 0;
		if (loadMore) {
			// noItems covers totals that are an exact multiple of PAGE_SIZE, where the following
			// page came back empty.
			if (!noItems) {
				startLoadingMore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Do nothing
	}
}
