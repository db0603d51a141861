/*
 * Checks two Preferences rules on a Robolectric activity. A saved session cookie is read back by a
 * new Preferences and by a NorvorixAPI built on one, and setting the current user clears the
 * recently-synced flag.
 */
package com.norvorix.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.norvorix.client.api.ModifiableCookie;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aSavedSessionCookieComesBackAndReachesANewApi() {
		ModifiableCookie cookie = new ModifiableCookie(activity.getString(R.string.site_host), "/");
		cookie.setName(Preferences.SESSION_COOKIE_NAME);
		cookie.setValue("abc123");
		// Expires an hour (3600000 ms) from now.
		cookie.setExpires(System.currentTimeMillis() + 3600000);
		new Preferences(activity).setSessionCookie(cookie);

		// Each read uses a new Preferences, so the value has to come from the stored settings, not
		// from a field of the writer.
		assertEquals("abc123", new Preferences(activity).getSessionCookie().getValue());
		NorvorixAPI api = new NorvorixAPI(activity.getString(R.string.api_host), new Preferences(activity));
		assertEquals("abc123", api.getSessionId());
	}

	@Test
	public void settingTheCurrentUserClearsRecentlySynced() {
		Preferences prefs = new Preferences(activity);
		prefs.setRecentlySynced(true);
		User user = new User();
		user.setEmail("someone@example.com");
		prefs.setCurrentUser(user, true);
		assertFalse(prefs.isRecentlySynced());
	}
}
