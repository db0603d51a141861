/*
 * Shows the signed-in user's header (name, email, round avatar and item, follower and following
 * counts) above a paged grid of that user's collections, or a sign-in button when Preferences
 * holds no user. reload drives the screen: it reads the user from Preferences, fills the header,
 * starts FetchUserInfoTask, and, when forced or when the application reports collections as
 * unsynced, calls reloadCollections to reset paging and start FetchUserCollectionsTask. Later
 * pages come from onScroll, which reuses the offset and the anchor date fixed by the first page.
 * The collections list is shared with the application object, so a recreated view can refill the
 * grid without a request. CollectionsAdapter packs items into rows of numColumns entries, and the
 * Loading and Error strings act as marker items that become spinner and retry rows.
 */
package com.norvorix.client.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;
import com.norvorix.client.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows user's account information.
 */
public class MeFragment extends Fragment implements OnScrollListener {
    /**
     * Marker items put into the adapter in place of collections; getItemViewType compares a row's
     * first item against these by equals to choose the spinner or the error layout.
     */
    private static final String LOADING = "Loading";
    private static final String ERROR = "Error";
    /**
     * UPDATE_PROFILE is the fourth choice in the user options dialog; VIEW prefixes the three
     * count choices before it.
     */
    private static final String UPDATE_PROFILE = "Update Profile";
    private static final String VIEW = "View ";
    /**
     * Used as the request page size, as the amount currentOffset advances after each successful
     * page, and by onScroll, which only pages while the loaded count is a multiple of it.
     */
    public static final int PAGE_SIZE = 20;
    private GoogleAnalyticsTracker tracker;
    private ListView listView;
    /**
     * After reloadCollections this is the same list instance stored in the application via
     * setMyCollections, so pages appended to it are also visible to onActivityCreated.
     */
    private List<Collection> collections;
    private CollectionsAdapter collectionsAdapter;
    /**
     * Offset of the next page to request. A value of 0 makes the next result replace the adapter
     * contents instead of being appended.
     */
    private int currentOffset;
    /**
     * Update time of the first collection in the first page. It is null for a fresh reload and
     * sent with every page request.
     */
    private String anchorDate;
    /**
     * Re-read from Preferences on every reload; null means nobody is signed in, and the header
     * then shows only the sign-in button.
     */
    private User currentUser;
    /**
     * Starts as the copy saved in Preferences and is replaced when FetchUserInfoTask returns. The
     * count buttons and the options dialog do nothing while it is null.
     */
    private UserInfo currentUserInfo;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private DisplayImageOptions roundedImageOptions;
    /**
     * A new task of each kind is only created when its field is null, finished or cancelled, so
     * these fields keep at most one task of each kind running when started through the guarded
     * paths.
     */
    private FetchUserCollectionsTask fetchUserCollectionsTask;
    private FetchUserInfoTask fetchUserInfoTask;
    private FetchUserProfileTask fetchUserProfileTask;
    private Button signInButton;
    private View myCollectionsHeaderView;
    private Button itemsButton;
    private Button followersButton;
    private Button followingButton;
    /**
     * Set once and not reset anywhere in this class, so the no-connection toast appears at most
     * once per fragment instance.
     */
    private boolean showedErrorToast;
    private View userHeaderView;
    /**
     * Set in onActivityCreated from the display metrics. It fixes how many items go into each
     * adapter row, and updateCollectionRow fills at most six slots.
     */
    private int numColumns;
    private ImageView userImageView;
    private View userContainerView;
    private AlertDialog optionsMenuDialog;
    private AlertDialog searchDialog;
    /**
     * Set when a page comes back empty, which blocks scroll-triggered paging until
     * reloadCollections clears it.
     */
    private boolean noMoreCollections;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ViewUtils.getGoogleAnalyticsTracker(getActivity());
        setHasOptionsMenu(true);
        imageLoader = ImageLoader.getInstance();
        // Options for the grid thumbnails. updateCollectionView passes a null URI for missing
        // images, so empty slots show the translucent gray color, while images still loading or
        // failed show the default background.
        displayImageOptions = new DisplayImageOptions.Builder().showStubImage(R.color.default_bg)
            .showImageForEmptyUri(R.color.translucent_gray).showImageOnFail(R.color.default_bg).cacheInMemory()
            .cacheOnDisc().bitmapConfig(Config.RGB_565).build();

