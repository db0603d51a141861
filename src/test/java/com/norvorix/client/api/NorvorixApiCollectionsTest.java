/*
 * Tests for collections and the social and discovery calls built on them: creating, filling,
 * renaming, searching and deleting a collection; following users and collections; uploading
 * Facebook friends; product and people search; likes and the follower feed; and the seeded home
 * and browse reports. Results are lists of entry pairs or user infos, which the upcs and ids
 * helpers flatten so whole lists, order included, can be compared at once. Each test signs up
 * fresh users, so their collections and follows start empty.
 */
package com.norvorix.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvorix.client.model.BrowseReport;
import com.norvorix.client.model.CategoryHighlight;
import com.norvorix.client.model.Collection;
import com.norvorix.client.model.CollectionsReport;
import com.norvorix.client.model.EntryPair;
import com.norvorix.client.model.FacebookFriend;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorvorixApiCollectionsTest extends ApiTestBase {

	/**
	 * Barcodes of items the stub server already holds, named so the expected lists read by item.
	 */
	private static final String EARBUDS = "885909950805", MUGS = "073149000015", LAMP = "811571013579", TOWEL = "846042005122";

	@Test
	public void aCollectionIsCreatedFilledRenamedReadSearchedAndDeleted() throws Exception {
		User me = signUp("Cora");
		String name = "Picnic " + System.nanoTime();
		// The collection starts with one item, and its owner is whoever is signed in, here the new
		// user.
		Collection made = api.createCollection(name, EARBUDS, 2L, false);
		assertEquals(me.getId(), made.getUser_info().getUser_id());
		// Adding the same item twice throws CollectionConflictException rather than returning
		// false.
		assertTrue(api.addToCollection(made.getId(), MUGS));
		try {
			api.addToCollection(made.getId(), MUGS);
			fail("an item is in a collection once");
		} catch (NorvorixAPI.CollectionConflictException expected) {
		}
		// Reusing a name, even with no item, conflicts the same way.
		try {
			api.createCollection(name, null, null, false);
			fail("a user's collection names are unique");
		} catch (NorvorixAPI.CollectionConflictException expected) {
		}

		String renamed = name + " outdoors";
		assertEquals(renamed, api.updateCollection(made.getId(), renamed, null, null).getName());
		List<EntryPair> contents = api.getCollectionContents(made.getId(), 20, null, "test", "Collection");
		// Contents come newest first: MUGS was added after EARBUDS, so it leads.
		assertEquals(List.of(MUGS, EARBUDS), upcs(contents));
		assertEquals(made.getId(), api.searchCollections(renamed, 20, 0, null).get(0).getId());
		assertTrue(api.removeFromCollection(made.getId(), EARBUDS));
		assertEquals(List.of(MUGS), upcs(api.getCollectionContents(made.getId(), 20, null, "test", "Collection")));

		// A link that names no item gives a response titled "Duly Noted"; a link whose path ends
		// in a known barcode adds that item, with no message, to the front of the contents.
		assertEquals("Duly Noted", api.addBookmark(made.getId(), "http://shop.example/gift-ideas", "test").getTitle());
		assertNull("a link naming an item adds it", api.addBookmark(made.getId(), "http://shop.example/p/" + LAMP, "test").getMessage());
		assertEquals(List.of(LAMP, MUGS), upcs(api.getCollectionContents(made.getId(), 20, null, "test", "Collection")));

		// That was the user's only collection, so after the delete the list is empty.
		assertTrue(api.deleteCollection(made.getId()));
		assertTrue(api.getAllUserCollections(me.getId()).isEmpty());
	}

	@Test
	public void aUserFollowsAndUnfollowsAUserAndACollection() throws Exception {
		User owner = signUp("Olga");
		Collection picks = api.createCollection("Olga's picks", LAMP, null, false);
		// Signing up Finn also signs him in, so the follows below are made by the fan.
		User fan = signUp("Finn");
		// Null in one slot picks the other kind of target: a user here, a collection on the next
		// line.
		assertTrue(api.createFollow(null, owner.getId()));
		assertTrue(api.createFollow(picks.getId(), null));
		// The last flag chooses direction: false lists who follows the user (Olga gives [Finn]),
		// true lists whom the user follows (Finn gives [Olga]).
		assertEquals(List.of(fan.getId()), ids(api.getUserList(null, owner.getId(), null, false)));
		assertEquals(List.of(owner.getId()), ids(api.getUserList(null, fan.getId(), null, true)));
		assertEquals(List.of(fan.getId()), ids(api.getUserList(picks.getId(), null, null, false)));

		assertTrue(api.stopFollow(null, owner.getId()));
		assertTrue(api.stopFollow(picks.getId(), null));
		assertTrue(api.getUserList(null, owner.getId(), null, false).isEmpty());
		assertTrue(api.getUserList(picks.getId(), null, null, false).isEmpty());
		// Stopping a follow that no longer exists returns false.
		assertFalse("nobody to unfollow", api.stopFollow(null, owner.getId()));
	}

	@Test
	public void uploadedFacebookFriendsWithAccountsAreListed() throws Exception {
		signUp("Faye");
		ArrayList<FacebookFriend> friends = new ArrayList<>();
		for (String id : new String[] { "100001", "555" }) {
			FacebookFriend friend = new FacebookFriend();
			friend.setId(id);
			friend.setName("Friend " + id);
			friends.add(friend);
		}
		// Of the two uploaded friends, exactly one matches an account, and it comes back as user
		// id 2.
		assertTrue(api.uploadFacebookFriends("900" + System.nanoTime(), "fb-token", friends));
		assertEquals(List.of(2L), ids(api.getFacebookFriends(20, 0)));
	}

	@Test
	public void searchFindsItemsAndPeople() throws Exception {
		assertEquals(List.of(EARBUDS), upcs(api.getProductSearchResults("wireless earbuds", "", "test", "Search", false)));
		// Naming the only match in the second argument leaves nothing, while an empty string there
		// keeps it.
		assertTrue(api.getProductSearchResults("earbuds", EARBUDS, "test", "Search", false).isEmpty());
		assertEquals(Long.valueOf(1), api.getUserSearchResults("Mira", null).get(0).getUser_id());
	}

	@Test
	public void aLikedItemIsMostLikedAndInAFollowersFeed() throws Exception {
		User liker = signUp("Lia");
		// Signing up Fay leaves her signed in, so she is the follower; Lia signs back in before
		// liking.
		User follower = signUp("Fay");
		assertTrue(api.createFollow(null, liker.getId()));
		signIn(liker.getEmail(), "secret");
		api.likeItem(TOWEL, "test");
		assertTrue(upcs(api.getMostLiked(20, null, "test", "Most Liked", false, null, null)).contains(TOWEL));

		signIn(follower.getEmail(), "secret");
		// The feed flag gives entries from followed users; the liked towel comes first and sits in
		// a collection owned by the liker.
		EntryPair first = api.getMostLiked(20, null, "test", "My Feed", true, null, null).get(0);
		assertEquals(TOWEL, first.getEntry().getItem().getUpc());
		assertEquals(liker.getId(), first.getCollection().getUser_info().getUser_id());
	}

	@Test
	public void theHomeAndBrowseReportsCarryTheSeededContent() throws Exception {
		CollectionsReport home = api.getCollectionsReport("test");
		assertTrue(home.getFeatured_collections().stream().anyMatch(c -> "Desk Upgrades".equals(c.getName())));
		assertTrue(upcs(home.getMost_liked()).contains(EARBUDS));
		List<String> highlighted = home.getCategory_highlights().stream().map(h -> h.getCategory().getName()).collect(Collectors.toList());
		assertTrue(highlighted.containsAll(List.of("Gadgets", "Kitchen", "Pantry")));
		// Every highlighted category must carry at least one item.
		for (CategoryHighlight h : home.getCategory_highlights()) assertFalse(h.getItems().isEmpty());

		BrowseReport browse = api.getBrowseReport();
		assertTrue(browse.getCollection_categories().stream().anyMatch(c -> "Gadgets".equals(c.getName()) && c.getVisible()));
		assertEquals("ShopStream", browse.getOnline_stores().get(0).getRetailer().getName());
		List<EntryPair> electronics = api.getOnlineStoreItems(browse.getOnline_stores().get(0).getId(), "electronics", null, 20, 0, "test", "Browse", null);
		// The first online store's electronics listing holds exactly the charger's barcode and
		// then EARBUDS, in that order.
		assertEquals(List.of("190198001795", EARBUDS), upcs(electronics));
		// The last argument filters by category id 1, whose most-liked list holds EARBUDS.
		assertTrue(upcs(api.getMostLiked(20, null, "test", "Category", false, null, 1L)).contains(EARBUDS));
	}

	/**
	 * Order is kept, so results compare position by position with List.of.
	 */
	private static List<String> upcs(List<EntryPair> pairs) {
		return pairs.stream().map(p -> p.getEntry().getItem().getUpc()).collect(Collectors.toList());
	}

	private static List<Long> ids(List<UserInfo> people) {
		return people.stream().map(UserInfo::getUser_id).collect(Collectors.toList());
	}
}
