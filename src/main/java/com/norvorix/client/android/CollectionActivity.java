/*
 * Shows one collection, passed in through the launching intent, as a paged grid of item tiles
 * under a header with the owner's avatar, the collection name and its follower count. onCreate
 * reads the collection, decides viewSource and nestLevel, builds the header and grid, then calls
 * reload. reload clears shared paging state and starts FetchCollectionContentsTask, which appends
 * each page to the adapter, grows excludeList and hands off to endLoadingMore to choose which
 * panel is visible; onScroll asks for further pages while the last page came back full. Follow,
 * unfollow, edit and delete run as background API tasks whose onPostExecute updates buttons,
 * stored Preferences and the application's sync flags. viewSource and nestLevel are forwarded to
 * every screen this activity starts.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionCategory;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the scroll listener itself so the grid's onScroll callbacks drive paging directly
 * from adapter counts.
 */
public class CollectionActivity extends ActionBarActivity implements
        AbsListView.OnScrollListener {

    /**
     * Event category for the analytics calls made when a tile is tapped and when the collection is
     * shared.
     */
    private static final String TRACKER_CATEGORY = "Collection Contents";

    /**
     * Intent extra key under which onCreate expects the Collection; it is also forwarded to the
     * price report screen when the viewer owns the collection.
     */
    public static final String COLLECTION = "collection";

    /**
     * viewSource value meaning the signed-in user owns this collection; it selects the owner menu,
     * turns the follow button into Share and enables resyncing in onResume.
     */
    public static final String MY_COLLECTIONS = "My Collections";

    public static final String FEATURED_COLLECTIONS = "Featured Collections";

    /**
     * Items requested per fetch; onScroll also uses it to tell whether the last page was full,
     * e.g. 40 items gives 40 % 20 == 0 so more may exist, while 37 does not.
     */
    private static final int PAGE_SIZE = 20;

    private GoogleAnalyticsTracker tracker;

    private Collection collection;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayImageOptions;

    private DisplayImageOptions roundedImageOptions;

    private GridView gridView;

    private TextView emptyContentView;

    private PriceEntryAdapter collectionContentsAdapter;

    private View noConnectionView;

    private View loadingPanelView;

    private View retryButton;

    private View userHeaderView;

    private Button followButton;

    private Button unfollowButton;

    /**
     * Limits the connection-error toast to one per reload while items are already on screen;
     * reload resets it.
     */
    private boolean showedErrorToast;

    /**
     * Set when a fetch returns an empty page; it stops onScroll from requesting more and
     * suppresses the scroll-to-top in endLoadingMore.
     */
    private boolean noItems;

    /**
     * Display density used to pick the tile image size: below 1 takes the medium image, otherwise
     * the large one.
     */
    private float screenDensity;

    private FetchCollectionContentsTask fetchCollectionContentsTask;

    private UnfollowCollectionTask unfollowCollectionTask;

    private FollowCollectionTask followCollectionTask;

    /**
     * Null means nobody is signed in, in which case the follow button opens the sign-in screen
     * instead of following.
     */
    private User currentUser;

    /**
     * Dash-joined UPCs of every item loaded since the last reload, sent with each fetch so already
     * shown items are skipped; null marks the first page.
     */
    private String excludeList;

    /**
     * Context label forwarded to every launched screen and to the contents API call.
     */
    private String viewSource;

    /**
     * Navigation depth of this screen, one more than the value the caller passed; it is forwarded
     * onward and stored after a follow or unfollow.
     */
    private int nestLevel;

    private AlertDialog searchDialog;

    private AlertDialog editCollectionDialog;

    private AlertDialog deleteConfirmationDialog;

    /**
     * Categories whose names fill the edit dialog's spinner; read from Preferences in onResume.
     */
    private ArrayList<CollectionCategory> collectionCategories;

    /**
     * Category chosen in the edit dialog's spinner, or null when nothing matched, in which case
     * the update sends no category id.
     */
    private CollectionCategory collectionCategory;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ViewUtils.getGoogleAnalyticsTracker(this);

        imageLoader = ImageLoader.getInstance();

        // Tiles show the default background colour while loading, for an empty URI and on failure,
        // are cached in memory and on disk, and decode as RGB_565 to use two bytes per pixel
        // instead of four.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.color.default_bg)
                .showImageForEmptyUri(R.color.default_bg)
                .showImageOnFail(R.color.default_bg).cacheInMemory()
                .cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

        // Same caching as the tile options, but drawn as a circle for the owner's avatar and shown
        // as translucent gray when the avatar URI is empty.
        roundedImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.color.default_bg)
                .showImageForEmptyUri(R.color.translucent_gray)
                .showImageOnFail(R.color.default_bg).cacheInMemory()
                .cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 0, Color.BLACK))
                .build();

        setContentView(R.layout.simplegridview);


        final ActionBar actionBar = getSupportActionBar();



        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and simply finishes
        // this activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        screenDensity = getResources().getDisplayMetrics().density;

        currentUser = new Preferences(this).getCurrentUser();

        // The launching intent must carry a Collection under COLLECTION; the title, header,
        // fetches and every task below read it.
        collection = (Collection) getIntent().getExtras().get(COLLECTION);
        actionBar.setTitle(collection.getName());


        // A signed-in viewer whose id equals the collection owner's id is treated as the owner
        // whatever the caller passed; otherwise the caller's viewSource is used unchanged and may
        // be null.
        if ((currentUser != null) && currentUser.getId().equals(collection.getUser_info().getUser_id())) {
            viewSource = MY_COLLECTIONS;
        } else {
            viewSource = (String) getIntent().getSerializableExtra("viewSource");
        }

        // Incoming depth plus one, e.g. a caller passing 2 makes this screen 3; with no extra this
        // screen is 1.
        nestLevel = getIntent().getIntExtra("nestLevel", 0);
        nestLevel++;

        userHeaderView = findViewById(R.id.user_header);
        // Must run after imageLoader, roundedImageOptions, viewSource and currentUser are set,
        // because the header reads all of them.
        loadUserHeaderSection();

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setTextFilterEnabled(false);

        loadingPanelView = findViewById(R.id.loading_panel);
        noConnectionView = findViewById(R.id.no_connection);
        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                reload();
            }
        });
        // Shown by endLoadingMore only when a fetch succeeds and the adapter is still empty.
        emptyContentView = (TextView) findViewById(R.id.empty_content);
        emptyContentView.setText("Nothing collected here yet."
        );

        // The adapter starts empty and is filled only by FetchCollectionContentsTask; reload
        // clears it again.
        collectionContentsAdapter = new PriceEntryAdapter(this,
                R.layout.dealtile, new ArrayList<EntryPair>());
        gridView.setAdapter(collectionContentsAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {
                // A tapped tile logs its UPC and opens the price report with the entry and the
                // navigation context; the collection itself is attached only for the owner.
                final EntryPair entry = collectionContentsAdapter
                        .getItem(position);
                if (entry != null) {
                    tracker.trackEvent(TRACKER_CATEGORY, collection.getName(),
                            entry.getEntry().getItem().getUpc(), 0);

                    Intent intent = new Intent(CollectionActivity.this, PublicPriceReportActivity.class);
                    intent.putExtra("priceEntry", entry);
                    intent.putExtra("viewSource", viewSource);
                    intent.putExtra("nestLevel", nestLevel);
                    if (MY_COLLECTIONS.equals(viewSource)) {
                        intent.putExtra(COLLECTION, collection);
                    }
                    startActivity(intent);
                }
            }
        });
        // Registered after the adapter is set, so onScroll always reads counts from the adapter
        // this activity fills.
        gridView.setOnScrollListener(this);

        // Loads the first page; later pages come from onScroll.
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();

        final Preferences prefs = new Preferences(this);
        // Read on every resume so a change to the auto-rotate setting applies as soon as the user
        // returns to this screen.
        if (prefs.isAutoRotateEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A user who signed in from the follow button is picked up here on return; the category
        // list is refreshed only once a user was already known.
        if (currentUser == null) {
            currentUser = prefs.getCurrentUser();
        } else {
            collectionCategories = prefs.getCollectionCategories();
        }

        // reload own collection contents when collections are out of sync and no fetch is running
        if (MY_COLLECTIONS.equals(viewSource)
                && !((NorvorixApplication) getApplication())
                .getCollectionsSynced()
                && ((fetchCollectionContentsTask == null)
                || (fetchCollectionContentsTask.getStatus() == AsyncTask.Status.FINISHED) || fetchCollectionContentsTask
                .isCancelled())) {
            reload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The analytics tracker is stopped when the activity is destroyed.
        tracker.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 10456 is handled: the returned intent is retargeted
        // at another activity and started; other results are ignored.
        if ((resultCode == RESULT_OK) && (requestCode == 10456)) {
            data.setClass(this, FacebookFriendsActivity.class);
            startActivity(data);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // Owners get collection_menu, everyone else the search, scan, share and refresh menu.
        if (MY_COLLECTIONS.equals(viewSource)) {
            inflater.inflate(R.menu.collection_menu, menu);
        } else
            inflater.inflate(R.menu.search_scan_share_refresh_menu, menu);
        // The SearchView is only wired on Honeycomb and later; on older releases the menu is used
        // as inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // put a search widget in the action bar
            final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);
            final SearchView searchView = (SearchView) searchMenuItem
                    .getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            searchView.setQueryHint("Search items");
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String searchTerm) {

                    // Submitting opens the search, then collapses and clears the widget so it is
                    // closed and empty when the user comes back; returning true marks the submit
                    // handled.
                    startItemSearch(searchTerm);
                    if (searchView.isShown()) {
                        searchMenuItem.collapseActionView();
                        searchView.setQuery("", false);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false leaves query text changes to the widget's default handling.
                    return false;
                }
            });
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The search widget item is consumed without action because its SearchView handles input;
        // every other handled id falls through to return true, and unknown ids go to the
        // superclass.
        if (itemId == R.id.search_widget) {
            return true;
        } else if (itemId == R.id.search_items) {
            showSearchDialog();
        } else if (itemId == R.id.scan) {
            final Intent intent = new Intent(this, PriceQueryActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.share) {
            shareCollection();
        } else if (itemId == R.id.edit) {
            showUpdateCollectionDialog();
        } else if (itemId == R.id.delete) {
            showDeleteConfirmationDialog();
        } else if (itemId == R.id.refresh) {
            reload();
        } else if (itemId == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Fills the header from the collection and wires its buttons; the follow and unfollow fields
     * are assigned here and used later by the follow tasks.
     */
    private void loadUserHeaderSection() {
        ImageView userImageView = (ImageView) userHeaderView.findViewById(R.id.user_image);
        // The avatar loads through the circular options; tapping it opens the owner's collections
        // with the same navigation context.
        imageLoader.displayImage(collection.getUser_info().getUser_image(), userImageView, roundedImageOptions);
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(CollectionActivity.this, UserCollectionsActivity.class);
                intent.putExtra("User Info", collection.getUser_info());
                intent.putExtra("viewSource", viewSource);
                intent.putExtra("nestLevel", nestLevel);
                startActivity(intent);
            }
        });
        TextView collectionNameView = (TextView) userHeaderView.findViewById(R.id.headline);
        collectionNameView.setText(collection.getShort_name());

        TextView collectionFollowersView = (TextView) userHeaderView.findViewById(R.id.byline);
        collectionFollowersView.setText(collection.getFollower_count());

        // The follow button has three roles: sign in when no user is known, Share for the owner,
        // otherwise an immediate switch to the unfollow button before the request runs, which
        // FollowCollectionTask undoes on failure.
        followButton = (Button) userHeaderView.findViewById(R.id.follow_button);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (currentUser == null) {
                    Intent intent = new Intent(CollectionActivity.this, SignInActivity.class);
                    startActivity(intent);
                } else if (MY_COLLECTIONS.equals(viewSource)) {
                    shareCollection();
                } else {
                    unfollowButton.setVisibility(View.VISIBLE);
                    followButton.setVisibility(View.GONE);
                    followCollectionTask = new FollowCollectionTask();
                    followCollectionTask.execute();
                }
            }
        });
        // Unfollow likewise swaps the buttons at once and relies on UnfollowCollectionTask to
        // restore them if the request fails.
        unfollowButton = (Button) userHeaderView.findViewById(R.id.unfollow_button);
        unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                unfollowButton.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
                unfollowCollectionTask = new UnfollowCollectionTask();
                unfollowCollectionTask.execute();
            }
        });
        // Initial state: the owner sees only the button relabelled Share, other viewers see follow
        // or unfollow according to the collection's followed flag.
        if (MY_COLLECTIONS.equals(viewSource)) {
            followButton.setVisibility(View.VISIBLE);
            followButton.setText("Share");
            unfollowButton.setVisibility(View.GONE);
        } else if (collection.getFollowed()) {
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            unfollowButton.setVisibility(View.GONE);
        }


        // Tapping the header outside the avatar opens the follower list for this collection, with
        // viewSource fixed to "Followers".
        userHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(CollectionActivity.this, UserListActivity.class);
                intent.putExtra("Collection", collection);
                intent.putExtra("viewSource", "Followers");
                intent.putExtra("nestLevel", nestLevel);
                startActivity(intent);
            }
        });
    }

    /**
     * Each call builds a new dialog and replaces searchDialog, which the listeners below read, so
     * they always act on the dialog currently open.
     */
    private void showSearchDialog() {
        // custom dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.searchdialog,
                (ViewGroup) findViewById(R.id.searchdialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        searchDialog = builder.create();

        TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
        TextView dialogMessage = (TextView) layout.findViewById(R.id.message);
        dialogMessage.setVisibility(View.GONE);
        final EditText queryField = (EditText) layout
                .findViewById(R.id.search_input);
        queryField.setHint(getString(R.string.search_items));
        queryField.setSelectAllOnFocus(true);
        // Enter on key-up starts a search and closes the dialog only when the field is not empty;
        // returning false lets the field still process the key.
        queryField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode,
                                 final KeyEvent event) {
                if (searchDialog.isShowing()
                        && (event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    final String searchTerm = queryField.getText()
                            .toString();
                    if (searchTerm.length() > 0) {
                        startItemSearch(searchTerm);
                        searchDialog.dismiss();
                    }
                }

                return false;
            }
        });

        dialogTitle.setText(R.string.search_items);
        final TextView cancelButton = (TextView) layout
                .findViewById(R.id.cancel);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
            }
        });
        final TextView searchButton = (TextView) layout
                .findViewById(R.id.ok);
        searchButton.setText("Search");
        // The Search button follows the same rule as Enter: empty text keeps the dialog open and
        // does nothing.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (searchDialog.isShowing()) {
                    final String searchTerm = queryField.getText()
                            .toString();
                    if (searchTerm.length() > 0) {
                        startItemSearch(searchTerm);
                        searchDialog.dismiss();
                    }
                }
            }
        });
        searchDialog.show();
        // Called after show so the field is inside an attached window when focus and the keyboard
        // are requested.
        showKeyboard(queryField);

    }

    /**
     * Waits 300 ms so the dialog is laid out before the field takes focus and the input method is
     * asked to show the keyboard.
     */
    private void showKeyboard(final EditText editText) {
        editText.postDelayed(new Runnable() {
            public void run() {
                editText.requestFocus();
                final InputMethodManager mgr = (InputMethodManager) CollectionActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, 0);
            }
        }, 300);

    }

    /**
     * Starts the search screen with ACTION_SEARCH, the query text and this screen's viewSource and
     * nestLevel.
     */
    private void startItemSearch(final String searchTerm) {
        final Intent searchIntent = new Intent(this, SearchActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra("query", searchTerm);
        searchIntent.putExtra("viewSource", viewSource);
        searchIntent.putExtra("nestLevel", nestLevel);
        startActivity(searchIntent);
    }

    private void shareCollection() {
        // Logs the share with a label of id and name, e.g. id 42 named Shoes gives "42 - Shoes",
        // then hands the collection to ViewUtils.
        tracker.trackEvent(TRACKER_CATEGORY, "Share",
                Long.toString(collection.getId()) + " - " + collection.getName(), 0);
        ViewUtils.shareCollection(collection, this);
    }

    /**
     * Builds the edit dialog prefilled from the collection; confirming by Enter or OK starts
     * UpdateCollectionTask with the typed name, the chosen category and the alert checkbox.
     */
    private void showUpdateCollectionDialog() {
        // custom dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.collectiondialog,
                (ViewGroup) findViewById(R.id.collectiondialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        editCollectionDialog = builder.create();

        TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
        dialogTitle.setText("Edit Collection");

        final CheckBox priceAlertsCheckbox = (CheckBox) layout
                .findViewById(R.id.checkbox);
        priceAlertsCheckbox.setChecked(collection.getTrack());

        final Spinner categorySpinner = (Spinner) layout.findViewById(R.id.category_spinner);
        // Position 0 is the "Choose Category" placeholder, so category i from collectionCategories
        // sits at spinner position i + 1.
        ArrayList<String> collectionCategoryNames = new ArrayList<String>();
        collectionCategoryNames.add("Choose Category");
        for (CollectionCategory category : collectionCategories) {
            collectionCategoryNames.add(category.getName());
        }
        ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, collectionCategoryNames);
        categorySpinner.setAdapter(categoriesAdapter);
        // Preselects the collection's current category by looking its name up in the adapter.
        categorySpinner.setSelection(categoriesAdapter.getPosition(collection.getCollectionCategory().getName()));
        // Cleared so a choice from an earlier dialog is not reused; CategorySelectedListener sets
        // it when the spinner reports a selection.
        collectionCategory = null;
        categorySpinner.setOnItemSelectedListener(new CategorySelectedListener());

        final EditText collectionNameField = (EditText) layout
                .findViewById(R.id.name_input);
        collectionNameField.setHint("Collection Name");
        collectionNameField.setText(collection.getName());
        collectionNameField.setSelectAllOnFocus(true);
        collectionNameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode,
                                 final KeyEvent event) {
                if (editCollectionDialog.isShowing()
                        && (event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    final String collectionName = collectionNameField.getText()
                            .toString();
                    final boolean automaticPriceAlerts = priceAlertsCheckbox.isChecked();
                    // An empty name keeps the dialog open and sends nothing.
                    if (collectionName.length() > 0) {
                        UpdateCollectionTask updateCollectionTask = new UpdateCollectionTask(collectionName, collectionCategory, automaticPriceAlerts);
                        updateCollectionTask.execute();
                        editCollectionDialog.dismiss();
                    }
                }

                return false;
            }
        });

        final TextView cancelButton = (TextView) layout
                .findViewById(R.id.cancel);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (editCollectionDialog.isShowing()) {
                    editCollectionDialog.dismiss();
                }
            }
        });
        final TextView okButton = (TextView) layout
                .findViewById(R.id.ok);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (editCollectionDialog.isShowing()) {
                    final String collectionName = collectionNameField.getText()
                            .toString();
                    final boolean automaticPriceAlerts = priceAlertsCheckbox.isChecked();
                    if (collectionName.length() > 0) {
                        UpdateCollectionTask updateCollectionTask = new UpdateCollectionTask(collectionName, collectionCategory, automaticPriceAlerts);
                        updateCollectionTask.execute();
                        editCollectionDialog.dismiss();
                    }
                }
            }
        });
        editCollectionDialog.show();
        showKeyboard(collectionNameField);

    }

    /**
     * Confirming with OK starts DeleteCollectionTask and closes the dialog; that task finishes
     * this activity once the delete succeeds.
     */
    private void showDeleteConfirmationDialog() {
        // custom dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.actiondialog,
                (ViewGroup) findViewById(R.id.actiondialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        deleteConfirmationDialog = builder.create();

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView message = (TextView) layout.findViewById(R.id.message);
        TextView okButton = (TextView) layout.findViewById(R.id.ok);
        TextView cancelButton = (TextView) layout.findViewById(R.id.cancel);

        title.setText("Delete Collection");
        okButton.setText("OK");
        cancelButton.setText("Cancel");
        message.setText("Are you sure you want to delete this collection?");

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteConfirmationDialog.isShowing()) {
                    DeleteCollectionTask deleteCollectionTask = new DeleteCollectionTask();
                    deleteCollectionTask.execute();
                    deleteConfirmationDialog.dismiss();
                }
            }
        });
        cancelButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (deleteConfirmationDialog.isShowing()) {
                            deleteConfirmationDialog.dismiss();
                        }
                    }
                });
        deleteConfirmationDialog.show();
    }


    /**
     * Shows only the loading panel, drops all loaded items and paging state, then starts a fresh
     * first-page fetch.
     */
    private void reload() {
        gridView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.GONE);
        emptyContentView.setVisibility(View.GONE);
        loadingPanelView.setVisibility(View.VISIBLE);

        if (fetchCollectionContentsTask != null) {
            // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so an older
            // page can never be appended to the cleared adapter.
            fetchCollectionContentsTask.cancel(true);
        }

        final ActionBar actionBar = getSupportActionBar();
        // The title is refreshed because UpdateCollectionTask may have replaced the collection
        // with a renamed one.
        actionBar.setTitle(collection.getName());

        // Reset state
        excludeList = null;
        noItems = false;
        showedErrorToast = false;
        // Once cleared, the adapter is empty and onScroll requests nothing until the first page
        // has been added.
        collectionContentsAdapter.clear();
        collectionContentsAdapter.notifyDataSetChanged();

        startLoadingMore();
    }

    private void startLoadingMore() {
        // Starts a fetch only when none is running (a cancelled one no longer counts), so the many
        // onScroll callbacks near the end of the list don't launch parallel requests for the same
        // page.
        if ((fetchCollectionContentsTask == null)
                || (fetchCollectionContentsTask.getStatus() != AsyncTask.Status.RUNNING)
                || fetchCollectionContentsTask.isCancelled()) {
            // A new instance is created each time because an AsyncTask can be executed only once.
            fetchCollectionContentsTask = new FetchCollectionContentsTask();
            fetchCollectionContentsTask.execute();
        }

    }

    /**
     * Chooses the visible panel from the adapter count and the error flag after each fetch
     * finishes, successfully or not.
     */
    private void endLoadingMore(final boolean errorState) {
        loadingPanelView.setVisibility(View.GONE);
        final int count = collectionContentsAdapter.getCount();
        if (count > 0) {
            gridView.setVisibility(View.VISIBLE);
            userHeaderView.setVisibility(View.VISIBLE);
            // Only the first page scrolls to the top: after a first page of 20 the count is 20 and
            // the grid is reset, after a second page the count is 40 and the user's position is
            // kept.
            if ((count <= PAGE_SIZE) && !noItems) {
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(0);
                    }
                });
            }
        } else if (!errorState) {
            gridView.setVisibility(View.GONE);
            emptyContentView.setVisibility(View.VISIBLE);
            userHeaderView.setVisibility(View.GONE);
        }

        // On error with items already shown, a single toast per reload; with nothing shown, the
        // no-connection panel with its retry button replaces the grid.
        if (errorState) {
            if ((count > 0) && (!showedErrorToast)) {
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT)
                        .show();
                showedErrorToast = true;
            } else if (count == 0) {
                noConnectionView.setVisibility(View.VISIBLE);
                userHeaderView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills a possibly recycled tile: only the image is shown, and every text view is hidden each
     * time so no text left from an earlier item remains.
     */
    private void updateTileView(final View tileView, final EntryPair entryPair) {
        final TextView overlayText = (TextView) tileView
                .findViewById(R.id.overlay_text);
        final ImageView imageView = (ImageView) tileView
                .findViewById(R.id.image);
        final TextView headlineText = (TextView) tileView
                .findViewById(R.id.headline);
        final TextView aboveText = (TextView) tileView
                .findViewById(R.id.above_text);
        final TextView belowText = (TextView) tileView
                .findViewById(R.id.below_text);
        final TextView highlightText = (TextView) tileView
                .findViewById(R.id.highlight_text);

        final PriceEntry priceEntry = entryPair.getEntry();

        overlayText.setVisibility(View.GONE);

        // Density 0.75 takes the medium image; 1.0 and above take the large one.
        if (screenDensity < 1) {
            imageLoader.displayImage(priceEntry.getItem().getImage_medium(),
                    imageView, displayImageOptions);
        } else {
            imageLoader.displayImage(priceEntry.getItem().getImage_large(),
                    imageView, displayImageOptions);
        }

        headlineText.setVisibility(View.GONE);
        aboveText.setVisibility(View.GONE);
        belowText.setVisibility(View.GONE);
        highlightText.setVisibility(View.GONE);


    }

    /**
     * Fetches one page of the collection's contents; onPostExecute appends it to the adapter and
     * extends excludeList.
     */
    public class FetchCollectionContentsTask extends
            AsyncApiTask<Void, Void, List<EntryPair>> {
        public FetchCollectionContentsTask() {
            super(CollectionActivity.this, false, false);
        }

        @Override
        protected List<EntryPair> doApiCall(final NorvorixAPI api,
                                               final Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            // Asks for up to PAGE_SIZE items of this collection, leaving out those in excludeList,
            // along with the client version and viewSource.
            return api.getCollectionContents(collection.getId(), PAGE_SIZE,
                    excludeList, api.getClientVersion(CollectionActivity.this), viewSource);
        }

        @Override
        protected void onPostExecute(final List<EntryPair> result) {
            super.onPostExecute(result);

            // A null result marks a failed call and is reported as an error; any list, even an
            // empty one, counts as success.
            if (result != null) {
                // An empty page sets noItems, which stops onScroll from asking again.
                if (result.isEmpty()) {
                    noItems = true;
                }
                for (int i = 0; i < result.size(); i++) {
                    final EntryPair entryPair = result.get(i);
                    collectionContentsAdapter.add(entryPair);
                    // Each UPC is appended with a dash separator, e.g. first 111 then 222 gives
                    // "111-222".
                    if (excludeList == null) {
                        excludeList = entryPair.getEntry().getItem().getUpc();
                    } else {
                        excludeList = excludeList + "-"
                                + entryPair.getEntry().getItem().getUpc();
                    }
                }

                endLoadingMore(false);
            } else {
                endLoadingMore(true);
            }

        }


    }


    /**
     * Requests the next page when the last visible tile is within 10 of the end, the adapter has
     * items and its count is a multiple of PAGE_SIZE; startLoadingMore prevents a second request
     * while one is running.
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {

        // Example: with 20 items, first visible 6 plus 6 visible gives 12, which is at least 20 -
        // 10, and 20 % 20 == 0, so more is loaded; with 37 items 37 % 20 is 17 and nothing is
        // asked.
        final boolean loadMore = ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 10))
                && !collectionContentsAdapter.isEmpty()
                && (collectionContentsAdapter.getCount() % PAGE_SIZE == 0);

        if (loadMore && !noItems) {
            startLoadingMore();
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view,
                                     final int scrollState) {

    }

    /**
     * Reuses convertView when the grid provides one and otherwise inflates a dealtile;
     * updateTileView then overwrites its contents for the position.
     */
    private class PriceEntryAdapter extends ArrayAdapter<EntryPair> {

        public PriceEntryAdapter(final Context context,
                                 final int textViewResourceId,
                                 final List<EntryPair> entries) {
            super(context, R.layout.dealtile, entries);
        }

        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.dealtile, parent, false);
            }

            final EntryPair entryPair = getItem(position);
            updateTileView(v, entryPair);
            return v;
        }
    }

    /**
     * Sends the edited name, category and price-alert setting; on success it stores the returned
     * collection and refreshes the title and header.
     */
    private class UpdateCollectionTask extends
            AsyncApiTask<Void, Void, Collection> {

        private String newName;

        /**
         * Stays null when no category was matched, so none is sent.
         */
        private Long collectionCategoryId;

        private boolean automaticPriceAlerts;

        /**
         * Set when the API reports a name conflict; onPostExecute checks it before looking at the
         * result.
         */
        private boolean collectionAlreadyExists;

        public UpdateCollectionTask(final String collectionName, final CollectionCategory category, final boolean setPriceAlerts) {
            super(CollectionActivity.this, false, true);
            newName = collectionName;
            if (category != null) {
                collectionCategoryId = category.getId();
            }
            automaticPriceAlerts = setPriceAlerts;

        }

        @Override
        protected Collection doApiCall(final NorvorixAPI api,
                                          final Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            Collection updatedCollection = null;
            try {
                // When the name is unchanged, null is sent in its place so only the category and
                // alert setting are updated; otherwise the new name is included.
                updatedCollection = (collection.getName().equals(newName)) ?
                        api.updateCollection(collection.getId(), null, collectionCategoryId, automaticPriceAlerts)
                        : api.updateCollection(collection.getId(), newName, collectionCategoryId, automaticPriceAlerts);
            } catch (NorvorixAPI.CollectionConflictException e) {
                collectionAlreadyExists = true;
            }
            return updatedCollection;
        }

        @Override
        protected void onPostExecute(final Collection result) {
            super.onPostExecute(result);

            // The conflict alert takes priority; on success the collections and alerts are marked
            // out of sync, and a null result without a conflict shows a network error.
            if (collectionAlreadyExists) {
                ViewUtils.showAlertDialog(CollectionActivity.this, "Error", "Collection named " + newName + " already exists.", null);
            } else if (result != null) {
                ((NorvorixApplication) getApplication())
                        .setCollectionsSynced(false);
                ((NorvorixApplication) getApplication())
                        .setAlertsSynced(false);
                final Preferences prefs = new Preferences(CollectionActivity.this);
                final ArrayList<Collection> myCollections = prefs.getMyCollections();
                // Removes the stored copy with the same id; breaking right after the remove keeps
                // the loop from stepping its iterator past the change.
                for (Collection myCollection : myCollections) {
                    if (myCollection.getId().equals(collection.getId())) {
                        myCollections.remove(myCollection);
                        break;
                    }
                }

                // The returned collection is appended, so the stored list holds it once, at the
                // end, in place of the old copy.
                myCollections.add(result);
                prefs.setMyCollections(myCollections);

                // Later fetches, menu actions and the header now use the updated collection.
                collection = result;

                getSupportActionBar().setTitle(collection.getName());
                TextView collectionNameView = (TextView) userHeaderView.findViewById(R.id.headline);
                collectionNameView.setText(collection.getShort_name());

                Toast.makeText(CollectionActivity.this, "Collection updated",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CollectionActivity.this, "Network Error",
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected String getLoadingString() {
            return "Updating...";
        }


    }

    /**
     * Deletes the collection on the server; only a true result removes the stored copy, marks
     * collections unsynced and finishes this activity.
     */
    private class DeleteCollectionTask extends
            AsyncApiTask<Void, Void, Boolean> {

        public DeleteCollectionTask() {
            super(CollectionActivity.this, false, true);
        }

        @Override
        protected Boolean doApiCall(final NorvorixAPI api,
                                         final Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            return api.deleteCollection(collection.getId());
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // A null or false result keeps the screen open with a network error toast.
            if ((result != null) && result) {
                Toast.makeText(CollectionActivity.this, "Deleted " + collection.getName(),
                        Toast.LENGTH_SHORT).show();
                final Preferences prefs = new Preferences(CollectionActivity.this);
                final ArrayList<Collection> myCollections = prefs.getMyCollections();
                for (Collection myCollection : myCollections) {
                    if (myCollection.getId().equals(collection.getId())) {
                        myCollections.remove(myCollection);
                        break;
                    }
                }
                prefs.setMyCollections(myCollections);
                ((NorvorixApplication) getApplication())
                        .setCollectionsSynced(false);
                finish();
            } else {
                Toast.makeText(CollectionActivity.this, "Network Error",
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected String getLoadingString() {
            return "Deleting...";
        }


    }

    /**
     * Follows the collection; the buttons were already swapped when the user tapped, so only a
     * failure changes them back here.
     */
    private class FollowCollectionTask extends
            AsyncApiTask<Void, Void, Boolean> {

        public FollowCollectionTask() {
            super(CollectionActivity.this, false, false);
        }

        @Override
        protected Boolean doApiCall(final NorvorixAPI api,
                                         final Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            return api.createFollow(collection.getId(), null);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // A null or false result restores the follow button and shows a network error; success
            // stores nestLevel in Preferences.
            if ((result == null) || !result) {
                unfollowButton.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
                Toast.makeText(CollectionActivity.this, "Network Error",
                        Toast.LENGTH_SHORT).show();
            } else {
                Preferences prefs = new Preferences(CollectionActivity.this);
                prefs.setFollowNestLevel(nestLevel, CollectionActivity.this);
            }

        }


    }

    /**
     * Stops following the collection; the buttons were already swapped on tap, so only a failure
     * restores them.
     */
    private class UnfollowCollectionTask extends
            AsyncApiTask<Void, Void, Boolean> {

        public UnfollowCollectionTask() {
            super(CollectionActivity.this, false, false);
        }

        @Override
        protected Boolean doApiCall(final NorvorixAPI api,
                                         final Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            return api.stopFollow(collection.getId(), null);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // A null or false result shows the unfollow button again with a network error; success
            // stores nestLevel in Preferences.
            if ((result == null) || !result) {
                unfollowButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.GONE);
                Toast.makeText(CollectionActivity.this, "Network Error",
                        Toast.LENGTH_SHORT).show();
            } else {
                Preferences prefs = new Preferences(CollectionActivity.this);
                prefs.setFollowNestLevel(nestLevel);
            }

        }


    }

    /**
     * Maps the spinner's selected text back to a category by name, taking the first match.
     */
    private class CategorySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // The placeholder or any name without a matching category leaves collectionCategory
            // null.
            final String categoryString = parent.getItemAtPosition(pos).toString();
            collectionCategory = null;
            for (CollectionCategory category : collectionCategories) {
                if (categoryString.equals(category.getName())) {
                    collectionCategory = category;
                    break;
                }
            }
        }

        /**
         * Nothing is changed here, so the last matched category stays in place.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }


}
