/*
 * Robolectric tests that drive NorvorixAPI account calls against the stub server started in
 * ApiTestBase: sign-up, password and social sign-in, reading and updating the user and profile,
 * and sign-out. Which user the server sees depends on the session cookie kept in Preferences, so
 * tests clear or replace that cookie before signing in. Checks often run on a NorvorixAPI from
 * newApi rather than on the instance that made the change, so each result is read back through a
 * second instance built from the same Preferences.
 */
package com.norvorix.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvorix.client.android.Preferences;
import com.norvorix.client.model.User;
import com.norvorix.client.model.UserProfile;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorvorixApiAccountsTest extends ApiTestBase {

	@Test
	public void anAccountIsCreatedSignedInReadUpdatedAndSignedOut() throws Exception {
		// The nanoTime suffix gives each run its own address, so repeated runs against the same
		// server never hit the used-email refusal.
		String email = "ann" + System.nanoTime() + "@example.com";
		// The welcome text doubles as the assertion message, so a failure shows what the server
		// sent back.
		String welcome = api.createAccountWithEmail("Ann", "Lee", email, "secret", "test");
		assertTrue(welcome, welcome.contains("Ann Lee"));

		// The base signIn clears the stored cookie before signing in, so this session belongs to
		// the new account alone.
		User user = signIn(email, "secret");
		assertEquals(email, user.getEmail());
		assertNotNull(new Preferences(activity).getSessionCookie());

		user.setFirst_name("Annie");
		assertEquals("Annie", newApi().updateCurrentUser(user).getFirst_name());

		UserProfile profile = api.getUserProfile();
		profile.setCity("Springfield");
		// The date is read back by formatting it with the same pattern rather than comparing Date
		// objects, so only the day has to survive the round trip.
		profile.setBirthdate(new SimpleDateFormat("yyyy-MM-dd").parse("1990-04-12"));
		assertTrue(api.updateUserProfile(user, profile, "test"));
		UserProfile read = newApi().getUserProfile();
		assertEquals("Springfield", read.getCity());
		assertEquals("1990-04-12", new SimpleDateFormat("yyyy-MM-dd").format(read.getBirthdate()));
		// The user name joins the updated first name with the last name given at sign-up: "Annie"
		// and "Lee" give "Annie Lee".
		assertEquals("Annie Lee", api.getUserInfo(user.getId()).getUser_name());
		assertTrue(api.uploadGCMRegistrationId("device-" + user.getId(), "test", 0, true, null, null, null));

		// The null that follows comes from a fresh instance, showing the server dropped the
		// session, not just this client.
		assertTrue(api.signOut());
		assertNull("the session is gone on the server", newApi().getCurrentUser(true));
	}

	@Test
	public void aWrongPasswordAndAUsedEmailAreRefused() throws Exception {
		assertFalse(api.signIn("mira@example.com", "not-her-password"));
		try {
			api.createAccountWithEmail("Other", "Mira", "mira@example.com", "secret", "test");
			fail("a used email makes no second account");
		} catch (NorvorixAPI.UserAlreadyExistsException expected) {
		}
		// The user's email is changed to another account's address and sent along with the profile
		// update, which must be refused with the same exception as a duplicate sign-up.
		User user = signUp("Bea");
		user.setEmail("theo@example.com");
		UserProfile profile = api.getUserProfile();
		profile.setBirthdate(new SimpleDateFormat("yyyy-MM-dd").parse("1985-01-30"));
		try {
			api.updateUserProfile(user, profile, "test");
			fail("the profile cannot take another user's email");
		} catch (NorvorixAPI.UserAlreadyExistsException expected) {
		}
	}

	@Test
	public void aSocialTokenMakesAnAccountOnceAndSignsIntoItLater() throws Exception {
		// A never-seen token makes the first social sign-in create an account.
		String token = "token-" + System.nanoTime();
		new Preferences(activity).setSessionCookie(null);
		assertTrue(api.signInSocial(token, "google-plus"));
		Long first = newApi().getCurrentUser(true).getId();

		// Clearing the cookie again makes the second sign-in depend on the token alone; getting
		// the same id shows the account is reused, not made twice.
		new Preferences(activity).setSessionCookie(null);
		assertTrue(newApi().signInSocial(token, "google-plus"));
		assertEquals(first, newApi().getCurrentUser(true).getId());
	}

	@Test
	public void theStoredSessionDecidesTheCurrentUser() throws Exception {
		Preferences prefs = new Preferences(activity);
		// The cookie names a session the server does not know and expires an hour ahead (3600000
		// ms), so it is still current yet both reads come back null.
		ModifiableCookie stale = new ModifiableCookie("localhost", "/");
		stale.setName("sessionid");
		stale.setValue("no-such-session");
		stale.setExpires(System.currentTimeMillis() + 3600000);
		prefs.setSessionCookie(stale);
		assertNull(newApi().getCurrentUser(true));
		assertNull(newApi().getUserProfile());

		signUp("Cy");
		// The copy keeps the real session value but has no expiry, and sign-out must still end
		// that session.
		ModifiableCookie session = new ModifiableCookie("localhost", "/");
		session.setName("sessionid");
		session.setValue(prefs.getSessionCookie().getValue());
		prefs.setSessionCookie(session);
		newApi().signOut();
		assertNull("a session cookie with no expiry still signs out", newApi().getCurrentUser(true));
	}
}
