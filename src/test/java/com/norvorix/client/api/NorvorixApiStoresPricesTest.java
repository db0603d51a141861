/*
 * Tests for store lookup, price entries and user-made items against the stub server. Stores are
 * found near a point, ordered by distance, or by name and zip, and a flagged store drops out of
 * later searches. A price entry, once recorded, must show up in the user's history, the store's
 * entries and the private and public price reports, and claims and deletions change what those
 * lists return afterwards.
 */
package com.norvorix.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.norvorix.client.model.OnlinePriceEntry;
import com.norvorix.client.model.PriceEntry;
import com.norvorix.client.model.PriceReport;
import com.norvorix.client.model.Product;
import com.norvorix.client.model.Store;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorvorixApiStoresPricesTest extends ApiTestBase {

	private static final String CHARGER = "190198001795";

	@Test
	public void storesNearAPointComeNearestFirstAndByZip() throws Exception {
		// Distance order is checked pair by pair, and no far-off San Francisco store may appear in
		// the list.
		List<Store> near = api.storesNear(40.7500, -73.9900, 0, null);
		assertEquals("Bolt Electronics Herald Sq", near.get(0).getName());
		for (int i = 1; i < near.size(); i++) assertTrue(near.get(i - 1).getDistance() <= near.get(i).getDistance());
		for (Store s : near) assertFalse("no store across the country", s.getFull_address().contains("San Francisco"));

		// A name with a zip narrows the result to exactly one store.
		List<Store> inZip = api.storesNear("Greenway", "10002");
		assertEquals(1, inZip.size());
		assertEquals("Greenway Market Lower East Side", inZip.get(0).getName());
	}

	@Test
	public void anAddedStoreIsFoundAndFlaggingHidesIt() throws Exception {
		signUp("Stan");
		String name = "Test Deli " + System.nanoTime();
		Store added = api.createStore("40.7300", "-73.9950", name, "1 Main St", "New York", "NY", "10003", "");
		// The new store sits at the query point, so it is the nearest.
		assertEquals(name, api.storesNear(40.7300, -73.9950, 0, null).get(0).getName());

		// After a DOESNT_EXIST flag the store no longer appears at that point.
		api.flagStore(added.getId(), NorvorixAPI.DOESNT_EXIST, "test", "Change Store");
		for (Store s : api.storesNear(40.7300, -73.9950, 0, null)) assertFalse(name.equals(s.getName()));
	}

	@Test
	public void aPriceIsRecordedAndReadBackInHistoryAndReports() throws Exception {
		signUp("Pia");
		assertEquals("USB-C Charger 30W", api.getItemByUpc(CHARGER, "test").getName());
		long id = api.createPriceEntry(2, CHARGER, "19.49");

		// The newest entry heads the history, and the store it was recorded at (store 2) is named
		// Bolt Electronics Herald Sq, whose store listing also leads with it.
		PriceEntry mine = api.getHistory(null, 20, 0, false, true, null).get(0);
		assertEquals(id, mine.getId().longValue());
		assertEquals(19.49, mine.getPrice(), 0.001);
		assertEquals("Bolt Electronics Herald Sq", mine.getStore().getName());
		assertEquals(Long.valueOf(id), api.getStoreEntries(2L, null, 20, 0, "test", "Store View", null).get(0).getId());

		PriceReport report = api.getPriceReport(id, "test", "Price Report", null, true);
		assertEquals(Long.valueOf(id), report.getUser_price().getId());
		List<OnlinePriceEntry> current = report.getCurrent_prices();
		// Ranking counts shipping: the user's 19.49 beats ShopStream's 17.49 + 3.99 = 21.48.
		assertEquals("the cheapest with shipping", 19.49, current.get(0).getPrice(), 0.001);
		assertTrue(current.stream().anyMatch(p -> "ShopStream".equals(p.getStore().getName()) && p.getPrice_with_shipping() == 17.49 + 3.99));
		assertTrue(report.getRecommendation().getAction(), report.getRecommendation().getAction().contains("$5.00"));

		// The public report finds the entry by its id, or by barcode when the id given is 0.
		assertEquals(Long.valueOf(id), api.getPublicPriceReport(id, 0, null, "test", "Public", false, null, false).getUser_price().getId());
		assertEquals(Long.valueOf(id), api.getPublicPriceReport(0, 0, CHARGER, "test", "Public", false, null, false).getUser_price().getId());

		// Marking the entry with DELETE removes it from the user's history.
		api.markPriceEntryIncorrect(id, NorvorixAPI.DELETE, "test", "History");
		assertTrue(api.getHistory(null, 20, 0, false, true, null).isEmpty());
	}

	@Test
	public void anUnknownUpcIsATechnicalError() throws Exception {
		try {
			// An unknown barcode throws TechnicalException rather than returning null.
			api.getItemByUpc("000000000017", "test");
			fail("no item has that code");
		} catch (RestJsonAPI.TechnicalException expected) {
		}
	}

	@Test
	public void aUserItemIsAddedWithAPriceAndRotated() throws Exception {
		signUp("Uri");
		Bitmap photo = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		// The "99" prefix with nanoTime gives a barcode no other run has used.
		String upc = "99" + System.nanoTime();
		long itemId = api.createUserItem(upc, "Homemade Jam", photo);
		// Rotating the photo 90 degrees returns the same product with its name unchanged.
		Product rotated = api.updateUserItem(itemId, 90f);
		assertEquals(Long.valueOf(itemId), rotated.getId());
		assertEquals("Homemade Jam", rotated.getName());

		// Adding an item together with a price puts that entry at the head of the history, tied to
		// the same barcode.
		long entryId = api.createUserItemWithPriceQuery(1, upc, "3.99", "Homemade Jam", photo, null, null);
		PriceEntry entry = api.getHistory(null, 20, 0, false, true, null).get(0);
		assertEquals(entryId, entry.getId().longValue());
		assertEquals(upc, entry.getItem().getUpc());
	}

	@Test
	public void aClaimIsSubmittedAndRaisesTheBalance() throws Exception {
		signUp("Cleo");
		long id = api.createPriceEntry(2, CHARGER, "18.00");
		// With the flags true and false, the history lists entries that can still be claimed, one
		// here and none once the claim is made.
		assertEquals(1, api.getHistory(null, 20, 0, true, false, null).size());

		assertTrue(api.submitClaimReceipt(id, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), null, "test"));
		// The receipt's claim raises the balance to 5.0, while the entry still shows with a status
		// when the last flag is true.
		assertEquals(5.0, api.getUserProfile().getBalance_available(), 0.001);
		assertTrue("no open offer is left", api.getHistory(null, 20, 0, true, false, null).isEmpty());
		assertNotNull(api.getHistory(null, 20, 0, true, true, null).get(0).getStatus());
	}
}
