/*
 * Persists the app's user state in two private SharedPreferences files: a long-lived one for
 * cookies, the signed-in user, collections, follow and claim counters, ad settings and cached
 * stores, and a transient one for the current store, the recently-synced flag and recently
 * accessed price entry ids. Objects and lists are stored as Gson JSON strings and deserialized on
 * each read, so callers get a fresh copy and must write changes back through the matching setter.
 * Each construction wipes the transient file if it was last stamped more than ten minutes ago,
 * then stamps the current time. Several writers to the main file also clear the recently-synced
 * flag in the transient file through a separate commit.
 */
package com.norvorix.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvorix.client.api.CookieHelper;
import com.norvorix.client.api.ModifiableCookie;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionCategory;
import com.norvorix.client.model.Store;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;
import com.norvorix.client.model.ViewLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An interface to shared preferences for storing user data.
 */
public class Preferences {

    /**
     * Added to the current time by setShowHouseAdTime when the user clicked through, so the house
     * ad stays hidden for fourteen days.
     */
    public static final long MILLIS_IN_A_FORTNIGHT = 1209600000; // 14 * 24 * 60 * 60 * 1000
    /**
     * Added to the current time by setShowHouseAdTime when the user did not click through, so the
     * house ad returns after one day.
     */
    public static final long MILLIS_IN_A_DAY = 86400000; // 24 * 60 * 60 * 1000
    public static final int MILLIS_IN_A_MINUTE = 60000;
    /**
     * 10 × 60000 = 600000 ms. The constructor clears the transient file when its last stamp is
     * older than this.
     */
    public static final int TRANSIENT_LIFETIME = 10 * MILLIS_IN_A_MINUTE;

    /**
     * Name of the long-lived preferences file behind sharedPreferences and the one-argument static
     * getSharedPreferences.
     */
    public static final String PREFERENCES_NAME = "NorvorixClient";
    /**
     * Name of the short-lived file behind transientPreferences. Its content is dropped after
     * TRANSIENT_LIFETIME without a constructor call, or on clearTransient.
     */
    public static final String TRANSIENT_PREFERENCES_NAME = "NorvorixTransient";
    /**
     * Key in the transient file holding the epoch milliseconds of the most recent construction.
     */
    public static final String TRANSIENT_LAST_ACCESS = "NorvorixTransientLastAccess";
    /**
     * Name used to pick the session cookie out of the stored cookie list.
     */
    public static final String SESSION_COOKIE_NAME = "sessionid";
    public static final String COOKIES = "cookies";
    public static final String CURRENT_USER = "currentUser";
    public static final String CURRENT_USER_INFO = "currentUserInfo";
    public static final String IS_FIRST_RUN = "isFirstRun";
    public static final String FIRST_FOLLOW = "firstFollow";
    public static final String HAS_SUBMITTED_FIRST_CLAIM = "hasSubmittedFirstClaim";
    public static final String CLAIM_SUBMISSION_COUNT = "claimSubmissionCount";
    public static final String FOLLOWS_NEST_LEVEL = "followsNestLevel";
    public static final String SHOW_ADS = "showBannerAds";
    public static final String AD_BG_COLOR = "adBgColor";
    public static final String AD_TEXT_COLOR = "adTextColor";
    public static final String AD_LINK_COLOR = "adLinkColor";
    public static final String SHOW_HOUSE_AD_TIME = "showHouseAdTime";
    public static final String CURRENT_STORE = "currentStore";
    public static final String RECENT_LOCATION = "recentLocation";
    public static final String AUTO_ROTATE_SCREEN = "autoRotateScreen";
    public static final String MY_COLLECTIONS = "myCollections";
    public static final String COLLECTION_CATEGORIES = "collectionCategories";
    public static final String SHOW_ALL_OFFERS = "showAllOffers";
    public static final String RECENT_STORES = "recentStores";
    public static final String NEARBY_STORES = "nearbyStores";
    public static final String SCANNING_STORES = "scanningStores";
    public static final String RECENTLY_SYNCED = "recentlySynced";
    public static final String RECENTLY_ACCESSED_PRICES = "recentlyAccessedPrices";
    public static final String ITEM_VIEW_COUNT = "itemViewCount";
    public static final String GCM_REGISTRATION_ID = "gcmRegistrationID";
    public static final String NOTIFICATIONS_ON = "notificationsOn";
    public static final String APP_VERSION_CODE = "appVersionCode";
    // SharedPreferences holding the user's data.
    private SharedPreferences sharedPreferences;
    /**
     * Short-lived store for the current store, the recently-synced flag and recently accessed
     * price ids. It is cleared by the constructor after ten minutes without an access.
     */
    private SharedPreferences transientPreferences;
    /**
     * Host passed to CookieHelper when parsing the stored cookie string, read once from the
     * site_host string resource.
     */
    private String site_host;
    /**
     * The activity passed to the constructor, returned by getActivity.
     */
    private Activity activity;

