/*
 * Wraps a versioned REST API that speaks JSON, turning typed Java calls into request paths and
 * decoding replies into model objects. Each public method builds a resource path and query with
 * getPath, sends it through the get, post, put or delete methods inherited from RestJsonAPI, and
 * parses the body with a freshly built Gson. Any exception in that step goes to handleException,
 * which lets UnavailableException through and wraps everything else in TechnicalException; the two
 * inner exceptions carry 409 conflicts past that wrapping. Many reads go through
 * getWithCacheBackup, whose request mode depends on a recently-synced flag in the shared
 * preferences, and the create methods clear that flag. Two static date formatters are shared
 * across threads and locked around each use.
 */
package com.norvorix.client.api;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.norvorix.client.android.Preferences;
import com.norvorix.client.model.BrowseReport;
import com.norvorix.client.model.ClientSupport;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionsReport;
import com.norvorix.client.model.DealsReport;
import com.norvorix.client.model.DialogMessage;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.FacebookFriend;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.PriceReport;
import com.norvorix.client.model.Product;
import com.norvorix.client.model.ProductCategory;
import com.norvorix.client.model.RewardGroup;
import com.norvorix.client.model.RewardItem;
import com.norvorix.client.model.Store;
import com.norvorix.client.model.Tracker;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;
import com.norvorix.client.model.UserProfile;
import com.norvorix.client.model.UserRewardItem;
import com.norvorix.client.model.ViewLocation;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each request method here follows the same shape: fill a HashMap of parameters, build a path,
 * call an inherited request method inside a try, decode the body, and send any exception to
 * handleException. Because handleException always throws, the value after each catch is returned
 * only when the request and parse both finished.
 */
public class NorvorixAPI extends RestJsonAPI {
	/**
	 * API_PATH evaluates to "/api/v4/" and is handed to the superclass constructor, so changing
	 * API_VERSION moves every request in this class to another path prefix.
	 */
	static final int API_VERSION = 4;
	static final String API_PATH = "/api/v" + API_VERSION + "/";

	/**
	 * getPath adds this as a file extension after the resource and subresource, so "stores" with
	 * subresource "12" becomes "stores/12.json".
	 */
	static final String MIME_TYPE = "json";

	/**
	 * The resource names form the leading path segments. Some methods join two of them with a
	 * slash before calling getPath, as in "users/search" or "search/products", and getPath never
	 * encodes these segments.
	 */
	private static final String PRODUCTS_RESOURCE = "products";
	private static final String CATEGORY_RESOURCE = "category";
	private static final String BROWSE_RESOURCE = "browse";
	private static final String MOST_LIKED_RESOURCE = "most_liked";
	private static final String PRICES_RESOURCE = "prices";
	private static final String STORES_RESOURCE = "stores";
	private static final String PRICE_REPORTS_RESOURCE = "price_reports";
	private static final String PUBLIC_PRICE_REPORTS_RESOURCE = "public_price_reports";
	private static final String REBATES_RESOURCE = "rebates";
	private static final String USERS_RESOURCE = "users";
	private static final String COLLECTIONS_RESOURCE = "collections";
	private static final String USERINFO_RESOURCE = "userinfo";
	private static final String CLIENTS_RESOURCE = "clients";
	private static final String ONLINE_STORES_RESOURCE = "online_stores";
	private static final String USERPRODUCTS_RESOURCE = "userproducts";
	private static final String TRACKERS_RESOURCE = "tracking";
	private static final String USER_FEED_RESOURCE = "user_feed";
	private static final String FOLLOW_RESOURCE = "follow";
	/**
	 * This name serves as a suffix for user search ("users/search.json") and as a prefix for
	 * product search ("search/products.json").
	 */
	private static final String KEYWORDSEARCH_RESOURCE = "search";
	private static final String REWARDS_RESOURCE = "rewards";
	private static final String MY_FEED_RESOURCE = "my_feed";

	//flagging stores
	public static final String DOESNT_EXIST = "doesnt_exist";

	/**
	 * Public string values for callers. Within this class only DELETE is read, as one of the
	 * reasons that the assertion in markPriceEntryIncorrect accepts.
	 */
	public static final String BEST_MATCH = "best-match";
	public static final String DISTANCE = "distance";
	public static final String VIEW_SOURCE = "viewSource";
	public static final String NEST_LEVEL = "nestLevel";
	public static final String SCAN_COUNT = "scan-count";
	public static final String RECENT_SCANS = "recent";
	public static final String DELETE = "delete";
	public static final String PRICE_GRADE = "price-grade";

	/**
	 * A non-static inner class, so it can only be created with an enclosing NorvorixAPI. It is
	 * thrown on a 409 from createAccountWithEmail and updateUserProfile.
	 */
	public class UserAlreadyExistsException extends Exception {
		/**
		 * Fixed serialization id for this exception type.
		 */
		private static final long serialVersionUID = 4454929683827057064L;

		/**
		 * The four constructors mirror Exception's. The methods here throw the no-argument form
		 * only, on a 409 status, and rethrow it from their catch block so handleException does not
		 * wrap it.
		 */
		public UserAlreadyExistsException()
	    {
	        super();
	    }
		
	    public UserAlreadyExistsException(String message)
	    {
	        super(message);
	    }

	    public UserAlreadyExistsException(Throwable cause)
	    {
	        super(cause);
	    }
	    
	    public UserAlreadyExistsException(String message, Throwable cause)
	    {
	        super(message, cause);
	    }
	}

	/**
	 * Thrown on a 409 status by addToCollection, addBookmark, createCollection and
	 * updateCollection. Each of them checks for this type in its catch block and rethrows it
	 * unchanged, so callers can tell a conflict apart from a TechnicalException.
	 */
	public class CollectionConflictException extends Exception {
		private static final long serialVersionUID = 8715151410121037471L;
		
	    public CollectionConflictException()
	    {
	        super();
	    }
		
	    public CollectionConflictException(String message)
	    {
	        super(message);
	    }

	    public CollectionConflictException(Throwable cause)
	    {
	        super(cause);
	    }
	    
	    public CollectionConflictException(String message, Throwable cause)
	    {
	        super(message, cause);
	    }
	}
	
    /**
     * Gson adapter that reads and writes dates in the "yyyy-MM-dd" pattern; only getGsonDateOnly
     * registers it, and only getUserProfile uses that Gson. Writing drops the time of day, and
     * reading yields midnight in the formatter's time zone.
     */
    private static class DateOnlySerializer implements JsonSerializer<Date>,
	            JsonDeserializer<Date> {
	
	    @Override
	    public JsonElement serialize(Date src, Type typeOfSrc,
	                                 JsonSerializationContext context) {
	        // The lock is held only around the single format call, so concurrent serializations
	        // wait for each other but the JsonPrimitive is built after the string is ready.
	        synchronized (dateOnly) { return new JsonPrimitive(dateOnly.format(src)); }
	    }
	
	    @Override
	    public Date deserialize(JsonElement json, Type typeOfT,
	                            JsonDeserializationContext context) throws JsonParseException {
	        try {
	            // A string not in the "yyyy-MM-dd" pattern raises ParseException, which becomes a
	            // JsonParseException here and later a TechnicalException through handleException.
	            synchronized (dateOnly) { return dateOnly.parse(json.getAsJsonPrimitive().getAsString()); }
	        } catch (ParseException e) {
	            throw new JsonParseException(e.getMessage());
	        }
	    }
	}

	/**
	 * Gson adapter used by getGson for every other decode. It reads zone-less "yyyy-MM-dd
	 * HH:mm:ss" strings and writes the full dateTimeFormat pattern, including a numeric zone
	 * offset.
	 */
	private static class DateTimeSerializer implements JsonSerializer<Date>,
	        JsonDeserializer<Date> {

	    @Override
	    public JsonElement serialize(Date src, Type typeOfSrc,
	                                 JsonSerializationContext context) {
	        // Output carries the offset of the formatter's own time zone, written after the
	        // seconds in the form "+hhmm".
	        synchronized (dateTime) { return new JsonPrimitive(dateTime.format(src)); }
	    }

	    @Override
	    public Date deserialize(JsonElement json, Type typeOfT,
	                            JsonDeserializationContext context) throws JsonParseException {
	        try {
	            // The pattern ends in a required zone field, so appending " +0000" makes a
	            // zone-less server string parse and fixes its meaning as UTC rather than device
	            // time.
	            synchronized (dateTime) { return dateTime.parse(json.getAsJsonPrimitive().getAsString() + " +0000"); }
	        } catch (ParseException e) {
	            throw new JsonParseException(e.getMessage());
	        }
	    }
	}

