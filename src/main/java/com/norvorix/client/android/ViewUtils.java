package com.norvorix.client.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvorix.client.api.RestJsonAPI;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.User;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Utility class with some convenience methods for adding common content to views.
 */
public final class ViewUtils {
	public static final String SPACER = "spacer";
	
	public static final int SIGN_IN = 1324; // arbitrary
	
	// GOOGLE ANALYTICS slot scopes.
	public static final int SCOPE_VISITOR_LEVEL = 1;
	public static final int SCOPE_SESSION_LEVEL = 2;
	public static final int SCOPE_PAGE_LEVEL = 3;

	private static final int RELEASE_SIGNATURE_HASH_CODE = 2081073933;

	public static final String GENERIC_REFERRAL_MESSAGE = "I'm using Norvorix to help everyone shop smarter! Check it out at http://www.shop.example";
	
	/**
	 * getEmail returns the logged in user's email address from the 
	 * local accounts on an Android device.
	 */
	public static String getEmail(Context context) {
	    AccountManager accountManager = AccountManager.get(context); 
	    Account account = null;
	    // Null is returned when the device has no Google account.
	    Account[] googleAccounts = accountManager.getAccountsByType("com.google");
	    if (googleAccounts.length > 0) {
	    	account = googleAccounts[0]; // arbitrarily use the first google account
	    }
	    return account == null ? null : account.name;
	}
	
