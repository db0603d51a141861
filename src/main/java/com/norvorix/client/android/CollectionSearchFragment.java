/*
 * Searches collections by a text term and shows the matches as a paged grid of tiles, where each
 * tile can be followed, unfollowed or shared. A term reaches startSearch from the host activity
 * (in onResume and setMenuVisibility), from the action-bar SearchView or from the search dialog.
 * startSearch resets the paging fields and launches a CollectionSearchTask, which reads
 * searchTerm, currentOffset and anchorDate when its API call runs. Its onPostExecute appends
 * results to the adapter, advances the offset and calls endLoadingMore, which picks which of the
 * four views is visible. The scroll listener then requests later pages until a short or empty page
 * sets noMoreCollections. onActivityCreated must run before any search, because every view field
 * is assigned there.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Button;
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
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must be a SearchActivity, since getActivity() is cast to it for the search term and the
 * nest level.
 */
public class CollectionSearchFragment extends Fragment {
	public static final String SEARCH_QUERY = "searchQuery";
	/**
	 * Page size sent with each request and also used to detect the end. With 20 + 20 + 7 = 47
	 * items loaded, 47 % 20 = 7 is not zero, so the last page was short and no more pages are
	 * requested.
	 */
	public static final int PAGE_SIZE = 20;

	private static final String TRACKER_CATEGORY = "Collection Search";

	/**
	 * Null means no signed-in user: the follow button then opens sign-in, and no tile shows the
	 * owner's Share button.
	 */
	private User currentUser;
	private GridView gridView;

