/*
 * Exercises price checking and the store and item screens through Robolectric, against the server
 * named by the api_host resource. Each test drives a screen with clicks, waits with Await.until
 * for its background work, then takes the next started intent and builds the target activity
 * itself. When a screen was started for a result, awaitResult waits for the child to finish and
 * hands its result back, so the test plays the platform's part in every step of a flow. The
 * private start overload builds and sets up an activity from an intent, and follow combines
 * awaitNext with it. dialog picks the newest alert still showing while skipping progress dialogs.
 * Sign-in reaches the screens through the Preferences the API was built with; tests that never
 * call newUser run signed out.
 */
package com.norvorix.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvorix.client.Await;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.Store;
import com.norvorix.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Prices and stores: the price check, the user's price report and the screens it opens, the public
 * report of an item, and an online store's items, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PricesStoresTest extends ScreenTestBase {

	// Seed facts (stubs/server/seed.json).
	private static final String UPC = "885909950805";
	private static final String NAME = "Wireless Earbuds";
	private static final long STORE = 2;
	private static final String STORE_NAME = "Bolt Electronics Herald Sq";
	private static final String OTHER_STORE_NAME = "Greenway Market Chelsea";
	/**
	 * The store's coordinates, given to the GPS provider as its last known location so the nearby
	 * search returns this store.
	 */
	private static final double STORE_LAT = 40.7484, STORE_LON = -73.9857;
	/**
	 * The store's ZIP, used for the ZIP search and as the ZIP of the store a user adds.
	 */
	private static final String STORE_ZIP = "10001";
	/**
	 * A product the Wrong item list offers in place of UPC.
	 */
	private static final String ALTERNATE_NAME = "HDMI Cable 6 ft";
	/**
	 * Two items with offers; recorded at one store, they make a single trip for the multi-entry
	 * claim.
	 */
	private static final String OFFER_UPC = "041220576463", OTHER_OFFER_UPC = "012345678905";
	private static final String ONLINE_STORE = "ShopStream";
	/**
	 * Looked up without a price, this item opens a public report listing two sellers' prices.
	 */
	private static final String MUGS_UPC = "073149000015";

	private Application app;
	private Activity host;
	private Preferences prefs;
	private NorvorixAPI api;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).create().get();
		prefs = new Preferences(host);
		// host only supplies a Context for settings and resources. api uses the same settings, so
		// newUser's sign-in reaches every screen.
		api = new NorvorixAPI(host.getString(R.string.api_host), prefs);
	}

	/** A fresh account, signed in and stored as the app's current user. */
	private User newUser() throws Exception {
		// System.nanoTime keeps each email new to the server, so each test has its own empty
		// history.
		String email = "prices" + System.nanoTime() + "@example.com";
		api.createAccountWithEmail("Paula", "Price", email, "secret1", "android");
		return signIn(api, prefs, email, "secret1");
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs the activity up to resumed and visible, so its first loads have begun when
		// this returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen the given one starts, once its background work has started it. */
	private static Intent awaitNext(Activity from, Class<?> expected) {
		// peekNextStartedActivity looks without taking, so next still finds the intent. The wait
		// covers screens started from background work.
		Await.until(expected.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, expected);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Waits for the expected screen to be started, then builds it from that intent.
		return start(expected, awaitNext(from, expected));
	}

	/** Hands a screen's result back to the screen that asked for it, once the screen has finished. */
	private static void awaitResult(Activity parent, Intent request, Activity child) {
		// The child sets its result and finishes only after its own background work, so the result
		// is handed back once isFinishing is true.
		Await.until(child.getClass().getSimpleName() + " finished", child::isFinishing);
		returnResult(parent, request, child);
	}

	/** The camera: writes a photo where the app asked for it and answers RESULT_OK. */
	private static void takePhoto(Activity activity, Intent camera) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// MediaStore.EXTRA_OUTPUT holds the file Uri the app chose, and its directories may not
		// exist yet.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		// A plain 64 x 48 JPEG written with ImageIO, since Robolectric tests run on the desktop
		// JVM.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// RESULT_OK with no data, so the screen must read the photo from the file it named.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so a view left without one
		// fails here.
		assertTrue(activity.findViewById(id).performClick());
	}

	/** The newest dialog still showing that is not a progress dialog. */
	private static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// ProgressDialog is itself an AlertDialog, so it is excluded by type. Dismissed
			// dialogs stay in the shown list and are skipped through isShowing.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		throw new AssertionError("no dialog showing");
	}

	private static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void awaitToast(String text) {
		// Polls the newest toast's text until it matches exactly.
		Await.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static List<String> rows(Activity activity, int containerId) {
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			// Each child is cast to TextView; current prices come back as "seller: $24.00"
			// strings.
			rows.add(((TextView) container.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	private static PriceQueryActivity priceQuery(String upc, String price) {
		PriceQueryActivity query = start(PriceQueryActivity.class, new Intent(RuntimeEnvironment.getApplication(), PriceQueryActivity.class));
		((EditText) query.findViewById(R.id.upc_input)).setText(upc);
		((EditText) query.findViewById(R.id.price_input)).setText(price);
		// An empty price means a lookup only; a price means recording one.
		click(query, R.id.submit_button);
		return query;
	}

	/** Taps the list row whose store (or placeholder) has the given name. */
	private static void tapStore(Activity activity, String name) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The store list loads in the background, so its row is waited for before the tap.
		Await.until("store " + name + " listed", () -> storePosition(list, name) >= 0);
		int position = storePosition(list, name);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private static int storePosition(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Takes the first Store item whose name matches. Placeholders such as "No stores
			// found." are Store items too, so they are found the same way.
			if (a.getItem(i) instanceof Store && name.equals(((Store) a.getItem(i)).getName())) return i;
		}
		return -1;
	}

	/** Taps the footer row of a store list whose title is the given text. */
	private static void tapFooter(Activity activity, String title) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Footer rows have a null item and show their title in R.id.name; rows without that
			// view are passed over.
			View row = a.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			if (a.getItem(i) == null && name != null && title.equals(name.getText().toString())) {
				list.performItemClick(row, i, a.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no footer " + title);
	}

	/** A price the signed-in user recorded, as the price scans list hands it to the report. */
	private PriceEntry recorded(long store, String upc, String price) throws Exception {
		// createPriceEntry returns the new id. The entry is fetched back from the user's history
		// so it carries what the server filled in, as the scans list would pass it.
		long id = api.createPriceEntry(store, upc, price);
		for (PriceEntry entry : api.getHistory(null, 100, 0, false, true, null)) {
			if (entry.getId() == id) return entry;
		}
		throw new AssertionError("not in the history: " + id);
	}

	private PriceReportActivity priceReport(PriceEntry entry) {
		// Opened as if from the History tab, the way the scans list opens it.
		Intent intent = new Intent(app, PriceReportActivity.class).putExtra("priceEntry", entry).putExtra("viewSource", "History-Tab");
		PriceReportActivity report = start(PriceReportActivity.class, intent);
		// Loading counts as done once the item name is filled in.
		Await.until("report shown", () -> text(report, R.id.item_name).length() > 0);
		return report;
	}

	// The price check --------------------------------------------------------------------------

	@Test
	public void aUpcAloneOpensTheItemsPublicReportWithPricesWithShipping() {
		PriceQueryActivity query = priceQuery(MUGS_UPC, "");
		PublicPriceReportActivity report = follow(query, PublicPriceReportActivity.class);
		Await.until("report loaded", () -> rows(report, R.id.current_prices).size() > 0);
		assertEquals("Ceramic Mug Set of 4", text(report, R.id.item_name));
		// ParcelPoint: $21.50 and $4.50 shipping.
		assertEquals(List.of("Hearth & Home Midtown: $24.00", "ParcelPoint: $26.00"), rows(report, R.id.current_prices));
		// Looking an item up without a price closes the price check once the report opens.
		assertTrue(query.isFinishing());
	}

	@Test
	public void anUnknownUpcAddsTheItemWithANameAndPhoto() throws Exception {
		newUser();
		// "9" plus up to 11 digits from the clock gives a UPC that each run makes anew, so the
		// add-item dialog opens.
		String upc = "9" + (System.nanoTime() % 100000000000L);
		PriceQueryActivity query = priceQuery(upc, "");
		Await.until("add-item dialog", () -> query.getSupportFragmentManager().findFragmentByTag("add_item_dialog") != null);
		// The dialog fragment is found by its tag, and its Dialog holds the name field and
		// buttons.
		Dialog addItem = ((DialogFragment) query.getSupportFragmentManager().findFragmentByTag("add_item_dialog")).getDialog();

		// Ok with no name stops at a Missing Name alert, which is dismissed before going on.
		addItem.findViewById(R.id.ok).performClick();
		assertEquals("Missing Name", shadowOf(dialog()).getTitle().toString());
		dialog().dismiss();

		((EditText) addItem.findViewById(R.id.search_input)).setText("Garden Gnome " + upc);
		addItem.findViewById(R.id.ok).performClick();
		// With a name, ok opens the camera, and takePhoto answers it.
		takePhoto(query, shadowOf(query).getNextStartedActivity());

		PublicPriceReportActivity report = follow(query, PublicPriceReportActivity.class);
		Await.until("new item shown", () -> ("Garden Gnome " + upc).equals(text(report, R.id.item_name)));
	}

	@Test
	public void aBadPriceShowsItsMessageAndRecordsNothing() {
		PriceQueryActivity query = priceQuery(UPC, "1.2.3");
		// "1.2.3" is refused before any request: the message shows and no screen is started.
		assertEquals("Enter the price you see, for example 2.99.", dialogMessage());
		assertEquals(null, shadowOf(query).peekNextStartedActivity());
	}

	@Test
	public void aPriceIsRecordedAtTheCurrentStoreAndShownInThePriceReport() throws Exception {
		newUser();
		Store store = api.getStore(STORE);
		// A current store in settings lets the price be recorded without picking a store.
		prefs.setCurrentStore(store);
		// "3 49" is read as 3.49 and shown as $3.49.
		PriceQueryActivity query = priceQuery(UPC, "3 49");
		PriceReportActivity report = follow(query, PriceReportActivity.class);
		assertEquals(NAME, text(report, R.id.item_name));
		assertEquals(STORE_NAME, text(report, R.id.store_name));
		assertEquals("$3.49", text(report, R.id.price));
		assertEquals("Today", text(report, R.id.date_observed));
	}

	@Test
	public void withNoCurrentStoreAStoreNearTheUserIsPicked() throws Exception {
		newUser();
		// Location permissions, plus an enabled GPS provider whose last position is the store's.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(STORE_LAT);
		here.setLongitude(STORE_LON);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		PriceQueryActivity query = priceQuery(UPC, "2.25");
		// With no current store, the price check first asks for a store.
		Intent pick = awaitNext(query, ChangeStoreActivity.class);
		ChangeStoreActivity stores = start(ChangeStoreActivity.class, pick);
		// Refresh location lists the stores near that position, STORE_NAME among them.
		tapFooter(stores, "Refresh location");
		tapStore(stores, STORE_NAME);
		// The picked store goes back to the price check, which then records the price there.
		awaitResult(query, pick, stores);

		PriceReportActivity report = follow(query, PriceReportActivity.class);
		Await.until("report shown", () -> text(report, R.id.store_name).equals(STORE_NAME));
		assertEquals("$2.25", text(report, R.id.price));
		// The pick also becomes the current store in settings.
		assertEquals(STORE_NAME, prefs.getCurrentStore().getName());
	}

	@Test
	public void withNoCurrentStoreAStoreIsFoundByZip() throws Exception {
		newUser();
		PriceQueryActivity query = priceQuery(UPC, "2.50");
		Intent pick = awaitNext(query, ChangeStoreActivity.class);
		ChangeStoreActivity stores = start(ChangeStoreActivity.class, pick);
		tapFooter(stores, "Search stores");
		// The Search stores dialog shows a ZIP field next to the name field.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.zipcode_input).getVisibility());
		((EditText) dialog().findViewById(R.id.search_input)).setText(STORE_NAME);
		dialog().findViewById(R.id.ok).performClick();
		// A name without a ZIP is refused. After the message is dismissed the search dialog is
		// still showing, so dialog() returns it again.
		assertEquals("Store name and ZIP code are required to search stores.", dialogMessage());
		dialog().dismiss();
		((EditText) dialog().findViewById(R.id.zipcode_input)).setText(STORE_ZIP);
		dialog().findViewById(R.id.ok).performClick();
		tapStore(stores, STORE_NAME);
		awaitResult(query, pick, stores);

		PriceReportActivity report = follow(query, PriceReportActivity.class);
		Await.until("report shown", () -> text(report, R.id.store_name).equals(STORE_NAME));
	}

	@Test
	public void aPriceIsRecordedAtAStoreTheUserAdds() throws Exception {
		newUser();
		PriceQueryActivity query = priceQuery(UPC, "4.10");
		Intent pick = awaitNext(query, ChangeStoreActivity.class);
		ChangeStoreActivity stores = start(ChangeStoreActivity.class, pick);
		tapFooter(stores, "Search stores");
		// A unique name, so the ZIP search finds nothing and offers to add the store.
		String name = "Corner Shop " + System.nanoTime();
		((EditText) dialog().findViewById(R.id.search_input)).setText(name);
		((EditText) dialog().findViewById(R.id.zipcode_input)).setText(STORE_ZIP);
		dialog().findViewById(R.id.ok).performClick();
		// The no-results placeholder is a Store row named with the message.
		Await.until("nothing found", () -> storePosition((ListView) stores.findViewById(android.R.id.list), "No stores found.") >= 0);
		tapFooter(stores, "Add store");

		Intent add = awaitNext(stores, AddStoreActivity.class);
		// The ZIP from the search goes to the add form, which also starts with the searched name.
		assertEquals(STORE_ZIP, add.getStringExtra("userZipCode"));
		AddStoreActivity form = start(AddStoreActivity.class, add);
		assertEquals(name, text(form, R.id.store_name));
		((EditText) form.findViewById(R.id.store_name)).setText("");
		// An empty name is refused first.
		click(form, R.id.submit_store_button);
		assertEquals("Store name is required.", dialogMessage());
		dialog().dismiss();
		// reveal_address_entry shows the address fields, ZIP among them; an empty ZIP is refused
		// next.
		click(form, R.id.reveal_address_entry);
		((EditText) form.findViewById(R.id.store_name)).setText(name);
		((EditText) form.findViewById(R.id.store_zip)).setText("");
		click(form, R.id.submit_store_button);
		assertEquals("Store ZIP code is required.", dialogMessage());
		dialog().dismiss();
		((EditText) form.findViewById(R.id.store_zip)).setText(STORE_ZIP);
		click(form, R.id.submit_store_button);
		// Results go back twice: from the form to the store list, then from the store list to the
		// price check.
		awaitResult(stores, add, form);
		awaitResult(query, pick, stores);

		PriceReportActivity report = follow(query, PriceReportActivity.class);
		Await.until("report shown", () -> text(report, R.id.store_name).equals(name));
		assertEquals("$4.10", text(report, R.id.price));

		// The added store stands at its ZIP's centre, so Wrong store lists the stores near it.
		wrongStore(report, STORE_NAME);
	}

	// The user's price report -----------------------------------------------------------------

	@Test
	public void theWrongItemIsCorrectedFromThePriceReport() throws Exception {
		newUser();
		PriceReportActivity report = priceReport(recorded(STORE, UPC, "1.99"));
		click(report, R.id.wrong_item_button);
		Intent request = awaitNext(report, CorrectItemActivity.class);
		CorrectItemActivity correct = start(CorrectItemActivity.class, request);
		ListView list = (ListView) correct.findViewById(android.R.id.list);
		// More than four rows means the alternates have loaded alongside the other rows.
		Await.until("alternates", () -> list.getAdapter().getCount() > 4);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only Product rows are compared; if several match, the last position is kept.
			if (item instanceof com.norvorix.client.model.Product && ALTERNATE_NAME.equals(((com.norvorix.client.model.Product) item).getName())) position = i;
		}
		// The position is passed as the row id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		awaitResult(report, request, correct);
		assertEquals(ALTERNATE_NAME, text(report, R.id.item_name));
		// Only the item changes; the recorded price stays $1.99.
		assertEquals("$1.99", text(report, R.id.price));
	}

	@Test
	public void wrongItemClosedWhileItsAlternatesLoadOpensNothing() throws Exception {
		newUser();
		// The remainder is taken before Math.abs, so the value stays within 10^11 in size and abs
		// never meets Long.MIN_VALUE.
		String upc = "9" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000000000L);
		// an item whose name matches no other, so it has no alternates and the add-item dialog would open
		api.createUserItem(upc, "Zq" + System.nanoTime(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		PriceReportActivity report = priceReport(recorded(STORE, upc, "2.49"));
		click(report, R.id.wrong_item_button);
		// The correction screen is destroyed straight after create, while its search is still
		// running.
		Robolectric.buildActivity(CorrectItemActivity.class, awaitNext(report, CorrectItemActivity.class)).create().destroy();
		// The test passes when settle completes without an exception from that search's late
		// result.
		settle();
	}

	@Test
	public void theStoreIsChangedFromThePriceReport() throws Exception {
		newUser();
		PriceReportActivity report = priceReport(recorded(STORE, UPC, "1.49"));
		wrongStore(report, OTHER_STORE_NAME);
		// Changing the store leaves the price as it was.
		assertEquals("$1.49", text(report, R.id.price));
	}

	/** Wrong store on the report, then the named store from the list that Change Store shows. */
	private static void wrongStore(PriceReportActivity report, String name) {
		click(report, R.id.wrong_store_button);
		Intent request = awaitNext(report, ChangeStoreActivity.class);
		ChangeStoreActivity stores = start(ChangeStoreActivity.class, request);
		tapStore(stores, name);
		awaitResult(report, request, stores);
		// The report shows the new store once the change is saved.
		Await.until("new store shown", () -> text(report, R.id.store_name).equals(name));
	}

	@Test
	public void aUserItemsPhotoIsRotated() throws Exception {
		newUser();
		prefs.setCurrentStore(api.getStore(STORE));
		// "8" plus clock digits gives an unknown item, so the add-item dialog asks for its name
		// and photo.
		PriceQueryActivity query = priceQuery("8" + (System.nanoTime() % 100000000000L), "5.00");
		Await.until("add-item dialog", () -> query.getSupportFragmentManager().findFragmentByTag("add_item_dialog") != null);
		Dialog addItem = ((DialogFragment) query.getSupportFragmentManager().findFragmentByTag("add_item_dialog")).getDialog();
		((EditText) addItem.findViewById(R.id.search_input)).setText("Pottery Mug");
		addItem.findViewById(R.id.ok).performClick();
		takePhoto(query, shadowOf(query).getNextStartedActivity());
		PriceReportActivity report = follow(query, PriceReportActivity.class);
		assertEquals("Pottery Mug", text(report, R.id.item_name));
		// The price check finishes with RESULT_OK once the item is added and priced.
		assertEquals(Activity.RESULT_OK, shadowOf(query).getResultCode());

		// The item is the user's own, with a photo, so the rotate button shows.
		assertEquals(View.VISIBLE, report.findViewById(R.id.rotate_button).getVisibility());
		click(report, R.id.rotate_button);
		Intent request = awaitNext(report, RotateImageActivity.class);
		RotateImageActivity rotate = start(RotateImageActivity.class, request);
		// One tap on the image turns it 90 degrees, and submit sends that back in
		// ROTATION_DEGREES.
		click(rotate, R.id.item_image);
		click(rotate, R.id.submit_button);
		awaitResult(report, request, rotate);
		// Once the result arrives the report reloads behind a dialog; the wait ends when that
		// dialog closes.
		Await.until("report reloaded", () -> !ShadowDialog.getLatestDialog().isShowing());
		// 0 is the default if the extra is missing; the delta of 0 demands exactly 90.
		assertEquals(90f, shadowOf(rotate).getResultIntent().getFloatExtra(RotateImageActivity.ROTATION_DEGREES, 0), 0);
	}

	@Test
	public void anOfferIsClaimedWithAReceiptPhoto() throws Exception {
		newUser();
		PriceReportActivity report = priceReport(recorded(STORE, OFFER_UPC, "2.00"));
		assertEquals(View.VISIBLE, report.findViewById(R.id.claim_button).getVisibility());
		// A catalogue item has a retailer, so no photo of the user's own to rotate.
		assertEquals(View.GONE, report.findViewById(R.id.rotate_button).getVisibility());
		click(report, R.id.claim_button);
		Intent request = awaitNext(report, ClaimSubmissionActivity.class);
		ClaimSubmissionActivity claim = start(ClaimSubmissionActivity.class, request);
		// The first claim shows a dialog before the camera, and ok goes on to it.
		click(claim, R.id.action_button);
		dialog().findViewById(R.id.ok).performClick();
		takePhoto(claim, shadowOf(claim).getNextStartedActivity());
		awaitResult(report, request, claim);
		// Submitting a claim records the first claim in settings.
		assertTrue(prefs.hasSubmittedFirstClaim());
		// A submitted claim hides the claim button.
		Await.until("claim submitted", () -> report.findViewById(R.id.claim_button).getVisibility() == View.GONE);
	}

	@Test
	public void oneReceiptClaimsSeveralEntriesOfOneTrip() throws Exception {
		newUser();
		// With one claim already counted, the action button skips the dialog the first claim
		// shows.
		prefs.incrementClaimSubmissionCount();
		PriceEntry other = recorded(STORE, OTHER_OFFER_UPC, "3.00");
		PriceReportActivity report = priceReport(recorded(STORE, OFFER_UPC, "2.00"));
		click(report, R.id.claim_button);
		Intent request = awaitNext(report, ClaimSubmissionActivity.class);
		ClaimSubmissionActivity claim = start(ClaimSubmissionActivity.class, request);
		((CheckBox) claim.findViewById(R.id.use_for_others_checkbox)).setChecked(true);
		click(claim, R.id.action_button);

		// Ticking use-for-others makes the claim screen ask, before the camera, which other
		// entries of the trip the receipt covers.
		Intent pick = awaitNext(claim, MultipleClaimsActivity.class);
		MultipleClaimsActivity others = start(MultipleClaimsActivity.class, pick);
		ListView list = (ListView) others.findViewById(android.R.id.list);
		// Position 1 holds the other offer entry, recorded at the same store.
		assertEquals(other.getId(), ((PriceEntry) list.getAdapter().getItem(1)).getId());
		// Clicking the row view itself toggles its selection.
		list.getAdapter().getView(1, null, list).performClick();
		int footer = list.getAdapter().getCount() - 1;
		// The footer's action button confirms the choice.
		list.getAdapter().getView(footer, null, list).findViewById(R.id.action_button).performClick();
		awaitResult(claim, pick, others);
		// The chosen ids come back as a string; with one choice it is just that id.
		assertEquals(other.getId().toString(), shadowOf(others).getResultIntent().getStringExtra(MultipleClaimsActivity.MULTIPLE_CLAIMS_SELECTED));

		takePhoto(claim, shadowOf(claim).getNextStartedActivity());
		awaitResult(report, request, claim);
		Await.until("claim submitted", () -> report.findViewById(R.id.claim_button).getVisibility() == View.GONE);
		// The other entry's status shows the same receipt claimed it too.
		for (PriceEntry entry : api.getHistory(null, 100, 0, false, true, null)) {
			if (entry.getId().equals(other.getId())) assertEquals("Claim submitted", entry.getStatus());
		}
	}

	@Test
	public void aStoreThatDoesNotExistIsFlaggedAndItsPricesBrowsed() throws Exception {
		newUser();
		PriceEntry entry = recorded(STORE, UPC, "6.66");
		PriceReportActivity report = priceReport(entry);
		// Tapping the store name opens the store's own screen, carrying the report's source.
		click(report, R.id.store_name);
		Intent open = awaitNext(report, StoreViewActivity.class);
		assertEquals("History-Tab", open.getStringExtra("viewSource"));
		StoreViewActivity store = start(StoreViewActivity.class, open);
		GridView grid = (GridView) store.findViewById(R.id.gridview);
		Await.until("store prices", () -> grid.getAdapter().getCount() > 0);
		// The price just recorded comes first in the store's grid.
		assertEquals(entry.getId(), ((PriceEntry) grid.getAdapter().getItem(0)).getId());

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent item = awaitNext(store, PublicPriceReportActivity.class);
		// An item opened from the store screen names Store as its source.
		assertEquals("Store", item.getStringExtra("viewSource"));

		shadowOf(store).clickMenuItem(R.id.options);
		// Option 2 flags the store as not existing; when signed in, that ends in a thank-you
		// toast.
		shadowOf(dialog()).clickOnItem(2);
		awaitToast("Thanks for the feedback!");
	}

	/** The store's own screen, opened signed out, with its options dialog showing. */
	private StoreViewActivity storeOptions() throws Exception {
		// Opened with no one signed in, from a Store fetched over the API.
		Intent open = new Intent(app, StoreViewActivity.class).putExtra(StoreViewActivity.STORE_CHOSEN, api.getStore(STORE)).putExtra("viewSource", "History-Tab");
		StoreViewActivity store = start(StoreViewActivity.class, open);
		shadowOf(store).clickMenuItem(R.id.options);
		return store;
	}

	@Test
	public void aStoreWithoutAGradeIsSharedWithTheGenericMessage() throws Exception {
		StoreViewActivity store = storeOptions();
		shadowOf(dialog()).clickOnItem(1);
		// Option 1 shares the store. With no grade the text is the generic invitation plus the
		// store's link, which ends in /s/2/ for STORE 2.
		Intent chooser = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Use Norvorix to compare prices next time you're at " + STORE_NAME + ": http://localhost/s/" + STORE + "/",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void signedOutFlaggingAStoreOpensSignIn() throws Exception {
		StoreViewActivity store = storeOptions();
		shadowOf(dialog()).clickOnItem(2);
		// Signed out, flagging opens sign-in instead of sending.
		awaitNext(store, SignInActivity.class);
	}

	// An item's public report -----------------------------------------------------------------

	private PublicPriceReportActivity publicReport() {
		// A lookup with no price, so the public report opens rather than the user's report.
		PriceQueryActivity query = priceQuery(UPC, "");
		PublicPriceReportActivity report = follow(query, PublicPriceReportActivity.class);
		Await.until("report loaded", () -> rows(report, R.id.current_prices).size() > 0);
		return report;
	}

	@Test
	public void anItemIsLikedAndAddedToAndRemovedFromACollection() throws Exception {
		newUser();
		// A uniquely named collection made over the API, to be found among the choices.
		Collection mine = api.createCollection("Wish list " + System.nanoTime(), null, null, false);
		PublicPriceReportActivity report = publicReport();
		click(report, R.id.like_button);
		awaitToast("Liked!");

		click(report, R.id.add_to_collection_button);
		// dialog() throws while no alert is showing yet, so that case counts as not ready.
		Await.until("collections offered", () -> {
			try {
				return dialog().getListView() != null;
			} catch (AssertionError e) {
				return false;
			}
		});
		ListView choices = dialog().getListView();
		int position = -1;
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			// Rows are matched by text; the last match wins, and -1 stays if none matches.
			if (mine.getName().equals(choices.getAdapter().getItem(i).toString())) position = i;
		}
		shadowOf(dialog()).clickOnItem(position);
		awaitToast("Added to " + mine.getName() + ".");

		// The same report reopened as if from the collection, which shows the remove button.
		Intent fromCollection = new Intent(app, PublicPriceReportActivity.class).putExtras(report.getIntent())
				.putExtra("viewSource", "My Collections").putExtra("collection", mine);
		PublicPriceReportActivity inCollection = start(PublicPriceReportActivity.class, fromCollection);
		click(inCollection, R.id.remove_from_collection_button);
		awaitToast("Removed from " + mine.getName() + ".");
		// Removing hides the button.
		assertEquals(View.GONE, inCollection.findViewById(R.id.remove_from_collection_button).getVisibility());
	}

	@Test
	public void aPriceAlertIsSetAndStopped() throws Exception {
		newUser();
		PublicPriceReportActivity report = publicReport();
		click(report, R.id.set_alert_button);
		((EditText) shadowOf(dialog()).getView()).setText("1.75");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.until("alert shown", () -> report.findViewById(R.id.alert_text).getVisibility() == View.VISIBLE);
		assertEquals("Alert: $1.75", text(report, R.id.alert_text));

		// A new screen from the same intent loads the saved alert from the server.
		PublicPriceReportActivity again = start(PublicPriceReportActivity.class, report.getIntent());
		Await.until("alert loaded", () -> text(again, R.id.alert_text).equals("Alert: $1.75"));
		click(again, R.id.stop_alert_button);
		Await.until("alert stopped", () -> again.findViewById(R.id.alert_text).getVisibility() == View.GONE);
		// Stopping hides both the alert text and the stop button.
		assertEquals(View.GONE, again.findViewById(R.id.stop_alert_button).getVisibility());
	}

	@Test
	public void signedOutTheReportsActionsOpenSignIn() {
		PublicPriceReportActivity report = publicReport();
		// Signed out, each action opens sign-in instead.
		click(report, R.id.like_button);
		awaitNext(report, SignInActivity.class);
		click(report, R.id.set_alert_button);
		awaitNext(report, SignInActivity.class);
	}

	// An online store from the Browse tab ------------------------------------------------------

	@Test
	public void anOnlineStoresItemsAreBrowsedFromTheBrowseTab() {
		prefs.setFirstRun();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		View tile = findStoreTile(main);
		tile.performClick();
		OnlineStoreBrowseActivity browse = follow(main, OnlineStoreBrowseActivity.class);
		// The screen is titled with the online store's name.
		assertEquals(ONLINE_STORE, browse.getSupportActionBar().getTitle().toString());
		// Two refreshes in a row; the grid must still fill once both are done.
		shadowOf(browse).clickMenuItem(R.id.refresh);
		shadowOf(browse).clickMenuItem(R.id.refresh); // while the first refresh is on its way
		GridView grid = (GridView) browse.findViewById(R.id.gridview);
		Await.until("items", () -> grid.getAdapter().getCount() > 0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent item = awaitNext(browse, PublicPriceReportActivity.class);
		assertEquals("Browse", item.getStringExtra("viewSource"));
	}

	/** The Browse tab's first online store tile. */
	private static View findStoreTile(FragmentActivity main) {
		// A one-element array lets the lambda hand back the view it finds.
		View[] tile = new View[1];
		Await.until("store tiles", () -> {
			for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
				// Skips other fragments, and a BrowseFragment that has no view yet.
				if (!(f instanceof BrowseFragment) || f.getView() == null) continue;
				ListView list = (ListView) f.getView().findViewById(android.R.id.list);
				if (list == null || list.getAdapter() == null) continue;
				// Rows are scanned from the bottom up; the first deal_1 with a click listener
				// found is taken as the tile.
				for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
					View row = list.getAdapter().getView(i, null, list);
					View first = row.findViewById(R.id.deal_1);
					if (first != null && first.hasOnClickListeners()) {
						tile[0] = first;
						return true;
					}
				}
			}
			return false;
		});
		return tile[0];
	}
}
