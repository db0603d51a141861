// Part of the start command (see Start), not a test: starts the backend replacement, opens the
// manifest's launcher activity under Robolectric as a device would, follows the screen it starts on
// a first run, waits for the first tab to load, prints the texts on screen and saves
// target/start/screen.png. The app's stored preferences are kept in target/start/shared_prefs
// between runs, so the second start is not a first run; delete target/start (or mvn clean) for a
// fresh install.
package com.norvorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvorix.client.Await;
import com.norvorix.client.android.R;
import com.norvorix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	private static final File STATE = new File("target/start");

	@Test
	public void start() throws Exception {
		// started in here, so that its TLS comes from the provider Robolectric installs
		StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		File prefsDir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
		File savedPrefs = new File(STATE, "shared_prefs");
		System.out.println(copy(savedPrefs, prefsDir) ? "Start (app data kept from the last start)"
				: "Start (fresh install)");

		// an installed app is signed; Robolectric's install of it has no signatures until given one
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("00") };
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		Activity shown = launcher;
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next != null) {
			shown = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} else {
			Await.until("the first tab to load", () -> firstTabLoaded(launcher));
		}
		settle();

		StringBuilder screen = new StringBuilder();
		describe(shown.getWindow().getDecorView(), screen, false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == shown) {
			screen.append("-- dialog --\n");
			describe(dialog.getWindow().getDecorView(), screen, false);
		}
		System.out.println("== " + shown.getClass().getSimpleName() + " ==");
		System.out.print(screen);

		STATE.mkdirs();
		savePng(shown.getWindow().getDecorView(), new File(STATE, "screen.png"));
		copy(prefsDir, savedPrefs);
	}

	/** The pager's current tab shows its rows, or its no-connection view. */
	private static boolean firstTabLoaded(Activity launcher) {
		ViewPager pager = (ViewPager) launcher.findViewById(R.id.pager);
		Fragment tab = ((FragmentActivity) launcher).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
		if (tab == null || tab.getView() == null) return false;
		View noConnection = tab.getView().findViewById(R.id.no_connection);
		if (noConnection != null && noConnection.isShown()) return true;
		ListView list = (ListView) tab.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		return list.isShown() && adapter != null && adapter.getCount() > list.getHeaderViewsCount();
	}

	/** Gives images and layout a moment to arrive. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** One line per text on screen; a list row's texts and pictures share a line. */
	private static void describe(View view, StringBuilder out, boolean inRow) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
			}
		} else if (view instanceof ImageView && inRow) {
			if (((ImageView) view).getDrawable() != null) out.append("(picture)\n");
		} else if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				describe(list.getChildAt(i), row, true);
				String line = row.toString().trim().replace("\n", " | ");
				if (!line.isEmpty()) out.append("- ").append(line).append('\n');
			}
			int below = list.getCount() - 1 - list.getLastVisiblePosition();
			if (below > 0) out.append("  (").append(below).append(" more rows below)\n");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out, inRow);
			}
		}
	}

	private static void savePng(View root, File file) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + file.getPath());
		} catch (Exception | LinkageError e) {
			System.out.println("No PNG saved: " + e);
		}
	}

	/** Copies a directory's files; false when there is nothing to copy. */
	private static boolean copy(File from, File to) throws IOException {
		File[] files = from.listFiles();
		if (files == null || files.length == 0) return false;
		to.mkdirs();
		for (File f : files) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}
}
