/*
 * Shows one store's recent price entries in a paged grid and offers actions on that store.
 * onCreate reads the Store from the launching intent, attaches ScanAdapter to the grid and calls
 * reload. reload resets the paging fields and starts a StorePricesTask. onScroll starts more tasks
 * as the user nears the end of the list, and each task appends its page and calls endLoadingMore
 * to switch between the loading, grid and no-connection views. The options dialog opens a map,
 * shares the store or flags it through MarkIncorrectTask, and flagging needs a signed-in user
 * first.
 */
package com.norvorix.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.Store;
import com.norvorix.client.model.User;
import com.norvorix.client.model.ViewLocation;

import java.util.ArrayList;
import java.util.List;

public class StoreViewActivity extends ActionBarActivity implements AbsListView.OnScrollListener {
    /**
     * Category used for every analytics event sent from this screen.
     */
    private static final String TRACKER_CATEGORY = "Store View";

    /**
     * These labels are shown in the store menu and also compared in its click handler to pick the
     * action, so changing one changes both.
     */
    private static final String DOES_NOT_EXIST = "Store Does Not Exist";
    private static final String GET_DIRECTIONS = "Get Directions";
    private static final String SHARE = "Share With Friends";

    /**
     * Entries requested per page. onScroll treats a count that is not a multiple of this as proof
     * that the last page was short and nothing more exists.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Intent extra key under which a caller passes the Serializable Store to show.
     */
    public static final String STORE_CHOSEN = "store";

    private Store currentStore;
    private User currentUser;
    private GridView gridView;
    private ScanAdapter scanAdapter;

    private GoogleAnalyticsTracker tracker;

    /**
     * Set when a page comes back empty. Until reload clears it, onScroll stops requesting pages.
     */
    private boolean noScans;
    /**
     * Entries received since the last reload. It is sent as the offset of the next request, and
     * zero marks the first page.
     */
    private int currentOffset;
    /**
     * Limits the no-connection toast to one per reload once entries are already visible.
     */
    private boolean showedErrorToast;
    private View loadingPanelView;
    private View noConnectionView;
    /**
     * Id of the first entry of the first page. It is passed with every later page request and
     * cleared on reload.
     */
    private Long startingEntry;
    /**
     * Kept so the item click handler can check isShowing and dismiss the dialog itself.
     */
    private AlertDialog menuDialog;
    private View retryButton;
    private String viewSource;
    /**
     * The current page load. startLoadingMore replaces it only when it is absent, cancelled or
     * finished, so repeated scroll events cannot run loads in parallel.
     */
    private StorePricesTask storePricesTask;
    private ViewLocation recentLocation;

    // ImageLoader
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    /**
     * Read once in onCreate and used per tile to choose the image size.
     */
    private float screenDensity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ViewUtils.getGoogleAnalyticsTracker(this);
        imageLoader = ImageLoader.getInstance();
        // Stub, empty and failed images all fall back to the default background colour. RGB_565
        // stores 2 bytes per pixel instead of 4, which halves the memory of cached tiles.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.color.default_bg)
                .showImageForEmptyUri(R.color.default_bg)
                .showImageOnFail(R.color.default_bg)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        setContentView(R.layout.simplegridview);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenDensity = metrics.density;

        // The extra may be absent, so the title is only set when a Store arrived.
        currentStore = (Store)getIntent().getSerializableExtra(StoreViewActivity.STORE_CHOSEN);
        if (currentStore != null) {
            actionBar.setTitle(currentStore.getName());
        }
        // Forwarded unchanged to both API calls and to nothing else.
        viewSource = (String)getIntent().getSerializableExtra("viewSource");
        Preferences preferences = new Preferences(this);
        recentLocation = preferences.getRecentLocation();
        currentUser = preferences.getCurrentUser();


        this.gridView = (GridView)findViewById(R.id.gridview);
        this.gridView.setTextFilterEnabled(false);

