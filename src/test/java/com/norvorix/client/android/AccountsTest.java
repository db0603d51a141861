/*
 * Runs the account and settings screens under Robolectric, building each activity from the intent
 * the app started and passing results back with returnResult. Each test registers its own user
 * with a random email so that accounts never clash on the backend. API calls run on background
 * threads, so the tests poll with Await.until, and idle() drains the main looper after clicks that
 * post work. Facebook and Google sign-in state is static, so setUp and tearDown clear it so no
 * signed-in account carries over between tests.
 */
package com.norvorix.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.norvorix.client.Await;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Tracker;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;
import com.norvorix.client.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts and settings screens, started as the app starts them, against the backend
 * replacement and the Facebook / Google stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ScreenTestBase {

	/**
	 * register and fillAccountForm both create accounts with this password, so signIn and the
	 * email form can use it later.
	 */
	private static final String PASSWORD = "secret123";

	/**
	 * Runs before each test so that Facebook and Google sign-in start empty, whatever the previous
	 * test in this JVM left behind.
	 */
	@Before
	public void setUp() {
		Session.clearSignedInUser();
		GoogleAuthUtil.setSignedInAccount(null, null);
	}

	@After
	public void tearDown() {
		Session.clearSignedInUser();
		GoogleAuthUtil.setSignedInAccount(null, null);
	}

	// --- sign in, create account --------------------------------------------------------------

	@Test
	public void signInWithEmailFromTheMeTabShowsTheUser() throws Exception {
		// Creates the account through the API first, so the form signs in to an account that
		// already exists.
		String email = register("Mia", "Stone");
		ActivityController<MainActivity> tabs = startTabs();
		MainActivity main = tabs.get();
		// Tapping the Me header's sign-in button is what starts SignInActivity, and start(...)
		// builds that activity.
		meHeader(main).findViewById(R.id.signin_button).performClick();
		SignInActivity signIn = start(main, SignInActivity.class);

		signIn.findViewById(R.id.sign_in_with_email).performClick();
		// The captured intent is used twice: it builds the email form, and it carries the form's
		// result back to the sign-in screen.
		IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
		SignInWithEmailActivity form = Robolectric.buildActivity(SignInWithEmailActivity.class, request.intent).setup().get();
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText(PASSWORD);
		form.findViewById(R.id.sign_in).performClick();
		// Sign-in runs off the main thread, and the form finishes only after it succeeds, so the
		// test waits for isFinishing.
		Await.until("email sign-in", form::isFinishing);
		returnResult(signIn, request.intent, form);
		idle();

		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals(email, new Preferences(main).getCurrentUser().getEmail());
		// Pausing and resuming gives the Me tab a chance to re-read the stored user before the
		// header is checked.
		tabs.pause().resume();
		final TextView userName = (TextView) meHeader(main).findViewById(R.id.user_name);
		// The header shows the first and last name joined by a space, as in "Mia" + "Stone" → "Mia
		// Stone". It may fill in later, so the test polls.
		Await.until("the Me tab to show the user", () -> "Mia Stone".equals(userName.getText().toString()));
	}

	@Test
	public void wrongPasswordShowsTheCodesMessage() throws Exception {
		String email = register("Wes", "Wrong");
		SignInActivity signIn = startSignIn();
		signIn.findViewById(R.id.sign_in_with_email).performClick();
		SignInWithEmailActivity form = start(signIn, SignInWithEmailActivity.class);
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText("not-" + PASSWORD);
		form.findViewById(R.id.sign_in).performClick();

		awaitDialog("Error");
		// The message must be the backend's text, shown in a dialog titled "Error". The form stays
		// open and no user is stored.
		assertEquals("The email or password you entered is incorrect.", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(form.isFinishing());
		assertNull(new Preferences(form).getCurrentUser());
	}

	@Test
	public void createAccountSignsTheNewUserIn() {
		String email = freshEmail();
		SignInActivity signIn = startSignIn();
		signIn.findViewById(R.id.create_account_with_email).performClick();
		IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
		CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class, request.intent).setup().get();
		fillAccountForm(form, "Cora", "New", email);
		// Once all four fields are filled in, the create button must be enabled.
		assertTrue(form.findViewById(R.id.create_account).isEnabled());
		form.findViewById(R.id.create_account).performClick();

		AlertDialog success = awaitDialog("Success!");
		// Only tapping the success dialog's positive button finishes the form; idle() lets that
		// click run.
		success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(form.isFinishing());
		returnResult(signIn, request.intent, form);
		idle();

		assertTrue(signIn.isFinishing());
		// The signed-in User comes back as a serialized extra under SignInActivity.CURRENT_USER.
		User user = (User) shadowOf(signIn).getResultIntent().getSerializableExtra(SignInActivity.CURRENT_USER);
		assertEquals(email, user.getEmail());
		assertEquals("Cora", new Preferences(signIn).getCurrentUser().getFirst_name());
	}

	@Test
	public void createAccountWithAUsedEmailIsRefused() throws Exception {
		// Registering first means the form's email is already taken, so the backend refuses it.
		String email = register("Una", "Used");
		SignInActivity signIn = startSignIn();
		signIn.findViewById(R.id.create_account_with_email).performClick();
		CreateAccountActivity form = start(signIn, CreateAccountActivity.class);
		fillAccountForm(form, "Other", "Person", email);
		form.findViewById(R.id.create_account).performClick();

		awaitDialog("Email already in use");
		assertFalse(form.isFinishing());
		assertNull(new Preferences(form).getCurrentUser());
	}

	// --- Facebook and Google -------------------------------------------------------------------

	@Test
	public void facebookSignInThroughTheStandIn() throws Exception {
		String email = freshEmail();
		// A random id gives each run a new Facebook identity and a new account.
		String facebookId = "fb" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
		Session.setSignedInUser(facebookId, "Fay", "Book", email, "token-" + facebookId,
				Collections.<String, String>emptyMap());
		SignInActivity signIn = startSignIn();
		signIn.findViewById(R.id.sign_in_facebook).performClick();
		IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
		// Sign-in asks the Facebook connect screen for the user's email with the action
		// "userEmail"; the friends upload uses "userFriends" instead.
		assertEquals("userEmail", request.intent.getAction());
		FacebookConnectActivity connect = Robolectric.buildActivity(FacebookConnectActivity.class, request.intent).setup().get();
		Await.until("Facebook login", connect::isFinishing);
		returnResult(signIn, request.intent, connect);
		idle();

		// When the connect screen returns, the sign-in screen still signs in with the Facebook
		// token in the background, so the test waits a second time.
		Await.until("the Facebook sign-in", signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		User user = new Preferences(signIn).getCurrentUser();
		// The stored user must carry the token given above, and the API must report the same
		// account id.
		assertEquals("token-" + facebookId, user.getFacebook_token());
		assertEquals(user.getId(), ViewUtils.getApi(signIn).getCurrentUser(true).getId());
	}

	@Test
	public void facebookWithNobodySignedInIsCanceled() {
		SignInActivity signIn = startSignIn();
		signIn.findViewById(R.id.sign_in_facebook).performClick();
		IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
		FacebookConnectActivity connect = Robolectric.buildActivity(FacebookConnectActivity.class, request.intent).setup().get();
		Await.until("Facebook login to fail", connect::isFinishing);

		// A canceled connect sets RESULT_CANCELED and shows a toast, and the sign-in screen stays
		// open with nobody signed in.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
		assertEquals("Connection to Facebook canceled", ShadowToast.getTextOfLatestToast());
		returnResult(signIn, request.intent, connect);
		idle();
		assertFalse(signIn.isFinishing());
		assertNull(new Preferences(signIn).getCurrentUser());
	}

	@Test
	public void googleSignInThroughTheStandIn() throws Exception {
		String email = freshEmail();
		// No separate activity is built for Google. Clicking the button must be enough for the
		// sign-in screen to finish.
		GoogleAuthUtil.setSignedInAccount(email, "google-token-" + email);
		SignInActivity signIn = startSignIn();
		signIn.findViewById(R.id.sign_in_google).performClick();

		Await.until("the Google sign-in", signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		User user = (User) shadowOf(signIn).getResultIntent().getSerializableExtra(SignInActivity.CURRENT_USER);
		assertEquals(user.getId(), new Preferences(signIn).getCurrentUser().getId());
		assertEquals(user.getId(), ViewUtils.getApi(signIn).getCurrentUser(true).getId());
	}

	@Test
	public void googleWithNoAccountLeavesTheUserSignedOut() {
		// With no Google account, the click must end quietly: no finish, no dialog and no stored
		// user.
		SignInActivity signIn = startSignIn();
		signIn.findViewById(R.id.sign_in_google).performClick();
		idle();

		assertFalse(signIn.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(new Preferences(signIn).getCurrentUser());
	}

	// --- Facebook friends -----------------------------------------------------------------------

	@Test
	public void facebookFriendsAreUploadedAndMembersCanBeFollowed() throws Exception {
		MainActivity main = startMain();
		User me = signedIn(main, "Finn", "Friend");
		// A LinkedHashMap keeps the two friends in the order they were added.
		Map<String, String> friends = new LinkedHashMap<String, String>();
		friends.put("100001", "Theo Brandt");
		// This friend has no account on the backend. Of the two friends uploaded, only Theo Brandt
		// is expected as a row, so the count is 1.
		friends.put("fb-no-account-" + me.getId(), "Nora Nobody");
		Session.setSignedInUser("fb-" + me.getId(), "Finn", "Friend", me.getEmail(), "fb-token-" + me.getId(), friends);

		ViewUtils.showFacebookPromo(main);
		// The positive button of the promo dialog starts the connect screen for friends.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("userFriends", request.intent.getAction());
		FacebookConnectActivity connect = Robolectric.buildActivity(FacebookConnectActivity.class, request.intent).setup().get();
		Await.until("the friends from Facebook", connect::isFinishing);
		returnResult(main, request.intent, connect);
		idle();
		FacebookFriendsActivity list = start(main, FacebookFriendsActivity.class);

		final ListView listView = (ListView) list.findViewById(android.R.id.list);
		Await.until("the friends list", () -> listView.getAdapter().getCount() > 0);
		assertEquals(1, listView.getAdapter().getCount());
		assertEquals("fb-" + me.getId(), new Preferences(list).getCurrentUser().getFacebook_id());
		Button follow = (Button) row(listView, "Theo Brandt").findViewById(R.id.follow_button);
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		// isFollowing polls the API until user id 2 appears in the signed-in user's list.
		Await.until("the follow on the replacement", () -> isFollowing(list, me, 2L));
		// No toast means the follow call reported no error.
		assertNull(ShadowToast.getTextOfLatestToast());

		// This activity is built with no intent. It must still list the one friend uploaded
		// earlier, so the upload is kept on the backend and not in the activity.
		FacebookFriendsActivity later = Robolectric.buildActivity(FacebookFriendsActivity.class).setup().get();
		ListView laterList = (ListView) later.findViewById(android.R.id.list);
		Await.until("the friends uploaded before, on a later visit", () -> laterList.getAdapter().getCount() == 1);
	}

	// --- profile ---------------------------------------------------------------------------------

	@Test
	public void updateProfileFromTheMeTab() throws Exception {
		ActivityController<UpdateProfileActivity> controller = profileFormFromMeTab("Pia", "Profile");
		controller.get().onDateSet(null, 1991, 5, 15);
		// recreate() tears the activity down and builds it again, as a rotation does; the picked
		// date must survive that.
		UpdateProfileActivity form = controller.recreate().get(); // a rotation keeps the picked date
		fillProfile(form, "Pia", "Renamed", "12 Elm St", "Springfield", "IL", "62701");
		form.findViewById(R.id.submit_profileupdate).performClick();

		Await.until("the profile update", form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("Renamed", new Preferences(form).getCurrentUser().getLast_name());
		// Reads the profile back from the API, so the check covers what was saved and not just
		// what the form shows.
		UserProfile saved = ViewUtils.getApi(form).getUserProfile();
		assertEquals("12 Elm St", saved.getAddress_line1());
		assertEquals("IL", saved.getState());
		assertEquals("1991-06-15", new SimpleDateFormat("yyyy-MM-dd").format(saved.getBirthdate()));
	}

	@Test
	public void meOptionsWithEqualCountsOpenTheListAtTheirPosition() throws Exception {
		MainActivity main = meTabSignedIn("Eve", "Equal");
		// Options 1 and 2 of the dialog must open the user list with viewSource "Followers" and
		// "Following".
		meOption(main, 1);
		assertEquals("Followers", next(main, UserListActivity.class).getStringExtra("viewSource"));
		meOption(main, 2);
		assertEquals("Following", next(main, UserListActivity.class).getStringExtra("viewSource"));
	}

	@Test
	public void anIncompleteProfileFormShowsIncomplete() throws Exception {
		UpdateProfileActivity form = openProfileFromMeTab("Ivy", "Incomplete");
		// An empty first address line must stop the submit with an "Incomplete" dialog, leaving
		// the form open.
		fillProfile(form, "Ivy", "Incomplete", "", "Springfield", "IL", "62701");
		form.findViewById(R.id.submit_profileupdate).performClick();

		awaitDialog("Incomplete");
		assertFalse(form.isFinishing());
	}

	@Test
	public void aProfileWithAUsedEmailIsRefused() throws Exception {
		UpdateProfileActivity form = openProfileFromMeTab("Eli", "Email");
		fillProfile(form, "Eli", "Email", "1 Main St", "Springfield", "IL", "62701");
		((EditText) form.findViewById(R.id.email)).setText("mira@example.com");
		form.findViewById(R.id.submit_profileupdate).performClick();

		awaitDialog("Email already in use");
		assertFalse(form.isFinishing());
		// After the refusal, the account keeps its old name and its own email.
		assertEquals("Eli", ViewUtils.getApi(form).getCurrentUser(true).getFirst_name());
		assertFalse("mira@example.com".equals(ViewUtils.getApi(form).getCurrentUser(true).getEmail()));
	}

	// --- settings --------------------------------------------------------------------------------

	@Test
	public void settingsTogglesAreStoredAndReadBack() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox autoRotate = (CheckBox) settings.findViewById(R.id.auto_rotate);
		CheckBox notifications = (CheckBox) settings.findViewById(R.id.notifications);
		CheckBox showAllOffers = (CheckBox) settings.findViewById(R.id.show_all_offers);
		// With fresh preferences, all three options start checked.
		assertTrue(autoRotate.isChecked() && notifications.isChecked() && showAllOffers.isChecked());
		autoRotate.performClick();
		notifications.performClick();
		showAllOffers.performClick();

		// Each click is written straight to preferences, because nothing else happens between the
		// clicks and this read.
		Preferences prefs = new Preferences(settings);
		assertFalse(prefs.isAutoRotateEnabled());
		assertFalse(prefs.getNotificationsOn());
		assertFalse(prefs.getShowAllOffers());
		// With auto-rotate now off, another screen must ask for portrait orientation.
		SendFeedbackActivity other = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, other.getRequestedOrientation());
		// A rebuilt settings screen must show the stored values, not the defaults.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.notifications)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.show_all_offers)).isChecked());
	}

	@Test
	public void signOutClearsTheUserAndGoesBackToTheTabs() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		signedIn(settings, "Sol", "Out");
		settings.findViewById(R.id.sign_out).performClick();

		// Sign-out clears the stored user in the background, so the test waits for that first.
		Await.until("sign out", () -> new Preferences(settings).getCurrentUser() == null);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The tabs are restarted with the action "startOver", and the API no longer has a current
		// user.
		assertEquals("startOver", next.getAction());
		assertNull(ViewUtils.getApi(settings).getCurrentUser(true));
	}

	// --- feedback --------------------------------------------------------------------------------

	@Test
	public void feedbackLoveItOpensTheStoreListing() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.send_feedback).performClick();
		SendFeedbackActivity feedback = start(settings, SendFeedbackActivity.class);
		assertEquals(View.GONE, feedback.findViewById(R.id.remind_me_later).getVisibility());
		feedback.findViewById(R.id.love_it).performClick();

		Intent market = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.norvorix.client.android", market.getDataString());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackNeedsWorkWritesAnEmail() {
		SendFeedbackActivity feedback = startFeedbackPromo();
		feedback.findViewById(R.id.needs_work).performClick();

		Intent email = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The first address in EXTRA_EMAIL must be the feedback inbox.
		assertEquals("feedback@shop.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackRemindMeLaterResetsTheItemViewCount() {
		SendFeedbackActivity feedback = startFeedbackPromo();
		Preferences prefs = new Preferences(feedback);
		// Two views counted, then "remind me later" must set the count back to 0.
		prefs.incrementItemViewCount();
		prefs.incrementItemViewCount();
		feedback.findViewById(R.id.remind_me_later).performClick();

		assertEquals(0, prefs.getItemViewCount());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackNoThanksKeepsTheItemViewCount() {
		SendFeedbackActivity feedback = startFeedbackPromo();
		Preferences prefs = new Preferences(feedback);
		// One view counted; "no thanks" must leave it at 1 and start no activity.
		prefs.incrementItemViewCount();
		feedback.findViewById(R.id.no_thanks).performClick();

		assertEquals(1, prefs.getItemViewCount());
		assertNull(shadowOf(feedback).getNextStartedActivity());
		assertTrue(feedback.isFinishing());
	}

	// --- price alerts ------------------------------------------------------------------------------

	@Test
	public void priceAlertsListTheUsersAlertsAndOpenOne() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		User me = signedIn(settings, "Al", "Alerts");
		// A tracker on item 3 with an alert price of 4.50. The tile must show it as "Alert:
		// $4.50", and the report intent must carry item id 3.
		assertNotNull(ViewUtils.getApi(settings).setTracker(3, false, 4.50, me));
		settings.findViewById(R.id.price_alerts).performClick();
		AlertsActivity alerts = start(settings, AlertsActivity.class);

		final GridView grid = (GridView) alerts.findViewById(R.id.gridview);
		Await.until("the alerts", () -> grid.getAdapter().getCount() == 1);
		// getView builds the tile so its text can be read, and the same view is passed to
		// performItemClick.
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals("Dark Roast Coffee 12 oz", ((TextView) tile.findViewById(R.id.headline)).getText().toString());
		assertEquals("Alert: $4.50", ((TextView) tile.findViewById(R.id.above_text)).getText().toString());
		grid.performItemClick(tile, 0, 0);
		Intent report = shadowOf(alerts).getNextStartedActivity();
		assertEquals(PublicPriceReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(Long.valueOf(3), ((Tracker) report.getSerializableExtra("trackedItem")).getItem().getId());
	}

	@Test
	public void priceAlertsPageOnAfterAnEmptyPageAndARefresh() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		User me = signedIn(settings, "Al", "Alerts");
		NorvorixAPI api = ViewUtils.getApi(settings);
		gizmoAlerts(api, me);
		settings.findViewById(R.id.price_alerts).performClick();
		AlertsActivity alerts = start(settings, AlertsActivity.class);
		GridView grid = (GridView) alerts.findViewById(R.id.gridview);
		// A full first page holds 20 alerts.
		Await.until("the alerts", () -> grid.getAdapter().getCount() == 20);
		scrollToTheEnd(alerts, grid); // the second page comes back empty
		settle();

		// Adds a 21st alert after the empty second page. Refresh must reload page one, 20 alerts,
		// and scrolling must then fetch page two, 21 in all. So an empty page must not stop paging
		// once a refresh has happened.
		api.setTracker(3, false, 4.50, me);
		shadowOf(alerts).clickMenuItem(R.id.refresh);
		Await.until("the first page again", () -> grid.getAdapter().getCount() == 20);
		scrollToTheEnd(alerts, grid);
		Await.until("the second page", () -> grid.getAdapter().getCount() == 21);
	}

	// --- helpers -------------------------------------------------------------------------------------

	private static String freshEmail() {
		// A random UUID keeps each email unique, even against accounts left from earlier runs.
		return "acc-" + UUID.randomUUID() + "@example.com";
	}

	/** Registers a fresh user on the replacement through the app's API; returns the email. */
	private static String register(String first, String last) throws Exception {
		String email = freshEmail();
		// assertNotNull fails the test straight away if creating the account returns null.
		assertNotNull(ViewUtils.getApi(anyActivity()).createAccountWithEmail(first, last, email, PASSWORD, "test"));
		return email;
	}

	/** Registers a fresh user and signs them in, as the sign-in screens leave the app. */
	private static User signedIn(Activity activity, String first, String last) throws Exception {
		// Registers with PASSWORD and then signs in with it, so the activity's API and preferences
		// both hold the new user.
		return signIn(ViewUtils.getApi(activity), new Preferences(activity), register(first, last), PASSWORD);
	}

	private static MainActivity startMain() {
		return startTabs().get();
	}

	/** Launches the app past its first run and goes to the Me tab. */
	private static ActivityController<MainActivity> startTabs() {
		// commit() writes the first-run flag synchronously, so MainActivity reads false when
		// setup() runs and skips the first-run flow.
		Preferences.getSharedPreferences(anyActivity()).edit().putBoolean(Preferences.IS_FIRST_RUN, false).commit();
		ActivityController<MainActivity> tabs = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewPager) tabs.get().findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		return tabs;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Me tab's header row (the first row of its list). */
	private static View meHeader(MainActivity main) {
		// Looks the Me fragment up among the attached fragments, and fails if none is a
		// MeFragment.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MeFragment) {
				ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
				// Builds row 0 of the Me list, which is the header, through the adapter.
				return list.getAdapter().getView(0, null, list);
			}
		}
		throw new AssertionError("no Me tab");
	}

	private static SignInActivity startSignIn() {
		return Robolectric.buildActivity(SignInActivity.class).setup().get();
	}

	private static SendFeedbackActivity startFeedbackPromo() {
		// The FEEDBACK_PROMO action, with the class set explicitly, starts the screen in promo
		// mode, where "remind me later" is visible.
		Intent intent = new Intent(SendFeedbackActivity.FEEDBACK_PROMO);
		intent.setClassName("com.norvorix.client.android", SendFeedbackActivity.class.getName());
		return Robolectric.buildActivity(SendFeedbackActivity.class, intent).setup().get();
	}

	private static void fillAccountForm(CreateAccountActivity form, String first, String last, String email) {
		((EditText) form.findViewById(R.id.first_name)).setText(first);
		((EditText) form.findViewById(R.id.last_name)).setText(last);
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText(PASSWORD);
	}

	/** Goes to the Me tab signed in as a new user. */
	private static MainActivity meTabSignedIn(String first, String last) throws Exception {
		signedIn(anyActivity(), first, last);
		final MainActivity main = startMain();
		// The Me tab loads user info in the background; its option dialog is opened only after
		// that info is stored.
		Await.until("the Me tab's user info", () -> new Preferences(main).getCurrentUserInfo() != null);
		return main;
	}

	/** Taps the Me tab's name, then the option at that position of the dialog it opens. */
	private static void meOption(MainActivity main, int position) {
		meHeader(main).findViewById(R.id.user_container).performClick();
		// position indexes the items of the dialog opened by tapping the name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
	}

	/** Goes to the Me tab signed in, and opens "Update Profile" from its options. */
	private static UpdateProfileActivity openProfileFromMeTab(String first, String last) throws Exception {
		return profileFormFromMeTab(first, last).get();
	}

	private static ActivityController<UpdateProfileActivity> profileFormFromMeTab(String first, String last) throws Exception {
		MainActivity main = meTabSignedIn(first, last);
		// Option 3 opens the profile form, which starts only after a background load, so the test
		// waits for the started intent.
		meOption(main, 3);
		Await.until("the profile", () -> shadowOf(main).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(UpdateProfileActivity.class, next(main, UpdateProfileActivity.class)).setup();
	}

	private static void fillProfile(UpdateProfileActivity form, String first, String last, String address, String city,
			String state, String zip) {
		((EditText) form.findViewById(R.id.first_name)).setText(first);
		((EditText) form.findViewById(R.id.last_name)).setText(last);
		((EditText) form.findViewById(R.id.address_line1)).setText(address);
		((EditText) form.findViewById(R.id.city)).setText(city);
		((EditText) form.findViewById(R.id.zipcode)).setText(zip);
		Spinner states = (Spinner) form.findViewById(R.id.state_spinner);
		// state must be one of the spinner's entries, such as "IL". idle() lets the selection take
		// effect before submit.
		states.setSelection(((ArrayAdapter<CharSequence>) states.getAdapter()).getPosition(state));
		idle();
	}

	/** The list row whose headline is the name. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Compares each row's headline text; if no row matches, the loop ends in the
			// AssertionError below.
			if (name.equals(((TextView) row.findViewById(R.id.headline)).getText().toString())) return row;
		}
		throw new AssertionError("no row " + name);
	}

	private static boolean isFollowing(Activity activity, User user, Long otherId) {
		try {
			// Scans the user list that the API returns for the user's id.
			for (UserInfo info : ViewUtils.getApi(activity).getUserList(null, user.getId(), null, true)) {
				if (otherId.equals(info.getUser_id())) return true;
			}
			return false;
		} catch (Exception e) {
			// Wrapping the checked exception lets Await.until's BooleanSupplier call this method,
			// and any API error still fails the test.
			throw new AssertionError(e);
		}
	}
}
