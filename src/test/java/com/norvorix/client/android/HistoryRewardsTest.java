/*
 * Drives the Vault tab's history screen through Robolectric. Each test makes a new account through
 * NorvorixAPI, seeds prices or claims, opens HistoryActivity with a Price Scans or Rewards action,
 * and waits with Await.until for its background loads. The helpers read the ListView's adapter
 * directly and tap through performItemClick, so the screen's own listener runs. In Rewards the
 * first adapter row is the balance header, and in both lists the last row is the footer. Screens
 * the app starts are taken as intents and built by hand, and results are handed back with
 * receiveResult or returnResult. The API and the screens share sign-in through Preferences, so
 * signing out with the API makes the screen's next request fail.
 */
package com.norvorix.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvorix.client.Await;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.RewardGroup;
import com.norvorix.client.model.RewardItem;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Vault tab's two history screens, Price Scans and Rewards, and the redemption the balance
 * leads to, against the backend replacement (seed: stubs/server/seed.json).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryRewardsTest extends ScreenTestBase {

	/**
	 * Store id where every price in these tests is recorded; the Price Scans rows name it by its
	 * seeded name.
	 */
	private static final long STORE = 1;
	/**
	 * An item the tests treat as having no offer: it is recorded but never counted among the
	 * Rewards offers.
	 */
	private static final String MILK = "036000291452";
	private static final String CHARGER = "190198001795"; // offer $5.00
	private static final String COFFEE = "041220576463"; // offer $2.00

	/**
	 * Built on the same Context the screens use, so the user that signIn stores here is the one
	 * HistoryActivity loads for.
	 */
	private Preferences prefs;
	private NorvorixAPI api;

	@Before
	public void setUp() {
		// A throwaway activity, built only to get a Context for reading resources and settings.
		Activity host = Robolectric.buildActivity(Activity.class).create().get();
		prefs = new Preferences(host);
		api = new NorvorixAPI(host.getString(R.string.api_host), prefs);
	}

	/** A fresh account, signed in and stored as the app's current user, as the sign-in screens leave it. */
	private User signedInUser() throws Exception {
		// System.nanoTime keeps each email new to the server, so every test starts from an empty
		// history and a $0.00 balance.
		String email = "history" + System.nanoTime() + "@example.com";
		api.createAccountWithEmail("Hanna", "Story", email, "secret1", "android");
		return signIn(api, prefs, email, "secret1");
	}

	private void completeProfile(User user, int yearsOld) throws Exception {
		UserProfile profile = api.getUserProfile();
		profile.setAddress_line1("1 Main St");
		profile.setAddress_line2("");
		profile.setCity("Springfield");
		profile.setState("IL");
		profile.setZip("62701");
		profile.setGender("F");
		// Today minus yearsOld years: 30 gives an adult, and 12 gives a user who turned 12 today
		// and so falls under the 13-year rule.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -yearsOld);
		profile.setBirthdate(born.getTime());
		assertTrue(api.updateUserProfile(user, profile, "android"));
	}

	/** Records prices of items with offers and claims them, which raises the balance by the offers. */
	private void earn(String... upcs) throws Exception {
		for (String upc : upcs) {
			// createPriceEntry returns the new entry's id for markClaimSubmitted. The 9.99 price
			// plays no part; the balance grows only by the item's offer.
			assertTrue(api.markClaimSubmitted(api.createPriceEntry(STORE, upc, "9.99")));
		}
	}

	/** The intent the Vault tab's Price Scans and Rewards buttons send. */
	private static Intent vault(String action) {
		// Only the action picks the list: "Price Scans", "Rewards", or anything else, which closes
		// the screen.
		return new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).setAction(action);
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static View row(Activity activity, int position) {
		ListView list = list(activity);
		// A row view made fresh from the adapter, so rows can be read without the ListView having
		// laid out or scrolled to them.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String footer(Activity history) {
		// The last adapter row is the footer; its load_message shows "Load more", the load error
		// or the total.
		return text(row(history, list(history).getAdapter().getCount() - 1), R.id.load_message);
	}

	private static String balance(Activity history) {
		// Row 0 of the Rewards list is the balance header, read as label and amount joined by a
		// space, e.g. "Redeem Available Balance $12.00".
		View header = row(history, 0);
		return text(header, R.id.label) + " " + text(header, R.id.amount);
	}

	/** The items the list shows, top to bottom, without headers. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> items(Activity activity, Class<T> type) {
		ListAdapter a = list(activity).getAdapter();
		List<T> result = new ArrayList<T>();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			// isInstance is false for null and for header or footer items of other types, so only
			// entries of the asked type are kept, in list order.
			if (type.isInstance(item)) result.add((T) item);
		}
		return result;
	}

	private static void tap(Activity activity, int position) {
		ListView list = list(activity);
		// performItemClick hands the activity's OnItemClickListener the row, position and id that
		// a real tap would.
		list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
	}

	private static void tapItem(Activity activity, Object item) {
		ListAdapter a = list(activity).getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// This compares identity, not equals. Pass an object taken from items() on this same
			// screen, or the search ends in an AssertionError.
			if (a.getItem(i) == item) {
				tap(activity, i);
				return;
			}
		}
		throw new AssertionError("not listed: " + item);
	}

	private static String alertMessage() {
		// Casts the latest dialog, so it throws ClassCastException when that dialog is not an
		// AlertDialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void priceScansListTheUsersPricesNewestFirstInPagesAndOpenTheReport() throws Exception {
		User user = signedInUser();
		// Prices run from "1.11" for i = 1 to "1.33" for i = 23, so newer entries carry higher
		// prices and list order can be checked by price.
		for (int i = 1; i <= 23; i++) {
			api.createPriceEntry(STORE, MILK, "1." + (10 + i));
		}
		Activity history = Robolectric.buildActivity(HistoryActivity.class, vault("Price Scans")).setup().get();
		// A page holds 20 entries: newest first, that is 1.33 down to 1.14, leaving the three
		// oldest for the next page.
		Await.until("first page", () -> items(history, PriceEntry.class).size() == 20);
		assertEquals(Double.valueOf(1.33), items(history, PriceEntry.class).get(0).getPrice());
		assertEquals(Double.valueOf(1.14), items(history, PriceEntry.class).get(19).getPrice());
		// Price Scans has no balance header, so row 0 is the newest entry, named by its day and
		// store.
		assertEquals("Today - Greenway Market Chelsea", text(row(history, 0), R.id.name));
		assertEquals("Load more", footer(history));

		// Signing out through the shared API drops the session the screen uses, so the footer
		// tap's request for the next page fails.
		api.signOut();
		tap(history, list(history).getAdapter().getCount() - 1);
		Await.until("the failed second page", () -> footer(history).equals("Error loading scans"));
		// After signing back in, the same footer retries the failed page; the 20 loaded entries
		// stay and the last three, down to 1.11, are added.
		signIn(api, prefs, user.getEmail(), "secret1");
		tap(history, list(history).getAdapter().getCount() - 1);
		Await.until("second page", () -> footer(history).equals("Total scanned: 23"));
		assertEquals(23, items(history, PriceEntry.class).size());
		assertEquals(Double.valueOf(1.11), items(history, PriceEntry.class).get(22).getPrice());

		tapItem(history, items(history, PriceEntry.class).get(0));
		Intent open = next(history, PriceReportActivity.class);
		// This extra tells the report it was opened from the history list.
		assertEquals("History-Tab", open.getStringExtra("viewSource"));
		Activity report = Robolectric.buildActivity(PriceReportActivity.class, open).setup().get();
		Await.until("the report", () -> "$1.33".equals(text(report.getWindow().getDecorView(), R.id.price)));
	}

	@Test
	public void priceScansWithAnExpiredSessionShowTheError() throws Exception {
		// The user signs in and then out, so the very first page fails and the list stays empty
		// above the error footer.
		signedInUser();
		api.signOut();
		Activity history = Robolectric.buildActivity(HistoryActivity.class, vault("Price Scans")).setup().get();
		Await.until("the error", () -> footer(history).equals("Error loading scans"));
		assertTrue(items(history, PriceEntry.class).isEmpty());
	}

	@Test
	public void showAllOffersFromTheSettingsChangesTheOffersAsked() throws Exception {
		signedInUser();
		api.createPriceEntry(STORE, MILK, "3.49");
		api.createPriceEntry(STORE, COFFEE, "7.99");
		// Coffee is only recorded, with its $2.00 offer left open, and the charger's claim is
		// submitted. Milk has no offer, so two offers are listed.
		earn(CHARGER);
		// Price Scans first: its load marks the synced data fresh.
		Activity scans = Robolectric.buildActivity(HistoryActivity.class, vault("Price Scans")).setup().get();
		Await.until("the scans", () -> items(scans, PriceEntry.class).size() == 3);
		scans.finish();
		// The controller is kept so that pause and resume can later make the screen reload with
		// the changed setting.
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, vault("Rewards")).setup();
		HistoryActivity history = controller.get();
		Await.until("all offers", () -> footer(history).equals("Total offers: 2"));
		assertEquals("Claim submitted", items(history, PriceEntry.class).get(0).getStatus());
		// Position 2 is the first entry's row: the submitted charger claim showing its $5.00
		// offer.
		assertEquals("$5.00", text(row(history, 2), R.id.price));
		assertEquals("Claim available", items(history, PriceEntry.class).get(1).getStatus());

		shadowOf(history).clickMenuItem(R.id.settings);
		Activity settings = start(history, SettingsActivity.class);
		((CheckBox) settings.findViewById(R.id.show_all_offers)).performClick();
		// The click above flips the setting; the test expects it to go from all offers to open
		// offers only.
		settings.finish();
		// Resuming reloads the list, and the submitted claim drops out, leaving the one open
		// coffee offer.
		controller.pause().resume();
		Await.until("open offers only", () -> footer(history).equals("Total offers: 1"));
		assertEquals("Claim available", items(history, PriceEntry.class).get(0).getStatus());
	}

	@Test
	public void redeemTheBalanceThroughGroupsAndAmountsToTheCompletion() throws Exception {
		User user = signedInUser();
		completeProfile(user, 30);
		// The offers add up to $5.00 + $5.00 + $2.00 = $12.00, the balance waited for below.
		earn(CHARGER, CHARGER, COFFEE);
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, vault("Rewards")).setup();
		HistoryActivity history = controller.get();
		Await.until("the balance", () -> balance(history).equals("Redeem Available Balance $12.00"));

		// With a complete adult profile, tapping the balance header opens the redeem screen.
		tap(history, 0);
		RedeemActivity redeem = start(history, RedeemActivity.class);
		Await.until("reward groups", () -> items(redeem, RewardGroup.class).size() == 2);
		assertEquals("$12.00", text(row(redeem, 0), R.id.price));
		tapItem(redeem, items(redeem, RewardGroup.class).get(0));
		// Kept so the selection screen's result can be handed back to redeem with receiveResult
		// later.
		Intent toSelect = next(redeem, SelectRewardActivity.class);

		SelectRewardActivity select = Robolectric.buildActivity(SelectRewardActivity.class, toSelect).setup().get();
		Await.until("amounts", () -> items(select, RewardItem.class).size() == 2);
		// The test takes the first amount as the $5 reward and the second as the $25 one.
		RewardItem five = items(select, RewardItem.class).get(0);
		RewardItem twentyFive = items(select, RewardItem.class).get(1);
		tapItem(select, twentyFive);
		// $25 is above the $12.00 balance, so the dialog only tells the user to keep shopping: ok
		// is hidden and cancel closes it.
		Dialog tooMuch = ShadowDialog.getLatestDialog();
		assertEquals("Keep shopping to increase your account balance", text(tooMuch.getWindow().getDecorView(), R.id.message));
		assertEquals(View.GONE, tooMuch.findViewById(R.id.ok).getVisibility());
		tooMuch.findViewById(R.id.cancel).performClick();

		tapItem(select, five);
		// $5 fits the balance; confirming redeems it, and the selection screen finishes with
		// RESULT_OK after starting the completion screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Await.until("redeemed", select::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent toDone = next(select, RewardCompletionActivity.class);
		// Redeem finishes as soon as the selection reports RESULT_OK, so the user lands back on
		// the history list.
		shadowOf(redeem).receiveResult(toSelect, Activity.RESULT_OK, null);
		assertTrue(redeem.isFinishing());

		RewardCompletionActivity done = Robolectric.buildActivity(RewardCompletionActivity.class, toDone).setup().get();
		assertEquals(five.getReward_name(), done.getSupportActionBar().getTitle().toString());
		// $12.00 less the $5 reward leaves $7.00.
		assertTrue(text(done.getWindow().getDecorView(), R.id.confirmation_text).contains("$7.00 is left"));
		done.findViewById(R.id.sharebutton).performClick();
		Intent share = shadowOf(done).getNextStartedActivity();
		// Share wraps the send intent in a chooser, and the reward's name is in its text.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(five.getReward_name()));
		done.findViewById(R.id.ratebutton).performClick();
		// Rate opens the app's store listing by its package name.
		assertEquals("market://details?id=com.norvorix.client.android", shadowOf(done).getNextStartedActivity().getDataString());
		// Edit profile passes the saved profile on and closes the completion screen.
		shadowOf(done).clickMenuItem(R.id.edit_profile);
		assertEquals("1 Main St", ((UserProfile) next(done, UpdateProfileActivity.class)
				.getSerializableExtra("userProfile")).getAddress_line1());
		assertTrue(done.isFinishing());

		// Resuming the kept history screen reloads the balance from the server, now $7.00.
		controller.pause().resume();
		Await.until("the new balance", () -> balance(history).equals("Redeem Available Balance $7.00"));
	}

	@Test
	public void aStaleBalanceThatNoLongerCoversTheRewardShowsTheError() throws Exception {
		User user = signedInUser();
		completeProfile(user, 30);
		earn(CHARGER);
		Activity history = Robolectric.buildActivity(HistoryActivity.class, vault("Rewards")).setup().get();
		Await.until("the balance", () -> balance(history).equals("Redeem Available Balance $5.00"));
		tap(history, 0);
		RedeemActivity redeem = start(history, RedeemActivity.class);
		Await.until("reward groups", () -> items(redeem, RewardGroup.class).size() == 2);
		tapItem(redeem, items(redeem, RewardGroup.class).get(0));
		Intent toSelect = next(redeem, SelectRewardActivity.class);
		SelectRewardActivity first = Robolectric.buildActivity(SelectRewardActivity.class, toSelect).setup().get();
		// Two selection screens from one intent both load while the balance is still $5.00.
		SelectRewardActivity second = Robolectric.buildActivity(SelectRewardActivity.class, toSelect).setup().get();
		Await.until("amounts", () -> items(first, RewardItem.class).size() == 2 && items(second, RewardItem.class).size() == 2);

		// The first screen redeems the first amount, using up the whole $5.00.
		tapItem(first, items(first, RewardItem.class).get(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Await.until("redeemed", first::isFinishing);

		// The second screen still shows the old balance, but the server refuses the redemption,
		// and the screen stays open under an alert.
		tapItem(second, items(second, RewardItem.class).get(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// The latest dialog is checked for AlertDialog first, because alertMessage casts it and
		// another kind may be latest while the request runs.
		Await.until("refused", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Reward submission unsuccessful, try again.".equals(alertMessage()));
		assertFalse(second.isFinishing());
	}

	@Test
	public void anIncompleteProfileIsCompletedFirstThenRedeemOpens() throws Exception {
		signedInUser();
		Activity history = Robolectric.buildActivity(HistoryActivity.class, vault("Rewards")).setup().get();
		// With no offers yet and no address in the profile, the balance is $0.00.
		Await.until("the balance", () -> balance(history).equals("Redeem Available Balance $0.00"));

		tap(history, 0);
		// Redeeming needs a complete profile, so the tap shows this alert instead of opening
		// redeem.
		assertEquals("Before you can redeem rewards, you need to complete your profile", alertMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posted, which starts the
		// profile form.
		shadowOf(Looper.getMainLooper()).idle();
		Intent toUpdate = next(history, UpdateProfileActivity.class);

		Activity form = Robolectric.buildActivity(UpdateProfileActivity.class, toUpdate).setup().get();
		((EditText) form.findViewById(R.id.address_line1)).setText("1 Main St");
		((EditText) form.findViewById(R.id.city)).setText("Springfield");
		((EditText) form.findViewById(R.id.zipcode)).setText("62701");
		Spinner states = (Spinner) form.findViewById(R.id.state_spinner);
		// The state is chosen by matching the spinner's text, so this works wherever IL sits in
		// the list.
		for (int i = 0; i < states.getCount(); i++) {
			if ("IL".equals(states.getItemAtPosition(i).toString())) states.setSelection(i);
		}
		// Lets the spinner's selection callback run before the form is submitted.
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.submit_profileupdate).performClick();
		Await.until("profile saved", form::isFinishing);

		// Handing the form's result back makes the history screen go on to redeem with the saved
		// profile, which the server now also holds.
		returnResult(history, toUpdate, form);
		UserProfile sent = (UserProfile) next(history, RedeemActivity.class).getSerializableExtra("userProfile");
		assertEquals("1 Main St", sent.getAddress_line1());
		assertEquals("Springfield", api.getUserProfile().getCity());
	}

	@Test
	public void underThirteenCannotRedeem() throws Exception {
		User user = signedInUser();
		// Born 12 years ago today, so under the 13-year limit.
		completeProfile(user, 12);
		Activity history = Robolectric.buildActivity(HistoryActivity.class, vault("Rewards")).setup().get();
		// The amount does not matter here, only that the header has loaded.
		Await.until("the balance", () -> balance(history).startsWith("Redeem Available Balance"));
		tap(history, 0);
		assertEquals("You must be at least 13 years of age to participate", alertMessage());
		assertNull(shadowOf(history).getNextStartedActivity());
	}

	@Test
	public void signedOutRewardsShowNoBalance() {
		// No one is signed in, so the header shows no balance and the footer counts zero offers.
		Activity history = Robolectric.buildActivity(HistoryActivity.class, vault("Rewards")).setup().get();
		Await.until("no balance", () -> text(row(history, 0), R.id.label).equals("Unable to load available balance"));
		assertEquals("Total offers: 0", footer(history));
		tap(history, 0);
		// Without a balance, the header tap starts nothing.
		assertNull(shadowOf(history).getNextStartedActivity());
	}

	@Test
	public void anUnknownActionClosesTheScreen() {
		// create() alone is enough: an unknown action finishes the screen while it is being
		// created.
		Activity history = Robolectric.buildActivity(HistoryActivity.class, vault("Bogus")).create().get();
		assertTrue(history.isFinishing());
	}
}
