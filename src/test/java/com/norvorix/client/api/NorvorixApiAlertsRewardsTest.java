/*
 * Tests for price-alert trackers, reward redemption, promo and referral messages, and the
 * client-version check, all against the stub server. A tracker's lowest price follows the shared
 * price entries, and redemption draws on a balance that only a submitted claim raises, so the
 * order of steps inside each test matters.
 */
package com.norvorix.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norvorix.client.model.ClientSupport;
import com.norvorix.client.model.RewardItem;
import com.norvorix.client.model.Tracker;
import com.norvorix.client.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorvorixApiAlertsRewardsTest extends ApiTestBase {

	@Test
	public void aPriceAlertIsSetReadListedAndStopped() throws Exception {
		User me = signUp("Tess");
		Tracker set = api.setTracker(4, false, 45.0, me);
		assertEquals(45.0, set.getAlert_price(), 0.001);
		// Before anyone shares a price, the lowest entry is the online 49.99.
		assertEquals("the online price", 49.99, set.getCurrent_lowest_price_entry().getPrice(), 0.001);
		// A shared 44.50, below 49.99, becomes the tracker's lowest price when it is read again.
		api.createPriceEntry(2, "885909950805", "44.50");
		assertEquals("a lower shared price", 44.50, api.getTracker(4, false, me).getCurrent_lowest_price_entry().getPrice(), 0.001);

		api.setTracker(9, false, 20.0, me);
		// The later tracker comes first: item 9, set after item 4, is at index 0 of the two.
		List<Tracker> trackers = api.getTrackers(me, 20, 0, null);
		assertEquals(Long.valueOf(9), trackers.get(0).getItem().getId());
		assertEquals(2, trackers.size());
		// Stopping item 4 leaves only the tracker for item 9.
		api.stopTracker(4, false, me);
		assertEquals(1, api.getTrackers(me, 20, 0, null).size());
	}

	@Test
	public void aRewardIsRedeemedFromTheBalanceAndRefusedWhenItIsShort() throws Exception {
		signUp("Rex");
		List<RewardItem> items = api.getRewardItems(api.getRewardGroups().get(0));
		// A fresh account has nothing to spend, and a refused redemption comes back as null, not
		// as an exception.
		assertNull("nothing to spend yet", api.submitRewardRedemption(items.get(0)));

		// The claim on this new price entry credits the balance; redeeming the first item spends
		// all of it, leaving 0.0, so the second item is refused.
		api.markClaimSubmitted(api.createPriceEntry(2, "190198001795", "18.00"));
		assertNotNull(api.submitRewardRedemption(items.get(0)).getConfirmation_message());
		assertEquals(0.0, api.getUserProfile().getBalance_available(), 0.001);
		assertNull(api.submitRewardRedemption(items.get(1)));

		assertEquals("Spring bonus", api.getPromoDialogMessage("SPRING5").getTitle());
		// The referral text names the signed-in user, here the first name given at sign-up.
		assertTrue(api.getReferralMessage().contains("Rex"));
	}

	@Test
	public void anUnsupportedClientVersionIsReportedAsSuch() throws Exception {
		assertTrue(api.isClientSupported(activity).getSupported());
		// With the package's versionCode lowered to 0 through the shadow package manager, the same
		// check must report the client as unsupported and give a message.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 0;
		ClientSupport old = api.isClientSupported(activity);
		assertFalse(old.getSupported());
		assertNotNull(old.getMessage());
	}
}
