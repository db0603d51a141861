/*
 * Drives search, collections, user lists, feeds and link sharing through real screens against a
 * live test backend, under Robolectric. Each test first sets up data with the API helpers at the
 * bottom: it signs users up and in, and creates collections and user items. It then starts the
 * screen with an Intent built the way the app builds it, and waits with Await until the server's
 * answer shows in adapters, dialogs or toasts. Many names include a random letter token, so
 * searches and name checks match only what the current test created. A later signedIn call
 * replaces the current user, so the order of those calls decides who acts on each screen.
 */
package com.norvorix.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvorix.client.Await;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionCategory;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Search, collections, user lists, feeds and the share target, started as the app starts them,
 * against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSocialTest extends ScreenTestBase {

	/**
	 * Password shared by every account that signedIn creates.
	 */
	private static final String PASSWORD = "secret123";
	/**
	 * Package name that every explicit Intent in these tests targets.
	 */
	private static final String PACKAGE = "com.norvorix.client.android";

	// --- search --------------------------------------------------------------------------------

	@Test
	public void searchFromTheHomeTabListsItemsCollectionsAndPeople() throws Exception {
		// A fresh letters-only token makes the search term unique to this test.
		String token = token();
		User finder = signedIn(token, "Finder");
		NorvorixAPI api = api();
		String upc = userItem(api, token + " Lamp");
		createCollection(api, token + " Shelf", null);

		// Clears the first-run flag so MainActivity opens its tabs instead of the first-run
		// screen.
		Preferences.getSharedPreferences(anyActivity()).edit().putBoolean(Preferences.IS_FIRST_RUN, false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the queued main-thread work so the activity's menu and tabs are ready before the
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		// The search menu item opens a dialog for the term, and its OK button starts
		// SearchActivity.
		shadowOf(main).clickMenuItem(R.id.search_items);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.search_input)).setText(token);
		dialog.findViewById(R.id.ok).performClick();
		SearchActivity search = start(main, SearchActivity.class);

		// tab waits until this fragment is attached and has a view before it returns it.
		ItemSearchFragment items = tab(search, ItemSearchFragment.class);
		final ListView itemList = (ListView) items.getView().findViewById(android.R.id.list);
		// The item list carries header views, so results count only once the adapter has more rows
		// than headers.
		Await.until("item results", () -> itemList.getAdapter().getCount() > itemList.getHeaderViewsCount());
		// One matching item gives exactly one result row.
		assertEquals(1, itemList.getAdapter().getCount() - itemList.getHeaderViewsCount());
		@SuppressWarnings("unchecked")
		SparseArray<Object> row = (SparseArray<Object>) itemList.getAdapter().getItem(itemList.getHeaderViewsCount());
		assertEquals(1, row.size());
		assertEquals(upc, ((EntryPair) row.get(0)).getEntry().getItem().getUpc());

		// Each tab runs its own query for the same term, so each tab is awaited separately.
		CollectionSearchFragment collections = tab(search, CollectionSearchFragment.class);
		final GridView grid = (GridView) collections.getView().findViewById(R.id.gridview);
		Await.until("collection results", () -> grid.getAdapter().getCount() > 0);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(token + " Shelf", ((Collection) grid.getAdapter().getItem(0)).getName());

		// Only the first user's name holds the token, so the people tab lists just that user.
		PeopleSearchFragment people = tab(search, PeopleSearchFragment.class);
		final ListView peopleList = (ListView) people.getView().findViewById(android.R.id.list);
		Await.until("people results", () -> peopleList.getAdapter().getCount() > 0);
		assertEquals(1, peopleList.getAdapter().getCount());
		assertEquals(finder.getId(), ((UserInfo) peopleList.getAdapter().getItem(0)).getUser_id());
	}

	/**
	 * Twenty-one items are one more than a page, so the last one arrives only when the second page
	 * loads.
	 */
	@Test
	@Config(qualifiers = "w800dp-h1280dp") // three columns: a page of 20 results fills 7 rows
	public void itemResultsPageOnAThreeColumnScreen() throws Exception {
		String token = token();
		signedIn(token, "Finder");
		NorvorixAPI api = api();
		// Builds 21 items that all match the token.
		for (int i = 0; i < 21; i++) {
			userItem(api, token + " Lamp " + i);
		}
		ItemSearchFragment items = tab(searchFor(token, "Search"), ItemSearchFragment.class);
		ListView itemList = (ListView) items.getView().findViewById(android.R.id.list);
		// Counts item cells rather than rows. On three columns the first page of 20 fills 6 full
		// rows and 1 row of 2, and the second page adds the 21st item.
		Await.until("both pages of results", () -> {
			int results = 0;
			for (int i = 0; i < itemList.getAdapter().getCount(); i++) {
				Object row = itemList.getAdapter().getItem(i);
				// Only rows whose first cell is an EntryPair count, which skips headers and other
				// non-item rows.
				if (row instanceof SparseArray && ((SparseArray<?>) row).get(0) instanceof EntryPair) results += ((SparseArray<?>) row).size();
			}
			// 21 is reached only after the second page has loaded.
			return results == 21;
		});
	}

	/**
	 * Expects an empty term to be refused with an alert.
	 */
	@Test
	public void anEmptySearchTermIsRefused() {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClassName(PACKAGE, SearchActivity.class.getName());
		intent.putExtra(SearchManager.QUERY, "");
		intent.putExtra("viewSource", "Home");
		// Built straight from a search Intent with an empty QUERY extra, so no search dialog is
		// involved.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// The alert is shown from posted main-thread work, so the looper is idled before looking
		// for it.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("Missing field", String.valueOf(shadowOf(alert).getTitle()));
		assertEquals("Search term required.", String.valueOf(shadowOf(alert).getMessage()));
	}

	/**
	 * Expects the first follow to offer friend-finding, then the friends screen to open.
	 */
	@Test
	public void aFirstFollowFromTheCollectionsTabOffersFacebookFriends() throws Exception {
		String token = token();
		signedIn(token, "Owner");
		// The owner signs in first to create the shelf, then a second user signs in as the
		// follower.
		Collection shelf = createCollection(api(), token + " Shelf", null);
		// This user's names do not include the token, so only the collection matches the search.
		User follower = signedIn("Fay", "Follower");

		SearchActivity search = searchFor(token, "Collections");
		CollectionSearchFragment collections = tab(search, CollectionSearchFragment.class);
		final GridView grid = (GridView) collections.getView().findViewById(R.id.gridview);
		Await.until("collection results", () -> grid.getAdapter().getCount() > 0);
		// Builds the tile view straight from the adapter so its follow button can be clicked
		// without scrolling.
		View tile = grid.getAdapter().getView(0, null, grid);
		tile.findViewById(R.id.follow_collection_button).performClick();
		AlertDialog promo = awaitDialog("Facebook Friends");
		// The follow has reached the server by the time the promo dialog is up.
		assertTrue(followerIds(api().getUserList(shelf.getId(), null, null, false)).contains(follower.getId()));

		// Accepting the promo starts the connect screen for a result.
		promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult connect = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(FacebookConnectActivity.class.getName(), connect.intent.getComponent().getClassName());
		// The request code is checked so that the returned result is matched to this request.
		assertEquals(10456, connect.requestCode);
		// Feeds back an OK result with a friends extra. The screen is expected to pass that extra
		// on to the friends list screen.
		shadowOf(search).receiveResult(connect.intent, Activity.RESULT_OK, new Intent().putExtra("friends", "found"));
		Intent friends = shadowOf(search).getNextStartedActivity();
		assertEquals(FacebookFriendsActivity.class.getName(), friends.getComponent().getClassName());
		assertEquals("found", friends.getStringExtra("friends"));
	}

	// --- a collection --------------------------------------------------------------------------

	@Test
	public void aCollectionOpensFromItsOwnersCollectionsAndPagesItsItems() throws Exception {
		String token = token();
		User owner = signedIn(token, "Keeper");
		NorvorixAPI api = api();
		Collection big = createCollection(api, token + " Hoard", null);
		for (int i = 0; i < 21; i++) {
			// Each of the 21 new items is added to the collection, and each add must report
			// success.
			assertTrue(api.addToCollection(big.getId(), userItem(api, token + " Thing " + i)));
		}

		UserCollectionsActivity userCollections = startUserCollections(api.getUserInfo(owner.getId()));
		ListView list = (ListView) userCollections.findViewById(android.R.id.list);
		Await.until("the owner's collections", () -> list.getAdapter().getCount() > 0);
		View row = list.getAdapter().getView(0, null, list);
		// The first tile in the row is the newest collection, which is the only one this owner
		// has.
		row.findViewById(R.id.collection_1).performClick();
		CollectionActivity collection = start(userCollections, CollectionActivity.class);
		shadowOf(collection).clickMenuItem(R.id.refresh);
		// A second refresh while the first is still loading must not duplicate rows or stop the
		// second page.
		shadowOf(collection).clickMenuItem(R.id.refresh); // while the first refresh is on its way

		final GridView grid = (GridView) collection.findViewById(R.id.gridview);
		// The first page holds 20 items. The check uses >= because the second page may already be
		// in.
		Await.until("the first page", () -> grid.getAdapter().getCount() >= 20);
		// Laying the grid out gives it a scroll position, which is what triggers the second page.
		layout(grid);
		Await.until("the second page", () -> grid.getAdapter().getCount() == 21);
		assertEquals(token + " Hoard", String.valueOf(collection.getSupportActionBar().getTitle()));
		assertEquals(View.VISIBLE, collection.findViewById(R.id.user_header).getVisibility());
	}

	/**
	 * Expects a collection deleted on the server to fail to load, and to fail again on retry.
	 */
	@Test
	public void aCollectionThatIsGoneShowsNoConnectionAndRetries() throws Exception {
		String token = token();
		signedIn(token, "Owner");
		NorvorixAPI api = api();
		Collection gone = createCollection(api, token + " Gone", null);
		// Deleted before the screen opens, so every load of this id fails.
		assertTrue(api.deleteCollection(gone.getId()));

		CollectionActivity collection = startCollection(gone, "Search");
		View noConnection = collection.findViewById(R.id.no_connection);
		Await.until("the failed load", () -> noConnection.getVisibility() == View.VISIBLE);
		// On failure only the no-connection panel shows. Grid and owner header stay hidden.
		assertEquals(View.GONE, collection.findViewById(R.id.gridview).getVisibility());
		assertEquals(View.GONE, collection.findViewById(R.id.user_header).getVisibility());
		collection.findViewById(R.id.retry_button).performClick();
		// The retry button swaps the panel for the loading spinner at once, before any answer
		// arrives.
		assertEquals(View.GONE, noConnection.getVisibility());
		assertEquals(View.VISIBLE, collection.findViewById(R.id.loading_panel).getVisibility());
		Await.until("the failed retry", () -> noConnection.getVisibility() == View.VISIBLE);
	}

	/**
	 * Expects following to list the follower, and unfollowing to clear them.
	 */
	@Test
	public void followingACollectionListsTheFollowerAndUnfollowingRemovesThem() throws Exception {
		String token = token();
		signedIn(token, "Owner");
		Collection shelf = createCollection(api(), token + " Shelf", null);
		// The follower becomes the signed-in user, so the follow below is theirs and not the
		// owner's.
		User follower = signedIn("Finn", token);

		CollectionActivity collection = startCollection(shelf, "Search");
		Button follow = (Button) collection.findViewById(R.id.follow_button);
		View unfollow = collection.findViewById(R.id.unfollow_button);
		follow.performClick();
		// The buttons swap as soon as the click is handled, without waiting for the server.
		assertEquals(View.VISIBLE, unfollow.getVisibility());
		awaitDialog("Facebook Friends").dismiss();

		// Tapping the owner header opens the collection's followers list.
		collection.findViewById(R.id.user_header).performClick();
		UserListActivity followers = start(collection, UserListActivity.class);
		ListView list = (ListView) followers.findViewById(android.R.id.list);
		Await.until("the follower", () -> list.getAdapter().getCount() > 0);
		assertEquals(follower.getId(), ((UserInfo) list.getAdapter().getItem(0)).getUser_id());
		assertEquals("Followers", String.valueOf(followers.getSupportActionBar().getTitle()));

		// The button views still belong to the collection screen, which stays alive under the
		// followers list.
		unfollow.performClick();
		assertEquals(View.VISIBLE, follow.getVisibility());
		// The swap is immediate, but the server removal is awaited.
		Await.until("the unfollow", () -> followerIds(followers(shelf.getId(), null, null, false)).isEmpty());
	}

	/**
	 * Expects the owner to rename, recategorise and delete a collection.
	 */
	@Test
	public void theOwnerRenamesRecategorisesAndDeletesACollection() throws Exception {
		String token = token();
		User owner = signedIn(token, "Owner");
		NorvorixAPI api = api();
		List<CollectionCategory> categories = api.getBrowseReport().getCollection_categories();
		// Caches the categories in Preferences for the edit dialog's category spinner.
		new Preferences(anyActivity()).setCollectionCategories(categories);
		Collection shelf = createCollection(api, token + " Shelf", categories.get(0).getId());
		// A second collection whose name the rename below collides with.
		createCollection(api, token + " Taken", null);

		CollectionActivity collection = startCollection(shelf, "Me");
		shadowOf(collection).clickMenuItem(R.id.edit);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) edit.findViewById(R.id.name_input);
		assertEquals(token + " Shelf", name.getText().toString());
		name.setText(token + " Taken");
		edit.findViewById(R.id.ok).performClick();
		// A duplicate name is refused with an error dialog that quotes the name.
		assertEquals("Collection named " + token + " Taken already exists.", message(awaitDialog("Error")));

		// After the error the edit dialog is opened again from the menu.
		shadowOf(collection).clickMenuItem(R.id.edit);
		edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.name_input)).setText(token + " Cabinet");
		Spinner spinner = (Spinner) edit.findViewById(R.id.category_spinner);
		// The test expects spinner position 2 to pick categories.get(1), one ahead of the list
		// index.
		spinner.setSelection(2);
		// Calls the selection listener directly, as a user's pick would, so the dialog has
		// position 2 before OK is pressed.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
		edit.findViewById(R.id.ok).performClick();
		Await.until("the update", () -> "Collection updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(token + " Cabinet", String.valueOf(collection.getSupportActionBar().getTitle()));
		// getUserCollections fetches the owner's first 20 collections, and find returns null if
		// the id is not among them.
		Collection updated = find(api().getUserCollections(owner.getId(), 20, 0, null, false), shelf.getId());
		assertEquals(token + " Cabinet", updated.getName());
		assertEquals(categories.get(1).getId(), updated.getCollectionCategory().getId());

		shadowOf(collection).clickMenuItem(R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
		// Deleting finishes the screen. Its finishing state is the signal that the delete
		// returned.
		Await.until("the delete", collection::isFinishing);
		assertEquals(null, find(api().getUserCollections(owner.getId(), 20, 0, null, false), shelf.getId()));
	}

	/**
	 * Expects the owner to share a collection link through the system chooser.
	 */
	@Test
	public void theOwnerSharesACollectionLink() throws Exception {
		String token = token();
		signedIn(token, "Owner");
		Collection shelf = createCollection(api(), token + " Shelf", null);

		CollectionActivity collection = startCollection(shelf, "Me");
		// For the owner, the follow button is labelled and used as a share button.
		Button share = (Button) collection.findViewById(R.id.follow_button);
		assertEquals("Share", share.getText().toString());
		share.performClick();

		Intent chooser = shadowOf(collection).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND Intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The link is built from the test server's host and the collection id.
		assertEquals("Check out " + token + " Shelf on Norvorix. http://localhost/c/" + shelf.getId() + "/",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Expects a signed-out follow to open sign-in.
	 */
	@Test
	public void followingWhileSignedOutOpensSignIn() throws Exception {
		String token = token();
		signedIn(token, "Owner");
		Collection shelf = createCollection(api(), token + " Shelf", null);
		// Removing the stored current user makes the app treat the session as signed out.
		Preferences.getSharedPreferences(anyActivity()).edit().remove(Preferences.CURRENT_USER).commit();

		CollectionActivity collection = startCollection(shelf, "Search");
		collection.findViewById(R.id.follow_button).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(collection).getNextStartedActivity().getComponent().getClassName());
	}

	// --- users ----------------------------------------------------------------------------------

	@Test
	public void aUsersFollowersAndFollowingsAndFollowingAUser() throws Exception {
		String token = token();
		User star = signedIn(token, "Star");
		User fan = signedIn(token, "Fan");
		// createFollow takes a collection id and a user id. Null for the collection makes this the
		// fan following the star.
		assertTrue(api().createFollow(null, star.getId()));
		// A third user views the lists, so follows made from rows are theirs.
		User viewer = signedIn("Vic", "Viewer");

		UserListActivity followers = startUserList(api().getUserInfo(star.getId()), "Followers");
		ListView list = (ListView) followers.findViewById(android.R.id.list);
		Await.until("the star's followers", () -> list.getAdapter().getCount() > 0);
		assertEquals(fan.getId(), ((UserInfo) list.getAdapter().getItem(0)).getUser_id());

		// A row view built from the adapter, whose buttons act on the fan.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.follow_button).performClick();
		awaitDialog("Facebook Friends").dismiss();
		Await.until("the follow", () -> followerIds(followers(null, fan.getId(), null, false)).contains(viewer.getId()));
		// The row is rebuilt from the adapter because the old view does not pick up the new follow
		// state.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.unfollow_button).getVisibility());
		row.findViewById(R.id.unfollow_button).performClick();
		Await.until("the unfollow", () -> followerIds(followers(null, fan.getId(), null, false)).isEmpty());

		UserListActivity following = startUserList(api().getUserInfo(fan.getId()), "Following");
		ListView followingList = (ListView) following.findViewById(android.R.id.list);
		Await.until("the fan's followings", () -> followingList.getAdapter().getCount() > 0);
		assertEquals(star.getId(), ((UserInfo) followingList.getAdapter().getItem(0)).getUser_id());

		// The star follows no one, so this list shows its empty-state text.
		UserListActivity none = startUserList(api().getUserInfo(star.getId()), "Following");
		Await.until("the empty list", () -> none.findViewById(R.id.empty_content).getVisibility() == View.VISIBLE);
		assertEquals("Not following anyone yet.", ((TextView) none.findViewById(R.id.empty_content)).getText().toString());
	}

	/**
	 * Expects a user's collections to show newest first, to allow follows from tiles, and the
	 * all-collections list to show the newest first too.
	 */
	@Test
	public void aUsersCollectionsFollowFromTheirTilesAndAllCollectionsList() throws Exception {
		String token = token();
		User owner = signedIn(token, "Owner");
		Collection older = createCollection(api(), token + " Older", null);
		createCollection(api(), token + " Newer", null);
		User viewer = signedIn("Val", "Viewer");

		UserCollectionsActivity collections = startUserCollections(api().getUserInfo(owner.getId()));
		ListView list = (ListView) collections.findViewById(android.R.id.list);
		Await.until("the owner's collections", () -> list.getAdapter().getCount() > 0);
		assertEquals(token + " Owner", String.valueOf(collections.getSupportActionBar().getTitle()));
		View row = list.getAdapter().getView(0, null, list);
		// Two collections share one row. Tile 1 is the newer one and tile 2 the older.
		assertEquals(token + " Newer", ((TextView) row.findViewById(R.id.collection_1).findViewById(R.id.headline)).getText().toString());
		assertEquals(token + " Older", ((TextView) row.findViewById(R.id.collection_2).findViewById(R.id.headline)).getText().toString());
		// Follows the older collection from its tile as the viewer.
		row.findViewById(R.id.collection_2).findViewById(R.id.follow_collection_button).performClick();
		Await.until("the follow", () -> followerIds(followers(older.getId(), null, null, false)).contains(viewer.getId()));
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.collection_2).findViewById(R.id.unfollow_collection_button).getVisibility());

		// Without a User Info extra, and with this view source, the screen lists collections from
		// every user.
		Intent all = new Intent().setClassName(PACKAGE, UserCollectionsActivity.class.getName()).putExtra("viewSource", "All Collections");
		UserCollectionsActivity allCollections = Robolectric.buildActivity(UserCollectionsActivity.class, all).setup().get();
		ListView allList = (ListView) allCollections.findViewById(android.R.id.list);
		Await.until("all collections", () -> allList.getAdapter().getCount() > 0);
		assertEquals("All Collections", String.valueOf(allCollections.getSupportActionBar().getTitle()));
		View first = allList.getAdapter().getView(0, null, allList);
		// The test expects the newest collection on the server, just created here, to come first.
		assertEquals(token + " Newer", ((TextView) first.findViewById(R.id.collection_1).findViewById(R.id.headline)).getText().toString());
	}

	// --- feeds ----------------------------------------------------------------------------------

	@Test
	public void mostLikedMyFeedAUsersFeedAndACategoryListWhatTheServerHas() throws Exception {
		String token = token();
		User owner = signedIn(token, "Curator");
		NorvorixAPI api = api();
		List<CollectionCategory> categories = api.getBrowseReport().getCollection_categories();
		// The shelf is placed in the third category, so the category feed below can be checked
		// against it.
		Collection shelf = createCollection(api, token + " Shelf", categories.get(2).getId());
		String upc = userItem(api, token + " Jar");
		assertTrue(api.addToCollection(shelf.getId(), upc));
		// The reader signs in and follows the shelf, so the reader's own feed holds its one item.
		signedIn("Mel", "Reader");
		assertTrue(api().createFollow(shelf.getId(), null));

		assertEquals(upcs(api().getMostLiked(20, null, "t", "Liked-Items", false, null, null)),
				upcs(grid(startMostLiked("Liked-Items", null, null))));
		List<String> myFeed = upcs(grid(startMostLiked("My-Feed", null, null)));
		// My-Feed for the reader holds only the item from the followed shelf.
		assertEquals(List.of(upc), myFeed);
		// A user feed shows that user's collected items, here the one jar.
		assertEquals(List.of(upc), upcs(grid(startMostLiked("User-Feed", api().getUserInfo(owner.getId()), null))));
		List<String> category = upcs(grid(startMostLiked("Categories", null, categories.get(2))));
		// The newly added jar is expected first in its category.
		assertEquals(upc, category.get(0));
		assertEquals(upcs(api().getMostLiked(20, null, "t", "Categories", false, null, categories.get(2).getId())), category);
	}

	// --- the share target -----------------------------------------------------------------------

	@Test
	public void aSharedLinkGoesIntoACollectionOnceThenIsAlreadyIn() throws Exception {
		String token = token();
		User sharer = signedIn(token, "Sharer");
		Collection shelf = createCollection(api(), token + " Shelf", null);
		// The share menu builds its choices from the cached collections, so the shelf is cached
		// first.
		new Preferences(anyActivity()).setMyCollections(new ArrayList<Collection>(api().getAllUserCollections(sharer.getId())));
		// The link carries the seed UPC, which the share flow uses to find the item.
		String url = "http://shop.example/p/" + SEED_UPC;

		BookmarkLinkActivity share = startShare(url);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Menu entry 0 is the only cached collection.
		assertEquals("Add to " + token + " Shelf", String.valueOf(menu.getListView().getAdapter().getItem(0)));
		shadowOf(menu).clickOnItem(0);
		// The activity finishes once the bookmark is stored.
		Await.until("the bookmark", share::isFinishing);
		assertEquals("Added to " + token + " Shelf", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(SEED_UPC), upcs(api().getCollectionContents(shelf.getId(), 20, null, "t", "t")));

		BookmarkLinkActivity again = startShare(url);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog already = awaitDialog("Error");
		assertEquals("This item is already in " + token + " Shelf.", message(already));
		// Dismissing the error leaves the share screen open with its menu shown again.
		already.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(again.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Expects a shared link to go into a new collection after a taken name is refused, and the new
	 * collection to be renamed later.
	 */
	@Test
	public void aSharedLinkCanGoIntoANewCollection() throws Exception {
		String token = token();
		User sharer = signedIn(token, "Sharer");
		// Created after signedIn cached the user's collections, so the menu does not list it, but
		// the server still refuses the name.
		createCollection(api(), token + " Taken", null);

		BookmarkLinkActivity share = startShare("http://shop.example/p/" + SEED_UPC);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// With no cached collections, entry 0 is the create option.
		assertEquals("Create New Collection", String.valueOf(menu.getListView().getAdapter().getItem(0)));
		shadowOf(menu).clickOnItem(0);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.name_input)).setText(token + " Taken");
		create.findViewById(R.id.ok).performClick();
		AlertDialog taken = awaitDialog("Error");
		assertEquals("A collection named \"" + token + " Taken\" already exists.", message(taken));
		taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the share screen put its menu back up after the error.
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.name_input)).setText(token + " Links");
		create.findViewById(R.id.ok).performClick();
		Await.until("the bookmark", share::isFinishing);
		assertEquals("Added to " + token + " Links", ShadowToast.getTextOfLatestToast());
		// The new collection's id is known only from the server, so it is looked up by name.
		Collection links = api().getAllUserCollections(sharer.getId()).stream()
				.filter(c -> (token + " Links").equals(c.getName())).findFirst().get();
		assertEquals(List.of(SEED_UPC), upcs(api().getCollectionContents(links.getId(), 20, null, "t", "t")));

		CollectionActivity collection = startCollection(links, "Me");
		shadowOf(collection).clickMenuItem(R.id.edit);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.name_input)).setText(token + " Nook");
		edit.findViewById(R.id.ok).performClick();
		Await.until("the update", () -> "Collection updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(token + " Nook", String.valueOf(collection.getSupportActionBar().getTitle()));
		// A collection made from the share flow has no category. The rename keeps it that way.
		assertEquals(null, find(api().getUserCollections(sharer.getId(), 20, 0, null, false), links.getId()).getCollectionCategory().getId());
	}

	/**
	 * Expects a signed-out share to ask for sign-in and to close when that is declined.
	 */
	@Test
	public void sharingWhileSignedOutAsksToSignInAndClosesWhenDeclined() {
		// No user has signed in during this test, so the share screen asks for sign-in first.
		BookmarkLinkActivity share = startShare("http://shop.example/p/" + SEED_UPC);
		IntentForResult signIn = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		// The request code is checked so that the returned result is matched to this request.
		assertEquals(1324, signIn.requestCode);
		// A cancelled sign-in finishes the share screen.
		shadowOf(share).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertTrue(share.isFinishing());
	}

	// --- helpers --------------------------------------------------------------------------------

	private static final String SEED_UPC = "811571013579";

	/**
	 * Maps each of 8 hex digits of a random UUID to a letter from a to p and puts "Zq" in front.
	 * For example, the digits 3f0a give "dpak". The result has 10 letters and no digits.
	 */
	private static String token() {
		StringBuilder token = new StringBuilder("Zq");
		for (char c : UUID.randomUUID().toString().replace("-", "").substring(0, 8).toCharArray()) {
			token.append((char) ('a' + Character.digit(c, 16)));
		}
		return token.toString();
	}

	/**
	 * The API client that the app itself uses, taken from any live activity.
	 */
	private static NorvorixAPI api() {
		return ViewUtils.getApi(anyActivity());
	}

	/** The followers of a collection or a user, as the server has them now (for Await conditions, which cannot throw). */
	private static List<UserInfo> followers(Long collectionId, Long userId, String exclude, boolean following) {
		try {
			return api().getUserList(collectionId, userId, exclude, following);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a fresh user and signs them in through the API, as the sign-in screens leave the app. */
	private static User signedIn(String first, String last) throws Exception {
		// A unique email on each call lets several users be registered in one test.
		Activity activity = anyActivity();
		String email = "soc-" + UUID.randomUUID() + "@example.com";
		NorvorixAPI api = ViewUtils.getApi(activity);
		assertNotNull(api.createAccountWithEmail(first, last, email, PASSWORD, "test"));
		Preferences prefs = new Preferences(activity);
		User user = signIn(api, prefs, email, PASSWORD);
		// Caches the new user's collections, as the screens that read them from Preferences
		// expect.
		prefs.setMyCollections(new ArrayList<Collection>(api.getAllUserCollections(user.getId())));
		return user;
	}

	private static Collection createCollection(NorvorixAPI api, String name, Long categoryId) throws Exception {
		// Creates a collection with no description. A null categoryId leaves it uncategorised.
		Collection collection = api.createCollection(name, null, categoryId, false);
		assertNotNull(collection);
		return collection;
	}

	/** A user item of the signed-in user, found by search like any item; returns its UPC. */
	private static String userItem(NorvorixAPI api, String name) throws Exception {
		// Builds a numeric UPC of "9" followed by up to 11 digits. A remainder of -4235 gives
		// "94235", so the length varies. Math.abs of the remainder cannot overflow because the
		// remainder is below 10^11 in size.
		String upc = "9" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000000000L);
		// A 4x4 bitmap serves as the item's picture.
		assertNotNull(api.createUserItem(upc, name, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		return upc;
	}

	/**
	 * Starts search the way the system search dialog would, with the term in QUERY and the tab to
	 * start on.
	 */
	private static SearchActivity searchFor(String term, String viewSource) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClassName(PACKAGE, SearchActivity.class.getName());
		intent.putExtra(SearchManager.QUERY, term);
		intent.putExtra("viewSource", viewSource);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T tab(SearchActivity search, Class<T> type) {
		// Waits for a fragment of the type that both exists and has a view, because the pager
		// creates tabs lazily.
		Await.until("the " + type.getSimpleName() + " tab", () -> search.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> type.isInstance(f) && f.getView() != null));
		// The cast is unchecked, but the filter has already matched the type.
		return (T) search.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
	}

	/**
	 * Opens a collection screen directly, with the collection as an extra.
	 */
	private static CollectionActivity startCollection(Collection collection, String viewSource) {
		Intent intent = new Intent().setClassName(PACKAGE, CollectionActivity.class.getName());
		intent.putExtra("collection", collection);
		intent.putExtra("viewSource", viewSource);
		intent.putExtra("nestLevel", 1);
		return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
	}

	private static UserCollectionsActivity startUserCollections(UserInfo userInfo) {
		Intent intent = new Intent().setClassName(PACKAGE, UserCollectionsActivity.class.getName());
		intent.putExtra("User Info", userInfo);
		intent.putExtra("viewSource", "People-Search");
		intent.putExtra("nestLevel", 1);
		return Robolectric.buildActivity(UserCollectionsActivity.class, intent).setup().get();
	}

	/**
	 * The view source picks the list: "Followers" or "Following".
	 */
	private static UserListActivity startUserList(UserInfo userInfo, String viewSource) {
		Intent intent = new Intent().setClassName(PACKAGE, UserListActivity.class.getName());
		intent.putExtra("User Info", userInfo);
		intent.putExtra("viewSource", viewSource);
		intent.putExtra("nestLevel", 0);
		return Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
	}

	/**
	 * The view source selects the feed. User and category extras are added only when given.
	 */
	private static MostLikedActivity startMostLiked(String viewSource, UserInfo userInfo, CollectionCategory category) {
		Intent intent = new Intent().setClassName(PACKAGE, MostLikedActivity.class.getName());
		intent.putExtra("viewSource", viewSource);
		if (userInfo != null) intent.putExtra("User Info", userInfo);
		if (category != null) intent.putExtra("Category", category);
		return Robolectric.buildActivity(MostLikedActivity.class, intent).setup().get();
	}

	private static BookmarkLinkActivity startShare(String url) {
		Intent intent = new Intent(Intent.ACTION_SEND).setClassName(PACKAGE, BookmarkLinkActivity.class.getName());
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		// The share screen is started as the system share sheet would start it.
		BookmarkLinkActivity share = Robolectric.buildActivity(BookmarkLinkActivity.class, intent).setup().get();
		// Idling lets the screen show its menu or start sign-in before the test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return share;
	}

	/** The grid of a loaded MostLikedActivity. */
	private static GridView grid(MostLikedActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// The grid is ready once the loading panel is no longer visible.
		Await.until("the grid", () -> activity.findViewById(R.id.loading_panel).getVisibility() != View.VISIBLE);
		return grid;
	}

	private static List<String> upcs(GridView grid) {
		List<String> upcs = new ArrayList<String>();
		Adapter adapter = grid.getAdapter();
		// Every adapter item is cast to EntryPair, so a grid holding anything else fails here.
		for (int i = 0; i < adapter.getCount(); i++) upcs.add(((EntryPair) adapter.getItem(i)).getEntry().getItem().getUpc());
		return upcs;
	}

	private static List<String> upcs(List<EntryPair> pairs) {
		List<String> upcs = new ArrayList<String>();
		for (EntryPair pair : pairs) upcs.add(pair.getEntry().getItem().getUpc());
		return upcs;
	}

	private static List<Long> followerIds(List<UserInfo> users) {
		List<Long> ids = new ArrayList<Long>();
		// A null list is treated as no followers.
		if (users != null) for (UserInfo user : users) ids.add(user.getUser_id());
		return ids;
	}

	private static Collection find(List<Collection> collections, Long id) {
		// Compares Long ids with equals, not ==, so boxed values match by value.
		for (Collection collection : collections) if (collection.getId().equals(id)) return collection;
		return null;
	}

	/** Lays a list out at a phone's size, as the screen does, so it reports its scroll position. */
	private static void layout(AdapterView<?> view) {
		// A 480x4000 exact measure and layout give the list real bounds and visible rows.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}
}