    /**
     * Constructor.
     *
     * @param activity The activity that passes itself.
     */
    public Preferences(Activity activity) {
        this.activity = activity;
        sharedPreferences = getSharedPreferences(activity, PREFERENCES_NAME);
        transientPreferences = getSharedPreferences(activity, TRANSIENT_PREFERENCES_NAME);
        site_host = activity.getString(R.string.site_host);

        // The editor is obtained before clearTransient runs. clearTransient commits its own clear
        // first, so this editor's later commit only adds the new timestamp on top of the emptied
        // file.
        SharedPreferences.Editor prefs = transientPreferences.edit();

        // Defaults to 0 when no stamp exists, so a first construction always takes the clear
        // branch, which does nothing to an already empty file.
        long lastAccess = transientPreferences.getLong(TRANSIENT_LAST_ACCESS, 0);
        long recentPast = new Date().getTime() - TRANSIENT_LIFETIME;

        // For example, stamped at time t and constructed again at t + 11 min, recentPast is t + 1
        // min, which is greater than t, so the file is cleared. At t + 9 min, recentPast is t − 1
        // min and the data is kept.
        if (lastAccess < recentPast) {
            clearTransient();
        }

        // The stamp is written on every construction, so transient data lives as long as a new
        // Preferences is created at least every ten minutes.
        prefs.putLong(TRANSIENT_LAST_ACCESS, Calendar.getInstance().getTimeInMillis());

        prefs.commit();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Get the SharedPreference associated with the current context.
     *
     * @param activity The activity that passes itself.
     * @return A SharedPreferences object associated with the current context.
     */
    public static SharedPreferences getSharedPreferences(Activity activity) {
        // Opens the long-lived file by name, independent of any Preferences instance.
        return getSharedPreferences(activity, PREFERENCES_NAME);
    }

    /**
     * Get the SharedPreference associated with the current context.
     *
     * @param activity The activity that passes itself.
     * @param name Preferences name.
     * @return A SharedPreferences object associated with the current context.
     */
    public static SharedPreferences getSharedPreferences(Activity activity, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public SharedPreferences getTransientPreferences() {
        return transientPreferences;
    }

    /**
     * Get the cookie needed to communicate with the Norvorix API.
     *
     * @return The session cookie.
     */
    public ModifiableCookie getSessionCookie() {
        // Reparses the stored cookie string on every call.
        List<ModifiableCookie> cookies = getCookies();
        ModifiableCookie session_cookie = null;

        // Returns the first cookie named sessionid, or null when none is stored.
        for (ModifiableCookie c : cookies) {
            if (SESSION_COOKIE_NAME.equals(c.getName())) {
                session_cookie = c;
                break;
            }
        }

        return session_cookie;
    }

    /**
     * Store a session cookie for later use by the Norvorix API.
     *
     * @param session_cookie The session cookie to set.
     */
    public void setSessionCookie(ModifiableCookie session_cookie) {
        // Rebuilds the list with the given session cookie first, followed by every stored cookie
        // whose name is not sessionid. Passing null therefore removes any stored session cookie
        // and keeps the rest.
        List<ModifiableCookie> cookies = getCookies();
        List<ModifiableCookie> new_cookies = new ArrayList<ModifiableCookie>();
        if (session_cookie != null) {
            new_cookies.add(session_cookie);
        }
        for (ModifiableCookie c : cookies) {
            if (!SESSION_COOKIE_NAME.equals(c.getName())) {
                new_cookies.add(c);
            }
        }

        setCookies(new_cookies);
    }

    public List<ModifiableCookie> getCookies() {
        // Cookies live in one serialized string. When the key is absent the result is an empty,
        // mutable list.
        String cookie_string = sharedPreferences.getString(COOKIES, null);
        List<ModifiableCookie> cookies = new ArrayList<ModifiableCookie>();

        if (cookie_string != null) {
            // Parsed cookies are bound to site_host with path "/".
            cookies.addAll(CookieHelper.parseCookie(site_host, "/", cookie_string));
        }

        return cookies;
    }

    public void setCookies(List<ModifiableCookie> cookies) {
        String cookie_string;

        // Serializes the whole list into a single string that getCookies can parse back.
        cookie_string = CookieHelper.getCookieString(cookies);

        // Save the cookie to the shared preferences.
        if (!cookie_string.equals(sharedPreferences.getString(COOKIES, ""))) {
            sharedPreferences.edit().putString(COOKIES, cookie_string).commit();
        }
    }

    /**
     * Get the currently signed in user (if any).
     *
     * @return A User object or null if user is not signed in.
     */
    public User getCurrentUser() {
        User current_user = null;
        if (sharedPreferences.contains(CURRENT_USER)) {
            // Deserializes a new User from JSON on every call. After signOut the key is gone,
            // because putString with null removes it, so this returns null.
            current_user = new Gson().fromJson(sharedPreferences.getString(
                    CURRENT_USER, null), User.class);
        }
        return current_user;
    }

    /**
     * Sets the current user.
     */
    public void setCurrentUser(User user, boolean setRecentlySyncedFalse) {
        // Passing null collections and false leaves stored collections and the first-follow flag
        // untouched.
        setCurrentUser(user, setRecentlySyncedFalse, null, false);
    }

    /**
     * Sets the current user along with collections.
     */
    public void setCurrentUser(User user, boolean setRecentlySyncedFalse,
                               ArrayList<Collection> myCollections) {
        setCurrentUser(user, setRecentlySyncedFalse, myCollections, false);
    }

    /**
     * Sets the current user along with collections.
     */
    public void setCurrentUser(User user, boolean setRecentlySyncedFalse,
                               ArrayList<Collection> myCollections, boolean setFirstFollowFalse) {
        // All main-file changes below go into one editor and are committed together at the end.
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(CURRENT_USER, new Gson().toJson(user));
        if (setRecentlySyncedFalse) {
            // Raises the follow nest level to at least 1 without lowering it. For example, 0
            // becomes 1 and 3 stays 3.
            int nestLevel = sharedPreferences.getInt(FOLLOWS_NEST_LEVEL, 0);
            prefs.putInt(FOLLOWS_NEST_LEVEL, Math.max(1, nestLevel));
            // Writes the transient file through its own editor, so it is committed before this
            // method's main-file commit.
            setRecentlySynced(false);
        }
        // A null list keeps the previously stored collections rather than erasing them.
        if (myCollections != null) {
            prefs.putString(MY_COLLECTIONS, new Gson().toJson(myCollections));
        }
        if (setFirstFollowFalse) {
            prefs.putBoolean(FIRST_FOLLOW, false);
        }
        prefs.commit();
    }

    /**
     * Get the currently signed in user's info (if any).
     *
     * @return A UserInfo object or null if user is not signed in.
     */
    public UserInfo getCurrentUserInfo() {
        UserInfo current_user_info = null;
        // Missing key yields null. signOut removes this key the same way it removes CURRENT_USER.
        if (sharedPreferences.contains(CURRENT_USER_INFO)) {
            current_user_info = new Gson().fromJson(sharedPreferences.getString(
                    CURRENT_USER_INFO, null), UserInfo.class);
        }
        return current_user_info;
    }

    /**
     * Sets the current user info.
     */
    public void setCurrentUserInfo(UserInfo userInfo) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(CURRENT_USER_INFO, new Gson().toJson(userInfo));
        prefs.commit();
    }

    // If this is the first run.
    public boolean isFirstRun() {
        // Defaults to true, so the first run is reported until setFirstRun stores false.
        return sharedPreferences.getBoolean(IS_FIRST_RUN, true);
    }

    public void setFirstRun() {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean(IS_FIRST_RUN, false);
        prefs.commit();
    }

    public int getItemViewCount() {
        return sharedPreferences.getInt(ITEM_VIEW_COUNT, 0);
    }

    public int incrementItemViewCount() {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        // Reads the stored count and writes count + 1, returning the new value. For example, a
        // stored 4 becomes and returns 5.
        int currentItemViewCount = getItemViewCount() + 1;
        prefs.putInt(ITEM_VIEW_COUNT, currentItemViewCount);
        prefs.commit();
        return currentItemViewCount;
    }

    public void resetItemViewCount() {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putInt(ITEM_VIEW_COUNT, 0);
        prefs.commit();
    }

    public boolean isFirstFollow() {
        // Defaults to true until setFirstFollow, setFollowNestLevel with an activity, or
        // setCurrentUser with setFirstFollowFalse stores false.
        return sharedPreferences.getBoolean(FIRST_FOLLOW, true);
    }

    public void setFirstFollow() {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean(FIRST_FOLLOW, false);
        prefs.commit();
    }

    public boolean hasSubmittedFirstClaim() {
        return sharedPreferences.getBoolean(HAS_SUBMITTED_FIRST_CLAIM, false);
    }

    public int getClaimSubmissionCount() {
        return sharedPreferences.getInt(CLAIM_SUBMISSION_COUNT, 0);
    }

    public int incrementClaimSubmissionCount() {
        SharedPreferences.Editor prefs = sharedPreferences.edit();

        // The first increment also sets the first-claim flag. Later calls leave it as it is.
        if (!hasSubmittedFirstClaim()) {
            prefs.putBoolean(HAS_SUBMITTED_FIRST_CLAIM, true);
        }

        int currentClaimSubmissionCount = getClaimSubmissionCount() + 1;
        prefs.putInt(CLAIM_SUBMISSION_COUNT, currentClaimSubmissionCount);

        // Clears the transient recently-synced flag in a separate commit that happens before the
        // main-file commit below.
        setRecentlySynced(false);

        prefs.commit();

        return currentClaimSubmissionCount;
    }

    public ArrayList<Collection> getMyCollections() {
        // Returns an empty list when nothing is stored, otherwise a fresh copy deserialized from
        // JSON.
        ArrayList<Collection> my_collections = new ArrayList<Collection>();
        if (sharedPreferences.contains(MY_COLLECTIONS)) {
            Type listOfEntities = new TypeToken<List<Collection>>() {
            }.getType();
            String collectionsJson = sharedPreferences.getString(MY_COLLECTIONS, null);
            if (collectionsJson != null) {
                List<Collection> saved_collections = new Gson().fromJson(
                        collectionsJson, listOfEntities);
                my_collections.addAll(saved_collections);
            }
        }

        return my_collections;
    }

    public void setMyCollections(ArrayList<Collection> my_collections) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(MY_COLLECTIONS, new Gson().toJson(my_collections));
        prefs.commit();
    }

