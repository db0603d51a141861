/*
 * Shows a browse screen that lists visible collection categories and then online stores as rows of
 * image tiles, with item search from the action bar or a dialog. The report comes from the API
 * through BrowseReportTask, and loadBrowseReport also stores it on the application object, so a
 * recreated view can refill the list without a network call. The flow is: onActivityCreated picks
 * between the cached report, waiting for a running task, or reload(). reload() then runs the task,
 * whose onPostExecute calls loadBrowseReport, which feeds the adapter. The adapter groups items
 * into rows of numColumns, and getView hands each row to the header, category or store helpers.
 * numColumns and screenDensity are set in onActivityCreated before any row is built, and the
 * adapter and row helpers both read them.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.BrowseReport;
import com.norvorix.client.model.CollectionCategory;
import com.norvorix.client.model.OnlineStore;

import java.util.ArrayList;

public class BrowseFragment extends Fragment
{

    /**
     * The list, loading panel and no-connection panel are looked up in onActivityCreated;
     * setListShown and showNoConnectionView switch between them so only one of the three is
     * visible.
     */
    private ListView listView;
    private View loadingPanelView;
    private View noConnectionView;
    private View retryButton;

    private GoogleAnalyticsTracker tracker;
    /**
     * Tiles per row, taken from the display metrics; addItem caps each row at this size, and the
     * row helpers only touch tiles three to six when it is larger than two to five.
     */
    private int numColumns;
    /**
     * Display density; below 1.0 the tiles load the smaller image variant (medium category image,
     * large store logo), otherwise the next size up.
     */
    private float screenDensity;

    /**
     * The last report loaded, shared with the application object so it outlives this view.
     */
    private BrowseReport browseReport;
    /**
     * The task in flight, if any; reload cancels it before starting a new one.
     */
    private BrowseReportTask browseReportTask;

    /**
     * Created once per fragment instance and kept across onDestroyView, so onActivityCreated can
     * reattach rows that were already built.
     */
    private CategoriesAndStoresAdapter categoriesAndStoresAdapter;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    /**
     * Replaced on each showSearchDialog call; the dialog's listeners check isShowing on it before
     * acting.
     */
    private AlertDialog searchDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());
        
        setHasOptionsMenu(true);

        imageLoader = ImageLoader.getInstance();
        // Missing, empty and failed images all fall back to the default background color; RGB_565
        // stores two bytes per pixel instead of four, which halves bitmap memory for the tile
        // images.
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
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.gridlistview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Both values must be set before the adapter is filled, because addItem splits rows by
        // numColumns and the tile helpers choose images by density.
        screenDensity = getResources().getDisplayMetrics().density;
        numColumns = ViewUtils.determineNumberOfColumns(getResources().getDisplayMetrics());

        View rootView = getView();
        listView = (ListView) rootView.findViewById(android.R.id.list);
        loadingPanelView = rootView.findViewById(R.id.loading_panel);
        
        noConnectionView = rootView.findViewById(R.id.no_connection);
        retryButton = noConnectionView.findViewById(R.id.retry_button);

        // set click listener on retry button
        retryButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                reload();
            }
        });

        // If we're recreating the view, just reapply the last report
        boolean needsReload = false;
        boolean needsWaitForLoad = false;
        boolean isOffline = false;

        // Non-null once loadBrowseReport has stored a report on the application in this process.
        browseReport = ((NorvorixApplication) getActivity().getApplication()).getBrowseReport();

        // The adapter survives view recreation while the fragment instance lives, so only a first
        // creation builds a new one.
        if(categoriesAndStoresAdapter == null)
        {
            categoriesAndStoresAdapter = new CategoriesAndStoresAdapter();
        }
        listView.setAdapter(categoriesAndStoresAdapter);

        // A non-empty adapter already holds rows from an earlier load; all flags stay false and
        // the list is simply shown.
        if(categoriesAndStoresAdapter.isEmpty())
        {
            if(browseReport != null)
            {
                categoriesAndStoresAdapter.clear();
                // Rebuilds the rows from the cached report without touching the network.
                loadBrowseReport();
            }
            else if(browseReportTask != null
                    && (browseReportTask.getStatus() != AsyncTask.Status.FINISHED && !browseReportTask.isCancelled()))
            {
                // A task that is neither finished nor cancelled will call setListShown(true) in
                // onPostExecute, so only the spinner is shown here.
                needsWaitForLoad = true;
            }
            else
            {
                // No cached report and no running task: a fresh fetch is needed.
                needsReload = true;
            }
        }

        if(needsReload)
        {
            reload();
        }
        else if(isOffline)
        {
            showNoConnectionView();
        }
        else if(needsWaitForLoad)
        {
            setListShown(false);
        }
        else
        {
            setListShown(true);
        }
    }

    @Override
    public void onDestroyView() {
    	// Detaches the long-lived adapter from the list view that is being destroyed;
    	// onActivityCreated sets it again on the new list.
    	listView.setAdapter(null);
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        // Stops the tracker obtained in onCreate.
        if(tracker != null) {
            tracker.stop();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.homefragment_menu, menu);
        
        // Get the search menu item and setup querying when typed
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            final MenuItem searchMenuItem = menu.findItem(R.id.search_widget);
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            searchView.setQueryHint("Search items");
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String searchTerm) {
                    // Launches SearchActivity with the typed query and view source "Browse", then
                    // collapses the action view and empties its query so it is back to the icon on
                    // return; returning true marks the submit as handled.
                    Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                    searchIntent.setAction(Intent.ACTION_SEARCH);
                    searchIntent.putExtra(SearchManager.QUERY, searchTerm);
                    searchIntent.putExtra("viewSource", "Browse");
                    getActivity().startActivity(searchIntent);
                    if(searchView.isShown()) {
                        searchMenuItem.collapseActionView();
                        searchView.setQuery("", false);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false leaves text-change handling to the SearchView itself.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        // The action view handles its own input, so this item is consumed with no further action
        // and the method returns true.
        case R.id.search_widget:
	    		break;
        case R.id.search_items:
        	showSearchDialog();
        	break;
        case R.id.refresh:
            reload();
            break;
        case R.id.scan:
            Intent scanIntent = new Intent(getActivity(), PriceQueryActivity.class);
            startActivity(scanIntent);
            break;
        default:
            // Only ids not listed above fall through to the superclass; every matched case returns
            // true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sets whether the list is shown or not. True to show the list - False to show the
     * loading spinner.
     */
    private void setListShown(boolean shown)
    {
        // The no-connection panel is hidden in both states, so a retry that starts loading clears
        // it.
        noConnectionView.setVisibility(View.GONE);
        if(shown)
        {
            loadingPanelView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else
        {
            loadingPanelView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private void showNoConnectionView()
    {
        noConnectionView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        loadingPanelView.setVisibility(View.GONE);
    }

    /**
     * Create a dialog to input search text.
     */
    private void showSearchDialog()
    {
        // Builds the dialog from the searchdialog layout; searchDialog must be assigned before the
        // listeners below can run, since each of them reads it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.searchdialog,
                (ViewGroup) getActivity().findViewById(R.id.searchdialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        searchDialog = builder.create();

        TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
        TextView dialogMessage = (TextView) layout.findViewById(R.id.message);
        // The message line is unused in this dialog, so it is hidden and only the title and input
        // show.
        dialogMessage.setVisibility(View.GONE);
        final EditText queryField = (EditText) layout.findViewById(R.id.search_input);
        queryField.setHint(getString(R.string.search_items));
        queryField.setSelectAllOnFocus(true);

        queryField.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Reacts only while the dialog is open and only to the key's release, so a single
                // Enter press starts at most one search.
                if(searchDialog.isShowing())
                {
                    if(event.getAction() == KeyEvent.ACTION_UP)
                    {
                        switch(keyCode)
                        {
                        case KeyEvent.KEYCODE_ENTER:
                        {
                            String searchTerm = queryField.getText().toString();
                            // An empty query is ignored and the dialog stays open for more typing.
                            if(searchTerm.length() > 0)
                            {
                                startItemSearch(searchTerm);
                                searchDialog.dismiss();
                            }
                            break;
                        }
                        }
                    }
                }
                // Returning false lets the key event carry on to the text field's normal handling.
                return false;
            }
        });

        dialogTitle.setText(R.string.search_items);
        TextView cancelButton = (TextView) layout.findViewById(R.id.cancel);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Dismisses only a dialog that is still showing.
                if(searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
            }
        });
        TextView searchButton = (TextView) layout.findViewById(R.id.ok);
        searchButton.setText("Search");
        searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(searchDialog.isShowing()) {
                    String searchTerm = queryField.getText().toString();
                    // Same rule as the Enter key: only a non-empty query starts a search and
                    // closes the dialog.
                    if(searchTerm.length() > 0) {
                        startItemSearch(searchTerm);
                        searchDialog.dismiss();
                    }
                }
            }
        });

        searchDialog.show();
        // The keyboard is requested after show() so the input field is on screen when it takes
        // focus.
        showKeyboard(queryField);
    }

    private void showKeyboard(final EditText editText)
    {
        // Posted to the field with a 300 ms delay so focus and the soft input request run on the
        // UI thread after the dialog has appeared.
        editText.postDelayed(new Runnable() {
            public void run()
            {
                editText.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, 0);
            }
        }, 300);

    }

    private void startItemSearch(String searchTerm)
    {
        Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, searchTerm);
        // The dialog path tags the search with view source "Main", while the action-bar path uses
        // "Browse".
        searchIntent.putExtra("viewSource", "Main");
        getActivity().startActivity(searchIntent);
    }

    private void reload()
    {
        if(browseReportTask != null)
        {
            // cancel(true) may interrupt the running call; that task's result is no longer wanted.
            browseReportTask.cancel(true);
        }

        // Clearing and notifying empties the list at once, so old rows are not shown while the new
        // load runs.
        categoriesAndStoresAdapter.clear();
        categoriesAndStoresAdapter.notifyDataSetChanged();

        browseReportTask = null;
        // A new task is built each time because an AsyncTask instance can only be executed once;
        // its onPreExecute shows the spinner.
        browseReportTask = new BrowseReportTask(getActivity());
        browseReportTask.execute();
    }

    private void loadBrowseReport()
    {
        Activity activity = getActivity();
        // Does nothing once the fragment is detached; callers clear the adapter first, since this
        // only appends rows.
        if(activity != null)
        {
            ((NorvorixApplication) activity.getApplication()).setBrowseReport(browseReport);

            // Update the adapter
           
            if(browseReport.getCollection_categories() != null)
            {
                // Only visible categories are added; for example, with numColumns 3 and seven
                // visible categories the rows are three, three and one tile.
                for(CollectionCategory category : browseReport.getCollection_categories())
                {
                    if(category.getVisible()) {
                        categoriesAndStoresAdapter.addItem(category);
                    }
                }
            }

            // preferences caching
            if(browseReport.getCollection_categories() != null && !browseReport.getCollection_categories().isEmpty())
            {
                Preferences prefs = new Preferences(activity);
                prefs.setCollectionCategories(browseReport.getCollection_categories());
            }

            // A String makes a header row of its own; the stores after it start new rows because
            // addItem finds no earlier store row.
            categoriesAndStoresAdapter.addItem("Retailers");
            for(OnlineStore onlineStore : browseReport.getOnline_stores())
            {
                categoriesAndStoresAdapter.addItem(onlineStore);
            }

            categoriesAndStoresAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each list row is a SparseArray holding one to numColumns items of one kind under keys 0
     * upward; a row's view type comes from its first item.
     */
    private class CategoriesAndStoresAdapter extends BaseAdapter
    {
        private ArrayList<SparseArray<Object>> adapterArrayList;
        private LayoutInflater layoutInflater;

        /**
         * View types for category rows, store rows and single-item header rows.
         */
        public static final int TYPE_CATEGORY = 0;
        public static final int TYPE_STORE = 1;
        public static final int TYPE_HEADER = 2;

        public CategoriesAndStoresAdapter()
        {
            super();
            adapterArrayList = new ArrayList<SparseArray<Object>>();
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(Object object)
        {
            // Header items skip the search, so each header always gets a new row of its own.
            int rowId = -1;
            int objectType = getItemViewType(object);
            
            if(objectType != TYPE_HEADER) {
                // The loop keeps the last row whose type matches, so a new item joins the newest
                // row of its kind; with numColumns 2, categories A, B and C give rows [A,B] and
                // [C].
                for (int i = 0; i < getCount(); i++) {
                    if(objectType == getItemViewType(i)) {
                        rowId = i;
                    }
                }
            }

            boolean needNewRow = false;
            
            if(rowId < 0) {
                needNewRow = true;
            }
            else {
                SparseArray<Object> row = adapterArrayList.get(rowId);
                // Appending under key currentItems keeps the keys contiguous from 0, which the row
                // helpers rely on when they read tiles by index.
                int currentItems = row.size();
                if(currentItems < numColumns) {
                    row.append(currentItems, object);
                }
                else {
                    needNewRow = true;
                }
            }
            
            // A new row is needed when no row of this type exists yet or the newest one already
            // holds numColumns items.
            if (needNewRow) {
                SparseArray<Object> newRow = new SparseArray<Object>();
                newRow.append(0, object);
                adapterArrayList.add(newRow);
            }
        }

        public void clear()
        {
            adapterArrayList.clear();
        }

        @Override
        public int getCount()
        {
            return adapterArrayList.size();
        }

        @Override
        public SparseArray<Object> getItem(int index)
        {
            return adapterArrayList.get(index);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids, so ids change whenever the list is rebuilt.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // ListView needs this to be larger than every type getItemViewType returns (0 to 2) so
            // that it can keep a separate pool of recycled views for each type.
            return 4;
        }

        @Override
        public int getItemViewType(int position)
        {
            SparseArray<Object> row = getItem(position);
            // Row type comes from the tile at key 0; addItem only puts items of one type in a row.
            Object tile = row.get(0);
            return getItemViewType(tile);
        }
        
        private int getItemViewType(Object tile) {
            if (tile instanceof CollectionCategory) {
                return TYPE_CATEGORY;
            }
            else if (tile instanceof OnlineStore) {
                return TYPE_STORE;
            }
            else if (tile instanceof String) {
                return TYPE_HEADER;
            }
            else {
                // Objects of any other class map to -1, the value ListView treats as a type it
                // should not recycle.
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            int type = getItemViewType(position);
            
            // ListView only passes back a recycled view of the same type, so a layout only has to
            // be inflated when convertView is null.
            if(rowView == null) {
                if(type == TYPE_HEADER)
                {
                    rowView = layoutInflater.inflate(R.layout.listheader, parent, false);
                }
                else if(type == TYPE_STORE)
                {
                    rowView = layoutInflater.inflate(R.layout.dealrow, parent, false);
                }
                else if(type == TYPE_CATEGORY)
                {
                    rowView = layoutInflater.inflate(R.layout.icontilerow, parent, false);
                }
            }

            SparseArray<Object> row = getItem(position);

            if(type == TYPE_HEADER) {
                // Header rows hold their one String at key 0.
                String headerString = (String) row.get(0);
                updateHeaderView(rowView, headerString);
            }
            else if(type == TYPE_STORE) {
                updateStoreRow(rowView, row);
            }
            else if(type == TYPE_CATEGORY) {
                updateCategoryRow(rowView, row);
            }

            return rowView;
        }
    }

    // START HEADER ROW HELPER FUNCTIONS

    private void updateHeaderView(View headerView, String headerString)
    {
        TextView headerNameView = (TextView) headerView.findViewById(R.id.headername);
        TextView seeMoreButton = (TextView) headerView.findViewById(R.id.seemore);
        headerNameView.setText(headerString);
        
        // The header text is compared with string resources to choose where a tap leads; only
        // these three headers open a screen and show the "see more" label.
        if (headerString.equals(getResources().getString(R.string.my_feed))) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MostLikedActivity.class);
                        intent.putExtra("viewSource", "My-Feed");
                        startActivity(intent);
                }
            });
            headerView.setEnabled(true);
            seeMoreButton.setVisibility(View.VISIBLE);
        }
        else if (headerString.equals(getResources().getString(R.string.most_liked))) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MostLikedActivity.class);
                        intent.putExtra("viewSource", "Liked-Items");
                        startActivity(intent);
                }
            });
            headerView.setEnabled(true);
            seeMoreButton.setVisibility(View.VISIBLE);
        }
        else if(headerString.equals(getResources().getString(R.string.featured_collections)))
        {
        	headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserCollectionsActivity.class);
                        intent.putExtra("viewSource", "All Collections");
                        startActivity(intent);
                }
            });
            headerView.setEnabled(true);
            seeMoreButton.setVisibility(View.VISIBLE);
        }
        else {
            // Any other header, such as the "Retailers" row unless a resource above has the same
            // text, is disabled so that a click listener left on a recycled header view no longer
            // fires.
            headerView.setEnabled(false);
            seeMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tile 1 is always filled; tiles 2 up to numColumns are filled or set INVISIBLE, which keeps
     * their space so a short last row keeps the same column widths; for example, with numColumns 3
     * a row of one shows tile 1 and hides tiles 2 and 3.
     */
    private void updateCategoryRow(View rowView, SparseArray<Object> row)
    {
        View tile1 = rowView.findViewById(R.id.icon_tile_1);
        updateCategoryTile(tile1, (CollectionCategory) row.get(0));
        View tile2 = rowView.findViewById(R.id.icon_tile_2);
        if(row.size() > 1)
        {
            updateCategoryTile(tile2, (CollectionCategory) row.get(1));
            tile2.setVisibility(View.VISIBLE);
        }
        else
        {
            // A null category leaves the recycled tile's old image, text and listener untouched;
            // INVISIBLE hides them and the tile cannot be tapped.
            updateCategoryTile(tile2, null);
            tile2.setVisibility(View.INVISIBLE);
        }

        if(numColumns > 2)
        {
            View tile3 = rowView.findViewById(R.id.icon_tile_3);
            if(row.size() > 2)
            {
                updateCategoryTile(tile3, (CollectionCategory) row.get(2));
                tile3.setVisibility(View.VISIBLE);
            }
            else
            {
                updateCategoryTile(tile3, null);
                tile3.setVisibility(View.INVISIBLE);
            }
        }

        if(numColumns > 3)
        {
            View tile4 = rowView.findViewById(R.id.icon_tile_4);
            if(row.size() > 3)
            {
                updateCategoryTile(tile4, (CollectionCategory) row.get(3));
                tile4.setVisibility(View.VISIBLE);
            }
            else
            {
                updateCategoryTile(tile4, null);
                tile4.setVisibility(View.INVISIBLE);
            }
        }

        if(numColumns > 4)
        {
            View tile5 = rowView.findViewById(R.id.icon_tile_5);
            if(row.size() > 4)
            {
                updateCategoryTile(tile5, (CollectionCategory) row.get(4));
                tile5.setVisibility(View.VISIBLE);
            }
            else
            {
                updateCategoryTile(tile5, null);
                tile5.setVisibility(View.INVISIBLE);
            }
        }

        if(numColumns > 5)
        {
            View tile6 = rowView.findViewById(R.id.icon_tile_6);
            if(row.size() > 5)
            {
                updateCategoryTile(tile6, (CollectionCategory) row.get(5));
                tile6.setVisibility(View.VISIBLE);
            }
            else
            {
                updateCategoryTile(tile6, null);
                tile6.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateCategoryTile(View tile, final CollectionCategory collectionCategory)
    {
        ImageView imageView = (ImageView) tile.findViewById(R.id.image);
        TextView textView = (TextView) tile.findViewById(R.id.name);
        if(collectionCategory != null)
        {
            // Densities below 1.0 load the medium image, and all others load the large one.
            if(screenDensity < 1.0)
            {
                imageLoader.displayImage(collectionCategory.getImage_medium(), imageView, displayImageOptions);
            }
            else
            {
                imageLoader.displayImage(collectionCategory.getImage_large(), imageView, displayImageOptions);
            }
            textView.setText(collectionCategory.getName());

            tile.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Logs the tap, then opens the category with the CollectionCategory object
                    // passed as an extra.
                    tracker.trackEvent("Browse", "Category", collectionCategory.getName(), 0);
                    Intent intent = new Intent(getActivity(), MostLikedActivity.class);
                    intent.putExtra("viewSource", "Categories");
                    intent.putExtra("Category", collectionCategory);
                    startActivity(intent);
                }
            });
        }
    }
    
    // START RETAILER ROW HELPER FUNCTIONS

    private void updateStoreRow(View rowView, SparseArray<Object> row)
    {
        // Same tile layout as category rows but with the deal tile ids; hidden tiles keep their
        // space the same way.
        View tile1 = rowView.findViewById(R.id.deal_1);
        updateStoreTile(tile1, (OnlineStore) row.get(0));
        View tile2 = rowView.findViewById(R.id.deal_2);
        if(row.size() > 1)
        {
            updateStoreTile(tile2, (OnlineStore) row.get(1));
            tile2.setVisibility(View.VISIBLE);
        }
        else
        {
            updateStoreTile(tile2, null);
            tile2.setVisibility(View.INVISIBLE);
        }

        if(numColumns > 2)
        {
            View tile3 = rowView.findViewById(R.id.deal_3);
            if(row.size() > 2)
            {
                updateStoreTile(tile3, (OnlineStore) row.get(2));
                tile3.setVisibility(View.VISIBLE);
            }
            else
            {
                updateStoreTile(tile3, null);
                tile3.setVisibility(View.INVISIBLE);
            }
        }

        if(numColumns > 3)
        {
            View tile4 = rowView.findViewById(R.id.deal_4);
            if(row.size() > 3)
            {
                updateStoreTile(tile4, (OnlineStore) row.get(3));
                tile4.setVisibility(View.VISIBLE);
            }
            else
            {
                updateStoreTile(tile4, null);
                tile4.setVisibility(View.INVISIBLE);
            }
        }

        if(numColumns > 4)
        {
            View tile5 = rowView.findViewById(R.id.deal_5);
            if(row.size() > 4)
            {
                updateStoreTile(tile5, (OnlineStore) row.get(4));
                tile5.setVisibility(View.VISIBLE);
            }
            else
            {
                updateStoreTile(tile5, null);
                tile5.setVisibility(View.INVISIBLE);
            }
        }

        if(numColumns > 5)
        {
            View tile6 = rowView.findViewById(R.id.deal_6);
            if(row.size() > 5)
            {
                updateStoreTile(tile6, (OnlineStore) row.get(5));
                tile6.setVisibility(View.VISIBLE);
            }
            else
            {
                updateStoreTile(tile6, null);
                tile6.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateStoreTile(View tile, final OnlineStore onlineStore)
    {
        TextView overlayText = (TextView) tile.findViewById(R.id.overlay_text);
        ImageView imageView = (ImageView) tile.findViewById(R.id.image);
        TextView nameText = (TextView) tile.findViewById(R.id.headline);
        TextView aboveText = (TextView) tile.findViewById(R.id.above_text);
        TextView belowText = (TextView) tile.findViewById(R.id.below_text);
        TextView highlightText = (TextView) tile.findViewById(R.id.highlight_text);

        // Each bind first hides every text field, so a store tile shows only its logo, even on a
        // recycled view.
        overlayText.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        aboveText.setVisibility(View.GONE);
        belowText.setVisibility(View.GONE);
        highlightText.setVisibility(View.GONE);

        if(onlineStore != null)
        {
            if(screenDensity < 1.0)
            {
                // Lower-density screens get the large logo, and others get the xlarge one.
                imageLoader.displayImage(onlineStore.getRetailer().getLogo_large(), imageView, displayImageOptions);
            }
            else
            {
                imageLoader.displayImage(onlineStore.getRetailer().getLogo_xlarge(), imageView, displayImageOptions);
            }

            tile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Logs the tap, then opens the store's items with the OnlineStore passed as an
                    // extra and view source "Browse".
                    tracker.trackEvent("Browse", "Online Store", onlineStore.getName(), 0);
                    // Intent to display items in this online store
                    Intent intent = new Intent(getActivity(), OnlineStoreBrowseActivity.class);
                    intent.putExtra("onlineStore", onlineStore);
                    intent.putExtra("viewSource", "Browse");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Loads the browse report through AsyncApiTask; as an inner class it calls back into this
     * fragment, so onPostExecute first checks that the activity and view still exist.
     */
    public class BrowseReportTask extends AsyncApiTask<Void, Void, BrowseReport>
    {
        public BrowseReportTask(Activity activity)
        {
            super(activity, false, false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shows the spinner before the call starts.
            setListShown(false);
        }

        @Override
        protected void onPostExecute(BrowseReport result)
        {
            super.onPostExecute(result);
            Activity activity = getActivity();

            if(activity != null)
            {
                // A null result means the load failed; the no-connection panel with its retry
                // button is shown only if the view still exists.
                if(result == null)
                {
                    if(getView() != null)
                    {
                        showNoConnectionView();
                    }
                }
                else
                {
                    browseReport = result;
                    // Fills the adapter even when the view is gone; onActivityCreated then finds a
                    // non-empty adapter and just shows the list.
                    loadBrowseReport();
                    if(getView() != null)
                    {
                        setListShown(true);
                    }
                }
            }
        }

        @Override
        protected BrowseReport doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException
        {
            // The report returned here reaches onPostExecute, where null is handled as a failed
            // load.
            return api.getBrowseReport();
        }
    }
}