	/**
	 * NOT_FOUND is compared against a raw response body in getItemByUpc; the INCORRECT_ values are
	 * reasons accepted by the assertion in markPriceEntryIncorrect.
	 */
	public static final String NOT_FOUND = "Not Found";
	public static final String NETWORK_ERROR = "Network Error";
	public static final String INCORRECT_ITEM= "incorrect_item";
	public static final String INCORRECT_PRICE= "incorrect_price";
	public static final String INCORRECT_STORE = "incorrect_store";

	private static final String isoDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * The trailing "Z" requires a numeric zone such as "+0000", which is why DateTimeSerializer
	 * appends one before parsing.
	 */
	private static final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss Z";
	private static final String dateOnlyFormat = "yyyy-MM-dd";
	private static SimpleDateFormat isoFormat = new SimpleDateFormat(
	        isoDateFormat);
	/**
	 * These static formatters are shared by the adapters and by updateUserProfile, which
	 * lock each one while they use it, since API calls run on several threads.
	 */
	private static SimpleDateFormat dateTime = new SimpleDateFormat(dateTimeFormat);
	private static SimpleDateFormat dateOnly = new SimpleDateFormat(dateOnlyFormat);

	/**
	 * Hands the preferences, host and the fixed "/api/v4/" prefix to RestJsonAPI, which performs
	 * all requests and supplies getPreferences and getSessionId.
	 */
	public NorvorixAPI(String host, Preferences preferences) {
		super(preferences, host, API_PATH);
	}

	/**
	 * Builds a client identifier from the installed package's versionName. If the package manager
	 * cannot find this app, the fixed unspecified-version string is returned instead.
	 */
	public String getClientVersion(Activity activity) {
		String s = "Norvorix_for_Android_Unspecified_Version";
		PackageInfo pInfo = null;
		try {
		  pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		  return s;
		}
		// For a versionName of "2.3", the result is the fixed prefix followed by "2.3".
		s = "Norvorix_for_Android_"+pInfo.versionName;
		return s;
	}
	
	/**
	 * A new Gson is built on each call with DateTimeSerializer for every Date field. No Gson
	 * instance is shared between threads; only the static formatter is, and the adapter locks it.
	 */
	private static Gson getGson() {
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    gsonBuilder.registerTypeAdapter(Date.class, new DateTimeSerializer());
	    return gsonBuilder.create();
	}
	/**
	 * Same as getGson but with DateOnlySerializer, so Date fields use the "yyyy-MM-dd" form; only
	 * getUserProfile decodes with it.
	 */
	private static Gson getGsonDateOnly() {
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    gsonBuilder.registerTypeAdapter(Date.class, new DateOnlySerializer());
	    return gsonBuilder.create();
	}
    
	/**
	 * The short overloads pass null for the missing subresource or parameter map, which getPath
	 * treats as absent.
	 */
	private static String getPath(String resource) { return getPath(resource, null, null); }
	private static String getPath(String resource, String subresource) { return getPath(resource, subresource, null); }
	private static String getPath(String resource, Map<String, Object> params) { return getPath(resource, null, params); }
	/**
	 * Builds a relative request path. For example, resource "prices", subresource "store/7" and
	 * params {count=5, offset=10} give "prices/store/7.json?count=5&offset=10", though the order
	 * of query pairs follows HashMap iteration, not the order of the put calls.
	 */
	private static String getPath(String resource, String subresource, Map<String, Object> params) {
		String path = resource;
		// An empty subresource is treated like null, so no trailing slash is produced; the
		// subresource itself is inserted as given, without URL encoding.
		if (subresource != null && !"".equals(subresource)) {
            path += "/" + subresource;
		}
		// The extension goes after the last path segment and before any query, so a subresource
		// holding slashes, such as "5/bookmark", becomes "5/bookmark.json".
		path += "." + MIME_TYPE;
		// An empty map adds no "?" at all, so the path is the same as when params is null.
		if (params != null && !params.isEmpty()) {
            path += "?";
            List<String> items = new ArrayList<String>();
            for (Map.Entry<String, ?> pair : params.entrySet()) {
                    // Keys and values are form-encoded with the platform default charset, so a
                    // value "a b" becomes "a+b". A null value is sent as an empty string, giving
                    // "key=" rather than dropping the pair.
                    items.add(URLEncoder.encode(pair.getKey()) + "="
                                    + URLEncoder.encode((pair.getValue() == null) ? "" : pair.getValue().toString()));
            }
            // Pairs are joined with "&"; with one pair there is no separator.
            path += com.norvorix.client.Utils.join(items, "&");
		}
		return path;
	}

	/**
	 * Rethrows e inside a try only to dispatch on its runtime type. Every branch throws, so this
	 * method never returns normally: UnavailableException passes through unchanged and every other
	 * exception is wrapped in a new TechnicalException. A TechnicalException raised inside a
	 * caller's own try is therefore wrapped a second time.
	 */
	public void handleException(Exception e, String path) throws UnavailableException, TechnicalException {
	    try {
	        throw e;
	    } catch (UnavailableException ex) {
	        throw ex;
	    } catch (RestJsonAPI.InvalidQueryException ex) {
	        throw new TechnicalException(ex);
	    } catch (JsonParseException ex) {
	    	throw new TechnicalException(ex);
	    } catch (Exception ex) {
	        throw new TechnicalException(ex);
	    }
	}

	/**
	 * Uses the secure flag and lets the preferences decide the mode through a null fallbackOnly.
	 */
	private String getWithCacheBackup(String path) throws InvalidQueryException, UnavailableException {
		return getWithCacheBackup(path, true);
	}
	/**
	 * Passes a null fallbackOnly, so the recently-synced preference picks between the one-step and
	 * two-step request.
	 */
	private String getWithCacheBackup(String path, boolean useSecure) throws InvalidQueryException, UnavailableException {
		return getWithCacheBackup(path, useSecure, null);
	}
	/**
	 * Picks between two request modes. A null fallbackOnly becomes true exactly when the
	 * preferences report isRecentlySynced as false. When it is true, a first request is made with
	 * the caller's useSecure flag, and an UnavailableException from it is swallowed. A second
	 * request, always over https, runs only when that first step was skipped or
	 * returned null. If the second request returns a "Forbidden" or "Bad Request" body it is
	 * repeated once, and whatever comes back is returned as is, including those strings.
	 */
	private String getWithCacheBackup(String path, boolean useSecure, Boolean fallbackOnly) throws InvalidQueryException, UnavailableException {
		// Callers passing Boolean.TRUE always try the caller's useSecure mode first whatever the
		// preference says; Boolean.FALSE goes straight to the secure request. getCurrentUser
		// passes its update flag here directly.
		if (fallbackOnly == null) fallbackOnly = !getPreferences().isRecentlySynced();
		String result = null;
		if (fallbackOnly) {
			try {
				// Only UnavailableException is absorbed; an InvalidQueryException from this first
				// request propagates to the caller without the secure retry.
				result = get(path, useSecure);
			} catch (UnavailableException e) { result = null; }
		}
		if (result == null) {
			result = get(path, true);
			// The check matches these two exact strings only. Any other error text, such as "Not
			// Found", is returned for the caller to inspect.
			if ("Forbidden".equals(result) || "Bad Request".equals(result)) {
				result = get(path, true);
			}
		}
		return result;
	}
	
// Client -------------------------------------------------------------------------------------------------------------------------------