    public ArrayList<Collection> moveCollectionToTop(Collection last_followed_collection) {
        // The given collection always goes first, followed by the stored ones in their old order,
        // minus any with the same id. For example, stored [A, B, C] with B passed in gives [B, A,
        // C]. A collection not yet stored is simply prepended.
        ArrayList<Collection> my_collections = new ArrayList<Collection>();
        my_collections.add(last_followed_collection);

        if (sharedPreferences.contains(MY_COLLECTIONS)) {
            Type listOfEntities = new TypeToken<List<Collection>>() {
            }.getType();
            List<Collection> saved_collections = new Gson().fromJson(
                    sharedPreferences.getString(MY_COLLECTIONS, null),
                    listOfEntities);
            for (Collection e : saved_collections) {
                if (!e.getId().equals(last_followed_collection.getId())) {
                    my_collections.add(e);
                }
            }
        }

        // The reordered list is written back and also returned, so the caller does not have to
        // reload it.
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(MY_COLLECTIONS, new Gson().toJson(my_collections));
        prefs.commit();

        return my_collections;
    }

    public ArrayList<CollectionCategory> getCollectionCategories() {
        // Same pattern as getMyCollections: an empty list when absent, otherwise a
        // JSON-deserialized copy.
        ArrayList<CollectionCategory> collectionCategories = new ArrayList<CollectionCategory>();
        if (sharedPreferences.contains(COLLECTION_CATEGORIES)) {
            Type listOfEntities = new TypeToken<List<CollectionCategory>>() {
            }.getType();
            String collectionsJson = sharedPreferences.getString(COLLECTION_CATEGORIES, null);
            if (collectionsJson != null) {
                List<CollectionCategory> savedCollectionCategories = new Gson().fromJson(
                        collectionsJson, listOfEntities);
                collectionCategories.addAll(savedCollectionCategories);
            }
        }

        return collectionCategories;
    }

