package com.norvorix.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.AbsListView;

import com.norvorix.client.Await;
import com.norvorix.client.api.NorvorixAPI;
import com.norvorix.client.model.User;
import com.norvorix.stubserver.StubServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the screen tests share: a signed install of the app, the running backend replacement,
 * the sign-in the sign-in screens do, and the moves from one screen to the next.
 */
public abstract class ScreenTestBase {

	@Before
	public void signTheInstallAndStartTheServer() {
		// An installed app is signed; Robolectric's install of it has no signatures until given one,
		// and ViewUtils reads the signatures of every install.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("00") };
		StubServer.ensureStarted();
	}

	protected static Activity anyActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Signs an account in and stores it as the app's current user, as the sign-in screens leave the app.
	 * It holds the app's tasks back meanwhile, as the screens' own sign-in task takes its turn among
	 * them: a task starting in the middle reloads the shared cookie store and drops the new session.
	 */
	protected static User signIn(NorvorixAPI api, Preferences prefs, String email, String password) throws Exception {
		CountDownLatch ourTurn = new CountDownLatch(1), signedIn = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			ourTurn.countDown();
			try { signedIn.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		});
		assertTrue("the app's tasks never gave a turn", ourTurn.await(30, TimeUnit.SECONDS));
		try {
			// A fresh sign-in, as after signing out: the previous user's session goes.
			prefs.setSessionCookie(null);
			assertTrue(api.signIn(email, password));
			User user = api.getCurrentUser(true);
			prefs.setCurrentUser(user, true);
			return user;
		} finally {
			signedIn.countDown();
		}
	}

	/** The intent of the screen `from` started last, which must be the expected one. */
	protected static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the screen that `from` asked for last, with the intent it used. */
	protected static <T extends Activity> T start(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, next(from, type)).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it for result. */
	protected static void returnResult(Activity parent, Intent request, Activity child) {
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static AlertDialog awaitDialog(final String title) {
		Await.until("a dialog \"" + title + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Price alerts on twenty new items, "Gizmo 0" to "Gizmo 19", each newer than the one before. */
	protected static void gizmoAlerts(NorvorixAPI api, User user) throws Exception {
		for (int i = 0; i < 20; i++) {
			String upc = "9" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000000000L);
			api.setTracker(api.createUserItem(upc, "Gizmo " + i, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), true, 5, user);
		}
	}

	/** The scroll that shows the last rows of a list. */
	protected static void scrollToTheEnd(AbsListView.OnScrollListener screen, AbsListView list) {
		int rows = list.getAdapter().getCount();
		screen.onScroll(list, 0, rows, rows);
	}

	/** Lets the tasks the app has started finish and deliver: AsyncTask runs them one after another. */
	protected static void settle() {
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		Await.until("the background work", () -> queued.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
