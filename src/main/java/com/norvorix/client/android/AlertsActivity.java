/*
 * Shows the current user's price alerts as a paged grid of tiles. Pages of Tracker objects are
 * fetched by a background task and appended to an ArrayAdapter. reload() resets the paging state
 * and clears the grid, startLoadingMore() launches a fetch unless one is already running, and
 * onScroll() asks for the next page near the end of the grid. After each page, endLoadingMore()
 * decides which one of four views is visible: loading panel, no-connection view, empty-alerts text
 * or grid. Tapping a tile opens the price report for that tracker.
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
import android.widget.GridView;
import android.widget.ImageView;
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

public class AlertsActivity extends ActionBarActivity implements AbsListView.OnScrollListener {

    public static final String USER_BASIC = "userBasic";

    public static final String USER_PROFILE = "userProfile";

    public static final String ALERTS = "Alerts";

    /**
     * Trackers requested per page; also the step added to currentOffset after each fetch and the
     * divisor onScroll uses to tell whether the last page came back full.
     */
    public static final int PAGE_SIZE = 20;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayImageOptions;

    private GoogleAnalyticsTracker tracker;

    private GridView gridView;

    private FetchTrackedItemsTask fetchTrackedItemsTask;

    /**
     * Update time of the first tracker on the first page, sent with every later request; null
     * until a first non-empty page arrives and reset by reload().
     */
    private String anchorDate;

    /**
     * Offset for the next request (0, 20, 40, ...), advanced by PAGE_SIZE after each successful
     * fetch even when the page held fewer items.
     */
    private int currentOffset;

    private TrackedItemsAdapter trackedItemsAdapter;

    private View loadingPanelView;

    private View noConnectionView;

    private TextView noAlertsView;

    private View retryButton;

    /**
     * Set once a fetch returns an empty list; it stops onScroll from requesting more until
     * reload() clears it.
     */
    private boolean noTrackedItems;

    /**
     * Keeps the connection-error toast to one per activity instance; nothing resets it.
     */
    private boolean showedErrorToast;

    private User currentUser;

    /**
     * Display density, read once in onCreate and used to pick the medium or large tile image.
     */
    private float screenDensity;

    /**
     * Forces the first onResume to load even when preferences report a recent sync.
     */
    private boolean initialLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ViewUtils.getGoogleAnalyticsTracker(this);

        // Universal Image Loader
        imageLoader = ImageLoader.getInstance();
        // Tiles show the default background colour while loading, for an empty URI and on failure;
        // images are cached in memory and on disc and decoded as RGB_565.
        displayImageOptions = new DisplayImageOptions.Builder().showStubImage(R.color.default_bg)
                .showImageForEmptyUri(R.color.default_bg).showImageOnFail(R.color.default_bg).cacheInMemory()
                .cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

        setContentView(R.layout.simplegridview);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(ALERTS);

        screenDensity = getResources().getDisplayMetrics().density;

        // Grid view
        gridView = (GridView) this.findViewById(R.id.gridview);
        gridView.setTextFilterEnabled(false);
        loadingPanelView = this.findViewById(R.id.loading_panel);
        noAlertsView = (TextView) this.findViewById(R.id.empty_content);
        noConnectionView = this.findViewById(R.id.no_connection);
        // The retry button inside the no-connection view restarts paging from the first page.
        retryButton = noConnectionView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reload();
            }
        });

        trackedItemsAdapter = new TrackedItemsAdapter(new ArrayList<Tracker>());
        gridView.setAdapter(trackedItemsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Tracker trackedItem = trackedItemsAdapter.getItem(position);

                if (trackedItem != null) {
                    tracker.trackEvent("History", "Tracked Item", "show_price_report", 0);

                    Intent intent = new Intent(AlertsActivity.this, PublicPriceReportActivity.class);
                    intent.putExtra("trackedItem", trackedItem);
                    intent.putExtra("viewSource", ALERTS);
                    startActivity(intent);
                }
            }
        });

        // Paging state starts empty here, but nothing is fetched until onResume sees initialLoad.
        noTrackedItems = false;
        currentOffset = 0;
        anchorDate = null;
        gridView.setOnScrollListener(this);

        initialLoad = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracker.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Preferences preferences = new Preferences(this);
        if (preferences.isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        currentUser = preferences.getCurrentUser();

        // A successful fetch sets the recently-synced preference back to true, so later resumes
        // reload only when it has been cleared.
        if (initialLoad || !preferences.isRecentlySynced()) {
            initialLoad = false;
            reload();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.scan:
            Intent scanIntent = new Intent(this, PriceQueryActivity.class);
            startActivity(scanIntent);
            break;
        case R.id.refresh:
            reload();
            break;
        case R.id.settings:
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            break;
        // The home button closes this screen instead of navigating to a parent activity.
        case android.R.id.home:
            finish();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Load tracked items
    // /////////////////////////////////////////////////////////////////////////

    private void reload() {
        showLoadingPanel();

        currentOffset = 0;
        anchorDate = null;
        noTrackedItems = false;
        trackedItemsAdapter.clear();
        trackedItemsAdapter.notifyDataSetChanged();
        // Cancelling stops the in-flight page from being appended to the freshly cleared adapter,
        // and because isCancelled() is then true, startLoadingMore starts a new task.
        if (fetchTrackedItemsTask != null) {
            fetchTrackedItemsTask.cancel(true);
        }
        startLoadingMore();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Spinner
    // /////////////////////////////////////////////////////////////////////////

    private void showLoadingPanel() {
        loadingPanelView.setVisibility(View.VISIBLE);
        noConnectionView.setVisibility(View.GONE);
        noAlertsView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
    }

    private void showNoConnectionView() {
        loadingPanelView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.VISIBLE);
        noAlertsView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
    }

    private void showNoAlertsView() {
        loadingPanelView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
        noAlertsView.setVisibility(View.VISIBLE);
        noAlertsView.setText("Not ready to buy it now? Get alerts when it drops below your target price. We track prices so you don't have to.");
        gridView.setVisibility(View.GONE);
    }

    private void showAlertsGrid() {
        loadingPanelView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
        noAlertsView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Load more
    // /////////////////////////////////////////////////////////////////////////

    private void startLoadingMore() {
        // Only one fetch runs at a time: a pending or running task blocks a new one, so the stream
        // of onScroll calls cannot stack requests.
        if (fetchTrackedItemsTask == null || fetchTrackedItemsTask.isCancelled()
                || fetchTrackedItemsTask.getStatus() == AsyncTask.Status.FINISHED) {
            fetchTrackedItemsTask = new FetchTrackedItemsTask();
            fetchTrackedItemsTask.execute();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Update views
    // /////////////////////////////////////////////////////////////////////////

    private void updateTileView(View row, Tracker trackedItem) {
        TextView overlayText = (TextView) row.findViewById(R.id.overlay_text);
        overlayText.setVisibility(View.GONE);

        ImageView imageView = (ImageView) row.findViewById(R.id.image);
        TextView text = (TextView) row.findViewById(R.id.headline);
        TextView oldPrice = (TextView) row.findViewById(R.id.above_text);
        TextView newPrice = (TextView) row.findViewById(R.id.highlight_text);

        // Densities below 1 load the medium image; all others load the large one.
        if (screenDensity < 1) {
            imageLoader.displayImage(trackedItem.getItem().getImage_medium(), imageView, displayImageOptions);
        } else {
            imageLoader.displayImage(trackedItem.getItem().getImage_large(), imageView, displayImageOptions);
        }

        text.setText(trackedItem.getItem().getName());

        // The alert price is shown as the "Alert" line; the current lowest price, when present,
        // becomes the "Now" line.
        Double alertPrice = trackedItem.getAlert_price();
        OnlinePriceEntry onlinePriceEntry = trackedItem.getCurrent_lowest_price_entry();

        String oldPriceStr = ViewUtils.formatPrice(alertPrice);
        oldPrice.setText("Alert: " + oldPriceStr);

        if (onlinePriceEntry == null) {
            // INVISIBLE rather than GONE keeps the line's space, so tiles without a current price
            // stay aligned.
            newPrice.setVisibility(View.INVISIBLE);
        } else {
            newPrice.setVisibility(View.VISIBLE);
            String priceStr = ViewUtils.formatPrice(onlinePriceEntry.getPrice_with_shipping());
            newPrice.setText("Now: " + priceStr);

            // A current price below the alert price is highlighted, e.g. alert 50.00 and now 45.99
            // uses the link colour, while an equal price of 50.00 keeps the default colour.
            if (onlinePriceEntry.getPrice_with_shipping() < alertPrice) {
                newPrice.setTextColor(getResources().getColor(R.color.link_text));
            } else {
                newPrice.setTextColor(getResources().getColor(R.color.default_text));
            }
        }
    }

    private void endLoadingMore(boolean errorState) {
        loadingPanelView.setVisibility(View.GONE);

        int count = trackedItemsAdapter.getCount();
        // Any loaded items show the grid; an empty adapter falls back to the empty-alerts text.
        if (count > 0) {
            showAlertsGrid();
            // Only the first page can leave 20 or fewer items, and not when the last fetch came
            // back empty. Posting the scroll to the top makes it run after the grid has laid out
            // the new data.
            if (count <= PAGE_SIZE && !noTrackedItems) {

                // Scroll back to the top once the first page is shown.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(0);
                    }
                });
            }
        } else {
            showNoAlertsView();
        }

        // On error, a grid that already has items keeps them and shows a toast once, while an
        // empty result replaces the empty-alerts text chosen above with the no-connection view.
        if (errorState) {
            if (count > 0 && !showedErrorToast) {
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                showedErrorToast = true;
            } else if (count == 0) {
                showNoConnectionView();
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Scroll
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more when the last visible tile is within 10 of the end and the count is a
        // non-zero multiple of PAGE_SIZE. For example, with 40 items, first visible 25 and 8
        // visible, 33 >= 30 and the next page is requested; with 35 items, 35 % 20 = 15, so the
        // short last page ends paging.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 10 && !trackedItemsAdapter.isEmpty()
                && trackedItemsAdapter.getCount() % PAGE_SIZE == 0;
        if (loadMore && !noTrackedItems) {
            startLoadingMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Fetch data task
    // /////////////////////////////////////////////////////////////////////////

    private class FetchTrackedItemsTask extends AsyncApiTask<Void, Void, List<Tracker>> {

        public FetchTrackedItemsTask() {
            // Network and technical errors are reported, but no progress dialog is shown, because
            // this screen has its own loading panel.
            super(AlertsActivity.this, true, false);
        }

        @Override
        protected void onPostExecute(List<Tracker> trackers) {
            super.onPostExecute(trackers);

            // A null list means the API call failed; an empty list means no further trackers.
            if (trackers != null) {
                if (trackers.isEmpty()) {
                    noTrackedItems = true;
                }

                for (Tracker item : trackers) {
                    trackedItemsAdapter.add(item);
                }
                trackedItemsAdapter.notifyDataSetChanged();

                // Only the first page sets the anchor date, so every later page is requested
                // against the same first-page update time.
                if (!trackers.isEmpty() && currentOffset == 0) {
                    anchorDate = trackers.get(0).getUpdate_time();
                }

                currentOffset += PAGE_SIZE;
                endLoadingMore(false);

                // Marks the data as synced so onResume does not reload on the next return.
                Preferences preferences = new Preferences(AlertsActivity.this);
                preferences.setRecentlySynced(true);
            } else {
                endLoadingMore(true);
            }
        }

        @Override
        protected List<Tracker> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            // Reads the paging fields from the background thread; they are set on the UI thread
            // before the task is executed.
            return api.getTrackers(currentUser, PAGE_SIZE, currentOffset, anchorDate);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Tracked items list adapter
    // /////////////////////////////////////////////////////////////////////////

    private class TrackedItemsAdapter extends ArrayAdapter<Tracker> {

        public TrackedItemsAdapter(List<Tracker> objects) {
            super(AlertsActivity.this, R.layout.dealtile, objects);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Reuses a recycled tile when the grid supplies one; otherwise it inflates a new
            // dealtile layout.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.dealtile, null);
            }

            Tracker trackedItem = getItem(position);
            updateTileView(row, trackedItem);

            return row;
        }
    }
}
