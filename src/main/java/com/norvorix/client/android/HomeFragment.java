/*
 * Shows a home screen list of ad banners, section headers, grids of price entries and grids of
 * collections, all built from one collections report fetched from the API. The report comes from
 * CollectionsReportTask, started by reload, or is reused from the application object.
 * loadCollectionsReport flattens it into LikesAndCollectionsAdapter, which packs items of one type
 * into rows of up to numColumns, and getView hands each row to the matching header, ad, collection
 * or deal binder. Follow and unfollow buttons change the adapter's collection first, then run a
 * task that reverts the change and shows a toast if the request fails. Search is offered through
 * an action-bar SearchView or through a dialog, and both open SearchActivity.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.CategoryHighlight;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionCategory;
import com.norvorix.client.model.CollectionsReport;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

	/**
	 * Sent as viewSource by the action-bar search; the dialog search sends "Main" instead.
	 */
	private final static String HOME = "Home";
	/**
	 * Marker added to the adapter to reserve an ad row; getItemViewType classifies it as an ad
	 * slot only because it is an Integer.
	 */
	private final static Integer ADMOB_VIEW = 654123;

	/**
	 * The latest report fetch. onActivityCreated and onResume check it so a new fetch starts only
	 * when none is pending, and reload cancels it before replacing it.
	 */
	private CollectionsReportTask collectionsReportTask;
	private AlertDialog searchDialog;
	/**
	 * Holds only the most recently created banner, because every ad row bind creates a new one.
	 */
	private AdView bannerAdView;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions roundedImageOptions;
	/**
	 * Set in onActivityCreated; when it is below 1, deal tiles load medium images instead of large
	 * ones.
	 */
	private float screenDensity;
	/**
	 * Tiles per row, set in onActivityCreated before any row is added. addItem uses it to cap row
	 * size, and the row binders use it to decide how many of the six tile slots to fill.
	 */
	private int numColumns;
	/**
	 * Read from Preferences in onResume only while still null; a null value makes the follow
	 * button open sign-in instead.
	 */
	private User currentUser;
	private GoogleAnalyticsTracker tracker;

	private ListView listView;
	private View loadingPanelView;
	private View noConnectionView;
	private View retryButton;

	private LikesAndCollectionsAdapter likesAndCollectionsAdapter;
	/**
	 * Written back to the application object on every load, so a recreated fragment can rebuild
	 * its list without a new fetch.
	 */
	private CollectionsReport collectionsReport;
	/**
	 * Rebuilt by loadCollectionsReport in report order; clicks on category headers search it by
	 * name.
	 */
	private ArrayList<CollectionCategory> collectionCategories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		imageLoader = ImageLoader.getInstance();
		// Options for item and collection images: the default background while loading and on
		// failure, translucent gray when the URI is null, and caching in memory and on disk.
		// RGB_565 decoding uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.translucent_gray)
				.showImageOnFail(R.color.default_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		// The same options plus a circular displayer; used only for the user avatar on My Feed
		// tiles.
		roundedImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.translucent_gray)
				.showImageOnFail(R.color.default_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircleBitmapDisplayer(Color.WHITE, 0, 0xEE000000))
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gridlistview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		screenDensity = getResources().getDisplayMetrics().density;
		// Must run before any load, because addItem reads numColumns while grouping rows.
		numColumns = ViewUtils.determineNumberOfColumns(getResources()
				.getDisplayMetrics());

		View rootView = getView();
		listView = (ListView) rootView.findViewById(android.R.id.list);
		loadingPanelView = rootView.findViewById(R.id.loading_panel);
		noConnectionView = rootView.findViewById(R.id.no_connection);
		retryButton = noConnectionView.findViewById(R.id.retry_button);
		// Retry starts a fresh fetch, and that fetch's onPreExecute hides the no-connection view
		// again.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});

		boolean loadNeeded = false;
		boolean taskRunning = false;
		boolean noConnection = false;

		// A report cached on the application object, for example by an earlier instance of this
		// fragment, lets the list be rebuilt at once without a network call.
		collectionsReport = ((NorvorixApplication) getActivity()
				.getApplication()).getCollectionsReport();

		// The adapter lives in a field and outlasts view recreation, so a non-empty adapter means
		// its rows are already built and only need to be shown.
		if (likesAndCollectionsAdapter == null) {
			likesAndCollectionsAdapter = new LikesAndCollectionsAdapter();
		}
		listView.setAdapter(likesAndCollectionsAdapter);

		// Three cases for an empty adapter: a cached report is turned into rows at once; if no
		// task exists, or the last one finished or was cancelled, a fetch is needed; otherwise a
		// fetch is still running, and only the loading panel is shown until its onPostExecute
		// fills the list.
		if (likesAndCollectionsAdapter.isEmpty()) {
			if (collectionsReport != null) {
				likesAndCollectionsAdapter.clear();
				loadCollectionsReport();
			} else if (collectionsReportTask == null
					|| collectionsReportTask.getStatus() == AsyncTask.Status.FINISHED
					|| collectionsReportTask.isCancelled()) {
				loadNeeded = true;
			} else {
				taskRunning = true;
			}
		}

		// After a cached load both loadNeeded and taskRunning stay false, so the list is shown
		// directly.
		if (loadNeeded) {
			reload();
		} else if (noConnection) {
			showNoConnectionView();
		} else if (taskRunning) {
			setListShown(false);
		} else {
			setListShown(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		if (activity != null) {
			Preferences prefs = new Preferences(activity);
			if (currentUser == null) {
				currentUser = prefs.getCurrentUser();
			}

			// A positive follow nest level triggers a refresh, but only when no fetch is pending.
			// CollectionsReportTask sets the level back to 0 after a successful load.
			if (prefs.getFollowNestLevel() > 0
					&& (collectionsReportTask == null
							|| collectionsReportTask.getStatus() == AsyncTask.Status.FINISHED
							|| collectionsReportTask.isCancelled())) {
				reload();
			}
		}

	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter unregisters the ListView's data observer, so the adapter kept in
		// the field stops referring to the destroyed view hierarchy.
		listView.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (tracker != null) {
			// The tracker is stopped only when the fragment itself is destroyed, not when its view
			// is.
			tracker.stop();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.homefragment_menu, menu);

		// The action-view SearchView needs API 11 (Honeycomb); on older versions no query listener
		// is attached here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);
			final SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setIconifiedByDefault(true);
			searchView.setSubmitButtonEnabled(true);
			searchView.setQueryHint("Search items");

			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						@Override
						public boolean onQueryTextSubmit(String searchTerm) {
							// Action-bar submissions carry the HOME tag as viewSource, so they can
							// be told apart from dialog searches.
							Intent searchIntent = new Intent(getActivity(),
									SearchActivity.class);
							searchIntent.setAction(Intent.ACTION_SEARCH);
							searchIntent.putExtra(SearchManager.QUERY,
									searchTerm);
							searchIntent.putExtra("viewSource", HOME);
							getActivity().startActivity(searchIntent);

							// collapse the action view
							if (searchView.isShown()) {
								searchMenuItem.collapseActionView();
								// Passing false clears the query without submitting it again, so
								// the widget opens empty next time.
								searchView.setQuery("", false);
							}

							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							// Returning false leaves text changes to the SearchView's default
							// handling.
							return false;
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// This item is handled by its own action view, so selecting it only consumes the event.
		case R.id.search_widget:
			break;
		case R.id.search_items:
			showSearchDialog();
			break;
		case R.id.scan:
			Intent scanIntent = new Intent(getActivity(),
					PriceQueryActivity.class);
			startActivity(scanIntent);
			break;
		case R.id.refresh:
			reload();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Each known id is reported as handled; only unknown ids reach the superclass.
		return true;
	}

	/**
	 * Switches between the loading panel and the list. It always hides the no-connection view, so
	 * a new fetch clears the error state.
	 */
	private void setListShown(boolean showList) {
		noConnectionView.setVisibility(View.GONE);
		if (showList) {
			loadingPanelView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			loadingPanelView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	private void showNoConnectionView() {
		noConnectionView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loadingPanelView.setVisibility(View.GONE);
	}

	/**
	 * Builds a new dialog on every call and stores it in searchDialog. The listeners read that
	 * field, so they act on the dialog that is showing now.
	 */
	private void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.searchdialog,
				(ViewGroup) getActivity().findViewById(R.id.searchdialog));
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);

		searchDialog = builder.create();
		TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
		TextView dialogMessage = (TextView) layout.findViewById(R.id.message);
		final EditText queryField = (EditText) layout
				.findViewById(R.id.search_input);
		queryField.setHint(getString(R.string.search_items));
		queryField.setSelectAllOnFocus(true);
		queryField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Key events that arrive after the dialog is gone are ignored.
				if (searchDialog.isShowing()) {
					// if the enter key has just been released
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						String searchTerm = queryField.getText().toString();
						// Empty input is ignored and the dialog stays open. The same rule applies
						// to the Search button below.
						if (searchTerm.length() > 0) {
							startItemSearch(searchTerm);
							searchDialog.dismiss();
						}
					}
				}
				// Returning false leaves every key, Enter included, to the EditText's default
				// handling, so typing still works.
				return false;
			}
		});

		dialogTitle.setText(R.string.search_items);
		dialogMessage.setVisibility(View.GONE);

		TextView cancelButton = (TextView) layout.findViewById(R.id.cancel);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchDialog.isShowing()) {
					searchDialog.dismiss();
				}
			}
		});

		TextView searchButton = (TextView) layout.findViewById(R.id.ok);
		searchButton.setText("Search");
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchDialog.isShowing()) {
					// start the search action
					String searchTerm = queryField.getText().toString();
					if (searchTerm.length() > 0) {
						startItemSearch(searchTerm);
						searchDialog.dismiss();
					}
				}
			}
		});

		searchDialog.show();
		// Called after show so that focus is requested on a field that is already on screen.
		showKeyboard(queryField);
	}

	private void showKeyboard(final EditText editText) {
		// The 300 ms delay lets the dialog finish appearing before focus is requested and the soft
		// keyboard is asked to show.
		editText.postDelayed(new Runnable() {
			public void run() {
				editText.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, 0);
			}
		}, 300);
	}

	/**
	 * Used only by the dialog paths; it tags the search with "Main", whereas the action-bar path
	 * uses HOME.
	 */
	private void startItemSearch(String searchTerm) {
		Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
		searchIntent.setAction(Intent.ACTION_SEARCH);
		searchIntent.putExtra(SearchManager.QUERY, searchTerm);
		searchIntent.putExtra("viewSource", "Main");
		getActivity().startActivity(searchIntent);
	}

	/**
	 * Cancels any running fetch (interruption allowed), empties the list at once, and then starts
	 * a fresh task whose onPreExecute shows the loading panel.
	 */
	private void reload() {
		if (collectionsReportTask != null) {
			collectionsReportTask.cancel(true);
		}

		likesAndCollectionsAdapter.clear();
		likesAndCollectionsAdapter.notifyDataSetChanged();

		// A new task object is needed each time because an AsyncTask instance can be executed only
		// once.
		collectionsReportTask = new CollectionsReportTask(getActivity());
		collectionsReportTask.execute();
	}

	/**
	 * Flattens collectionsReport into rows in a fixed order: ad, My Feed header and entries, one
	 * header plus items per category highlight, ad, Featured Collections header and collections,
	 * Most Liked header and entries, ad. Each EntryPair is tagged with setViews before addItem,
	 * because addItem sorts entries into types by that tag.
	 */
	private void loadCollectionsReport() {
		Activity activity = getActivity();

		// A null activity means the fragment is detached and nothing is loaded. Otherwise the
		// report is first saved on the application object so onActivityCreated can reuse it later.
		if (activity != null) {
			((NorvorixApplication) activity.getApplication())
					.setCollectionsReport(collectionsReport);

			likesAndCollectionsAdapter.addItem(ADMOB_VIEW);
			List<EntryPair> myFeed = collectionsReport.getMy_feed();
			// When My Feed is null or empty, the whole section is skipped, header included.
			if (myFeed != null && !myFeed.isEmpty()) {
				likesAndCollectionsAdapter.addItem(activity.getResources()
						.getString(R.string.my_feed));

				for (EntryPair deal : myFeed) {
					deal.setViews("My Feed");
					likesAndCollectionsAdapter.addItem(deal);
				}
			}

			List<CategoryHighlight> categoryHighlights = collectionsReport
					.getCategory_highlights();
			if (categoryHighlights != null && !categoryHighlights.isEmpty()) {
				// Assigned only when highlights exist; otherwise the categories from the previous
				// load remain.
				collectionCategories = new ArrayList<CollectionCategory>();
				for (CategoryHighlight categoryHighlight : categoryHighlights) {
					// The header row between categories breaks addItem's grouping, so each
					// category's items start on a new row even though all of them share one type.
					likesAndCollectionsAdapter.addItem(categoryHighlight
							.getCategory().getName());
					collectionCategories.add(categoryHighlight.getCategory());
					for (EntryPair item : categoryHighlight.getItems()) {
						item.setViews("Category");
						likesAndCollectionsAdapter.addItem(item);
					}
				}
			}

			likesAndCollectionsAdapter.addItem(ADMOB_VIEW);
			// The Featured Collections and Most Liked headers are added even when their lists are
			// empty.
			likesAndCollectionsAdapter.addItem(activity.getResources()
					.getString(R.string.featured_collections));

			List<Collection> featuredCollections = collectionsReport
					.getFeatured_collections();
			for (Collection collection : featuredCollections) {
				likesAndCollectionsAdapter.addItem(collection);
			}

			List<EntryPair> mostLiked = collectionsReport.getMost_liked();
			likesAndCollectionsAdapter.addItem(activity.getResources()
					.getString(R.string.most_liked));
			for (EntryPair deal : mostLiked) {
				deal.setViews("Liked Items");
				likesAndCollectionsAdapter.addItem(deal);
			}
			likesAndCollectionsAdapter.addItem(ADMOB_VIEW);

			// The list is told about the change once, after all rows are in place.
			likesAndCollectionsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds a deal row. Its keys run from 0 to n-1, so slot 1 always has an entry. Unused slots
	 * get a null entry, which hides their texts, and become INVISIBLE so they keep their width.
	 * Example: numColumns 4 and a row of 2 entries fill deal_1 and deal_2 and blank deal_3 and
	 * deal_4; deal_5 and deal_6 are not touched.
	 */
	private void updateDealRow(View tileRow,
			SparseArray<Object> sparseArray, final String viewSource) {
		View dealTile1 = tileRow.findViewById(R.id.deal_1);
		updateDealView(dealTile1, (EntryPair) sparseArray.get(0), viewSource);
		View dealTile2 = tileRow.findViewById(R.id.deal_2);
		if (sparseArray.size() > 1) {
			updateDealView(dealTile2, (EntryPair) sparseArray.get(1),
					viewSource);
			dealTile2.setVisibility(View.VISIBLE);
		} else {
			updateDealView(dealTile2, null, null);
			dealTile2.setVisibility(View.INVISIBLE);
		}

		if (numColumns > 2) {
			View dealTile3 = tileRow.findViewById(R.id.deal_3);
			if (sparseArray.size() > 2) {
				updateDealView(dealTile3, (EntryPair) sparseArray.get(2),
						viewSource);
				dealTile3.setVisibility(View.VISIBLE);
			} else {
				updateDealView(dealTile3, null, null);
				dealTile3.setVisibility(View.INVISIBLE);
			}
		}

		if (numColumns > 3) {
			View dealTile4 = tileRow.findViewById(R.id.deal_4);
			if (sparseArray.size() > 3) {
				updateDealView(dealTile4, (EntryPair) sparseArray.get(3),
						viewSource);
				dealTile4.setVisibility(View.VISIBLE);
			} else {
				updateDealView(dealTile4, null, null);
				dealTile4.setVisibility(View.INVISIBLE);
			}
		}

		if (numColumns > 4) {
			View dealTile5 = tileRow.findViewById(R.id.deal_5);
			if (sparseArray.size() > 4) {
				updateDealView(dealTile5, (EntryPair) sparseArray.get(4),
						viewSource);
				dealTile5.setVisibility(View.VISIBLE);
			} else {
				updateDealView(dealTile5, null, null);
				dealTile5.setVisibility(View.INVISIBLE);
			}
		}

		if (numColumns > 5) {
			View dealTile6 = tileRow.findViewById(R.id.deal_6);
			if (sparseArray.size() > 5) {
				updateDealView(dealTile6, (EntryPair) sparseArray.get(5),
						viewSource);
				dealTile6.setVisibility(View.VISIBLE);
			} else {
				updateDealView(dealTile6, null, null);
				dealTile6.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Binds one deal tile. Called with null only for empty slots, where it does nothing beyond the
	 * reset below.
	 */
	private void updateDealView(View tileView, final EntryPair entryPair,
			final String viewSource) {
		TextView overlayText = (TextView) tileView
				.findViewById(R.id.overlay_text);
		ImageView userImageView = (ImageView) tileView
				.findViewById(R.id.user_image);
		ImageView imageView = (ImageView) tileView.findViewById(R.id.image);
		TextView nameView = (TextView) tileView.findViewById(R.id.headline);
		TextView aboveText = (TextView) tileView.findViewById(R.id.above_text);
		TextView belowText = (TextView) tileView.findViewById(R.id.below_text);
		TextView highlightText = (TextView) tileView
				.findViewById(R.id.highlight_text);

		// Every text view is hidden first because getView recycles tiles, and a previous entry's
		// state must not show through.
		overlayText.setVisibility(View.GONE);
		nameView.setVisibility(View.GONE);
		aboveText.setVisibility(View.GONE);
		belowText.setVisibility(View.GONE);
		highlightText.setVisibility(View.GONE);

		if (entryPair != null) {
			PriceEntry priceEntry = entryPair.getEntry();

			// Screens with density below 1 load the medium image; all others load the large one.
			if (screenDensity < 1) {
				imageLoader.displayImage(priceEntry.getItem()
						.getImage_medium(), imageView, displayImageOptions);
			} else {
				imageLoader.displayImage(priceEntry.getItem()
						.getImage_large(), imageView, displayImageOptions);
			}

			// Only My Feed entries show the owner's round avatar, and tapping it opens that user's
			// collections.
			if ("My Feed".equals(entryPair.getViews())) {
				userImageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage(entryPair.getCollection()
						.getUser_info().getUser_image(), userImageView,
						roundedImageOptions);
				userImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Event category is viewSource, action "User Image", label the signed-in
						// user's email.
						tracker.trackEvent(viewSource, "User Image",
								currentUser.getEmail(), 0);
						Intent intent = new Intent(getActivity(),
								UserCollectionsActivity.class);
						intent.putExtra("User Info", entryPair.getCollection()
								.getUser_info());
						intent.putExtra("viewSource", viewSource);
						intent.putExtra("nestLevel", 0);
						startActivity(intent);
					}
				});
			} else {
				userImageView.setVisibility(View.GONE);
			}

			// A tile click logs the item's UPC under the "Home" category and opens the price
			// report with the whole entry and its viewSource.
			tileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tracker.trackEvent("Home", viewSource, entryPair
							.getEntry().getItem().getUpc(), 0);
					Intent intent = new Intent(getActivity(),
							PublicPriceReportActivity.class);
					intent.putExtra("priceEntry", entryPair);
					intent.putExtra("viewSource", viewSource);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Same slot filling as updateDealRow for collection tiles, except that unused slots are only
	 * made INVISIBLE and are not rebound.
	 */
	private void updateCollectionRow(View tileRow,
			SparseArray<Object> sparseArray) {
		View collectionTile1 = tileRow.findViewById(R.id.collection_1);
		updateCollectionView(collectionTile1,
				(Collection) sparseArray.get(0));

		View collectionTile2 = tileRow.findViewById(R.id.collection_2);
		if (sparseArray.size() > 1) {
			updateCollectionView(collectionTile2,
					(Collection) sparseArray.get(1));
			collectionTile2.setVisibility(View.VISIBLE);
		} else {
			collectionTile2.setVisibility(View.INVISIBLE);
		}

		if (numColumns > 2) {
			View collectionTile3 = tileRow.findViewById(R.id.collection_3);
			if (sparseArray.size() > 2) {
				updateCollectionView(collectionTile3,
						(Collection) sparseArray.get(2));
				collectionTile3.setVisibility(View.VISIBLE);
			} else {
				collectionTile3.setVisibility(View.INVISIBLE);
			}
		}

		if (numColumns > 3) {
			View collectionTile4 = tileRow.findViewById(R.id.collection_4);
			if (sparseArray.size() > 3) {
				updateCollectionView(collectionTile4,
						(Collection) sparseArray.get(3));
				collectionTile4.setVisibility(View.VISIBLE);
			} else {
				collectionTile4.setVisibility(View.INVISIBLE);
			}
		}

		if (numColumns > 4) {
			View collectionTile5 = tileRow.findViewById(R.id.collection_5);
			if (sparseArray.size() > 4) {
				updateCollectionView(collectionTile5,
						(Collection) sparseArray.get(4));
				collectionTile5.setVisibility(View.VISIBLE);
			} else {
				collectionTile5.setVisibility(View.INVISIBLE);
			}
		}

		if (numColumns > 5) {
			View collectionTile6 = tileRow.findViewById(R.id.collection_6);
			if (sparseArray.size() > 5) {
				updateCollectionView(collectionTile6,
						(Collection) sparseArray.get(5));
				collectionTile6.setVisibility(View.VISIBLE);
			} else {
				collectionTile6.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void updateCollectionView(View tileView,
			final Collection collection) {
		ImageView imageView1 = (ImageView) tileView.findViewById(R.id.image1);
		ImageView imageView2 = (ImageView) tileView.findViewById(R.id.image2);
		ImageView imageView3 = (ImageView) tileView.findViewById(R.id.image3);
		ImageView imageView4 = (ImageView) tileView.findViewById(R.id.image4);
		TextView nameView = (TextView) tileView.findViewById(R.id.headline);
		final View followCollectionButton = tileView
				.findViewById(R.id.follow_collection_button);
		final View unfollowCollectionButton = tileView
				.findViewById(R.id.unfollow_collection_button);

		// The four image slots take the first four image URLs in order. A missing slot gets a null
		// URI, so the empty-URI placeholder replaces any recycled image. Example: a collection
		// with 2 images shows images 1 and 2 and two gray slots.
		if (collection.getImages().size() >= 1) {
			imageLoader.displayImage(
					collection.getImages().get(0), imageView1,
					displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView1,
					displayImageOptions);
		}
		if (collection.getImages().size() >= 2) {
			imageLoader.displayImage(
					collection.getImages().get(1), imageView2,
					displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView2,
					displayImageOptions);
		}
		if (collection.getImages().size() >= 3) {
			imageLoader.displayImage(
					collection.getImages().get(2), imageView3,
					displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView3,
					displayImageOptions);
		}
		if (collection.getImages().size() >= 4) {
			imageLoader.displayImage(
					collection.getImages().get(3), imageView4,
					displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView4,
					displayImageOptions);
		}

		// The tile click logs the collection name under "Featured Collections" and opens
		// CollectionActivity with the collection.
		nameView.setText(collection.getName());
		tileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.trackEvent("Home", "Featured Collections",
						collection.getName(), 0);
				Intent intent = new Intent(getActivity(),
						CollectionActivity.class);
				intent.putExtra("collection", collection);
				intent.putExtra("viewSource", "Featured Collections");
				startActivity(intent);
			}
		});

		// Signed-out users are sent to sign-in. Otherwise the adapter's copy is marked followed
		// before the request so the buttons swap at once, and FollowCollectionTask undoes this if
		// the request fails.
		followCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentUser == null) {
					Intent intent = new Intent(getActivity(),
							SignInActivity.class);
					startActivity(intent);
				} else {
					setCollectionFollowed(true, collection.getId());
					FollowCollectionTask followCollectionTask = new FollowCollectionTask(
							getActivity(), collection);
					followCollectionTask.execute();
				}
			}
		});

		unfollowCollectionButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The mirror of follow: the adapter's copy is marked unfollowed first, and
						// UnfollowCollectionTask restores it on failure.
						setCollectionFollowed(false, collection.getId());
						UnfollowCollectionTask unfollowCollectionTask = new UnfollowCollectionTask(
								getActivity(), collection);
						unfollowCollectionTask.execute();
					}
				});

		// When the collection is owned by the user, don't show the follow
		// button
		if (currentUser != null
				&& currentUser.getId().equals(
						collection.getUser_info().getUser_id())) {
			// INVISIBLE keeps the follow button's space in the tile, while GONE removes the
			// unfollow button from the layout.
			followCollectionButton.setVisibility(View.INVISIBLE);
			unfollowCollectionButton.setVisibility(View.GONE);
		} else {

			// For other users' collections, exactly one of the two buttons shows, chosen by
			// getFollowed, which setCollectionFollowed changes before each request.
			if (collection.getFollowed()) {
				followCollectionButton.setVisibility(View.GONE);
				unfollowCollectionButton.setVisibility(View.VISIBLE);
			} else {
				followCollectionButton.setVisibility(View.VISIBLE);
				unfollowCollectionButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Chooses the header's click target by comparing its text with the My Feed, Most Liked and
	 * Featured Collections strings; any other text is treated as a category name. Each branch sets
	 * a new listener, enables the header and shows the see-more label, because a recycled header
	 * view may be rebound to any section.
	 */
	private void updateHeaderView(View headerView,
			final String headerString) {
		TextView headerNameView = (TextView) headerView
				.findViewById(R.id.headername);
		TextView seeMoreButton = (TextView) headerView
				.findViewById(R.id.seemore);

		headerNameView.setText(headerString);
		if (headerString
				.equals(getResources().getString(R.string.my_feed))) {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							MostLikedActivity.class);
					// Both My Feed and Most Liked open MostLikedActivity; only the viewSource
					// value sets them apart.
					intent.putExtra("viewSource", "My-Feed");
					startActivity(intent);
				}
			});
			headerView.setEnabled(true);
			seeMoreButton.setVisibility(View.VISIBLE);

		} else if (headerString.equals(getResources().getString(
				R.string.most_liked))) {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							MostLikedActivity.class);
					intent.putExtra("viewSource", "Liked-Items");
					startActivity(intent);
				}
			});
			headerView.setEnabled(true);
			seeMoreButton.setVisibility(View.VISIBLE);

		} else if (headerString.equals(getResources().getString(
				R.string.featured_collections))) {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							UserCollectionsActivity.class);
					intent.putExtra("viewSource", "All Collections");
					startActivity(intent);
				}
			});
			headerView.setEnabled(true);
			seeMoreButton.setVisibility(View.VISIBLE);

		} else {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Category headers are resolved at click time: the first category whose name
					// equals the header text opens; if none matches, the click does nothing.
					for (CollectionCategory collectionCategory : collectionCategories) {
						if (headerString.equals(collectionCategory.getName())) {
							Intent intent = new Intent(getActivity(),
									MostLikedActivity.class);
							intent.putExtra("viewSource", "Categories");
							intent.putExtra("Category", collectionCategory);
							startActivity(intent);
							break;
						}
					}
				}
			});
			headerView.setEnabled(true);
			seeMoreButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On each bind, the container is cleared and given a new smart-banner AdView with a fresh
	 * request, so a recycled ad row holds only one banner.
	 */
	private void updateAdView(View view, Integer adViewId) {
		LinearLayout adMobLayout = (LinearLayout) view;
		adMobLayout.removeAllViews();

		bannerAdView = new AdView(getActivity());
		bannerAdView.setAdUnitId(getString(R.string.google_admob_id));
		bannerAdView.setAdSize(AdSize.SMART_BANNER);
		adMobLayout.addView(bannerAdView);

		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAdView.loadAd(adRequest);

	}

	/**
	 * Scans collection rows in list order and updates only the first collection with the given id.
	 * It then notifies the adapter so getView rebinds the follow buttons. Every value in such a
	 * row is a Collection, because addItem puts only items of the same type in one row.
	 */
	private void setCollectionFollowed(boolean followed, Long collectionId) {
		for (int position = 0; position < likesAndCollectionsAdapter.getCount(); position++) {
			if (likesAndCollectionsAdapter.getItemViewType(position) == LikesAndCollectionsAdapter.TYPE_COLLECTION) {
				SparseArray<Object> sparseArray = likesAndCollectionsAdapter
						.getItem(position);
				for (int key = 0; key < sparseArray.size(); key++) {
					Collection adapterCollection = (Collection) sparseArray
							.get(key);
					if (adapterCollection.getId().equals(collectionId)) {
						adapterCollection.setFollowed(followed);
						likesAndCollectionsAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}

	/**
	 * Each list row is a SparseArray with keys 0 to n-1 that holds up to numColumns items of one
	 * type, or a single header String or ad Integer. The row's type is taken from its key 0 item.
	 */
	private class LikesAndCollectionsAdapter extends BaseAdapter {
		/**
		 * The six types 0 to 5 match getViewTypeCount, which lets ListView recycle views only
		 * between rows of the same type.
		 */
		public static final int TYPE_MY_FEED = 0;
		public static final int TYPE_CATEGORY_HIGHLIGHT = 1;
		public static final int TYPE_MOST_LIKED = 2;
		public static final int TYPE_COLLECTION = 3;
		public static final int TYPE_HEADER = 4;
		public static final int TYPE_ADMOB = 5;

		private LayoutInflater layoutInflater;
		private ArrayList<SparseArray<Object>> adapterArrayList = new ArrayList<SparseArray<Object>>();

		public LikesAndCollectionsAdapter() {
			layoutInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Only the last row can take the new item: the loop ends with lastRow at the final index
		 * if the final row has the same type, and -1 otherwise. Example with numColumns 3: after a
		 * header, the first My Feed entry opens a row, the next two go in at keys 1 and 2, and the
		 * fourth opens a new row. Headers and ad markers always get a row of their own.
		 */
		public void addItem(Object object) {
			int lastRow = -1;
			int itemViewType = getItemViewType(object);

			// Group all the items of the same type together in a single row
			if (itemViewType != LikesAndCollectionsAdapter.TYPE_HEADER
					&& itemViewType != LikesAndCollectionsAdapter.TYPE_ADMOB) {
				for (int position = 0; position < getCount(); position++) {
					if (itemViewType == getItemViewType(position)) {
						lastRow = position;
					} else {
						// A row of another type, such as the next category's header, ends the group.
						lastRow = -1;
					}
				}
			}

			boolean insertNewRow = false;

			if (lastRow < 0) {
				insertNewRow = true;
			} else {
				SparseArray<Object> sparseArray = adapterArrayList
						.get(lastRow);
				int numKeys = sparseArray.size();
				// Appending at key numKeys keeps the keys dense from 0 to n-1, which the row
				// binders and setCollectionFollowed rely on when they read by index.
				if (numKeys < numColumns) {
					sparseArray.append(numKeys, object);
				} else {
					insertNewRow = true;
				}
			}

			if (insertNewRow) {
				SparseArray<Object> sparseArray = new SparseArray<Object>();
				sparseArray.append(0, object);
				adapterArrayList.add(sparseArray);
			}
		}

		/**
		 * Does not notify the list; reload notifies right after, and in onActivityCreated
		 * loadCollectionsReport does.
		 */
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

		public int getViewTypeCount() {
			return 6;
		}

		/**
		 * A row's type is the type of its first item.
		 */
		public int getItemViewType(int position) {
			Object object = getItem(position).get(0);
			return getItemViewType(object);
		}

		/**
		 * Entries are split by their views tag: "My Feed", "Category", and anything else counts as
		 * most liked. Objects of any other class return -1.
		 */
		private int getItemViewType(Object object) {
			int type = -1;

			if (object instanceof EntryPair) {
				EntryPair entryPair = (EntryPair) object;
				if ("My Feed"
						.equals(entryPair.getViews())) {
					type = TYPE_MY_FEED;
				} else if ("Category"
						.equals(entryPair.getViews())) {
					type = TYPE_CATEGORY_HIGHLIGHT;
				} else {
					type = TYPE_MOST_LIKED;
				}
			} else if (object instanceof Collection) {
				type = TYPE_COLLECTION;
			} else if (object instanceof String) {
				type = TYPE_HEADER;
			} else if (object instanceof Integer) {
				type = TYPE_ADMOB;
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			int type = getItemViewType(position);

			// Views are inflated only when ListView has none to recycle; a recycled view already
			// has the layout for this type.
			if (v == null) {
				if (type == TYPE_HEADER) {
					// inflate and build a header
					v = layoutInflater
							.inflate(R.layout.listheader, parent, false);
				} else if (type == TYPE_ADMOB) {
					// build an admob view
					v = layoutInflater.inflate(R.layout.admob, parent, false);
				} else if (type == TYPE_COLLECTION) {
					// inflate and build a collection row
					v = layoutInflater.inflate(R.layout.collectionrow,
							parent, false);
				} else {
					// inflate and build a deal row
					v = layoutInflater.inflate(R.layout.dealrow, parent,
							false);
				}
			}

			SparseArray<Object> sparseArray = getItem(position);

			if (type == TYPE_HEADER) {
				String headerString = (String) sparseArray.get(0);
				updateHeaderView(v, headerString);
			} else if (type == TYPE_ADMOB) {
				// grab the admob view
				Integer adViewId = (Integer) sparseArray.get(0);
				updateAdView(v, adViewId);
			} else if (type == TYPE_COLLECTION) {
				updateCollectionRow(v, sparseArray);
			} else {
				// A deal row's viewSource is its first entry's tag, and it is passed on to every
				// tile's click handlers.
				updateDealRow(v, sparseArray, ((EntryPair) sparseArray.get(0))
						.getViews());
			}

			return v;
		}
	}

	public class CollectionsReportTask extends
			AsyncApiTask<Void, Void, CollectionsReport> {

		public CollectionsReportTask(Activity activity) {
			super(activity, false, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading panel appears before the request starts.
			setListShown(false);
		}

		@Override
		protected void onPostExecute(CollectionsReport result) {
			super.onPostExecute(result);

			// A null result means the report could not be fetched. The no-connection view, with
			// its retry button, is shown only while the fragment still has a view.
			if (result == null) {
				if (getView() != null) {
					showNoConnectionView();
				}
			} else {
				Activity activity = getActivity();
				if (activity != null) {
					// The report is stored and loaded only while the fragment is attached, because
					// loading needs the activity's resources and application object.
					collectionsReport = result;
					loadCollectionsReport();

					// reset the follow nest level
					new Preferences(activity).setFollowNestLevel(0);
				}

				// The list is shown even when the activity was gone, as long as a view remains.
				if (getView() != null) {
					setListShown(true);
				}
			}

		}

		@Override
		protected CollectionsReport doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// The request carries the client version taken from the activity.
			return api.getCollectionsReport(api.getClientVersion(getActivity()));
		}
	}
	
	/**
	 * Sends a follow request for one collection. Success keeps the state that was set before
	 * execute; a null or false result puts the adapter's copy back to unfollowed and shows a
	 * "Network Error" toast.
	 */
	private class FollowCollectionTask extends
			AsyncApiTask<Void, Void, Boolean> {
		private Collection collection;

		public FollowCollectionTask(final Activity activity,
				Collection collection) {
			super(activity, false, false);
			this.collection = collection;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			Activity activity = getActivity();

			if (activity != null) {
				if (result == null || !result) {
					// Reverts the change made in the follow click so the tile shows the follow
					// button again.
					setCollectionFollowed(false, collection.getId());
					Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		@Override
		protected String getLoadingString() {
			return "Following...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.createFollow(collection.getId(), null);
		}
	}

	/**
	 * The mirror of FollowCollectionTask: a failed unfollow marks the collection as followed again
	 * and shows the same toast.
	 */
	private class UnfollowCollectionTask extends
			AsyncApiTask<Void, Void, Boolean> {
		private Collection collection;

		public UnfollowCollectionTask(final Activity activity,
				Collection collection) {
			super(activity, false, false);
			this.collection = collection;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			Activity activity = getActivity();

			if (activity != null) {
				if (result == null || !result) {
					// Restores the followed state that the unfollow click removed, so the unfollow
					// button shows again.
					setCollectionFollowed(true, collection.getId());
					Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		@Override
		protected String getLoadingString() {
			return "Unfollowing...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.stopFollow(collection.getId(), null);
		}
	}
}
