/*
 * Shows a paged list of people matching a search term, each row with an avatar, name, counts, a
 * follow or unfollow control and up to six recent item thumbnails. A term can come from the
 * hosting SearchActivity, the action bar SearchView or a dialog, and every path goes through
 * startUserSearch, which records the term, logs an analytics event and calls reload. reload resets
 * the paging state and clears the adapter, then startLoadingMore launches a FetchUserListTask
 * whose results onPostExecute appends. The scroll listener asks for further pages near the list
 * end. Follow and unfollow update the row at once, and their tasks roll the change back when the
 * server call fails.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class PeopleSearchFragment extends Fragment {
	public static final String SEARCH_QUERY = "searchQuery";
	
	/**
	 * Passed as the viewSource extra on each activity this screen opens, whether from a row, an
	 * avatar or a thumbnail.
	 */
	private static final String PEOPLE_SEARCH_VIEW_SOURCE = "People-Search";

	/**
	 * Analytics event category; each accepted search logs one event with the term as action and
	 * the user's email, or None when signed out, as label.
	 */
	private static final String TRACKER_CATEGORY = "People Search";
	/**
	 * Expected size of a full page. The scroll listener only requests another page while the
	 * loaded count is an exact multiple of this, so a short page such as 15 after 20 (35 in all)
	 * ends paging.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Intent extra key under which a tapped user's UserInfo is passed to UserCollectionsActivity.
	 */
	public static final String USER_INFO = "User Info";
	public static final String COLLECTION = "Collection";
	public static final String USER_LIST = "User List";
	public static final String FOLLOWING = "Following";
	public static final String FOLLOWERS = "Followers";
	public static final String USER_SEARCH = "User Search";

	private AlertDialog userSearchDialog;
	/**
	 * Last term accepted by startUserSearch; null until the first search, which keeps reload and
	 * startLoadingMore from fetching anything.
	 */
	private String searchTerm;

	/**
	 * Dash-joined ids of users already loaded for the current term, for example 12-40-7, sent with
	 * each page request; reset to null by reload.
	 */
	private String excludeList;
	/**
	 * Set when a page comes back empty, which stops the scroll listener from requesting more until
	 * the next reload.
	 */
	private boolean noUsers;

	private User currentUser;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions roundedImageOptions;

	private UserInfoAdapter userInfoAdapter;

	private ListView listView;

	private TextView emptyContentView;
	/**
	 * The page request in flight, if any; startLoadingMore lets only one run at a time, judged by
	 * isUserListTaskRunning.
	 */
	private FetchUserListTask fetchUserListTask;

	private View loadingPanelView;

	private View retryButton;

	/**
	 * Makes a failed page load toast only once per reload while rows are already shown.
	 */
	private boolean showedErrorToast;

	private View noConnectionView;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The analytics tracker obtained here is stopped in onDestroy.
		tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());
		this.setHasOptionsMenu(true);

		imageLoader = ImageLoader.getInstance();

		// Square options for recent item thumbnails; failures and empty URIs fall back to the
		// default background colour.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.default_bg)
				.showImageOnFail(R.color.default_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		// Circular avatar options; an empty URI shows translucent gray instead of the default
		// background.
		roundedImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.color.default_bg)
				.showImageForEmptyUri(R.color.translucent_gray)
				.showImageOnFail(R.color.default_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircleBitmapDisplayer(Color.WHITE, 0, Color.BLACK))
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.simplelistview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();
		// The host must be a SearchActivity; the cast recurs throughout because the search term
		// and nest level are read from it.
		final SearchActivity activity = (SearchActivity) getActivity();
		currentUser = new Preferences(activity).getCurrentUser();

		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setTextFilterEnabled(false);

		loadingPanelView = rootView.findViewById(R.id.loading_panel);
		noConnectionView = rootView.findViewById(R.id.no_connection);
		retryButton = rootView.findViewById(R.id.retry_button);
		// Retry on the no-connection panel repeats the current search from its first page.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});

		this.emptyContentView = (TextView) rootView
				.findViewById(R.id.empty_content);

		userInfoAdapter = new UserInfoAdapter(activity,
				new ArrayList<UserInfo>());
		listView.setAdapter(userInfoAdapter);

		// Opens the tapped user's collections, carrying along the activity's nest level.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserInfo userInfo = userInfoAdapter.getItem(position);
				if (userInfo != null) {
					SearchActivity activity = (SearchActivity) getActivity();
					Intent intent = new Intent(activity,
							UserCollectionsActivity.class);
					intent.putExtra(USER_INFO, userInfo);
					intent.putExtra("viewSource",
							PEOPLE_SEARCH_VIEW_SOURCE);
					intent.putExtra("nestLevel",
							activity.getNestLevel());
					startActivity(intent);
				}
			}
		});

		listView.setOnScrollListener(new ListViewOnScrollListener());
	}

	@Override
	public void onResume() {
		super.onResume();

		SearchActivity activity = (SearchActivity) getActivity();

		if (activity != null) {
			final Preferences prefs = new Preferences(activity);
			// currentUser is re-read here only when it was still null at onActivityCreated.
			if (currentUser == null) {
				currentUser = prefs.getCurrentUser();
			}
			
			// Runs a term the activity holds that differs from the last one searched here, so a
			// term set elsewhere takes effect when this fragment resumes.
			String queryString = activity.getSearchTerm();
			
			if (queryString != null && !queryString.equals(searchTerm)) {
				startUserSearch(queryString);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// The adapter is detached before the view is torn down so the list no longer holds it.
		listView.setAdapter(null);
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
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.keywordsearch_menu, menu);

		// The action bar SearchView is wired only on Honeycomb and later; on older devices search
		// goes through the dialog item handled in onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);

			final SearchView searchView = (SearchView) searchMenuItem
					.getActionView();
			searchView.setIconifiedByDefault(true);
			searchView.setSubmitButtonEnabled(true);
			searchView.setQueryHint("Search people");

			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String newSearchTerm) {
							startUserSearch(newSearchTerm);

							// Clearing focus triggers the focus listener below, which collapses
							// the action view.
							searchView.clearFocus();

							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							// Returning false leaves typing to the default SearchView behaviour;
							// searches run only on submit.
							return false;
						}
					});

			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean queryTextFocused) {
					// On regaining focus the field is prefilled with the last searched term.
					if (!queryTextFocused) {
						searchMenuItem.collapseActionView();
					} else if (searchTerm != null) {
						searchView.setQuery(searchTerm, false);
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Handled by the action view itself, so the selection is just consumed here.
		case R.id.search_widget:
			return true;
		case R.id.search_items:
			showUserSearchDialog();
			return true;
		case android.R.id.home:
			// Home closes the hosting activity.
			getActivity().finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		final SearchActivity activity = (SearchActivity) getActivity();
		
		// On becoming visible, runs any newer term the activity holds, the same check onResume
		// makes.
		if (menuVisible && activity != null) {
			String queryString = activity.getSearchTerm();
			
			if (queryString != null && !queryString.equals(searchTerm)) {
				startUserSearch(queryString);
			}
		}
	}

	private void showUserSearchDialog() {
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.searchdialog,
				(ViewGroup) activity.findViewById(R.id.searchdialog));
		
		builder.setView(layout);
		builder.setInverseBackgroundForced(true);
		// Kept in a field so the key and button listeners check and dismiss the same dialog.
		userSearchDialog = builder.create();
		
		final TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
		final TextView dialogMessage = (TextView) layout
				.findViewById(R.id.message);
		dialogMessage.setVisibility(View.GONE);
		final EditText queryField = (EditText) layout
				.findViewById(R.id.search_input);
		queryField.setHint(this.getString(R.string.search_users_hint));
		queryField.setSelectAllOnFocus(true);
		// Searches on Enter key-up; returning false lets the key event continue to default
		// handling. An empty field leaves the dialog open.
		queryField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Keys are ignored unless the dialog is showing.
				if (userSearchDialog.isShowing()) {
					if ((event.getAction() == KeyEvent.ACTION_UP)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						String newSearchTerm = queryField.getText().toString();

						if (newSearchTerm.length() > 0) {
							startUserSearch(newSearchTerm);
							userSearchDialog.dismiss();
						}
					}
				}

				return false;
			}
		});

		dialogTitle.setText(R.string.find_friends);

		final TextView cancelButton = (TextView) layout
				.findViewById(R.id.cancel);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userSearchDialog.isShowing()) {
					userSearchDialog.dismiss();
				}
			}
		});

		final TextView searchButton = (TextView) layout.findViewById(R.id.ok);
		searchButton.setText("Search");
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userSearchDialog.isShowing()) {
					String newSearchTerm = queryField.getText().toString();

					// Same rule as the Enter key: an empty field neither searches nor dismisses.
					if (newSearchTerm.length() > 0) {
						startUserSearch(newSearchTerm);
						userSearchDialog.dismiss();
					}
				}
			}
		});

		userSearchDialog.show();
		showKeyboard(queryField);
	}

	private void showKeyboard(final EditText editText) {
		// Focus and the soft keyboard are requested 300 ms after posting, once the dialog has been
		// shown.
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

	private void startUserSearch(String newSearchTerm) {
		final SearchActivity activity = (SearchActivity) getActivity();
		
		// Null or empty terms get an alert and change no state.
		if (newSearchTerm == null || newSearchTerm.length() == 0) {
			ViewUtils.showAlertDialog(activity, "Missing field",
					"Search term required.", null);
			return;
		}
		
		// A new term always runs. The same term runs again only when the list is empty and no page
		// is loading, so resubmitting after a failed or empty search retries, while resubmitting a
		// term whose results are showing does nothing.
		if (!newSearchTerm.equals(searchTerm) || 
				(userInfoAdapter.isEmpty() && !isUserListTaskRunning())) {
			searchTerm = newSearchTerm;
			// Stored back on the activity so onResume and setMenuVisibility treat it as already
			// searched.
			activity.setSearchTerm(searchTerm);
			
			if (currentUser == null) {
				tracker.trackEvent(TRACKER_CATEGORY, searchTerm, "None", 0);
			} else {
				tracker.trackEvent(TRACKER_CATEGORY, searchTerm,
						currentUser.getEmail(), 0);
			}

			reload();
		}
	}

	private void reload() {
		// Everything except the loading panel is hidden until endLoadingMore decides what to show.
		listView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.GONE);
		emptyContentView.setVisibility(View.GONE);
		if (searchTerm != null) {
			emptyContentView.setText("No results found.");
		}
		loadingPanelView.setVisibility(View.VISIBLE);

		// Cancelling makes the old task count as not running, so startLoadingMore can start a
		// fresh one for the new term.
		if (isUserListTaskRunning()) {
			fetchUserListTask.cancel(true);
		}

		// Paging resets: no ids to exclude, the error toast is allowed again and paging is
		// re-enabled.
		excludeList = null;
		showedErrorToast = false;
		noUsers = false;
		userInfoAdapter.clear();
		userInfoAdapter.notifyDataSetChanged();

		startLoadingMore();
	}

	/**
	 * A cancelled task counts as finished even if its background work is still going.
	 */
	private boolean isUserListTaskRunning() {
		return fetchUserListTask != null
				&& fetchUserListTask.getStatus() != AsyncTask.Status.FINISHED
				&& !fetchUserListTask.isCancelled();
	}

	private void startLoadingMore() {
		// No-op while a page is loading or before any term exists.
		if (!isUserListTaskRunning() && searchTerm != null) {
			fetchUserListTask = new FetchUserListTask(getActivity(), searchTerm);
			fetchUserListTask.execute();
		}
	}

	private class FetchUserListTask extends
			AsyncApiTask<Void, Void, List<UserInfo>> {
		/**
		 * Term fixed at creation; excludeList, in contrast, is read from the fragment when the
		 * call runs.
		 */
		private String queryTerm;

		public FetchUserListTask(Activity activity, String queryTerm) {
			super(activity, false, false);
			this.queryTerm = queryTerm;
		}

		@Override
		protected void onPostExecute(List<UserInfo> result) {
			super.onPostExecute(result);

			final SearchActivity activity = (SearchActivity) getActivity();

			// A null activity means the fragment has left its host, and the results are dropped.
			if (activity != null) {
				// A null result marks a failed call; an empty list marks the end of results.
				if (result != null) {
					if (result.isEmpty()) {
						noUsers = true;
					}

					for (UserInfo userInfo : result) {
						userInfoAdapter.add(userInfo);

						// On the first user of a search (reload reset excludeList) the stored
						// follow nest level is lowered to the activity's nest level when higher;
						// stored 3 with activity 1 becomes 1.
						if (excludeList == null) {
							excludeList = Long
									.toString(userInfo.getUser_id());

							// Lower the follow nest level if it's set to
							// something bigger
							Preferences prefs = new Preferences(activity);
							int followNestLevel = prefs.getFollowNestLevel();
							if (followNestLevel > activity.getNestLevel()) {
								prefs.setFollowNestLevel(activity.getNestLevel());
							}
						} else {
							// Later ids are appended with a dash, so 12 becomes 12-40 after user
							// 40.
							excludeList = excludeList
									+ "-"
									+ Long.toString(userInfo
											.getUser_id());
						}
					}

					endLoadingMore(false);
				} else {
					endLoadingMore(true);
				}
			}
		}

		@Override
		protected List<UserInfo> doApiCall(NorvorixAPI api, Void... dummies)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.getUserSearchResults(queryTerm, excludeList);
		}
	}

	/**
	 * Decides what replaces the loading panel. With rows: the list shows, plus one toast per
	 * reload on error. No rows and no error: the empty text shows. No rows with an error: the
	 * no-connection panel and its retry button show.
	 */
	private void endLoadingMore(boolean errorState) {
		loadingPanelView.setVisibility(View.GONE);

		int count = userInfoAdapter.getCount();

		if (count > 0) {
			listView.setVisibility(View.VISIBLE);
		} else {
			if (!errorState) {
				listView.setVisibility(View.GONE);
				emptyContentView.setVisibility(View.VISIBLE);
			}
		}
		
		if (errorState) {
            if (count > 0 && !showedErrorToast) {
                Toast.makeText(getActivity(), R.string.no_connection, 
                		Toast.LENGTH_SHORT).show();
                showedErrorToast = true;
            }
            else if (count == 0) {
                noConnectionView.setVisibility(View.VISIBLE);
            }
		}
	}

	/**
	 * Binds one row. The adapter recycles rows, so every listener, image and visibility is set
	 * again on each call instead of relying on the view's previous state.
	 */
	private void updateUserView(View userView, final UserInfo userInfo) {
		final ImageView userImageView = (ImageView) userView
				.findViewById(R.id.user_image);
		imageLoader.displayImage(userInfo.getUser_image(), userImageView, roundedImageOptions);
		
		userImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SearchActivity activity = (SearchActivity) getActivity();
				Intent intent = new Intent(activity, UserCollectionsActivity.class);
				intent.putExtra(USER_INFO, userInfo);
				intent.putExtra("viewSource", PEOPLE_SEARCH_VIEW_SOURCE);
				intent.putExtra("nestLevel", activity.getNestLevel());
				startActivity(intent);
			}
		});

		TextView userNameView = (TextView) userView
				.findViewById(R.id.headline);
		userNameView.setText(userInfo.getUser_name());
		TextView userCountsView = (TextView) userView
				.findViewById(R.id.byline);
		// Byline is the item count and follower count joined by a comma, e.g. 14, 3.
		userCountsView.setText(new StringBuilder()
				.append(userInfo.getUser_item_count()).append(", ")
				.append(userInfo.getUser_follower_count()).toString());

		View followButton = userView.findViewById(R.id.follow_button);
		View unfollowButton = userView.findViewById(R.id.unfollow_button);
		
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signed-out users are sent to sign-in instead. Otherwise the matching adapter
				// item is marked followed and the list redrawn before the request, and
				// FollowUserTask reverts it if the call fails.
				if (currentUser != null) {
					for (int i = 0; i < userInfoAdapter.getCount(); ++i) {
						UserInfo ui = userInfoAdapter.getItem(i);
						if (ui.getUser_id().equals(userInfo.getUser_id())) {
							ui.setFollowed(true);
							userInfoAdapter.notifyDataSetChanged();
							break;
						}
					}
					FollowUserTask followUserTask = new FollowUserTask(
							getActivity(), userInfo);
					followUserTask.execute();
				} else {
					Intent intent = new Intent(getActivity(),
							SignInActivity.class);
					startActivity(intent);
				}
			}
		});

		unfollowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same immediate update as follow, in reverse; UnfollowUserTask restores the flag
				// on failure.
				for (int i = 0; i < userInfoAdapter.getCount(); ++i) {
					UserInfo ui = userInfoAdapter.getItem(i);
					if (ui.getUser_id().equals(userInfo.getUser_id())) {
						ui.setFollowed(false);
						userInfoAdapter.notifyDataSetChanged();
						break;
					}
				}
				UnfollowUserTask unfollowUserTask = new UnfollowUserTask(
						getActivity(), userInfo);
				unfollowUserTask.execute();
			}
		});

		// The signed-in user's own row shows neither button; any other row shows exactly one,
		// chosen by the followed flag.
		if (currentUser != null
				&& currentUser.getId().equals(userInfo.getUser_id())) {
			followButton.setVisibility(View.GONE);
			unfollowButton.setVisibility(View.GONE);
		} else if (userInfo.getFollowed()) {
			followButton.setVisibility(View.GONE);
			unfollowButton.setVisibility(View.VISIBLE);
		} else {
			followButton.setVisibility(View.VISIBLE);
			unfollowButton.setVisibility(View.GONE);
		}

		View recentItemsContainer = userView.findViewById(R.id.recent_items);

		ImageView imageView1 = (ImageView) userView.findViewById(R.id.image1);
		ImageView imageView2 = (ImageView) userView.findViewById(R.id.image2);
		ImageView imageView3 = (ImageView) userView.findViewById(R.id.image3);
		ImageView imageView4 = (ImageView) userView.findViewById(R.id.image4);
		ImageView imageView5 = (ImageView) userView.findViewById(R.id.image5);
		ImageView imageView6 = (ImageView) userView.findViewById(R.id.image6);
		
		// With no recent items the whole thumbnail strip is hidden; slots beyond the item count
		// get a blank image.
		if (userInfo.getRecent_items().size() >= 1) {
			loadRecentItem(userInfo.getRecent_items().get(0), imageView1);
			recentItemsContainer.setVisibility(View.VISIBLE);
		} else {
			recentItemsContainer.setVisibility(View.GONE);
		}

		if (userInfo.getRecent_items().size() >= 2) {
			loadRecentItem(userInfo.getRecent_items().get(1), imageView2);
		} else {
			loadBlankItem(imageView2);
		}

		if (userInfo.getRecent_items().size() >= 3) {
			loadRecentItem(userInfo.getRecent_items().get(2), imageView3);
		} else {
			loadBlankItem(imageView3);
		}

		if (userInfo.getRecent_items().size() >= 4) {
			loadRecentItem(userInfo.getRecent_items().get(3), imageView4);
		} else {
			loadBlankItem(imageView4);
		}

		// The fifth and sixth slots are filled only when the inflated row contains both views.
		if (imageView5 != null && imageView6 != null) {
			if (userInfo.getRecent_items().size() >= 5) {
				loadRecentItem(userInfo.getRecent_items().get(4), imageView5);
			} else {
				loadBlankItem(imageView5);
			}

			if (userInfo.getRecent_items().size() >= 6) {
				loadRecentItem(userInfo.getRecent_items().get(5), imageView6);
			} else {
				loadBlankItem(imageView6);
			}
		}
	}

	/**
	 * Loads the entry's medium image and makes the thumbnail open its price report.
	 */
	private void loadRecentItem(final EntryPair entry, ImageView imageView) {
		imageLoader.displayImage(entry.getEntry().getItem()
				.getImage_medium(), imageView, displayImageOptions);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final SearchActivity activity = (SearchActivity) getActivity();
				Intent intent = new Intent(activity,
						PublicPriceReportActivity.class);
				intent.putExtra("priceEntry", entry);
				intent.putExtra("viewSource", PEOPLE_SEARCH_VIEW_SOURCE);
				intent.putExtra("nestLevel", activity.getNestLevel());
				startActivity(intent);
			}
		});
	}

	private void loadBlankItem(ImageView imageView) {
		// A null URI shows the empty-URI placeholder from displayImageOptions, replacing whatever
		// image a recycled view still showed.
		imageLoader.displayImage(null, imageView, displayImageOptions);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		}); // Clear out previous listeners
	}

	/**
	 * ArrayAdapter over UserInfo whose rows are bound by updateUserView.
	 */
	private class UserInfoAdapter extends ArrayAdapter<UserInfo> {
		public UserInfoAdapter(Context context, List<UserInfo> objects) {
			super(context, R.layout.publicuser, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Inflates a new row only when there is no recycled one to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.publicuser, parent, false);
			}

			UserInfo userInfo = getItem(position);

			updateUserView(v, userInfo);

			return v;
		}
	}

	/**
	 * Sends the follow request; on a false or null result it clears the followed flag set earlier
	 * and shows a toast, and on success it updates the follow nest level from the activity.
	 */
	private class FollowUserTask extends AsyncApiTask<Void, Void, Boolean> {
		private UserInfo userInfo;

		public FollowUserTask(Activity activity, UserInfo userInfo) {
			super(activity, false, false);
			this.userInfo = userInfo;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			SearchActivity activity = (SearchActivity) getActivity();

			if (activity != null) {
				// Null covers a failed call as well as a false reply.
				if (result == null || !result) {
					for (int i = 0; i < userInfoAdapter.getCount(); ++i) {
						UserInfo ui = userInfoAdapter.getItem(i);
						if (ui.getUser_id().equals(userInfo.getUser_id())) {
							ui.setFollowed(false);
							userInfoAdapter.notifyDataSetChanged();
							break;
						}
					}
					Toast.makeText(activity, "Network Error",
							Toast.LENGTH_SHORT).show();
				} else {
					Preferences prefs = new Preferences(activity);
					prefs.setFollowNestLevel(activity.getNestLevel(), activity);
				}
			}
		}

		@Override
		protected String getLoadingString() {
			return "Following...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... dummies)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.createFollow(null, userInfo.getUser_id());
		}
	}

	/**
	 * Counterpart of FollowUserTask for unfollowing; on failure the followed flag is set back to
	 * true.
	 */
	private class UnfollowUserTask extends AsyncApiTask<Void, Void, Boolean> {
		private UserInfo userInfo;

		public UnfollowUserTask(Activity activity, UserInfo userInfo) {
			super(activity, false, false);
			this.userInfo = userInfo;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			final SearchActivity activity = (SearchActivity) getActivity();

			if (activity != null) {
				if (result == null || !result) {
					for (int i = 0; i < userInfoAdapter.getCount(); ++i) {
						UserInfo ui = userInfoAdapter.getItem(i);
						if (ui.getUser_id().equals(userInfo.getUser_id())) {
							ui.setFollowed(true);
							userInfoAdapter.notifyDataSetChanged();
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

		@Override
		protected String getLoadingString() {
			return "Unfollowing...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... dummies)
				throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.stopFollow(null, userInfo.getUser_id());
		}
	}

	private final class ListViewOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// no-op
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Loads another page only when the last visible row is within 10 of the end, the list
			// is non-empty and the count is a full multiple of PAGE_SIZE. With 20 rows and 8
			// visible from row 5: 5 + 8 = 13, not below 10, and 20 % 20 is 0, so it loads; at 35
			// rows it never does.
			boolean loadMore = (firstVisibleItem + visibleItemCount < totalItemCount - 10
					|| userInfoAdapter.isEmpty() || userInfoAdapter.getCount()
					% PAGE_SIZE != 0) ? false : true;
			// noUsers stops paging after an empty page even when the count is still a multiple of
			// 20.
			if (loadMore && !noUsers) {
				startLoadingMore();
			}
		}
	}
}