    public void setCollectionCategories(List<CollectionCategory> collectionCategories) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(COLLECTION_CATEGORIES, new Gson().toJson(collectionCategories));
        prefs.commit();
    }

    public int getFollowNestLevel() {
        return sharedPreferences.getInt(FOLLOWS_NEST_LEVEL, 0);
    }

    public void setFollowNestLevel(int nestLevel) {
        // Passes no activity, so the first-follow flag is left alone and no promo is shown.
        setFollowNestLevel(nestLevel, null);
    }

    public void setFollowNestLevel(int nestLevel, Activity activity) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putInt(FOLLOWS_NEST_LEVEL, nestLevel);
        // Only the first time a nest level is set with an activity is the flag cleared and the
        // promo shown. Later calls find isFirstFollow false.
        if (activity != null && isFirstFollow()) {
            prefs.putBoolean(FIRST_FOLLOW, false);

            //Display promotion for Facebook page.
            ViewUtils.showFacebookPromo(activity);
        }
        prefs.commit();
    }

    public boolean getShowAds() {
        // Ads are off until setShowAds(true) is stored.
        return sharedPreferences.getBoolean(SHOW_ADS, false);
    }

    public void setShowAds(boolean showAds) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean(SHOW_ADS, showAds);
        prefs.commit();
    }

    public int getAdBgColor() {
        try {
            final String adBgColor = sharedPreferences.getString(AD_BG_COLOR, null);
            // Expects three 3-digit decimal fields at offsets 0–2, 4–6 and 8–10, each followed by
            // one separating character. For example, "255,128,000" gives r=255, g=128, b=0. A
            // shorter string, a missing value or a non-numeric field falls back to opaque white.
            if (null != adBgColor && adBgColor.length() >= 11) {
                int r = Integer.parseInt(adBgColor.substring(0, 3));
                int g = Integer.parseInt(adBgColor.substring(4, 7));
                int b = Integer.parseInt(adBgColor.substring(8, 11));
                return Color.argb(255, r, g, b);
            }
        } catch (Exception ignored) {
        }
        return Color.argb(255, 255, 255, 255);
    }

    public void setAdBgColor(String adBgColor) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(AD_BG_COLOR, adBgColor);
        prefs.commit();
    }

    public int getAdTextColor() {
        try {
            final String adTextColor = sharedPreferences.getString(AD_TEXT_COLOR, null);
            // Parsed the same way as the background color. The fallback is opaque mid-grey (125,
            // 125, 125).
            if (null != adTextColor && adTextColor.length() >= 11) {
                int r = Integer.parseInt(adTextColor.substring(0, 3));
                int g = Integer.parseInt(adTextColor.substring(4, 7));
                int b = Integer.parseInt(adTextColor.substring(8, 11));
                return Color.argb(255, r, g, b);
            }
        } catch (Exception ignored) {
        }
        return Color.argb(255, 125, 125, 125);
    }

    public void setAdTextColor(String adTextColor) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(AD_TEXT_COLOR, adTextColor);
        prefs.commit();
    }

    public int getAdLinkColor() {
        try {
            final String adLinkColor = sharedPreferences.getString(AD_LINK_COLOR, null);
            // Parsed the same way as the background color. The fallback is opaque (33, 89, 214).
            if (null != adLinkColor && adLinkColor.length() >= 11) {
                int r = Integer.parseInt(adLinkColor.substring(0, 3));
                int g = Integer.parseInt(adLinkColor.substring(4, 7));
                int b = Integer.parseInt(adLinkColor.substring(8, 11));
                return Color.argb(255, r, g, b);
            }
        } catch (Exception ignored) {
        }
        return Color.argb(255, 33, 89, 214);
    }

    public void setAdLinkColor(String adLinkColor) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(AD_LINK_COLOR, adLinkColor);
        prefs.commit();
    }

    public boolean getShowHouseAd() {
        // The stored value is the earliest time the house ad may appear. The default 0 lies in the
        // past, so the ad shows until setShowHouseAdTime is first called.
        long showHouseAdTime = sharedPreferences.getLong(SHOW_HOUSE_AD_TIME, 0);
        return (new Date().getTime() > showHouseAdTime);
    }

    public void setShowHouseAdTime(boolean didClickThrough) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        // Pushes the next showing fourteen days ahead after a click-through, otherwise one day
        // ahead.
        long showHouseAdTime = didClickThrough ? MILLIS_IN_A_FORTNIGHT + new Date().getTime()
                : MILLIS_IN_A_DAY + new Date().getTime();
        prefs.putLong(SHOW_HOUSE_AD_TIME, showHouseAdTime);
        prefs.commit();
    }

    // To retrieve.
    public Store getCurrentStore() {
        Store store = null;
        // Kept in the transient file, so this returns null once that file has been cleared by
        // expiry or clearTransient.
        if (transientPreferences.contains(CURRENT_STORE)) {
            store = new Gson().fromJson(transientPreferences.getString(
                    CURRENT_STORE, null), Store.class);
        }
        return store;
    }

    // To save.
    public void setCurrentStore(Store store) {
        SharedPreferences.Editor prefs = transientPreferences.edit();
        prefs.putString(Preferences.CURRENT_STORE, new Gson().toJson(store));
        prefs.commit();
    }

    public ArrayList<Store> getCachedStores(String cacheKey) {
        ArrayList<Store> savedStores = new ArrayList<Store>();
        // Reads a Store list stored under any caller-chosen key. An absent key gives an empty
        // list.
        if (sharedPreferences.contains(cacheKey)) {
            Type listOfEntities = new TypeToken<List<Store>>() {
            }.getType();
            List<Store> storeList = new Gson().fromJson(sharedPreferences.getString(cacheKey, null),
                    listOfEntities);
            // The mostVisited flag is never kept from storage: every loaded store comes back with
            // it false.
            for (Store store : storeList) {
                store.setMostVisited(false);
            }
            savedStores.addAll(storeList);
        }
        return savedStores;
    }

    public void addCachedStores(ArrayList<Store> nearbyStores, String cacheKey) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        // Replaces whatever list was stored under the key.
        prefs.putString(cacheKey, new Gson().toJson(nearbyStores));
        prefs.commit();
    }

    public void addRecentStore(Store recentStore) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        ArrayList<Store> previousRecentStores = getCachedStores(RECENT_STORES);
        ArrayList<Store> recentStores = new ArrayList<Store>();

        // The new store is flagged recent and not most-visited, and is placed at the head of the
        // list.
        recentStore.setRecent(true);
        recentStore.setMostVisited(false);
        recentStores.add(recentStore);

        if (!previousRecentStores.isEmpty()) {
            // Appends previous recent stores, skipping the one with the same id. The loop stops
            // once the list holds five, so at most five are kept. For example, new X with stored
            // [A, B, C, D, E] gives [X, A, B, C, D]. If X matches B, the result is [X, A, C, D,
            // E].
            for (Store store : previousRecentStores) {
                if (!store.getId().equals(recentStore.getId())) {
                    store.setRecent(true);
                    recentStores.add(store);
                }
                if (recentStores.size() < 5) {
                    continue;
                } else {
                    break;
                }
            }
        }

        prefs.putString(RECENT_STORES, new Gson().toJson(recentStores));
        // Clears the transient recently-synced flag before the main-file commit below.
        setRecentlySynced(false);
        prefs.commit();
    }

    // To get.
    public ViewLocation getRecentLocation() {
        ViewLocation viewLocation = null;
        if (sharedPreferences.contains(RECENT_LOCATION)) {
            viewLocation = new Gson().fromJson(sharedPreferences.getString(
                    RECENT_LOCATION, null), ViewLocation.class);
        }
        return viewLocation;
    }

    // To save.
    public void setRecentLocation(ViewLocation viewLocation) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(Preferences.RECENT_LOCATION, new Gson().toJson(viewLocation));
        prefs.commit();
    }

    // To check.
    public boolean isAutoRotateEnabled() {
        // Auto-rotation is on unless false has been stored.
        return sharedPreferences.getBoolean(AUTO_ROTATE_SCREEN, true);
    }

    // To save.
    public void setAutoRotateEnabled(boolean autoRotateEnabled) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean(Preferences.AUTO_ROTATE_SCREEN, autoRotateEnabled);
        prefs.commit();
    }

    // To check.
    public boolean getShowAllOffers() {
        // Defaults to true when never set.
        return sharedPreferences.getBoolean(SHOW_ALL_OFFERS, true);
    }

    // To save.
    public void setShowAllOffers(boolean showAllOffers) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean(Preferences.SHOW_ALL_OFFERS, showAllOffers);
        prefs.commit();
    }

    public void signOut() {
        SharedPreferences.Editor prefs = sharedPreferences.edit();

        // Clear cookies, user data, and stores.
        List<ModifiableCookie> empty_cookies = new ArrayList<ModifiableCookie>();
        // Stores the serialized form of an empty cookie list, so getCookies afterwards yields no
        // cookies, including no session cookie.
        String cookie_string = CookieHelper.getCookieString(empty_cookies);
        prefs.putString(COOKIES, cookie_string);
        ArrayList<Store> recent_stores = new ArrayList<Store>();
        prefs.putString(RECENT_STORES, new Gson().toJson(recent_stores));
        // putString with null removes the key, so getCurrentUser and getCurrentUserInfo return
        // null afterwards.
        prefs.putString(CURRENT_USER, null);
        prefs.putString(CURRENT_USER_INFO, null);
        setRecentlySynced(false);
        // After sign-out the nest level is 1 and the collections are stored as an empty JSON list.
        // Of the transient store only recentlySynced is touched here.
        prefs.putInt(FOLLOWS_NEST_LEVEL, 1);
        prefs.putString(MY_COLLECTIONS, new Gson().toJson(new ArrayList<Collection>()));
        prefs.commit();
    }

    public boolean isRecentlySynced() {
        // Defaults to false. The flag lives in the transient file, so it resets to false whenever
        // that file is cleared.
        return transientPreferences.getBoolean(RECENTLY_SYNCED, false);
    }

    public void setRecentlySynced(boolean recentlySynced) {
        SharedPreferences.Editor prefs = transientPreferences.edit();
        prefs.putBoolean(RECENTLY_SYNCED, recentlySynced);
        prefs.commit();
    }

    public List<Long> getRecentlyAccessedPriceEntryIds() {
        Type listOfLongs = new TypeToken<List<Long>>() {
        }.getType();
        // The "[]" default makes an absent key yield an empty list, so callers can add to the
        // result directly.
        List<Long> priceEntryIds = new Gson().fromJson(
                transientPreferences.getString(RECENTLY_ACCESSED_PRICES, "[]"), listOfLongs);

        return priceEntryIds;
    }

    public void addRecentlyAccessedPriceEntryId(long priceEntryId) {
        List<Long> priceEntryIds = getRecentlyAccessedPriceEntryIds();
        // Keeps ids distinct. The list is rewritten only when the id was not already present.
        if (!priceEntryIds.contains(priceEntryId)) {
            priceEntryIds.add(priceEntryId);
            SharedPreferences.Editor prefs = transientPreferences.edit();
            prefs.putString(RECENTLY_ACCESSED_PRICES, new Gson().toJson(priceEntryIds));
            prefs.commit();
        }
    }

    public void removeRecentlyAccessedPriceEntryId(long priceEntryId) {
        List<Long> priceEntryIds = getRecentlyAccessedPriceEntryIds();
        if (priceEntryIds.contains(priceEntryId)) {
            // Long.valueOf selects List.remove(Object). Passing the primitive long would not
            // compile against remove(int index) without a cast, and a cast would remove by
            // position instead of by value.
            priceEntryIds.remove(Long.valueOf(priceEntryId));
            SharedPreferences.Editor prefs = transientPreferences.edit();
            prefs.putString(RECENTLY_ACCESSED_PRICES, new Gson().toJson(priceEntryIds));
            prefs.commit();
        }
    }

    public void clearRecentlyAccessedPriceEntryIds() {
        SharedPreferences.Editor prefs = transientPreferences.edit();
        // Removes the key, so the next read falls back to the empty-list default.
        prefs.remove(RECENTLY_ACCESSED_PRICES);
        prefs.commit();
    }

    public void setGCMRegistrationId(String registrationId) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putString(GCM_REGISTRATION_ID, registrationId);
        prefs.commit();
    }

    public String getGCMRegistrationId() {
        return sharedPreferences.getString(GCM_REGISTRATION_ID, "");
    }

    public void setNotificationsOn(boolean notificationsOn) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putBoolean(NOTIFICATIONS_ON, notificationsOn);
        prefs.commit();
    }

    public boolean getNotificationsOn() {
        // Notifications count as on until false has been stored.
        return sharedPreferences.getBoolean(NOTIFICATIONS_ON, true);
    }

    public void setAppVersion(int appVersion) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putInt(APP_VERSION_CODE, appVersion);
        prefs.commit();
    }

    public int getAppVersion() {
        // Returns 0 when no version has been stored.
        return sharedPreferences.getInt(APP_VERSION_CODE, 0);
    }

    public void clearTransient() {
        SharedPreferences.Editor prefs = transientPreferences.edit();
        // Removes every transient key, including TRANSIENT_LAST_ACCESS. The constructor writes a
        // new stamp right after calling this.
        prefs.clear();
        prefs.commit();
    }
}
