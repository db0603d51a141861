/*
 * Lists collections in a ListView whose rows each hold up to numColumns tiles, fetched PAGE_SIZE
 * at a time by FetchUserCollectionsTask. reload resets the paging state and the adapter, and
 * startLoadingMore starts a fetch unless one is still running; onScroll calls it again near the
 * end of the list. Each page is appended through CollectionsAdapter.addItem, and endLoadingMore
 * then picks among the list, the empty text, the no-connection panel and a one-time toast. Follow
 * and unfollow buttons change the collection's follow flag in the adapter at once, and their tasks
 * set it back if the call fails.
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
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one user's collections, or all collections when started without a user, as rows of
 * collection tiles that load a page at a time.
 */
public class UserCollectionsActivity extends ActionBarActivity implements
        AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 20;

    private static final String TRACKER_CATEGORY = "User Collections";

    /**
     * Six tile slots per row layout; a row shows at most the smaller of numColumns and six tiles.
     */
    private static final int[] TILE_IDS = { R.id.collection_1, R.id.collection_2,
            R.id.collection_3, R.id.collection_4, R.id.collection_5, R.id.collection_6 };

    /**
     * Each tile shows up to the collection's first four images, one per slot in this order.
     */
    private static final int[] IMAGE_IDS = { R.id.image1, R.id.image2, R.id.image3, R.id.image4 };

    private GoogleAnalyticsTracker tracker;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private ListView listView;
    private TextView emptyContentView;
    private View loadingPanelView;
    private View noConnectionView;
    private CollectionsAdapter collectionsAdapter;
    private FetchUserCollectionsTask fetchUserCollectionsTask;
    private UserInfo userInfo;
    private User currentUser;
    private String viewSource;
    private int nestLevel;
    /**
     * Tiles per row, set once in onCreate from the display metrics.
     */
    private int numColumns;
    /**
     * Collections received since the last reload; drives which view endLoadingMore shows and
     * whether onScroll asks for another page.
     */
    private int collectionCount;
    /**
     * Offset for the next request; it grows by PAGE_SIZE after every non-null page, even a short
     * or empty one.
     */
    private int currentOffset;
    /**
     * Null until the first page arrives, then sent with every later page request of the same
     * reload.
     */
    private String anchorDate;
    /**
     * Set by an empty page; onScroll then starts no more fetches until reload clears it.
     */
    private boolean noMoreCollections;
    /**
     * Keeps the no-connection toast to one per reload while some collections are already shown.
     */
    private boolean showedErrorToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ViewUtils.getGoogleAnalyticsTracker(this);
        imageLoader = ImageLoader.getInstance();
        displayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.color.default_bg)
                .showImageForEmptyUri(R.color.translucent_gray)
                .showImageOnFail(R.color.default_bg)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setContentView(R.layout.simplelistview);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        numColumns = ViewUtils.determineNumberOfColumns(getResources().getDisplayMetrics());
        currentUser = new Preferences(this).getCurrentUser();

        // Without a user this lists all collections, and viewSource is "All Collections".
        final Intent intent = getIntent();
        userInfo = (UserInfo)intent.getSerializableExtra("User Info");
        viewSource = intent.getStringExtra("viewSource");
        nestLevel = intent.getIntExtra("nestLevel", 0);
        // Screens opened from a tile receive this level, one deeper than the one this screen was
        // started with.
        nestLevel++;
        actionBar.setTitle(userInfo != null ? userInfo.getUser_name() : viewSource);

        listView = (ListView)findViewById(android.R.id.list);
        loadingPanelView = findViewById(R.id.loading_panel);
        noConnectionView = findViewById(R.id.no_connection);
        findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        emptyContentView = (TextView)findViewById(R.id.empty_content);
        emptyContentView.setText("No collections yet.");

        collectionsAdapter = new CollectionsAdapter();
        listView.setAdapter(collectionsAdapter);
        listView.setOnScrollListener(this);

        // Loads the first page; every later page comes from onScroll.
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        Preferences prefs = new Preferences(this);
        if(prefs.isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Picks up a user who signed in from a follow button.
        if(currentUser == null) {
            currentUser = prefs.getCurrentUser();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        // Everything but the loading panel is hidden here; endLoadingMore decides what to show
        // once the page arrives.
        listView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
        emptyContentView.setVisibility(View.GONE);
        loadingPanelView.setVisibility(View.VISIBLE);
        // A cancelled task never posts its page into the cleared list.
        if(fetchUserCollectionsTask != null) {
            fetchUserCollectionsTask.cancel(true);
        }
        // All paging state returns to its start so the next fetch asks again from offset 0 with no
        // anchor date.
        collectionCount = 0;
        currentOffset = 0;
        anchorDate = null;
        noMoreCollections = false;
        showedErrorToast = false;
        // The adapter is emptied and redrawn before the new fetch, so old rows never stay on
        // screen under the new first page.
        collectionsAdapter.clear();
        collectionsAdapter.notifyDataSetChanged();
        startLoadingMore();
    }

    private void startLoadingMore() {
        // A fetch starts only when none exists, the last one finished, or it was cancelled; while
        // one is running, the many onScroll calls near the end of the list add nothing.
        if(fetchUserCollectionsTask == null ||
           fetchUserCollectionsTask.getStatus() == AsyncTask.Status.FINISHED ||
           fetchUserCollectionsTask.isCancelled()) {
            fetchUserCollectionsTask = new FetchUserCollectionsTask();
            fetchUserCollectionsTask.execute();
        }
    }

    /**
     * For example, an error with 0 collections shows the no-connection panel with its retry
     * button, an error with 40 collections keeps the list and shows one toast, and a success with
     * 0 collections shows the empty text.
     */
    private void endLoadingMore(boolean errorState) {
        loadingPanelView.setVisibility(View.GONE);
        if(collectionCount > 0) {
            listView.setVisibility(View.VISIBLE);
        }
        else if(!errorState) {
            emptyContentView.setVisibility(View.VISIBLE);
        }
        if(errorState) {
            if(collectionCount > 0 && !showedErrorToast) {
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                showedErrorToast = true;
            }
            else if(collectionCount == 0) {
                noConnectionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tiles past the row's collections are INVISIBLE, so a short last row keeps the column widths.
     */
    private void updateCollectionRow(View rowView, SparseArray<Collection> row) {
        // Both bounds hold, so more columns than tile slots never index past TILE_IDS.
        for(int column = 0; column < numColumns && column < TILE_IDS.length; column++) {
            View tileView = rowView.findViewById(TILE_IDS[column]);
            if(column < row.size()) {
                updateCollectionView(tileView, row.get(column));
                tileView.setVisibility(View.VISIBLE);
            }
            else {
                tileView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateCollectionView(View tileView, final Collection collection) {
        // A missing image loads a null URI, which also clears a recycled tile.
        for(int i = 0; i < IMAGE_IDS.length; i++) {
            ImageView imageView = (ImageView)tileView.findViewById(IMAGE_IDS[i]);
            // Slots beyond the collection's image count get null, e.g. a collection with 2 images
            // fills image1 and image2 and passes null for the other two.
            String image = collection.getImages().size() > i ? collection.getImages().get(i) : null;
            imageLoader.displayImage(image, imageView, displayImageOptions);
        }
        ((TextView)tileView.findViewById(R.id.headline)).setText(collection.getName());
        // Listeners are set again on every bind because row views are recycled and each listener
        // captures this tile's collection.
        tileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent(TRACKER_CATEGORY, viewSource, collection.getName(), 0);
                Intent intent = new Intent(UserCollectionsActivity.this, CollectionActivity.class);
                intent.putExtra("collection", collection);
                intent.putExtra("viewSource", viewSource);
                intent.putExtra("nestLevel", nestLevel);
                startActivity(intent);
            }
        });

        View followButton = tileView.findViewById(R.id.follow_collection_button);
        View unfollowButton = tileView.findViewById(R.id.unfollow_collection_button);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a signed-in user the follow goes to sign-in instead; onResume then picks
                // up the user for later taps.
                if(currentUser == null) {
                    startActivity(new Intent(UserCollectionsActivity.this, SignInActivity.class));
                }
                else {
                    // The tile changes before the call returns; FollowCollectionTask undoes it if
                    // the call fails.
                    setCollectionFollowed(true, collection.getId());
                    new FollowCollectionTask(collection).execute();
                }
            }
        });
        unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same optimistic change as following, undone by UnfollowCollectionTask on
                // failure.
                setCollectionFollowed(false, collection.getId());
                new UnfollowCollectionTask(collection).execute();
            }
        });
        // The owner's own tiles keep the follow button's space but show neither button.
        if(currentUser != null && currentUser.getId().equals(collection.getUser_info().getUser_id())) {
            followButton.setVisibility(View.INVISIBLE);
            unfollowButton.setVisibility(View.GONE);
        }
        else if(collection.getFollowed()) {
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);
        }
        else {
            followButton.setVisibility(View.VISIBLE);
            unfollowButton.setVisibility(View.GONE);
        }
    }

    /**
     * Optimistic follow state; the tasks call this again with the opposite value on failure.
     */
    private void setCollectionFollowed(boolean followed, Long collectionId) {
        // Walks every row and column until the first collection with this id, changes only that
        // one and redraws the list.
        for(int position = 0; position < collectionsAdapter.getCount(); position++) {
            SparseArray<Collection> row = collectionsAdapter.getItem(position);
            for(int key = 0; key < row.size(); key++) {
                if(row.get(key).getId().equals(collectionId)) {
                    row.get(key).setFollowed(followed);
                    collectionsAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * totalItemCount counts rows, not collections: with 3 columns the first page of 20 makes 7
     * rows, so a fetch starts once the last visible row reaches index 1 or more; after a second
     * page of 15, collectionCount 35 is not a multiple of 20 and loading stops.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Another page may exist only while every page so far came back full.
        boolean loadMore = (firstVisibleItem + visibleItemCount) >= (totalItemCount - 5) &&
                           collectionCount > 0 && collectionCount % PAGE_SIZE == 0;
        if(loadMore && !noMoreCollections) {
            startLoadingMore();
        }
    }

    private class CollectionsAdapter extends BaseAdapter {

        /**
         * Each row maps column index to collection, with keys 0, 1, 2 and so on in order.
         */
        private ArrayList<SparseArray<Collection>> rows = new ArrayList<SparseArray<Collection>>();

        /**
         * Fills the last row up to numColumns tiles before starting a new one.
         */
        public void addItem(Collection collection) {
            // With 3 columns, seven calls leave rows of 3, 3 and 1; the next call fills the short
            // last row before a new one starts.
            SparseArray<Collection> lastRow = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            if(lastRow == null || lastRow.size() >= numColumns) {
                lastRow = new SparseArray<Collection>();
                rows.add(lastRow);
            }
            // The key equals the row's current size, so keys stay contiguous and
            // updateCollectionRow can read row.get(column) by column index.
            lastRow.append(lastRow.size(), collection);
        }

        public void clear() {
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public SparseArray<Collection> getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no id of their own, so the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row view is inflated only when none is recycled; updateCollectionRow rebinds
            // every tile either way.
            if(v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.collectionrow, parent, false);
            }
            updateCollectionRow(v, getItem(position));
            return v;
        }
    }

    private class FetchUserCollectionsTask extends AsyncApiTask<Void, Void, List<Collection>> {

        public FetchUserCollectionsTask() {
            super(UserCollectionsActivity.this, false, false);
        }

        @Override
        protected List<Collection> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            // A null user id asks for all collections.
            return api.getUserCollections(userInfo != null ? userInfo.getUser_id() : null, PAGE_SIZE,
                    currentOffset, anchorDate, false);
        }

        @Override
        protected void onPostExecute(List<Collection> result) {
            super.onPostExecute(result);
            // A null result is a failed call and goes to endLoadingMore as an error.
            if(result != null) {
                if(result.isEmpty()) {
                    // An empty page still passes through the steps below, so the offset grows and
                    // the views update as for any other page.
                    noMoreCollections = true;
                }
                else if(currentOffset == 0) {
                    // The first page fixes the anchor date for the pages after it.
                    anchorDate = result.get(0).getUpdate_time();
                }
                for(Collection collection : result) {
                    collectionsAdapter.addItem(collection);
                }
                collectionCount += result.size();
                // The offset grows by the full page size even when fewer came back; a short page
                // already stops onScroll through the multiple-of-PAGE_SIZE test.
                currentOffset += PAGE_SIZE;
                collectionsAdapter.notifyDataSetChanged();
                endLoadingMore(false);
            }
            else {
                endLoadingMore(true);
            }
        }
    }

    private class FollowCollectionTask extends AsyncApiTask<Void, Void, Boolean> {

        private Collection collection;

        public FollowCollectionTask(Collection collection) {
            super(UserCollectionsActivity.this, false, false);
            this.collection = collection;
        }

        @Override
        protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            return api.createFollow(collection.getId(), null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both a failed call (null) and a refusal (false) put the tile back to not followed.
            if(result == null || !result) {
                setCollectionFollowed(false, collection.getId());
                Toast.makeText(UserCollectionsActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String getLoadingString() {
            return "Following...";
        }
    }

    private class UnfollowCollectionTask extends AsyncApiTask<Void, Void, Boolean> {

        private Collection collection;

        public UnfollowCollectionTask(Collection collection) {
            super(UserCollectionsActivity.this, false, false);
            this.collection = collection;
        }

        @Override
        protected Boolean doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            return api.stopFollow(collection.getId(), null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both a failed call (null) and a refusal (false) put the tile back to followed.
            if(result == null || !result) {
                setCollectionFollowed(true, collection.getId());
                Toast.makeText(UserCollectionsActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String getLoadingString() {
            return "Unfollowing...";
        }
    }
}