        this.loadingPanelView = findViewById(R.id.loading_panel);
        this.noConnectionView = findViewById(R.id.no_connection);
        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // Starts empty; StorePricesTask fills it page by page.
        this.scanAdapter = new ScanAdapter(this, new ArrayList<PriceEntry>());
        this.gridView.setAdapter(scanAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PriceEntry clickedEntry = scanAdapter.getItem(position);
                // Entries without an id are not opened. The event label is the user's email, or
                // "None" when nobody is signed in.
                if (clickedEntry != null && clickedEntry.getId() != null) {
                    if (currentUser == null) {
                        tracker.trackEvent(TRACKER_CATEGORY, "Entry " + clickedEntry.getId().toString(), "None", 0);
                    } else {
                        tracker.trackEvent(TRACKER_CATEGORY, "Entry " + clickedEntry.getId().toString(), currentUser.getEmail(), 0);
                    }
                    // The detail screen receives the entry wrapped in an EntryPair under
                    // "priceEntry", with "Store" as its view source.
                    EntryPair entryPair = new EntryPair();
                    entryPair.setEntry(clickedEntry);
                    Intent intent = new Intent(StoreViewActivity.this, PublicPriceReportActivity.class);
                    intent.putExtra("priceEntry", entryPair);
                    intent.putExtra("viewSource", "Store");
                    startActivity(intent);
                }
            }
        });

        // Registered before the first load so that paging responds as soon as entries appear.
        this.gridView.setOnScrollListener(this);
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Preferences preferences = new Preferences(this);
        // Read again on every resume so a change to the auto-rotate preference takes effect when
        // the user returns.
        if (preferences.isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Pick up a user who may have signed in since this activity started.
        if (this.currentUser == null) {
            currentUser = preferences.getCurrentUser();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracker.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater  = getMenuInflater();
        menuInflater.inflate(R.menu.storeview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar just finishes this activity. Handled items return true; anything
        // else goes to the superclass.
        int id = item.getItemId();
        if (id == R.id.scan) {
            Intent intent = new Intent(this, PriceQueryActivity.class);
            startActivity(intent);
        } else if (id == R.id.options) {
            showStoreMenu();
        } else if (id == R.id.refresh) {
            reload();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showStoreMenu() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(currentStore.getName());

        final CharSequence choices[] = new CharSequence[] {GET_DIRECTIONS, SHARE, DOES_NOT_EXIST};

        alert.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicks arriving after the dialog is no longer showing are ignored. The chosen
                // label decides the action.
                if (menuDialog.isShowing()) {
                    if (GET_DIRECTIONS.equals(choices[which])) {
                        showMap(currentStore);
                    } else if (SHARE.equals(choices[which])) {
                        if (currentUser == null) {
                            tracker.trackEvent(TRACKER_CATEGORY, "Share", "None", 0);
                        } else {
                            tracker.trackEvent(TRACKER_CATEGORY, "Share", currentUser.getEmail(), 0);
                        }
                        shareStore();
                    } else if (DOES_NOT_EXIST.equals(choices[which])) {
                        // Flagging needs an account. Without one the sign-in screen opens, and
                        // onResume picks up the new user on return.
                        if (currentUser == null) {
                            Intent i = new Intent(StoreViewActivity.this, SignInActivity.class);
                            startActivityForResult(i, ViewUtils.SIGN_IN);
                        } else {
                            new MarkIncorrectTask().execute();
                        }
                    }
                    menuDialog.dismiss();
                }
            }
        });
        menuDialog = alert.create();
        menuDialog.show();
    }

    private void showMap(Store store) {
        String uriBegin = "http://maps.google.com/maps?q=";
        String locationTitle = store.getFull_address();
        // An address that starts with a digit and is longer than 5 characters is used as the
        // query, with spaces and commas turned into '+'. For example "12 Main St, Town" becomes
        // "12+Main+St++Town". Anything else falls back to "lat+lng" from the store's coordinates.
        if (locationTitle.matches("^\\d.*") && locationTitle.length() > 5) {
            uriBegin += locationTitle.replace(" ", "+").replace(",", "+");
        } else {
            String lat = store.getLatitude();
            String lng = store.getLongitude();
            uriBegin += lat + "+" + lng;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri data = Uri.parse(uriBegin);
        intent.setData(data);
        // The flag removes the launched map activity from this task when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }

    private void shareStore() {
        // Spaces are stripped from the grade, so " B+ " becomes "B+". An empty result selects the
        // generic invitation message instead of the grade message.
        String grade = currentStore.getGrade().replace(" ", "");
        // The link is built from the site_host string resource and the store id.
        String storeLink = "http://" + getString(R.string.site_host) + "/s/" + currentStore.getId().toString() + "/";
        String shareMessage;
        if ("".equals(grade)) {
            shareMessage = "Use Norvorix to compare prices next time you're at " + currentStore.getName() + ": " + storeLink;
        } else {
            shareMessage = currentStore.getName() + " has a price grade of "
                    + grade + ". Check out what people are scanning: " + storeLink;
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String shareSubject = "Check out " + currentStore.getName() + " on Norvorix";
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // A chooser is used so the user picks the app that sends the text.
        startActivity(Intent.createChooser(shareIntent, "Share using"));
    }

    /**
     * Hides the grid and error view and shows the loading panel. It then empties the adapter and
     * cancels any running page task, because a cancelled AsyncTask does not reach onPostExecute
     * and so cannot append stale results to the cleared list. Finally it resets all paging state
     * before requesting page one.
     */
    private void reload() {
        gridView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
        loadingPanelView.setVisibility(View.VISIBLE);
        scanAdapter.clear();
        scanAdapter.notifyDataSetChanged();
        if (storePricesTask != null) {
            this.storePricesTask.cancel(true);
        }
        this.noScans = false;
        this.showedErrorToast = false;
        this.currentOffset = 0;
        startingEntry = null;
        startLoadingMore();
    }

    private void startLoadingMore() {
        // A new task is created only when none is usable, because an AsyncTask instance can be
        // executed just once.
        if (storePricesTask == null || storePricesTask.isCancelled() || storePricesTask.getStatus() == AsyncTask.Status.FINISHED) {
            storePricesTask = new StorePricesTask();
            storePricesTask.execute();
        }
    }

    private void endLoadingMore(boolean errorState) {
        loadingPanelView.setVisibility(View.GONE);
        // The grid is shown only when it has entries. Scrolling to the top happens while at most
        // one page is loaded, for example at 20 entries but not at 40, so appending later pages
        // keeps the user's position. The call is posted so it runs after the grid has laid out the
        // new data.
        int currentCount = scanAdapter.getCount();
        if (currentCount > 0) {
            gridView.setVisibility(View.VISIBLE);
            if (currentCount <= PAGE_SIZE) {
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(0);
                    }
                });
            }
        }
        // On failure with entries already visible, a single toast appears. With no entries, the
        // full no-connection view appears, and its retry button calls reload.
        if (errorState) {
            if (currentCount > 0 && !showedErrorToast) {
                Toast.makeText(StoreViewActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                showedErrorToast = true;
            } else if (currentCount == 0) {
                noConnectionView.setVisibility(View.VISIBLE);
            }
        }
    }


    private void updateScanTileView(View v, PriceEntry scanOrDeal) {
        TextView overlay = (TextView)v.findViewById(R.id.overlay_text);
        ImageView dealImage = (ImageView)v.findViewById(R.id.image);
        TextView titleView = (TextView)v.findViewById(R.id.headline);
        TextView aboveText = (TextView)v.findViewById(R.id.above_text);
        TextView belowText = (TextView)v.findViewById(R.id.below_text);
        TextView mainText = (TextView)v.findViewById(R.id.highlight_text);

        overlay.setVisibility(View.GONE);
        // Low-density screens get the medium image, others the large one.
        if (screenDensity <= 1.0) {
            imageLoader.displayImage(scanOrDeal.getItem().getImage_medium(), dealImage, displayImageOptions);
        } else {
            imageLoader.displayImage(scanOrDeal.getItem().getImage_large(), dealImage, displayImageOptions);
        }

        titleView.setText(scanOrDeal.getItem().getName());
        aboveText.setText(scanOrDeal.getStatus());
        aboveText.setVisibility(View.VISIBLE);
        belowText.setText(ViewUtils.familiarFormattedDate(scanOrDeal.getDate_observed()));
        belowText.setVisibility(View.VISIBLE);
        mainText.setText(ViewUtils.formatPrice(scanOrDeal.getPrice()));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // More is requested when the last visible item is within 10 of the end, the list is
        // non-empty and the count is an exact multiple of PAGE_SIZE. For example, 40 entries with
        // first visible 28 and 3 visible gives 31 >= 30 and loads. With 35 entries, 35 % 20 = 15,
        // so nothing loads. A final page that is exactly full triggers one more request, which
        // returns empty and sets noScans.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 10
                && !scanAdapter.isEmpty()
                && (scanAdapter.getCount() % PAGE_SIZE) == 0;
        if (loadMore && !noScans) {
            startLoadingMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't care.
    }

    /**
     * Reports the current store to the API with the reason "doesnt_exist", tagged with the client
     * version and view source.
     */
    private class MarkIncorrectTask extends AsyncApiTask<Void, Void, Boolean> {
        public MarkIncorrectTask() {
            super(StoreViewActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On a TechnicalException the base class is told not to show its network error, and
            // the toast below reports a temporary error unless the result is TRUE. On an
            // UnavailableException only the base handling runs, with no toast.
            if (getException() != null && getException() instanceof RestJsonAPI.TechnicalException) {
                setShowNetworkError(false);
            } else if (getException() != null && getException() instanceof RestJsonAPI.UnavailableException) {
                super.onPostExecute(result);
                return;
            }
            super.onPostExecute(result);
            if (Boolean.TRUE.equals(result)) {
                Toast.makeText(StoreViewActivity.this, "Thanks for the feedback!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(StoreViewActivity.this, "Temporary error.", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected String getLoadingString() {
            return "Flagging...";
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the task.
            cancel(true);
        }
        @Override
        protected Boolean doApiCall(NorvorixAPI norvorixAPI, Void... params)
                throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
            norvorixAPI.flagStore(currentStore.getId(), "doesnt_exist", norvorixAPI.getClientVersion(StoreViewActivity.this), viewSource);
            // Success means only that flagStore returned without throwing.
            return true;
        }
    }

    private class StorePricesTask extends AsyncApiTask<Void, Void, List<PriceEntry>> {
        public StorePricesTask() {
            super(StoreViewActivity.this, false, false);
        }

        @Override
        protected void onPostExecute(List<PriceEntry> result) {
            super.onPostExecute(result);
            // A null result means the call failed and leads to the error state. An empty list
            // means the store has no further entries.
            if (result == null) {
                endLoadingMore(true);
            } else {
                if (!result.isEmpty()) {
                    // Only the first page after a reload sets startingEntry, from its first entry.
                    if (StoreViewActivity.this.currentOffset == 0) {
                        startingEntry = result.get(0).getId();
                    }
                    for (PriceEntry res : result) {
                        scanAdapter.add(res);
                    }
                    scanAdapter.notifyDataSetChanged();
                    // The offset advances by the number of entries actually received, so a short
                    // page still leaves the offset matching the adapter count.
                    StoreViewActivity.this.currentOffset = StoreViewActivity.this.currentOffset + result.size();
                } else {
                    noScans = true;
                }
                endLoadingMore(false);
            }
        }
        @Override
        protected List<PriceEntry> doApiCall(NorvorixAPI norvorixAPI, Void... noParams)
                throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
            // All paging state is read from the activity at call time, so reload must reset it
            // before starting a task.
            return norvorixAPI.getStoreEntries(currentStore.getId(), startingEntry, PAGE_SIZE, currentOffset, norvorixAPI.getClientVersion(StoreViewActivity.this), viewSource, recentLocation);
        }
    }

    private class ScanAdapter extends ArrayAdapter<PriceEntry> {
        public ScanAdapter(Context context, List<PriceEntry> values) {
            super(context, R.layout.dealtile, values);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled tile is reused, and dealtile is inflated only when the grid supplies
            // none. Every field is then overwritten by updateScanTileView.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)StoreViewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.dealtile, null);
            }
            PriceEntry scanOrDeal = getItem(position);
            updateScanTileView(v, scanOrDeal);
            return v;
        }
    }

}
