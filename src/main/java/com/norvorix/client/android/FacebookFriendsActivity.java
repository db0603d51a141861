/*
 * Shows a paged list of the signed-in user's Facebook friends and lets the user follow, unfollow
 * or invite them, or open a friend's collections or recent items. onCreate saves any Facebook id
 * and token passed in onto the current user. It then either uploads a passed friend list and
 * fetches the first page once the upload succeeds, or fetches straight away. FetchUserListTask
 * appends pages of PAGE_SIZE users to one adapter, using the adapter's count as the offset, and
 * onScroll asks for the next page near the end of the list. Follow changes show at once and are
 * rolled back if the call fails. A follow nest level kept in Preferences makes screens opened at
 * lower nest levels reload when they resume.
 */
package com.norvorix.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.norvorix.client.model.FacebookFriend;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class FacebookFriendsActivity extends ActionBarActivity implements AbsListView.OnScrollListener {

	private GoogleAnalyticsTracker tracker;
	public static final String FIND_FACEBOOK_FRIENDS = "Facebook Friends";

	private UserInfoAdapter userInfoAdapter;
	private ListView listView;
	private UploadFacebookFriendsTask uploadFacebookFriendsTask;
	private FetchUserListTask fetchUserListTask;
	private View loadingPanelView;
	private View noConnectionView;
	/**
	 * Set once a network-error toast has shown for the current load, so repeated paging failures
	 * while rows are already shown toast only once; cleared on each reload.
	 */
	private boolean showedErrorToast;
	/**
	 * Set when a page comes back empty; onScroll then stops asking for more pages until the next
	 * reload clears it.
	 */
	private boolean noUsers;

	private TextView emptyContentView;

	/**
	 * Users requested per page; onScroll only pages on while the adapter count is a whole multiple
	 * of this, so a short page also ends paging.
	 */
	private static final int PAGE_SIZE = 20;

	private ArrayList<FacebookFriend> facebookFriendList;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions roundedImageOptions;
	/**
	 * One more than the nestLevel extra this screen was started with; passed to every screen it
	 * opens and compared with the stored follow nest level.
	 */
	private int nestLevel;
	private User currentUser;
	private String facebookToken;
	private String facebookId;
	private View retryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = ViewUtils.getGoogleAnalyticsTracker(this);
		
		imageLoader = ImageLoader.getInstance();
		displayImageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.color.default_bg)			// Display Stub Image
			.showImageForEmptyUri(R.color.default_bg)
			.showImageOnFail(R.color.default_bg)
			.cacheInMemory()
			.cacheOnDisc()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		// Profile pictures are drawn as circles, with a translucent gray placeholder when a friend
		// has no picture URL.
		roundedImageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.color.default_bg)			// Display Stub Image
			.showImageForEmptyUri(R.color.translucent_gray)
			.showImageOnFail(R.color.default_bg)
			.cacheInMemory()
			.cacheOnDisc()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new CircleBitmapDisplayer(0xffffffff, 0, 0xff000000))
			.build();

		setContentView(R.layout.simplelistview);
		// make sure we can navigate back
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		final Preferences prefs = new Preferences(this);
		this.currentUser = prefs.getCurrentUser();

		nestLevel = intent.getIntExtra("nestLevel", 0); // this was created from
														// nestLevel
		nestLevel++; // so will launch others at a greater nest level

		actionBar.setTitle("Facebook Friends");

		this.facebookFriendList = (ArrayList<FacebookFriend>) intent.getSerializableExtra("facebookFriends");
		this.facebookToken = intent.getStringExtra("facebookToken");
		this.facebookId = intent.getStringExtra("facebookId");

		// Only when both the id and the token are non-empty are they written onto the current user
		// and persisted; otherwise the stored user is left unchanged.
		if (facebookId != null && facebookId.length() > 0 && facebookToken != null && facebookToken.length() > 0) {
			currentUser.setFacebook_id(facebookId);
			currentUser.setFacebook_token(facebookToken);

			prefs.setCurrentUser(currentUser, false, null, true);
		}
		
		listView = (ListView) findViewById(android.R.id.list);
		listView.setTextFilterEnabled(false);

		loadingPanelView = findViewById(R.id.loading_panel);
		noConnectionView = findViewById(R.id.no_connection);

		retryButton = findViewById(R.id.retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reload();
			}
		});

		emptyContentView = (TextView) findViewById(R.id.empty_content);
		emptyContentView.setText("No friends.");

		// The adapter starts empty; its count doubles as the offset of the next page to fetch.
		userInfoAdapter = new UserInfoAdapter(this, new ArrayList<UserInfo>());
		listView.setAdapter(userInfoAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserInfo result = userInfoAdapter.getItem(position);
				if (result != null) {
					// A null user id marks a Facebook friend with no account here, so tapping the
					// row sends an invite instead of opening collections.
					if (result.getUser_id() == null) {
						// invite
						ViewUtils.inviteFriends(FacebookFriendsActivity.this, currentUser);

					} else {
						// only get that data if we have a real user.
						Intent i = new Intent(FacebookFriendsActivity.this, UserCollectionsActivity.class);
						i.putExtra("User Info", result);
						i.putExtra("viewSource", FIND_FACEBOOK_FRIENDS);
						i.putExtra("nestLevel", nestLevel);
						startActivity(i);
					}

				}
			}
		});

		listView.setOnScrollListener(this);

		// With a friend list, the first page is fetched only after a successful upload. With none,
		// the friends uploaded before are fetched straight away.
		if (facebookFriendList != null && !facebookFriendList.isEmpty()) {
			// check and see if we have unuploaded friends
			listView.setVisibility(View.GONE);
			noConnectionView.setVisibility(View.GONE);
			emptyContentView.setVisibility(View.GONE);
			// Same loading state as reload, but no fetch starts here: the upload task starts the
			// first page only after the server accepts the friend list.
			loadingPanelView.setVisibility(View.VISIBLE);
			showedErrorToast = false;
			noUsers = false;
			userInfoAdapter.clear();
			userInfoAdapter.notifyDataSetChanged();

			uploadFacebookFriendsTask = new UploadFacebookFriendsTask();
			uploadFacebookFriendsTask.execute();
		} else {
			// nothing to upload, fetch the friends already uploaded
			reload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final Preferences prefs = new Preferences(this);
		if (prefs.isAutoRotateEnabled()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		int followNestLevel = prefs.getFollowNestLevel();
		// A follow change made on a deeper screen stores a larger follow nest level, for example 3
		// while this screen is at 2, so this list reloads when the user comes back; a fetch
		// already running is left to finish.
		if (followNestLevel > nestLevel) {
			// something changed and we aren't already getting data
			if (fetchUserListTask == null || fetchUserListTask.getStatus() == AsyncTask.Status.FINISHED || fetchUserListTask.isCancelled()) {
				reload();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		// The Up button just finishes, returning to whichever screen opened this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	/**
	 * Cancels any running fetch before clearing the adapter, so an old page cannot be appended to
	 * the emptied list. Because a cancelled task no longer counts as running, startLoadingMore
	 * then creates a new one, which asks for offset 0.
	 */
	private void reload() {
		listView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.GONE);
		emptyContentView.setVisibility(View.GONE);
		loadingPanelView.setVisibility(View.VISIBLE);
		if (isUserListTaskRunning()) {
			fetchUserListTask.cancel(true);
		}
		showedErrorToast = false;
		noUsers = false;
		userInfoAdapter.clear();
		userInfoAdapter.notifyDataSetChanged();
		startLoadingMore();
	}

	// Checks to see if we have a user task running already
	private boolean isUserListTaskRunning() {
		// Null, finished and cancelled tasks all count as not running, which lets a new fetch
		// start right after a cancel.
		return fetchUserListTask != null && fetchUserListTask.getStatus() != AsyncTask.Status.FINISHED && !fetchUserListTask.isCancelled();
	}

	// Executes a loading more in the background
	private void startLoadingMore() {
		// Skips starting while a fetch is already running, since onScroll fires repeatedly during
		// a load and every fetch takes its offset from the adapter count.
		if (!isUserListTaskRunning()) {
			fetchUserListTask = new FetchUserListTask();
			fetchUserListTask.execute();
		}
	}

	// Updates the visibility of views depending on the state. Use notifying the
	// adapter
	// or on error fetching more.
	private void endLoadingMore(boolean errorState) {
		// Four outcomes: rows present shows the list; an error with rows shows one toast per load;
		// an error with no rows shows the no-connection view with its retry button; success with
		// no rows shows the "No friends." text.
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
				Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
				showedErrorToast = true;
			} else if (count == 0) {
				noConnectionView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Binds one friend's row: rounded picture, name, counts, follow controls and up to four recent
	 * item thumbnails. It runs on every getView, so each listener is replaced on recycled rows.
	 */
	private void updateUserView(View v, final UserInfo userInfo) {

		ImageView userImageView = (ImageView)v.findViewById(R.id.user_image);
		imageLoader.displayImage(userInfo.getUser_image(), userImageView, roundedImageOptions);

		TextView userNameView = (TextView) v.findViewById(R.id.headline);
		userNameView.setText(userInfo.getUser_name());

		final TextView userCountsView = (TextView) v.findViewById(R.id.byline);

		// put on click listener on the image so we can go to the collections of
		// that user
		userImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userInfo.getUser_id() == null) {
					// prompt for invite
					ViewUtils.inviteFriends(FacebookFriendsActivity.this, currentUser);
				} else {
					// only get that data if we have a real user.
					Intent i = new Intent(FacebookFriendsActivity.this, UserCollectionsActivity.class);
					i.putExtra("User Info", userInfo);
					i.putExtra("viewSource", FIND_FACEBOOK_FRIENDS);
					i.putExtra("nestLevel", nestLevel);
					startActivity(i);
				}

			}
		});

		final Button followButton = (Button) v.findViewById(R.id.follow_button);
		final Button unfollowButton = (Button) v.findViewById(R.id.unfollow_button);

		// Friends without an account show an Invite button and an empty byline.
		if (userInfo.getUser_id() == null) {
			followButton.setText("Invite");
			userCountsView.setText("");
		} else {
			followButton.setText("Follow");
			// The byline joins the item count and the follower count with a comma, for example
			// "12, 3".
			userCountsView.setText(userInfo.getUser_item_count() + ", " + userInfo.getUser_follower_count());
		}

		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// friends without a user id get an invite instead
				if (userInfo.getUser_id() != null) {

					// mark as followed right away
					for (int i = 0; i < userInfoAdapter.getCount(); i++) {
						UserInfo otherUserInfo = userInfoAdapter.getItem(i);
						if (otherUserInfo.getUser_id() != null && otherUserInfo.getUser_id().equals(userInfo.getUser_id())) {
							otherUserInfo.setFollowed(true);
							userInfoAdapter.notifyDataSetChanged();
							break;
						}
					}

					FollowUserTask followUserTask = new FollowUserTask(userInfo);
					followUserTask.execute();

				} else {
					ViewUtils.inviteFriends(FacebookFriendsActivity.this, currentUser);
				}

			}
		});

		unfollowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// mark as not followed right away
				for (int i = 0; i < userInfoAdapter.getCount(); i++) {
					UserInfo otherUserInfo = userInfoAdapter.getItem(i);
					if (otherUserInfo.getUser_id() != null && otherUserInfo.getUser_id().equals(userInfo.getUser_id())) {
						otherUserInfo.setFollowed(false);
						userInfoAdapter.notifyDataSetChanged();
						break;
					}
				}
				UnfollowUserTask unfollowUserTask = new UnfollowUserTask(userInfo);
				unfollowUserTask.execute();
			}
		});

		// On the user's own row both buttons are hidden.
		if (currentUser != null && currentUser.getId().equals(userInfo.getUser_id())) {
			// we are looking at our own
			followButton.setVisibility(View.GONE);
			unfollowButton.setVisibility(View.GONE);
		} else {
			// Otherwise exactly one of the two buttons shows, chosen by the followed flag that the
			// click handlers flip before the server replies.
			if (userInfo.getFollowed()) {
				followButton.setVisibility(View.GONE);
				unfollowButton.setVisibility(View.VISIBLE);
			} else {
				followButton.setVisibility(View.VISIBLE);
				unfollowButton.setVisibility(View.GONE);
			}
		}

		// now show the recent items
		View recentItems = v.findViewById(R.id.recent_items);

		ImageView image1 = (ImageView) v.findViewById(R.id.image1);
		ImageView image2 = (ImageView) v.findViewById(R.id.image2);
		ImageView image3 = (ImageView) v.findViewById(R.id.image3);
		ImageView image4 = (ImageView) v.findViewById(R.id.image4);

		// With no recent items the whole strip is hidden. Slots beyond the list's size get a blank
		// image, so two items fill image1 and image2 and leave image3 and image4 blank.
		if (userInfo.getRecent_items().size() >= 1) {
			loadRecentItem(userInfo.getRecent_items().get(0), image1);
			recentItems.setVisibility(View.VISIBLE);
		} else {
			recentItems.setVisibility(View.GONE);
		}

		if (userInfo.getRecent_items().size() >= 2) {
			loadRecentItem(userInfo.getRecent_items().get(1), image2);
		} else {
			loadBlankItem(image2);
		}

		if (userInfo.getRecent_items().size() >= 3) {
			loadRecentItem(userInfo.getRecent_items().get(2), image3);
		} else {
			loadBlankItem(image3);
		}

		if (userInfo.getRecent_items().size() >= 4) {
			loadRecentItem(userInfo.getRecent_items().get(3), image4);
		} else {
			loadBlankItem(image4);
		}
	}

	/**
	 * Shows the entry's medium image and opens its price report, passing this screen's nest level
	 * on.
	 */
	private void loadRecentItem(final EntryPair entry, final ImageView image) {

		imageLoader.displayImage(entry.getEntry().getItem().getImage_medium(), image, displayImageOptions);

		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent entryDetailIntent = new Intent(FacebookFriendsActivity.this, PublicPriceReportActivity.class);
				entryDetailIntent.putExtra("priceEntry", entry);
				entryDetailIntent.putExtra("viewSource", FIND_FACEBOOK_FRIENDS);
				entryDetailIntent.putExtra("nestLevel", nestLevel);
				startActivity(entryDetailIntent);
			}
		});

	}

	/**
	 * A null URI makes the loader show the empty-URI placeholder color, and the empty listener
	 * replaces any click handler left from a recycled row.
	 */
	private void loadBlankItem(ImageView image) {
		imageLoader.displayImage(null, image, displayImageOptions);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}


	// Inner class to fetch the users feeds in the background
	private class FetchUserListTask extends AsyncApiTask<Void, Void, List<UserInfo>> {

		public FetchUserListTask() {
			super(FacebookFriendsActivity.this, false, false);
		}

		@Override
		protected List<UserInfo> doApiCall(NorvorixAPI api, Void... voids) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// add to offset
			return api.getFacebookFriends(PAGE_SIZE, userInfoAdapter.getCount());
		}

		@Override
		protected void onPostExecute(List<UserInfo> userInfos) {
			super.onPostExecute(userInfos);
			// A null result is treated as a failed call and ends loading in the error state; an
			// empty list marks the end of the friends, so no further pages are requested.
			if (userInfos != null) {
				if (userInfos.isEmpty()) {
					noUsers = true;
				}
				for (UserInfo userInfo : userInfos) {
					userInfoAdapter.add(userInfo);
				}
				final Preferences prefs = new Preferences(FacebookFriendsActivity.this);
				int followNestLevel = prefs.getFollowNestLevel();
				// Lowering the stored level to this screen's own level stops this screen reloading
				// again on resume, while screens at lower levels still see a larger value and
				// reload.
				if (followNestLevel > nestLevel) {
					prefs.setFollowNestLevel(nestLevel);
				}

				endLoadingMore(false);
			} else {
				endLoadingMore(true);
			}
		}

	}

	// task to follow a user
	private class FollowUserTask extends AsyncApiTask<Void, Void, Boolean> {
		private UserInfo userInfo;

		public FollowUserTask(UserInfo userInfo) {
			super(FacebookFriendsActivity.this, false, false);
			this.userInfo = userInfo;
		}

		@Override
		protected String getLoadingString() {
			return "Following...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... voids) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.createFollow(null, userInfo.getUser_id());
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);

			// On success, storing this screen's nest level flags screens at lower levels to reload
			// when they resume.
			if (response != null && response) {
				final Preferences prefs = new Preferences(FacebookFriendsActivity.this);
				prefs.setFollowNestLevel(nestLevel);

			} else {

				// Failure undoes the optimistic follow mark on the first matching entry and
				// reports a network error.
				for (int i = 0; i < userInfoAdapter.getCount(); i++) {
					UserInfo otherUserInfo = userInfoAdapter.getItem(i);
					if (otherUserInfo.getUser_id() != null && otherUserInfo.getUser_id().equals(userInfo.getUser_id())) {
						otherUserInfo.setFollowed(false);
						userInfoAdapter.notifyDataSetChanged();
						break;
					}
				}

				Toast.makeText(FacebookFriendsActivity.this, "Network Error", Toast.LENGTH_SHORT).show();

			}

		}

	}

	// task to unfollow a user
	private class UnfollowUserTask extends AsyncApiTask<Void, Void, Boolean> {
		private UserInfo userInfo;

		public UnfollowUserTask(UserInfo userInfo) {
			super(FacebookFriendsActivity.this, false, false);
			this.userInfo = userInfo;
		}

		@Override
		protected String getLoadingString() {
			return "Unfollowing...";
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... voids) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.stopFollow(null, userInfo.getUser_id());
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			if (response != null && response) {
				final Preferences prefs = new Preferences(FacebookFriendsActivity.this);
				prefs.setFollowNestLevel(nestLevel);

			} else {

				// Failure sets the followed mark back on the first matching entry and reports a
				// network error.
				for (int i = 0; i < userInfoAdapter.getCount(); i++) {
					UserInfo otherUserInfo = userInfoAdapter.getItem(i);
					if (otherUserInfo.getUser_id() != null && otherUserInfo.getUser_id().equals(userInfo.getUser_id())) {
						otherUserInfo.setFollowed(true);
						userInfoAdapter.notifyDataSetChanged();
						break;
					}
				}

				Toast.makeText(FacebookFriendsActivity.this, "Network Error", Toast.LENGTH_SHORT).show();

			}

		}

	}

	// Inner class to upload the facebook friends in the background
	private class UploadFacebookFriendsTask extends AsyncApiTask<Void, Void, Boolean> {

		public UploadFacebookFriendsTask() {
			super(FacebookFriendsActivity.this, false, false);
		}

		@Override
		protected Boolean doApiCall(NorvorixAPI api, Void... voids) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			// Sends the friend list with the Facebook id and token taken from the launching
			// intent.
			return api.uploadFacebookFriends(facebookId, facebookToken, facebookFriendList);
		}

		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			// Only a true response goes on to fetch the first page; null or false shows a toast
			// and closes this screen.
			if (response != null && response) {
				startLoadingMore();
			} else {
				// a response of false means we failed something on the api
				// call. could say network
				// error

				Toast.makeText(FacebookFriendsActivity.this, "Connection to Facebook failed, try again", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	// Inner class to display the users in the list
	private class UserInfoAdapter extends ArrayAdapter<UserInfo> {
		public UserInfoAdapter(Context context, List<UserInfo> objects) {
			super(context, R.layout.publicuser, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Inflates a row only when there is no recycled view; updateUserView rebinds every
			// field and listener either way.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) FacebookFriendsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.publicuser, null);
			}

			UserInfo userInfo = getItem(position);

			updateUserView(v, userInfo);

			return v;

		}

	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Asks for another page when the last visible row is within 10 of the end, the list is not
		// empty and its size is a whole multiple of PAGE_SIZE. For example, 40 rows with rows up
		// to 30 visible (30 >= 30) start a fetch, while 37 rows never do because the last page
		// came back short.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 10 && !userInfoAdapter.isEmpty()
				&& userInfoAdapter.getCount() % PAGE_SIZE == 0;
		if (loadMore && !noUsers) {
			startLoadingMore();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// We don't do anything here. We just have to implement this method
		// to satisfy the OnScrollListener interface
	}

}
