/*
 * Opens a Facebook session with the email permission, then uses the launching intent's action to
 * fetch either the user's profile or their friends list, and hands it back to the caller as the
 * activity result. The status callback built in onCreate drives the flow: once the session opens,
 * it starts asynchronous Graph requests whose callbacks end in one of the finishWithResult
 * overloads. The facebookSession field, set by that callback, supplies the access token later, and
 * triedOnce gives one retry that both requests share. Login failure, a missing session, the back
 * key or a missing email all finish with RESULT_CANCELED.
 */
package com.norvorix.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.Builder;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norvorix.client.model.FacebookFriend;
import com.norvorix.client.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FacebookConnectActivity extends ActionBarActivity {

    /**
     * The first two values are the intent actions a caller sets to choose what to fetch; the other
     * four name the extras on the returned intent.
     */
    public final static String USER_INFO = "userEmail";
    public final static String USER_FRIENDS = "userFriends";
    public final static String FACEBOOK_USER = "facebookUser";
    public final static String FACEBOOK_FRIENDS = "facebookFriends";
    public final static String FACEBOOK_TOKEN = "facebookToken";
    public final static String FACEBOOK_ID = "facebookId";

    public final static String[] REQUIRED_PERMISSIONS = {"email"};

    private String intentAction;

    private GoogleAnalyticsTracker tracker;

    private Session facebookSession;
    /**
     * Never reset, so if the profile request already used the retry on the way to the friends
     * list, a null friends response cancels at once.
     */
    private boolean triedOnce = false;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ViewUtils.getGoogleAnalyticsTracker(this);

        setContentView(R.layout.blank);

        getSupportActionBar().setTitle("Connect to Facebook");

        this.intentAction = this.getIntent().getAction();

        // The callback may run for several session states during login; only an open session
        // starts a request, only CLOSED_LOGIN_FAILED cancels, and any other state is ignored.
        StatusCallback callback = new StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    facebookSession = session;

                    if (USER_INFO.equals(intentAction)) {
                        getUserInfoFromFacebook();
                    }
                    else if (USER_FRIENDS.equals(intentAction)) {
                        // A stored user without a Facebook id first goes through the profile
                        // request, which then asks for friends using the id from the Graph
                        // response.
                        String facebookId = (new Preferences(FacebookConnectActivity.this)).getCurrentUser().getFacebook_id();

                        if (facebookId == null || facebookId.length() == 0)
                            getUserInfoFromFacebook();
                        else {
                            getUserFriendsList(facebookId);
                        }
                    }
                }
                else if (SessionState.CLOSED_LOGIN_FAILED.equals(state)) {
                    finishWithResult(null);
                }
            }
        };

        openActiveSession(this, true, callback);
    }


    protected void onDestroy() {
        super.onDestroy();
        tracker.stop();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes as canceled, but the event still goes to the superclass, which handles back
            // as well.
            finishWithResult(null);
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the login dialog's result to the session so that the status callback runs; with
        // no active session there is nothing to resume, so the activity cancels.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        else {
            finishWithResult(null);
        }
    }


    private void finishWithResult(User fbUser) {

        if (fbUser == null) {
            Toast.makeText(this, "Connection to Facebook canceled", Toast.LENGTH_SHORT).show();

            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else {
            // An intent with no action serves only to carry the result extras back to the caller.
            Intent intent = new Intent((String) null);
            intent.putExtra(FACEBOOK_USER, fbUser);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }


    private void finishWithResult(ArrayList<FacebookFriend> fbFriends, String id, String token) {
        Intent intent = new Intent((String) null);

        intent.putExtra(FACEBOOK_ID, id);
        intent.putExtra(FACEBOOK_FRIENDS, fbFriends);
        intent.putExtra(FACEBOOK_TOKEN, token);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * A new session is built on every call; because onCreate passes allowLoginUI as true, it is
     * always opened, and onCreate ignores the returned session since the callback carries the
     * outcome.
     */
    private static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        OpenRequest openRequest = new OpenRequest(activity);
        openRequest.setPermissions(REQUIRED_PERMISSIONS);
        openRequest.setCallback(callback);

        Session session = new Builder(activity).build();

        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
        }
        else
            session = null;

        return session;
    }


    private void getUserInfoFromFacebook() {

        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    String email = null;

                    try {
                        // getString throws if the email field is absent, for example when the
                        // permission was refused, and that is treated as a cancel.
                        email = user.getInnerJSONObject().getString("email");
                    }
                    catch (JSONException e) {
                        // Cancel the user email request
                        finishWithResult(null);
                        return;
                    }

                    if (USER_INFO.equals(intentAction)) {

                        User fbUser = new User();
                        fbUser.setFirst_name(user.getFirstName());
                        fbUser.setLast_name(user.getLastName());
                        fbUser.setFacebook_id(user.getId());
                        fbUser.setFacebook_token(facebookSession.getAccessToken());
                        fbUser.setEmail(email);

                        finishWithResult(fbUser);
                    }
                    else if (USER_FRIENDS.equals(intentAction)) {
                        getUserFriendsList(user.getId());
                    }
                }
                else if (triedOnce) {
                    finishWithResult(null);
                }
                else {
                    triedOnce = true;
                    getUserInfoFromFacebook();
                }
            }
        }).executeAsync();
    }


    private void getUserFriendsList(final String facebookId) {

        // Uses the active session rather than the field; both are the session opened in onCreate
        // once the callback has run.
        Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {

                if (users != null) {
                    ArrayList<FacebookFriend> friends = new ArrayList<FacebookFriend>();

                    for (GraphUser user : users) {
                        FacebookFriend friend = new FacebookFriend();
                        friend.setName(user.getName());
                        friend.setId(user.getId());

                        friends.add(friend);
                    }

                    // The id passed in and the token of the open session go back with the list, so
                    // the caller can identify the account the friends belong to.
                    finishWithResult(friends, facebookId, facebookSession.getAccessToken());
                }
                // Retry only once, then give up
                else if (triedOnce) {
                    finishWithResult(null);
                }
                // If the friends list was null first time around, request it again
                else {
                    triedOnce = true;
                    getUserFriendsList(facebookId);
                }
            }
        }).executeAsync();
    }

}