	public ClientSupport isClientSupported(Activity activity) throws UnavailableException, TechnicalException
	{
		// Stays null when the package lookup fails, and in that case no request is made.
		ClientSupport clientSupport = null;
		PackageInfo pInfo = null;
		try {
		  pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		  return clientSupport;
		}
		// The integer versionCode is used here, not versionName, so versionCode 57 produces the
		// path "clients/android-57/supported.json".
		String clientString = "android-" + pInfo.versionCode;
		String path = getPath(CLIENTS_RESOURCE, clientString + "/supported");
		try {
			// A direct request with the secure flag false, not through getWithCacheBackup, so the
			// recently-synced preference has no effect here.
			String result = get(path, false);
			clientSupport = getGson().fromJson(result, ClientSupport.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return clientSupport;
	}
	
// Authentication -----------------------------------------------------------------------------------------------------------------------	

	public boolean signIn(String email, String password) throws UnavailableException, TechnicalException
	{
		// Email and password go in the request body, not the query string, and the request uses
		// the secure flag.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put ("email", email);
		data.put ("password", password);
		String path = getPath (USERS_RESOURCE, "login");
		try {
			BetterHttpResponse response = postForResponse(path, data, true);
			// Only status 201 counts as signed in; any other status returns false, while transport
			// or parse failures become exceptions through handleException.
			return (response.getStatusCode() == 201);
		} catch (Exception e) {
			handleException(e, path);
		}
		return false;
	}

	/**
	 * Makes a request for the current user first, which needs a session id. The logout request is
	 * sent only when that lookup returns a user, and a null user or a "Forbidden" reply gives
	 * false without it.
	 */
	public boolean signOut() throws UnavailableException, TechnicalException {
        User user = getCurrentUser();
        
        
		if (user != null) {
            String path = getPath(USERS_RESOURCE, "logout");
			String result = null;
            try {
				result = delete(path, true);
			} catch (Exception e) {
				handleException(e, path);
			}
			
            // Success means only that delete returned a non-null body; the status code is not
            // inspected here.
            return (result != null);
		}
		return false;
	}

	public boolean signInSocial(String accessToken, String provider) throws UnavailableException, TechnicalException
	{
		// The token and provider name go in the request body; success again means status 201 only.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put ("access_token", accessToken);
		data.put ("provider", provider);
		String path = getPath (USERS_RESOURCE, "social_login");
		try {
			BetterHttpResponse response = postForResponse(path, data, true);
			return (response.getStatusCode() == 201);
		} catch (Exception e) {
			handleException(e, path);
		}
		return false;
	}
	
	/**
	 * Creates an account and returns the server's reply with every double quote removed. A reply
	 * of "\"abc123\"" gives abc123; a status other than 200 or 409 returns null.
	 */
	public String createAccountWithEmail(String firstName, String lastName, String email, String password, String client) throws UnavailableException, TechnicalException, UserAlreadyExistsException
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("first_name", firstName);
		data.put("last_name", lastName);
		data.put("email", email);
		data.put("password", password);
		data.put("client", client);
		String path = getPath(USERS_RESOURCE, "me");
		
		String result = null;
		try {
			BetterHttpResponse response = postForResponse(path, data, true);
			// Stripping quotes turns a JSON string literal into its bare text without running a
			// JSON parse.
			if (response.getStatusCode() == 200) result = response.getResponseBodyAsString().replace("\"", "");
			else if (response.getStatusCode() == 409) throw new UserAlreadyExistsException();
		} catch (Exception e) {
			// The conflict is thrown inside the try, so the catch must pick it out before
			// handleException would wrap it as a TechnicalException.
			if (e instanceof UserAlreadyExistsException) {
				throw (UserAlreadyExistsException) e;
			} else {
				handleException(e, path);
			}
		}
		return result;
	}

// Users --------------------------------------------------------------------------------------------------------------------------------

	public User getCurrentUser() throws UnavailableException, TechnicalException { return getCurrentUser(false); }
	/**
	 * Returns null without any request when there is no session. The update flag becomes
	 * getWithCacheBackup's fallbackOnly: false sends only the secure request, while true first
	 * tries the secure request and repeats it if it returned null.
	 */
	public User getCurrentUser(boolean update) throws UnavailableException, TechnicalException {
	    User user = null;
		String sessionId = getSessionId();
		if (sessionId != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			// The session id travels as the "session" query value, giving a path of the form
			// "users/me.json?session=...".
			params.put("session", getSessionId());
			
			String path = getPath(USERS_RESOURCE, "me", params);
			try {
			    String result = getWithCacheBackup(path, true, update);
			    
			    // A "Forbidden" body means the session was not accepted, and it is returned as
			    // null instead of being parsed as a User.
			    if ("Forbidden".equals(result)) return null;    
			    user = getGson().fromJson(result, User.class);
			} catch (Exception e) {
				handleException(e, path);
			}
		}
		return user;
	}

	/**
	 * Sends the editable user fields, then re-reads the user with update set, so the returned
	 * object reflects what the server stored. If that re-read yields null, null is returned in
	 * place of the argument.
	 */
	public User updateCurrentUser(User user) throws UnavailableException, TechnicalException {
		Map<String, Object> data = new HashMap<String, Object>();
        data.put("first_name", user.getFirst_name());
        data.put("last_name", user.getLast_name());
        data.put("email", user.getEmail());
        data.put("tracking_confirmations", user.isTracking_confirmations());
        data.put("facebook_id", user.getFacebook_id());
        data.put("facebook_token", user.getFacebook_token());
        
		// Collections.singletonMap gives a one-entry query carrying the session id; the other
		// fields go in the request body.
		String path = getPath(USERS_RESOURCE, "me", Collections.singletonMap("session", getSessionId()));
		try {
		    put(path, data, true);
		    user = getCurrentUser(true);
		} catch (Exception e) {
			handleException(e, path);
		}
		return user;
	}

	/**
	 * Same session gating as getCurrentUser, but fallbackOnly is forced to true, so the first
	 * request is always attempted and the preference is not consulted.
	 */
	public UserProfile getUserProfile() throws UnavailableException, TechnicalException {
	    UserProfile userProfile = null;
		String sessionId = getSessionId();
		if (sessionId != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("session", getSessionId());
			
			// The resource and subresource share the same name, so the path is
			// "userinfo/userinfo.json?session=...".
			String path = getPath(USERINFO_RESOURCE, "userinfo", params);
			try {
			    String result = getWithCacheBackup(path, true, true);
			    
			    if ("Forbidden".equals(result)) return null;
			    // Decoded with the date-only Gson so a birthdate in "yyyy-MM-dd" form parses.
			    userProfile = getGsonDateOnly().fromJson(result, UserProfile.class);
			} catch (Exception e) {
				handleException(e, path);
			}
		}
		return userProfile;
	}

	/**
	 * Returns false without a request when either object is null. Otherwise it returns true for
	 * any status except 404 and 409, which raise exceptions.
	 */
	public boolean updateUserProfile(User user, UserProfile userProfile, String client) throws UnavailableException, TechnicalException, UserAlreadyExistsException {
		if (user == null || userProfile == null) return false;
		
		Map<String, Object> data = new HashMap<String, Object>();
        data.put("first_name", user.getFirst_name());
        data.put("last_name", user.getLast_name());
        data.put("email", user.getEmail());
        data.put("address_line1", userProfile.getAddress_line1());
        data.put("address_line2", userProfile.getAddress_line2());
        data.put("city", userProfile.getCity());
        data.put("state", userProfile.getState());
        data.put("zip", userProfile.getZip());
        data.put("gender", userProfile.getGender());
        String date;
        // The birthdate is formatted under the shared lock before the try, so anything thrown by
        // this call is not passed through handleException.
        synchronized (dateOnly) { date = dateOnly.format(userProfile.getBirthdate()); }
        data.put("birthdate", date);
        data.put("client", client);
        
		String path = getPath(USERINFO_RESOURCE, "userinfo", Collections.singletonMap("session", getSessionId()));
		
		try {
			BetterHttpResponse response = putForResponse(path, data, true);
			// This TechnicalException is raised inside the try, so the catch passes it to
			// handleException and the caller receives it wrapped in a second TechnicalException
			// carrying the response body text.
			if (response.getStatusCode() == 404) throw new TechnicalException(response.getResponseBodyAsString());
			else if (response.getStatusCode() == 409) throw new UserAlreadyExistsException();
		} catch (Exception e) {
			if (e instanceof UserAlreadyExistsException) {
				throw (UserAlreadyExistsException) e;
			} else {
				handleException(e, path);
			}
		}
		return true;
	}

	/**
	 * id is unboxed by Long.toString, so it must be non-null.
	 */
	public UserInfo getUserInfo(Long id) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		// The params map is empty, so no query is added, and the request is sent over plain
		// http.
		String path = getPath(USERS_RESOURCE, Long.toString(id), params);
		UserInfo userInfo = null;
		try {
			String result = get(path, false);
			userInfo = getGson().fromJson(result, UserInfo.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return userInfo;
	}

	/**
	 * The whole friend list is serialized to one JSON string with getGson and sent as the single
	 * "friends" form field, beside the id and token. Only status 201 returns true.
	 */
	public boolean uploadFacebookFriends(String facebookId, String accessToken, ArrayList<FacebookFriend> facebookFriendList) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("facebook_id", facebookId);
		params.put("facebook_token", accessToken);
		params.put("friends", getGson().toJson(facebookFriendList));
		
		String path = getPath(FOLLOW_RESOURCE, "facebook_friends");
		try {
			BetterHttpResponse response = putForResponse(path, params, true);
			if (response.getStatusCode() == 201) return true;
		} catch (Exception e) {
			handleException(e, path);
		}
		return false;
	}

	/**
	 * offset is included only when positive, so count 20 and offset 0 give
	 * "follow/facebook_friends.json?count=20".
	 */
	public List<UserInfo> getFacebookFriends(int count, int offset) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", count);
		if (offset > 0) params.put("offset", offset);
		
		String path = getPath(FOLLOW_RESOURCE, "facebook_friends", params);
		List<UserInfo> facebook_friends = null;
		try {
			String result = get(path, true);
	        Type type = new TypeToken<List<UserInfo>>(){}.getType();
	        facebook_friends = getGson().fromJson(result, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return facebook_friends;
	}

	/**
	 * Registers a cloud messaging id with the device details. The advertising id and installed
	 * apps are sent only when non-null, the previous id only when non-empty, and success means
	 * status 201 only.
	 */
	public boolean uploadGCMRegistrationId(String gcm_id, String client, int timezoneOffset, boolean notificationsOn, String previousId, String advertisingId, String installedApps) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("device_id", gcm_id);
		params.put("client", client);
		params.put("platform", "android");
		params.put("time_zone", timezoneOffset);
		params.put("notifications", notificationsOn);
		if (advertisingId != null) params.put("advertising_id", advertisingId);
		if (installedApps != null) params.put("installed_apps", installedApps);
		if (previousId != null && !"".equals(previousId)) params.put("previous_id", previousId);
		
		String path = getPath(USERS_RESOURCE, "cloud_messaging");
		try {
			BetterHttpResponse response = putForResponse(path, params, true);
			if (response.getStatusCode() == 201) return true;
		} catch (Exception e) {
			handleException(e, path);
		}
		return false;
	}

// Stores -------------------------------------------------------------------------------------------------------------------------------

	public ArrayList<Store> storesNear(String place, String zip) throws UnavailableException, TechnicalException {
		return storesNear(place, zip, null, null,null,null);
	}
	/**
	 * Results are copied into a new ArrayList. If the body decodes to null, addAll throws and the
	 * caller receives a TechnicalException rather than an empty list.
	 */
	public ArrayList<Store> storesNear(String place, String zip, String sort,String exclude, String client, String viewSource) throws UnavailableException, TechnicalException {
		ArrayList<Store> stores = new ArrayList<Store>();
		Map<String, Object> params = new HashMap<String, Object>();
		// zip is put even when null and then becomes "zip=".
		params.put("zip", zip);
		if (place != null) params.put("name", place);
		if (sort != null) params.put("sort", sort);
		if (exclude != null) params.put("exclude", exclude);
        if (client != null) params.put("client", client);
        if (viewSource != null) params.put("view", viewSource);
		// With only a zip the path is "stores.json?zip=..."; the name, sort, exclude, client and
		// view pairs are added only for non-null arguments.
		String path = getPath(STORES_RESOURCE, params);

		try {
			// useSecure false with fallbackOnly true: the non-secure request is tried first and
			// the secure one follows when it fails as unavailable or returns null.
			String result = getWithCacheBackup(path, false, true);
	        Type type = new TypeToken<List<Store>>(){}.getType();
	        List<Store> list = getGson().fromJson(result, type);
			stores.addAll(list);
		} catch (Exception e) {
			handleException(e, path);
		}
		return stores;
	}

	/**
	 * Spans of 0.0 make the full overload leave out lat_span and lon_span.
	 */
	public ArrayList<Store> storesNear(double latitude, double longitude, double accuracy, String place) throws UnavailableException, TechnicalException {
		return storesNear(latitude, longitude, accuracy, 0.0, 0.0, place,null,null,null,null);
	}
	public ArrayList<Store> storesNear(double latitude, double longitude, double accuracy, double areaLatitude, double areaLongitude, String place, String sort,String exclude, String client, String viewSource) throws UnavailableException, TechnicalException {
		ArrayList<Store> stores = new ArrayList<Store>();
		Map<String, Object> params = new HashMap<String, Object>();
		// The bounds are strict, so a latitude of exactly 90.0 or 91.0 is rejected before any
		// request. This throw is outside the try, so the caller receives this TechnicalException
		// directly, not wrapped.
		if (!(Math.abs(latitude) < 90.0 && Math.abs(longitude) < 180.0)) throw new TechnicalException();
		params.put("lat", latitude);
		params.put("lon", longitude);
		// An accuracy of exactly 0.0 means unknown and is left out of the query.
		if (accuracy != 0.0) params.put("acc", accuracy);
		// Spans are sent only as a pair: areaLatitude 0.02 with areaLongitude 0.0 sends neither of
		// them.
		if (areaLatitude != 0.0 && areaLongitude != 0.0) {
			params.put("lat_span", areaLatitude);
			params.put("lon_span", areaLongitude);
		}
		if (place != null) params.put("name", place);
		if (sort != null) params.put("sort", sort);
		if (exclude != null) params.put("exclude", exclude);
		if (client != null) params.put("client", client);
		if (viewSource != null) params.put("view", viewSource);
		String path = getPath(STORES_RESOURCE, params);

		try {
			String result = getWithCacheBackup(path, false, true);
	        Type type = new TypeToken<List<Store>>(){}.getType();
	        List<Store> list = getGson().fromJson(result, type);
			stores.addAll(list);
		} catch (Exception e) {
			handleException(e, path);
		}
		return stores;
	}
	
	/**
	 * A single most_visited=true pair selects the store list, decoded into a new ArrayList as in
	 * storesNear.
	 */
	public ArrayList<Store> getMostVisitedStores() throws UnavailableException, TechnicalException {
		ArrayList<Store> stores = new ArrayList<Store>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("most_visited", true);
		String path = getPath(STORES_RESOURCE, params);
		
		try {
			String result = getWithCacheBackup(path, false, true);
	        Type type = new TypeToken<List<Store>>(){}.getType();
	        List<Store> list = getGson().fromJson(result, type);
			stores.addAll(list);
		} catch (Exception e) {
			handleException(e, path);
		}
		return stores;
	}

	/**
	 * The store id becomes the subresource, as in "stores/42.json", decoded with the
	 * first-try-then-secure sequence.
	 */
	public Store getStore(long storeId) throws UnavailableException, TechnicalException {
		String path = getPath(STORES_RESOURCE, Long.toString(storeId));
		Store store = null;
		try {
			String result = getWithCacheBackup(path, false, true);
			store = getGson().fromJson(result, Store.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return store;
	}
	
	/**
	 * Creates a store and decodes the reply body as a Store whatever its status code. address,
	 * city, state, zip and phone must be non-null because their length is read before the try;
	 * empty strings are simply not sent.
	 */
	public Store createStore(String latitude, String longitude, String name, String address, String city, String state, String zip, String phone) throws UnavailableException, TechnicalException {
		String path = getPath(STORES_RESOURCE, Collections.singletonMap("session", getSessionId()));
		Map<String, Object> formInputs = new HashMap<String, Object>();
		formInputs.put("name", name);
		// Coordinates are sent only as a pair; a single non-null one is dropped.
		if (latitude != null && longitude != null) {
			formInputs.put("latitude", latitude);
			formInputs.put("longitude", longitude);
		}
		if (address.length() > 0) formInputs.put("address", address);
		if (city.length() > 0) formInputs.put("city", city);
		if (state.length() > 0) formInputs.put("state", state);
		if (zip.length() > 0) formInputs.put("zip", zip);
		if (phone.length() > 0) formInputs.put("phone", phone);
		
		Store store = null;
		try {
			BetterHttpResponse response = postForResponse(path, formInputs, true);
			store = getGson().fromJson(response.getResponseBodyAsString(), Store.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return store;
	}

	/**
	 * Deletes a store with the reason, client and view carried in the query, as in
	 * "stores/42.json?reason=...". The assertion runs only when assertions are enabled, and a null
	 * client or view becomes an empty query value.
	 */
	public void flagStore(Long id, String reason, String client, String viewSource) throws UnavailableException, TechnicalException {
		assert reason == DOESNT_EXIST;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reason", reason);
        params.put("client", client);
		params.put("view", viewSource);
		String path = getPath(STORES_RESOURCE, String.valueOf(id), params);
		try {
			delete(path, true);
		} catch (Exception e) {
			handleException(e, path);
		}
	}

// Prices -------------------------------------------------------------------------------------------------------------------------------

	public long createPriceEntry(long storeId, String itemInput, String priceInput) throws UnavailableException, TechnicalException {
		// Omits every correction detail, so only store_id, item_input and price_input are sent.
		return createPriceEntry(storeId, itemInput, priceInput, null, null, false, false);
	}
	/**
	 * Posts a new price entry and returns the id the server assigns to it.
	 */
	public long createPriceEntry(long storeId, String itemInput, String priceInput, Long itemId, Long originalPriceEntryId, boolean isAUserItem, boolean priceOrStoreChange) throws UnavailableException, TechnicalException {
		String path = getPath(PRICES_RESOURCE);
		
		Map<String, Object> formInputs = new HashMap<String, Object>();
		formInputs.put("store_id", storeId);
		formInputs.put("item_input", itemInput);
		formInputs.put("price_input", priceInput);
		
        // Item fields are sent only with an itemId. With no original entry, item_id is sent. With
        // an original entry and no price or store change, the id goes as correct_item; with such a
        // change it goes as item_id. The original entry id is sent in both correction cases.
        if (itemId != null) {
            if (originalPriceEntryId != null) formInputs.put("original_price_entry", originalPriceEntryId);
            if (originalPriceEntryId == null || priceOrStoreChange) formInputs.put("item_id", itemId);
            else formInputs.put("correct_item", itemId);
            if (isAUserItem) formInputs.put("is_a_user_item", true);
        }
        
        Long price_entry_id = null;
		try {
			String result = post(path, formInputs, true);
			// The body must be the word "Created", a space, then the id: "Created 4821" yields
			// 4821. Another first word throws TechnicalException, and a body with no second token
			// throws an index exception; handleException wraps both.
			String resultStatus = result.split(" ")[0];
			if (!"Created".equals(resultStatus)) throw new TechnicalException(resultStatus);
			price_entry_id = Long.valueOf(result.split(" ")[1]);
			// Clearing the flag makes later getWithCacheBackup calls with a null fallbackOnly try
			// the caller's mode before the secure request.
			getPreferences().setRecentlySynced(false);
		} catch (Exception e) {
			handleException(e, path);
		}
		// Reached only when the id was parsed, because every failure path above ends in
		// handleException, which always throws.
		return price_entry_id;
	}

	/**
	 * Posts a price together with a user-made item and its image, then parses the same "Created
	 * <id>" reply as createPriceEntry. The image is encoded before the try, so itemImage must be
	 * non-null and a failure while encoding it is not converted by handleException.
	 */
	public long createUserItemWithPriceQuery(long storeId, String itemInput, String priceInput, String itemName, Bitmap itemImage, Long originalPriceEntryId, String oldActionString) throws UnavailableException, TechnicalException {
		String path = getPath(USERPRODUCTS_RESOURCE, "submit", Collections.singletonMap("session", getSessionId()));
		
		Map<String, Object> formInputs = new HashMap<String, Object>();
		formInputs.put("store_id", storeId);
		formInputs.put("item_input", itemInput);
		formInputs.put("price_input", priceInput);
		formInputs.put("item_name", itemName);

		// The correction details travel only together: an original entry id brings oldActionString
		// with it as user_item_action.
		if (originalPriceEntryId != null) {
			formInputs.put("original_price_entry", originalPriceEntryId);
			formInputs.put("user_item_action", oldActionString);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the bytes; the PNG bytes are
		// then Base64-encoded into a string form field.
		itemImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
		String base64StringItem = new String(Base64Coder.encode(baos.toByteArray()));	
		formInputs.put("item_image", base64StringItem);
		
		Long price_entry_id = null;
		try {
			String result = post(path, formInputs, true);
			String resultStatus = result.split(" ")[0];
			if (!"Created".equals(resultStatus)) throw new TechnicalException(resultStatus);
			price_entry_id = Long.valueOf(result.split(" ")[1]);
			getPreferences().setRecentlySynced(false);
		} catch (Exception e) {
			handleException(e, path);
		}
		return price_entry_id;
	}

	/**
	 * Submits a new user item with its name and image, without a price, and returns its id from a
	 * "Created <id>" reply. It also clears the recently-synced flag.
	 */
	public long createUserItem(String itemInput, String itemName, Bitmap itemImage) throws UnavailableException, TechnicalException {
		String path = getPath(PRODUCTS_RESOURCE, "submit", Collections.singletonMap("session", getSessionId()));
		
		Map<String, Object> formInputs = new HashMap<String, Object>();
		formInputs.put("item_input", itemInput);
		formInputs.put("item_name", itemName);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		itemImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
		String base64StringItem = new String(Base64Coder.encode(baos.toByteArray()));	
		formInputs.put("item_image", base64StringItem);
		
		Long user_item_id = null;
		try {
			String result = post(path, formInputs, true);
			String resultStatus = result.split(" ")[0];
			if (!"Created".equals(resultStatus)) throw new TechnicalException(resultStatus);
			user_item_id = Long.valueOf(result.split(" ")[1]);
			getPreferences().setRecentlySynced(false);
		} catch (Exception e) {
			handleException(e, path);
		}
		return user_item_id;
	}

	/**
	 * Sends only the rotation angle to the user item's path and decodes the reply as the updated
	 * Product.
	 */
	public Product updateUserItem(long user_item_id, float rotationAngle) throws UnavailableException, TechnicalException {
		String path = getPath(USERPRODUCTS_RESOURCE, Long.toString(user_item_id), Collections.singletonMap("session", getSessionId()));
		Map<String, Object> formInputs = new HashMap<String, Object>();
		formInputs.put("rotation_angle", rotationAngle);
		Product result = null;
		try {
			String resultJSON = put(path, formInputs, true);
			result = getGson().fromJson(resultJSON, Product.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}
	
	/**
	 * The alternates flag asks for related products, and user_item is added only for user-made
	 * items.
	 */
	public List<Product> getAlternateItems(Long itemId, boolean isAUserItem) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("alternates", true);
		if (isAUserItem) params.put("user_item", true);
		String path = getPath(PRODUCTS_RESOURCE, Long.toString(itemId), params);
		List<Product> alternateItems = null;
		try {
			String result = getWithCacheBackup(path, false, true);
	        Type type = new TypeToken<List<Product>>(){}.getType();
	        // A null body or the exact text "BAD REQUEST" returns null without parsing; the
	        // TypeToken on the line above is built before this check.
	        if (result == null || "BAD REQUEST".equals(result)) return null;
	        alternateItems = getGson().fromJson(result, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return alternateItems;
	}

	/**
	 * Looks a product up by barcode in the query, as in "products.json?upc=...&client=...".
	 */
	public Product getItemByUpc(String upc, String client) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("upc", upc);
        params.put("client", client);
		String path = getPath(PRODUCTS_RESOURCE, params);
		Product result = null;
		try {
			String resultString = getWithCacheBackup(path, false, true);
			// A "Not Found" body is turned into an exception rather than parsed, so callers never
			// receive an empty Product for an unknown code; handleException wraps it again.
			if (resultString != null && NOT_FOUND.equals(resultString)) {
                throw new TechnicalException(resultString);
			}
			result = getGson().fromJson(resultString, Product.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}

	/**
	 * Reports a price entry through a delete request carrying the reason in the query. The
	 * assertion checks against the four reason constants only when assertions are enabled.
	 */
	public void markPriceEntryIncorrect(Long id, String reason, String client, String viewSource) throws UnavailableException, TechnicalException {
		assert reason == INCORRECT_ITEM || reason == INCORRECT_PRICE || reason == INCORRECT_STORE || reason == DELETE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reason", reason);
        params.put("client", client);
		params.put("view", viewSource);
		String path = getPath(PRICES_RESOURCE, String.valueOf(id), params);
		try {
			delete(path, true);
		} catch (Exception e) {
			handleException(e, path);
		}
	}
    
	/**
	 * Sends only entry_id, status and the session, since no image, multiple-claims value or client
	 * is given.
	 */
	public Boolean markClaimSubmitted(Long id) throws UnavailableException, TechnicalException {
		return submitClaimReceipt(id, null, null, null);
	}
	
    /**
     * Marks a rebate claim as submitted and returns true once the put request has not thrown.
     */
    public Boolean submitClaimReceipt(Long id, Bitmap receiptImage, String multiple_claims, String client) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entry_id", Long.toString(id));
        params.put("status", "submitted");
        if (client != null) params.put("client", client);

        if (receiptImage != null) {
	        try {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            // The receipt is compressed as JPEG at quality 75 and Base64-encoded into the
	            // receipt_image field.
	            receiptImage.compress(Bitmap.CompressFormat.JPEG, 75,baos);
	            String base64StringItem = new String(Base64Coder.encode(baos.toByteArray()));
	            params.put("receipt_image", base64StringItem);
	
	        } catch (Exception e) {
	            // handleException always throws, so the caller receives a TechnicalException here
	            // rather than the false below.
	            handleException(e, "receipt image compression and encoding fail!");
	            return false;
	        }
        }
        
        // An empty multiple_claims string is treated like null and left out.
        if (multiple_claims != null && !"".equals(multiple_claims)) params.put("multiple_claims", multiple_claims);
        // Resource and subresource are the same name, giving "rebates/rebates.json?session=...".
        String path = getPath(REBATES_RESOURCE, REBATES_RESOURCE, Collections.singletonMap("session", getSessionId()));
        try {
                put(path, params, true);
        } catch (Exception e) {
                handleException(e, path);
        }
        return true;
    }

	/**
	 * The empty map adds no query, so the path is "products/browse.json".
	 */
	public BrowseReport getBrowseReport() throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		String path = getPath(PRODUCTS_RESOURCE, "browse", params);
		BrowseReport result = null;
		try {
			String resultString = getWithCacheBackup(path, false, true);
			result = getGson().fromJson(resultString, BrowseReport.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}

	/**
	 * Sends the client and, only when a location is given, its latitude and longitude.
	 */
	public DealsReport getDealsReport(String client, ViewLocation currLocation) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client", client);
		if (currLocation != null) {
			params.put("lat", currLocation.getLatitude());
			params.put("lon", currLocation.getLongitude());
		}
		String path = getPath(PRICES_RESOURCE, "deals_report", params);
		DealsReport result = null;
		try {
			String resultString = getWithCacheBackup(path, false, true);
			result = getGson().fromJson(resultString, DealsReport.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}	

	/**
	 * viewSource must be non-null; its spaces become hyphens, so "Deal List" is sent as
	 * "Deal-List".
	 */
	public List<EntryPair> getOnlineStoreItems(Long id, String category_id, Long starting, int count, int offset, String client, String viewSource, ViewLocation currLocation) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("client", client);
		params.put("view", viewSource.replace(" ", "-"));
		if (currLocation != null) {
			params.put("lat", currLocation.getLatitude());
			params.put("lon", currLocation.getLongitude());
		}
		params.put("count", count);
		// offset is sent only together with starting; without a starting value only count limits
		// the page.
		if (starting != null) {
			params.put("starting", starting);
			params.put("offset", offset);
		}
		if (category_id != null) params.put(CATEGORY_RESOURCE, category_id);
		// The path is "online_stores/<id>/browse.json", with the category under the key "category"
		// when given.
		String path = getPath(ONLINE_STORES_RESOURCE, Long.toString(id) + "/"+ BROWSE_RESOURCE, params);
        List<EntryPair> result = null;
        try {
			String resultString = getWithCacheBackup(path, false, true);
            Type type = new TypeToken<List<EntryPair>>(){}.getType();
            result = getGson().fromJson(resultString, type);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}
	
	/**
	 * Requests every category of one online store, as
	 * "online_stores/<id>/categories.json?all=true".
	 */
	public List<ProductCategory> getCategories(Long id) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("all", true);
		String path = getPath(ONLINE_STORES_RESOURCE, Long.toString(id) + "/categories", params);
		List<ProductCategory> result = null;
        try {
			String resultString = getWithCacheBackup(path, false, true);
        	Type type = new TypeToken<List<ProductCategory>>(){}.getType();
	        result = getGson().fromJson(resultString, type);
        } catch (Exception e) {
            handleException(e, path);
        }
        return result;
	}
	
	public List<PriceEntry> getHistory(Long starting, int count, int offset, boolean onlyOffers, boolean allOffers, Long multipleClaims) throws UnavailableException, TechnicalException {
	    String sessionId = getSessionId();
	    // Without a session an empty list is returned and no request is made.
	    if (sessionId == null) return new ArrayList<PriceEntry>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("session", sessionId);
        if (starting != null) params.put("starting", starting);
        params.put("count", count);
        params.put("offset", offset);
        // The offer flags: onlyOffers false sends neither flag; onlyOffers true sends
        // onlyoffers=true, and alloffers=false only when allOffers is false, so true is never sent
        // for it.
        if (onlyOffers) {
                params.put("onlyoffers", onlyOffers);
                if (!allOffers) params.put("alloffers", allOffers);
        }
        if (multipleClaims != null) params.put("multiple_claims", Long.toString(multipleClaims));
        String path = getPath(PRICES_RESOURCE, params);
        List<PriceEntry> result = null;
        try {
			String resultString = getWithCacheBackup(path, false, true);
            Type type = new TypeToken<List<PriceEntry>>(){}.getType();
            result = getGson().fromJson(resultString, type);
        } catch (Exception e) {
            handleException(e, path);
        }
        return result;
	}
	
	/**
	 * Lists the price entries of one store as "prices/store/<id>.json", with viewSource hyphenated
	 * as elsewhere.
	 */
	public List<PriceEntry> getStoreEntries(Long id, Long starting, int count, int offset, String client, String viewSource, ViewLocation currLocation) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client", client);
		params.put("view", viewSource.replace(" ", "-"));
		if (currLocation != null) {
			params.put("lat", currLocation.getLatitude());
			params.put("lon", currLocation.getLongitude());
		}
        if (starting != null) params.put("starting", starting);
        params.put("count", count);
        params.put("offset", offset);
        String path = getPath(PRICES_RESOURCE + "/store", Long.toString(id), params);
        List<PriceEntry> result = null;
        try {
			String resultString = getWithCacheBackup(path, false, true);
            Type type = new TypeToken<List<PriceEntry>>(){}.getType();
            result = getGson().fromJson(resultString, type);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}

	/**
	 * Fetches the report for one price entry, asking for related products and collections too.
	 */
	public PriceReport getPriceReport(long id, String client, String viewSource, ViewLocation currLocation, boolean forceConnection) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client", client);
        params.put("view", viewSource.replace(" ", "-"));
        params.put("most_related", true);
        params.put("collections", true);
        if (currLocation != null) {
        	params.put("lat", currLocation.getLatitude());
        	params.put("lon", currLocation.getLongitude());
        }
        String path = getPath(PRICE_REPORTS_RESOURCE, Long.toString(id), params);
        PriceReport result = null;
        try {
        		// fallbackOnly is true when forced or when the id has not been fetched before. An
        		// id already in the recently accessed set with force off gets only the secure
        		// request.
        		boolean recentlyAccessed = getPreferences().getRecentlyAccessedPriceEntryIds().contains(id);
                String resultString = getWithCacheBackup(path, false, (forceConnection || !recentlyAccessed));
                result = getGson().fromJson(resultString, PriceReport.class);
                // The id is recorded only after the body has parsed, so a failed fetch does not
                // mark it as accessed.
                getPreferences().addRecentlyAccessedPriceEntryId(id);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}

	public PriceReport getPublicPriceReport(long id, long itemId, String upc, String client, String viewSource, boolean isAUserItem, ViewLocation currLocation, boolean force) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client", client);
        params.put("view", viewSource.replace(" ", "-"));
        params.put("most_related", true);
        params.put("collections", true);
        if (isAUserItem) params.put("user_item", true);
        if (currLocation != null) {
        	params.put("lat", currLocation.getLatitude());
        	params.put("lon", currLocation.getLongitude());
        }
        // The path is chosen by precedence: a upc goes in the query, then an id of 0 sends itemId
        // as entryless_item, and otherwise the id becomes the subresource.
        String path;
		if (upc != null) {
        	params.put("upc", upc);
            path = getPath(PUBLIC_PRICE_REPORTS_RESOURCE, params);
        } else if (id == 0) {
        	params.put("entryless_item", itemId);
            path = getPath(PUBLIC_PRICE_REPORTS_RESOURCE, params);
        } else {
            path = getPath(PUBLIC_PRICE_REPORTS_RESOURCE, Long.toString(id), params);
        }
        PriceReport result = null;
        try {
                // A plain get over http, so this path never goes through
                // getWithCacheBackup.
                String resultString = get(path, false);
                result = getGson().fromJson(resultString, PriceReport.class);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}

	/**
	 * The flags ask for most-liked, feed and category-highlight sections in one report.
	 */
	public CollectionsReport getCollectionsReport(String client) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client", client);
        params.put("most_liked", true);
        params.put("my_feed", true);
        params.put("category_highlights", true);

        String path = getPath(COLLECTIONS_RESOURCE, params);
        CollectionsReport result = null;
        try {
                // A plain get over http, bypassing getWithCacheBackup.
                String resultString = get(path, false);
                result = getGson().fromJson(resultString, CollectionsReport.class);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}
	
// Collections --------------------------------------------------------------------------------------------------------------------------

	public List<Collection> getAllUserCollections(Long userId) throws UnavailableException, TechnicalException {
		// noImages is true, so the zero count and offset are never sent; a null userId lists all
		// collections.
		return getUserCollections(userId, 0, 0, null, true);
	}
	/**
	 * With noImages only no_images=true is sent; otherwise count, offset and an optional starting
	 * are sent as paging values.
	 */
	public List<Collection> getUserCollections(Long user_id, int count, int offset, String starting, boolean noImages) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        List<Collection> result = new ArrayList<Collection>();
        if (noImages) {
        	params.put("no_images", true);
        } else {
	        params.put("count", count);
	    	params.put("offset", offset);
	    	if (starting != null) params.put("starting", starting);
        }
		String path;
		// A null user id asks for every collection with all=true; otherwise the path is
		// "collections/user/<id>.json".
		if (user_id == null) {
			params.put("all", true);
			path = getPath(COLLECTIONS_RESOURCE, params);
		} else {
        	path = getPath(COLLECTIONS_RESOURCE + "/user", Long.toString(user_id), params);
        }
        try {
                String resultString = get(path, false);
                Type type = new TypeToken<List<Collection>>(){}.getType();
                result = getGson().fromJson(resultString, type);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}

	/**
	 * The query string is form-encoded by getPath, while paging works as in getUserCollections.
	 */
	public List<Collection> searchCollections(String query, int count, int offset, String starting) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        List<Collection> result = new ArrayList<Collection>();
        params.put("query", query);
		params.put("count", count);
    	params.put("offset", offset);
    	if (starting != null) params.put("starting", starting);

        String path = getPath(COLLECTIONS_RESOURCE, params);
        try {
                String resultString = get(path, false);
                Type type = new TypeToken<List<Collection>>(){}.getType();
                result = getGson().fromJson(resultString, type);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}

	/**
	 * itemInput is placed in the path without encoding, as in "collections/5/<itemInput>.json".
	 * Status 201 returns true, 409 raises a conflict, and any other status returns false.
	 */
	public boolean addToCollection(Long id, String itemInput) throws UnavailableException, TechnicalException, CollectionConflictException {
		Map<String, Object> params = new HashMap<String, Object>();
		String path = getPath(COLLECTIONS_RESOURCE, Long.toString(id) + "/" + itemInput);
		try {
			BetterHttpResponse response = putForResponse(path, params, true);
			if (response.getStatusCode() == 201) return true;
			else if (response.getStatusCode() == 409) throw new CollectionConflictException();
		} catch (Exception e) {
			if (e instanceof CollectionConflictException) {
				throw (CollectionConflictException) e;
			} else {
				handleException(e, path);
			}
		}
		return false;
	}
	
	/**
	 * Status 200 returns a message with the fixed "Duly Noted" text, 201 returns an empty
	 * DialogMessage, and 409 raises a conflict. Any other status returns null.
	 */
	public DialogMessage addBookmark(Long id, String url, String client) throws UnavailableException, TechnicalException, CollectionConflictException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("url", url);
        params.put("client", client);
        
        String path = getPath(COLLECTIONS_RESOURCE, Long.toString(id) + "/bookmark");
        DialogMessage message = null;
        try {
            BetterHttpResponse response = putForResponse(path, params, true);
            if (response.getStatusCode() == 200) {
            	message = new DialogMessage();
            	message.setTitle("Duly Noted");
            	message.setMessage("This product cannot presently be added, but your request has been duly noted.");
            } else if (response.getStatusCode() == 201) {
            	message = new DialogMessage();
            } else if (response.getStatusCode() == 409) {
            	throw new CollectionConflictException();
            }
        } catch (Exception e) {
        	if (e instanceof CollectionConflictException) {
				throw (CollectionConflictException) e;
			} else {
				handleException(e, path);
			}
        }
        return message;
	}
	
	/**
	 * The item input is sent under the key "upc"; track is sent only when tracking is true.
	 */
	public Collection createCollection(String name, String itemInput, Long tagId, boolean tracking) throws UnavailableException, TechnicalException, CollectionConflictException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        if (itemInput != null) params.put("upc", itemInput);
        if (tagId != null) params.put("category_id", tagId);
        if (tracking) params.put("track", tracking);
        String path = getPath(COLLECTIONS_RESOURCE);
        
        Collection collection = null;
        try {
            BetterHttpResponse response = postForResponse(path, params, true);
            if (response.getStatusCode() == 409) {
                throw new CollectionConflictException();
            }
            // Any status other than 409 has its body decoded as a Collection, whatever that status
            // is.
            collection = getGson().fromJson(response.getResponseBodyAsString(), Collection.class);
        } catch (Exception e) {
        	if (e instanceof CollectionConflictException) {
				throw (CollectionConflictException) e;
			} else {
				handleException(e, path);
			}
        }
        return collection;
	}
	
	/**
	 * Success means only that delete returned a non-null body; the status code is not inspected.
	 */
	public boolean removeFromCollection(Long id, String itemInput) throws UnavailableException, TechnicalException {
		String path = getPath(COLLECTIONS_RESOURCE, Long.toString(id) + "/" + itemInput);
		String result = null;
        try {
			result = delete(path, true);
		} catch (Exception e) {
			handleException(e, path);
		}
        return (result != null);		
	}
	/**
	 * count is always sent, exclude only when non-null, and viewSource must be non-null for the
	 * hyphen replace.
	 */
	public List<EntryPair> getCollectionContents(Long id, int count, String exclude, String client, String viewSource) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", count);
        params.put("client", client);
		params.put("view", viewSource.replace(" ", "-"));
		if (exclude != null) params.put("exclude", exclude);
		String path = getPath(COLLECTIONS_RESOURCE, Long.toString(id), params);
        List<EntryPair> result = null; 
        try {
                String resultString = get(path, false);
                Type type = new TypeToken<List<EntryPair>>(){}.getType();
                result = getGson().fromJson(resultString, type);
        } catch (Exception e) {
                handleException(e, path);
        }
        return result;
	}

    /**
     * Only the non-null fields are sent, so this works as a partial update. tracking is a Boolean
     * so that an explicit false can be sent to turn tracking off.
     */
    public Collection updateCollection(Long id, String name, Long tagId, Boolean tracking) throws UnavailableException, TechnicalException, CollectionConflictException {
		Map<String, Object> params = new HashMap<String, Object>();
		if (name != null) params.put("name", name);
		if (tagId != null) params.put("category_id", tagId);
		if (tracking != null) params.put("track", tracking);
		String path = getPath(COLLECTIONS_RESOURCE, Long.toString(id));
		
        Collection collection = null;
        try {
            BetterHttpResponse response = putForResponse(path, params, true);
            if (response.getStatusCode() == 409) {
                throw new CollectionConflictException();
            }
            collection = getGson().fromJson(response.getResponseBodyAsString(), Collection.class);
        } catch (Exception e) {
			if (e instanceof CollectionConflictException) {
				throw (CollectionConflictException) e;
			} else {
				handleException(e, path);
			}
        }
        return collection;
	}
	
	/**
	 * Deletes one collection, and success again means a non-null delete body.
	 */
	public boolean deleteCollection(Long id) throws UnavailableException, TechnicalException {
		String path = getPath(COLLECTIONS_RESOURCE, Long.toString(id));
		String result = null;
		try {
			result = delete(path, true);
		} catch (Exception e) {
			handleException(e, path);
		}
        return (result != null);		
	}

// Searching ----------------------------------------------------------------------------------------------------------------------------

	public List<UserInfo> getUserSearchResults(String query, String exclude) throws UnavailableException, TechnicalException {
        // The path is "users/search.json" with the query and optional exclude list.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("query", query);
		if (exclude != null) params.put("exclude", exclude);
		String path = getPath(USERS_RESOURCE + "/" + KEYWORDSEARCH_RESOURCE, params);
        List<UserInfo> result = null;
		try {
			String resultString = get(path, false);
	        Type type = new TypeToken<List<UserInfo>>(){}.getType();
	        result = getGson().fromJson(resultString, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}

	/**
	 * Returns the followers of a collection, or those of a user when no collection id is given.
	 * Both ids null returns null without a request.
	 */
	public List<UserInfo> getUserList(Long collection_id, Long user_id, String exclude, boolean getFollowing) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		if (exclude != null) params.put("exclude", exclude);
		String path;
		if (collection_id != null) path = getPath(FOLLOW_RESOURCE, "collection/" + Long.toString(collection_id), params);
		else if (user_id != null) {
			// following=true is added only on the user branch; false is never sent.
			if (getFollowing) params.put("following", getFollowing);
			path = getPath(FOLLOW_RESOURCE, "user/" + Long.toString(user_id), params);
		} else return null;
        List<UserInfo> result = null;
		try {
			String resultString = get(path, false);
	        Type type = new TypeToken<List<UserInfo>>(){}.getType();
	        result = getGson().fromJson(resultString, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}

	/**
	 * The user id takes precedence here, the reverse of getUserList. The empty map adds no query,
	 * and only status 201 counts as success.
	 */
	public boolean createFollow(Long collection_id, Long user_id) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
		String path;
		if (user_id != null) path = getPath(FOLLOW_RESOURCE, "user/" + Long.toString(user_id), params);
		else if (collection_id != null) path = getPath(FOLLOW_RESOURCE, "collection/" + Long.toString(collection_id), params);
		else return false;
		boolean successful = false;
        try {
			BetterHttpResponse response = putForResponse(path, params, true);
			if (response.getStatusCode() == 201) successful = true;
		} catch (Exception e) {
			handleException(e, path);
		}
        return successful;
	}
	
	/**
	 * Uses the same path choice as createFollow, but success here is status 204.
	 */
	public boolean stopFollow(Long collection_id, Long user_id) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
		String path;
		if (user_id != null) path = getPath(FOLLOW_RESOURCE, "user/" + Long.toString(user_id), params);
		else if (collection_id != null) path = getPath(FOLLOW_RESOURCE, "collection/" + Long.toString(collection_id), params);
		else return false;
		boolean successful = false;
        try {
			BetterHttpResponse response = deleteForResponse(path, true);
			if (response.getStatusCode() == 204) successful = true;
		} catch (Exception e) {
			handleException(e, path);
		}
        return successful;
	}

	public List<EntryPair> getProductSearchResults(String query, String exclude, String client, String viewSource, boolean fullResults) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("query", query);
		params.put("client", client);
		params.put("view", viewSource.replace(" ", "-"));
		// exclude is left out only when it is exactly ""; a null exclude is still sent, as
		// "exclude=".
		if (!"".equals(exclude)) params.put("exclude", exclude);
        // full_results is sent only when true, and the path is "search/products.json".
        if (fullResults) params.put("full_results", fullResults);
		String path = getPath(KEYWORDSEARCH_RESOURCE + "/" + PRODUCTS_RESOURCE, params);
        List<EntryPair> result = null;
		try {
			String resultString = get(path, false);
	        Type type = new TypeToken<List<EntryPair>>(){}.getType();
	        result = getGson().fromJson(resultString, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}

// Tracking -----------------------------------------------------------------------------------------------------------------------------

	public List<Tracker> getTrackers(User user, int count, int offset, String starting) throws UnavailableException, TechnicalException {
        // A null user gives an empty list without a request, whereas a decoded null body replaces
        // it with null.
        List<Tracker> result = new ArrayList<Tracker>();
		if (user != null) {
	        Map<String, Object> params = new HashMap<String, Object>();
            params.put("count", count);
            params.put("offset", offset);
            if (starting != null) params.put("starting", starting);
            String path = getPath(TRACKERS_RESOURCE, Long.toString(user.getId()), params);
            try {
		        String resultString = get(path, false);
		        Type type = new TypeToken<List<Tracker>>(){}.getType();
		        result= getGson().fromJson(resultString, type);
            } catch (Exception e) {
                    handleException(e, path);
            }
		}
        return result;
	}
	
	/**
	 * Builds "tracking/<userId>/<id>.json", adding user_item=true only for user-made items; a null
	 * user returns null without a request.
	 */
	public Tracker getTracker(long id, boolean isAUserItem, User user) throws UnavailableException, TechnicalException {
		Tracker result = null;
		if (user != null) {
			String path;
			if (!isAUserItem) path = getPath(TRACKERS_RESOURCE, Long.toString(user.getId()) + "/" + Long.toString(id));
			else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user_item", isAUserItem);
				path = getPath(TRACKERS_RESOURCE, Long.toString(user.getId()) + "/" + Long.toString(id), params);
			}
	        try {
	        	// fallbackOnly is null here, so the recently-synced preference picks the request
	        	// mode.
	        	String resultString = getWithCacheBackup(path, false);
	        	result = getGson().fromJson(resultString, Tracker.class);
	        } catch (Exception e) {
	            handleException(e, path);
	        }
		}
		return result;
	}
	
	/**
	 * Sets the alert price for one tracker using the same path rule as getTracker and decodes the
	 * reply as a Tracker.
	 */
	public Tracker setTracker(long id, boolean isAUserItem, double price, User user) throws UnavailableException, TechnicalException {
		Tracker result = null;
		if (user != null) {
			String path;
			if (!isAUserItem) path = getPath(TRACKERS_RESOURCE, Long.toString(user.getId()) + "/" + Long.toString(id));
			else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user_item", isAUserItem);
				path = getPath(TRACKERS_RESOURCE, Long.toString(user.getId()) + "/" + Long.toString(id), params);
			}
	        try {
	               // The cast to Object makes singletonMap produce a Map<String, Object> from the
	               // double price.
	               String resultString = put(path, Collections.singletonMap("alert_price", (Object) price), true);
	               result = getGson().fromJson(resultString, Tracker.class);
	        } catch (Exception e) {
	                handleException(e, path);
	        }
		}
        return result;
	}

	/**
	 * Deletes the tracker through the same path rule; a null user makes no request.
	 */
	public void stopTracker(long id, boolean isAUserItem, User user) throws UnavailableException, TechnicalException {
		if (user != null) {
			String path;
			if (!isAUserItem) path = getPath(TRACKERS_RESOURCE, Long.toString(user.getId()) + "/" + Long.toString(id));
			else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user_item", isAUserItem);
				path = getPath(TRACKERS_RESOURCE, Long.toString(user.getId()) + "/" + Long.toString(id), params);
			}
	        try {
	               delete(path, true);
	        } catch (Exception e) {
	                handleException(e, path);
	        }
		}
	}

// Misc ---------------------------------------------------------------------------------------------------------------------------------	

	public String likeItem(String itemInput, String client) throws UnavailableException, TechnicalException {
		// The item input travels under the key "upc", and the raw reply body is returned without
		// any decoding.
		String path = getPath(PRODUCTS_RESOURCE, "like");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("upc", itemInput);
		params.put("client", client);
        String result = null;
        try {
			result = put(path, params, true);
		} catch (Exception e) {
			handleException(e, path);
		}
        return result;
	}

	public List<EntryPair> getMostLiked(int count, String exclude, String client, String viewSource, boolean myFeed, Long user, Long category) throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client", client);
		params.put("view", viewSource.replace(" ", "-"));
		params.put("count", count);
		if (exclude != null) params.put("exclude", exclude);
		String path;
		// The source is picked by precedence: my feed, then a category, then a user's feed, and
		// otherwise the global most-liked list under "prices/most_liked.json".
		if (myFeed) path = getPath(COLLECTIONS_RESOURCE, MY_FEED_RESOURCE, params);
		else if (category != null) path = getPath(COLLECTIONS_RESOURCE, CATEGORY_RESOURCE + "/" + category.toString(), params);
		else if (user != null) path = getPath(COLLECTIONS_RESOURCE, USER_FEED_RESOURCE + "/" + user.toString(), params);
		else path = getPath(PRICES_RESOURCE, MOST_LIKED_RESOURCE, params);
        List<EntryPair> result = null;
		try {
			String resultString = get(path, false);
	        Type type = new TypeToken<List<EntryPair>>(){}.getType();
	        result = getGson().fromJson(resultString, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}

    /**
     * The empty map adds no query, so the path is "rewards/groups.json".
     */
    public List<RewardGroup> getRewardGroups() throws UnavailableException, TechnicalException {
        Map<String, Object> params = new HashMap<String, Object>();
        String path = getPath(REWARDS_RESOURCE, "groups", params);
        List<RewardGroup> result = null;
        try {
			String resultString = getWithCacheBackup(path, false, true);
	        Type type = new TypeToken<List<RewardGroup>>(){}.getType();
	        // A null body or the exact text "BAD REQUEST" returns null without parsing.
	        if (resultString == null || "BAD REQUEST".equals(resultString)) return null;
	        result = getGson().fromJson(resultString, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}
	
	public List<RewardItem> getRewardItems(RewardGroup group) throws UnavailableException, TechnicalException {
		// group must be non-null, because its id goes into the path.
		String path = getPath(REWARDS_RESOURCE, "forgroup/" + Long.toString(group.getId()));
		List<RewardItem> result = null;
        try {
			String resultString = getWithCacheBackup(path, true, true);
	        Type type = new TypeToken<List<RewardItem>>(){}.getType();
	        result = getGson().fromJson(resultString, type);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}
	
	/**
	 * The reward id is sent as a string form field, with the session in the query, and the reply
	 * is decoded as the user's redemption record.
	 */
	public UserRewardItem submitRewardRedemption(RewardItem item) throws UnavailableException, TechnicalException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reward_id", Long.toString(item.getId()));
		String path = getPath(REWARDS_RESOURCE, "submit", Collections.singletonMap("session", getSessionId()));
		UserRewardItem result = null;
		try {
			String resultString = post(path, params, true);
	        result = getGson().fromJson(resultString, UserRewardItem.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}
	
	public String getReferralMessage() throws UnavailableException, TechnicalException {
		// The raw body is returned as the message text, without JSON decoding.
		String path = getPath(REWARDS_RESOURCE, "referral_message", Collections.singletonMap("session", getSessionId()));
		String result = null;
		try {
			result = getWithCacheBackup(path, true, true);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}
	
	/**
	 * promo_code becomes the path segment unencoded; a null or empty code gives "rewards.json".
	 */
	public DialogMessage getPromoDialogMessage(String promo_code) throws UnavailableException, TechnicalException {
		String path = getPath(REWARDS_RESOURCE, promo_code);
		DialogMessage result = null;
		try {
			String resultString = get(path, true);
			result = getGson().fromJson(resultString, DialogMessage.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}
	
	/**
	 * Decodes the reply body as a DialogMessage.
	 */
	public DialogMessage getHouseAdDialogMessage() throws UnavailableException, TechnicalException {
		// Requested over https and never through getWithCacheBackup.
		String path = getPath(CLIENTS_RESOURCE, "house_ad");
		DialogMessage result = null;
		try {
			String resultString = get(path, true);
			result = getGson().fromJson(resultString, DialogMessage.class);
		} catch (Exception e) {
			handleException(e, path);
		}
		return result;
	}

}
