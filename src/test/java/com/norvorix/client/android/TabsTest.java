/*
 * Launches MainActivity as the launcher would and checks the first-run redirect, the four tabs and
 * what each tab lists, all against the test backend. Tests switch tabs through the ViewPager and
 * fetch each tab's fragment by the pager's fragment tag. They read rows by rebuilding every
 * adapter view and joining its visible texts. rowsWith waits until the list is shown and holds a
 * given text, which is how each test waits for network pages, refreshes and paging.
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
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvorix.client.Await;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.CategoryHighlight;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.OnlineStore;
import com.norvorix.client.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** MainActivity, first run and the Home, Browse, Me and Vault tabs against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends ScreenTestBase {

	/**
	 * Pager positions of the tabs, in the order the first test asserts.
	 */
	private static final int HOME = 0, BROWSE = 1, ME = 2, VAULT = 3;

	@Test
	public void firstLaunchOpensFirstRunAndLaterLaunchesShowTheFourTabs() {
		// Preferences are fresh, so the first launch goes to the first-run screen.
		MainActivity first = launch();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(SignInActivity.FIRST_RUN, next.getAction());

		MainActivity later = launch();
		// The test relies on the earlier launch having marked first run as done, so this launch
		// starts nothing.
		assertNull(shadowOf(later).getNextStartedActivity());
		ViewPager pager = (ViewPager) later.findViewById(R.id.pager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		}
		assertEquals(List.of("Home", "Browse", "Me", "Vault"), titles);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp") // three columns: Gadgets' four items leave its last row short
	public void homeListsFeaturedCollectionsAndMostLikedItems() {
		// rowsWith waits for the list to load, here up to the Most Liked header.
		ListView list = list(tab(launchAfterFirstRun(), HOME));
		String rows = rowsWith(list, "Most Liked");
		assertTrue(rows, rows.contains("Featured Collections"));
		assertTrue(rows, rows.contains("Desk Upgrades"));

		// each category's items stand in the rows under its own header
		ListAdapter adapter = list.getAdapter();
		// Each category highlight in the application's report is checked against the list.
		for (CategoryHighlight highlight : ((NorvorixApplication) RuntimeEnvironment.getApplication()).getCollectionsReport().getCategory_highlights()) {
			int row = 0, items = 0;
			while (!highlight.getCategory().getName().equals(firstCell(adapter, row))) row++;
			while (firstCell(adapter, ++row) instanceof EntryPair) items += ((SparseArray<?>) adapter.getItem(row)).size();
			assertEquals(highlight.getCategory().getName(), highlight.getItems().size(), items);
		}
	}

	private static Object firstCell(ListAdapter adapter, int row) {
		Object cells = adapter.getItem(row);
		// Items that are not cell rows give null, which matches neither a name nor an EntryPair.
		return cells instanceof SparseArray ? ((SparseArray<?>) cells).get(0) : null;
	}

	@Test
	public void browseListsVisibleCategoriesAndOpensARetailer() {
		MainActivity main = launchAfterFirstRun();
		ListView list = list(tab(main, BROWSE));
		String rows = rowsWith(list, "Retailers");
		assertTrue(rows, rows.contains("Gadgets") && rows.contains("Kitchen") && rows.contains("Pantry"));
		// The Archived category is expected to stay hidden.
		assertFalse(rows, rows.contains("Archived"));

		int retailers = rowTexts(list).indexOf("Retailers");
		// The row after the Retailers header holds the store tiles, and deal_1 is the first of
		// them.
		list.getAdapter().getView(retailers + 1, null, list).findViewById(R.id.deal_1).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlineStoreBrowseActivity.class.getName(), store.getComponent().getClassName());
		// The store travels as a serializable extra.
		assertEquals("ShopStream", ((OnlineStore) store.getSerializableExtra("onlineStore")).getName());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp") // three columns: a page of 20 fills 7 rows
	public void meSignedInShowsTheUsersNameAndCollections() throws Exception {
		Activity activity = anyActivity();
		signUp(activity, "Ada", "Tabs");
		String shelf = "Shelf " + System.nanoTime();
		for (int i = 0; i < 21; i++) {
			// Creates 21 collections, one more than a page.
			ViewUtils.getApi(activity).createCollection(shelf + " " + i, "012345678905", null, false);
		}

		// the oldest comes on the second page
		String rows = rowsWith(list(tab(launchAfterFirstRun(), ME)), shelf + " 0 ");
		assertTrue(rows, rows.contains("Ada Tabs"));
	}

	@Test
	public void meRebuiltFromTheCachedCollectionsPagesOnFromThemAndAfterARefresh() throws Exception {
		Activity activity = anyActivity();
		signUp(activity, "Di", "Tabs");
		String shelf = "Shelf " + System.nanoTime();
		for (int i = 1; i <= 20; i++) {
			ViewUtils.getApi(activity).createCollection(shelf + " " + i, "012345678905", null, false);
		}
		// The first launch loads one full page of 20, which the app caches.
		rowsWith(list(tab(launchAfterFirstRun(), ME)), shelf + " 1 ");

		// The second launch rebuilds the Me tab from those cached collections.
		MeFragment me = (MeFragment) tab(launchAfterFirstRun(), ME);
		ListView list = list(me);
		rowsWith(list, shelf + " 1 ");
		scrollToTheEnd(me, list); // the second page comes back empty
		settle();
		// An empty second page must not change the 20 cached collections.
		assertEquals(20, ((NorvorixApplication) RuntimeEnvironment.getApplication()).getMyCollections().size());

		ViewUtils.getApi(activity).createCollection(shelf + " 21", "012345678905", null, false);
		// A refresh starts again from the first page, so the new 21st collection appears at the
		// top.
		me.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		rowsWith(list, shelf + " 21 ");
		scrollToTheEnd(me, list);
		// Scrolling again loads the second page, which now holds collection 1.
		rowsWith(list, shelf + " 1 ");
	}

	@Test
	public void vaultSignedOutShowsItsSignInPanel() {
		Fragment vault = tab(launchAfterFirstRun(), VAULT);
		assertEquals(View.VISIBLE, vault.getView().findViewById(R.id.signin_panel).getVisibility());
		assertEquals(View.GONE, list(vault).getVisibility());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp") // three columns: a page of 20 alerts fills 7 rows
	public void vaultSignedInListsThePriceAlerts() throws Exception {
		Activity activity = anyActivity();
		User user = signUp(activity, "Bo", "Tabs");
		NorvorixAPI api = ViewUtils.getApi(activity);
		// A single tracker made before the twenty alerts, so it is the oldest.
		api.setTracker(3, false, 9.5, user);
		gizmoAlerts(api, user); // twenty newer alerts put the first one on the second page

		Fragment vault = tab(launchAfterFirstRun(), VAULT);
		assertEquals(View.GONE, vault.getView().findViewById(R.id.signin_panel).getVisibility());
		String rows = rowsWith(list(vault), "Dark Roast Coffee 12 oz");
		assertTrue(rows, rows.contains("Alert: $9.50"));
	}

	/**
	 * Expects a vault refresh to reload from page one, and paging to continue after a page came
	 * back empty.
	 */
	@Test
	public void aVaultRefreshStartsAgainFromTheFirstPageAndPagesOnAfterAnEmptyOne() throws Exception {
		Activity activity = anyActivity();
		User user = signUp(activity, "Cy", "Tabs");
		NorvorixAPI api = ViewUtils.getApi(activity);
		gizmoAlerts(api, user);

		VaultFragment vault = (VaultFragment) tab(launchAfterFirstRun(), VAULT);
		ListView list = list(vault);
		rowsWith(list, "Gizmo 19 ");
		scrollToTheEnd(vault, list); // the second page starts
		// A refresh while the second page is loading must start over from page one.
		vault.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		rowsWith(list, "Gizmo 19 ");

		scrollToTheEnd(vault, list); // the second page comes back empty
		settle();
		// The new tracker is added after the empty page. The refresh below must still find it on
		// the second page.
		api.setTracker(3, false, 9.5, user);
		vault.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		rowsWith(list, "Dark Roast Coffee 12 oz");
		scrollToTheEnd(vault, list);
		// Gizmo 0 is expected after the refresh and a further scroll.
		rowsWith(list, "Gizmo 0 ");
	}


	@Test
	public void aTabWhoseViewIsRebuiltStillListsItsRows() {
		MainActivity main = launchAfterFirstRun();
		Fragment home = tab(main, HOME);
		rowsWith(list(home), "Featured Collections");
		tab(main, VAULT);
		// Moving two tabs away drops Home's view. The assertion confirms it was rebuilt.
		assertNull("the pager dropped Home's view", home.getView());

		// Coming back makes a new view, which must fill again without waiting for a reload.
		String rows = rowTexts(list(tab(main, HOME))).toString();
		assertTrue(rows, rows.contains("Featured Collections"));
	}

	@Test
	public void anUnsupportedClientShowsTheServersMessage() {
		Application app = RuntimeEnvironment.getApplication();
		// Version code 0 makes the server treat this client as unsupported.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		launchAfterFirstRun();
		Await.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please update Norvorix", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This version is no longer supported."));
	}

	@Test
	public void aSupportedClientShowsTheHouseAdAndRecordsIt() {
		MainActivity main = launchAfterFirstRun();
		Await.until("the house ad", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Claim your offers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Once the house ad is shown, its preference flag is turned off.
		assertFalse(new Preferences(main).getShowHouseAd());
	}

	// -------------------------------------------------------------------------------------------

	/** Starts the app as the launcher does. */
	private static MainActivity launch() {
		// Uses the package's launch Intent and checks that it targets MainActivity.
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static MainActivity launchAfterFirstRun() {
		// Writes the first-run flag straight into the app's named preferences file.
		RuntimeEnvironment.getApplication().getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(Preferences.IS_FIRST_RUN, false).commit();
		return launch();
	}

	/** Signs a new user up and in through the API, as CreateAccountActivity does. */
	private static User signUp(Activity activity, String first, String last) throws Exception {
		// The lower-case first name plus nanoTime keeps the email unique per call.
		String email = first.toLowerCase() + System.nanoTime() + "@example.com";
		NorvorixAPI api = ViewUtils.getApi(activity);
		// Sends the app's real client version, so the account is made as a current client.
		assertNotNull(api.createAccountWithEmail(first, last, email, "tabs-pass", api.getClientVersion(activity)));
		return signIn(api, new Preferences(activity), email, "tabs-pass");
	}

	/** Shows a tab and returns its fragment. */
	private static Fragment tab(MainActivity main, int position) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Switches without animation, and the idle lets the pager create the fragment.
		pager.setCurrentItem(position, false);
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>". The
		// result is null if the pager has not made it.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private static ListView list(Fragment tab) {
		return (ListView) tab.getView().findViewById(android.R.id.list);
	}

	/** Waits until the shown list has a row with the text, then gives all rows' texts. */
	private static String rowsWith(ListView list, String text) {
		// The list must be shown, because a hidden list may still hold stale rows.
		Await.until(text, () -> list.isShown() && rowTexts(list).toString().contains(text));
		// List.toString joins the row texts with ", " for assertion messages and contains checks.
		return rowTexts(list).toString();
	}

	/** The visible texts of each row the list's adapter makes. */
	private static List<String> rowTexts(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives no rows. Every row view is rebuilt, so rows off screen count too.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			StringBuilder texts = new StringBuilder();
			collect(adapter.getView(i, null, list), texts);
			rows.add(texts.toString().trim());
		}
		return rows;
	}

	private static void collect(View view, StringBuilder texts) {
		// Skips INVISIBLE and GONE views and all their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			// A space follows each text, so the row strings end with a space before the trim.
			texts.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
