package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 Request (the SDK is served by no registry here). No network:
 * executeAsync answers on the main looper from the session, which holds the user a test set
 * with Session.setSignedInUser. A session that is not open gives null.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Runnable answer;

	private Request(Runnable answer) {
		this.answer = answer;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		return new Request(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				if (session != null && session.isOpened()) {
					user = new GraphUser(session.user);
				}
				callback.onCompleted(user, new Response());
			}
		});
	}

	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback) {
		return new Request(new Runnable() {
			@Override
			public void run() {
				List<GraphUser> users = null;
				if (session != null && session.isOpened()) {
					users = new ArrayList<GraphUser>();
					for (JSONObject friend : session.friends) {
						users.add(new GraphUser(friend));
					}
				}
				callback.onCompleted(users, new Response());
			}
		});
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