	private View loadingPanelView;
	private View noConnectionView;
	private TextView noResultsView;

	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;
	/**
	 * The single search task this fragment tracks; it is replaced on each new search and on each
	 * page load.
	 */
	private CollectionSearchTask collectionSearchTask;
	private CollectionsAdapter collectionsAdapter;
	/**
	 * Offset of the next page to request: 0 on a fresh search, then raised by PAGE_SIZE after each
	 * non-empty page (0, 20, 40, ...).
	 */
	private int currentOffset;
	/**
	 * Null for the first request of a search; afterwards it holds the update time of the first
	 * item of the first page and is sent with every later page.
	 */
	private String anchorDate;
	/**
	 * Term of the result set now shown, compared with incoming terms so the same search is not run
	 * twice.
	 */
	private String searchTerm;
	private String viewSource;
	/**
	 * Set once a page comes back empty or short; it blocks scroll loading until the next search
	 * clears it.
	 */
	private boolean noMoreCollections;
	private AlertDialog searchDialog;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Released again in onDestroy through stop().
		tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());

		setHasOptionsMenu(true);

		imageLoader = ImageLoader.getInstance();
		// Stub and failure images use default_bg, while a null URI shows translucent_gray; tiles
		// pass null for image slots their collection lacks. RGB_565 stores 2 bytes per pixel
		// instead of 4.
		displayImageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.color.default_bg)
		.showImageForEmptyUri(R.color.translucent_gray)
		.showImageOnFail(R.color.default_bg).cacheInMemory().cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.simplegridview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();
		gridView = (GridView) rootView.findViewById(R.id.gridview);
		loadingPanelView = rootView.findViewById(R.id.loading_panel);
		noConnectionView = rootView.findViewById(R.id.no_connection);
		// The retry button lives inside the no-connection view, so it can only be tapped while
		// that view is showing.
		View retryButton = noConnectionView.findViewById(R.id.retry_button);

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This re-runs the same term. startSearch lets it through because the adapter is
				// empty after a failed first load and no task is running.
				startSearch(searchTerm);
			}
		});

		noResultsView = (TextView) rootView.findViewById(R.id.empty_content);
		noResultsView.setText(R.string.no_results);

		collectionsAdapter = new CollectionsAdapter(getActivity(),
				new ArrayList<Collection>());
		gridView.setAdapter(collectionsAdapter);

		// Bring up activity for the collection clicked
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Collection collection = (Collection) collectionsAdapter
						.getItem(position);

				if (collection != null) {
					SearchActivity activity = (SearchActivity) getActivity();

					// The click is tracked with the source recorded when the results loaded. This
					// is always "Search".
					tracker.trackEvent(TRACKER_CATEGORY, viewSource,
							collection.getName(), 0);
					// The collection itself is passed as an extra, together with the view source
					// and the activity's nest level.
					Intent intent = new Intent(activity,
							CollectionActivity.class);
					intent.putExtra("collection", collection);
					intent.putExtra("viewSource", viewSource);
					intent.putExtra("nestLevel",
							activity.getNestLevel());
					startActivity(intent);
				}
			}
		});
		gridView.setOnScrollListener(new GridViewOnScrollListener());
	}

	@Override
	public void onResume() {
		super.onResume();

		SearchActivity activity = ((SearchActivity) getActivity());
		if (activity != null) {
			Preferences prefs = new Preferences(activity);
			// Loaded only while null, so once a user is found it is kept for the life of the
			// fragment.
			if (currentUser == null) {
				currentUser = prefs.getCurrentUser();
			}

			String queryString = activity.getSearchTerm();
			if (queryString != null) {
				// A search starts only when the activity's term differs from the one shown, so
				// coming back to this fragment keeps the existing results and paging.
				if (!queryString.equals(searchTerm)) {
					startSearch(queryString);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter here drops the grid's link to it once the view is torn down.
		gridView.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (tracker != null) {
			tracker.stop();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.keywordsearch_menu, menu);

		// The action-bar SearchView is configured only on this API level and above; on older
		// levels the dialog behind search_items is the remaining way to enter a term.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);

			final SearchView searchView = (SearchView) searchMenuItem
					.getActionView();

			searchView.setIconifiedByDefault(true);
			searchView.setSubmitButtonEnabled(true);

			searchView.setQueryHint("Search collections");

			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String newSearchTerm) {
							// Submitting the term already shown does nothing, unless the results
							// are empty and idle.
							startSearch(newSearchTerm);
							searchView.clearFocus();
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							// Returning false keeps the default handling, so typing alone never
							// starts a search.
							return false;
						}
					});

			searchView
					.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean focused) {
							// Collapse the view if keyboard closes without
							// having submitted a query
							if (!focused) {
								searchMenuItem.collapseActionView();
							} else {
								// When the field regains focus it is pre-filled with the current
								// term, so the user can edit it.
								if (searchTerm != null) {
									searchView.setQuery(searchTerm, false);
								}
							}
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Consumed with no action, because its action view handles the input itself.
		case R.id.search_widget:
			break;
		case R.id.search_items:
			showSearchDialog();
			break;
		case android.R.id.home:
			getActivity().finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// Runs the same pending-term check as onResume whenever the fragment's menu is made
		// visible. The activity can be null before attachment, so that case is skipped.
		SearchActivity activity = ((SearchActivity) getActivity());
		if (visible && activity != null) {
			String queryString = activity.getSearchTerm();
			if (queryString != null) {
				if (!queryString.equals(searchTerm)) {
					startSearch(queryString);
				}
			}
		}
	}

	/**
	 * Helper method to show loading panel and hide everything else
	 */
	private void showLoadingPanel() {
		loadingPanelView.setVisibility(View.VISIBLE);
		noConnectionView.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
	}

	/**
	 * Helper method to show no connection view and hide everything else
	 */
	private void showNoConnectionView() {
		loadingPanelView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
	}

	/**
	 * Helper method to show no results view and hide everything else
	 */
	private void showNoResultsView() {
		loadingPanelView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.GONE);
		noResultsView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
	}

	/**
	 * Helper method to show content (grid) view and hide everything else
	 */
	private void showContentView() {
		loadingPanelView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
	}

	private void showSearchDialog() {
		// The built dialog is stored in searchDialog, so the listeners below can test isShowing()
		// and dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.searchdialog,
				(ViewGroup) getActivity().findViewById(R.id.searchdialog));
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		searchDialog = builder.create();

		TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
		TextView dialogText = (TextView) layout.findViewById(R.id.message);
		dialogText.setVisibility(View.GONE);
		final EditText queryField = (EditText) layout
				.findViewById(R.id.search_input);
		queryField.setHint(getString(R.string.search_items));
		queryField.setSelectAllOnFocus(true);
		// This reacts only to the Enter key's release while the dialog is showing. Empty text is
		// ignored and leaves the dialog open. Returning false lets the EditText still handle the
		// key.
		queryField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (searchDialog.isShowing()) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						String newSearchTerm = queryField.getText().toString();

						if (newSearchTerm.length() > 0) {
							startSearch(newSearchTerm);
							// Close the dialog once the search has started
							searchDialog.dismiss();
						}
					}
				}
				return false;
			}
		});
		dialogTitle.setText(R.string.search_items);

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
					String newSearchTerm = queryField.getText().toString();
					if (newSearchTerm.length() > 0) {
						startSearch(newSearchTerm);
						// Close the dialog if the search button was pressed
						searchDialog.dismiss();
					}
				}
			}
		});

		searchDialog.show();

		// The keyboard is requested only after show(), because the field has to be in a visible
		// window to take focus.
		showKeyboard(queryField);
	}

	private void showKeyboard(final EditText editText) {
		// The 300 ms delay gives the dialog time to appear before focus and the soft keyboard are
		// requested.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, 0);
			}
		}, 300);
	}

	/**
	 * Starts async task to search with a given search term
	 * 
	 * @param newSearchTerm
	 */
	private void startSearch(String newSearchTerm) {
		// A null or empty term never reaches the API; an alert asks for a term instead.
		if ((newSearchTerm != null) && (newSearchTerm.length() != 0)) {
			// A search proceeds for a new term, or for the same term when nothing is shown and no
			// task is running. For example, if "cats" failed, the adapter is empty and the task
			// finished, so retrying "cats" passes.
			if ((!newSearchTerm.equals(searchTerm))
					|| (collectionsAdapter.isEmpty() && !isCollectionSearchTaskRunning())) {
				SearchActivity activity = (SearchActivity) getActivity();
				// Storing the term on the activity makes later onResume and setMenuVisibility
				// calls see it as already shown.
				activity.setSearchTerm(newSearchTerm);

				if (isCollectionSearchTaskRunning()) {
					// Cancelling the old task makes AsyncTask skip its onPostExecute, so results
					// for an old term are not appended to the new list.
					collectionSearchTask.cancel(true);
				}

				showLoadingPanel();
				resetVariablesForLoading(newSearchTerm);

				collectionsAdapter.clear();
				collectionsAdapter.notifyDataSetChanged();

				// Force reset
				gridView.setAdapter(null);
				gridView.setAdapter(collectionsAdapter);

				currentOffset = 0;
				anchorDate = null;

				collectionSearchTask = new CollectionSearchTask(getActivity());
				// The task reads searchTerm, currentOffset and anchorDate only when doApiCall
				// runs, so they must be reset before execute.
				collectionSearchTask.execute();
			}
		} else {
			ViewUtils.showAlertDialog(getActivity(), "Missing field",
					"Search term required.", null);
		}
	}

	private void resetVariablesForLoading(String searchTermArg) {
		searchTerm = searchTermArg;
		currentOffset = 0;
		anchorDate = null;
		viewSource = "Search";
		noMoreCollections = false;
	}

	/**
	 * "Running" means a task exists, has not finished and has not been cancelled.
	 */
	private boolean isCollectionSearchTaskRunning() {
		return (collectionSearchTask != null)
				&& (collectionSearchTask.getStatus() != AsyncTask.Status.FINISHED)
				&& (!collectionSearchTask.isCancelled());
	}

	private void startLoadingMore() {
		// A new page is requested only when no live task exists, so the many onScroll calls during
		// a load do not stack up duplicate requests.
		if ((collectionSearchTask == null) || (collectionSearchTask.isCancelled())
				|| (collectionSearchTask.getStatus() == AsyncTask.Status.FINISHED)) {
			collectionSearchTask = new CollectionSearchTask(getActivity());
			collectionSearchTask.execute();
		}
	}

	/**
	 * Picks the visible view from the error flag and the item count. An error with no items shows
	 * no-connection. With items, the grid is shown, plus a toast if the load failed. No error and
	 * no items shows no-results.
	 */
	private void endLoadingMore(boolean errorState) {
		loadingPanelView.setVisibility(View.GONE);

		int count = collectionsAdapter.getCount();
		if (errorState && count == 0) {
			showNoConnectionView();
		} else if (count > 0) {
			showContentView();
			if (errorState) {
				Toast.makeText(getActivity(), R.string.no_connection,
						Toast.LENGTH_SHORT).show();
			}
			// A count that is not a multiple of PAGE_SIZE means the last page was short, so
			// loading stops here as well as on an empty page.
			if (noMoreCollections || ((count % PAGE_SIZE) != 0)) {
				noMoreCollections = true;
			}
		} else {
			showNoResultsView();
		}
	}

	/**
	 * Binds one tile, which may be a recycled view. Its four image slots show the first four image
	 * URLs, and missing slots get null. Its listeners are attached again on every bind, so each
	 * one refers to the collection now in this position.
	 */
	private void updateCollectionView(View tileView,
			final Collection collection) {
		ImageView imageView1 = (ImageView) tileView.findViewById(R.id.image1);
		ImageView imageView2 = (ImageView) tileView.findViewById(R.id.image2);
		ImageView imageView3 = (ImageView) tileView.findViewById(R.id.image3);
		ImageView imageView4 = (ImageView) tileView.findViewById(R.id.image4);
		TextView nameView = (TextView) tileView.findViewById(R.id.headline);
		Button followCollectionButton = (Button) tileView
				.findViewById(R.id.follow_collection_button);
		Button unfollowCollectionButton = (Button) tileView
				.findViewById(R.id.unfollow_collection_button);

		// Image 1
		if (collection.getImages().size() >= 1) {
			imageLoader.displayImage(collection.getImages().get(0),
					imageView1, displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView1,
					displayImageOptions);
		}
		// Image 2
		if (collection.getImages().size() >= 2) {
			imageLoader.displayImage(collection.getImages().get(1),
					imageView2, displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView2,
					displayImageOptions);
		}
		// Image 3
		if (collection.getImages().size() >= 3) {
			imageLoader.displayImage(collection.getImages().get(2),
					imageView3, displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView3,
					displayImageOptions);
		}
		// Image 4
		if (collection.getImages().size() >= 4) {
			imageLoader.displayImage(collection.getImages().get(3),
					imageView4, displayImageOptions);
		} else {
			imageLoader.displayImage(null, imageView4,
					displayImageOptions);
		}

		nameView.setText(collection.getName());

		followCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a signed-in user, tapping follow only opens sign-in.
				if (currentUser == null) {
					Intent intent = new Intent(getActivity(),
							SignInActivity.class);
					startActivity(intent);
				} else if (!currentUser.getId().equals(
						collection.getUser_info().getUser_id())) {
					// Update UI
					for (int i = 0; i < collectionsAdapter.getCount(); i++) {
						Collection adapterCollection = collectionsAdapter
								.getItem(i);
						if (adapterCollection.getId().equals(
								collection.getId())) {
							adapterCollection.setFollowed(true);
							collectionsAdapter.notifyDataSetChanged();
							break;
						}
					}

					FollowCollectionTask followCollectionTask = new FollowCollectionTask(
							getActivity(), collection);
					followCollectionTask.execute();
				} else {
					tracker.trackEvent(TRACKER_CATEGORY,
							"Share",
							Long.toString(collection.getId()) + " - "
									+ collection.getName(), 0);
					ViewUtils.shareCollection(collection, getActivity());
				}
			}
		});

		unfollowCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Update UI
				for (int i = 0; i < collectionsAdapter.getCount(); i++) {
					Collection adapterCollection = collectionsAdapter
							.getItem(i);
					if (adapterCollection.getId().equals(collection.getId())) {
						adapterCollection.setFollowed(false);
						collectionsAdapter.notifyDataSetChanged();
						break;
					}
				}

				UnfollowCollectionTask unfollowCollectionTask = new UnfollowCollectionTask(
						getActivity(), collection);
				unfollowCollectionTask.execute();
			}
		});

		// Owners see one button labelled Share. Others see either Follow or Unfollow, chosen by
		// the collection's followed flag.
		if ((currentUser != null)
				&& currentUser.getId().equals(
						collection.getUser_info().getUser_id())) {
			followCollectionButton.setVisibility(View.VISIBLE);
			followCollectionButton.setText("Share");
			unfollowCollectionButton.setVisibility(View.GONE);
		} else {
			// Follow/unfollow buttons
			followCollectionButton.setText("Follow");

			if (collection.getFollowed()) {
				followCollectionButton.setVisibility(View.GONE);
				unfollowCollectionButton.setVisibility(View.VISIBLE);
			} else {
				followCollectionButton.setVisibility(View.VISIBLE);
				unfollowCollectionButton.setVisibility(View.GONE);
			}
		}
	}

	public class CollectionSearchTask extends
			AsyncApiTask<Void, Void, List<Collection>> {
		public CollectionSearchTask(Activity activity) {
			super(activity, false, false);
		}

		@Override
		protected List<Collection> doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// The fields are read on the background thread at call time, so one request sends the
			// term, offset and anchor as they stood then.
			return api.searchCollections(searchTerm, PAGE_SIZE,
					currentOffset, anchorDate);
		}

		@Override
		protected void onPostExecute(List<Collection> result) {
			super.onPostExecute(result);

			SearchActivity activity = (SearchActivity) getActivity();
			// A null activity means the fragment is no longer attached, so no view or preference
			// is touched.
			if (activity == null) {
				return;
			}

			viewSource = "Search";

			// A null result is treated as a failed load and handed to endLoadingMore as an error.
			if (result == null) {
				endLoadingMore(true);
			} else if (!result.isEmpty()) {
				for (Collection collection : result) {
					collectionsAdapter.add(collection);
				}
				collectionsAdapter.notifyDataSetChanged();

				// Only the first page (offset 0) sets the anchor; later pages send it back
				// unchanged.
				if (currentOffset == 0) {
					anchorDate = result.get(0).getUpdate_time(); // Get most recent update time
				}
				// The offset grows by PAGE_SIZE even when fewer items came back; endLoadingMore's
				// short-page check then stops further requests.
				currentOffset += PAGE_SIZE;

				Preferences prefs = new Preferences(activity);
				int followNestLevel = prefs.getFollowNestLevel();
				// The stored follow nest level is lowered to this activity's level when it is
				// higher, and never raised here.
				if (followNestLevel > activity.getNestLevel()) {
					prefs.setFollowNestLevel(activity.getNestLevel());
				}

				endLoadingMore(false);
			} else {
				// Finished loading all items
				noMoreCollections = true;

				endLoadingMore(false);

			}
		}
	}

	private final class GridViewOnScrollListener implements
			AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Check if user has scrolled beyond the end (or near)
			boolean loadMore = ((firstVisibleItem + visibleItemCount) >= totalItemCount - 10)
					&& !collectionsAdapter.isEmpty()
					&& ((collectionsAdapter.getCount() % PAGE_SIZE) == 0);
			if (loadMore && !noMoreCollections) {
				startLoadingMore();
			}
		}
	}

	private class CollectionsAdapter extends ArrayAdapter<Collection> {
		public CollectionsAdapter(Context context, List<Collection> items) {
			super(context, R.layout.collectiontile, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled tile is reused, and a new one is inflated only when none is offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.collectiontile, null);
			}

			Collection collection = getItem(position);

			updateCollectionView(v, collection);

			return v;
		}
	}

	private class FollowCollectionTask extends
			AsyncApiTask<Void, Void, Boolean> {
		private Collection collection;

		public FollowCollectionTask(Activity activity, Collection collectionArg) {
			super(activity, false, false);
			collection = collectionArg;
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// The boolean result decides in onPostExecute whether the early follow state stays or
			// is rolled back.
			Boolean isFollowed = api.createFollow(collection.getId(), null);
			return isFollowed;
		}

		@Override
		protected String getLoadingString() {
			return "Following...";
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			SearchActivity activity = (SearchActivity) getActivity();
			if (activity == null) {
				return;
			}

			// A null or false result rolls the tile back to unfollowed and shows a network error
			// toast.
			if ((result == null) || !result) {
				// Revert the follow state in the UI
				for (int i = 0; i < collectionsAdapter.getCount(); i++) {
					Collection adapterCollection = collectionsAdapter.getItem(i);
					if (adapterCollection.getId().equals(collection.getId())) {
						adapterCollection.setFollowed(false);
						collectionsAdapter.notifyDataSetChanged();
						break;
					}
				}

				Toast.makeText(activity, "Network Error",
						Toast.LENGTH_SHORT).show();
			} else {
				Preferences prefs = new Preferences(activity);
				// On success the follow nest level is set to this activity's nest level.
				prefs.setFollowNestLevel(activity.getNestLevel(),
						activity);
			}
		}
	}

	private class UnfollowCollectionTask extends
			AsyncApiTask<Void, Void, Boolean> {
		private Collection collection;

		public UnfollowCollectionTask(Activity activity,
				Collection collectionArg) {
			super(activity, false, false);
			collection = collectionArg;
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... params)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// The boolean result decides whether the early unfollow state stays or is rolled back.
			Boolean isUnfollowed = api.stopFollow(collection.getId(),
					null);
			return isUnfollowed;
		}

		@Override
		protected String getLoadingString() {
			return "Unfollowing...";
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			SearchActivity activity = (SearchActivity) getActivity();
			if (activity == null) {
				return;
			}

			// A null or false result puts the tile back to followed and shows a network error
			// toast.
			if ((result == null) || !result) {
				// Revert the follow state in the UI
				for (int i = 0; i < collectionsAdapter.getCount(); i++) {
					Collection adapterCollection = collectionsAdapter.getItem(i);
					if (adapterCollection.getId().equals(collection.getId())) {
						adapterCollection.setFollowed(true);
						collectionsAdapter.notifyDataSetChanged();
						break;
					}
				}

				Toast.makeText(activity, "Network Error",
						Toast.LENGTH_SHORT).show();
			} else {
				Preferences prefs = new Preferences(activity);
				prefs.setFollowNestLevel(activity.getNestLevel());
			}
		}
	}
	
}
