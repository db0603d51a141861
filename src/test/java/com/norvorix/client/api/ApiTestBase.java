package com.norvorix.client.api;

import android.app.Activity;

import com.norvorix.client.android.Preferences;
import com.norvorix.client.android.R;
import com.norvorix.client.model.User;
import com.norvorix.stubserver.StubServer;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * What the api tests share: the running backend replacement, an activity, and a NorvorixAPI
 * built the way ViewUtils.getApi builds it.
 */
public abstract class ApiTestBase {

	protected Activity activity;
	protected NorvorixAPI api;

	@Before
	public void startServerAndApi() {
		StubServer.ensureStarted();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		api = newApi();
	}

	protected NorvorixAPI newApi() {
		return new NorvorixAPI(activity.getString(R.string.api_host), new Preferences(activity));
	}

	/** Makes an account with a fresh email and signs in the way the sign-in screens do. */
	protected User signUp(String firstName) throws Exception {
		String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
		api.createAccountWithEmail(firstName, "Tester", email, "secret", "test");
		return signIn(email, "secret");
	}

	protected User signIn(String email, String password) throws Exception {
		new Preferences(activity).setSessionCookie(null);
		api.signIn(email, password);
		return newApi().getCurrentUser(true);
	}
}
