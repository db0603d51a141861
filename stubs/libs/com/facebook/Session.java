package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 Session (the SDK is served by no registry here). No login UI
 * and no network: openForRead answers on the main looper, with OPENED and the token of the user
 * a test set with setSignedInUser, or else with CLOSED_LOGIN_FAILED.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(String... permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;

	private static JSONObject signedInUser;
	private static List<JSONObject> signedInFriends;
	private static String signedInToken;

	/**
	 * Test hook: the user who logs in when a session opens. An email of null leaves "email" out
	 * of the user's JSON, as when the permission is refused. friendNamesById gives the friends.
	 */
	public static void setSignedInUser(String id, String firstName, String lastName, String email, String token,
			Map<String, String> friendNamesById) {
		try {
			signedInUser = new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
					.put("name", firstName + " " + lastName).put("email", email);
			signedInFriends = new ArrayList<JSONObject>();
			for (Map.Entry<String, String> friend : friendNamesById.entrySet()) {
				signedInFriends.add(new JSONObject().put("id", friend.getKey()).put("name", friend.getValue()));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		signedInToken = token;
	}

	/** Test hook: nobody logs in any more, and there is no active session. */
	public static void clearSignedInUser() {
		signedInUser = null;
		signedInFriends = null;
		signedInToken = null;
		activeSession = null;
	}

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	JSONObject user;
	List<JSONObject> friends;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void openForRead(final OpenRequest openRequest) {
		state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (signedInUser != null) {
					user = signedInUser;
					friends = signedInFriends;
					accessToken = signedInToken;
					state = SessionState.OPENED;
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
				}
				if (openRequest.callback != null) {
					openRequest.callback.call(Session.this, state, null);
				}
			}
		});
	}

	/** There is no login screen to come back from, so no result is the session's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
