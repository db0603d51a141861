/*
 * Shows keyword product search results as a list of tile rows, with paging and an optional search
 * ad header. A term arrives from the hosting SearchActivity (in onResume and setMenuVisibility),
 * from the action-bar SearchView, or from a dialog. startSearch resets the paging fields, clears
 * the adapter, may load an ad, and starts ProductSearchTask. That task's onPostExecute passes each
 * page to loadResults, which packs entries into rows of numColumns tiles. It then calls
 * endLoading, which picks one of four panels and decides whether paging has ended. onScroll asks
 * for more pages through startLoadingMore, and each request reads the shared fields searchTerm,
 * upcExcludeList, viewSource and partialResults, so onActivityCreated must have built the views
 * and adapter before any search starts.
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
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.List;

public class ItemSearchFragment extends Fragment implements OnScrollListener {

  /**
   * A row whose first object equals one of these strings is mapped by ResultsAdapter to the
   * spinner or error view type instead of a tile row.
   */
  private static final String ERROR = "Error";
  private static final String LOADING = "Loading";
  /**
   * Results are expected in pages of this size, so a loaded count that is an exact multiple
   * suggests more may follow; it also sets how far ahead onScroll starts loading.
   */
  private static final int PAGE_SIZE = 20;

  public static final String SEARCH_QUERY = "searchQuery";

  private static final String TRACKER_CATEGORY = "Product Search";

  private User currentUser;
  private GoogleAnalyticsTracker tracker;

  private ListView listView;
  private ResultsAdapter resultsAdapter;

  private View loadingPanelView;
  private View noConnectionView;

  /**
   * Flat list of every entry loaded for the current term; its size, not the adapter's row count,
   * drives the paging checks in endLoading and onScroll.
   */
  private ArrayList<EntryPair> searchResults;

  /**
   * Once true, onScroll stops requesting pages; resetVariablesForLoading sets it back to false for
   * each new term.
   */
  private boolean noMoreResults;

  /**
   * Tiles per row, used by ResultsAdapter to group entries and by updateDealRow to decide which of
   * deal_3 to deal_6 it touches.
   */
  private int numColumns;
  private float screenDensity;

  private ImageLoader imageLoader;
  private DisplayImageOptions displayImageOptions;

  private ProductSearchTask productSearchTask;

  private TextView noResultsView;

  /**
   * Request parameters for the next page, reset per term by resetVariablesForLoading and read by
   * ProductSearchTask when its API call runs.
   */
  private String searchTerm;
  private String upcExcludeList;
  private String viewSource;
  private boolean partialResults;

  private SearchAdView searchAdView;
  private boolean showAds = false;
  private LinearLayout searchAdMobView;

  /**
   * Held in a field so the dialog's key and button listeners can check isShowing and dismiss it.
   */
  private AlertDialog searchDialog;

  private int adBgColor;

  private int adTextColor;

  private int adLinkColor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The stub, empty-URI and failed-load images are all the default background colour, so a tile
    // never shows a broken image; RGB_565 uses two bytes per pixel instead of ARGB_8888's four.
    super.onCreate(savedInstanceState);

    tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());

    setHasOptionsMenu(true);

    imageLoader = ImageLoader.getInstance();

    displayImageOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.color.default_bg)
        .showImageForEmptyUri(R.color.default_bg)
        .showImageOnFail(R.color.default_bg)
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.gridlistview, container, false);
  }
  
  public void onActivityCreated(Bundle savedInstanceState) {
    // Runs after onCreateView, so getView returns the inflated layout; everything startSearch
    // needs (list, panels, adapter) is created here.
    super.onActivityCreated(savedInstanceState);

    screenDensity = getResources().getDisplayMetrics().density;

    numColumns = ViewUtils.determineNumberOfColumns(getResources().getDisplayMetrics());

    View rootView = getView();
    listView = (ListView) rootView.findViewById(android.R.id.list);

    loadingPanelView = rootView.findViewById(R.id.loading_panel);

    noConnectionView = rootView.findViewById(R.id.no_connection);
    View retryButton = noConnectionView.findViewById(R.id.retry_button);
    retryButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Retries the last term; if no search has run yet, searchTerm is null and startSearch
        // shows the missing-field alert.
        startSearch(searchTerm);
      }
    });

    LayoutInflater layoutInflater = (LayoutInflater) getActivity()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    searchAdMobView = (LinearLayout) layoutInflater.inflate(R.layout.admob, null);
    Preferences prefs = new Preferences(getActivity());
    // Ads need both the preference and an SDK level above 8; otherwise the header stays an empty
    // container.
    showAds = prefs.getShowAds() && (Build.VERSION.SDK_INT > 8);
    adBgColor = prefs.getAdBgColor();
    adTextColor = prefs.getAdTextColor();
    adLinkColor = prefs.getAdLinkColor();
    searchAdMobView.setBackgroundColor(adBgColor);
    // The header is added before setAdapter, the order ListView required on older Android; it
    // counts as a position, so totalItemCount in onScroll includes it.
    listView.addHeaderView(searchAdMobView);

    noResultsView = (TextView) rootView.findViewById(R.id.empty_content);
    noResultsView.setText(R.string.no_results);

    searchResults = new ArrayList<EntryPair>();
    resultsAdapter = new ResultsAdapter();
    listView.setAdapter(resultsAdapter);

    listView.setOnScrollListener(this);
  }

  @Override
  public void onResume() {
    // Starts a search only when the activity's term differs from the one last searched, so
    // returning to the fragment does not fetch the same results again.
    super.onResume();

    // Gets the query from main search activity
    SearchActivity activity = (SearchActivity) getActivity();
    if (activity != null) {
      Preferences prefs = new Preferences(activity);
      if (currentUser == null) {
        currentUser = prefs.getCurrentUser();
      }

      String queryString = activity.getSearchTerm();
      if (queryString != null && !queryString.equals(searchTerm)) {
        startSearch(queryString);
      }
    }
  }

  @Override
  public void onDestroyView() {
    // Detaching the adapter drops the list's reference to it before the view hierarchy is torn
    // down.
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

    // The expandable SearchView is set up only on Honeycomb and later; older devices reach search
    // through the search_items dialog.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);
      final SearchView searchView = (SearchView) searchMenuItem.getActionView();
      searchView.setIconifiedByDefault(true);
      searchView.setSubmitButtonEnabled(true);
      searchView.setQueryHint("Search items");
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newSearchTerm) {
          startSearch(newSearchTerm);
          searchView.clearFocus();
          return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
          return false;
        }
      });

      // Losing focus collapses the widget; gaining focus pre-fills it with the current term so the
      // user can edit it.
      searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (!hasFocus) {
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
    // search_widget is consumed without action because its action view handles input itself; the
    // home button simply finishes the hosting activity.
    switch (item.getItemId()) {
      case R.id.search_widget:
        // Do nothing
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
    // When the menu becomes visible, applies the same term check as onResume; getActivity is null
    // before the fragment is attached, which the null check covers.
    super.setMenuVisibility(visible);

    // Gets the query from main search activity
    SearchActivity activity = (SearchActivity) getActivity();
    if (visible && activity != null) {
      String queryString = activity.getSearchTerm();
      if (queryString != null && !queryString.equals(searchTerm)) {
        startSearch(queryString);
      }
    }
  }

  /**
   * This and the next three methods each leave exactly one of the loading, no-connection,
   * no-results and list views visible.
   */
  private void showLoadingPanel() {
    loadingPanelView.setVisibility(View.VISIBLE);
    noConnectionView.setVisibility(View.GONE);
    noResultsView.setVisibility(View.GONE);
    listView.setVisibility(View.GONE);
  }

  private void showNoConnectionView() {
    loadingPanelView.setVisibility(View.GONE);
    noConnectionView.setVisibility(View.VISIBLE);
    noResultsView.setVisibility(View.GONE);
    listView.setVisibility(View.GONE);
  }

  private void showNoResultsView() {
    loadingPanelView.setVisibility(View.GONE);
    noConnectionView.setVisibility(View.GONE);
    noResultsView.setVisibility(View.VISIBLE);
    listView.setVisibility(View.GONE);
  }

  private void showContentView() {
    loadingPanelView.setVisibility(View.GONE);
    noConnectionView.setVisibility(View.GONE);
    noResultsView.setVisibility(View.GONE);
    listView.setVisibility(View.VISIBLE);
  }

  /**
   * Enter (on key-up) and the Search button both start a search only for non-empty input and then
   * dismiss the dialog. Empty input leaves the dialog open. onKey returns false, so the key still
   * reaches the EditText.
   */
  private void showSearchDialog() {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    final View layout =
        inflater.inflate(
            R.layout.searchdialog,
            (ViewGroup) getActivity().findViewById(R.id.searchdialog));

    alertBuilder.setView(layout);
    alertBuilder.setInverseBackgroundForced(true);
    searchDialog = alertBuilder.create();

    final TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
    TextView messageText = (TextView) layout.findViewById(R.id.message);
    messageText.setVisibility(View.GONE);
    final EditText queryField = (EditText) layout.findViewById(R.id.search_input);
    queryField.setHint(getString(R.string.search_items));
    queryField.setSelectAllOnFocus(true);
    queryField.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (searchDialog.isShowing()) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
              String newSearchTerm = queryField.getText().toString();
              if (newSearchTerm.length() > 0) {
                startSearch(newSearchTerm);
                searchDialog.dismiss();
              }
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
      public void onClick(View view) {
        if (searchDialog.isShowing()) {
          searchDialog.dismiss();
        }
      }
    });

    TextView searchButton = (TextView) layout.findViewById(R.id.ok);
    searchButton.setText("Search");
    searchButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (searchDialog.isShowing()) {
          String newSearchTerm = queryField.getText().toString();
          if (newSearchTerm.length() > 0) {
            startSearch(newSearchTerm);
            searchDialog.dismiss();
          }
        }
      }
    });

    searchDialog.show();
    showKeyboard(queryField);
  }

  private void showKeyboard(final EditText editText) {
    // Focus and the soft keyboard are requested 300 ms later, after searchDialog.show has
    // returned, rather than while the dialog is still being shown.
    editText.postDelayed(new Runnable() {
      @Override
      public void run() {
        editText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, 0);
      }
    }, 300);
  }

  private void startSearch(String newSearchTerm) {
    // An empty or null term shows an alert. The same term is ignored while results are shown or a
    // task runs, but reruns when the list is empty after a failure, which is what makes retry
    // work. For example, searching "shoes" again while its tiles show does nothing.
    if (newSearchTerm == null || newSearchTerm.length() == 0) {
      ViewUtils.showAlertDialog(getActivity(), "Missing field", "Search term required.", null);
    } else if (!(newSearchTerm.equals(searchTerm) && (!(resultsAdapter.isEmpty())
        || isProductSearchTaskRunning()))) {
      SearchActivity activity = (SearchActivity) getActivity();
      activity.setSearchTerm(newSearchTerm);

      // Cancels any page request still in flight before clearing the state it would append to.
      if (isProductSearchTaskRunning()) {
        productSearchTask.cancel(true);
      }

      showLoadingPanel();

      searchResults.clear();
      resetVariablesForLoading(newSearchTerm);
      resultsAdapter.clear();
      resultsAdapter.notifyDataSetChanged();
      // Re-attaching the adapter makes the list rebuild every row from scratch, after the adapter
      // was emptied.
      listView.setAdapter(null);
      listView.setAdapter(resultsAdapter);

      if (showAds) {
        loadAdWithQuery(newSearchTerm);
      }

      productSearchTask = new ProductSearchTask(getActivity());
      productSearchTask.execute();
    }
  }

  private void resetVariablesForLoading(String newSearchTerm) {
    // An empty upcExcludeList means the first page excludes nothing, and a false partialResults
    // sends the default flag with the first request.
    searchTerm = newSearchTerm;
    SearchActivity activity = (SearchActivity) getActivity();
    activity.setSearchTerm(newSearchTerm);
    upcExcludeList = "";
    viewSource = "Search";
    partialResults = false;
    noMoreResults = false;
  }

  private boolean isProductSearchTaskRunning() {
    // A cancelled task that has not yet finished counts as not running, so startLoadingMore and
    // startSearch can start a new one right away.
    return (productSearchTask != null
        && productSearchTask.getStatus() != AsyncTask.Status.FINISHED
        && !productSearchTask.isCancelled());
  }

  private void startLoadingMore() {
    // Allows only one page request at a time; onScroll fires repeatedly while scrolling, so extra
    // calls are ignored here.
    if (!isProductSearchTaskRunning()) {
      productSearchTask = new ProductSearchTask(getActivity());
      productSearchTask.execute();
    }
  }

  /**
   * Runs the search call off the UI thread using the fragment's current paging fields, then
   * updates the list on the UI thread.
   */
  public class ProductSearchTask extends AsyncApiTask<Void, Void, List<EntryPair>> {

    public ProductSearchTask(Activity activity) {
      super(activity, false, false);
    }

    @Override
    protected List<EntryPair> doApiCall(NorvorixAPI api, Void... params)
        throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
      return api.getProductSearchResults(searchTerm,
          upcExcludeList,
          api.getClientVersion(getActivity()),
          viewSource,
          partialResults);
    }

    @Override
    protected void onPostExecute(List<EntryPair> results) {
      super.onPostExecute(results);

      // A null result is treated as a failed request, an empty list as the end of results, and
      // anything else as a new page appended to the list.
      viewSource = "Search";

      if (results == null) {
        endLoading(true);
      } else if (results.isEmpty()) {
        noMoreResults = true;
        endLoading(false);
      } else {
        loadResults(results);
        endLoading(false);
      }
    }
  }

  /**
   * Adds each entry to both the tile rows and the flat searchResults list, whose size drives
   * paging. UPCs are joined with "-", so "A", then "A-B", is sent with the next request to exclude
   * items already shown. partialResults keeps the value of the last entry in the page.
   */
  private void loadResults(List<EntryPair> results) {
    for (EntryPair entry : results) {
      resultsAdapter.addItem(entry);
      searchResults.add(entry);

      // Keep track of UPCs to exclude for paging
      String upc = entry.getEntry().getItem().getUpc();

      partialResults = entry.getPartial_results();

      if ("".equals(upcExcludeList)) {
        upcExcludeList = upc;
      } else {
        upcExcludeList = upcExcludeList + "-" + upc;
      }
    }

    // Notifies the list once for the whole batch rather than once per entry.
    resultsAdapter.notifyDataSetChanged();
  }

  private void endLoading(boolean errorState) {
    // With an error and nothing loaded, shows the retry panel; with results, keeps the list and
    // only toasts the error; with no error and nothing loaded, shows the no-results text. Example:
    // count 27 with partialResults false marks the end, while count 20 with partialResults false
    // leaves paging open.
    int count = searchResults.size();
    if (errorState && count == 0) {
      showNoConnectionView();
    } else {
      if (count > 0) {
        showContentView();

        if (errorState) {
          Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
        }

        // When the count is an exact multiple of PAGE_SIZE, the partialResults flag decides
        // whether more results may follow.
        if (noMoreResults || (count % PAGE_SIZE) != 0 && !partialResults) {
          noMoreResults = true;
        }

      } else {
        showNoResultsView();
      }
    }
  }

  private void loadAdWithQuery(final String queryTerm) {
    // Each search replaces the previous ad view in the header with a new 320 by 60 SearchAdView
    // whose colours come from the preferences read in onActivityCreated.
    searchAdMobView.removeAllViews();
    AdSize adSize = new AdSize(320, 60);
    searchAdView = new SearchAdView(getActivity());
    searchAdView.setAdUnitId(getString(R.string.google_adsense_id));
    searchAdView.setAdSize(adSize);
    searchAdMobView.addView(searchAdView);

    SearchAdRequest.Builder adRequestBuilder = new SearchAdRequest.Builder();

    SearchAdRequest adRequest = adRequestBuilder
        .setBackgroundColor(adBgColor)
        .setHeaderTextColor(adTextColor)
        .setDescriptionTextColor(adTextColor)
        .setAnchorTextColor(adLinkColor)
        .setBorderType(3)
        .setBorderThickness(3)
        .setBorderColor(adBgColor)
        .setQuery(queryTerm)
        .build();

    searchAdView.loadAd(adRequest);
    searchAdView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        // The tracking label joins the query and, when a user is known, that user's email; on
        // failure the ad view is removed so the header is empty.
        String trackerLabel = queryTerm + " Email ";
        if (currentUser != null) {
          trackerLabel += currentUser.getEmail();
        }
        tracker.trackEvent(TRACKER_CATEGORY, "Google Ad", trackerLabel, 0);
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        searchAdMobView.removeView(searchAdView);
      }
    });
  }

  /**
   * Fills tile 1 from index 0 of the row, then each further tile up to numColumns from its index,
   * or clears it and makes it INVISIBLE. INVISIBLE keeps its layout space, so partial rows keep
   * equal tile widths. Clearing matters because recycled rows still hold the previous entry.
   * Example: with 3 columns and a last row of 2 entries, deal_3 is cleared and hidden.
   */
  private void updateDealRow(View dealRow, SparseArray<Object> resultsRow) {
    View dealTile = dealRow.findViewById(R.id.deal_1);
    EntryPair entryPair = (EntryPair) resultsRow.get(0);
    updateTileView(dealTile, entryPair);

    dealTile = dealRow.findViewById(R.id.deal_2);
    if (resultsRow.size() > 1) {
      entryPair = (EntryPair) resultsRow.get(1);
      updateTileView(dealTile, entryPair);
      dealTile.setVisibility(View.VISIBLE);
    } else {
      updateTileView(dealTile, null);
      dealTile.setVisibility(View.INVISIBLE);
    }

    if (numColumns > 2) {
      dealTile = dealRow.findViewById(R.id.deal_3);
      if (resultsRow.size() > 2) {
        entryPair = (EntryPair) resultsRow.get(2);
        updateTileView(dealTile, entryPair);
        dealTile.setVisibility(View.VISIBLE);
      } else {
        updateTileView(dealTile, null);
        dealTile.setVisibility(View.INVISIBLE);
      }
    }

    if (numColumns > 3) {
      dealTile = dealRow.findViewById(R.id.deal_4);
      if (resultsRow.size() > 3) {
        entryPair = (EntryPair) resultsRow.get(3);
        updateTileView(dealTile, entryPair);
        dealTile.setVisibility(View.VISIBLE);
      } else {
        updateTileView(dealTile, null);
        dealTile.setVisibility(View.INVISIBLE);
      }
    }

    if (numColumns > 4) {
      dealTile = dealRow.findViewById(R.id.deal_5);
      if (resultsRow.size() > 4) {
        entryPair = (EntryPair) resultsRow.get(4);
        updateTileView(dealTile, entryPair);
        dealTile.setVisibility(View.VISIBLE);
      } else {
        updateTileView(dealTile, null);
        dealTile.setVisibility(View.INVISIBLE);
      }
    }

    if (numColumns > 5) {
      dealTile = dealRow.findViewById(R.id.deal_6);
      if (resultsRow.size() > 5) {
        entryPair = (EntryPair) resultsRow.get(5);
        updateTileView(dealTile, entryPair);
        dealTile.setVisibility(View.VISIBLE);
      } else {
        updateTileView(dealTile, null);
        dealTile.setVisibility(View.INVISIBLE);
      }
    }
  }

  // Hides the tile's extra texts and binds the entry when entryPair is not null
  private void updateTileView(View dealView, final EntryPair entryPair) {
    TextView overlayTextView = (TextView) dealView.findViewById(R.id.overlay_text);
    overlayTextView.setVisibility(View.GONE);

    ImageView dealImage = (ImageView) dealView.findViewById(R.id.image);
    TextView headlineView = (TextView) dealView.findViewById(R.id.headline);
    TextView aboveTextView = (TextView) dealView.findViewById(R.id.above_text);
    TextView belowTextView = (TextView) dealView.findViewById(R.id.below_text);
    TextView highlightTextView = (TextView) dealView.findViewById(R.id.highlight_text);

    aboveTextView.setVisibility(View.GONE);
    belowTextView.setVisibility(View.GONE);
    highlightTextView.setVisibility(View.GONE);


    if (entryPair != null) {
      PriceEntry entry = entryPair.getEntry();

      // Screens with density below 1.0 load the medium image; all others load the large one.
      if (screenDensity < 1.0) {
        imageLoader.displayImage(entry.getItem().getImage_medium(),
            dealImage, displayImageOptions);
      } else {
        imageLoader.displayImage(entry.getItem().getImage_large(),
            dealImage, displayImageOptions);
      }

      headlineView.setText(entry.getItem().getName());

    }

    // The listener is replaced on every bind, so a recycled tile never opens an older entry.
    // Clicks on empty tiles are ignored. Otherwise the click records the term and UPC, then opens
    // the price report with the entry, source and nest level.
    dealView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (entryPair != null) {
          SearchActivity activity = (SearchActivity) getActivity();
          tracker.trackEvent(TRACKER_CATEGORY, searchTerm, entryPair.getEntry().getItem().getUpc(),
              0);
          Intent intent = new Intent(activity, PublicPriceReportActivity.class);
          intent.putExtra("priceEntry", entryPair);
          intent.putExtra("viewSource", "Search");
          intent.putExtra("nestLevel", activity.getNestLevel());
          startActivity(intent);
        }
      }
    });
  }

  /**
   * Binds error rows; retry reruns the activity's current term, and does nothing when that term is
   * null.
   */
  private void updateNoConnectionView(View noConnectionRow) {
    ((TextView) noConnectionRow.findViewById(R.id.no_connection_text))
        .setText("Couldn't load alerts.");

    View retryButton = noConnectionRow.findViewById(R.id.retry_button);
    retryButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        SearchActivity activity = (SearchActivity) getActivity();
        String queryString = activity.getSearchTerm();
        if (queryString != null) {
          startSearch(queryString);
        }
      }
    });
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {}

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {
    // Loads more when the last visible position is within PAGE_SIZE / (2 * numColumns) positions
    // of the end and the results loaded make a whole number of pages. With 2 columns, loading
    // starts 20 / 4 = 5 positions from the end. totalItemCount includes the ad header view.
    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount
        - (PAGE_SIZE / (2 * numColumns))
        && !resultsAdapter.isEmpty()
        && (searchResults.size() % PAGE_SIZE == 0);
    // A short final page makes the size check false, and noMoreResults covers the case of an empty
    // last page.
    if (loadMore && !noMoreResults) {
      startLoadingMore();
    }
  }

  /** An adapter for ListView that handles multiple view types. */
  private class ResultsAdapter extends BaseAdapter {

    public static final int TYPE_SEARCH_RESULT = 0;

    public static final int TYPE_SPINNER = 1;

    public static final int TYPE_ERROR = 2;

    private ArrayList<SparseArray<Object>> adapterArrayList;
    private LayoutInflater layoutInflater;

    public ResultsAdapter() {
      adapterArrayList = new ArrayList<SparseArray<Object>>();
      layoutInflater = (LayoutInflater) getActivity().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to the last row while it has space, otherwise starts a new row. Example with 2
     * columns: adding a, b, c gives rows [a, b] and [c].
     */
    public void addItem(Object object) {
      boolean needNewRow = false;
      int numRows = getCount();

      // Check for empty adapter edge case
      int lastRow = numRows - 1;
      if (lastRow < 0) {
        needNewRow = true;
      } else {
        SparseArray<Object> resultsRow = adapterArrayList.get(lastRow);
        int numElementsInRow = resultsRow.size();

        if (numElementsInRow <= numColumns - 1) {
          resultsRow.append(numElementsInRow, object);
        } else {
          needNewRow = true;
        }
      }

      if (needNewRow) {
        SparseArray<Object> newRow = new SparseArray<Object>();
        newRow.append(0, object);
        adapterArrayList.add(newRow);
      }
    }

    /**
     * Callers must call notifyDataSetChanged afterwards, as startSearch does.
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

    /**
     * Three types give ListView separate recycling pools, so getView receives a convertView of the
     * matching layout.
     */
    @Override
    public int getViewTypeCount() {
      return 3;
    }

    @Override
    public int getItemViewType(int position) {
      Object firstObject = getItem(position).get(0);
      return getItemViewType(firstObject);
    }

    private int getItemViewType(Object object) {
      int itemType = -1;
      if (object instanceof EntryPair) {
        itemType = TYPE_SEARCH_RESULT;
      } else if (object instanceof String) {
        if (LOADING.equals(object)) {
          itemType = TYPE_SPINNER;
        } else if (ERROR.equals(object)) {
          itemType = TYPE_ERROR;
        }
      }
      return itemType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      int itemType = getItemViewType(position);

      if (v == null) {
        if (itemType == TYPE_SEARCH_RESULT) {
          v = layoutInflater.inflate(R.layout.dealrow, parent, false);
        } else if (itemType == TYPE_SPINNER) {
          v = layoutInflater.inflate(R.layout.loadingpanel, parent, false);
        } else {
          v = layoutInflater.inflate(R.layout.noconnection, parent, false);
        }
      }

      if (itemType == TYPE_SEARCH_RESULT) {
        SparseArray<Object> resultsRow = getItem(position);
        updateDealRow(v, resultsRow);
      } else if (itemType == TYPE_ERROR) {
        updateNoConnectionView(v);
      }

      return v;
    }
  }
}
