/*
 * Shows a paged list of users loaded from the API: search results, the users tied to a collection,
 * or the followers or followees of one user, chosen from the launching intent or from the in-app
 * search dialog. reload resets the paging state and calls startLoadingMore, which starts a
 * FetchUserListTask. That task's onPostExecute appends rows, extends excludeList and calls
 * endLoadingMore, which chooses between the list, the empty text and the no-connection view.
 * onScroll asks for the next page when the user nears the bottom of the list. Follow and unfollow
 * buttons flip a row's flag at once and run a task that reverts it on failure, while a follow nest
 * level kept in Preferences tells screens lower in the stack to reload when resumed.
 */
package com.norvorix.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays search results or users by followers or following.
 */
public class UserListActivity extends ActionBarActivity implements
        AbsListView.OnScrollListener {

    /**
     * Rows per server page. onScroll only asks for more while the row count is an exact multiple
     * of this, so a short page ends paging.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Intent extra keys and the analytics category. FOLLOWING and FOLLOWERS are also compared with
     * the viewSource extra to pick the fetch direction and the empty-list text.
     */
    public static final String USER_INFO      = "User Info";
    public static final String COLLECTION     = "Collection";
    public static final String FOLLOWERS      = "Followers";
    public static final String FOLLOWING      = "Following";
    public static final String USER_SEARCH    = "User Search";
    public static final String USER_LIST      = "User List";

    private GoogleAnalyticsTracker tracker;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private DisplayImageOptions roundedImageOptions;
    private AlertDialog userSearchDialog;
    private ListView listView;
    private TextView emptyContentView;
    private View loadingPanelView;
    private View noConnectionView;
    private View retryButton;
    /**
     * Backing adapter for the list. It is cleared on each reload and appended to by each finished
     * fetch.
     */
    private UserInfoAdapter userInfoAdapter;
    private Collection collection;
    private UserInfo collectionUserInfo;
    /**
     * Hyphen-joined ids of every user loaded since the last reload, e.g. "12-40-7" after three
     * rows. It is sent with each fetch and reset to null by reload.
     */
    private String excludeList;
    private User currentUser;
    private String viewSource;
    private String searchTerm;
    /**
     * Depth of this screen in the chain of screens, one more than the nestLevel extra it was
     * started with. It is compared with the stored follow nest level to decide on reloading.
     */
    private int nestLevel;
    /**
     * Set when a fetch returns an empty page, which stops onScroll from asking for more until the
     * next reload.
     */
    private boolean noUsers;
    /**
     * Limits the no-connection toast to one per reload when rows are already shown.
     */
    private boolean showedErrorToast;
    /**
     * The most recent list fetch. A new one is only started when isUserListTaskRunning reports
     * this one as not running.
     */
    private FetchUserListTask fetchUserListTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ViewUtils.getGoogleAnalyticsTracker(this);
        imageLoader = ImageLoader.getInstance();
        // Options for recent item thumbnails. A background colour stands in while loading, for a
        // null URI and on failure, and images are cached in memory and on disc as RGB_565, which
        // uses half the memory per pixel of ARGB_8888.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.color.default_bg)
                .showImageForEmptyUri(R.color.default_bg)
                .showImageOnFail(R.color.default_bg)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Avatar options differ only in a translucent gray placeholder for a missing URI and in
        // drawing the bitmap through CircleBitmapDisplayer.
        roundedImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.color.default_bg)
                .showImageForEmptyUri(R.color.translucent_gray)
                .showImageOnFail(R.color.default_bg)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new CircleBitmapDisplayer(0xFFFFFFFF, 0, 0xFF000000))
                .build();

        setContentView(R.layout.simplelistview);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        // Read here and again in onResume if still null, so signing in from a later screen takes
        // effect on return.
        currentUser = (new Preferences(this)).getCurrentUser();
        collectionUserInfo = (UserInfo)intent.getExtras().get(USER_INFO);
        collection = (Collection)intent.getExtras().get(COLLECTION);
        viewSource = (String)intent.getSerializableExtra("viewSource");
        String queryString = intent.getStringExtra("query");
        // The incoming nestLevel is the parent's own level, so incrementing gives this screen a
        // depth one deeper: a screen started with 1 runs at 2.
        nestLevel = intent.getIntExtra("nestLevel", 0);
        nestLevel++;
        actionBar.setTitle(viewSource);
        listView = (ListView)findViewById(android.R.id.list);
        listView.setTextFilterEnabled(false);
        loadingPanelView = findViewById(R.id.loading_panel);
        noConnectionView = findViewById(R.id.no_connection);
        retryButton = findViewById(R.id.retry_button);
        // Retry from the no-connection view restarts from the first page rather than continuing
        // the failed one.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        emptyContentView = (TextView)findViewById(R.id.empty_content);
        userInfoAdapter = new UserInfoAdapter(this, new ArrayList<UserInfo>());
        listView.setAdapter(userInfoAdapter);
        // Tapping a row opens that user's collections, passing this screen's nestLevel so the next
        // screen counts one level deeper.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserInfo userInfo = userInfoAdapter.getItem(position);
                if(userInfo != null) {
                    Intent intent = new Intent(UserListActivity.this, UserCollectionsActivity.class);
                    intent.putExtra(USER_INFO, userInfo);
                    intent.putExtra("viewSource", viewSource);
                    intent.putExtra("nestLevel", nestLevel);
                    startActivity(intent);
                }
            }
        });
        listView.setOnScrollListener(this);
        // A search intent with a non-empty query goes through startUserSearch, which sets
        // searchTerm before reloading. Otherwise the source comes from the collection or user info
        // extras.
        if(Intent.ACTION_SEARCH.equals(intent.getAction()) && queryString != null && queryString.length() > 0) {
            startUserSearch(queryString);
        }
        else {
            reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Preferences prefs = new Preferences(this);
        // Orientation follows the auto-rotate preference on every resume, so a change made on
        // another screen applies here too.
        if(prefs.isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if(currentUser == null) {
            currentUser = prefs.getCurrentUser();
        }
        // A follow or unfollow made on a deeper screen stores that screen's larger level, e.g. 3
        // while this screen is at 2, so this screen reloads. The first row of the new fetch lowers
        // the stored level to 2, which stops a second reload here but still triggers one on
        // screens at level 1.
        int followNestLevel = prefs.getFollowNestLevel();
        if(followNestLevel > nestLevel) {
            // A fetch still running is left alone rather than cancelled and restarted.
            if(fetchUserListTask == null ||
               fetchUserListTask.getStatus() == AsyncTask.Status.FINISHED ||
               fetchUserListTask.isCancelled()) {
                reload(); // the user followed someone so reload to show new activity
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracker.stop(); 
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only for this request code and a successful result, the returned intent is reused with
        // just its target class changed and started.
        if(resultCode == RESULT_OK && requestCode == 10456) {
            data.setClass(this, FacebookFriendsActivity.class);
            startActivity(data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.userlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled items fall through to return true; unknown ids go to the superclass.
        int itemId = item.getItemId();
        if(itemId == R.id.find_friends) {
            showUserSearchDialog();
        }
        else if(itemId == R.id.scan) {
            Intent scanIntent = new Intent(this, PriceQueryActivity.class);
            startActivity(scanIntent);
        }
        else if(itemId == R.id.refresh) {
            reload();
        }
        else if(itemId == android.R.id.home) {
            finish();
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds a new search dialog each time. The Enter key and the Search button both ignore an
     * empty query and otherwise start the search and dismiss the dialog; a query of only spaces
     * still counts as non-empty.
     */
    private void showUserSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.searchdialog, (ViewGroup) findViewById(R.id.searchdialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        userSearchDialog = builder.create();
        TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
        TextView messageText = (TextView) layout.findViewById(R.id.message);
        messageText.setVisibility(View.GONE);
        final EditText queryField = (EditText) layout.findViewById(R.id.search_input);
        queryField.setHint(getString(R.string.search_users_hint));
        queryField.setSelectAllOnFocus(true);
        queryField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checked on ACTION_UP only, so one Enter press starts one search. Returning false
                // lets the field still handle the key.
                if(userSearchDialog.isShowing() && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String searchTerm = queryField.getText().toString();
                    if(searchTerm.length() > 0) {
                        startUserSearch(searchTerm);
                        userSearchDialog.dismiss();
                    }
                }
                return false;
            }
        });

        dialogTitle.setText(R.string.find_friends);
        TextView cancelButton = (TextView) layout.findViewById(R.id.cancel);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userSearchDialog.isShowing()) {
                    userSearchDialog.dismiss();
                }
            }
        });
        TextView searchButton = (TextView) layout.findViewById(R.id.ok);
        searchButton.setText("Search");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userSearchDialog.isShowing()) {
                    String searchTerm = queryField.getText().toString();
                    if(searchTerm.length() > 0) {
                        startUserSearch(searchTerm);
                        userSearchDialog.dismiss();
                    }
                }
            }
        });

        userSearchDialog.show();
        showKeyboard(queryField);
    }

    /**
     * The focus and keyboard request is posted 300 ms later, so it runs after the show call on the
     * dialog has been processed rather than inside it.
     */
    private void showKeyboard(final EditText editText) {
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager mgr = (InputMethodManager)
                        UserListActivity.this.getSystemService(
                                UserListActivity.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, 0);
            }
        }, 300);
    }

    /**
     * A new term always reloads. The same term reloads only when the list is empty and no fetch is
     * running, so repeating a search that is loading or already showing results does nothing. The
     * term also becomes the action bar title and is logged as an analytics event with the user's
     * email, or "None" when signed out.
     */
    private void startUserSearch(String newSearchTerm) {
        if(newSearchTerm == null || newSearchTerm.length() == 0) {
            ViewUtils.showAlertDialog(this, "Missing field", "Search term required.", null);
        }
        else if(!newSearchTerm.equals(searchTerm) || (userInfoAdapter.isEmpty() && !isUserListTaskRunning())) {
            searchTerm = newSearchTerm;
            getSupportActionBar().setTitle(searchTerm);
            if(currentUser == null) {
                tracker.trackEvent(USER_SEARCH, searchTerm, "None", 0);
            }
            else {
                tracker.trackEvent(USER_SEARCH, searchTerm, currentUser.getEmail(), 0);
            }
            reload();
        }
    }

    /**
     * Resets paging state and starts the first page. The running fetch is cancelled first;
     * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so its result is
     * not appended to the cleared adapter.
     */
    private void reload() {
        listView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
        emptyContentView.setVisibility(View.GONE);
        // Empty text is chosen with search first, then following, then followers. Any other source
        // keeps the text from the layout or from an earlier reload.
        if(searchTerm != null) {
            emptyContentView.setText("No results found.");
        }
        else if(FOLLOWING.equals(viewSource)) {
            emptyContentView.setText("Not following anyone yet.");
        }
        else if(FOLLOWERS.equals(viewSource)) {
            emptyContentView.setText("No followers yet.");
        }
        loadingPanelView.setVisibility(View.VISIBLE);
        if(isUserListTaskRunning()) {
            fetchUserListTask.cancel(true);
        }
        excludeList = null;
        showedErrorToast = false;
        noUsers = false;
        userInfoAdapter.clear();
        userInfoAdapter.notifyDataSetChanged();
        startLoadingMore();
    }

    /**
     * Cancelled tasks count as not running even before they stop, so startLoadingMore may start a
     * new one right away.
     */
    private boolean isUserListTaskRunning() {
        return fetchUserListTask != null &&
               fetchUserListTask.getStatus() != AsyncTask.Status.FINISHED &&
               !fetchUserListTask.isCancelled();
    }

    /**
     * Source precedence is the search term, then the collection id, then the followers or
     * followees of collectionUserInfo. The following flag is true only when viewSource is
     * FOLLOWING. If none of the three is set, no fetch starts.
     */
    private void startLoadingMore() {
        if(!isUserListTaskRunning()) {
            if(searchTerm != null) {
                fetchUserListTask = new FetchUserListTask(null, null, false, searchTerm);
                fetchUserListTask.execute();
            }
            else if(collection != null) {
                fetchUserListTask = new FetchUserListTask(collection.getId(), null, false, null);
                fetchUserListTask.execute();
            }
            else if(collectionUserInfo != null) {
                fetchUserListTask = new FetchUserListTask(null, collectionUserInfo.getUser_id(), FOLLOWING.equals(viewSource), null);
                fetchUserListTask.execute();
            }
        }
    }

    /**
     * There are four outcomes. Rows with success show the list, and no rows with success show the
     * empty text. Rows with an error keep the list and toast once per reload. No rows with an
     * error show the no-connection view and its retry button.
     */
    private void endLoadingMore(boolean errorState) {
        loadingPanelView.setVisibility(View.GONE);
        int count = userInfoAdapter.getCount();
        if(count > 0) {
            listView.setVisibility(View.VISIBLE);
        }
        else if(!errorState) {
            listView.setVisibility(View.GONE);
            emptyContentView.setVisibility(View.VISIBLE);
        }
        if(errorState) {
            if(count > 0 && !showedErrorToast) {
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                showedErrorToast = true;
            }
            else if(count == 0) {
                noConnectionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row views are recycled by the adapter, so every listener and visibility is set on each call.
     * This replaces handlers left on the view from the previous user it showed.
     */
    private void updateUserView(View userView, final UserInfo userInfo) {
        ImageView userImageView = (ImageView)userView.findViewById(R.id.user_image);
        imageLoader.displayImage(userInfo.getUser_image(), userImageView, roundedImageOptions);
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserListActivity.this, UserCollectionsActivity.class);
                intent.putExtra(USER_INFO, userInfo);
                intent.putExtra("viewSource", viewSource);
                intent.putExtra("nestLevel", nestLevel);
                startActivity(intent);
            }
        });

        TextView userNameView = (TextView)userView.findViewById(R.id.headline);
        userNameView.setText(userInfo.getUser_name());
        TextView bylineView = (TextView)userView.findViewById(R.id.byline);
        // Byline is the item count and the follower count joined by a comma.
        bylineView.setText(userInfo.getUser_item_count() + ", " + userInfo.getUser_follower_count());
        final View followButton = userView.findViewById(R.id.follow_button);
        final View unfollowButton = userView.findViewById(R.id.unfollow_button);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentUser != null) {
                    // The flag is flipped at once on the adapter's own entry, found by user id,
                    // before the server answers. FollowUserTask clears it again on failure.
                    for(int position = 0; position < userInfoAdapter.getCount(); ++position) {
                        UserInfo adapterUserInfo = userInfoAdapter.getItem(position);
                        if(adapterUserInfo.getUser_id().equals(userInfo.getUser_id())) {
                            adapterUserInfo.setFollowed(true);
                            userInfoAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    FollowUserTask followUserTask = new FollowUserTask(userInfo);
                    followUserTask.execute();
                }
                else {
                    // With no signed-in user, the follow button opens sign-in instead of
                    // following.
                    Intent intent = new Intent(UserListActivity.this, SignInActivity.class);
                    startActivity(intent);
                }
            }
        });

        unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of following: the flag is cleared at once, and UnfollowUserTask sets it
                // back on failure.
                for(int position = 0; position < userInfoAdapter.getCount(); ++position) {
                    UserInfo adapterUserInfo = userInfoAdapter.getItem(position);
                    if(adapterUserInfo.getUser_id().equals(userInfo.getUser_id())) {
                        adapterUserInfo.setFollowed(false);
                        userInfoAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                UnfollowUserTask unfollowUserTask = new UnfollowUserTask(userInfo);
                unfollowUserTask.execute();
            }
        });

        // The signed-in user's own row shows neither button.
        if(currentUser != null && currentUser.getId().equals(userInfo.getUser_id())) {
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.GONE);
        }
        else {
            if(userInfo.getFollowed()) {
                followButton.setVisibility(View.GONE);
                unfollowButton.setVisibility(View.VISIBLE);
            }
            else {
                followButton.setVisibility(View.VISIBLE);
                unfollowButton.setVisibility(View.GONE);
            }
        }

        // Up to six recent items fill the thumbnail slots in order. A user with none hides the
        // whole strip, and slots past the item count get a blank image. For example, two items
        // fill slots one and two and blank three through six.
        View recentItemsContainer = userView.findViewById(R.id.recent_items);
        ImageView imageView1 = (ImageView)userView.findViewById(R.id.image1);
        ImageView imageView2 = (ImageView)userView.findViewById(R.id.image2);
        ImageView imageView3 = (ImageView)userView.findViewById(R.id.image3);
        ImageView imageView4 = (ImageView)userView.findViewById(R.id.image4);
        ImageView imageView5 = (ImageView)userView.findViewById(R.id.image5);
        ImageView imageView6 = (ImageView)userView.findViewById(R.id.image6);
        if(userInfo.getRecent_items().size() >= 1) {
            loadRecentItem(userInfo.getRecent_items().get(0), imageView1);
            recentItemsContainer.setVisibility(View.VISIBLE);
        }
        else {
            recentItemsContainer.setVisibility(View.GONE);
        }
        if(userInfo.getRecent_items().size() >= 2) {
            loadRecentItem(userInfo.getRecent_items().get(1), imageView2);
        }
        else {
            loadBlankItem(imageView2);
        }
        if(userInfo.getRecent_items().size() >= 3) {
            loadRecentItem(userInfo.getRecent_items().get(2), imageView3);
        }
        else {
            loadBlankItem(imageView3);
        }
        if(userInfo.getRecent_items().size() >= 4) {
            loadRecentItem(userInfo.getRecent_items().get(3), imageView4);
        }
        else {
            loadBlankItem(imageView4);
        }
        // The fifth and sixth thumbnails are only filled when the layout provides both views; if
        // either is missing, both are skipped.
        if(imageView5 != null && imageView6 != null) {
            if(userInfo.getRecent_items().size() >= 5) {
                loadRecentItem(userInfo.getRecent_items().get(4), imageView5);
            }
            else {
                loadBlankItem(imageView5);
            }
            if(userInfo.getRecent_items().size() >= 6) {
                loadRecentItem(userInfo.getRecent_items().get(5), imageView6);
            }
            else {
                loadBlankItem(imageView6);
            }
        }
    }

    /**
     * Clicking a thumbnail opens the price report for that entry, passing viewSource and nestLevel
     * like the user rows.
     */
    private void loadRecentItem(final EntryPair entry, ImageView imageView) {
        imageLoader.displayImage(entry.getEntry().getItem().getImage_medium(), imageView, displayImageOptions);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserListActivity.this, PublicPriceReportActivity.class);
                intent.putExtra("priceEntry", entry);
                intent.putExtra("viewSource", viewSource);
                intent.putExtra("nestLevel", nestLevel);
                startActivity(intent);
            }
        });
    }

    /**
     * A null URI makes the loader show the empty-URI placeholder. The empty listener replaces any
     * thumbnail handler left from a recycled row, so a blank slot opens nothing.
     */
    private void loadBlankItem(ImageView imageView) {
        imageLoader.displayImage(null, imageView, displayImageOptions);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Adapter over UserInfo rows. It inflates publicuser only when no convertView is given and
     * leaves all binding to updateUserView.
     */
    private class UserInfoAdapter extends ArrayAdapter<UserInfo> {

        public UserInfoAdapter(Context context, List<UserInfo> objects) {
            super(context, R.layout.publicuser, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.publicuser, null);
            }
            UserInfo userInfo = getItem(position);
            updateUserView(v, userInfo);
            return v;
        }
    }

    /**
     * Fetches one page for the chosen source. A non-null queryTerm selects search; otherwise
     * collectionId, or userInfoId with the following flag, selects the list. The excludeList value
     * is read when the call runs.
     */
    private class FetchUserListTask extends AsyncApiTask<Void, Void, List<UserInfo>> {

        private Long collectionId;
        private Long userInfoId;
        private String queryTerm;
        private boolean following;

        public FetchUserListTask(Long collectionId, Long userInfoId, boolean following, String queryTerm) {
            super(UserListActivity.this, false, false);
            this.collectionId = collectionId;
            this.userInfoId = userInfoId;
            this.following = following;
            this.queryTerm = queryTerm;
        }

        @Override
        protected List<UserInfo> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
            return queryTerm == null ? api.getUserList(collectionId, userInfoId, excludeList, following) : api.getUserSearchResults(queryTerm, excludeList);
        }

        @Override
        protected void onPostExecute(List<UserInfo> result) {
            super.onPostExecute(result);
            // A null result is treated as a failed call. An empty list marks the end of paging.
            if(result != null) {
                if(result.isEmpty()) {
                    noUsers = true;
                }
                for(UserInfo userInfo : result) {
                    userInfoAdapter.add(userInfo);
                    // The first user added since reload starts excludeList. It also lowers a
                    // stored follow nest level that is deeper than this screen to this screen's
                    // level, marking the pending reload as done.
                    if(excludeList == null) {
                        excludeList = Long.toString(userInfo.getUser_id());

                        Preferences prefs = new Preferences(UserListActivity.this);
                        int followNestLevel = prefs.getFollowNestLevel();
                        if(followNestLevel > nestLevel) {
                            prefs.setFollowNestLevel(nestLevel);
                        }
                    }
                    else {
                        // Later ids are appended with a hyphen, so "12" becomes "12-40".
                        excludeList = excludeList + "-" + Long.toString(userInfo.getUser_id());
                    }
                }
                endLoadingMore(false);
            }
            else {
                endLoadingMore(true);
            }
        }
    }

    /**
     * Completes an optimistic follow. On true it stores this screen's nestLevel so shallower
     * screens reload on resume. On null or false it clears the flag on the matching row and shows
     * a toast.
     */
    private class FollowUserTask extends AsyncApiTask<Void, Void, Boolean> {

        private UserInfo userInfo;

        public FollowUserTask(UserInfo userInfo) {
            super(UserListActivity.this, false, false);
            this.userInfo = userInfo;
        }

        @Override
        protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {

            return api.createFollow(null, userInfo.getUser_id());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result != null && result) {
                Preferences prefs = new Preferences(UserListActivity.this);
                prefs.setFollowNestLevel(nestLevel, UserListActivity.this);
            }
            else {
                for(int position = 0; position < userInfoAdapter.getCount(); ++position) {
                    UserInfo adapterUserInfo = userInfoAdapter.getItem(position);
                    if(adapterUserInfo.getUser_id().equals(userInfo.getUser_id())) {
                        adapterUserInfo.setFollowed(false);
                        userInfoAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                Toast.makeText(UserListActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String getLoadingString() {
            return "Following...";
        }
    }


    /**
     * Completes an optimistic unfollow. On true it stores nestLevel like a follow. On null or
     * false it sets the flag back on the matching row and shows a toast.
     */
    private class UnfollowUserTask extends AsyncApiTask<Void, Void, Boolean> {

        private UserInfo userInfo;

        public UnfollowUserTask(UserInfo userInfo) {
            super(UserListActivity.this, false, false);
            this.userInfo = userInfo;
        }

        @Override
        protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {

            return api.stopFollow(null, userInfo.getUser_id());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result != null && result) {
                Preferences prefs = new Preferences(UserListActivity.this);
                prefs.setFollowNestLevel(nestLevel);
            }
            else {
                for(int position = 0; position < userInfoAdapter.getCount(); ++position) {
                    UserInfo adapterUserInfo = userInfoAdapter.getItem(position);
                    if(adapterUserInfo.getUser_id().equals(userInfo.getUser_id())) {
                        adapterUserInfo.setFollowed(true);
                        userInfoAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                Toast.makeText(UserListActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String getLoadingString() {
            return "Unfollowing...";
        }
    }

    /**
     * Scroll state changes are not used; paging is driven only from onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        // Loads more when the last visible position comes within ten rows of the end. With 20
        // rows, first visible 5 and 6 visible, 11 >= 10 triggers a load. A count of 35 is not a
        // multiple of 20, so paging stops after a short page. startLoadingMore skips the request
        // while a fetch is running.
        final boolean loadMore = (firstVisibleItem + visibleItemCount) >= (totalItemCount - 10) &&
                                 !userInfoAdapter.isEmpty() &&
                                 (userInfoAdapter.getCount()%PAGE_SIZE == 0);

        if (loadMore && !noUsers) {
            startLoadingMore();
        }
    }

}