	/**
	 * openNorvorixUrl opens a url on the site host in an external browser.
	 */
	public static void openNorvorixUrl(Activity activity, String path) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://" + activity.getString(R.string.site_host) + "/" + path));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); // so we don't remember the browser
		activity.startActivity(i);
	}
	
	/**
	 * openExternalUrl opens a url outside of the site host in an external browser.
	 */
	public static void openExternalUrl(Activity activity, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); // so we don't remember the browser
		activity.startActivity(i);
	}
	
	/**
	 * updateTextView is a view helper to set a text value, hiding the view when there is no value.
	 */
	public static void updateTextView(TextView text, String value) {
		// A missing TextView is skipped, so layouts may leave out any field. Only null hides the
		// view; an empty string shows an empty view.
		if (text != null) {
			if (value == null) {
				text.setVisibility(View.GONE);
			} else {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * updatePriceView update the layout_price view in a given view.
	 */
	public static void updatePriceView(View view, String mainText, String subText, String priceText, String subPriceText, String imagePath, String errorMsg, ImageLoader imageLoader, DisplayImageOptions displayImageOptions) {
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		if (imageView != null) {
			if (imagePath == null) {
				imageView.setVisibility(View.GONE);
			} else if (SPACER.equals(imagePath)) {
				imageView.setVisibility(View.INVISIBLE);
			} else {
				imageView.setVisibility(View.VISIBLE); // reset visibility (could have been invisible from last time)
				imageLoader.displayImage(imagePath, imageView, displayImageOptions);
			}
		}
		ViewUtils.updateTextView((TextView) view.findViewById(R.id.name), mainText);
		ViewUtils.updateTextView((TextView) view.findViewById(R.id.subname), subText);
		ViewUtils.updateTextView((TextView) view.findViewById(R.id.price), priceText);
		ViewUtils.updateTextView((TextView) view.findViewById(R.id.subprice), subPriceText);
		ViewUtils.updateTextView((TextView) view.findViewById(R.id.status), errorMsg);
	}
	
	/**
	 * updateTextColumnsView is a view helper method to set text_columns.xml views.
	 */
	public static void updateTextColumnsView(View view, String leftMain, String leftSub, String rightMain, String rightSub) {
		ViewUtils.updateTextView((TextView) view.findViewById(R.id.left_main), leftMain);
		// left_sub and right_sub must exist in the layout, since a null value is hidden without
		// the null check updateTextView does.
		if (leftSub == null) {
			view.findViewById(R.id.left_sub).setVisibility(View.GONE);
		} else {
			ViewUtils.updateTextView((TextView) view.findViewById(R.id.left_sub), leftSub);
		}
		ViewUtils.updateTextView((TextView) view.findViewById(R.id.right_main), rightMain);
		if (rightSub == null) {
			view.findViewById(R.id.right_sub).setVisibility(View.GONE);
		} else {
			ViewUtils.updateTextView((TextView) view.findViewById(R.id.right_sub), rightSub);
		}
	}
	
	/**
	 * formatPrice formats a price from a double into "$0.00" style format.
	 */
	public static String formatPrice(Double price) {
		return formatPrice(price, true);
	}
	
	/**
	 * formatPrice formats a price from a double into "0.00" style format or "$0.00" if "includeDollar" is true
	 */
	public static String formatPrice(Double price, boolean includeDollar) {
		// Rounds to two places with DecimalFormat's default half-even rule and keeps one leading
		// zero: 0.5 gives "0.50" and 0.125 gives "0.12". The separator follows the default locale,
		// so some locales give "0,50". A null price throws.
		DecimalFormat twoDecimalFormat = new DecimalFormat ("#0.00");
		String format = twoDecimalFormat.format(price);
		if (includeDollar) {
			format = "$" + format;
		}
		return format;
	}
	
	/**
	 * setTextViewContent sets the text value of a view by id.
	 */
	public static void setTextViewContent(View parentView, int viewId, String text) {
		TextView textView = (TextView) parentView.findViewById(viewId);
		textView.setText(text);
	}
	
	/**
	 * setTextViewContent sets the text value of a view by id.
	 */
	public static void setTextViewContent(View parentView, int viewId, int value) {
		TextView textView = (TextView) parentView.findViewById(viewId);
		textView.setText(value);		
	}
	
	/**
	 * setWebImageViewContent sets the image value of a view by id.
	 */
	public static void setWebImageViewContent(View parentView, int viewId, String url, ImageLoader imageLoader, DisplayImageOptions displayImageOptions) {
		ImageView imageView = (ImageView) parentView.findViewById(viewId);
		if (url == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			imageLoader.displayImage(url, imageView, displayImageOptions);
		}
	}
	
	/**
	 * familiarFormattedDate displays a date in a more users friendly style.
	 * For instance if the date is actually today, the string it will send
	 * back will read "Today", if it was yesterday "Yesterday", if it was
	 * within the last week, it will display the day of the week, and
	 * anything older than that a "MM/dd/yyyy" style date format. 
	 * 
	 * If date is null, it will send back "Today".
	 */
	public static String familiarFormattedDate(Date date) {
		String familiarDate = "Today";
		if (date != null) {
			Calendar todayCalendar = getTodayCalendar();
			Calendar dateCalendar = getCalendar(date);
			// todayCalendar is midnight today, so any time after it, including future dates, keeps
			// "Today".
			if (todayCalendar.before(dateCalendar)) {
				// Just to double check, if the date is after today, just return "today"
			} else {
				// Check if yesterday
				todayCalendar.add(Calendar.DAY_OF_MONTH, -1); // go back one day, so now the calendar is yesterday
				if (todayCalendar.before(dateCalendar)) {
					familiarDate = "Yesterday";
				} else {
					// Check if within the last week for day of week
					todayCalendar.add(Calendar.DAY_OF_MONTH, -6); // go back six more days
					// Dates from two to seven days back get the weekday name; anything older gets
					// MM/dd/yyyy in the default locale and time zone.
					if (todayCalendar.before(dateCalendar)) {
						familiarDate = (new SimpleDateFormat("EEEE")).format(date);
					} else {
						familiarDate = (new SimpleDateFormat("MM/dd/yyyy")).format(date);
					}
				}
			}
		}
		return familiarDate;
	}
	
	/**
	 * Midnight in the default time zone; familiarFormattedDate's day boundaries depend on every
	 * field below being zeroed.
	 */
	public static Calendar getTodayCalendar() {
		Calendar todayCalendar = getCalendar(new Date());
		todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayCalendar.set(Calendar.MINUTE, 0);
		todayCalendar.set(Calendar.SECOND, 0);
		todayCalendar.set(Calendar.MILLISECOND, 0);
		return todayCalendar;
	}
	
	public static Calendar getCalendar(Date date) {
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTime(date);
		return dateCalendar;
	}
	
	/**
	 * Pushes the current activity off the stack and goes back to the
	 * MainActivity.
	 */
	public static void clearStack(Activity activity) {
		Intent mainIntent = new Intent(activity, MainActivity.class);
		// CLEAR_TOP finishes every activity above an existing MainActivity instead of stacking a
		// new one.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.setAction("startOver");
		activity.startActivity(mainIntent);
	}
	
	/**
	* determineNumberOfColumns
	* @param displayMetrics The display metrics.
	* @return Number of columns based on screen size
	*/
	public static int determineNumberOfColumns(DisplayMetrics displayMetrics) {
		int columnSizeSmallDip = 155;
		int columnSizeBigDip = 250;
		int maxColumns = 6;
		int bigDeviceSizeDip = 510;
		
		float density = displayMetrics.density;
		int screenHeightPixels = displayMetrics.heightPixels;
		int screenWidthPixels = displayMetrics.widthPixels;
		
		float screenWidthDip = screenWidthPixels / density;
		float screenHeightDip = screenHeightPixels / density;
		
		// Columns come from the width alone, but the small/big choice uses the shorter side.
		// Example: 360x640 dp gives 360 < 510, so (360 - 10) / 155 = 2 columns. 800x1280 dp gives
		// (800 - 10) / 250 = 3 columns. The result is capped at 6 and is 0 when the width is under
		// 165 dp.
		return Math.min(screenWidthDip, screenHeightDip) >= bigDeviceSizeDip ? 
				Math.min(((int) screenWidthDip - 10) / columnSizeBigDip, maxColumns)
			  : Math.min(((int) screenWidthDip - 10) / columnSizeSmallDip, maxColumns);
	}
	
	public static AlertDialog showAlertDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		return showAlertDialog(activity, title, message, listener, false);
	}
	
    public static AlertDialog showAlertDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener, boolean cancelable) {
    	AlertDialog alert = null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	// A null listener becomes a dismiss-only one, so OK always closes the dialog.
    	if (listener == null) {
	    	listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
				}
			};
    	}
    	builder.setTitle(title)
				   .setMessage(message)
				   .setCancelable(cancelable)
				   .setPositiveButton("OK", listener);
			alert = builder.create();
			try {
				// BadTokenException means the activity's window can no longer host the dialog. The
				// dialog is still returned, so callers may get one that never showed.
				alert.show();			// This can throw a: android.view.WindowManager$BadTokenException exception for some reason.
			} catch (WindowManager.BadTokenException bte) {
				// We're catching the Exception since there doesn't seem to be too much more we can do.
			}
			return alert;
    }
	
	public static AlertDialog showNetworkError(Activity activity) {
		return showAlertDialog(activity, "Network Unavailable", "A network error occurred while trying to connect to Norvorix. Please make sure you're connected to a WiFi or mobile network and try again.", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
			}
		});
	}
	
	/**
	 * A null user shares the generic message at once, with no network call. Otherwise the share
	 * sheet opens only after the task's onPostExecute.
	 */
	public static void inviteFriends(Activity activity, User user) {
		if (user == null) {
			inviteFriends(activity, GENERIC_REFERRAL_MESSAGE);
		} else {
			//Generate personal link
			GetReferralStringTask getReferralStringTask = new GetReferralStringTask(activity);
			getReferralStringTask.execute();
		}
	}
	
	public static void inviteFriends(Activity activity, String referralMessage) {
		if (referralMessage == null) {
			referralMessage = GENERIC_REFERRAL_MESSAGE;
		} else {
			// Every double quote is removed, so "Join "me"" is shared as "Join me". A null message
			// falls back to the generic text.
			referralMessage = referralMessage.replace("\"", "");
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String subject = "Check out Norvorix";
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, referralMessage);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); // so we don't remember the selected activity (for instance Email)
		activity.startActivity(Intent.createChooser(shareIntent, "Invite using"));
	}
	
	/**
	 * sendFeedback uses an e-mail to gather feedback from a user.
	 * @param activity
	 */
	public static void sendFeedback(Activity activity) {
		Intent email = new Intent(Intent.ACTION_SEND);
		String[] emailTo = {"feedback@shop.example"};
		String version = getApi(activity).getClientVersion(activity);
		String subject = "Feedback on " + version;
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_EMAIL, emailTo);
		email.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); // so we don't remember the selected activity (for instance Email)
		email.setType("plain/text");
		// With no app able to handle the send, a toast replaces the crash.
		try {
			activity.startActivity(email);			
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "You must set up an e-mail account to send feedback.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * showFacebookPromo prompts the user to connect to Facebook so we can find the user's friends who
	 * are also using Norvorix.
	 * @param activity
	 */
	public static void showFacebookPromo(final Activity activity) {
    	AlertDialog alert = null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
			}
		};
    	DialogInterface.OnClickListener findFriendsListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(activity, FacebookConnectActivity.class);
				intent.setAction("userFriends");
				// onActivityResult in the calling activity must check for this same request code.
				activity.startActivityForResult(intent, 10456);
	    		dialog.dismiss();
			}
		};
    	builder.setTitle("Facebook Friends")
		   .setMessage("Do you want to find your Facebook friends?")
		   .setCancelable(true)
		   .setNegativeButton("Cancel", cancelListener)
		   .setPositiveButton("Find Friends", findFriendsListener);
		alert = builder.create();
		try {
			alert.show();			// This can throw a: android.view.WindowManager$BadTokenException exception for some reason.
		} catch (WindowManager.BadTokenException bte) {
			// We're catching the Exception since there doesn't seem to be too much more we can do.
		}
	}
	
	/**
	 * shareCollection creates a social sharing intent to share a collection via e-mail, Facebook, Twitter, etc.
	 */
	public static void shareCollection(Collection collection, Activity activity) {
		String name = collection.getName();
		// Names over 100 characters are cut to 100 plus "...", 103 in all. A null collection or
		// name throws.
		if (name.length() > 100) {
			name = name.substring(0, 100) + "...";
		}
		String body = "Check out " + name + " on Norvorix. " + "http://" + activity.getString(R.string.site_host);
		body += "/c/" + collection.getId() + "/";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String subject = "Check out " + name + " on Norvorix";
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); // so we don't remember the selected activity (for instance Email)
		activity.startActivity(Intent.createChooser(shareIntent, "Share via..."));
	}
	
	public static AlertDialog showTechnicalError(Activity activity) {
		// The dialog finishes the activity on close only when it is neither MainActivity nor
		// hosted inside one. A detail screen closes, while the main screen stays open.
		return showTechnicalError(activity, !(activity instanceof MainActivity) && !(activity.getParent() instanceof MainActivity));
	}
	
	public static AlertDialog showTechnicalError(final Activity activity, final boolean finishAfterClose) {
		return showAlertDialog(activity, "Error", "Oops, we're experiencing some technical difficulties. Please email feedback@shop.example to let us know what happened.", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    		if (finishAfterClose) {
	    			activity.finish();
	    		}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public static int getSmallestScreenDimension(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Pixel sizes differ by orientation; taking min or max gives the same value in portrait
		// and landscape.
		return Math.min(display.getWidth(), display.getHeight());
	}

	@SuppressWarnings("deprecation")
	public static int getLargestScreenDimension(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		return Math.max(display.getWidth(), display.getHeight());
	}
	
	/**
	 * A new NorvorixAPI is built on every call.
	 */
	public static NorvorixAPI getApi(Activity activity) {
		return new NorvorixAPI(activity.getString(R.string.api_host), new Preferences(activity));
	}
	
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * The first space or dash is read as the decimal point and any further ones are dropped, so
	 * "12 50" becomes "12.50" and "1 2 3" becomes "1.23". A leading dash gives ".5" for "-5",
	 * which passes. text must not be null.
	 */
	static boolean isValidPriceInput(String text) {
		// replace "space for decimal"(s) with a "."
		text = text.replaceFirst(" ", ".");
		text = text.replaceFirst("-", ".");

		// remove all separators, in case you hit the separator key multiple times
		text = text.replace(" ", "");
		text = text.replace("-", "");

		// If there's no number at all, forget it
		Double price;
		try {
			price = Double.parseDouble(text);
		} catch(NumberFormatException e) {
			return false;
		}

		// if "text" contains a '.', get a substring from the beginning to the '.' (exclusive)
		int separatorIndex = text.indexOf(".");
		String wholeValueString = text;
		if(separatorIndex >= 0) {
			wholeValueString = text.substring(0, separatorIndex);
		}

		// Example: "12345678.5" fails because eight digits precede the point. "1e5" parses but
		// fails the digit-only test. The price check rejects "0", "0.00" and "0.001" itself, while
		// "0.01" passes.
		return !"".equals(text) &&				// no empty string
			separatorIndex == text.lastIndexOf(".") &&	// no multiple separators
			text.replace(".", "").matches("\\d*") &&	// only contains digits or the separator
			wholeValueString.length() <= 7 &&		// no more than 7 characters to the left of the separator, skip if separator isn't present
			price > 0.001;					// a weird hack to avoid the "0", "0.0", "0.00" problem
	}

	/**
	 * Get advertising ID via Google Play Services, or null if unavailable or ad tracking is limited.
	 */
	public static String getAdvertisingId(Context context) {

		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (IOException e) {
			// Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
		} catch (GooglePlayServicesRepairableException e) {
			// Google Play Services is available but throwing an error.
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
		}

		// Null on any Play Services failure and also when the user limits ad tracking. The library
		// refuses calls from the main thread with an IllegalStateException, which is not caught
		// here.
		return adInfo != null && !adInfo.isLimitAdTrackingEnabled() ? adInfo.getId() : null;
	}

	public static String getInstalledApplications(Context context) {
		final PackageManager pm = context.getPackageManager();
		//get a list of installed apps.
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_PERMISSIONS);
	
		// Each package name is followed by a newline; an empty list yields "".
		String packagesText = "";
		for (ApplicationInfo packageInfo : packages) {
			packagesText += packageInfo.packageName + "\n";
		}
		return packagesText;
	}

	/**
	 * True only when one of the package's signing signatures has this hash code; a missing package
	 * counts as not release.
	 */
	static boolean isReleaseVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : pInfo.signatures) {
				if (signature.hashCode() == RELEASE_SIGNATURE_HASH_CODE) {
					return true;
				}
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static int getAppVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 is returned when the package can't be found.
			return 0;
		}
	}

	
	/**
	 * getGoogleAnalyticsTracker returns a GoogleAnalyticsTracker class to track and view
	 * site usage and other analytics based on the activity that is passed in.
	 */
	public static GoogleAnalyticsTracker getGoogleAnalyticsTracker(Activity callingActivity) {
		return getGoogleAnalyticsTracker(callingActivity, callingActivity.getLocalClassName());
	}

	public static GoogleAnalyticsTracker getGoogleAnalyticsTracker(Activity callingActivity, String className) {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker
		String googleAnalyticsAccount = "UA-XXXXXXXX-X";
		// Any build that isn't release-signed reports to the placeholder account.
		if (isReleaseVersion(callingActivity)) {
			googleAnalyticsAccount = callingActivity.getString(R.string.google_analytics_account);
		}
		// 20 is passed as the tracker's dispatch period. start runs on every call because the
		// tracker is a shared instance.
		tracker.start(googleAnalyticsAccount, 20, callingActivity);

		try {
			// apply app version (not device specific)
			PackageInfo pInfo = callingActivity.getPackageManager().getPackageInfo(callingActivity.getPackageName(), 0);
			String app_version = pInfo.versionName;
			// Slots 1 to 4 each hold one variable, so reusing a slot number would replace the
			// value set there. If versionName can't be read, slot 1 is simply not set.
			tracker.setCustomVar(1, "app_version", app_version, SCOPE_VISITOR_LEVEL);
		} catch (PackageManager.NameNotFoundException e) {
			// we aren't doing anything here
		}

		// apply os_release
		String os_release = android.os.Build.VERSION.RELEASE; // e.g. 2.3.4, 4.0
		tracker.setCustomVar(2, "os_release", os_release, SCOPE_VISITOR_LEVEL);

		// apply sdk version
		String sdk_version = Integer.toString(android.os.Build.VERSION.SDK_INT); // e.g. 7, 8, etc.
		tracker.setCustomVar(3, "sdk_version", sdk_version, SCOPE_VISITOR_LEVEL);

		// apply device name
		String device = "";
		// Build.MANUFACTURER only exists from API level 4, so older devices report the model
		// alone.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT) { // device manufacturer is available from API level 4
			device += android.os.Build.MANUFACTURER + " ";
		}
		device += android.os.Build.MODEL;
		tracker.setCustomVar(4, "device", device, SCOPE_VISITOR_LEVEL);

		// The page name is the prefix plus className, which defaults to the activity's class name
		// relative to the app package.
		tracker.trackPageView(callingActivity.getString(R.string.google_analytics_prefix) + className);
		return tracker;
	}
	
	/**
	 * AsyncTask to get a referral string from the back-end. 
	 */
	private static class GetReferralStringTask extends AsyncApiTask<Void, Void, String> {
		private Activity activity;
		
		public GetReferralStringTask(Activity activity) {
			super(activity, true, true);
			this.activity = activity;
		}

		@Override
		protected String doApiCall(NorvorixAPI api, Void... params) throws RestJsonAPI.UnavailableException, RestJsonAPI.TechnicalException {
			return api.getReferralMessage();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result from the back end falls back to the generic message.
			if (result == null) {
				inviteFriends(activity, GENERIC_REFERRAL_MESSAGE);
			} else {
				inviteFriends(activity, result);
			}
		}
	}
}