        // Same caching and RGB_565 bitmaps as the thumbnail options, but drawn through
        // CircleBitmapDisplayer so the avatar appears as a circle.
        roundedImageOptions = new DisplayImageOptions.Builder().showStubImage(R.color.default_bg)
            .showImageForEmptyUri(R.color.translucent_gray).showImageOnFail(R.color.default_bg).cacheInMemory()
            .cacheOnDisc().bitmapConfig(Config.RGB_565).displayer(new CircleBitmapDisplayer(Color.WHITE, 0, Color.BLACK))
            .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain a ListView with id android.R.id.list, which
        // onActivityCreated looks up.
        return inflater.inflate(R.layout.gridlistview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        numColumns = ViewUtils.determineNumberOfColumns(getResources().getDisplayMetrics());
        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        userHeaderView = inflater.inflate(R.layout.meheader, (ViewGroup) getActivity().findViewById(R.id.meheader));
        // The header takes adapter position 0 of the list, so totalItemCount in onScroll counts it
        // as one extra row.
        listView.addHeaderView(userHeaderView);
        userImageView = (ImageView) userHeaderView.findViewById(R.id.user_image);
        userContainerView = userHeaderView.findViewById(R.id.user_container);

        // Tapping the user area opens the options dialog only while a user is signed in.
        userContainerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUser != null) {
                    showOptionsMenu();
                }

            }

        });

        signInButton = (Button) userHeaderView.findViewById(R.id.signin_button);
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                startActivity(intent);
            }
        });

        // The items, followers and following buttons each open a list screen for the current user.
        // They do nothing until currentUserInfo has been loaded from Preferences or from
        // FetchUserInfoTask.
        itemsButton = (Button) userHeaderView.findViewById(R.id.items_button);
        itemsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUserInfo != null) {
                    Intent intent = new Intent(getActivity(), MostLikedActivity.class);
                    intent.putExtra("User Info", currentUserInfo);
                    intent.putExtra("viewSource", "User-Feed");
                    startActivity(intent);
                }
            }
        });

        followersButton = (Button) userHeaderView.findViewById(R.id.followers_button);
        followersButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUserInfo != null) {
                    Intent intent = new Intent(getActivity(), UserListActivity.class);
                    intent.putExtra("User Info", currentUserInfo);
                    intent.putExtra("viewSource", "Followers");
                    startActivity(intent);
                }
            }
        });

        followingButton = (Button) userHeaderView.findViewById(R.id.following_button);
        followingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUserInfo != null) {
                    Intent intent = new Intent(getActivity(), UserListActivity.class);
                    intent.putExtra("User Info", currentUserInfo);
                    intent.putExtra("viewSource", "Following");
                    startActivity(intent);
                }
            }
        });

        myCollectionsHeaderView = userHeaderView.findViewById(R.id.mycollections);
        boolean loadNeeded = false;
        // The application holds the list across view recreation, so it may already contain pages
        // fetched by an earlier view of this fragment.
        collections = ((NorvorixApplication) getActivity().getApplication()).getMyCollections();
        // The adapter lives in a field and is only created once. If it still holds rows when the
        // view is recreated, the grid is shown as is and nothing below refills it.
        if (collectionsAdapter == null) {
            collectionsAdapter = new CollectionsAdapter();
        }
        listView.setAdapter(collectionsAdapter);
        // Three cases follow. A non-empty adapter is kept as is. A non-empty cached list is
        // rebuilt into rows, with the next offset set to its size and the anchor taken from its
        // first item; for example, 40 cached collections make the next page start at offset 40.
        // Otherwise a load is requested, unless a collection task is still running.
        if (collectionsAdapter.isEmpty()) {
            if (collections != null && !collections.isEmpty()) {
                collectionsAdapter.clear();
                for (Collection ci : collections) {
                    collectionsAdapter.addItem(ci);
                }
                collectionsAdapter.notifyDataSetChanged();
                currentOffset = collections.size();
                anchorDate = collections.get(0).getUpdate_time();
            } else if (fetchUserCollectionsTask == null || fetchUserCollectionsTask.getStatus() == Status.FINISHED
                    || fetchUserCollectionsTask.isCancelled()) {
                loadNeeded = true;
            }
        }
        // The scroll listener is attached after the adapter is filled, so paging checks see the
        // restored rows.
        listView.setOnScrollListener(this);
        if (loadNeeded) {
            // This forced reload runs before onResume, whose reload(false) then finds the
            // collection task running and does not start a second one.
            reload(true);
        }
    }

    /**
     * Runs the header refresh each time the fragment resumes, so a sign-in completed in
     * SignInActivity shows here on return. Collections are only refetched when the application's
     * synced flag is false.
     */
    @Override
    public void onResume() {
        super.onResume();
        reload(false);
    }

    @Override
    public void onDestroy() {
        // The tracker comes from ViewUtils in onCreate, and it is stopped here when the fragment
        // is destroyed.
        if (tracker != null) {
            tracker.stop();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.homefragment_menu, menu);

        // The action-bar SearchView exists only on Honeycomb and later. Submitting launches the
        // same search intent as startItemSearch, then collapses the widget and clears its text
        // when it is still on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MenuItem searchMenuItem = menu.findItem(R.id.search_widget);
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            searchView.setQueryHint("Search items");
            searchView.setOnQueryTextListener(new OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String searchTerm) {
                    Intent searchIntent = new Intent(MeFragment.this.getActivity(), SearchActivity.class);
                    searchIntent.setAction(Intent.ACTION_SEARCH);
                    searchIntent.putExtra(SearchManager.QUERY, searchTerm);
                    searchIntent.putExtra("viewSource", "Me");
                    getActivity().startActivity(searchIntent);
                    if (searchView.isShown()) {
                        menu.findItem(R.id.search_widget).collapseActionView();
                        searchView.setQuery("", false);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false lets the SearchView apply its own handling of text changes.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
        // The search widget item needs no action here because its SearchView handles input itself.
        // Refresh forces the header and the collections to reload from offset 0.
        case R.id.search_widget:
            break;
        case R.id.search_items:
            showSearchDialog();
            break;
        case R.id.scan:
            Intent scanIntent = new Intent(getActivity(), PriceQueryActivity.class);
            startActivity(scanIntent);
            break;
        case R.id.refresh:
            reload(true);
            break;
        default:
            returnValue = super.onOptionsItemSelected(item);
            break;
        }
        return returnValue;
    }

    /**
     * Only reached from the header click handler, which checks currentUser first, so
     * currentUser.getEmail() below runs with a signed-in user. The four choices are in the fixed
     * order that the dialog's click handler relies on.
     */
    private void showOptionsMenu() {
        if (currentUserInfo != null) {
            List<String> choicesList;
            tracker.trackEvent("Me", "Options Menu", currentUser.getEmail(), 0);
            choicesList = new ArrayList<String>();
            choicesList.add(VIEW + currentUserInfo.getUser_item_count());
            choicesList.add(VIEW + currentUserInfo.getUser_follower_count());
            choicesList.add(VIEW + currentUserInfo.getUser_following_count());
            choicesList.add(UPDATE_PROFILE);
            CharSequence[] choices = choicesList.toArray(new CharSequence[choicesList.size()]);

            showOptionsMenu(choices);
        }
    }

    private void showOptionsMenu(final CharSequence[] choices) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is stored in optionsMenuDialog before it is shown, and the click handler
        // reads that field.
        builder.setTitle(currentUser.getFirst_name() + " " + currentUser.getLast_name());

        // The choice is found by its position in the list the dialog was built from: items,
        // followers, following, update profile.
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichChoice) {
                // Clicks that arrive while the dialog is no longer showing are ignored.
                if (optionsMenuDialog.isShowing()) {

                    if (whichChoice == 0) {
                        // View User Likes
                        Intent intent = new Intent(getActivity(), MostLikedActivity.class);
                        intent.putExtra("User Info", currentUserInfo);
                        intent.putExtra("viewSource", "User-Feed");
                        startActivity(intent);

                    } else if (whichChoice == 1) {
                        // View Followers
                        Intent intent = new Intent(getActivity(), UserListActivity.class);
                        intent.putExtra("User Info", currentUserInfo);
                        intent.putExtra("viewSource", "Followers");
                        intent.putExtra("nestLevel", 0);
                        startActivity(intent);

                    } else if (whichChoice == 2) {
                        // View Following
                        Intent intent = new Intent(getActivity(), UserListActivity.class);
                        intent.putExtra("User Info", currentUserInfo);
                        intent.putExtra("viewSource", "Following");
                        intent.putExtra("nestLevel", 0);
                        startActivity(intent);
                    } else if (whichChoice == 3) {
                        // Choice 3 fetches the user and their profile; the task opens
                        // UpdateProfileActivity when both arrive.
                        fetchUserProfileTask = new FetchUserProfileTask(getActivity());
                        fetchUserProfileTask.execute();
                    }

                    optionsMenuDialog.dismiss();
                }
            }
        });
        optionsMenuDialog = builder.create();
        optionsMenuDialog.show();
    }

    /**
     * Builds a custom search dialog with its message line hidden. Both a key-up of Enter and the
     * Search button start a search only for non-empty text, and then dismiss the dialog. Cancel
     * only dismisses it.
     */
    private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.searchdialog, (ViewGroup) getActivity().findViewById(R.id.searchdialog));
        builder.setView(layout);
        builder.setInverseBackgroundForced(true);
        // The dialog is created before its listeners are wired, because each listener checks
        // searchDialog.isShowing().
        searchDialog = builder.create();

        TextView dialogTitle = (TextView) layout.findViewById(R.id.title);
        TextView dialogMessage = (TextView) layout.findViewById(R.id.message);
        dialogMessage.setVisibility(View.GONE);

        final EditText queryField = (EditText) layout.findViewById(R.id.search_input);
        queryField.setHint(getString(R.string.search_items));
        queryField.setSelectAllOnFocus(true);
        queryField.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if (searchDialog.isShowing()) {
                    if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        String searchTerm = queryField.getText().toString();
                        if (searchTerm.length() > 0) {
                            startItemSearch(searchTerm);
                            searchDialog.dismiss();
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still gets its
                // normal key handling.
                return false;
            }
        });
        dialogTitle.setText(R.string.search_items);
        TextView cancel = (TextView) layout.findViewById(R.id.cancel);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
            }
        });
        TextView ok = (TextView) layout.findViewById(R.id.ok);
        ok.setText("Search");
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchDialog.isShowing()) {
                    String searchTerm = queryField.getText().toString();
                    if (searchTerm.length() > 0) {
                        startItemSearch(searchTerm);
                        searchDialog.dismiss();
                    }
                }
            }
        });
        searchDialog.show();
        // Setup keyboard to be displayed only when the dialog is shown.
        showKeyboard(queryField);
    }

    /**
     * The 300 ms delay runs after searchDialog.show(). Focus is requested inside the delayed
     * runnable, just before the soft keyboard is asked to appear.
     */
    private void showKeyboard(final EditText editText) {
        // Delay so the keyboard opens after the dialog is shown
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager mgr = (InputMethodManager) MeFragment.this.getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, 0);
            }
        }, 300);
    }

    /**
     * Starts SearchActivity with the query as SearchManager.QUERY and "Me" as the view source, the
     * same intent the action-bar search builds.
     */
    private void startItemSearch(String searchTerm) {
        Intent searchIntent = new Intent(MeFragment.this.getActivity(), SearchActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, searchTerm);
        searchIntent.putExtra("viewSource", "Me");
        MeFragment.this.getActivity().startActivity(searchIntent);
    }

    // Must be called in UI thread.
    private void reload(boolean force) {
        // Does nothing while the fragment is detached from an activity.
        Activity activity = getActivity();
        if (activity != null) {
            Preferences preferences = new Preferences(activity);
            currentUser = preferences.getCurrentUser();

            if (currentUser != null) {
                currentUserInfo = preferences.getCurrentUserInfo();

                // Signed-in branch: swaps the sign-in button for the three count buttons and fills
                // name and email from the stored user.
                signInButton.setVisibility(View.GONE);
                itemsButton.setVisibility(View.VISIBLE);
                followersButton.setVisibility(View.VISIBLE);
                followingButton.setVisibility(View.VISIBLE);

                TextView userName = (TextView) getView().findViewById(R.id.user_name);
                userName.setText(currentUser.getFirst_name() + " " + currentUser.getLast_name());
                TextView userEmail = (TextView) getView().findViewById(R.id.user_email);
                userEmail.setText(currentUser.getEmail());
                userEmail.setVisibility(View.VISIBLE);
                // Without stored user info, a built-in drawable is shown as the avatar. Otherwise
                // the stored counts and image are shown at once, before the fresh fetch below
                // returns.
                if (currentUserInfo == null) {
                    imageLoader.displayImage("drawable://2130837687", userImageView, roundedImageOptions);
                } else {
                    itemsButton.setText(currentUserInfo.getUser_item_count());
                    followersButton.setText(currentUserInfo.getUser_follower_count());
                    followingButton.setText(currentUserInfo.getUser_following_count());
                    imageLoader.displayImage(currentUserInfo.getUser_image(), userImageView, roundedImageOptions);
                }
                // Header info is refetched on every reload; fetchUserInfo skips the call while an
                // earlier task is still running.
                fetchUserInfo();

                // Collections reload when forced or when the application's synced flag is false.
                // That flag is set by the first successful page in FetchUserCollectionsTask.
                if (force || !((NorvorixApplication) activity.getApplication()).getCollectionsSynced()) {
                    // A collection task that is still running is left alone, so a refresh during a
                    // page load does not restart paging.
                    if (fetchUserCollectionsTask == null || fetchUserCollectionsTask.getStatus() == Status.FINISHED
                            || fetchUserCollectionsTask.isCancelled()) {
                        reloadCollections();
                    }
                }

            } else {
                // Signed-out branch: hides the collections heading, empties the grid and shows
                // only the sign-in button. The list cached in the application is not cleared here.
                myCollectionsHeaderView.setVisibility(View.GONE);
                collectionsAdapter.clear();
                collectionsAdapter.notifyDataSetChanged();
                signInButton.setVisibility(View.VISIBLE);
                itemsButton.setVisibility(View.GONE);
                followersButton.setVisibility(View.GONE);
                followingButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a fresh list, hands the same instance to the application and shows a single Loading
     * row. It then resets offset, anchor and the end flag before fetching the first page. Because
     * currentOffset is 0, the first result clears the adapter, which removes the Loading row.
     */
    private void reloadCollections() {
        myCollectionsHeaderView.setVisibility(View.GONE);
        collections = new ArrayList<Collection>();
        ((NorvorixApplication) getActivity().getApplication()).setMyCollections(collections);
        collectionsAdapter.clear();
        collectionsAdapter.addItem(LOADING);
        collectionsAdapter.notifyDataSetChanged();
        anchorDate = null;
        currentOffset = 0;
        noMoreCollections = false;
        startLoadingMore();
    }

    /**
     * Starts a user info fetch unless one is already pending or running.
     */
    private void fetchUserInfo() {
        if (fetchUserInfoTask == null || fetchUserInfoTask.getStatus() == Status.FINISHED
                || fetchUserInfoTask.isCancelled()) {
            fetchUserInfoTask = new FetchUserInfoTask(getActivity());
            fetchUserInfoTask.execute();
        }
    }

    /**
     * The caller decides whether more pages are wanted; this method only refuses to start a second
     * collection task while one is active.
     */
    private void startLoadingMore() {
        if (fetchUserCollectionsTask == null || fetchUserCollectionsTask.isCancelled()
                || fetchUserCollectionsTask.getStatus() == Status.FINISHED) {
            fetchUserCollectionsTask = new FetchUserCollectionsTask(getActivity());
            fetchUserCollectionsTask.execute();
        }
    }

    /**
     * count is the number of adapter rows, not collections. On error with rows already shown, a
     * toast appears once. On error with no rows, for example a failed first page that cleared the
     * Loading row, an Error row with a retry button is added.
     */
    private void endLoadingMore(boolean errorState) {
        int count = collectionsAdapter.getCount();
        if (count > 0) {
            myCollectionsHeaderView.setVisibility(View.VISIBLE);
        }
        if (errorState) {
            if (count > 0 && !showedErrorToast) {
                Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                showedErrorToast = true;
            } else if (count == 0) {
                collectionsAdapter.addItem(ERROR);
                collectionsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills the first numColumns slots of a row layout that has slots for up to six. Slots beyond
     * the items in the row become INVISIBLE rather than GONE, so they still take up their space.
     * For example, with 3 columns and 7 collections the last row holds one item and slots 2 and 3
     * are hidden. The first slot is always filled, because addItem only creates a row together
     * with its first item.
     */
    private void updateCollectionRow(View collectionRowView, SparseArray<Object> collectionsSparseArray) {
        // First column
        View collection1View = collectionRowView.findViewById(R.id.collection_1);
        updateCollectionView(collection1View, (Collection) collectionsSparseArray.get(0));

        // Second column
        View collection2View = collectionRowView.findViewById(R.id.collection_2);
        if (collectionsSparseArray.size() > 1) {
            updateCollectionView(collection2View, (Collection) collectionsSparseArray.get(1));
            collection2View.setVisibility(View.VISIBLE);
        } else {
            collection2View.setVisibility(View.INVISIBLE);
        }

        if (numColumns > 2) {
            // Third column
            View collection3View = collectionRowView.findViewById(R.id.collection_3);
            if (collectionsSparseArray.size() > 2) {
                updateCollectionView(collection3View, (Collection) collectionsSparseArray.get(2));
                collection3View.setVisibility(View.VISIBLE);
            } else {
                collection3View.setVisibility(View.INVISIBLE);
            }
        }
        if (numColumns > 3) {
            // Fourth column
            View collection4View = collectionRowView.findViewById(R.id.collection_4);
            if (collectionsSparseArray.size() > 3) {
                updateCollectionView(collection4View, (Collection) collectionsSparseArray.get(3));
                collection4View.setVisibility(View.VISIBLE);
            } else {
                collection4View.setVisibility(View.INVISIBLE);
            }
        }
        if (numColumns > 4) {
            // Fifth column
            View collection5View = collectionRowView.findViewById(R.id.collection_5);
            if (collectionsSparseArray.size() > 4) {
                updateCollectionView(collection5View, (Collection) collectionsSparseArray.get(4));
                collection5View.setVisibility(View.VISIBLE);
            } else {
                collection5View.setVisibility(View.INVISIBLE);
            }
        }
        if (numColumns > 5) {
            // Sixth column
            View collection6View = collectionRowView.findViewById(R.id.collection_6);
            if (collectionsSparseArray.size() > 5) {
                updateCollectionView(collection6View, (Collection) collectionsSparseArray.get(5));
                collection6View.setVisibility(View.VISIBLE);
            } else {
                collection6View.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds one collection cell: up to four thumbnails from the first four image URLs, the name, a
     * click that opens CollectionActivity, and the follow button relabeled Share. Listeners are
     * set again on every bind, because ListView reuses row views for other collections.
     */
    private void updateCollectionView(View collectionView, final Collection collection) {
        ImageView iv1 = (ImageView) collectionView.findViewById(R.id.image1);
        ImageView iv2 = (ImageView) collectionView.findViewById(R.id.image2);
        ImageView iv3 = (ImageView) collectionView.findViewById(R.id.image3);
        ImageView iv4 = (ImageView) collectionView.findViewById(R.id.image4);
        TextView name = (TextView) collectionView.findViewById(R.id.headline);
        Button followCollectionButton = (Button) collectionView.findViewById(R.id.follow_collection_button);
        View unfollowCollectionButton = collectionView.findViewById(R.id.unfollow_collection_button);

        // With fewer than four images, each remaining slot gets a null URI, which shows the
        // empty-URI color instead of an image left over from a reused view.
        if (collection.getImages().size() >= 1) {
            imageLoader.displayImage(collection.getImages().get(0), iv1, displayImageOptions);
        } else {
            imageLoader.displayImage(null, iv1, displayImageOptions);
        }

        if (collection.getImages().size() >= 2) {
            imageLoader.displayImage(collection.getImages().get(1), iv2, displayImageOptions);
        } else {
            imageLoader.displayImage(null, iv2, displayImageOptions);
        }

        if (collection.getImages().size() >= 3) {
            imageLoader.displayImage(collection.getImages().get(2), iv3, displayImageOptions);
        } else {
            imageLoader.displayImage(null, iv3, displayImageOptions);
        }

        if (collection.getImages().size() >= 4) {
            imageLoader.displayImage(collection.getImages().get(3), iv4, displayImageOptions);
        } else {
            imageLoader.displayImage(null, iv4, displayImageOptions);
        }

        name.setText(collection.getName());
        collectionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("Me", "My Collections", collection.getName(), 0);
                Intent intent = new Intent(getActivity(), CollectionActivity.class);
                intent.putExtra("collection", collection);
                intent.putExtra("viewSource", "My Collections");
                startActivity(intent);
            }

        });

        followCollectionButton.setText("Share");
        followCollectionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.shareCollection(collection, getActivity());
            }
        });
        // The unfollow control is hidden here, so only the Share button is visible.
        followCollectionButton.setVisibility(View.VISIBLE);
        unfollowCollectionButton.setVisibility(View.GONE);
    }

    /**
     * Binds the error row; its retry button forces a full reload of the header and collections.
     */
    private void updateNoConnectionView(View view) {
        TextView noFetchTextView = (TextView) view.findViewById(R.id.no_connection_text);
        noFetchTextView.setText("Couldn't load collections.");
        View retry = view.findViewById(R.id.retry_button);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reload(true);
            }
        });
    }

    /**
     * Integer division makes the trigger margin shrink for wider grids: 3 columns give 20 / 6 = 3
     * rows, and 6 columns give 20 / 12 = 1 row.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page when the last visible row is within PAGE_SIZE / (numColumns * 2)
        // rows of the end, and only while the collections loaded make a whole number of full
        // pages. With 2 columns the trigger margin is 20 / 4 = 5 rows; 20 or 40 collections allow
        // loading, and a short page of 15 stops it. totalItemCount includes the header view.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - (PAGE_SIZE / (numColumns * 2))
                && !collectionsAdapter.isEmpty()
                && collections.size() % PAGE_SIZE == 0;
        // After an empty page, noMoreCollections keeps the condition from loading again. Repeated
        // scroll events while a page is loading are absorbed by startLoadingMore's running-task
        // check.
        if (loadMore && !noMoreCollections) {
            startLoadingMore();
        }
    }

    /**
     * Paging is driven only by onScroll, so scroll state changes are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Runs one page request. The user id, offset and anchor date are read from the fragment's
     * fields when the background call runs, so they must not change between startLoadingMore and
     * that call.
     */
    private class FetchUserCollectionsTask extends AsyncApiTask<Void, Void, List<Collection>> {

        public FetchUserCollectionsTask(Activity activity) {
            super(activity, false, false);
        }

        @Override
        protected List<Collection> doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            return api.getUserCollections(currentUser.getId(), PAGE_SIZE, currentOffset,
                    anchorDate, false);
        }

        /**
         * A null result is treated as a failed request and routed to endLoadingMore(true). An
         * empty list marks the end of the collections.
         */
        @Override
        protected void onPostExecute(List<Collection> result) {
            super.onPostExecute(result);
            // The first page replaces whatever the adapter held, including the Loading marker row.
            if (currentOffset == 0) {
                collectionsAdapter.clear();
            }

            if (result != null) {
                ((NorvorixApplication) getActivity().getApplication()).setCollectionsSynced(true);
                if (result.isEmpty()) {
                    noMoreCollections = true;
                } else {
                    // collections is the same list instance handed to the application in
                    // reloadCollections. Appending here therefore also updates the cache that
                    // onActivityCreated reads back.
                    collections.addAll(result);
                }
                // The first page fixes the anchor date for the following pages
                if (!result.isEmpty() && currentOffset == 0) {
                    anchorDate = result.get(0).getUpdate_time();
                }
                for (Collection ci : result) {
                    collectionsAdapter.addItem(ci);
                }
                collectionsAdapter.notifyDataSetChanged();
                // The offset grows by a full PAGE_SIZE whatever the page length. For example, a
                // 15-item second page moves it from 20 to 40, and it also leaves
                // collections.size() at 35, which is not a multiple of 20, so onScroll stops
                // paging.
                currentOffset += PAGE_SIZE;
                endLoadingMore(false);
            } else {
                endLoadingMore(true);
            }

        }
    }

    /**
     * Each adapter position is one grid row: a SparseArray with keys 0 up to numColumns - 1
     * holding Collection objects or a marker string. getCount therefore returns rows, not
     * collections.
     */
    private class CollectionsAdapter extends BaseAdapter {
        public static final int TYPE_COLLECTION = 0;
        public static final int TYPE_SPINNER = 1;
        public static final int TYPE_ERROR = 2;

        private ArrayList<SparseArray<Object>> adapterArrayList;
        private LayoutInflater layoutInflater;

        public CollectionsAdapter() {
            adapterArrayList = new ArrayList<SparseArray<Object>>();
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends to the last row until it holds numColumns items, then opens a new row. With 2
         * columns, items A, B and C give rows {A, B} and {C}. Markers are packed the same way, so
         * LOADING sits alone only because reloadCollections adds it to an empty adapter.
         */
        public void addItem(Object item) {
            int lastIndex = getCount() - 1;
            boolean needNewRow = false;
            if (lastIndex < 0) {
                needNewRow = true;
            } else {
                SparseArray<Object> collectionRow = adapterArrayList.get(lastIndex);
                int items = collectionRow.size();
                if (items < numColumns) {
                    collectionRow.append(items, item);
                } else {
                    needNewRow = true;
                }
            }
            if (needNewRow) {
                SparseArray<Object> collectionRow = new SparseArray<Object>();
                collectionRow.append(0, item);
                adapterArrayList.add(collectionRow);
            }
        }

        /**
         * Does not notify the list; every caller calls notifyDataSetChanged itself after changing
         * rows.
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
         * The three view types match the TYPE_ constants, so ListView only hands getView a
         * recycled view of the same kind.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * A row's type is decided by its first item alone.
         */
        @Override
        public int getItemViewType(int position) {
            SparseArray<Object> collectionRowArray = getItem(position);
            Object firstItem = collectionRowArray.get(0);
            return getItemViewType(firstItem);
        }

        /**
         * A Collection gives TYPE_COLLECTION, and the two marker strings give spinner or error.
         * Anything else gives -1, which getView inflates with the no-connection layout but does
         * not bind.
         */
        private int getItemViewType(Object item) {
            int type = -1;
            if (item instanceof Collection) {
                type = TYPE_COLLECTION;
            } else if (item instanceof String) {
                if (LOADING.equals(item)) {
                    type = TYPE_SPINNER;
                } else if (ERROR.equals(item)) {
                    type = TYPE_ERROR;
                }
            }
            return type;
        }

        /**
         * A view is inflated only when no recycled view is supplied. Collection rows and error
         * rows are then bound to their data, while spinner rows need no binding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            if (view == null) {
                if (type == TYPE_COLLECTION) {
                    view = layoutInflater.inflate(R.layout.collectionrow, parent, false);
                } else if (type == TYPE_SPINNER) {
                    view = layoutInflater.inflate(R.layout.loadingpanel, parent, false);
                } else {
                    view = layoutInflater.inflate(R.layout.noconnection, parent, false);
                }
            }
            if (type == TYPE_COLLECTION) {
                SparseArray<Object> collectionRowArray = getItem(position);
                updateCollectionRow(view, collectionRowArray);
            } else if (type == TYPE_ERROR) {
                updateNoConnectionView(view);
            }
            return view;
        }
    }

    /**
     * Fetches counts and the avatar for the stored user's id on a background thread, then updates
     * the header buttons and saves the result to Preferences.
     */
    public class FetchUserInfoTask extends AsyncApiTask<Void, Void, UserInfo> {

        public FetchUserInfoTask(Activity activity) {
            super(activity, false, false);
        }

        @Override
        protected UserInfo doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            return api.getUserInfo(currentUser.getId());
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            super.onPostExecute(userInfo);
            Activity activity = getActivity();
            // The result is dropped if the request failed, the user signed out, or the fragment
            // has left its activity while the call ran.
            if (userInfo != null && currentUser != null && activity != null) {
                // Starting from an empty string makes the first result always differ, so the
                // avatar is set then. Later results only reload the avatar when its URL has
                // changed.
                String oldUserImage = "";
                if (currentUserInfo != null) {
                    oldUserImage = currentUserInfo.getUser_image();
                }
                currentUserInfo = userInfo;
                itemsButton.setText(userInfo.getUser_item_count());
                followersButton.setText(userInfo.getUser_follower_count());
                followingButton.setText(userInfo.getUser_following_count());
                if (!currentUserInfo.getUser_image().equals(oldUserImage)) {
                    imageLoader.displayImage(currentUserInfo.getUser_image(), userImageView, roundedImageOptions);
                }
                // Saving the info lets the next reload show these counts at once, before its own
                // fetch returns.
                Preferences preferences = new Preferences(activity);
                preferences.setCurrentUserInfo(userInfo);
            }

        }

    }

    /**
     * Makes two API calls in sequence on the background thread: the current user first, then the
     * user's profile. Unlike the other two tasks, it passes true as the third constructor argument
     * and supplies a loading text.
     */
    public class FetchUserProfileTask extends AsyncApiTask<Void, Void, UserProfile> {
        /**
         * Holds the user returned by this task's own call, kept apart from the fragment's
         * currentUser; the profile screen receives this fetched copy.
         */
        private User fetchedUser;

        public FetchUserProfileTask(Activity activity) {
            super(activity, false, true);
        }

        @Override
        protected String getLoadingString() {
            return "Loading...";
        }

        @Override
        protected UserProfile doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException,
                RestJsonAPI.TechnicalException {
            fetchedUser = api.getCurrentUser(true);
            // If the first call throws, the profile call is not made.
            return api.getUserProfile();
        }

        @Override
        protected void onPostExecute(UserProfile userProfile) {
            super.onPostExecute(userProfile);
            // UpdateProfileActivity opens only when both calls returned data and the fragment is
            // still attached. It receives the fetched user and profile as extras.
            if (userProfile != null && fetchedUser != null && getActivity() != null) {
                Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
                intent.putExtra("userBasic", fetchedUser);
                intent.putExtra("userProfile", userProfile);
                startActivity(intent);
            }

        }

    }
}
